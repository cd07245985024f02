/*
 * Checks one method's bytecode for structural errors and then passes it to TypeChecker.verify.
 * verifyCode decodes the method header and compares the argument count with the signature read
 * from VerifierContext.descriptorComponent. It parses the bytecode into an array indexed by byte
 * offset, then checks each instruction's local indices, branch targets, switch tables, return
 * opcodes and constant-pool references. Constant references are checked for tag, field type and
 * access rights through the find and resolve helpers, which walk the package's class list or
 * ClassRegistry's external classes. Exception handlers are then range-checked and chained onto the
 * instructions they cover. All lookups read static VerifierContext state, so that state must be
 * set up before verifyCode runs.
 */
package com.sun.javacard.offcardverifier;

class CodeChecker {

    /**
     * Compares the component's declared length first and then each byte, returning false at the
     * first difference. An empty array matches only a zero-length component.
     */
    static boolean matchesBytes(ComponentProvider provider, byte[] bytes) {
        if (provider.getLength() != bytes.length) {
            return false;
        }
        SafePointer pointer = provider.getPointer();
        for (int i = 0; i < bytes.length; i++) {
            if (pointer.readByte(i) != bytes[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares two components byte by byte. The lengths are checked first, so the loop never reads
     * past the end of the shorter one.
     */
    static boolean sameSignature(ComponentProvider left, ComponentProvider right) {
        int length = left.getLength();
        if (length != right.getLength()) {
            return false;
        }
        SafePointer ptrLeft = left.getPointer();
        SafePointer ptrRight = right.getPointer();
        for (int i = 0; i < length; i++) {
            if (ptrLeft.readByte(i) != ptrRight.readByte(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts lengths 5 through 16 inclusive, so 4 and 17 both give false.
     */
    static boolean isValidLength(ComponentProvider provider) {
        int length;
        if ((length = provider.getLength()) < 5 || length > 16) {
            return false;
        }
        return true;
    }

    /**
     * Joins the unsigned bytes as unpadded lowercase hex separated by colons; for example, bytes
     * A0 00 01 give "a0:0:1". A zero-length component gives an empty string, and the capacity of
     * 20 is only the buffer's starting size.
     */
    static String formatHex(ComponentProvider provider) {
        int length = provider.getLength();
        SafePointer pointer = provider.getPointer();
        StringBuffer buffer = new StringBuffer(20);

        for (int i = 0; i < length; i++) {
            if (i > 0) {
                buffer.append(':');
            }
            buffer.append(Integer.toHexString(pointer.readUnsignedByte(i)));
        }

        return buffer.toString();
    }

    /**
     * Runs the structural checks for one method: entry is the class record that holds it, member
     * is the method's record and codeAttribute is its header and bytecode. Any failure is thrown
     * as a VerifierException, and failures inside the instruction loop are rewrapped with the
     * failing offset. On success, the parsed instructions, with handler chains attached, go to
     * TypeChecker.verify.
     */
    static void verifyCode(MemberEntry entry, MethodInfo member, CodeAttribute codeAttribute) {
        int maxStack;
        int argWords;
        int maxLocals;
        SafePointer code;

        // short or extended method header
        if ((codeAttribute.readUnsignedByte(0) >> 4 & 8) == 0) {
            // This branch runs when bit 7 of the first header byte is clear, because ">>" binds
            // tighter than "&" and the test reads (b >> 4) & 8. The argument count is the high
            // nibble of byte 1, and the code starts after the 2-byte header.
            maxStack = codeAttribute.getMaxStack();
            argWords = (codeAttribute.readUnsignedByte(1) >> 4);
            maxLocals = argWords + codeAttribute.getLocalCount();
            code = codeAttribute.sliceAt(2);
        } else {
            // In the extended header, max stack, argument words and extra locals each take a full
            // byte, so the code starts at offset 4. For example, header bytes 80 03 02 05 give
            // maxStack 3, argWords 2 and maxLocals 7.
            maxStack = codeAttribute.readUnsignedByte(1);
            argWords = codeAttribute.readUnsignedByte(2);
            maxLocals = argWords + codeAttribute.readUnsignedByte(3);
            code = codeAttribute.sliceAt(4);
        }

        // The method record holds the code length at offset 6, the handler count at offset 8 and
        // the index of the first handler at offset 10.
        int codeLength = member.readUnsignedShort(6);
        int handlerStart = member.readUnsignedShort(10);
        int handlerCount = member.readUnsignedShort(8);

        // Bit 0x08 of this flags byte is tested below as the static bit, and bit 0x80 as the
        // constructor bit.
        int flags = member.readUnsignedByte(1);
        int nameAndTypeIndex = member.readUnsignedShort(4);

        // The short at offset 4 selects the method's type entry in the descriptor component, and
        // the parsed signature supplies the argument and return types checked below.
        SafePointer signatureComponent = VerifierContext.descriptorComponent.sliceAt(nameAndTypeIndex);
        MethodSignature signature = MethodSignature.fromTypeComponent(signatureComponent);

        // check consistency of code component fields
        int numArgs = signature.argTypes.length;
        if ((flags & 8) == 0) { // instance methods also receive "this"
            numArgs++;
        }

        // For example, an instance method with two parameters must declare argWords 3, because the
        // parameters count as 2 and "this" adds 1.
        if (argWords != numArgs) {
            throw new VerifierException("Checkcode.1");
        }

        // at most 255 local variables
        if (maxLocals > 255) {
            throw new VerifierException("Checkcode.41");
        }

        // The returned array is indexed by byte offset from the code start. Slots where no
        // instruction begins are null, and the jump checks rely on that to reject targets in the
        // middle of an instruction.
        Instruction[] atoms = Instruction.parse(code, codeLength);
        int i;
        Instruction atom;

        // i always holds the offset of the current instruction, and it steps by that instruction's
        // encoded length. After the last instruction, i is at or beyond the end of the array.
        for (i = 0; i < atoms.length; i += atom.length()) {
            try {
                atom = atoms[i];

                // Opcodes flagged in Instruction.intOpcodes make the shared configuration record
                // that int support is used.
                if (Instruction.intOpcodes[atom.opcode]) {
                    VerifierContext.config.useInt();
                }

                switch (atom.opcode) {
                    // instructions using one local variable slot
                    case 21:
                    case 22:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 40:
                    case 41:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 89:
                    case 114:
                    case 150:
                        // A single-slot access needs an index below maxLocals; with maxLocals 4,
                        // index 3 passes and index 4 fails.
                        if (atom.operand1 >= maxLocals) {
                            throw new VerifierException("Checkcode.3", atom.operand1);
                        }

                        break;

                    // instructions using two local variable slots
                    case 23:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 42:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 90:
                    case 151:
                        // A two-slot access also needs the next slot; with maxLocals 4, index 2
                        // passes and index 3 fails because 3 + 1 is not below 4.
                        if (atom.operand1 + 1 >= maxLocals) { // int uses 2 slots
                            throw new VerifierException("Checkcode.4", atom.operand1);
                        }

                        break;

                    // The first operand must be between 1 and check. The second must be 0 or lie
                    // between the first operand and the first plus check. With int support, check
                    // is 4, so k 2 and m 6 pass while m 7 or m 1 fail.
                    case 63: {
                        int k = atom.operand1;
                        int m = atom.operand2;

                        int check = VerifierContext.config.intSupported ? 4 : 2;

                        if (k <= 0 || k > check || m != 0 && (m < k || m > k + check)) {
                            throw new VerifierException("Checkcode.5", k, m);
                        }

                        break;
                    }

                    // Both operands must be between 1 and check, where check is 2 with int support
                    // and 1 without. Without int support, only the pair 1, 1 passes.
                    case 64: {
                        int k = atom.operand1;
                        int m = atom.operand2;

                        int check = VerifierContext.config.intSupported ? 2 : 1;

                        if (k <= 0 || k > check || m <= 0 || m > check) {
                            throw new VerifierException("Checkcode.6", k, m);
                        }

                        break;
                    }

                    // branches
                    case 96:
                    case 97:
                    case 98:
                    case 99:
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                    case 110:
                    case 111:
                    case 112:
                    case 113:
                    case 152:
                    case 153:
                    case 154:
                    case 155:
                    case 156:
                    case 157:
                    case 158:
                    case 159:
                    case 160:
                    case 161:
                    case 162:
                    case 163:
                    case 164:
                    case 165:
                    case 166:
                    case 167:
                    case 168:
                        // Branch offsets are relative to the branching instruction, so the target
                        // is i plus the offset and must be the start of an instruction.
                        checkJumpTarget(atoms, i, atom.operand1);
                        break;

                    // table switches
                    case 115:
                    case 116: {
                        TableSwitch tswitch = (TableSwitch) atom;
                        // The check requires high at least low and at most 65536 entries; for
                        // example, low 0 with high 65535 passes, while high 65536 fails.
                        if (tswitch.high < tswitch.low || (tswitch.high - tswitch.low) >= 65536) {
                            throw new VerifierException("Checkcode.7");
                        }

                        // The default target and every target in the offsets table go through the
                        // same instruction-start check.
                        checkJumpTarget(atoms, i, tswitch.defaultOffset);

                        for (int k = 0; k < tswitch.offsets.length; k++) {
                            checkJumpTarget(atoms, i, tswitch.offsets[k]);
                        }

                        break;
                    }

                    // lookup switches
                    case 117:
                    case 118: {
                        LookupSwitch lswitch;

                        // The cast binds before the field access, so the whole switch instruction
                        // is cast and its pair count must stay below 65536.
                        if ((lswitch = (LookupSwitch) atom).pairCount >= 65536) {
                            throw new VerifierException("Checkcode.8");
                        }

                        checkJumpTarget(atoms, i, lswitch.defaultOffset);

                        // Only the first pairCount targets are checked, and the key loop after
                        // this one compares each key with the one before it.
                        for (int k = 0; k < lswitch.pairCount; k++) {
                            checkJumpTarget(atoms, i, lswitch.offsets[k]);
                        }

                        // keys must be strictly ascending
                        for (int k = 1; k < lswitch.pairCount; k++) {
                            if (lswitch.keys[k - 1] >= lswitch.keys[k]) {
                                throw new VerifierException("Checkcode.37");
                            }
                        }

                        break;
                    }

                    // These four cases check that the return opcode agrees with the signature's
                    // return type: a reference or array type here, then short, byte or boolean,
                    // then int, then void.
                    case 119:
                        if (!(signature.returnType instanceof ObjectType)
                                && !(signature.returnType instanceof ArrayType)) {
                            throw new VerifierException("Checkcode.9", signature.returnType);
                        }

                        break;

                    case 120:
                        if (!signature.returnType.equals(VerifierType.SHORT)
                                && !signature.returnType.equals(VerifierType.BYTE)
                                && !signature.returnType.equals(VerifierType.BOOLEAN)) {
                            throw new VerifierException("Checkcode.10", signature.returnType);
                        }

                        break;

                    case 121:
                        if (!signature.returnType.equals(VerifierType.INT)) {
                            throw new VerifierException("Checkcode.11", signature.returnType);
                        }

                        break;

                    case 122:
                        if (!signature.returnType.equals(VerifierType.VOID)) {
                            throw new VerifierException("Checkcode.12", signature.returnType);
                        }

                        break;

                    // static field access
                    case 123:
                    case 124:
                    case 125:
                    case 126:
                    case 127:
                    case 128:
                    case 129:
                    case 130: {
                        // Subtracting the group's base and masking with 3 selects the value kind,
                        // so 123 and 127 give 0 (reference), 124 and 128 give 1, 125 and 129 give
                        // 2, and 126 and 130 give 3. Opcodes from 127 up are the writes.
                        int k = atom.operand1;
                        int m = atom.opcode - 123 & 3;

                        // The referenced constant must carry tag 5 before its field type is
                        // checked against the value kind.
                        if (getConstantTag(k) != 5) {
                            throw new VerifierException("Checkcode.22");
                        }

                        checkLoadStoreType(k, m);
                        boolean isPut = atom.opcode >= 127;

                        ConstantEntry fieldRef = VerifierContext.constantPool.getEntry(k);
                        int fieldClass;
                        int fieldAccess;
                        // An external reference names the class at offset 1 and the field token at
                        // offset 3, and is resolved as a static field. An internal reference gives
                        // a static-field offset at offset 2, which findField maps back to the
                        // declaring class and the field record.
                        if (fieldRef.isExternal()) {
                            fieldClass = fieldRef.readUnsignedShort(1);
                            fieldAccess = resolveField(fieldClass, fieldRef.readUnsignedByte(3), true).flags;
                        } else {
                            CodeChecker field = findField(fieldRef.readUnsignedShort(2));
                            fieldClass = field.owner.readUnsignedShort(2);
                            fieldAccess = field.member.readUnsignedByte(1);
                        }

                        // The access check compares the field's flags with the accessing class,
                        // read at offset 2 of the class record, and the field's declaring class.
                        checkAccessFlags(fieldAccess, entry.readUnsignedShort(2), fieldClass);

                        // final static fields may not be written
                        if (isPut && (fieldAccess & 0x10) != 0) {
                            throw new VerifierException("Checkcode.39");
                        }

                        break;
                    }

                    // instance field access
                    case 131:
                    case 132:
                    case 133:
                    case 134:
                    case 135:
                    case 136:
                    case 137:
                    case 138: {
                        int k = atom.operand1;
                        // The mapping is the same as for static fields: 131 and 135 are
                        // references, up to 134 and 138 for int, and opcodes from 135 up are
                        // writes.
                        int m = atom.opcode - 131 & 3;

                        if (getConstantTag(k) != 2) {
                            throw new VerifierException("Checkcode.23");
                        }

                        checkLoadStoreType(k, m);
                        boolean isPut = atom.opcode >= 135;
                        // Instance fields are always resolved through the field reference, which
                        // also rejects writes to final fields from another class.
                        checkFieldAccess(entry, k, isPut);
                        break;
                    }

                    case 139: {
                        // A tag 3 constant is resolved as a non-static method on its class, and
                        // the method's flags are then access-checked.
                        if (getConstantTag(atom.operand1) != 3) {
                            throw new VerifierException("Checkcode.13");
                        }

                        ConstantEntry methodRef = VerifierContext.constantPool.getEntry(atom.operand1);
                        int methodClass = methodRef.readUnsignedShort(1);
                        int methodAccess = resolveMethod(methodClass, methodRef.readUnsignedByte(3), false).flags;
                        checkAccessFlags(methodAccess, entry.readUnsignedShort(2), methodClass);
                        break;
                    }

                    case 140: {
                        switch (getConstantTag(atom.operand1)) {
                            // A tag 4 method reference must name the current class itself, or the
                            // check fails with Checkcode.44 before any resolution.
                            case 4: {
                                ConstantEntry methodRef = VerifierContext.constantPool.getEntry(atom.operand1);
                                int methodClass = methodRef.readUnsignedShort(1);
                                if (methodClass != entry.readUnsignedShort(2)) {
                                    throw new VerifierException("Checkcode.44");
                                }

                                int methodAccess = resolveMethod(methodClass, methodRef.readUnsignedByte(3), false).flags;
                                checkAccessFlags(methodAccess, entry.readUnsignedShort(2), methodClass);
                                // continue sends control to the loop update just as break would,
                                // so the next instruction is processed.
                                continue;
                            }
                            // A tag 7 constant goes through checkMethodRef, as the tag 6 constant
                            // of opcode 141 does.
                            case 7:
                                checkMethodRef(entry, atom.operand1);
                                continue;
                            default:
                                throw new VerifierException("Checkcode.14");
                        }
                    }

                    case 141:
                        if (getConstantTag(atom.operand1) != 6) {
                            throw new VerifierException("Checkcode.15");
                        }

                        checkMethodRef(entry, atom.operand1);
                        break;

                    // Opcodes 142, 143 and 145 need a tag 1 class constant, and the current class
                    // must be allowed to access that class.
                    case 142:
                        if (getConstantTag(atom.operand1) != 1) {
                            throw new VerifierException("Checkcode.16");
                        }

                        checkClassAccess(entry, atom.operand1);
                        break;

                    case 143:
                    case 145:
                        if (getConstantTag(atom.operand1) != 1) {
                            throw new VerifierException("Checkcode.17");
                        }
                        checkClassAccess(entry, atom.operand1);
                        break;

                    // newarray: primitive array type
                    case 144: {
                        int k;
                        // Only codes 10 through 13 are accepted, and code 13 also marks int use.
                        if ((k = atom.operand1) < 10 || k > 13) {
                            throw new VerifierException("Checkcode.18", k);
                        } else if (k == 13) {
                            VerifierContext.config.useInt();
                        }

                        break;
                    }

                    // checkcast / instanceof
                    case 148:
                    case 149: {
                        int k;
                        // The first operand must be 0 or between 10 and 14.
                        if ((k = atom.operand1) != 0 && (k < 10 || k > 14)) {
                            throw new VerifierException("Checkcode.19");
                        }

                        // Codes 0 and 14 need a tag 1 class constant in the second operand. The
                        // other accepted codes require the second operand to be 0.
                        if (k == 0 || k == 14) {
                            if (getConstantTag(atom.operand2) != 1) {
                                throw new VerifierException("Checkcode.20");
                            }

                            checkClassAccess(entry, atom.operand2);
                        } else if (atom.operand2 != 0) {
                            throw new VerifierException("Checkcode.21");
                        }

                        if (k == 13) {
                            VerifierContext.config.useInt();
                        }

                        break;
                    }

                    // wide instance field access
                    case 169:
                    case 170:
                    case 171:
                    case 172:
                    case 177:
                    case 178:
                    case 179:
                    case 180: {
                        int k = atom.operand1;
                        // The mapping follows the same pattern: 169 and 177 are references, up to
                        // 172 and 180 for int, and opcodes from 177 up are writes.
                        int m = atom.opcode - 169 & 3;

                        if (getConstantTag(k) != 2) {
                            throw new VerifierException("Checkcode.24");
                        }

                        checkLoadStoreType(k, m);
                        boolean isPut = atom.opcode >= 177;
                        checkFieldAccess(entry, k, isPut);
                        break;
                    }

                    // instance field access on "this"
                    case 173:
                    case 174:
                    case 175:
                    case 176:
                    case 181:
                    case 182:
                    case 183:
                    case 184: {
                        if ((flags & 8) != 0) { // cannot be used in static methods
                            throw new VerifierException("Checkcode.40");
                        }

                        int k = atom.operand1;
                        // 181 - 173 is 8, and 8 & 3 is 0, so the write opcodes 181 to 184 map to
                        // the same kinds as the reads 173 to 176.
                        int m = atom.opcode - 173 & 3;

                        if (getConstantTag(k) != 2) {
                            throw new VerifierException("Checkcode.26");
                        }

                        checkLoadStoreType(k, m);
                        boolean isPut = atom.opcode >= 181;
                        checkFieldAccess(entry, k, isPut);
                        break;
                    }

                    default:
                        break;
                }
            } catch (VerifierException e) {
                // The failure is rewrapped with the offset of the failing instruction, and the
                // inner message is kept as an argument.
                throw new VerifierException("Checkcode.27", i, e.getMessage());
            }
        }

        // The last instruction must end exactly at the code length; if its encoded length runs
        // past the end, i overshoots and this check fails.
        if (i != atoms.length) {
            throw new VerifierException("Checkcode.28");
        }

        // Handlers are numbered consecutively from handlerStart. Their start, end and handler
        // offsets are positions in the method component, which checkJumpOffset converts to offsets
        // relative to the code.
        for (int j = 0; j < handlerCount; j++) {
            ComponentSlice entry1 = VerifierContext.methodComponent.getHandler(handlerStart + j);

            // check handler start
            SafePointer start = VerifierContext.methodComponent.sliceAt(entry1.readUnsignedShort(0));
            checkJumpOffset(atoms, code, start);

            // check for end
            SafePointer end = VerifierContext.methodComponent.sliceAt(entry1.endOffset());
            // The end offset is exclusive, so an end equal to the code's end is accepted without
            // an instruction-start check.
            if (end.offset != code.offset + atoms.length) {
                checkJumpOffset(atoms, code, end);
            }

            // check handler target
            SafePointer handler = VerifierContext.methodComponent.sliceAt(entry1.readUnsignedShort(4));
            checkJumpOffset(atoms, code, handler);

            // check catch type constant
            int classIndex = entry1.readUnsignedShort(6);
            // With a catch type of 0, the handler fails only if constant 0 is a class constant
            // whose class is a subclass of Throwable.
            if (classIndex == 0) {
                boolean isThrow = false;
                if (getConstantTag(0) == 1) {
                    ConstantEntry errClass = VerifierContext.constantPool.getEntry(0);
                    isThrow = ClassRegistry.isSubclass(errClass.readUnsignedShort(1), ClassRegistry.throwableClass);
                }

                if (isThrow) {
                    throw new VerifierException("Checkcode.43", j + handlerStart);
                }

            } else {
                // A nonzero catch type must be a class constant, and its class must derive from
                // Throwable.
                if (getConstantTag(classIndex) != 1) {
                    throw new VerifierException("Checkcode.29", classIndex, entry1);
                }

                // the catch type must extend Throwable
                ConstantEntry classEntry = VerifierContext.constantPool.getEntry(classIndex);
                boolean isThrow = ClassRegistry.isSubclass(classEntry.readUnsignedShort(1), ClassRegistry.throwableClass);

                if (!isThrow) {
                    throw new VerifierException("Checkcode.38", j + handlerStart);
                }
            }

            // link exception handler to the covered instructions
            int catchTypeNameIndex;
            // A handler with catch type 0 is recorded against the Throwable class index, so later
            // stages always see a concrete catch class.
            if (classIndex != 0) {
                ConstantEntry classEntry = VerifierContext.constantPool.getEntry(classIndex);
                catchTypeNameIndex = classEntry.readUnsignedShort(1);
            } else {
                catchTypeNameIndex = ClassRegistry.throwableClass;
            }

            // Every instruction start in the range from start to end gets a new chain node holding
            // the handler's code-relative offset and catch class. Nodes are prepended, so handlers
            // processed later sit earlier in each chain.
            for (int k = start.offset; k < end.offset; k++) {
                Instruction current = atoms[k - code.offset];
                if (current != null)
                    current.handlers = new ChainNode(handler.offset - code.offset, catchTypeNameIndex, current.handlers);
            }
        }

        ObjectType declaringClass;
        // Static methods pass a null declaring class because they have no receiver, while the
        // class type passed as the last argument is supplied in both cases.
        if ((flags & 8) == 0) {
            declaringClass = new ObjectType(entry.readUnsignedShort(2));
        } else {
            declaringClass = null;
        }

        boolean isConstructor = (flags & 0x80) != 0;
        TypeChecker.verify(atoms, maxStack, maxLocals, signature, declaringClass, isConstructor, new ObjectType(entry.readUnsignedShort(2)));
    }

    /**
     * For example, a branch at pc 10 with offset -4 targets 6, which must lie within the array and
     * hold an instruction. Negative or out-of-range targets fail with Checkcode.30.
     */
    private static void checkJumpTarget(Instruction[] instructions, int pc, int offset) {
        int target = pc + offset;
        if (target < 0 || target >= instructions.length || instructions[target] == null) {
            throw new VerifierException("Checkcode.30", target, pc);
        }
    }

    /**
     * The position is converted to an offset from the code start and must be the start of an
     * instruction.
     */
    private static void checkJumpOffset(Instruction[] atoms, SafePointer code, SafePointer offset) {
        int target = offset.offset - code.offset;
        if (target < 0 || target >= atoms.length || atoms[target] == null) {
            throw new VerifierException("Checkcode.31", target);
        }
    }

    /**
     * Returns the first byte of the constant-pool entry as its tag; an index equal to or beyond
     * the pool size fails with Checkcode.32.
     */
    private static int getConstantTag(int constantPoolIndex) {

        if (constantPoolIndex >= VerifierContext.constantPool.size()) {
            throw new VerifierException("Checkcode.32", constantPoolIndex);
        }

        ConstantEntry constantEntry = VerifierContext.constantPool.getEntry(constantPoolIndex);

        return constantEntry.readUnsignedByte(0);
    }

    /**
     * The field's type code is the nibble at index 2 of its descriptor, and it must match the
     * value kind computed from the opcode. For example, kind 2 accepts only type code 4, and kind
     * 0 accepts 6 or 10 through 14.
     */
    private static void checkLoadStoreType(int indexOfConstantPool, int index) {
        SafePointer descriptor = VerifierContext.descriptorComponent.sliceAt(VerifierContext.descriptorComponent.getFieldTypeOffset(indexOfConstantPool));
        int typeCode = descriptor.readNibble(2);

        boolean verificationResult = false;

        switch (index) {
            case 0: // reference or array
                verificationResult = typeCode == 6 || (typeCode >= 10 && typeCode <= 14);
                break;

            case 1: // boolean, byte
                verificationResult = typeCode == 2 || typeCode == 3;
                break;

            case 2: // short
                verificationResult = typeCode == 4;
                break;

            case 3: // int
                verificationResult = typeCode == 5;
                break;
        }

        if (!verificationResult) {
            throw new VerifierException("Checkcode.33");
        }
    }

    /**
     * The accessFlags argument holds the member's flags, accessor is the class making the access
     * and context is the declaring class. Bits 1, 2 and 4 are tested as public, private and
     * protected, in that order, so public wins when several bits are set.
     */
    private static void checkAccessFlags(int accessFlags, int accessor, int context) {

        // check for public
        if ((accessFlags & 1) != 0) {
            return;
        }

        // private: only the declaring class itself
        if ((accessFlags & 2) != 0) {
            if (accessor == context) {
                return;
            }

            throw new VerifierException("Checkcode.34", context, accessor);
        }

        // protected: same package or subclass
        if ((accessFlags & 4) != 0) {
            // A declaring class that is not external is in the package being verified, so
            // protected members are accessible without a subclass check.
            if (!ClassRegistry.isExternal(context)) {
                return;
            }

            if (ClassRegistry.isSubclass(accessor, context)) {
                return;
            }

            throw new VerifierException("Checkcode.35", context, accessor);
        }

        // package-private: same package only
        if (!ClassRegistry.isExternal(context)) {
            return;
        }

        throw new VerifierException("Checkcode.36", context, accessor);
    }

    private static void checkClassAccess(MemberEntry entry, int constantPoolIndex) {
        ConstantEntry classRef = VerifierContext.constantPool.getEntry(constantPoolIndex);

        // Masking the class flags with 1 leaves either public or nothing, so a non-public external
        // class is always rejected with Checkcode.36.
        int classIndex = classRef.readUnsignedShort(1);

        // only the public bit of the class flags is relevant
        checkAccessFlags(ClassRegistry.getClassFlags(classIndex) & 1, entry.readUnsignedShort(2), classIndex);
    }

    /**
     * Checks access to an instance field, and that final fields are only written by their own class.
     *
     * @param entry
     * @param constantPoolIndex
     * @param write
     */
    private static void checkFieldAccess(MemberEntry entry, int constantPoolIndex, boolean write) {
        ConstantEntry fieldRef = VerifierContext.constantPool.getEntry(constantPoolIndex);

        int fieldClass = fieldRef.readUnsignedShort(1);
        // The field is looked up as an instance field; its flags drive both the access check and
        // the final-write check.
        ResolvedMember field = resolveField(fieldClass, fieldRef.readUnsignedByte(3), false);
        checkAccessFlags(field.flags, entry.readUnsignedShort(2), fieldClass);

        // Bit 0x10 marks a final field, so writing it is allowed only when the current class is
        // the declaring class.
        if (write && (field.flags & 0x10) != 0 && entry.readUnsignedShort(2) != fieldClass) {
            throw new VerifierException("Checkcode.42");
        }
    }

    /**
     * The method's flags are found first and then checked against the current class; failures come
     * from checkAccessFlags or the lookups.
     */
    private static void checkMethodRef(MemberEntry entry, int constantPoolIndex) {
        ConstantEntry methodRef = VerifierContext.constantPool.getEntry(constantPoolIndex);

        int methodClass;
        int methodAccess;

        // An external reference is resolved as a static method or constructor by class and token.
        // An internal reference uses the method offset at position 2.
        if (methodRef.isExternal()) {
            methodClass = methodRef.readUnsignedShort(1);
            methodAccess = resolveMethod(methodClass, methodRef.readUnsignedByte(3), true).flags;
        } else {
            MethodSignatureHolder method = findMethod(methodRef.readUnsignedShort(2));
            methodClass = method.owner.readUnsignedShort(2);
            methodAccess = method.member.readUnsignedByte(1);
        }

        checkAccessFlags(methodAccess, entry.readUnsignedShort(2), methodClass);
    }

    /**
     * These fields hold the pair returned by findField: the class record that declares the field
     * and the field's record.
     */
    MemberEntry owner;
    FieldInfo member;

    CodeChecker(MemberEntry clazz, FieldInfo field) {
        owner = clazz;
        member = field;
    }

    /**
     * Look up the static field declared in this package at the provided offset.
     *
     * @param nameIndex offset of the static field
     * @return the declaring class and the field descriptor
     */
    static CodeChecker findField(int nameIndex) {
        MemberEntry entry = VerifierContext.classList.firstClass();
        // Byte 0 of the class list gives the number of classes to scan. entry is a cursor that
        // next() moves along in place, so the entry returned is the class in which the match was
        // found.
        int remaining = VerifierContext.classList.readUnsignedByte(0);

        while (remaining > 0) {
            for (int i = 0; i < entry.readUnsignedShort(5); i++) {
                FieldInfo definition = entry.getField(i);

                // A field matches when its static bit 0x08 is set and its offset at position 3
                // equals the requested value; the first match in list order wins.
                if ((definition.readUnsignedByte(1) & 8) != 0
                        && definition.readUnsignedShort(3) == nameIndex) {
                    return new CodeChecker(entry, definition);
                }
            }

            remaining--;
            entry.next();
        }

        throw new VerifierException("Fieldref.1", nameIndex);
    }

    /**
     * Finds a field by token in its declaring class, internal or external, and requires its static
     * bit to equal isStatic. It returns the field's type and flags, and fails with Fieldref.2 when
     * nothing matches.
     */
    static ResolvedMember resolveField(int owner, int nameIndex, boolean isStatic) {
        if (!ClassRegistry.isExternal(owner)) {
            MemberEntry clazz = ClassRegistry.getInternalClass(owner);

            for (int i = 0; i < clazz.readUnsignedShort(5); i++) {
                FieldInfo definition = clazz.getField(i);

                // For internal classes, the token is byte 0 of the field record; a match is built
                // from the type code at offset 5 and the flags at offset 1.
                if (nameIndex == definition.readUnsignedByte(0)
                        && isStatic == ((definition.readUnsignedByte(1) & 8) != 0)) {
                    return new ResolvedMember(definition.readUnsignedShort(5), definition.readUnsignedByte(1));
                }
            }
        } else {
            // get field from the external class and retrieve the type from the descriptor
            com.sun.javacard.offcardverifier.classfile.ClassInfo resolved = ClassRegistry.getExternalClass(owner);

            for (int i = 0; i < resolved.fields.length; i++) {
                com.sun.javacard.offcardverifier.classfile.FieldInfo field = resolved.fields[i];
                // Constant fields are skipped, so only fields with a matching offset can be
                // resolved.
                if (field.isConstant()) {
                    continue;
                }

                if (nameIndex == field.offset && isStatic == ((field.accessFlags & 8) != 0)) {
                    return new ResolvedMember(field);
                }
            }
        }

        throw new VerifierException("Fieldref.2");
    }

    /**
     * Scans the methods of every class in the package, in list order, for a method whose offset at
     * position 2 equals the requested value. It fails with Methodref.1 if none matches.
     */
    static MethodSignatureHolder findMethod(int nameIndex) {
        MemberEntry clazz = VerifierContext.classList.firstClass();
        int remaining = VerifierContext.classList.readUnsignedByte(0);

        while (remaining > 0) {
            for (int i = 0; i < clazz.readUnsignedShort(7); i++) {
                MethodInfo method = clazz.getMethod(i);

                if (method.readUnsignedShort(2) == nameIndex) {
                    return new MethodSignatureHolder(clazz, method);
                }
            }

            remaining--;
            clazz.next();
        }

        throw new VerifierException("Methodref.1", nameIndex);
    }

    /**
     * Resolve a method by token, walking up the superclasses while they are internal.
     *
     * @param owner class that declares or inherits the method
     * @param nameIndex token of the method
     * @param isStatic whether a static method or constructor is looked up
     * @return the resolved method, or <code>null</code> if it is not found
     */
    static ResolvedMethod resolveMethod(int owner, int nameIndex, boolean isStatic) {
        // While the owner is internal, its methods are searched by token, and the search then
        // moves to the superclass until an external class is reached.
        while (!ClassRegistry.isExternal(owner)) {
            MemberEntry clazz = ClassRegistry.getInternalClass(owner);

            for (int i = 0; i < clazz.readUnsignedShort(7); i++) {
                MethodInfo method = clazz.getMethod(i);

                if (nameIndex != method.readUnsignedByte(0)) {
                    continue;
                }

                // static methods and constructors vs. virtual methods
                if (isStatic != ((method.readUnsignedByte(1) & 0x88) != 0)) {
                    continue;
                }

                return new ResolvedMethod(VerifierContext.descriptorComponent.sliceAt(method.readUnsignedShort(4)), method.readUnsignedByte(1), method.readUnsignedShort(2));
            }

            // interfaces end the lookup
            FieldDescriptor classRef;
            // Bit 7 of the first class-info byte marks an interface, and a lookup that reaches an
            // interface returns null instead of climbing further.
            if (((classRef = VerifierContext.classComponent.getClassInfo(owner)).readUnsignedByte(0) >> 4 & 8) != 0) {
                return null;
            }

            // static lookups do not continue in the superclass
            if (isStatic) {
                return null;
            }

            // The superclass index is at offset 1 of the class info, so an inherited method is
            // found in the nearest ancestor that declares it.
            owner = classRef.readUnsignedShort(1);
        }

        // no superclass
        if (owner == 65535) {
            return null;
        }

        com.sun.javacard.offcardverifier.classfile.ClassInfo resolved = ClassRegistry.getExternalClass(owner);

        for (int i = 0; i < resolved.methods.length; i++) {
            com.sun.javacard.offcardverifier.classfile.MethodInfo method = resolved.methods[i];

            if (nameIndex != method.index) {
                continue;
            }

            // For external classes, a method counts as static when its static bit is set or its
            // name is "<init>", which matches the internal rule.
            if (isStatic != ((method.accessFlags & 8) != 0
                    || method.getName().equals("<init>"))) {
                continue;
            }

            return new ResolvedMethod(method);
        }

        return null;
    }
}
