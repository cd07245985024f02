/*
 * Walks a file tree depth first and reports each file and directory to a listener. The starting
 * folder is reported first, and each directory comes before its contents. A missing folder reports
 * nothing, and with no listener the walk reports nothing.
 */
package com.sun.javacard.packager.util;

import java.io.File;

public class FolderCrawler {

    private File folder;
    private FolderCrawlerListener listener;

    public FolderCrawler(File folder, FolderCrawlerListener listener) {

        this.folder = folder;
        this.listener = listener;
    }

    public void crawl() {

        if (folder.exists() == false) {
            return;
        }

        go(folder);
    }

    private void go(File f) {

        if (listener != null) {
            listener.fileFound(f);
        }

        if (f.isDirectory()) {
            File[] listing = f.listFiles();

            for (File f1 : listing) {
                go(f1);
            }
        }
    }
}
