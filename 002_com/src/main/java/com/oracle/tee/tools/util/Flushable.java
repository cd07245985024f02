package com.oracle.tee.tools.util;

import java.io.Closeable;

/**
 * Library class hiding throw of checked exceptions.
 */
public interface Flushable extends Closeable {

    /**
     * Flush that may throw any exception; callers such as Closables ignore the failure.
     */
    public void flush() throws Exception;
    
}
