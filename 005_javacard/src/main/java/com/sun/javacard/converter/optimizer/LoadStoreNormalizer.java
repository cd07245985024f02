/*
 * Rewrites the package's methods in place in two phases per method. First, every 0x98-0xA8
 * instruction loses its wide setting and gets the opcode 0x38 lower. Every 0xA9-0xAC and 0xB1-0xB4
 * instruction whose member flags pass setCompactOpcode gets its compact opcode. Then repeated
 * passes hand each 0x60-0x70 instruction to retargetLoad, which measures the byte distance to the
 * instruction named by its index and widens it back when CardUtils.constantSize of that distance
 * is not 1. The constant pool's field references are moved first once, before any method is
 * visited.
 */
package com.sun.javacard.converter.optimizer;

import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.bytecode.LocalVarInsn;
import com.sun.javacard.bytecode.MethodRefAttribute;
import com.sun.javacard.cap.ClassInfo;
import com.sun.javacard.cap.MethodInfo;
import com.sun.javacard.cap.PackageInfo;
import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.cap.constpool.ConstantPool;
import com.sun.javacard.constpool.MemberRef;
import com.sun.javacard.converter.ConverterFatalError;

/**
 * this class takes data in the form of a PackageInfo, and
 * switches instructions to their short forms (0x98-0xA8 to 0x60-0x70,
 * and 0xA9-0xAC, 0xB1-0xB4 to 0x83-0x8A where the member's high flag
 * byte is clear). Short 0x60-0x70 instructions whose distance to their
 * target does not have a constant size of 1 are switched back, until
 * nothing changes.
 */
public final class LoadStoreNormalizer {
    // instance state
    private PackageInfo code;
    /**
     * primary constructor - must receive representation to convert
     * @param inf
     */
    public LoadStoreNormalizer(PackageInfo inf) {
        code = inf;
    }
    /*
    * convert the reps that we currently have
    */
    public final PackageInfo normalizeLoads() {
        ConstantPool cp;
        (cp=code.getConstantPool()).moveFieldRefsFirst();
        ClassInfo[] cis = code.getClasses();
        for (int i=0; i<cis.length; i++) {
          ClassInfo ci = cis[i];
          MethodInfo[] mis = ci.getMethods();
          for (int j=0; j<mis.length; j++) {
            MethodInfo mi = mis[j];
            Attribute tattr;
            int opCode;
            // first switch every candidate to its short form
            for (Attribute current= mi.getCode();
                 current!=null; current = current.getNext()) {
                switch (opCode = current.getOpcode()) {
                // Each of these cases casts to LocalVarInsn, so these opcodes must only appear on
                // LocalVarInsn objects; any other class fails with ClassCastException.
                case 0x98: setLocalIndex(current,0x60); break;
                case 0x99: setLocalIndex(current,0x61); break;
                case 0x9a: setLocalIndex(current,0x62); break;
                case 0x9b: setLocalIndex(current,0x63); break;
                case 0x9c: setLocalIndex(current,0x64); break;
                case 0x9d: setLocalIndex(current,0x65); break;
                case 0x9e: setLocalIndex(current,0x66); break;
                case 0x9f: setLocalIndex(current,0x67); break;
                case 0xa0: setLocalIndex(current,0x68); break;
                case 0xa1: setLocalIndex(current,0x69); break;
                case 0xa2: setLocalIndex(current,0x6a); break;
                case 0xa3: setLocalIndex(current,0x6b); break;
                case 0xa4: setLocalIndex(current,0x6c); break;
                case 0xa5: setLocalIndex(current,0x6d); break;
                case 0xa6: setLocalIndex(current,0x6e); break;
                case 0xa7: setLocalIndex(current,0x6f); break;
                case 0xa8: setLocalIndex(current,0x70); break;

                // Opcodes 0xA9-0xAC map to 0x83-0x86 and 0xB1-0xB4 map to 0x87-0x8A, and each such
                // instruction must be a MethodRefAttribute.
                case 0xa9: setCompactOpcode(current,0x83); break;
                case 0xaa: setCompactOpcode(current,0x84); break;
                case 0xab: setCompactOpcode(current,0x85); break;
                case 0xac: setCompactOpcode(current,0x86); break;

                case 0xb1: setCompactOpcode(current,0x87); break;
                case 0xb2: setCompactOpcode(current,0x88); break;
                case 0xb3: setCompactOpcode(current,0x89); break;
                case 0xb4: setCompactOpcode(current,0x8a); break;
                }
            }
            // now switch back, repeating while anything was switched
            tattr = mi.getCode();
            if (tattr==null) {
              continue;
            }
            // Starting at 1 forces the first pass, and any widening triggers another full pass so
            // that distances are measured again. A widened instruction leaves the 0x60-0x70 range,
            // so the set of candidates only shrinks, and the loop ends after a pass that widens
            // nothing.
            int changed = 1;
            while (changed!=0) {
                // converted is set only inside the switch, so once true it stays true for the rest
                // of the pass. Its only effect is on changed, which is already 1 by then.
                boolean converted = false;
                changed = 0;
                for (Attribute current = tattr; current!=null;
                current = current.getNext()) {
                    switch (opCode = current.getOpcode()) {
                    case 0x60: converted = retargetLoad(current,0x98,mi); break;
                    case 0x61: converted = retargetLoad(current,0x99,mi); break;
                    case 0x62: converted = retargetLoad(current,0x9a,mi); break;
                    case 0x63: converted = retargetLoad(current,0x9b,mi); break;
                    case 0x64: converted = retargetLoad(current,0x9c,mi); break;
                    case 0x65: converted = retargetLoad(current,0x9d,mi); break;
                    case 0x66: converted = retargetLoad(current,0x9e,mi); break;
                    case 0x67: converted = retargetLoad(current,0x9f,mi); break;
                    case 0x68: converted = retargetLoad(current,0xa0,mi); break;
                    case 0x69: converted = retargetLoad(current,0xa1,mi); break;
                    case 0x6a: converted = retargetLoad(current,0xa2,mi); break;
                    case 0x6b: converted = retargetLoad(current,0xa3,mi); break;
                    case 0x6c: converted = retargetLoad(current,0xa4,mi); break;
                    case 0x6d: converted = retargetLoad(current,0xa5,mi); break;
                    case 0x6e: converted = retargetLoad(current,0xa6,mi); break;
                    case 0x6f: converted = retargetLoad(current,0xa7,mi); break;
                    case 0x70: converted = retargetLoad(current,0xa8,mi); break;
                    }
                    if (converted) {
                        changed = 1;
                    }
                }
            }
          }
        }
        return code;
    }

    /**
     * An instruction whose member has any bit of 0xFF00 set keeps its long opcode and wide
     * setting. Example: flags 0x0012 pass, and 0x0100 do not.
     */
    private static void setCompactOpcode(Attribute a, int opCode) {
        MethodRefAttribute mra = (MethodRefAttribute)a;
        MemberRef mr = mra.getMember();
        // only when the high byte of the member's flags is clear
        if ((mr.getFlags() & 0xFF00)==0) {
            mra.setWide(false);
            mra.setOpcode(opCode);
        }
    }

    private static void setLocalIndex(Attribute a, int opCode) {
        LocalVarInsn lvi = (LocalVarInsn)a;
        lvi.setWide(false);
        lvi.setOpcode(opCode);
    }

    /**
     * Returns true when curr was widened to opCode and false when it stays short. mi supplies the
     * whole instruction list for both the search and the distance.
     */
    private boolean retargetLoad(Attribute curr, int opCode,
            MethodInfo mi) {
        boolean ret;
        LocalVarInsn lvi = (LocalVarInsn)curr;
        Attribute tattr;
        // The local index is used as a byte offset to locate the instruction it names.
        int index = lvi.getIndex();
        {
            {
                // find the instruction whose offset is the index
                Attribute tCurr = mi.getCode();
                tattr = null;
                for (; tCurr!=null; tCurr = tCurr.getNext()) {
                    if (tCurr.getOffset()==index) {
                        tattr = tCurr;
                        break;
                    }
                }
                // An index that matches no instruction's offset aborts the conversion with
                // ConverterFatalError.
                if (tattr==null) {
                    throw new ConverterFatalError();
                }
            }
        }
        
        Attribute source = tattr;
        Attribute target = curr;
        {
            {
                // distance in bytes from this instruction to the found one
                Attribute t = mi.getCode();
                // inc is the running byte position: each instruction starts at the sum of getSize
                // over all instructions before it in the list.
                int inc = 0;
                int src = 0;  int tar = 0;
                while (t!=null) {
                    if (t==target) {
                        src = inc;
                    }
                    if (t==source) {
                        tar = inc;
                    }
                    inc += t.getSize();
                    t = t.getNext();
                }
                // The result is the distance from curr to the found instruction, and it is
                // negative when the found one comes first. Example: curr starts at byte 10 and the
                // found instruction at byte 4, giving -6.
                index = tar-src;
            }
        }

        // Any result other than 1 from CardUtils.constantSize restores the wide form using the
        // long opcode passed by the caller.
        if (CardUtils.constantSize(index)!=1) {
            lvi.setWide(true);
            lvi.setOpcode(opCode);
            ret = true;
        } else {
            ret = false;  // no conversion
        }
        return ret;
    }
}
