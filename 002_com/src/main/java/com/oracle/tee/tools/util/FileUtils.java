/*
 * Wraps a RecursiveIterator as an Iterable so it can drive a for-each loop.
 */
package com.oracle.tee.tools.util;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class FileUtils {

    public static Iterable<File> find(RecursiveIterator.Filter filter, String... roots) throws IOException {
        final Iterator<File> iterator = new RecursiveIterator(filter, roots);
        return new Iterable<File>() {
            @Override
            public Iterator<File> iterator() {
                // Each call returns the same iterator, so the result can be traversed only once.
                return iterator;
            }
        };
    }
    
}
