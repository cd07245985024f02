package com.sun.javacard.offcardverifier;

public class MethodDescriptor extends Safeptr {
  MethodDescriptor(Safeptr psuper) {super(psuper);}

  public int token() {return u1(0);}
  public int flags() {return u1(1);}
  public int methodOffset() {return u2(2);}
  public int type() {return u2(4);}
  public int bytecodeCount() {return u2(6);}
  public int exnHandlerCount() {return u2(8);}
  public int exnHandlerIndex() {return u2(10);}
  /** The method block holding the method: block 0, the only one of the compact format. */
  public int methodBlock() {return 0;}

  /**
   * Exposes the descriptor's own position rather than the method offset.
   */
  public int getDescOffset() {
    return this.ofs;
  }
}
