package com.sun.javacard.offcardverifier;

public class InstrTableSwitch extends Instr {
/*
  tableswitch {short dfl}{low}{high}{short branchoffsets[high-low+1]}
  low and high are shorts, or ints for the int variant
*/

  public InstrTableSwitch(int op) {
    super(op);
  }
  
  public int dfl;
  public int low;
  public int high;
  public int[] offsets; /* num entries: high - low + 1 */
  
  @Override
  public int length() { /* does NOT check for alignment boundaries */
    // 11 is opcode, default and two 4-byte bounds; 7 is the same with 2-byte bounds. For example,
    // low=0 and high=2 with short bounds gives 7+6=13.
    int len = (opcode == /*0x74*/116) 
      ? 11 
      : 7;
    // Assumes high >= low; otherwise cases is zero or negative and so is the added length.
    int cases = (high - low) + 1;
    len += 2*cases;
    
    return len;
  }
  
  @Override
  boolean isBackwardBranch() {
    for (int i : offsets) {
      if (i < 0) {
        return true;
      }
    }
    return dfl < 0; 
  }
}
