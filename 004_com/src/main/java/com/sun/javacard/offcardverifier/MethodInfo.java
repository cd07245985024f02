/*
 * Reads a method header in one of two layouts: compact (stack and locals in nibbles, bytecode at
 * 2) or extended (full bytes, bytecode at 4), with flags always in the first byte's high nibble.
 */
package com.sun.javacard.offcardverifier;

public class MethodInfo extends Safeptr{
  MethodInfo(Safeptr psuper) {super(psuper);}
  
  public int flags() {return u1(0)>>4;}
  
  public int maxStackCompact() {return u1(0)&0xf;}
  public int numArgsCompact() {return u1(1)>>4;}
  public int maxLocalsCompact() {return u1(1)&0xf;}
  public Safeptr bytecodeCompact() {return offset(2);}
  
  public int paddingExtended() {return u1(0)&0xf;}
  public int maxStackExtended() {return u1(1);}
  public int numArgsExtended() {return u1(2);}
  public int maxLocalsExtended() {return u1(3);}
  public Safeptr bytecodeExtended() {return offset(4);}
}
