/*
 * Tracks the types and word offsets of a method's local-variable slots during conversion,
 * combining local variable table entries with slots created on demand. computeFrame must run
 * first, because it builds the frame array of per-index entry chains that getSlot, findSlot and
 * the offset helpers read. An instruction reaches its slot through findSlot, which picks the table
 * entry whose range covers the instruction offset and otherwise falls back to resolveSlot. Slots
 * created on demand live in the inherited slots array, and each one gets a maxLocals offset
 * derived from the slot before it.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.cap.MemberInfo;
import com.sun.javacard.classfile.attribute.CodeAttribute;
import com.sun.javacard.classfile.attribute.LocalVariable;
import com.sun.javacard.classfile.attribute.LocalVariableTable;
import com.sun.javacard.classfile.instruction.Instruction;
import com.sun.javacard.util.CardUtils;

public final class CodeFrameState extends FrameState {

    /**
     * Indexed by local-variable index; each element is a chain, linked through getNext, of every
     * table entry that shares that index.
     */
    private MemberInfo [] frame;
    private int maxStack;
    /**
     * Largest index passed to newSlot so far; getWordCount reads it and updateOffsets stops there.
     */
    private int highestSlot;	

    public CodeFrameState(BlockContext m) {
	super(m);
	maxStack = 0;
	highestSlot = 0;
    }

    public final MemberInfo [] computeFrame() {
	CodeAttribute code = method.getMethod().getCode();
	LocalVariableTable frame_info = code.getLocalVariableTable();
	LocalVariable [] locals = frame_info.getLocalVariables();
	// Stays -1 when the table is empty, which gives a zero-length frame and a maxStack of 0.
	int largest_index = -1;
	for (int i = 0; i < locals.length; i++)
	    if (largest_index < locals[i].getIndex())
		largest_index = locals[i].getIndex();

	frame = new MemberInfo[largest_index + 1];

	for (int i = 0; i < locals.length; i++) {
	    MemberInfo slot = new MemberInfo(locals[i]);
	    slot.markResolved(true);
	    int index = locals[i].getIndex();
	    // Pushing onto the head of the chain means a later table entry for the same index is tried
	    // first by findSlot.
	    slot.setNext(frame[index]);
	    frame[index] = slot;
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
	    // Only the chain at the highest index is checked: maxStack is its largest maxLocals plus
	    // descriptor word size, so an entry with stack size 3 and a two-word descriptor gives 5.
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
	// Returns 0 when the highest index seen has no entry, which includes the case where newSlot
	// was never called.
	MemberInfo item = slots[highestSlot];
	if (item == null)
	    return 0;

	int count = 0;
	for (int i = 0; i < slots.length; i++) {
	    if (slots[i] != null) {
		int arg_size = slots[i].getArgumentSize();
		// A slot counts as two words when its argument size is 3 or it is linked, and as one
		// otherwise; slot 0 plain plus slot 1 linked gives 3.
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

	// A slot not yet stored is created with the given descriptor; an existing one is retyped, and
	// the maxLocals of every later slot is recomputed from it.
	if (slots[slot] == null) {
	    newSlot(slot, descriptor);
	    return;
	}

	slots[slot].setDescriptor(descriptor);
	updateOffsets(slot);
    }

    public final MemberInfo getSlot(int slot) {
	// A table entry at that index takes precedence over a slot created on demand.
	if (frame.length > slot && frame[slot] != null)
	    return frame[slot];
	return slots[slot];
    }

    public final MemberInfo findSlot(int slot, Instruction tokens) {
	// Indexes beyond the table have no entries and go straight to resolveSlot.
	if (slot >= frame.length)
	    return resolveSlot(slot, tokens);

	MemberInfo candidate = frame[slot];
	int offset = tokens.getOffset();					

	MemberInfo this_slot = null;
	while (candidate != null) {
	    // The entry's access flags value is used as a bytecode offset and matched against the
	    // instruction of each context in the method's list.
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
	    // The sum reduces to the access flags value plus getIndex; for example, flags 10, not an
	    // exact start and index 5 give the range 8 to 15.
	    int high = full_offset + candidate.getIndex()+(candidate.getAccessFlags() - full_offset);                  
            if (low <= offset && offset <= high) {
                this_slot = candidate;
                break;                    
            }
            candidate = candidate.getNext();
        }

	// No entry covers the instruction, so the slot is typed from the opcode instead.
	if (this_slot == null)
	    return resolveSlot(slot, tokens);

        return this_slot;        
    }

    private MemberInfo resolveSlot(int slot, Instruction tokens) {
	int opcode = tokens.getOpcode();
        
	int type = getStoreKind(opcode);
        
        // With local info present, the result is a fresh entry that is not stored in slots, typed
        // L or S from the opcode.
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
	if (type == 2)
	    descriptor = "L";
	else
	    descriptor = "S"; 
	return newSlot(slot, descriptor);
    } 

    /**
     * Offset follows the preceding slot with the larger maxLocals, plus 2 words for argument size
     * 3 or a linked slot and plus 1 otherwise.
     */
    private MemberInfo newSlot(int slot, String descriptor) {
	// Starts with maxLocals 0, which is replaced once the preceding slot is chosen.
	MemberInfo new_info = new MemberInfo("undefined", 
					     descriptor, slot, 0);
        
	slots[slot] = new_info; 
        
	if (highestSlot < slot)
	    highestSlot = slot;

	MemberInfo previous_slot = findPreviousSlot(slot);
	MemberInfo last_frame_slot = findLastFrameSlot(slot);
	// For example, a linked previous entry with maxLocals 4 gives this slot 6, while having no
	// previous entry gives 0.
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
	// Scans downward from slot-1 but stops at 1, so when slots 1 to slot-1 are all empty the
	// result is slots[0], which may be null.
	for (; --slot > 0;)
	    if (slots[slot] != null)    
		break;
	return slots[slot];
    }

    private MemberInfo findLastFrameSlot(int slot) {
	if (slot == 0 || frame.length == 0)   
	    return null;
	// The slot argument matters only when it is 0; otherwise the result is the head of the highest
	// non-null frame index, or frame[0] when every index is null.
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
	    // Ties go to info_two, which callers pass as the entry from slots.
	    if (info_one.getMaxLocals() > info_two.getMaxLocals())
		return info_one;
	    else
		return info_two;
	} 
	return info_two;
    }

    public final void updateOffsets(int slot) {
	// Walks upward so each slot reads its predecessor's already updated maxLocals; the first slot
	// found with no predecessor ends the whole pass.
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
	// Only the listed opcodes yield a kind; any other throws ClassFormatError, which also aborts
	// findSlot and newSlot for that instruction.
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
