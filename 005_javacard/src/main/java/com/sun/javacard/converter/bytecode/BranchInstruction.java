/*
 * Translates conditional branches, goto and null tests into branch instructions whose operand is
 * the index of the target node rather than a byte offset. convert dispatches each opcode to a
 * helper that pops the tested entries from the resolver and builds the replacement. resolveOffset
 * turns the relative operand into a node index by scanning the target's node list. Tests involving
 * kind-3 operands are expanded into a short chain of linked instructions, and the returned
 * attribute is the head of that chain.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.bytecode.LocalVarInsn;
import com.sun.javacard.bytecode.SimpleInsn;
import com.sun.javacard.converter.ConverterFatalError;
import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.instruction.SipushInstruction;

/**
 * Translates the conditional branch instructions and goto.
 */
final class BranchInstruction extends InstructionTranslator {
                    
    /**
     * Constructs the branch instruction translator.
     */
    public BranchInstruction(ConverterContext node, BlockContext translator) {
        super(node, translator);    
    }

    /**
     * Translates the branch instruction to the corresponding branch
     * instruction with a resolved target.
     */
    @Override
    public final Attribute convert() throws ConverterUsageException {
    
        int opcode;
        opcode = insn.getSlot();

		// Opcodes 153 to 158 test one operand, 159 to 164 compare two operands with separate short
		// and int replacements, 165 and 166 compare two operands without kind checks, and 198 and
		// 199 test one reference.
		switch (opcode) {
	    case 153:
    		    return translateIf(152);
	    case 154:		
    		    return translateIf(153);
	    case 155:		
    		    return translateIf(154);
	    case 156:		
    		    return translateIf(155);
	    case 157:		
    		    return translateIf(156);
	    case 158:		
    		    return translateIf(157);
	    case 159:		
    		    return translateIfPair(162, 152);
	    case 160:		
    		    return translateIfPair(163, 153);
	    case 161:		
    		    return translateIfPair(164, 154);
	    case 162:		
    		    return translateIfPair(165, 155);
	    case 163:		
    		    return translateIfPair(166, 156);
	    case 164:		
                    return translateIfPair(167, 157);
	    case 165:		
    		    return translatePopTwo(160);
	    case 166:		
    		    return translatePopTwo(161);
	    case 167:
                // Goto pops nothing; its replacement 168 carries the resolved node index.
                result = new LocalVarInsn(168, resolveOffset(((SipushInstruction) insn).getValue()));
                return result;
	    case 198:
    		    return translateIfNull(158);
	    case 199:
    		    return translateIfNull(159);
            default:
                throw new ConverterFatalError();            
	}
    }
    
    // translate jumps that test a single reference
    private Attribute translateIfNull(int newslot) {
        // The tested reference is popped without any kind check.
        resolver.pop();
        
        return new LocalVarInsn(newslot, 
                          resolveOffset((((SipushInstruction) insn).getValue())));
    }    
    
    // translate conditional jumps
    private Attribute translateIf(int newslot) throws ConverterUsageException {
        StackEntry stk = resolver.pop();
        // The target is resolved before the kind switch, so an offset that matches no node fails
        // fatally before the operand's kind is examined.
        int jumpTarget = resolveOffset((((SipushInstruction) insn).getValue()));
        
        switch (stk.getKind()) {
            case 1:
            case 2:
        	    // A marked kind-1 or kind-2 operand is error int.21 without a stack map; with one,
        	    // rethrowAtNode is called before the branch is built.
        	    if (stk.isMarked()) {
        	        if (!target.hasStackMap()) {
                	    Log.reportError(insn.getLabel(), "int.21", target.getClassName().replace('/','.'));
                	    throw new ConverterUsageException();
            	    }
            	    stk.rethrowAtNode();
        	    }
        	    result = new LocalVarInsn(newslot, jumpTarget);
        	    return result;
        	case 3:
        	    // an int operand gets an extra instruction ahead of the branch
        	    this.result = new SimpleInsn(10);
        	    // Pushing the operand and an extra kind-3 entry and then popping both leaves the
        	    // operand removed, while the resolver briefly holds both entries.
        	    resolver.push(stk);
        	    resolver.pushKind(3, entry);
                resolver.pop();
                resolver.pop();
        	    Attribute next = new SimpleInsn(95);
        	    result.setNext(next);
        	    next.setPrevious(result);
        	    Attribute branch = new LocalVarInsn(newslot, jumpTarget);
        	    next.setNext(branch);
        	    branch.setPrevious(next);
        	    target.getSettings().setIntUsed(true);
        	    return result;
        	default:
        		throw new ConverterFatalError();
        }
    }

    private Attribute translateIfPair(int newslot1, int newslot2) throws ConverterUsageException {
        StackEntry lhs, rhs;
        Attribute rest = null;        
        // Both operands are peeked rather than popped, so the checks below run while they are
        // still on the stack; both are popped together at the end.
        rhs = resolver.peek(1);
        lhs = resolver.peek(2);
        int jumpTarget = resolveOffset((((SipushInstruction) insn).getValue()));

        // Two operands that are not kind 3 keep a single branch using newslot1, and any marked
        // operand fails with int.21 unless a stack map exists.
        if (rhs.getKind() != 3 && lhs.getKind() != 3) {
            // discarded value?
            if (lhs.isMarked()) {
                if (!target.hasStackMap()) {
                    Log.reportError(insn.getLabel(), "int.21", target.getClassName().replace('/','.'));
                    throw new ConverterUsageException();
                }
                lhs.rethrowAtNode();
            }
            // discarded value?
            if (rhs.isMarked()) {
                if (!target.hasStackMap()) {
                    Log.reportError(insn.getLabel(), "int.21", target.getClassName().replace('/','.'));
                    throw new ConverterUsageException();
                }
                rhs.rethrowAtNode();
            }
    	    result = new LocalVarInsn(newslot1, jumpTarget);
        } else {
        	// both operands must be int values
        	if (lhs.getKind() != 3) {
        		// Any kind-3 operand forces the int path, where both operands must be kind 3. For
        		// example, with lhs kind 3 and rhs kind 1, rhs is a fatal error without a stack
        		// map; with one, rethrowAtNode is called on it.
        		if (!target.hasStackMap()) {
        		    throw new ConverterFatalError();
        		}
        		lhs.rethrowAtNode();
        	}
        	if (rhs.getKind() != 3) {
        		if (!target.hasStackMap()) {
        		    throw new ConverterFatalError();
        		}
        		rhs.rethrowAtNode();
        	}
        	// The int path emits 95 followed by a branch using newslot2, and the head of that
        	// chain is returned.
        	result = new SimpleInsn(95);
        	rest = new LocalVarInsn(newslot2, jumpTarget);
        	result.setNext(rest);
        	rest.setPrevious(result);
    	    target.getSettings().setIntUsed(true);
 	    }
        resolver.pop();
        resolver.pop();
        return result;
    }
    
    private Attribute translatePopTwo(int newslot) {
        // Both operands are popped with no kind or marking checks.
        resolver.pop();
        resolver.pop();
        int jumpTarget = resolveOffset((((SipushInstruction) insn).getValue()));
        result = new LocalVarInsn(newslot, jumpTarget);
        return result;
    }

    // calculates the index of the target node from a relative offset
    private int resolveOffset(int opr) {
        // The absolute target is the branch's own offset plus the signed operand. For example,
        // offset 20 with operand -8 looks for the node whose instruction sits at offset 12.
        int pc = insn.getOffset() + opr;
        for (ConverterContext head = target.getHead(); head != null; head = head.getNext()) {
            if (pc == head.getInstruction().getOffset()) {
                // A matching node whose index is -1 is a fatal error, as is an offset that matches
                // no node at all.
                if (head.getIndex() == -1) {
                    throw new ConverterFatalError();
                }
                return head.getIndex();
            }
        }        
        throw new ConverterFatalError();
    }
}
