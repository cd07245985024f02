/*
 * Classifies JVM field descriptors such as "I", "[B" or "Ljava/lang/String;" into the byte type
 * codes declared here, readable names and slot sizes, and picks the narrowest of byte, short or
 * int for an int value. Descriptor arguments must be non-null.
 */
package com.sun.javacard.converter.util;

/**
 * This class provides methods to indicate the data types.
 */
public class DataType{

  /**
   * The getType(String) method returns _undefined when no descriptor letter matches.
   */
  public static final byte _undefined   = (byte)0;
  public static final byte _byte = (byte)1;
  public static final byte _short = (byte)2;
  public static final byte _int = (byte)3;
  public static final byte _long = (byte)4;
  public static final byte _float = (byte)5;
  public static final byte _double = (byte)6;
  public static final byte _boolean = (byte)7;
  public static final byte _char = (byte)8;
  public static final byte _void = (byte)9;
  public static final byte _reference = (byte)10;

  public static final byte _string = (byte)20;
  
  public static final boolean isPrimitiveType(String t){
    
    // Only the first character is checked, so any descriptor not starting with an object or array
    // marker, including "V", counts as primitive.
    if (t.startsWith("L")) return false;
    else if (t.startsWith("[")) return false;
    
    return true;
    
  }
  
  public static final boolean isBooleanType(String t){
    
    if (t.equals("Z"))
      return true;
    
    return false;
    
  }
  
  public static final boolean isArrayType(String t){
    
    if (t.startsWith("[")) 
      return true;
    return false;
    
  }
  
  public static final int getSize(String t){
    
    // Int counts as two slots and every other type as one: for example, "I" gives 2, while "J" and
    // "D" give 1.
    if (getType(t) == _int) return 2;
    else
      return 1;
    
  }
  
  public static final int getType(String t){

    // Object and array descriptors both map to _reference. "Z" maps to _byte, so this method never
    // returns _boolean, while getTypeString names it "boolean".
    if (t.startsWith("L"))
      return _reference;
    else if (t.startsWith("["))
      return _reference;
    else if (t.equals("B"))
      return _byte;
    else if (t.equals("S"))
      return _short;
    else if (t.equals("I"))
      return _int;
    else if (t.equals("J"))
      return _long;
    else if (t.equals("F"))
      return _float;
    else if (t.equals("D"))
      return _double;
    else if (t.equals("Z"))
      return _byte;
    else if (t.equals("C"))
      return _char;
    else if (t.equals("V"))
      return _void;

    return _undefined;

  }
  
  public static final String getTypeString(String t){

    if (t.startsWith("L"))
      return "reference";
    else if (t.startsWith("["))
      return "reference";
    else if (t.equals("B"))
      return "byte";
    else if (t.equals("S"))
      return "short";
    else if (t.equals("I"))
      return "int";
    else if (t.equals("J"))
      return "long";
    else if (t.equals("F"))
      return "float";
    else if (t.equals("D"))
      return "double";
    else if (t.equals("Z"))
      return "boolean";
    else if (t.equals("C"))
      return "char";
    else if (t.equals("V"))
      return "void";

    return "undefined";

  }
  
  public static final int getType(int v){

    // Picks the narrowest range that holds v: 100 gives _byte, 200 gives _short and 40000 gives
    // _int.
    if (v <= Byte.MAX_VALUE && v >= Byte.MIN_VALUE)
      return _byte;
    else if ( v <= Short.MAX_VALUE && v >= Short.MIN_VALUE)
      return _short;
    else
      return _int;

  }
  
  public static final boolean isMultiDimensionArray(String t){
	    // True for two or more leading brackets: "[[I" gives true, "[I" gives false.
	    if (t.startsWith("[[")) 
	      return true;
	    return false;
	  }

}
