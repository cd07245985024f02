/*
 * Checks the types of one Java Card method by abstract interpretation: each state records, for an
 * instruction index and a subroutine return-address chain, the type of every local slot and of
 * every operand stack slot up to the current height. verifyMethod builds the entry state and runs
 * a worklist. interpretInstruction takes a state, applies the opcode's effect through an explicit
 * case or a stack template from initStackTemplates, and hands each successor to enqueueState.
 * enqueueState merges a successor into any equal state already seen and requeues it only when a
 * type changed. All working data sits in static fields, so initStackTemplates must run first and
 * two verifications cannot overlap.
 */
package com.sun.javacard.offcardverifier;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Holds only static members; every type error is reported by throwing VerifierException or
 * DetailedVerifierException with a message key.
 */
final class AbstractInterpreter {

    //
    // abstract interpretation of a CAP file method
    //

    private static VerifierType[][] stackTemplates;

    static {
        new Vector<>();
    }
    // used to return information from method "applyInvokeArgs" to method "replaceUninitialized"
    private static VerifierType uninitToReplace;

    /**
     * Returns normally only when a fixpoint is reached with no instruction rejected. Local slot 0
     * holds the receiver when thisType is non-null, and the argument types fill the following
     * slots. The field thisType is set from host, not from the thisType parameter. On a rejection
     * the exception is rethrown with the index of the instruction being interpreted.
     */
    static void verifyMethod(Instruction[] code, int maxStack, int maxLocals, MethodSignature sig, ObjectType thisType, boolean isInit, ObjectType host) {
        try {
            // initialize
            AbstractInterpreter.thisType = host;
            // Holds each (index, owner) state once, so a later path to the same instruction is
            // merged in rather than analysed again from scratch.
            visitedStates = new Hashtable<>(51);
            worklist = new Stack<>();
            // Both arrays are sized once from the method's declared limits; every state's copies
            // keep these lengths, which is what the overflow checks in pushType and matchPopStack
            // test against.
            VerifierType[] operandStack = new VerifierType[maxStack];
            VerifierType[] localVariables = new VerifierType[maxLocals];
            // k is the next free local slot; it starts at 1 when slot 0 is taken by the receiver.
            int k = 0;
            // Inside this method thisType names the parameter, which shadows the static field of
            // the same name set just above.
            if (thisType != null) {
                k++;
                // -1 marks the object which is initialized by the <init> method
                localVariables[0] = isInit ? new UninitializedType(thisType.classIndex, -1) : thisType;
            }
            // Each argument is expanded before it is stored, so the entry state uses the same type
            // forms that the signature checks in applyInvokeArgs compare against.
            for (int i = 0; i < sig.argTypes.length; i++) {
                localVariables[k++] = sig.argTypes[i].expand();
            }
            // The entry state starts at instruction index 0 with an empty subroutine chain and an
            // empty operand stack (height 0).
            enqueueState(0, IntArrayKey.empty, localVariables, operandStack, 0);
            // Kept for areturn, which compares the returned reference against this expanded type.
            returnValueType = sig.returnType.expand();
            // Choosing 1 here lets popType accept field writes into the uninitialized receiver and
            // makes invokespecial of a constructor use arg_mode 2.
            thisUninitialized = isInit ? 1 : 0;

            // iterate until fixpoint is reached
            ClassEntry s;
            // States are popped last in first out; the order affects only how soon a fixpoint is
            // reached, because enqueueState merges whatever order states arrive in.
            while (!worklist.empty()) {
                s = (ClassEntry) worklist.pop();
                try {
                    interpretInstruction(code, s);
                } catch (DetailedVerifierException ex) {
                    // The detailed form is caught first because it is handled separately from the
                    // plain VerifierException; both are rethrown with the failing instruction
                    // index.
                    throw new DetailedVerifierException("AbstrInterp.120", s.index, ex.getMessage(), ex);
                } catch (VerifierException ex) {
                    throw new VerifierException("AbstrInterp.120", s.index, ex.getMessage());
                }
            }
        } finally {
            // cleanup
            visitedStates = null;
            // These fields are cleared in the finally block so nothing from this method is left
            // behind, whether verification passed or threw.
            worklist = null;
            returnValueType = null;
            AbstractInterpreter.thisType = null;
        }
    }
    // state used to implement the fixpoint iteration
    private static Hashtable visitedStates;
    /**
     * Pending states; enqueueState pushes a state when it is first seen and again whenever merging
     * changed one of its types.
     */
    private static Stack worklist;

    /**
     * Expanded return type of the method being checked, compared against by areturn.
     */
    private static VerifierType returnValueType;
    /**
     * Class used by checkThisType and by the constructor rules in popType and applyInvokeArgs; it
     * is set from verifyMethod's host argument.
     */
    private static ObjectType thisType;
    // is 1 if this is uninitialized until an explicit constructor call (i.e. this is an <init> method)
    // else is 0
    private static int thisUninitialized;

    /**
     * Applies the opcode at s.index to copies of the state, leaving the new stack height in top,
     * then checks uninitialized values and enqueues every successor: fall through, branch targets,
     * subroutine entry or return, and exception handlers. In a state, entries are the locals,
     * extraEntries the operand stack and flags the stack height.
     */
    private static void interpretInstruction(Instruction[] code, ClassEntry s) {
        int top;

        // check validity of jump, default case
        if ((s.index < 0) || (s.index >= code.length)) {
            // Guards against branch or switch targets and return addresses that fall outside the
            // code array.
            throw new VerifierException("AbstrInterp.1", s.index);
        }
        // update the operand stack and local variables
        Instruction next = code[s.index];
        // work on copies of the operand stack and the local variables
        VerifierType[] st = (VerifierType[]) s.extraEntries.clone();
        // The popped state stays stored in visitedStates, so the effect is built on clones and the
        // stored arrays are not overwritten by this transfer.
        VerifierType[] lv = (VerifierType[]) s.entries.clone();
        VerifierType t1, t2;
        switch (next.opcode) {
            case 21: // aload
            case 24: // aload_0
            case 25: // aload_1
            case 26: // aload_2
            case 27: // aload_3
                // Only reference-like types may be loaded. A ReturnAddressType can be stored with
                // astore but not loaded back, and an empty (null) slot is rejected.
                if (((t1 = s.entries[next.operand1]) != null)
                        && ((t1 instanceof ObjectType)
                        || (t1 instanceof ArrayType)
                        || (t1 instanceof NullType)
                        || (t1 instanceof UninitializedType))) {
                    top = pushType(st, s.flags, t1);
                } else {
                    throw new VerifierException("AbstrInterp.2", next.operand1);
                }
                break;
            case 22: // sload
            case 28: // sload_0
            case 29: // sload_1
            case 30: // sload_2
            case 31: // sload_3
                // The slot must hold exactly SHORT, so a byte, reference or int half cannot be
                // read as a short.
                if (((t1 = s.entries[next.operand1]) != null)
                        && t1.equals(VerifierType.SHORT)) {
                    top = pushType(st, s.flags, VerifierType.SHORT);
                } else {
                    throw new VerifierException("AbstrInterp.3", next.operand1);
                }
                break;
            case 23: // iload
            case 32: // iload_0
            case 33: // iload_1
            case 34: // iload_2
            case 35: // iload_3
                // An int takes two local slots: INT in the named slot and INT_ALT in the next, and
                // both must be present for the load to pass.
                t1 = s.entries[next.operand1];
                t2 = s.entries[next.operand1 + 1];
                if ((t1 != null)
                        && t1.equals(VerifierType.INT)
                        && (t2 != null)
                        && t2.equals(VerifierType.INT_ALT)) {
                    top = pushType(st, s.flags, VerifierType.INT);
                } else {
                    throw new VerifierException("AbstrInterp.4", next.operand1);
                }
                break;
            case 36: // aaload
                // The template pops a short index and a reference-array operand and pushes
                // nothing. The pushed result depends on which array was actually on the stack, so
                // it is read from the original stack two slots below the old top.
                top = matchPopStack(new VerifierType[]{new ArrayType(new ObjectType(ClassRegistry.objectRef)), VerifierType.SHORT, null, null},
                        st, s.flags);
                if ((t1 = s.extraEntries[s.flags - 2]) instanceof ArrayType) {
                    t1 = ((ArrayType) t1).elementType;
                } else if (t1 instanceof NullType) {
                    t1 = VerifierType.NULL_TYPE;
                } else {
                    throw new VerifierException("AbstrInterp.5");
                }
                top = pushType(st, top, t1);
                break;
            case 40: // astore
            case 43: // astore_0
            case 44: // astore_1
            case 45: // astore_2
            case 46: // astore_3
                // This check is needed because astore reads the top slot directly instead of going
                // through popType.
                if (s.flags <= 0) {
                    throw new VerifierException("AbstrInterp.6");
                }
                t1 = s.extraEntries[s.flags - 1];
                // Unlike aload, astore also accepts a ReturnAddressType, which is how the address
                // pushed by jsr is saved for a later ret.
                if (!((t1 instanceof ObjectType) || (t1 instanceof ArrayType) || (t1 instanceof NullType) || (t1 instanceof ReturnAddressType) || (t1 instanceof UninitializedType))) {
                    throw new VerifierException("AbstrInterp.7", next.operand1);
                }
                // withSlot returns a fresh copy, so the locals stored in the popped state are not
                // changed.
                lv = withSlot(s.entries, next.operand1, t1);
                top = s.flags - 1;
                break;
            case 41: // sstore
            case 47: // sstore_0
            case 48: // sstore_1
            case 49: // sstore_2
            case 50: // sstore_3
                // popType only checks and lowers the height; the popped value does not need to be
                // copied since sstore discards it.
                top = popType(s.extraEntries, s.flags, VerifierType.SHORT, false, next);
                lv = withSlot(s.entries, next.operand1, VerifierType.SHORT);
                break;
            case 42: // istore
            case 51: // istore_0
            case 52: // istore_1
            case 53: // istore_2
            case 54: // istore_3
                // For an int, popType removes both the INT_ALT and the INT slot, and the local
                // pair at operand1 and operand1 + 1 is then set to INT and INT_ALT.
                top = popType(s.extraEntries, s.flags, VerifierType.INT, false, next);
                lv = withSlot(s.entries, next.operand1, VerifierType.INT);
                lv[next.operand1 + 1] = VerifierType.INT_ALT;
                break;
            case 55: // aastore
                // Pops a reference array, a short index and a reference value, and pushes nothing.
                top = matchPopStack(new VerifierType[]{new ArrayType(new ObjectType(ClassRegistry.objectRef)), VerifierType.SHORT, new ObjectType(ClassRegistry.objectRef), null, null},
                        st, s.flags);
                break;
            case 59: // pop
                if (s.flags <= 0) {
                    throw new VerifierException("AbstrInterp.8");
                }
                // Popping a single slot whose top is INT_ALT would split an int and leave its INT
                // half behind, so it is rejected.
                if (s.extraEntries[s.flags - 1].equals(VerifierType.INT_ALT)) {
                    throw new VerifierException("AbstrInterp.9");
                }
                top = s.flags - 1;
                break;
            case 60: // pop2
                if (s.flags < 2) {
                    throw new VerifierException("AbstrInterp.10");
                }
                // pop2 may remove a whole int (INT then INT_ALT) or two single slots, but not a
                // pair whose lower slot is the upper half of an int.
                if (s.extraEntries[s.flags - 2].equals(VerifierType.INT_ALT)) {
                    throw new VerifierException("AbstrInterp.11");
                }
                top = s.flags - 2;
                break;
            case 61: // dup
                if (s.flags <= 0) {
                    throw new VerifierException("AbstrInterp.12");
                }
                // dup needs one free slot; s.flags equals the current height.
                if (s.flags >= st.length) {
                    throw new VerifierException("AbstrInterp.13");
                }
                // Duplicating only the INT_ALT half of an int would create a lone half slot.
                if (s.extraEntries[s.flags - 1].equals(VerifierType.INT_ALT)) {
                    throw new VerifierException("AbstrInterp.14");
                }
                st[s.flags] = st[s.flags - 1];
                top = s.flags + 1;
                break;
            case 62: // dup2
                if (s.flags < 2) {
                    throw new VerifierException("AbstrInterp.15");
                }
                // dup2 needs two free slots and copies the top two entries in order above
                // themselves.
                if ((s.flags + 2) > st.length) {
                    throw new VerifierException("AbstrInterp.16");
                }
                if (s.extraEntries[s.flags - 2].equals(VerifierType.INT_ALT)) {
                    throw new VerifierException("AbstrInterp.17");
                }
                st[s.flags] = st[s.flags - 2];
                st[s.flags + 1] = st[s.flags - 1];
                top = s.flags + 2;
                break;
            case 63: { // dup_x
                // operand1 is the number of top slots to copy and operand2 the depth they are
                // inserted under; a depth of 0 duplicates them straight on top. For example, with
                // stack A B C (height 3), operand1 = 1 and operand2 = 2, the first copy writes B C
                // to slots 2 and 3, the second writes C to slot 1, giving A C B C with height 4.
                int i = next.operand1;
                int j = next.operand2;
                if ((j == 0 && s.flags < i) || s.flags < j) {
                    throw new VerifierException("AbstrInterp.18");
                }
                if ((s.flags + i) > st.length) {
                    throw new VerifierException("AbstrInterp.19");
                }
                // The lowest slot of each moved group must not be INT_ALT, so no int is split when
                // groups move; with depth 0 only the copied group is checked.
                if (!s.extraEntries[s.flags - i].equals(VerifierType.INT_ALT)
                        && ((j == 0) || !s.extraEntries[s.flags - j].equals(VerifierType.INT_ALT))) {
                    System.arraycopy(s.extraEntries, s.flags - j,
                            st, s.flags - j + i, j);
                    System.arraycopy(s.extraEntries, s.flags - i,
                            st, s.flags - j, i);
                    top = s.flags + i;
                } else {
                    throw new VerifierException("AbstrInterp.20");
                }
                break;
            }
            case 64: { // swap_x
                // Swaps the top operand1 slots with the operand2 slots below them, so the height
                // is unchanged. For example, A B C with operand1 = 1 and operand2 = 2 becomes C A
                // B.
                int i = next.operand1;
                int j = next.operand2;
                if (s.flags < (i + j)) {
                    throw new VerifierException("AbstrInterp.21");
                }
                if (!s.extraEntries[s.flags - i].equals(VerifierType.INT_ALT)
                        && !s.extraEntries[s.flags - i - j].equals(VerifierType.INT_ALT)) {
                    System.arraycopy(s.extraEntries, s.flags - i,
                            st, s.flags - i - j, i);
                    System.arraycopy(s.extraEntries, s.flags - i - j,
                            st, s.flags - j, j);
                    top = s.flags;
                } else {
                    throw new VerifierException("AbstrInterp.22");
                }
                break;
            }
            case 89: // sinc
            case 150: // sinc_w
                // The increment changes only the local's value, so the stack height stays the same
                // and the type must already be SHORT.
                if (((t1 = s.entries[next.operand1]) != null)
                        && t1.equals(VerifierType.SHORT)) {
                    top = s.flags;
                } else {
                    throw new VerifierException("AbstrInterp.23", next.operand1);
                }
                break;
            case 90: // iinc
            case 151: // iinc_w
                t1 = s.entries[next.operand1];
                t2 = s.entries[next.operand1 + 1];
                // The int pair must be intact in the local and the following slot; the stack is
                // not touched.
                if ((t1 != null)
                        && t1.equals(VerifierType.INT)
                        && (t2 != null)
                        && t2.equals(VerifierType.INT_ALT)) {
                    top = s.flags;
                } else {
                    throw new VerifierException("AbstrInterp.24", next.operand1);
                }
                break;
            case 113: // jsr
                // The pushed address is the index just after the jsr. The same value is used as
                // the successor's new chain entry below, and ret later jumps to it.
                top = pushType(st, s.flags, new ReturnAddressType(s.index + next.length()));
                break;
            case 114: // ret
                // This check runs before the successor switch below repeats it on the copied
                // locals to read the address.
                if (((t1 = s.entries[next.operand1]) != null)
                        && (t1 instanceof ReturnAddressType)) {
                    top = s.flags;
                } else {
                    throw new VerifierException("AbstrInterp.25", next.operand1);
                }
                break;
            case 119: // areturn
                if (s.flags <= 0) {
                    throw new VerifierException("AbstrInterp.26");
                }
                // The top slot is compared with the method's own declared return type; the height
                // drops to 0 and no successor is enqueued.
                if (!s.extraEntries[s.flags - 1].isAssignableFrom(returnValueType)) {
                    throw new VerifierException("AbstrInterp.27", returnValueType);
                }
                top = 0;
                break;
            case 120: // sreturn
                if (s.flags <= 0) {
                    throw new VerifierException("AbstrInterp.28");
                }
                if (!s.extraEntries[s.flags - 1].isAssignableFrom(VerifierType.SHORT)) {
                    throw new VerifierException("AbstrInterp.29");
                }
                top = 0;
                break;
            case 121: // ireturn
                // An int return needs both slots, INT below INT_ALT.
                if (s.flags < 2) {
                    throw new VerifierException("AbstrInterp.30");
                }
                t1 = s.extraEntries[s.flags - 2];
                t2 = s.extraEntries[s.flags - 1];
                if ((!t1.isAssignableFrom(VerifierType.INT))
                        || (!t2.isAssignableFrom(VerifierType.INT_ALT))) {
                    throw new VerifierException("AbstrInterp.31");
                }
                top = 0;
                break;
            case 122: // return
                top = 0;
                break;
            case 123: // getstatic_a
            case 124: // getstatic_b
            case 125: // getstatic_s
            case 126: // getstatic_i
                // Static field kinds differ only in the pushed type, which comes from the constant
                // pool descriptor of operand1; an int field pushes two slots.
                top = pushType(st, s.flags, typeOfConstant(next.operand1));
                break;
            case 127: // putstatic_a
            case 128: // putstatic_b
            case 129: // putstatic_s
            case 130: // putstatic_i
                // The value on top must match the field's descriptor type; nothing else is popped
                // because a static field has no receiver.
                top = popType(s.extraEntries, s.flags,
                        typeOfConstant(next.operand1), false, next);
                break;
            case 131: // getfield_a
            case 132: // getfield_b
            case 133: // getfield_s
            case 134: // getfield_i
            case 169: // getfield_a_w
            case 170: // getfield_b_w
            case 171: // getfield_s_w
            case 172: // getfield_i_w
                // Pops a receiver of the class that owns the referenced field. For an exported
                // field, the popped slot, which still sits at index top, must also pass
                // checkThisType.
                t1 = classTypeOfRef(next.operand1);
                top = popType(s.extraEntries, s.flags, t1, false, next);
                if (ConstantPoolComponent.isExportedField(next.operand1)) {
                    checkThisType(s.extraEntries[top]);
                }
                // Pushed onto the clone st, starting at the height left after the receiver was
                // popped.
                top = pushType(st, top, typeOfConstant(next.operand1));
                break;
            case 135: // putfield_a
            case 136: // putfield_b
            case 137: // putfield_s
            case 138: // putfield_i
            case 177: // putfield_a_w
            case 178: // putfield_b_w
            case 179: // putfield_s_w
            case 180: // putfield_i_w
                t1 = classTypeOfRef(next.operand1);
                // The value lies above the object reference, so it is popped first. Passing true
                // for the reference lets an <init> method write fields of its own class into its
                // still uninitialized receiver (see popType).
                top = popType(s.extraEntries, s.flags,
                        typeOfConstant(next.operand1), false, next);
                // The receiver check is done on s.extraEntries with the height left after the
                // value was popped.
                top = popType(s.extraEntries, top, t1, true, next);
                if (ConstantPoolComponent.isExportedField(next.operand1)) {
                    checkThisType(s.extraEntries[top]);
                }
                break;
            case 139: // invokevirtual
                // For invokevirtual the receiver is checked against the referenced class in
                // arg_mode 0, and exported methods also go through checkThisType.
                top = applyInvokeArgs(st, s.flags, signatureOfMember(next.operand1),
                        classTypeOfRef(next.operand1), 0, ConstantPoolComponent.isExportedMethod(next.operand1));
                break;
            case 140: { // invokespecial
                boolean is_init = false;
                ConstantPoolEntry ref = VerifierTables.constantPool.failOutOfBounds(next.operand1);
                int accessFlags;
                // The constant pool entry's first byte selects how the method is found; only tags
                // 4 and 7 are accepted here.
                switch (ref.readU1(0)) {
                    case 4:
                        accessFlags = CodeChecker.resolveMethod(ref.readU2(1), ref.readU1(3), false).accessFlags;
                        break;
                    case 7:
                        if (ref.isFlagged()) {
                            accessFlags = CodeChecker.resolveMethod(ref.readU2(1), ref.readU1(3), true).accessFlags;
                            break;
                        }
                        accessFlags = CodeChecker.findMethod(ref.readU2(2)).info.readU1(1);
                        break;
                    default:
                        throw new VerifierException("ConstantPoolComponent.13");
                }
                // The resolved method's flag bit 0x80 marks a call that initializes its receiver.
                if ((accessFlags & 0x80) != 0) {
                    // becomes initialized
                    is_init = true;
                }
                // arg_mode 1 requires an uninitialized receiver of exactly the referenced class
                // (an object made by new); arg_mode 2, used inside a constructor, accepts any
                // class assignable to it so the receiver can be passed to a superclass
                // constructor.
                top = applyInvokeArgs(st, s.flags, signatureOfMember(next.operand1),
                        classTypeOfRef(next.operand1), is_init ? (1 + thisUninitialized) : 0,
                        ConstantPoolComponent.isExportedMethod(next.operand1));
                // After the call, each stack slot below the new height and every local equal to
                // the initialized UninitializedType becomes an ObjectType of its class.
                // uninitToReplace was set by applyInvokeArgs just before.
                if (is_init) {
                    st = replaceUninitialized(st, top);
                    lv = replaceUninitialized(lv, lv.length);
                }
                break;
            }
            case 141: // invokestatic
                // A null class tells applyInvokeArgs there is no receiver, so only the signature's
                // arguments are popped.
                top = applyInvokeArgs(st, s.flags, signatureOfMember(next.operand1), null, 0, false);
                break;
            case 142: { // invokeinterface
                MemberInfo method = CodeChecker.resolveMethod(descriptorIndexOf(next.operand1), next.operand2, false);
                if (method == null) {
                    throw new VerifierException("AbstrInterp.32");
                }
                // operand3 must equal the argument count plus one for the receiver, otherwise the
                // instruction's count disagrees with the resolved signature.
                if (method.signature.argTypes.length + 1 != next.operand3) {
                    throw new VerifierException("AbstrInterp.33", method.signature.argTypes.length + 1, next.operand3);
                }
                // The receiver only has to be some object reference here.
                top = applyInvokeArgs(st, s.flags, method.signature,
                        new ObjectType(ClassRegistry.objectRef), 0, false);
                break;
            }
            case 143: { // new
                int l = descriptorIndexOf(next.operand1);
                // A class whose flags have bit 0x40 or bit 0x80 set cannot be instantiated with
                // new.
                int classFlags = ClassRegistry.getClassFlags(l);
                if ((classFlags & 0x40) != 0) {
                    throw new VerifierException("AbstrInterp.34");
                }
                if ((classFlags & 0x80) != 0) {
                    throw new VerifierException("AbstrInterp.35");
                }
                // The new object is typed by its class and by this instruction's index, so objects
                // from different new instructions stay distinct until a constructor call
                // initializes them.
                top = pushType(st, s.flags, new UninitializedType(l, s.index));
                break;
            }
            case 144: // newarray
                // The short length is popped from the clone st; the array's element type is chosen
                // from operand1.
                top = popType(st, s.flags, VerifierType.SHORT, false, next);
                switch (next.operand1) {
                    // Codes 0xa and 0xb both give a byte array; any code outside 0xa to 0xd is
                    // rejected.
                    case 0xa:
                    case 0xb:
                        t1 = VerifierType.BYTE;
                        break;
                    case 0xc:
                        t1 = VerifierType.SHORT;
                        break;
                    case 0xd:
                        t1 = VerifierType.INT;
                        break;
                    default:
                        throw new VerifierException("AbstrInterp.36");
                }
                top = pushType(st, top, new ArrayType(t1));
                break;
            case 145: // anewarray
                top = popType(st, s.flags, VerifierType.SHORT, false, next);
                // The element class comes from the constant pool entry, and the array type is
                // expanded before being pushed.
                top = pushType(st, top, new ArrayType(new ObjectType(descriptorIndexOf(next.operand1))).expand());
                break;
            case 146: // arraylength
                if (s.flags <= 0) {
                    throw new VerifierException("AbstrInterp.37");
                }
                top = s.flags - 1;
                t1 = s.extraEntries[top];
                // A statically null reference is accepted as well as any array.
                if (!((t1 instanceof ArrayType) || (t1 instanceof NullType))) {
                    throw new VerifierException("AbstrInterp.38");
                }
                top = pushType(st, top, VerifierType.SHORT);
                break;
            case 148: // checkcast
                // Any object reference is accepted and replaced by the target type named by
                // operand1 (0 for a class, 0x0e for an array of a class, 0xa to 0xd for primitive
                // arrays).
                top = popType(s.extraEntries, s.flags,
                        new ObjectType(ClassRegistry.objectRef), false, next);
                switch (next.operand1) {
                    case 0x0:
                        t1 = new ObjectType(descriptorIndexOf(next.operand2));
                        break;
                    case 0x0e:
                        t1 = new ArrayType(new ObjectType(descriptorIndexOf(next.operand2)));
                        break;
                    case 0x0a:
                    case 0x0b:
                        t1 = new ArrayType(VerifierType.BYTE);
                        break;
                    case 0x0c:
                        t1 = new ArrayType(VerifierType.SHORT);
                        break;
                    case 0x0d:
                        t1 = new ArrayType(VerifierType.INT);
                        break;
                    default:
                        throw new VerifierException("AbstrInterp.39");
                }
                top = pushType(st, top, t1.expand());
                break;
            case 173: // getfield_a_this
            case 174: // getfield_b_this
            case 175: // getfield_s_this
            case 176: // getfield_i_this
                // The receiver is taken from local 0 instead of the stack, so local 0 must still
                // hold a type that accepts the field's owning class.
                if (s.entries[0] != null && s.entries[0].isAssignableFrom(classTypeOfRef(next.operand1))) {
                    top = pushType(st, s.flags, typeOfConstant(next.operand1));
                } else {
                    throw new VerifierException("AbstrInterp.40");
                }
                break;
            case 181: // putfield_a_this
            case 182: // putfield_b_this
            case 183: // putfield_s_this
            case 184: // putfield_i_this
                if (s.entries[0] != null && s.entries[0].isAssignableFrom(classTypeOfRef(next.operand1))) {
                    // Only the value is popped here, so it must match the field type (see
                    // popType).
                    top = popType(s.extraEntries, s.flags, typeOfConstant(next.operand1), false, next);
                } else {
                    throw new VerifierException("AbstrInterp.41");
                }
                break;
            default:
                // Every opcode without its own case needs a template; a null entry means the
                // opcode is not allowed. This line also needs initStackTemplates to have run.
                if (stackTemplates[next.opcode] == null) {
                    throw new VerifierException("AbstrInterp.42", next.opcode);
                }
                // Branches, switches, goto, athrow and instanceof are typed here; their successors
                // are added in the second switch.
                top = matchPopStack(stackTemplates[next.opcode], st, s.flags);
                break;
        }
        // Checks the state after the transfer, so an instruction that initializes an object has
        // already replaced its uninitialized slots.
        if (next.forbidsUninitialized()) {
            // check that UninitializedType doesn't occur in the locals or stack
            for (int u = 0; u < lv.length; u++) {
                if (((t1 = lv[u]) != null) && (t1 instanceof UninitializedType)) {
                    throw new VerifierException("AbstrInterp.110", u, t1);
                }
            }
            // Only slots below the new height count; slots above it may still hold old values and
            // are ignored.
            for (int u = 0; u < top; u++) {
                if ((t1 = st[u]) instanceof UninitializedType) {
                    throw new VerifierException("AbstrInterp.111", u, t1);
                }
            }
        }
        // enqueue the successor states
        switch (next.opcode) {
            // Every conditional branch, short or wide, continues both at the next instruction and
            // at the offset in operand1 from the current index.
            case 96: // ifeq
            case 97: // ifne
            case 98: // iflt
            case 99: // ifge
            case 100: // ifgt
            case 101: // ifle
            case 102: // ifnull
            case 103: // ifnonnull
            case 104: // if_acmpeq
            case 105: // if_acmpne
            case 106: // if_scmpeq
            case 107: // if_scmpne
            case 108: // if_scmplt
            case 109: // if_scmpge
            case 110: // if_scmpgt
            case 111: // if_scmple
            case 152: // ifeq_w
            case 153: // ifne_w
            case 154: // iflt_w
            case 155: // ifge_w
            case 156: // ifgt_w
            case 157: // ifle_w
            case 158: // ifnull_w
            case 159: // ifnonnull_w
            case 160: // if_acmpeq_w
            case 161: // if_acmpne_w
            case 162: // if_scmpeq_w
            case 163: // if_scmpne_w
            case 164: // if_scmplt_w
            case 165: // if_scmpge_w
            case 166: // if_scmpgt_w
            case 167: // if_scmple_w
                // cases with two successors
                enqueueState(s.index + next.length(), s.owner, lv, st, top);
                enqueueState(s.index + next.operand1, s.owner, lv, st, top);
                break;
            case 112: // goto
            case 168: // goto_w
                // goto has only its relative target as successor.
                enqueueState(s.index + next.operand1, s.owner, lv, st, top);
                break;
            case 113: { // jsr
                // A subroutine cannot be entered again while an earlier call to it is still
                // waiting to return, so a return address that is already in the chain is rejected.
                int returnAddress = s.index + next.length();
                // reject a jsr whose return address is already on the subroutine chain
                boolean active = false;
                for (int u = 0; u < s.owner.addresses.length; u++) {
                    if (s.owner.addresses[u] == returnAddress) {
                        active = true;
                        break;
                    }
                }
                if (active) {
                    throw new VerifierException("AbstrInterp.103");
                }
                // The successor runs inside the subroutine with the return address added to the
                // owner chain, so its states stay apart from the states of other callers of the
                // same code.
                enqueueState(s.index + next.operand1, new IntArrayKey(s.index + next.length(), s.owner), lv, st, top);
                break;
            }
            case 114: { // ret
                if (!(lv[next.operand1] instanceof
                        ReturnAddressType)) {
                    throw new VerifierException("AbstrInterp.43",
                            next.operand1, lv[next.operand1]);
                }
                int ret_addr =
                        ((ReturnAddressType) lv[next.operand1]).address;
                // drop the return address and the entries before it from the subroutine chain
                IntArrayKey owner = s.owner;
                int u;
                // Finds the position u of the return address in the chain; the address is
                // absolute, not an offset.
                for (u = 0; u < owner.addresses.length && owner.addresses[u] != ret_addr; u++) {
                }
                IntArrayKey ret_owner;
                // If the address is not in the chain the ret is rejected. If it is the last entry
                // the chain becomes empty; otherwise only the entries after it remain. For
                // example, chain {a, b, c} returning to b leaves {c}.
                if (u == owner.addresses.length) {
                    ret_owner = null;
                } else if (u == owner.addresses.length - 1) {
                    ret_owner = IntArrayKey.empty;
                } else {
                    int[] rest = new int[owner.addresses.length - u - 1];
                    System.arraycopy(owner.addresses, u + 1, rest, 0, rest.length);
                    ret_owner = new IntArrayKey(rest);
                }
                if (ret_owner == null) {
                    throw new VerifierException("AbstrInterp.102",
                            ret_addr, s.owner);
                }
                enqueueState(ret_addr, ret_owner,
                        lv, st, top);
                break;
            }
            case 115: // stableswitch
            case 116: // itableswitch
                // Every table target and the default are offsets from the current index.
                for (int u = 0; u < ((TableSwitch) next).targets.length; u++) {
                    enqueueState(s.index + ((TableSwitch) next).targets[u], s.owner, lv, st, top);
                }
                enqueueState(s.index + ((TableSwitch) next).defaultOffset, s.owner, lv, st, top);
                break;
            case 117: // slookupswitch
            case 118: // ilookupswitch
                // Lookup switches enqueue their targets the same way, each as an offset from the
                // current index.
                for (int u = 0; u < ((LookupSwitch) next).targets.length; u++) {
                    enqueueState(s.index + ((LookupSwitch) next).targets[u], s.owner, lv, st, top);
                }
                enqueueState(s.index + ((LookupSwitch) next).defaultOffset, s.owner, lv, st, top);
                break;
            case 119: // areturn
            case 120: // sreturn
            case 121: // ireturn
            case 122: // return
            case 147: // athrow
                // returns and throws have no successor
                break;
            default:
                // the other cases have just one successor
                enqueueState(s.index + next.length(), s.owner, lv, st, top);
                break;
        }
        // process exception handlers
        for (ChainNode chain = next.handlerChain; chain != null; chain = chain.next) {
            // A handler starts with a stack holding only the caught type from chain.table; it gets
            // a fresh array of the full stack length.
            VerifierType[] copiedST = new VerifierType[s.extraEntries.length];
            pushType(copiedST, 0, chain.table);
            // The handler inherits the locals after this instruction and the caller's subroutine
            // chain.
            enqueueState(chain.index, s.owner, lv, copiedST, 1);
        }
    }

    // @return returns the updated stack pointer
    private static int matchPopStack(VerifierType[] templateType, VerifierType[] st, int top) {
        // The first loop counts the popped types up to the first null. Each of the top j stack
        // slots is checked against its template type, oldest first, and the types after that null
        // are then pushed. For sadd, {SHORT, SHORT, null, SHORT, null}, j is 2 and the height
        // drops by one overall.
        int j = 0;
        for (int i = 0; templateType[i] != null; i++) {
            j++;
        }
        // Too few slots for the template is rejected before any slot is read, so no negative index
        // occurs.
        if (j > top) {
            throw new VerifierException("AbstrInterp.44"); //rejected code
        }
        for (int i = 0; i < j; i++) {
            VerifierType t1, t2;
            t1 = st[top - j + i];
            t2 = templateType[i];
            if (!t1.isAssignableFrom(t2)) {
                throw new DetailedVerifierException("AbstrInterp.45",t2,t1); // rejected code
            }
        }
        // Pushed types overwrite popped slots in place, and each push is checked against the stack
        // capacity.
        top = top - j;
        for (int i = 0; templateType[i + j + 1] != null; i++) {
            if (top >= st.length) {
                throw new VerifierException("AbstrInterp.46"); // rejected code
            }
            st[top++] = templateType[i + j + 1];
        }
        return top;
    }

    /**
     * An INT is pushed as two slots, INT then INT_ALT, by going round the loop a second time;
     * every other type takes one slot. For example, pushing INT at height 3 into a stack of length
     * 5 fills slots 3 and 4 and returns 5. With length 4, slot 3 is written and then the exception
     * is thrown.
     */
    private static int pushType(VerifierType[] st, int top, VerifierType t) {
        for (;;) {
            if (top
                    >= st.length) {
                throw new VerifierException("AbstrInterp.47"); // rejected code
            }
            st[top] = t;
            if (t == VerifierType.INT) {
                t = VerifierType.INT_ALT;
                top++;
            } else {
                return top + 1;
            }
        }
    }

    /**
     * Returns the height after removing one value of type t1, checking only its type. For an INT
     * the INT_ALT slot is popped first through recursion, so an int takes two slots off the
     * height.
     */
    private static int popType(VerifierType[] st, int top, VerifierType t1,
            boolean sub, Instruction e) {
        if (t1 == VerifierType.INT) {
            top = popType(st, top, VerifierType.INT_ALT, sub, e);
        }
        if (top <= 0) {
            throw new VerifierException("AbstrInterp.44");
        }
        VerifierType t2 = st[top - 1];
        if (!t2.isAssignableFrom(t1)) {
            // Exception for field writes in a constructor: when sub is set, an uninitialized
            // receiver is accepted if its class equals the field's class and the current class,
            // the method is a constructor, and the instruction refers to that same class.
            if (sub
                    && (t2 instanceof UninitializedType)
                    && (((UninitializedType) t2).classIndex == ((ObjectType) t1).classIndex)
                    && (((UninitializedType) t2).classIndex == thisType.classIndex)
                    && (thisUninitialized == 1)
                    && thisType.equals(classTypeOfRef(e.operand1))) {
                return top - 1;
            }
            throw new DetailedVerifierException("AbstrInterp.45", t1, t2);
        }
        return top - 1;
    }

    // apply the function to the stack of a method invocation and return the updated stack pointer
    private static int applyInvokeArgs(VerifierType[] st, int top, MethodSignature sig, ObjectType fieldType, int arg_mode, boolean export) {
        // The receiver, when present, is at depth j below the top, with the arguments above it in
        // signature order.
        int j = sig.argTypes.length;
        if (fieldType != null) {
            j++;
        }
        if (top < j) {
            throw new VerifierException("AbstrInterp.48"); // rejected code
        }
        int f = 0;
        // Cleared on every call so only a constructor call (arg_mode 1 or 2) leaves a type for
        // replaceUninitialized.
        uninitToReplace = null;
        if (fieldType != null) {
            // check that invocation is possible according to static type
            VerifierType dpType = st[top - j];
            boolean matches = false;
            switch (arg_mode) {
                case 0:
                    // normal case
                    matches = dpType.isAssignableFrom(fieldType);
                    break;
                case 1:
                    // the uninitialized receiver must be of exactly the referenced class
                    matches = (dpType instanceof UninitializedType)
                            && ((UninitializedType) dpType).classIndex == fieldType.classIndex;
                    uninitToReplace = dpType;
                    break;
                case 2:
                    // the uninitialized receiver may be of any subclass of the referenced class
                    matches = (dpType instanceof UninitializedType)
                            && ClassRegistry.isAssignable(((UninitializedType) dpType).classIndex, fieldType.classIndex);
                    uninitToReplace = dpType;
                    break;
                default:
                    break;
            }
            if (!matches) {
                throw new VerifierException("AbstrInterp.49"); // rejected code
            }
            // For an exported method, a normal call needs a receiver type that accepts the current
            // class, while a constructor call needs the uninitialized class to be a subclass of
            // the current class.
            if (export) {
                if (arg_mode == 0) {
                    // checks for public API access control
                    checkThisType(dpType);
                } else if (!ClassRegistry.isSubclassOf(
                        ((UninitializedType) dpType).classIndex, thisType.classIndex)) {
                    throw new VerifierException("AbstrInterp.52");
                }
            }
            f = 1;
        }
        // Each signature entry, expanded, is checked against the next stack slot above the
        // receiver.
        for (int i = 0; i < sig.argTypes.length; i++) {
            VerifierType t1, t2;
            t1 = st[top - j + f];
            t2 = sig.argTypes[i].expand();
            if (!t1.isAssignableFrom(t2)) {
                throw new VerifierException("AbstrInterp.50", i, t2, t1); // rejected code
            }
            f++;
        }
        // Receiver and arguments are removed together, and the expanded return type, if not void,
        // is pushed in their place through pushType, so an int result takes two slots.
        top = top - j;
        if (sig.returnType == VerifierType.VOID) {
            return top;
        } else {
            return pushType(st, top, sig.returnType.expand());
        }
    }

    /**
     * Works on a copy because the caller's arrays may be the same ones stored in a visited state.
     * Only the first j entries are scanned, which for the stack is the height after the call.
     */
    private static VerifierType[] replaceUninitialized(VerifierType[] t, int j) {
        t = (VerifierType[]) t.clone();
        // uninitToReplace must be an UninitializedType here; this holds because invokespecial
        // calls this only after applyInvokeArgs ran in arg_mode 1 or 2.
        VerifierType itc = new ObjectType(((UninitializedType) uninitToReplace).classIndex);
        for (int i = 0; i < j; i++) {
            if (uninitToReplace.equals(t[i])) {
                t[i] = itc;
            }
        }
        return t;
    }

    /**
     * Copies the array before changing one slot so the source state's locals are not modified.
     */
    private static VerifierType[] withSlot(VerifierType[] t, int i, VerifierType tt) {
        t = (VerifierType[]) t.clone();
        t[i] = tt;
        return t;
    }

    //
    // code for extracting information from the constant pool
    //
    private static VerifierType typeOfConstant(int i) {
        // Reads the descriptor for constant pool entry i, after the bounds check, and expands it
        // to the type form used on the stack.
        return VerifierType.fromTypeComponent(
                VerifierTables.constantTags.descriptorAt(VerifierTables.constantTags.failOutOfBounds(i))).expand();
    }

    /**
     * Decodes the method signature for constant pool entry i from the same descriptor table.
     */
    private static MethodSignature signatureOfMember(int i) {
        return MethodSignature.fromTypeComponent(
                VerifierTables.constantTags.descriptorAt(VerifierTables.constantTags.failOutOfBounds(i)));
    }

    /**
     * Finds the class that owns a field or method reference; the first byte of the pool entry
     * selects where the class index is read from.
     */
    private static ObjectType classTypeOfRef(int i) {
        ConstantPoolEntry ref = VerifierTables.constantPool.failOutOfBounds(i);
        switch (ref.readU1(0)) {
            case 2:
            case 3:
            case 4:
                return new ObjectType(ref.readU2(1));
            case 7:
                if (ref.isFlagged()) {
                    return new ObjectType(ref.readU2(1));
                } else {
                    // An unflagged tag 7 entry is resolved through the method found by findMethod,
                    // and the class comes from its owner reference.
                    return new ObjectType(CodeChecker.findMethod(ref.readU2(2)).ownerRef.readU2(2));
                }
            default:
                throw new VerifierException("AbstrInterp.51"); // rejected code
        }
    }

    /**
     * Reads the two-byte index stored right after the tag byte of constant pool entry i.
     */
    private static int descriptorIndexOf(int i) {
        return VerifierTables.constantPool.failOutOfBounds(i).readU2(1);
    }

    // the checked type must accept the current class type
    private static void checkThisType(VerifierType ty) {
        // Used for exported members: the reference the access goes through must accept the current
        // class.
        if (!ty.isAssignableFrom(thisType)) {
            throw new VerifierException("AbstrInterp.52");
        }
    }

    /**
     * States count as the same according to ClassEntry's equality. A new state is stored and
     * queued. For a known state the heights must match, each local and stack slot is merged into
     * the stored arrays in place, and the state is queued again only if a slot changed.
     */
    private static void enqueueState(int index, IntArrayKey owner, VerifierType[] localVariables, VerifierType[] operandStack, int flags) {
        ClassEntry e = new ClassEntry(index, owner, localVariables, operandStack, flags);
        ClassEntry e2 = (ClassEntry) visitedStates.get(e);
        if (e2 == null) {
            visitedStates.put(e, e);
            worklist.push(e);
        } else {
            // instruction has been visited before, we'll have to merge
            if (e2.flags != e.flags) {
                throw new VerifierException("AbstrInterp.100", e2.flags, e.flags); // rejected code
            }
            boolean idem = true;
            for (int i = 0; i < e2.entries.length; i++) {
                VerifierType t1 = e2.entries[i];
                VerifierType t2 = e.entries[i];
                // A local already empty in the stored state stays empty, and a local empty in the
                // new state empties the stored one, so a slot is usable only when every path set
                // it.
                if (t1 == null) {
                    continue;
                }
                if (t2 != null) {
                    t2 = t1.merge(t2);
                }
                e2.entries[i] = t2;
                idem = idem && t1.equals(t2);
            }
            for (int i = 0; i < e2.flags; i++) {
                VerifierType t1 = e2.extraEntries[i];
                VerifierType t2 = e.extraEntries[i];
                // Stack slots cannot be dropped like locals, so a merge that returns null rejects
                // the method.
                t2 = t1.merge(t2);
                if (t2 == null) {
                    throw new VerifierException("AbstrInterp.101", i, t1, e.extraEntries[i]); // rejected code
                }
                e2.extraEntries[i] = t2;
                idem = idem && t1.equals(t2);
            }
            if (!idem) {
                // an update in the entry, this can be propagated
                worklist.push(e2);
            }
        }
    }

    // each template lists the popped types, a null, the pushed types and a closing null
    static void initStackTemplates() {
        // Each template is indexed by its opcode number. Opcodes that have their own case in
        // interpretInstruction hold null and are never looked up here. Every template has two
        // nulls, one closing the popped types and one closing the pushed types, since
        // matchPopStack scans for both.
        stackTemplates = new VerifierType[][]{
            /* 0x00 nop */
            new VerifierType[]{null, null},
            /* 0x01 aconst_null */
            new VerifierType[]{null, VerifierType.NULL_TYPE, null},
            /* 0x02 sconst_m1 */
            new VerifierType[]{null, VerifierType.SHORT, null},
            /* 0x03 sconst_0 */
            new VerifierType[]{null, VerifierType.SHORT, null},
            /* 0x04 sconst_1 */
            new VerifierType[]{null, VerifierType.SHORT, null},
            /* 0x05 sconst_2 */
            new VerifierType[]{null, VerifierType.SHORT, null},
            /* 0x06 sconst_3 */
            new VerifierType[]{null, VerifierType.SHORT, null},
            /* 0x07 sconst_4 */
            new VerifierType[]{null, VerifierType.SHORT, null},
            /* 0x08 sconst_5 */
            new VerifierType[]{null, VerifierType.SHORT, null},
            /* 0x09 iconst_m1 */
            new VerifierType[]{null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x0a iconst_0 */
            new VerifierType[]{null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x0b iconst_1 */
            new VerifierType[]{null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x0c iconst_2 */
            new VerifierType[]{null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x0d iconst_3 */
            new VerifierType[]{null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x0e iconst_4 */
            new VerifierType[]{null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x0f iconst_5 */
            new VerifierType[]{null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x10 bspush */
            new VerifierType[]{null, VerifierType.SHORT, null},
            /* 0x11 sspush */
            new VerifierType[]{null, VerifierType.SHORT, null},
            /* 0x12 bipush */
            new VerifierType[]{null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x13 sipush */
            new VerifierType[]{null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x14 iipush */
            new VerifierType[]{null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x15 - 0x24: loads and aaload */
            null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null,
            /* 0x25 baload */
            new VerifierType[]{VerifierType.BYTE_ARRAY, VerifierType.SHORT, null, VerifierType.SHORT, null},
            /* 0x26 saload */
            new VerifierType[]{VerifierType.SHORT_ARRAY, VerifierType.SHORT, null, VerifierType.SHORT, null},
            /* 0x27 iaload */
            new VerifierType[]{VerifierType.INT_ARRAY, VerifierType.SHORT, null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x28 - 0x37: stores and aastore */
            null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null,
            /* 0x38 bastore */
            new VerifierType[]{VerifierType.BYTE_ARRAY, VerifierType.SHORT, VerifierType.SHORT, null, null},
            /* 0x39 sastore */
            new VerifierType[]{VerifierType.SHORT_ARRAY, VerifierType.SHORT, VerifierType.SHORT, null, null},
            /* 0x3a iastore */
            new VerifierType[]{VerifierType.INT_ARRAY, VerifierType.SHORT, VerifierType.INT, VerifierType.INT_ALT, null, null},
            /* 0x3b - 0x40: pop, pop2, dup, dup2, dup_x, swap_x */
            null, null, null, null, null, null,
            /* 0x41 sadd */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, VerifierType.SHORT, null},
            /* 0x42 iadd */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, VerifierType.INT, VerifierType.INT_ALT, null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x43 ssub */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, VerifierType.SHORT, null},
            /* 0x44 isub */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, VerifierType.INT, VerifierType.INT_ALT, null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x45 smul */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, VerifierType.SHORT, null},
            /* 0x46 imul */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, VerifierType.INT, VerifierType.INT_ALT, null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x47 sdiv */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, VerifierType.SHORT, null},
            /* 0x48 idiv */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, VerifierType.INT, VerifierType.INT_ALT, null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x49 srem */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, VerifierType.SHORT, null},
            /* 0x4a irem */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, VerifierType.INT, VerifierType.INT_ALT, null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x4b sneg */
            new VerifierType[]{VerifierType.SHORT, null, VerifierType.SHORT, null},
            /* 0x4c ineg */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x4d sshl */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, VerifierType.SHORT, null},
            /* 0x4e ishl */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, VerifierType.INT, VerifierType.INT_ALT, null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x4f sshr */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, VerifierType.SHORT, null},
            /* 0x50 ishr */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, VerifierType.INT, VerifierType.INT_ALT, null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x51 sushr */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, VerifierType.SHORT, null},
            /* 0x52 iushr */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, VerifierType.INT, VerifierType.INT_ALT, null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x53 sand */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, VerifierType.SHORT, null},
            /* 0x54 iand */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, VerifierType.INT, VerifierType.INT_ALT, null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x55 sor */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, VerifierType.SHORT, null},
            /* 0x56 ior */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, VerifierType.INT, VerifierType.INT_ALT, null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x57 sxor */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, VerifierType.SHORT, null},
            /* 0x58 ixor */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, VerifierType.INT, VerifierType.INT_ALT, null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x59 sinc, 0x5a iinc */
            null, null,
            /* 0x5b s2b */
            new VerifierType[]{VerifierType.SHORT, null, VerifierType.SHORT, null},
            /* 0x5c s2i */
            new VerifierType[]{VerifierType.SHORT, null, VerifierType.INT, VerifierType.INT_ALT, null},
            /* 0x5d i2b */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, null, VerifierType.SHORT, null},
            /* 0x5e i2s */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, null, VerifierType.SHORT, null},
            /* 0x5f icmp */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, VerifierType.INT, VerifierType.INT_ALT, null, VerifierType.SHORT, null},
            /* 0x60 ifeq */
            new VerifierType[]{VerifierType.SHORT, null, null},
            /* 0x61 ifne */
            new VerifierType[]{VerifierType.SHORT, null, null},
            /* 0x62 iflt */
            new VerifierType[]{VerifierType.SHORT, null, null},
            /* 0x63 ifge */
            new VerifierType[]{VerifierType.SHORT, null, null},
            /* 0x64 ifgt */
            new VerifierType[]{VerifierType.SHORT, null, null},
            /* 0x65 ifle */
            new VerifierType[]{VerifierType.SHORT, null, null},
            /* 0x66 ifnull */
            new VerifierType[]{new ObjectType(ClassRegistry.objectRef), null, null},
            /* 0x67 ifnonnull */
            new VerifierType[]{new ObjectType(ClassRegistry.objectRef), null, null},
            /* 0x68 if_acmpeq */
            new VerifierType[]{new ObjectType(ClassRegistry.objectRef), new ObjectType(ClassRegistry.objectRef), null, null},
            /* 0x69 if_acmpne */
            new VerifierType[]{new ObjectType(ClassRegistry.objectRef), new ObjectType(ClassRegistry.objectRef), null, null},
            /* 0x6a if_scmpeq */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, null},
            /* 0x6b if_scmpne */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, null},
            /* 0x6c if_scmplt */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, null},
            /* 0x6d if_scmpge */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, null},
            /* 0x6e if_scmpgt */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, null},
            /* 0x6f if_scmple */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, null},
            /* 0x70 goto */
            new VerifierType[]{null, null},
            /* 0x71 jsr, 0x72 ret */
            null, null,
            /* 0x73 stableswitch */
            new VerifierType[]{VerifierType.SHORT, null, null},
            /* 0x74 itableswitch */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, null, null},
            /* 0x75 slookupswitch */
            new VerifierType[]{VerifierType.SHORT, null, null},
            /* 0x76 ilookupswitch */
            new VerifierType[]{VerifierType.INT, VerifierType.INT_ALT, null, null},
            /* 0x77 - 0x92: returns, field accesses, invocations, new, arrays */
            null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null,
            null, null, null, null,
            /* 0x93 athrow */
            new VerifierType[]{new ObjectType(ClassRegistry.throwableRef), null, null},
            /* 0x94 checkcast */
            null,
            /* 0x95 instanceof */
            new VerifierType[]{new ObjectType(ClassRegistry.objectRef), null, VerifierType.SHORT, null},
            /* 0x96 sinc_w, 0x97 iinc_w */
            null, null,
            /* 0x98 ifeq_w */
            new VerifierType[]{VerifierType.SHORT, null, null},
            /* 0x99 ifne_w */
            new VerifierType[]{VerifierType.SHORT, null, null},
            /* 0x9a iflt_w */
            new VerifierType[]{VerifierType.SHORT, null, null},
            /* 0x9b ifge_w */
            new VerifierType[]{VerifierType.SHORT, null, null},
            /* 0x9c ifgt_w */
            new VerifierType[]{VerifierType.SHORT, null, null},
            /* 0x9d ifle_w */
            new VerifierType[]{VerifierType.SHORT, null, null},
            /* 0x9e ifnull_w */
            new VerifierType[]{new ObjectType(ClassRegistry.objectRef), null, null},
            /* 0x9f ifnonnull_w */
            new VerifierType[]{new ObjectType(ClassRegistry.objectRef), null, null},
            /* 0xa0 if_acmpeq_w */
            new VerifierType[]{new ObjectType(ClassRegistry.objectRef), new ObjectType(ClassRegistry.objectRef), null, null},
            /* 0xa1 if_acmpne_w */
            new VerifierType[]{new ObjectType(ClassRegistry.objectRef), new ObjectType(ClassRegistry.objectRef), null, null},
            /* 0xa2 if_scmpeq_w */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, null},
            /* 0xa3 if_scmpne_w */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, null},
            /* 0xa4 if_scmplt_w */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, null},
            /* 0xa5 if_scmpge_w */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, null},
            /* 0xa6 if_scmpgt_w */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, null},
            /* 0xa7 if_scmple_w */
            new VerifierType[]{VerifierType.SHORT, VerifierType.SHORT, null, null},
            /* 0xa8 goto_w */
            new VerifierType[]{null, null},
            /* 0xa9 - 0xb8: wide and this field accesses */
            null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null};
    }
}// end of class AbstractInterpreter
