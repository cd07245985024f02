/*
 * Translates one arithmetic, negation, shift or logical bytecode into a replacement instruction
 * while keeping the shared resolver's operand stack in step. convert peeks at the operands and
 * rejects marked operands for some opcodes. It then derives a result kind from the operand kinds
 * and uses lookup on opcodeTable to pick the short or int variant. Only after that are the
 * operands popped and a new StackEntry pushed, carrying marked, discarded and jump-target state
 * taken from the operands. hasMixedTypes is cleared before and after each use, so it never carries
 * over between calls.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.bytecode.SimpleInsn;
import com.sun.javacard.converter.ConverterFatalError;
import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.util.Log;

/**
 * Arithmetic instruction translator. It handles the arithmetic, negation,
 * shift and logical instructions and selects the short or the int variant
 * of the replacement instruction from the kinds of the operands.
 */
final class ArithmeticInstruction extends InstructionTranslator {
       
    /**
     * Constructs the arithmetic instructions conversion object.
     */
    public ArithmeticInstruction(ConverterContext node, BlockContext translator) {
        // insn, resolver, target, entry and result, used by convert, are not declared in this
        // class, so they come from InstructionTranslator.
        super(node, translator);
    }
        
    
    /**
     * Translates the "insn" instruction byte code to its short or int variant.
     */
    @Override
    public final Attribute convert() throws ConverterUsageException {
        int opcode;
        StackEntry op1, op2, resultEntry;
        opcode = insn.getSlot();
    
        // get the operands; they stay on the stack until the result is known
        op1 = resolver.peek(1);
        // Opcode 116 takes a single operand, so op2 stays null for it; every later use of op2 is
        // guarded by an opcode 116 test or a null check.
        op2 = (opcode != 116) ? resolver.peek(2) : null;
        
        // check for illegal uses
        switch(opcode) {
            // Opcodes 108 and 112 reject a marked operand in either position. With a stack map,
            // rethrowAtNode is called on that entry; without one, reportUnsupported logs an error
            // and throws.
            case 108:
            case 112:
                if (op2.isMarked()) {
                    if (target.hasStackMap()) {
                        op2.rethrowAtNode();
                    } else {
                        reportUnsupported();
                    }
                }
                if (op1.isMarked()) {
                    if (target.hasStackMap()) {
                        op1.rethrowAtNode();
                    } else {
                        reportUnsupported();
                    }
                }
            break;        
        // The single operand of 116 gets the same check.
        case 116:
            if (op1.isMarked()) {
                if (target.hasStackMap()) {
                    op1.rethrowAtNode();
                } else {
                    reportUnsupported();
                }
            }
            break;
        // For 122 and 124 only op2, the depth-2 entry, is checked, so a marked op1 is allowed.
        case 122:
        case 124:
            if (op2.isMarked()) {
                if (target.hasStackMap()) {
                    op2.rethrowAtNode();
                } else {
                    reportUnsupported();
                }
            }
            break;
        default:
            // marked operands are accepted by the remaining operators
            if (!op2.isMarked()) {
                op1.isMarked();
            }
            break;
        } 
        
        // determine the kind of the result
        this.hasMixedTypes = false;
        // Kind 3 always leads to the int variant. For 96, 100 and 104: two kind-1 operands give
        // kind 2 unmixed; any other pair without kind 3, such as op2 kind 1 with op1 kind 2, gives
        // kind 2 mixed; a kind-3 operand gives kind 3.
        switch(opcode) {
        case 96:
        case 100:
        case 104:
            if (op2.getKind() == 1 && op1.getKind() == 1) {
                kind = 2;
            } else if (op2.getKind() != 3 && op1.getKind() != 3) {
                this.hasMixedTypes = true;
                kind = 2;
            } else {
                kind = 3;
            }
            break;
        // Opcode 108 also accepts op2 kind 1 with op1 kind 2 as unmixed. The reverse pair, op2
        // kind 2 with op1 kind 1, falls into the mixed branch.
        case 108:
            if (op2.getKind() == 1 && op1.getKind() == 1) {
                kind = 2;
            } else if (op2.getKind() == 1 && op1.getKind() == 2) {
                kind = 2;
            } else if (op2.getKind() != 3 && op1.getKind() != 3) {
                this.hasMixedTypes = true;
                kind = 2;
            } else {
                kind = 3;
            }
            break;
        // Opcode 112 never sets the mixed flag. Any pair of kinds 1 and 2 that contains a kind 1
        // gives kind 1, two kind-2 operands give kind 2, and every other pair gives kind 3.
        case 112:
            if (op2.getKind() == 1 && op1.getKind() == 1) {
                kind = 1;
            } else if (op2.getKind() == 2 && op1.getKind() == 1) {
                kind = 1;
            } else if (op2.getKind() == 1 && op1.getKind() == 2) {
                kind = 1;
            } else if (op2.getKind() == 2 && op1.getKind() == 2) {
                kind = 2;
            } else {
                kind = 3;
            }
            break;
        case 116:
            if (op1.getKind() == 1) {
                kind = 2;
            } else if (op1.getKind() == 2) {
                this.hasMixedTypes = true;
                kind = 2;
            } else {
                kind = 3;
            }
            break;
        // For 120 and 124, any pair without kind 3, even two kind-1 operands, is treated as mixed
        // and yields kind 2.
        case 120:
        case 124:
            if (op2.getKind() == 3) {
                kind = 3;
            } else if (op1.getKind() == 3) {
                kind = 3;
            } else {
                this.hasMixedTypes = true;
                kind = 2;
            }
            break;
        // For 122 the result takes op2's kind unless either operand is kind 3; for example, op2
        // kind 1 with op1 kind 2 gives kind 1.
        case 122:
            if (op2.getKind() == 3) {
                kind = 3;
            } else if (op1.getKind() == 3) {
                kind = 3;
            } else {
                kind = op2.getKind();
            }
            break;
        // For 126, 128 and 130 the result is kind 1 only when both operands are kind 1, kind 2 for
        // the other 1/2 pairs, and kind 3 otherwise, without marking the result mixed.
        case 126:
        case 128:
        case 130:
            if (op2.getKind() == 1 && op1.getKind() == 1) {
                kind = 1;
            } else if (op2.getKind() == 2 && op1.getKind() == 1) {
                kind = 2;
            } else if (op2.getKind() == 1 && op1.getKind() == 2) {
                kind = 2;
            } else if (op2.getKind() == 2 && op1.getKind() == 2) {
                kind = 2;
            } else {
                kind = 3;
            }
            break;
        default:
            // Every opcode in opcodeTable has a case above, so any other opcode ends here as a
            // fatal error.
            throw new ConverterFatalError();
        }

        // an int result needs int operands
        if (kind == 3) {
            // A kind-3 result requires every operand to be kind 3; rethrowAtNode is called on each
            // operand that is not.
            if (opcode == 116) {
                if (op1.getKind() != 3) op1.rethrowAtNode();
            } else {
                if (op1.getKind() != 3) op1.rethrowAtNode();
                if (op2.getKind() != 3) op2.rethrowAtNode();
            }
            // Column 2 holds the int variant and column 1 the short variant; for example, opcode
            // 108 gives 72 here and 71 below.
            result = new SimpleInsn(lookup(opcode, 2));
        } else {
            result = new SimpleInsn(lookup(opcode, 1));
        }

       // a marked operand marks the result
       if (op1.isMarked() || (op2 != null && op2.isMarked())) {
            hasMixedTypes = true;
       }
        
        // pop the operands
        if (opcode == 116) {
            // Operands are popped only after every check and error path above, so a thrown error
            // leaves them on the resolver's stack.
            resolver.pop();
        } else {
            resolver.pop();        
            resolver.pop();
        }

        // entry for the result
        resultEntry = new StackEntry(kind, entry);
        // The entry kind comes from the switch above, not from the chosen opcode.
        resultEntry.setMarked(this.hasMixedTypes);
        // The result is discarded only when it is unmixed and each of its operands is discarded.
        if (!this.hasMixedTypes && op1.isDiscarded() && (op2 == null || op2.isDiscarded())) {
            resultEntry.setDiscarded(true);
        }

        // find the correct jump target of the result 
        this.hasMixedTypes = false;
        if (insn.getSlot() == 116) {
            if (op1.getJumpTarget() != null) {
                resultEntry.setJumpTarget(op1.getJumpTarget());
            } else {
                resultEntry.setJumpTarget(op1.getNode());
            }
        } else {
            // A binary result inherits op2's jump target first, then op1's, and otherwise falls
            // back to op2's node; the unary 116 case uses op1 in the same way.
            if (op2.getJumpTarget() != null) {
                resultEntry.setJumpTarget(op2.getJumpTarget());
            } else if (op1.getJumpTarget() != null) {
                resultEntry.setJumpTarget(op1.getJumpTarget());
            } else {
                resultEntry.setJumpTarget(op2.getNode());
            }
        }
                
        // push the result entry
        resolver.push(resultEntry);

        return this.result;
    }
    // opcode, short variant, int variant
    private int[][] opcodeTable = 
        {{96, 65, 66},
	 {100, 67, 68},
	 {104, 69, 70},
	 {108, 71, 72},
	 {112, 73, 74},
	 {116, 75, 76},
	 {120, 77, 78},
	 {122, 79, 80},
	 {124, 81, 82},
	 {126, 83, 84},
	 {128, 85, 86},
	 {130, 87, 88}};
    
    // set when operands of mixed kinds were combined; marks the result entry
    private boolean hasMixedTypes = false;

    // kind of the result
    private int kind;

    // maps an opcode to its short (column 1) or int (column 2) variant
    private int lookup(int from, int column) {
        // Linear scan that matches the first column of each row and returns the requested column
        // of the first match.
        int i = 0;
        while (i < opcodeTable.length) {
            if (opcodeTable[i][0] == from) return opcodeTable[i][column];
            i++;
        }

        // An opcode missing from the table is reported as ConverterFatalError.
        throw new ConverterFatalError();
    }

    // error report stub 
    private void reportUnsupported() throws ConverterUsageException {
        // The class name is shown with dots instead of slashes in the error message.
        Log.reportError(insn.getLabel(), "int.21", target.getClassName().replace('/','.'));
        throw new ConverterUsageException();
    }
}
