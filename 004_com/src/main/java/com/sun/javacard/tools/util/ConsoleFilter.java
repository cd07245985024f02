/*
 * Logging filter that drops records at the SEVERE level and passes every other record.
 */
package com.sun.javacard.tools.util;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Filters out records in with severity level Severe.
 */
public class ConsoleFilter implements Filter{
    @Override
    public boolean isLoggable(LogRecord record) {
        Level level = record.getLevel();
        // Compared by identity, so only the Level.SEVERE constant itself is filtered out.
        if (level == Level.SEVERE){
            return false;
        }
        return true;
    }
}
