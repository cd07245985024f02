/*
 * Pairs a name with an integer index, fixed at construction and exposed through two getters.
 */
package com.sun.javacard.classfile.instructions;

final class NameIndexPair {

  private String name;
  private int    index;
  
  public NameIndexPair(String name, int index) {
	this.name = name;
	this.index = index;
  }
  public final String getName() { return name; }
  public final int getIndex() { return index; }
      
}
