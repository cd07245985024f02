/*
 * Walks a file tree depth-first, reporting every file and directory, the root first, to an
 * optional listener.
 */
package com.sun.javacard.util;

import java.io.File;

public class FolderCrawler {
    
    private File folder;
    private FolderCrawlerListener listener;

    public FolderCrawler(File folder, FolderCrawlerListener listener) {
	this.folder=folder;
	this.listener=listener;
    }

    public void crawl(){
	if (!folder.exists()) {
	    return;
	}
	go(folder);
    }

    private void go(File fd){
	if (listener!=null) {
	    listener.fileFound(fd);
	}

	if(fd.isDirectory()){
	    File[] files=fd.listFiles();
	    // listFiles can return null, as on an I/O error, so such entries are skipped.
	    if (files!=null) {
		for(File file:files){
		    go(file);
		}
	    }
	}
    }
}
