/*
 * Holds the types and word offsets of a method's local-variable slots during conversion, and copes
 * with methods that have no code or no local variable table. computeFrame must run first: with a
 * table it builds a frame of per-index entry chains, and without one it leaves the frame empty and
 * fills slots from the method descriptor. Later lookups go through findSlot, which prefers a frame
 * entry whose range covers the instruction and otherwise types the slot from the opcode. Slots
 * created on demand sit in the inherited slots array, each with a maxLocals offset derived from
 * the slot before it.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.cap.MemberInfo;
import com.sun.javacard.classfile.attribute.CodeAttribute;
import com.sun.javacard.classfile.attribute.LocalVariable;
import com.sun.javacard.classfile.attribute.LocalVariableTable;
import com.sun.javacard.classfile.instruction.Instruction;
import com.sun.javacard.util.CardUtils;

public final class DescriptorFrameState extends FrameState {

    private MemberInfo [] frame;
    private int maxStack;
    /**
     * Largest index given to newSlot so far; getWordCount reads the slot at this index and
     * updateOffsets stops here.
     */
    private int highestSlot;

    public DescriptorFrameState(BlockContext m) {
	super(m);
	maxStack = 0;
	highestSlot = 0;
    }

    public final MemberInfo [] computeFrame() {
	CodeAttribute code = method.getMethod().getCode();
	// A method without code gets an empty frame, so maxStack stays 0 and every lookup falls
	// through to slots.
	if (code == null) {
	    frame = new MemberInfo[0];
	} else {
	    LocalVariableTable frame_info = code.getLocalVariableTable();
	    // Without a table the frame stays empty, so getSlot and findSlot consult only the slots
	    // filled here from the descriptor.
	    if (frame_info == null) {
		method.isLocalInfoMissing();
		frame = new MemberInfo[0];
		String descriptor = method.getMethod().getDescriptor();
		String [] descriptors = CardUtils.splitDescriptor(descriptor);
		int j = 0;
		// instance methods keep "this" in slot 0
		if (!method.getMethod().isStatic()) {
		    // Instance methods reserve slot 0 as a reference before any parameter.
		    MemberInfo this_slot = newSlot(j, "L");
		    this_slot.markResolved(true);
		    j += 1;
		}
		// Each entry other than V takes the next index, one index per entry whatever its width, so
		// newSlot's ascending-order rule holds; an instance method whose descriptor splits into
		// two such entries fills slots 0 to 2.
		for (int i = 0; i < descriptors.length; i++) {
		    if (!descriptors[i].equals("V")) {
			MemberInfo slot = newSlot(j++, descriptors[i]);
			slot.markResolved(true);
		    }
		}
	    } else {
		LocalVariable [] locals = frame_info.getLocalVariables();
		// Stays -1 for an empty table, which gives a zero-length frame.
		int largest_index = -1;
		for (int i = 0; i < locals.length; i++)
		    if (largest_index < locals[i].getIndex())
			largest_index = locals[i].getIndex();
		frame = new MemberInfo[largest_index + 1];
		for (int i = 0; i < frame.length; i++)
		    frame[i] = null;
		for (int i = 0; i < locals.length; i++) {
		    MemberInfo slot = new MemberInfo(locals[i]);
		    slot.markResolved(true);
		    int index = locals[i].getIndex();
		    // The newest entry for an index goes at the head, so findSlot tests later table
		    // entries first.
		    slot.setNext(frame[index]);
		    frame[index] = slot;
		}
	    }
        }

	for (int i = 0; i < frame.length; i++) {
	    MemberInfo slot = frame[i];
	    while (slot != null) {
		int size = slot.getStackSize();
		slot.setMaxLocals(size);
		slot = slot.getNext();
	    }
	}

	if (frame.length == 0) {
	    maxStack = 0;
	} else {
	    // maxStack is taken only from the highest index's chain, as the largest maxLocals plus
	    // word size; for example, maxLocals 2 with a one-word descriptor gives 3.
	    MemberInfo slot = frame[frame.length - 1];
	    while (slot != null) {
		int d_size = CardUtils.getWordSize(slot.getDescriptor());
		if (maxStack < slot.getMaxLocals() + d_size)
		    maxStack = slot.getMaxLocals() + d_size; 
		slot = slot.getNext();
	    }
	}

	return frame;
    }

    public final int getWordCount() {
	// Returns 0 when no slot is stored at the highest index recorded.
	MemberInfo item = slots[highestSlot];
	if (item == null)
	    return 0;

	int count = 0;
	for (int i = 0; i < slots.length; i++) {
	    if (slots[i] != null) {
		int arg_size = slots[i].getArgumentSize();
		// Two words for argument size 3 or a linked slot, one otherwise; three plain slots give 3.
		if ((arg_size == 3) || (slots[i].isLinked()))
		    count = count + 2;
		else
		    count += 1;
	    }
	}
	return count;
    }

    public final int getMaxStack() {
	return maxStack;
    }
    
    public final void setType(int slot, String descriptor) {
	if (frame.length > slot && frame[slot] != null)
	    slot = slot;

	// Creates the slot when absent; otherwise it retypes the slot and recomputes the offsets of
	// every slot above it.
	if (slots[slot] == null) {
	    newSlot(slot, descriptor);
	    return;
	}

	slots[slot].setDescriptor(descriptor);
	updateOffsets(slot);
    }

    public final MemberInfo getSlot(int slot) {
	// A frame entry wins over an on-demand slot at the same index.
	if (frame.length > slot && frame[slot] != null)
	    return frame[slot];
	return slots[slot];
    }

    public final MemberInfo findSlot(int slot, Instruction tokens) {
	// No table entries exist at this index, so the opcode decides the type.
	if (slot >= frame.length)
	    return resolveSlot(slot, tokens);
	MemberInfo candidate = frame[slot];
	int offset = tokens.getOffset();					

	MemberInfo this_slot = null;
	while (candidate != null) {
	    // The access flags value serves as the start offset and is looked up among the method's
	    // contexts by instruction offset.
	    int pc = candidate.getAccessFlags();
	    ConverterContext context = null;
	    ConverterContext cc = method.getFirstContext();
	    while (cc != null) {
		if (cc.getInstruction().getOffset() == pc) {
		    context = cc;
		    break;
		}
		cc = cc.getNext();
	    }
	    int full_offset = -1;	 
	    if (context.isExactStart())
		full_offset = candidate.getAccessFlags();
	    else
		full_offset = candidate.getAccessFlags() - 2;
            
	    // the candidate applies when the instruction lies inside its live range
	    int low = full_offset;
	    // Equals the access flags value plus getIndex; for example, start 20, exact, index 4
	    // covers offsets 20 to 24.
	    int high = full_offset + candidate.getIndex()+(candidate.getAccessFlags() - full_offset);                  
            if (low <= offset && offset <= high) {
                this_slot = candidate;
                break;                    
            }
            candidate = candidate.getNext();
        }

	if (this_slot == null)
	    return resolveSlot(slot, tokens);

        return this_slot;        
    }

    private MemberInfo resolveSlot(int slot, Instruction tokens) {
	int opcode = tokens.getOpcode();
        
	int type = getStoreKind(opcode);
        
        // While local info is present, the returned entry is new and is not kept in slots.
        if (!method.isLocalInfoMissing()) {         
            if (type == 2) 
               return new MemberInfo("undefined", "L", slot, slot);
            else               
                return new MemberInfo("undefined", "S", slot, slot);
                /*
                 * If valid memberinfo is not available, but it can be guessed as a primitive type,
                 * S type is assigned.
                 */                 
        }
                
	if(slots[slot] == null){
            return newSlot(slot,tokens);
        }else{  
	    if (CardUtils.getTypeCode(slots[slot].getDescriptor()) == 10) {
		if (type != 2) {
		  if (slots[slot].isLinked())
		      slots[slot].setDescriptor("I");
		  else
		      slots[slot].setDescriptor("S");

		}
	    } else if (type == 2)
                slots[slot].setDescriptor("L");
	    return slots[slot];
        }        
    }
    
    private MemberInfo newSlot(int slot, Instruction tokens) {
	String descriptor;
	int opcode = tokens.getOpcode();
	int type = getStoreKind(opcode);
	// Reference opcodes give L, and every other accepted opcode gives S.
	if (type == 2)
	    descriptor = "L";
	else
	    descriptor = "S"; 
	return newSlot(slot, descriptor);
    } 

    private MemberInfo newSlot(int slot, String descriptor) {
	MemberInfo new_info = new MemberInfo("undefined", 
					     descriptor, slot, 0);
        
	slots[slot] = new_info; 
        
	if (highestSlot < slot)
	    highestSlot = slot;

	MemberInfo previous_slot = findPreviousSlot(slot);
	MemberInfo last_frame_slot = findLastFrameSlot(slot);
	// The predecessor is whichever of the last frame entry and the nearest lower slot has the
	// larger maxLocals; its maxLocals plus 1, or plus 2 when wide or linked, becomes this slot's
	// offset.
	MemberInfo previous = pickSlot(last_frame_slot, previous_slot);

	if (previous == null) {
	    new_info.setMaxLocals(0);
	} else {
	    if ((previous.getArgumentSize() == 3) || (previous.isLinked()))
		new_info.setMaxLocals(previous.getMaxLocals() + 2); 		
	    else
		new_info.setMaxLocals(previous.getMaxLocals() + 1); 

	}	
        
	// slots must be added in ascending order
	if (highestSlot > slot)
	    throw new CodedException(slot);
        
	return slots[slot];
    }

    private MemberInfo findPreviousSlot(int slot) {
	if (slot == 0)
	    return null;
	// Stops at index 1, so it falls back to slots[0], possibly null, when nothing lies between.
	for (; --slot > 0;)
	    if (slots[slot] != null)    
		break;
	return slots[slot];
    }

    private MemberInfo findLastFrameSlot(int slot) {
	if (slot == 0 || frame.length == 0)   
	    return null;
	// Apart from the zero check, the slot argument is ignored and the highest non-null frame index
	// is used.
	int non_null_slot = 0;
	for (int i = 0; i < frame.length; i++) 
	    if (frame[i] != null)
		non_null_slot = i;
	return frame[non_null_slot];
    }

    private static MemberInfo pickSlot(MemberInfo info_one, 
				       MemberInfo info_two) {
	if (info_two == null && info_one == null)
	    return null;
	if (info_two == null && info_one != null)
	    return info_one;
	if (info_two != null && info_one == null)
	    return info_two;
	if ((info_two != null) && (info_one !=null)) {   
	    // Equal maxLocals favours info_two.
	    if (info_one.getMaxLocals() > info_two.getMaxLocals())
		return info_one;
	    else
		return info_two;
	} 
	return info_two;
    }

    public final void updateOffsets(int slot) {
	// Upward order makes each recomputed offset use an already updated predecessor, and a slot
	// with no predecessor stops the loop.
	for (int i = slot + 1; i <= highestSlot; i++) {
	    if (slots[i] != null) {
		MemberInfo previous_slot = findPreviousSlot(i);
		MemberInfo last_frame_slot = findLastFrameSlot(i);
		MemberInfo previous = pickSlot(last_frame_slot, 
					       previous_slot);
		if (previous == null)
		    return;
		if ((previous.getArgumentSize() == 3) || (previous.isLinked()))
		    slots[i].setMaxLocals(previous.getMaxLocals() + 2);
		else
		    slots[i].setMaxLocals(previous.getMaxLocals() + 1);
	    }
	}
    }


    // 2 for reference loads and stores, 1 for int loads and stores
    private static int getStoreKind(int opcode) {
	// Any opcode outside these lists throws ClassFormatError.
	switch(opcode) {
	case 42: 
	case 43: 
	case 44: 
	case 45: 
	case 75: 
	case 76: 
	case 77: 
	case 78: 
	case 169: 
	case 58: 
	case 25: 
	    return 2;
	case 21: 
	case 26: 
	case 27: 
	case 28: 
	case 29: 
	case 54: 
	case 59: 
	case 60: 
	case 61: 
	case 62: 
	case 132: 
	case 196: 
	    return 1;
	default:
	    throw new ClassFormatError();
	}
    }
}
