/*
 * Rewrites the methods of every class in the package in place by folding a four-instruction run
 * into one TwoIntInsn with opcode 0x59, which carries the local's index and the constant.
 * foldConstants walks each method's doubly linked instruction list, starting from mi.getCode(). At
 * each instruction the labeled block match tries the four steps in order and leaves through break
 * match as soon as one fails. Only when all four succeed is the run spliced out of the list. The
 * same PackageInfo given to the constructor is returned after being changed.
 */
package com.sun.javacard.converter.optimizer;

import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.bytecode.ByteConstInsn;
import com.sun.javacard.bytecode.ByteOperandInsn;
import com.sun.javacard.bytecode.TwoIntInsn;
import com.sun.javacard.cap.ClassInfo;
import com.sun.javacard.cap.MethodInfo;
import com.sun.javacard.cap.PackageInfo;

/**
 * this class takes data in the form of a PackageInfo, and
 * folds a local load (0x16, 0x1C-0x1F), a constant (0x02-0x08, 0x10),
 * an 0x41 or 0x43 operation and a store to the same local
 * (0x29, 0x2F-0x32) into a single 0x59 instruction.
 */
public final class ConstantFolder {
    // instance state
    private PackageInfo code;
    /**
     * primary constructor - must receive representation to convert
     * @param inf
     */
    public ConstantFolder(PackageInfo inf) {
        code = inf;
    }
    /*
    * convert the reps that we currently have
    */
    public final PackageInfo foldConstants() {
        ClassInfo[] cis = code.getClasses();
        // firstConst holds the local index taken from the load, and secondConst holds the
        // constant, which is negated when the operation is 0x43.
        int firstConst, secondConst;
        Attribute tattr;
        boolean first, second, third, fourth, last;
        for (int i=0; i<cis.length; i++) {
          ClassInfo ci = cis[i];
          MethodInfo[] mis = ci.getMethods();
          for (int j=0; j<mis.length; j++) {
            MethodInfo mi = mis[j];
            Attribute previous;
            Attribute scan;
            Attribute current = mi.getCode();
            while (current != null) {
                // The flags are reset for each starting instruction, so a failed partial match
                // never carries over to the next position.
                first = second = third = fourth = last = false;
                firstConst = secondConst = 0;
                tattr = null;
                // first match a local variable load
                if (current!=null) {
                    switch (current.getOpcode()) {
                        // Opcodes 0x1C-0x1F carry the index in the opcode itself (0 to 3), while
                        // 0x16 carries it as a byte operand.
                        case 0x1C: first = true; firstConst=0; break;
                        case 0x1D: first = true; firstConst=1; break;
                        case 0x1E: first = true; firstConst=2; break;
                        case 0x1F: first = true; firstConst=3; break;
                        case 0x16: first = true;
                        firstConst=((ByteOperandInsn)current).getOperand();
                        break;
                    }
                }
                // Example: 0x1D, 0x06, 0x43, 0x30 gives firstConst 1 and secondConst 3, which is
                // negated to -3. The store index 1 matches, so the four instructions become
                // TwoIntInsn(0x59, 1, -3).
                match:
                if (first) {
                    // each following instruction must have no offset set
                    if ((scan = current.getNext()).getOffset()!=-1) {
                        break match;
                    }
                    // then a constant
                    if (scan!=null) {
                        switch (scan.getOpcode()) {
                            case 0x02: secondConst = -1; second = true; break;
                            case 0x03: secondConst =  0; second = true; break;
                            case 0x04: secondConst =  1; second = true; break;
                            case 0x05: secondConst =  2; second = true; break;
                            case 0x06: secondConst =  3; second = true; break;
                            case 0x07: secondConst =  4; second = true; break;
                            case 0x08: secondConst =  5; second = true; break;
                            case 0x10: second = true; secondConst =
                                    ((ByteConstInsn)scan).getValue(); break;
                        }
                    }
                    if (!second) {
                        break match;
                    }
                    if ((scan = scan.getNext()).getOffset()!=-1) {
                        break match;
                    }
                    third = true;
                    // then 0x41 (constant kept) or 0x43 (constant negated)
                    if (scan!=null) {
                        switch (scan.getOpcode()) {
                            case 0x41: break;
                            case 0x43: {
                                // -128 cannot be negated
                                if (secondConst!=-128) {
                                    secondConst = -secondConst;
                                } else {
                                    third = false;
                                }
                                break;
                            }
                            default:
                                third = false;
                                break;
                        }
                    }
                    if (!third) {
                        break match;
                    }
                    if ((scan = scan.getNext()).getOffset()!=-1) {
                        break match;
                    }
                    fourth = true;
                    // should be a store to the loaded local now
                    if (scan!=null) {
                        switch (scan.getOpcode()) {
                            // Only the index is compared, so a 0x16 load of local 0 also pairs
                            // with a 0x2F store, and a 0x29 store matches any load whose index
                            // equals its operand.
                            case 0x2F: if (firstConst==0) break;else{fourth=false;break;}
                            case 0x30: if (firstConst==1) break;else{fourth=false;break;}
                            case 0x31: if (firstConst==2) break;else{fourth=false;break;}
                            case 0x32: if (firstConst==3) break;else{fourth=false;break;}
                            case 0x29:
                                if (((ByteOperandInsn)scan).
                                        getOperand() == firstConst) {
                                    break;
                                } else {
                                    fourth = false;
                                    break;
                                }
                            default:
                                fourth = false;
                                break;
                        }
                    }
                    if (!fourth) {
                        break match;
                    }
                    // tattr marks the last instruction of the run so that its successor can be
                    // relinked to the replacement.
                    tattr = scan;
                    last = true;
                }
                if (last) {
                    // replace the matched instructions with one instruction
                    TwoIntInsn sipush =
                            new TwoIntInsn(0x59, firstConst, secondConst);
                    // The replacement takes over the load's offset and label. The three following
                    // instructions were required to have no offset set (-1), so no offset is
                    // dropped by the splice.
                    sipush.setOffset(current.getOffset());
                    sipush.setLabel(current.getLabel());
                    // change previous/next to point to sipush, set list
                    previous = current.getPrevious();
                    if (previous==null) {
                        // current is first, so change the method's code
                        mi.setCode(sipush);
                    } else {
                        previous.setNext(sipush);
                        sipush.setPrevious(previous);
                    }
                    // copy successor, and change linkage
                    Attribute next = tattr.getNext();
                    sipush.setNext(next);
                    // At the end of the list next is null, and only the forward link of the
                    // replacement is set.
                    if (next != null) {
                        next.setPrevious(sipush);
                    }
                    // Scanning resumes at the replacement itself. Its opcode 0x59 matches no load
                    // case, so the next iteration steps past it, and a run starting right after it
                    // can still fold.
                    current = sipush;
                } else {
                    // After a failed match only one instruction is skipped, so a load inside a
                    // rejected run is still tried as the start of its own run.
                    current = current.getNext();
                }
            }
          }
        }
        return code;
    }
}
