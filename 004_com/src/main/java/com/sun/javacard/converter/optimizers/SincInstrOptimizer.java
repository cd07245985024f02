package com.sun.javacard.converter.optimizers;

import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.instructions.JcInstrByteIndex;
import com.sun.javacard.jcfile.instructions.JcInstrByteValue;
import com.sun.javacard.jcfile.instructions.JcInstrIncrement;
import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * This class replaces a load of a local variable, a constant push, an
 * add or subtract and a store back to the same local variable
 * with a single sinc instruction.
 */
public class SincInstrOptimizer {
    
    /**
     * JCFile Object
     */
    JcPackage jc_package;
    
    /**
     * working variable
     */
    private int index;
    
    /**
     * working variable
     */
    private int const_value;
    
    /**
     * working variable
     */
    private JcInstruction store_instr;
    
    /**
     * Constructor
     */
    public SincInstrOptimizer(JcPackage jcpkg) {
        // index, const_value and store_instr hold the state of one pattern match; reset() clears
        // them before each attempt.
        jc_package = jcpkg;
    }
    
    /**
     * Optimize JC File
     * @return The optimized JCFile object
     */
    public JcPackage optimize() {
        
        //get classes
        JcClass[] jcclass = jc_package.getClasses();
        
        //get method
        for (JcClass c : jcclass) {
            //get methods
            JcMethod[] jcmethod = c.getMethods();
            
            for (JcMethod m : jcmethod) {
                optimizeByteCode(m);
            }
        }
        
        return jc_package;
    }
    
    /**
     * Optimize byte codes of a method
     * @param mtd Method being optimized
     */    
    private void optimizeByteCode(JcMethod mtd) {
        //get instruction to be optimized
        JcInstruction instr = mtd.getCode();
        
        if (instr == null)
            return;
        
        while (instr != null) {
            // Clearing first keeps values from an earlier partial match from leaking into this
            // one.
            reset();
            
            //examine instruction pattern
            if (examinePatten(instr)) {
                // The new instruction keeps the label of the load so jumps to the start of the
                // pattern still land on it.
                JcInstruction inVar1 = new JcInstrIncrement(89, index, const_value);
                inVar1.setLabel(instr.getLabel());
                inVar1.setSourceLineNumber(instr.getSourceLineNumber());
                
                //resetting link list
                JcInstruction prev = instr.getPrevInstr();
                // When the pattern starts the method, the method's code head is replaced.
                if (prev == null) {
                    mtd.setCode(inVar1);
                } else {
                    prev.setNextInstr(inVar1);
                    inVar1.setPrevInstr(prev);
                }
                
                JcInstruction next = store_instr.getNextInstr();
                inVar1.setNextInstr(next);
                
                if (next != null)
                    next.setPrevInstr(inVar1);
                
                //proceed to next instruction
                instr = inVar1;
            }
            
            instr = instr.getNextInstr();
        }
    }
    
    /**
     * Tests if an instruction can be replaced by another instruction(s)
     * @param instr Instruction being tested
     * @return True if instruction can be replaced.
     */    
    private boolean examinePatten(JcInstruction instr) {
        // The pattern is load, constant, add or subtract, then store to the same local; the later
        // three must not be branch targets.
        if (!checkLoadInstr(instr))
            return false;
        // checkLoadInstr succeeded, so instr is non-null here; the next one may be null and is
        // checked by the following helper before use.
        instr = instr.getNextInstr();
        //branch target
        if (instr.getLabel() != -1)
            return false;
        
        if (!checkConstantInstr(instr))
            return false;
        instr = instr.getNextInstr();
        //branch target
        if (instr.getLabel() != -1)
            return false;
        
        if (!checkArithmeticInstr(instr))
            return false;
        instr = instr.getNextInstr();
        //branch target
        if (instr.getLabel() != -1)
            return false;
        
        if(!checkStoreInstr(instr))
            return false;
        
        return true;
    }
    
    /**
     * Checks if instruction is a local variable load instruction
     * @param instr Instruction being tested
     * @return True if instruction is a local variable load instruction
     */    
    private boolean checkLoadInstr(JcInstruction instr) {
        if (instr == null)
            return false;
        
        int opcode = instr.getOpcode();
        boolean result = true;
        
        switch(opcode) {
            case 22:
                // Opcodes 28..31 fix the local at 0..3; 22 reads it from the operand.
                index = ((JcInstrByteIndex) instr).getIndex();
                break;
            case 28:
                index = 0;
                break;
            case 29:
                index = 1;
                break;
            case 30:
                index = 2;
                break;
            case 31:
                index = 3;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }
    
    /**
     * Checks if instruction is a constant instruction
     * @param instr Instruction being tested
     * @return True if instruction is a constant instruction
     */    
    private boolean checkConstantInstr(JcInstruction instr) {
        if (instr == null)
            return false;
        
        int opcode = instr.getOpcode();
        boolean result = true;
        
        switch(opcode) {
            // Opcodes 2..8 push the constants -1..5; 16 reads a byte operand.
            case 2:
                const_value = -1;
                break;
            case 3:
                const_value = 0;
                break;
            case 4:
                const_value = 1;
                break;
            case 5:
                const_value = 2;
                break;
            case 6:
                const_value = 3;
                break;
            case 7:
                const_value = 4;
                break;
            case 8:
                const_value = 5;
                break;
            case 16:
                const_value = ((JcInstrByteValue) instr).getValue();
                break;
            default:
                result = false;
        }
        return result;
    }
    
    /**
     * Checks if instruction is an arithmetic instruction
     * @param instr Instruction being tested
     * @return True if instruction is an arithmetic instruction
     */    
    private boolean checkArithmeticInstr(JcInstruction instr) {
        if (instr == null)
            return false;
        
        int opcode = instr.getOpcode();
        
        if (opcode == 65)
            return true;
        // Subtraction becomes an increment by the negated constant, e.g. 7 becomes -7.
        if (opcode == 67) {
            // negating -128 would not fit in a byte
            if (const_value == -128)
                return false;
            const_value = -const_value;
            return true;
        }
        return false;
    }
    
    /**
     * Checks if instruction is a store instruction
     * @param instr Instruction being tested
     * @return True if instruction is a store instruction
     */    
    private boolean checkStoreInstr(JcInstruction instr) {
        if (instr == null)
            return false;
        
        // The store must target the same local as the load, or the sequence is not an in-place
        // increment.
        switch(instr.getOpcode()) {
            case 41:
                if (((JcInstrByteIndex) instr).getIndex() == index) {
                    store_instr = instr;
                    return true;
                }
                return false;
            case 47:
                if (index == 0) {
                    store_instr = instr;
                    return true;
                }
                return false;
            case 48:
                if (index == 1) {
                    store_instr = instr;
                    return true;
                }
                return false;
            case 49:
                if (index == 2) {
                    store_instr = instr;
                    return true;
                }
                return false;
            case 50:
                if (index == 3) {
                    store_instr = instr;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
    
    /**
     * Reset working variable
     */    
    private void reset() {
        index = 0;
        const_value = 0;
        store_instr = null;
    }
}
