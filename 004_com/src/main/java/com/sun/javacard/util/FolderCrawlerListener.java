package com.sun.javacard.util;

import java.io.File;

/**
 * Receives every file and folder that a FolderCrawler walks over.
 */
public interface FolderCrawlerListener {

  /**
   * f may be a folder as well as a file.
   */
  void fileFound(File f);
}
