/*
 * Walks a folder tree depth-first, reporting each entry it reaches to the listener before
 * descending into that entry's children.
 */
package com.sun.javacard.validator.util;

import com.sun.javacard.util.FolderCrawlerListener;

import java.io.File;

public class FolderCrawler {

    private File folder;

    private FolderCrawlerListener listener;

    public FolderCrawler(File folder, FolderCrawlerListener listener) {

        this.folder = folder;
        this.listener = listener;
    }

    public void crawl() {

        // A missing start folder ends the crawl, so the listener is never called.
        if (!(folder.exists())) return;
        go(folder);
    }

    private void go(File fd) {
        
        if (listener != null) listener.fileFound(fd);

        if (fd.isDirectory()) {

            File[] files = fd.listFiles();

            // listFiles gives null when a directory cannot be read, so that subtree is skipped
            // instead of aborting the crawl.
            if (files != null)
                for (File file : files) go(file);
        }
    }

}
