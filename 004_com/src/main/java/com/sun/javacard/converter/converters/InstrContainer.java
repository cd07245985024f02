package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.instructions.JInstrByteIndex;
import com.sun.javacard.classfile.instructions.JInstruction;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * Container for java/JavaCard bytecodes as well as additional information.
 * These containers are needed to do the analysis of each method by the
 * converter.
 *
 */
public class InstrContainer {

    /** Java instruction. */
    private JInstruction j_instr;
    /** Javacard instruction. */
    private JcInstruction jc_instr;
    /** Previous instruction container. */
    private InstrContainer prev_instr_container;
    /** Next instruction container. */
    private InstrContainer next_instr_container;
    /** Branch targets of this InstrContainer. */
    private InstrContainer[] out_instr_containers;
    /** Stack. */
    private OperandStack working_operand_stack;
    /** Stack. */
    private OperandStack parent_operand_stack;
    /** Forced type of the instruction. */
    private int forced_type;
    /** Label. */
    private int label = -1;
    /** Label flag. */
    private boolean label_flag;
    /** Flag that states if this element is an artificial label added by
     *  the converter for control flow purposes. Branch targets etc. have this set
     *  to true. JavaCard bytecodes with explicit labels like if_?cmpne have
     *  this set to false */
    private boolean controlFlowLabelFlag = false;
    /** True if this container leads a catch / finally block. */
    private boolean catch_finally_block_leader;
    /** Flag that states if this container has changed. TRUE if the stack
     *  changed or so. */
    private boolean changed_flag = false;
    /** Flag that states if this container was already visited. */
    private boolean visited_flag = false;
    /** Flag that states if this container was already inserted into the
     *  CFG. Some containers are not immediatly inserted */
    private boolean isInserted = false;

    /**
     * Constructor.
     *
     * @param j_instr j_instr.
     */
    public InstrContainer(JInstruction j_instr) {
        this.j_instr = j_instr;
        // Starts empty rather than null, so link and relink can read its length at once.
        out_instr_containers = new InstrContainer[0];
    }

    /**
     * returns Java instruction.
     *
     * @return Java instruction.
     */
    public JInstruction getJInstr() {
        return j_instr;
    }

    /**
     * Sets JInstruction.
     * 
     * @param j_instr Java Instruction.
     */
    public void setJInstr(JInstruction j_instr) {
        this.j_instr = j_instr;
    }

    /**
     * Returns true if this container is inserted into the CFG
     * @return isInserted
     */
    public boolean isInserted() {
        return isInserted;
    }
    
    /**
     * Sets the inserted mark for this container.
     * @param isInserted boolean
     */
    public void setInserted(boolean isInserted) {
        this.isInserted = isInserted;
    }
    
    /**
     * returns JavaCard instruction.
     *
     * @return JavaCard instruction.
     */
    public JcInstruction getJcInstr() {
        return jc_instr;
    }

    /**
     * sets the Jc instruction.
     *
     * @param jc_instr jc_instr.
     */
    public void setJcInstr(JcInstruction jc_instr) {
        this.jc_instr = jc_instr;
    }

    /**
     * Returns previous InstrContainer.
     *
     * @return previous instruction container.
     */
    public InstrContainer getPrevInstrContainer() {
        return prev_instr_container;
    }

    /**
     * Sets previous InstrContainer.
     *
     * @param prev_instr_container previous instruction container.
     */
    public void setPrevInstrContainer(InstrContainer prev_instr_container) {
        this.prev_instr_container = prev_instr_container;
    }

    /**
     * Returns next InstrContainer.
     *
     * @return next instruction container.
     */
    public InstrContainer getNextInstrContainer() {
        return next_instr_container;
    }

    /**
     * Sets next InstrContainer.
     *
     * @param next_instr_container next instruction container.
     */
    public void setNextInstrContainer(InstrContainer next_instr_container) {
        this.next_instr_container = next_instr_container;
    }

    /**
     * Returns jumpTarget InstrContainers.
     *
     * @return InstrContainers this one branches to
     */
    public InstrContainer[] getOutInstrContainers() {
        // This returns the internal array itself. link replaces that array, so a copy returned
        // earlier does not show later targets, while relink changes entries in place.
        return out_instr_containers;
    }

    /**
     * Adds a new branch target. Does nothing if this target has been added
     * before.
     *
     * @param target target to add
     */
    public void link(InstrContainer target) {
        // Targets are compared by Java PC, not by identity, so a different container with the same
        // PC counts as already linked.
        int length = out_instr_containers.length;

        for (int i = 0; i < length; i++) {
            if (out_instr_containers[i].getJInstr().getPC()
                == target.getJInstr().getPC()) {
                return; // do nothing! This link has been added before
            }
        }

        // The array grows by one per new target and keeps insertion order. findRetInstrContainer
        // relies on index 0 being the first target linked.
        InstrContainer[] new_out_instr_containers = new InstrContainer[length
            + 1];
        System.arraycopy(out_instr_containers, 0, new_out_instr_containers, 0,
            length);
        new_out_instr_containers[length] = target;

        out_instr_containers = new_out_instr_containers;
    }

    /**
     * Replaces a link with another one. If the "to_replace" container
     * was not linked before nothing happens.
     *
     * @param to_replace target to remove
     * @param replace_by new target
     */
    public void relink(InstrContainer to_replace, InstrContainer replace_by) {
        int length = out_instr_containers.length;

        for (int i = 0; i < length; i++) {
            // Every entry with a matching PC is replaced, not only the first.
            if (out_instr_containers[i].getJInstr().getPC()
                == to_replace.getJInstr().getPC()) {
                out_instr_containers[i] = replace_by;
            }
        }
    }
    
    /**
     * Returns operand stack (only after setOperandStack).
     *
     * @return operand stack.
     */
    public OperandStack getOperandStack() {
        return working_operand_stack;
    }

    /**
     * Forces a new operand stack.
     *
     * @param operand_stack the new operand stack
     */
    public void forceNewStack(OperandStack operand_stack) {
        // Here the parent and working stack are the same object, unlike in setOperandStack.
        // Changes made through getOperandStack reach the parent until reset or setOperandStack
        // clones it.
        parent_operand_stack = operand_stack;
        working_operand_stack = operand_stack;
    }

    /**
     * Resets stack, to null.
     */
    public void resetStack() {
        parent_operand_stack = null;
        working_operand_stack = null;
    }

    /**
     * resets the working stack. reset() resets the working stack from the parent stack.
     */
    public void resetWorkingStack() {
        // getOperandStack returns null after this until setOperandStack or reset runs.
        working_operand_stack = null;
    }

    /**
     * Sets operand stack.
     *
     * @param operand_stack operand stack
     */
    public void setOperandStack(OperandStack operand_stack) {
        // The first incoming stack is adopted as it is and marks the container changed. Every
        // later stack is merged into it.
        if (this.parent_operand_stack == null) {
            this.parent_operand_stack = operand_stack;
            changed_flag = true;
        } else {
            merge(operand_stack);
        }
        // The working stack is a clone, so converting this instruction does not alter the parent
        // that later merges compare against.
        working_operand_stack = (OperandStack) this.parent_operand_stack.clone();
    }

    /**
     * Returns forced_type of bipush and sipush instructions.
     *
     * @return forced type.
     */
    public int getForcedType() {
        return forced_type;
    }

    /**
     * Sets force type of for example bipush and sipush.
     *
     * @param forced_type forced type.
     */
    public void setForcedType(int forced_type) {
        this.forced_type = forced_type;
    }

    /**
     * Returns label.
     *
     * @return label.
     */
    public int getLabel() {
        // -1 means no label has been assigned, and the jsr conversion treats it as an error on a
        // branch target. hasLabel reads a separate flag, not this value.
        return label;
    }

    /**
     * sets the label.
     *
     * @param label label
     */
    public void setLabel(int label) {
        this.label = label;
    }

    /**
     * returns true if this container has a label.
     *
     * @return true if this container has a label.
     */
    public boolean hasLabel() {
        return label_flag;
    }

    /**
     * sets label flag of this container.
     *
     * @param label_flag label flag.
     */
    public void setLabelFlag(boolean label_flag) {
        this.label_flag = label_flag;
    }

    
    /**
     * Returns true if this container is the target of a branch etc. and this
     * is not a label from a JavaCard instruction like if_acmpne.
     * 
     * @return true if this is a control flow label
     */
    public boolean getControlFlowLabelFlag() {
      return controlFlowLabelFlag;
    }

    /**
     * Sets the control flow label flag for this container.
     * 
     * @param controlFlowLabelFlag label flag
     */
    public void setControlFlowLabelFlag(boolean controlFlowLabelFlag) {
      this.controlFlowLabelFlag = controlFlowLabelFlag;
    }

    /**
     * Returns the catch finally block leader value.
     *
     * @return the catch finally block leader value.
     */
    public boolean isCatchFinallyBlockLeader() {
        return catch_finally_block_leader;
    }

    /**
     * Sets the catch finally block leader value.
     *
     * @param catch_finally_block_leader the catch finally block leader value.
     */
    public void setCatchFinallyBlockLeader(boolean catch_finally_block_leader) {
        this.catch_finally_block_leader = catch_finally_block_leader;
    }

    /**
     * Sets changed flag, only for analysis during convert().
     *
     * @param changed_flag the value changed_flag.
     */
    public void setChangedFlag(boolean changed_flag) {
        this.changed_flag = changed_flag;
    }

    /**
     * Returns flag that states if this container has been changed.
     *
     * @return true if this container has changed.
     */
    public boolean hasChanged() {
        return changed_flag;
    }

    /**
     * Returns true if this container was visited.
     *
     * @return true if this container was visited.
     */
    public boolean isVisited() {
        return visited_flag;
    }

    /**
     * Sets flag that states if this container was visited.
     *
     * @param visited_flag the new flag.
     */
    public void setVisited(boolean visited_flag) {
        this.visited_flag = visited_flag;
    }

    
    /**
     * Performs a stack merge with a state that was already set.
     *
     * this.parent_operand_stack = old stack
     *
     * @param operand_stack the incoming operand stack
     */
    private void merge(OperandStack operand_stack) {
        // Both stacks must have the same depth. Entries are compared from the last index down to
        // 0.
        OperandStackEntry[] stack_entries_old = parent_operand_stack
            .getStackEntries();
        OperandStackEntry[] stack_entries_new = operand_stack
            .getStackEntries();

        if (stack_entries_old.length != stack_entries_new.length) {
            throw new ConverterInternalError();
        }

        for (int i = stack_entries_old.length - 1; i >= 0; i--) {
            // For differing types, a type 3 entry on either side rolls back the entry on the other
            // side. An incoming type 3 also makes the incoming stack the new parent and marks the
            // container changed. Types are read again after rollBack, and a mismatch that still
            // involves type 10 is an internal error. Any other mismatch passes without marking a
            // change.
            if (stack_entries_old[i].getType()
                != stack_entries_new[i].getType()) {
                if (stack_entries_old[i].getType() == 3) {
                    stack_entries_new[i].rollBack();
                }

                if (stack_entries_new[i].getType() == 3) {
                    this.parent_operand_stack = operand_stack;
                    changed_flag = true;
                    stack_entries_old[i].rollBack();
                }

                if (stack_entries_old[i].getType() == 10) {
                    throw new ConverterInternalError();
                }

                if (stack_entries_new[i].getType()
                    == 10) {
                    throw new ConverterInternalError();
                }
            }
        }
    }

    /**
     * Resets working stack to parent stack current JcInstruction to null.
     */
    public void reset() {
        // A parent stack is required. The Jc instruction is cleared too, so a later conversion
        // must build it again.
        if (parent_operand_stack == null) {
            throw new ConverterInternalError();
        }

        working_operand_stack = (OperandStack) parent_operand_stack.clone();
        jc_instr = null;
    }

    /**
     * Searches the "ret" container of the subroutine this container branches
     * to. The first branch target must be an astore instruction.
     * @return the "ret" container or null if none
     */
    public InstrContainer findRetInstrContainer() {
    	
        // The first branch target is taken as the subroutine entry. A container with no targets
        // throws ArrayIndexOutOfBoundsException here, and an entry that is not an astore form is
        // an internal error.
        InstrContainer ret = getOutInstrContainers()[0]; 
       
        switch(ret.getJInstr().getOpcode()) {
            
            // astore
            case 58:
               // The search starts at the astore and follows next links, looking for a ret on the
               // local where the return address was stored.
               return ret.findRetInstrContainer(((JInstrByteIndex) ret.getJInstr())
                                   .getIndex());
            // astore_0 .. astore_3
            case 75:
               return ret.findRetInstrContainer(0);
            case 76:
               return ret.findRetInstrContainer(1);
            case 77:
               return ret.findRetInstrContainer(2);
            case 78:
               return ret.findRetInstrContainer(3);
        }
        
    	throw new ConverterInternalError();
    }

    /**
     * Method that searches for the finally / finaliser "ret" InstrContainer.
     *
     * This method just looks for a "ret x" with x=retIndex, starting at this container.
     *
     * @param retIndex The local variable that contains the final return address
     * @return The InstrContainer that contains the ret instruction, or null if none
     */
    private InstrContainer findRetInstrContainer(int retIndex) {
    	
    	// Only later containers are searched. The first ret on retIndex wins, and null means the
    	// end of the list was reached.
    	InstrContainer searchContainer = this;
    	
    	while(searchContainer != null) {
    		// ret
    		if(searchContainer.getJInstr().getOpcode() == 169) {
                JInstrByteIndex jBytIns = ((JInstrByteIndex)searchContainer.getJInstr());
                if(jBytIns.getIndex() == retIndex) {
                	return searchContainer;
                }
            }
    		
    		searchContainer = searchContainer.getNextInstrContainer();
    	}
    	
    	return null;
    }
}
