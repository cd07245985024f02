/*
 * Defines path-based reading, writing, type checks and listing over some store, with a current
 * path for resolving relative names.
 */
package com.oracle.tee.tools.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File system facade interface
 */
public interface FileSystem extends Closeable {

    /**
     * Filter whose two tests return true for every path.
     */
    static Filter ALL = new Filter() {
        @Override
        public boolean accept(FileSystem fs, String path) {
            return true;
        }

        @Override
        public boolean doLookInside(FileSystem fs, String path) {
            return true;
        }
    };

    /**
     * Two separate tests, each given the file system and a path, that list implementations
     * consult.
     */
    public static interface Filter {
        boolean accept(FileSystem fs, String path);
        boolean doLookInside(FileSystem fs, String path);
    }

    public static enum FileType {DOES_NOT_EXIST, FILE, DIR, UNKNOWN};

    public abstract InputStream openToRead(String path) throws IOException;

    public abstract OutputStream openToWrite(String path) throws IOException;

    public abstract FileType getType(String path);

    public abstract String[] list(String path, Filter filter);

    /**
     * Sets the current path used to resolve relative paths.
     * @param path
     */
    public abstract void switchTo(String path);

    @Override
    public abstract void close() throws IOException;
}
