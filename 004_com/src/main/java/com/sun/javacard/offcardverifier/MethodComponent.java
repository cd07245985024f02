package com.sun.javacard.offcardverifier;

import java.util.TreeSet;

/**
 * The layout is a u1 handler count, 8-byte handler entries, then the method bodies.
 */
public class MethodComponent extends Safeptr {

  MethodComponent(byte iray[]) {super(iray, "Method");}
  public int handlerCount() {return u1(0);}

  public ExnHandlerInfo exceptionHandler(int n) {
    return exceptionHandler(0, n);
  }

  /**
   * The n-th exception handler of a method block. The compact format holds one block, the whole
   * component, whose handlers come first.
   */
  public ExnHandlerInfo exceptionHandler(int blockIndex, int n) {
    return new ExnHandlerInfo(offset(1+8*n), blockIndex);
  }

  /** Offset of a method block in the component: 0 for the one block of the compact format. */
  public int blockOffset(int blockIndex) {
    return 0;
  }

  public int methodBlockCount() {
    return 1;
  }

  public Safeptr methInfo() {return offset(1+8*handlerCount());}
  public MethodInfo methodInfo(int offs) {return new MethodInfo(offset(offs));}
  public Safeptr methodCode(int offs) {return offset(offs);}


  // allMethods is used by verify() to store coordinates of all methods.
  // After verify() has completed, it is discarded/garbage-collected.
  private TreeSet<OffsetAndLength> allMethods;

  void verify() {
    if (Verifier.verbose >= 2) Messages.println("MethodComponent.100");
    // Filled by verifyMethod; verifyOverlap then walks it to prove the bodies tile the component.
    allMethods = new TreeSet();
    ClassDescriptor cd = Cap.descriptorComp.firstClassDescriptor();
    for (int n = Cap.descriptorComp.classCount(); n > 0; n--, cd.next()) {
      // skip interfaces
      if ((cd.flags() & 0x40) != 0) continue;
      for (int i = 0; i < cd.methodCount(); i++) {
	MethodDescriptor md = cd.methodDescr(i);
        MethodInfo mi = methodInfo(md.methodOffset());
        try {
          verifyMethod(cd, md, mi);
        }
        catch (AbstrInterpError a) {
          // add location and hint:
          throw new AbstrInterpError("MethodComponent.1", md, mi,
                                     a.getMessage(), a, cd);
        }
        catch (VerifierError b) {
	  // relay everything but the exception cause:
          throw new VerifierError("MethodComponent.1", 
                                  md, mi,b.getMessage());
        }
      }
    }
    // Handler and overlap checks run only after all methods have been recorded.
    verifyHandlers();
    verifyOverlap();
    allMethods = null;
  }

  private void verifyMethod(ClassDescriptor classd, 
                            MethodDescriptor md, 
                            MethodInfo mi) {
    int infoflags = mi.flags();
    // only flags 0x4 and 0x8 (extended) are allowed in the method header
    if ((infoflags & ~0xc) != 0)
      throw new VerifierError("MethodComponent.9", infoflags);
    boolean native1 = (md.flags() & 0x40) != 0;
    boolean native2 = (infoflags & 0x4) != 0;
    // The descriptor's native flag and the header's native flag must agree.
    if (native1 != native2)
      throw new VerifierError("MethodComponent.2");
    boolean ext = (infoflags & 0x8) == 0 ? false : true;
    // The header is 2 bytes in compact form and 4 bytes in extended form.
    int infolen = ext ? 4 : 2;
    int len = md.bytecodeCount();
    if (ext && mi.paddingExtended()!=0) {
      throw new VerifierError("MethodComponent.14");
    }

    // the method body must lie within the component:
    mi.offset(infolen+len);

    // Check handler references:
    int eind = md.exnHandlerIndex(); // first in list
    int ecnt = md.exnHandlerCount(); // count
    // With no handlers, the index must be 0.
    if (ecnt == 0) {if (eind!=0) throw new VerifierError("MethodComponent.3");}
    else if (eind + ecnt > handlerCount())
      throw new VerifierError("MethodComponent.4");
    int start = mi.ofs+infolen;
    int end = start + len;
    for (int h = 0; h < handlerCount(); h++) {
      ExnHandlerInfo ehi = exceptionHandler(h);
      // Skips handlers whose range does not intersect this method's bytecode. Any handler that
      // does intersect must lie in this method's own slice.
      if (ehi.startOffset() >= end || ehi.endOffset() <= start) continue;
      if (h < eind || h >= eind+ecnt) {
        throw new VerifierError("MethodComponent.5");
      }
    }

    // Bytecodes typecheck.
    if ((infoflags & 0x4) == 0)
    {
            // Native methods have no bytecode to check.
            Checkcode.typecheck(classd, md, mi);
    }

    OffsetAndLength s = new OffsetAndLength(mi.ofs, infolen+len);

    // Two descriptors pointing at the same offset compare equal in the TreeSet, so the add fails.
    if (!allMethods.add(s))
      {
        throw new VerifierError("MethodComponent.10",mi.ofs);
      }
  }


  private void verifyHandlers() {
    int prev = -1;
    for (int i = 0; i < handlerCount(); i++) {
      ExnHandlerInfo ei = exceptionHandler(i);
      // Handler offsets must be non-decreasing across the whole table.
      if (ei.handlerOffset() < prev)
        throw new VerifierError("MethodComponent.11");
      prev = ei.handlerOffset();

      if (ei.activeLength() == 0)
	{
	  throw new VerifierError("MethodComponent.13", i);
	}
      
      // Check that stop bit is correctly set.
      boolean s = true;
      // The stop bit must be set exactly when no later handler intersects this one.
      for (int j = i+1; j < handlerCount(); j++) {
        if (ei.intersect(exceptionHandler(j))) {
          s = false;
          break;
        }
      }
      if (ei.stopBit() != s)
        throw new VerifierError("MethodComponent.12",i);
    }
  }

  private void verifyOverlap() {
    Safeptr p = methInfo();
    for (OffsetAndLength s : allMethods) {
      // Sorted by offset, each body must start exactly where the previous one ended, beginning
      // right after the handler table. This rules out both gaps and overlaps.
      if (s.offset < p.ofs)
        throw new VerifierError("MethodComponent.6", p.ofs);
      if (s.offset > p.ofs)
        throw new VerifierError("MethodComponent.7", p.ofs);
      p.advance(s.length);
    }
    if (!p.atComponentEnd())
      throw new VerifierError("MethodComponent.8");
  }
}
