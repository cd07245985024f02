package com.sun.javacard.offcardverifier;

public class InstrLookupSwitch extends Instr {
  public int dfl;
  public int ncases;
  public int[] keys;
  public int[] offsets;
  
  @Override
  public int length() {
    // - one byte for opcode
    // - default branch offset (2 bytes)
    // - number of cases (2 bytes)
    // - key-offset pairs (6 bytes each for int keys, 4 for short keys)
    return 5+ncases*(opcode==/*0x76*/118 ? 6 : 4);
  }
  
  @Override
  public boolean isBackwardBranch() {
    // Any negative target, whether a case or the default, counts as a backward branch.
    for (int i : offsets) {
      if (i < 0) {
        return true;
      }
    }
    return dfl < 0;   
  }
  
  public InstrLookupSwitch(int op) {
    super(op);
  }
}
