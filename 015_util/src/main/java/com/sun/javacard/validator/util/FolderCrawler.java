/*
 * Walks a file tree depth-first from a root, reporting the root and every file and directory below
 * it to an optional listener, each parent before its children.
 */
package com.sun.javacard.validator.util;

import java.io.File;

public class FolderCrawler {
    private File folder;
    private FolderCrawlerListener listener;

    public FolderCrawler(File folder, FolderCrawlerListener listener) {
        this.folder = folder;
        this.listener = listener;
    }

    public void crawl() {
        // A missing root produces no callbacks at all.
        if (!folder.exists())
            return;
        go(folder);
    }

    private void go(File fd) {
        if (listener != null)
            listener.fileFound(fd);
        if (fd.isDirectory()) {
            File[] files = fd.listFiles();
            // listFiles() yields null when the directory cannot be read
            if (files == null)
                return;

            // Children are visited in whatever order listFiles returns.
            for (File file : files) {
                go(file);
            }
        }
    }
}
