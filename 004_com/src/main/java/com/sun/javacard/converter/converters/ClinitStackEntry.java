package com.sun.javacard.converter.converters;

/**
 * Stack entry for operand stack of clinit converter.
 */
class ClinitStackEntry {
  /** Type of the entry.
   */
  private int type;

  /** Value given to the entry.
   */
  private int value;

  /** atype for array reference entries.
   */
  private int atype;

  /** The array value itself.
   */
  private int[] array_value;

  /** Indicates if this clinit stack entry is used for an
   *  instruction or for utility purposes.
   */
  private boolean originalEntry = true;

  /**
   * Constructor for normal stack entries.
   */
  ClinitStackEntry(int type, int value){
    this.type = type;
    this.value = value;
  }

  /**
   * Constructor for array stack entries.
   */
  ClinitStackEntry(int type, int atype, int[] array_value){
    this.type = type;
    this.atype = atype;
    this.array_value = array_value;
  }

  /**
   * Constructor for simple array entries.
   */
  ClinitStackEntry(int type, int[] array_value){
    this.type = type;
    this.array_value = array_value;
  }

  /**
   * Mark this stack entry as original or as duplicate.
   */
  public void setOriginal(boolean b){
    originalEntry = b;
  }

  /**
   * Query for original flag.
   */
  public boolean getOriginal(){
    return originalEntry;
  }

  /**
   * Query for type.
   */
  int getType(){
    return type;
  }

  /**
   * Query for intvalue.
   */
  int getIntValue(){
    return value;
  }

  /**
   * Set the intvalue.
   */
  void setIntValue(int value){
    this.value = value;
  }

  /**
   * Query for atype (array elem type).
   */
  int getAtype(){
    return atype;
  }

  /**
   * Query for array value (content).
   */
  int[] getArrayValue(){
    return array_value;
  }

  /**
   * Returns a duplicate.
   */
  public ClinitStackEntry getDuplicate(){
    // The int[] is shared, not copied, so a store through either entry changes the array both
    // refer to.
    ClinitStackEntry e = new ClinitStackEntry(type, atype, array_value);
    e.setIntValue(value);
    // Copies the flag as it stands; ClinitConverter clears it afterwards when the duplicate refers
    // to an array.
    e.setOriginal(originalEntry);
    return e;
  }
}
