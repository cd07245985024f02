package com.sun.javacard.converter.optimizers;

import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.instructions.JcInstrBranch;
import com.sun.javacard.jcfile.instructions.JcInstrFieldRef;
import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * This class sets the wide prefix to false whenever possible.
 * Field instructions whose constant pool index fits in a byte and all
 * branch instructions are first given their short form; branches whose
 * offset does not fit in a byte are then turned back into the wide form.
 */
public class WideInstrOptimizer {
    
    /**
     * JC File Object
     */
    JcPackage jc_package;
    
    /**
     * Constructor
     */
    public WideInstrOptimizer(JcPackage jcpkg) {
        jc_package = jcpkg;
    }
    
    /**
     * Optimize JC File
     * @return The optimized JCFile object
     */
    public JcPackage optimize() {
        
        //order constant pool
        jc_package.getConstantPool().order();
        
        //get classes
        JcClass[] jcclass = jc_package.getClasses();
        
        //length
        int classcount = jcclass.length;
        
        //get methods
        for (int i = 0; i < classcount; i++) {
            JcMethod[] jcmethod = jcclass[i].getMethods();
            
            for (JcMethod m : jcmethod) {
                // Pass one shortens every branch; pass two then widens the ones whose offset turns
                // out too large.
                passOne(m);
                passTwo(m);
            }
        }
        
        return jc_package;
    }
    
    
    //=========================================================================
    //    OPTIMIZE STATE: PASS ONE
    //=========================================================================
    
    /**
     * First pass of optimizing byte codes.
     * @param mtd Method being optimized
     */    
    private void passOne(JcMethod mtd){
        
        //get instruction to be optimized
        JcInstruction instr = mtd.getCode();
        
        while (instr != null) {
            switch(instr.getOpcode()) {
                case 152:
                    setBranchInstr(instr, 96);
                    break;
                case 153:
                    setBranchInstr(instr, 97);
                    break;
                case 154:
                    setBranchInstr(instr, 98);
                    break;
                case 155:
                    setBranchInstr(instr, 99);
                    break;
                case 156:
                    setBranchInstr(instr, 100);
                    break;
                case 157:
                    setBranchInstr(instr, 101);
                    break;
                case 158:
                    setBranchInstr(instr, 102);
                    break;
                case 159:
                    setBranchInstr(instr, 103);
                    break;
                case 160:
                    setBranchInstr(instr, 104);
                    break;
                case 161:
                    setBranchInstr(instr, 105);
                    break;
                case 162:
                    setBranchInstr(instr, 106);
                    break;
                case 163:
                    setBranchInstr(instr, 107);
                    break;
                case 164:
                    setBranchInstr(instr, 108);
                    break;
                case 165:
                    setBranchInstr(instr, 109);
                    break;
                case 166:
                    setBranchInstr(instr, 110);
                    break;
                case 167:
                    setBranchInstr(instr, 111);
                    break;
                case 168:
                    setBranchInstr(instr, 112);
                    break;
                case 169:
                    optimizeFieldInstr(instr, 131);
                    break;
                case 170:
                    optimizeFieldInstr(instr, 132);
                    break;
                case 171:
                    optimizeFieldInstr(instr, 133);
                    break;
                case 172:
                    optimizeFieldInstr(instr, 134);
                    break;
                case 177:
                    optimizeFieldInstr(instr, 135);
                    break;
                case 178:
                    optimizeFieldInstr(instr, 136);
                    break;
                case 179:
                    optimizeFieldInstr(instr, 137);
                    break;
                case 180:
                    optimizeFieldInstr(instr, 138);
                    break;
            }
            instr = instr.getNextInstr();
        }
    }
    
    /**
     * Optimize a field instruction
     * @param instr Instruction being optimized
     * @param new_opcode New opcode
     */    
    private void optimizeFieldInstr(JcInstruction instr, int new_opcode) {
        JcInstrFieldRef instr_fref = (JcInstrFieldRef) instr;
        int findex = instr_fref.getFieldRef().getIndex();
        // Only indexes 0..255 fit the one-byte operand, e.g. 255 shortens but 256 stays wide.
        if ((findex & 0xFF00) == 0) {
            instr_fref.setWideInstr(false);
            instr_fref.setOpcode(new_opcode);
        }
    }
    
    /**
     * Set branch instruction
     * @param instr Instruction being optimized
     * @param new_opcode New opcode
     */    
    private void setBranchInstr(JcInstruction instr, int new_opcode) {
        JcInstrBranch instr_branch = (JcInstrBranch) instr;
        instr_branch.setWideInstr(false);
        instr_branch.setOpcode(new_opcode);
    }
    
    
    //=========================================================================
    //    OPTIMIZE STATE: PASS TWO
    //=========================================================================
    
    /**
     * Widens branches whose offset does not fit in a byte, until nothing changes
     * @param mtd Method being optimized
     */    
    private void passTwo(JcMethod mtd) {
        //get instruction to be optimized
        JcInstruction instr = mtd.getCode();
        
        if (instr == null)
            return;
        
        // initialize boolean loop flag
        boolean loop = true;
        
        // Widening one branch grows the code and can push other offsets out of byte range, so
        // passes repeat until no branch changes.
        while (loop) {
            // initialize boolean changed flag
            boolean changed = false;
            // initialize boolean loop flag
            loop = false;
            // Each pass rescans from the head because offsets shift after any widening.
            instr = mtd.getCode();
            
            //examine instruction pattern
            while (instr != null) {
                switch(instr.getOpcode()) {
                    case 96:
                        changed = optimizeBranchInstr(instr, 152, mtd);
                        break;
                    case 97:
                        changed = optimizeBranchInstr(instr, 153, mtd);
                        break;
                    case 98:
                        changed = optimizeBranchInstr(instr, 154, mtd);
                        break;
                    case 99:
                        changed = optimizeBranchInstr(instr, 155, mtd);
                        break;
                    case 100:
                        changed = optimizeBranchInstr(instr, 156, mtd);
                        break;
                    case 101:
                        changed = optimizeBranchInstr(instr, 157, mtd);
                        break;
                    case 102:
                        changed = optimizeBranchInstr(instr, 158, mtd);
                        break;
                    case 103:
                        changed = optimizeBranchInstr(instr, 159, mtd);
                        break;
                    case 104:
                        changed = optimizeBranchInstr(instr, 160, mtd);
                        break;
                    case 105:
                        changed = optimizeBranchInstr(instr, 161, mtd);
                        break;
                    case 106:
                        changed = optimizeBranchInstr(instr, 162, mtd);
                        break;
                    case 107:
                        changed = optimizeBranchInstr(instr, 163, mtd);
                        break;
                    case 108:
                        changed = optimizeBranchInstr(instr, 164, mtd);
                        break;
                    case 109:
                        changed = optimizeBranchInstr(instr, 165, mtd);
                        break;
                    case 110:
                        changed = optimizeBranchInstr(instr, 166, mtd);
                        break;
                    case 111:
                        changed = optimizeBranchInstr(instr, 167, mtd);
                        break;
                    case 112:
                        changed = optimizeBranchInstr(instr, 168, mtd);
                        break;
                }
                // changed holds the last branch's result; since non-branches leave it as it was,
                // any true sets loop for another pass.
                if (changed)
                    loop = true;
                
                // continue with next instruction
                instr = instr.getNextInstr();
            }
        }
    }
    
    /**
     * Optimizes a branch instruction
     * @param instr Instruction being optimized
     * @param new_opcode New opcode
     * @param mtd Method being optimized
     * @return True if the instruction was changed to its wide form
     */    
    private boolean optimizeBranchInstr(JcInstruction instr, int new_opcode, JcMethod mtd) {
        
        //init working variable
        Object bopr = null;
        
        //get object
        bopr = instr;
        
        //get branch offset
        int offset = computeOffset(instr, ((JcInstrBranch) bopr).getBranchLabel(),
                mtd);
        
        //compute data type for the byte code instruction
        int inst_type = DataType.getType(offset);
        
        // Any offset whose type is not the byte type forces the wide form.
        if (inst_type != 1) {
            //set wide instruction prefix
            ((JcInstrBranch) bopr).setWideInstr(true);
            //change to long form
            ((JcInstrBranch) bopr).setOpcode(new_opcode);
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Computes branch offset
     * @param instr Instruction being optimized
     * @param label Branch label
     * @param mtd Method being optimized
     */    
    private int computeOffset(JcInstruction instr, int label, JcMethod mtd) {
        
        // get branch target
        JcInstruction target = mtd.getCode();
        JcInstruction target_instr = null;
        while (target != null) {
            if (target.getLabel() == label) {
                target_instr = target;
                break;
            }
            target = target.getNextInstr();
        }
        
        // A branch label with no matching instruction is treated as an internal error.
        if (target_instr == null)
            //should never happen
            throw new ConverterInternalError();
        
        // Offsets are measured from the branch's own first byte, so a backward jump is negative,
        // e.g. target at 4 and branch at 10 gives -6.
        int instr_addr = 0;  //byte offsets from the start of the code
        int target_addr = 0;
        
        int byte_count = 0;
        
        target = mtd.getCode();
        while (target != null) {
            if (target == instr)
                instr_addr = byte_count;
            
            if (target == target_instr)
                target_addr = byte_count;
            
            // Sizes reflect the current short or wide forms, so offsets change as branches are
            // widened.
            byte_count = byte_count + target.getSizeInBytes();
            target = target.getNextInstr();
        }
        
        return target_addr - instr_addr;
    }
}
