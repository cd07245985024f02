package com.sun.javacard.converter.optimizer;

import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.bytecode.MethodRefAttribute;
import com.sun.javacard.cap.ClassInfo;
import com.sun.javacard.cap.MethodInfo;
import com.sun.javacard.cap.PackageInfo;
import com.sun.javacard.constpool.MemberRef;

import java.lang.reflect.Modifier;

/**
 * this class takes data in the form of a PackageInfo, and
 * in non-static methods replaces an 0x18 instruction directly
 * followed by an 0x83-0x86 member instruction with a single
 * 0xAD-0xB0 instruction on the same member.
 */
public final class BranchFolder {
    // instance state
    private PackageInfo code;
    /**
     * primary constructor - must receive representation to convert
     * @param inf
     */
    public BranchFolder(PackageInfo inf) {
        code = inf;
    }
    /*
    * convert the reps that we currently have
    */
    public final PackageInfo optimize() {
        ClassInfo[] cis = code.getClasses();
        for (int i=0; i<cis.length; i++) {
          ClassInfo ci = cis[i];
          MethodInfo[] mis = ci.getMethods();
          for (int j=0; j<mis.length; j++) {
            MethodInfo mi = mis[j];
            // Static methods are skipped entirely, including the setCode below.
            if (Modifier.isStatic(mi.getAccessFlags())) {
                continue;
            }
            Attribute tattr, start =
                    mi.getCode();
            // A method with no code is written back as null.
            if (start != null) {
                // The head is handled apart because it has no previous to relink; the loop below
                // starts at the second instruction.
                if (isCompareResult(start)) {
                    // the replacement becomes the new first instruction
                    tattr = buildBranch(start);
                    // link the replacement to the pair's successor
                    Attribute next = start.getNext().getNext();
                    tattr.setNext(next);
                    if (next != null) {
                        next.setPrevious(tattr);
                    }
                    start = tattr;
                }
                Attribute current = start.getNext();
                while (current != null) {
                   if (isCompareResult(current)) {
                       tattr = buildBranch(current);
                       Attribute previous = current.getPrevious();
                       previous.setNext(tattr);
                       tattr.setPrevious(previous);
                       // link the replacement to the pair's successor
                       Attribute next = current.getNext().getNext();
                       tattr.setNext(next);
                       if (next != null) {
                           next.setPrevious(tattr);
                       }
                       // Moves past the replaced pair. The new opcode is never 0x18, so it cannot
                       // start another match.
                       current = next;
                   } else {
                       current = current.getNext();
                   }
                }
            }
            mi.setCode(start);
          }
        }
        return code;
    }

    /**
     * True only for 0x18 followed by an 0x83-0x86 whose offset is -1. The 0x18 itself may carry an
     * offset.
     */
    private static boolean isCompareResult(Attribute a) {
        boolean ret = false;
        int opcode = a.getOpcode();
        if (opcode==0x18) {
            // next must be an 0x83-0x86 instruction with no offset set
            Attribute next = a.getNext();
            if (next==null) {
                return false;
            }
            if (next.getOffset()!=-1) {
                return false;
            }
            int nop = next.getOpcode();
            if (nop < 0x83 || nop > 0x86) {
                return false;
            } else {
                return true;
            }
        }
        return ret;
    }

    private static Attribute buildBranch(Attribute a) {
        Attribute ret;
        Attribute branch = a.getNext();
        int bopc = branch.getOpcode();
        int ropc = 0;
        // Only called after isCompareResult, so bopc is always 0x83-0x86 and ropc never stays 0.
        switch (bopc) {
        case 0x83: ropc = 0xAD; break;
        case 0x84: ropc = 0xAE; break;
        case 0x85: ropc = 0xAF; break;
        case 0x86: ropc = 0xB0; break;
        }
        MemberRef mem = ((MethodRefAttribute)branch).getMember();
        ret = new MethodRefAttribute(ropc, mem);
        // copy simple construction stuff
        int offset;
        // The branch's offset would win if both were set, but isCompareResult only passes it at
        // -1, so the 0x18's offset is what gets kept.
        if ((offset = a.getOffset())!=-1) {
            ret.setOffset(offset);
        }
        if ((offset = branch.getOffset())!=-1) {
            ret.setOffset(offset);
        }
        ret.setLabel(a.getLabel());
        return ret;
    }
}
