/*
 * Holds one input file name; getInputFileName returns null until setInputFile is called.
 */
package com.sun.javacard.ant.types;

public class JCAInputFile {

	private String fileName;
	
	public void setInputFile(String nameOfInFile) {
		fileName = nameOfInFile;
	}
	
	public String getInputFileName() {
		return fileName;
	}
	
}
