package com.sun.javacard.converter.optimizers;

import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.constants.JcConstantFieldRef;
import com.sun.javacard.jcfile.instructions.JcInstrFieldRef;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.lang.reflect.Modifier;

/**
 * This class provides functionality to replace an aload_0 that is directly
 * followed by a field load in an instance method with a single field
 * instruction that works on the current object.
 */
public class FieldInstrOptimizer {
    
    /**
     * JC File object
     */
    JcPackage jc_package;
    
    /**
     * Constructor
     */
    public FieldInstrOptimizer(JcPackage jcpkg) {
        jc_package = jcpkg;
    }
    
    /**
     * Optimize JC File
     * @return The optimized JCFile object
     */
    public JcPackage optimize() {
        JcClass[] jcclass;
        JcMethod[] jcmethod;
        
        jcclass = jc_package.getClasses();
        int classcount = jcclass.length;
        
        //get methods
        for (int i = 0; i < classcount; i++) {
            jcmethod = jcclass[i].getMethods();
            for (JcMethod m : jcmethod) {
                // Static methods are skipped because they have no current object in local 0.
                if (!Modifier.isStatic(m.getAccessFlags()))
                    m.setCode(optimizeCode(m.getCode()));
            }
        }
        
        return jc_package;
    }
    
    /**
     * Optimize code
     * @param code Instruction being optimized
     * @return Instruction after optimization
     */    
    private JcInstruction optimizeCode(JcInstruction code) {
        // A method with no code is left unchanged.
        if (code == null)
            return null;
        
        // The first instruction is handled apart because the list head may be replaced and must be
        // returned instead of the old one.
        JcInstruction instr = code;
        
        /* chech the first instruction */
        if (canOptimize(instr)) {
            /* if optimization is possible, create a new instruction */
            code = createOptimizedInstrs(instr);
            /* update link list */
            JcInstruction next = instr.getNextInstr().getNextInstr();
            // The replacement takes the place of two instructions, so it links to the one after
            // the second.
            code.setNextInstr(next);
            if (next != null)
                next.setPrevInstr(code);
            instr = next;
        } else {
            instr = instr.getNextInstr();
        }
        
        /* check remaining instructions */
        while (instr != null) {
            // After a replacement, scanning resumes after the removed pair, so each pair is
            // rewritten at most once.
            if (canOptimize(instr)) {
                JcInstruction newinstr = createOptimizedInstrs(instr);
                /* update link list */
                JcInstruction prev = instr.getPrevInstr();
                // Here prev is never null because the head was already handled before the loop.
                prev.setNextInstr(newinstr);
                newinstr.setPrevInstr(prev);
                JcInstruction next = instr.getNextInstr().getNextInstr();
                newinstr.setNextInstr(next);
                if (next != null)
                    next.setPrevInstr(newinstr);
                instr = next;
                
            } else {
                instr = instr.getNextInstr();
            }
        }
        
        return code;
    }
    
    /**
     * Tests if an instruction can be replaced by another instruction(s)
     * @param instr Instruction being tested
     * @return True if instruction can be replaced.
     */    
    private boolean canOptimize(JcInstruction instr) {
        // Only matches when the next instruction exists and is not a branch target, since a jump
        // there would skip the removed load.
        if (instr.getOpcode() == 24) {
            /* check next instruction */
            JcInstruction next = instr.getNextInstr();
            /* if no next instruction, cannot optimize */
            if (next == null)
                return false;
            /* branch target cannot be optimized */
            if (next.getLabel() != -1)
                return false;
            
            int opcode = next.getOpcode();
            if (opcode >= 131 && opcode <= 134)
                return true;
        }
        return false;
    }
    
    /**
     * Creates an instruction(s) to replace another instruction(s)
     * @param instr Instruction being optimized
     * @return Result instruction(s)
     */    
    private JcInstruction createOptimizedInstrs(JcInstruction instr) {
        /* initialize working variables */
        JcInstruction getstatic = instr.getNextInstr();
        // new_opcode stays 0 only if the second opcode is outside 131..134, which canOptimize
        // already excludes.
        JcConstantFieldRef cfref = null;
        int new_opcode = 0;
        
        /* check opcode of second instruction */
        switch(getstatic.getOpcode()) {
            case 131:
                new_opcode = 173;
                break;
            case 132:
                new_opcode = 174;
                break;
            case 133:
                new_opcode = 175;
                break;
            case 134:
                new_opcode = 176;
                break;
        }
        
        /* get the field ref from second instruction */
        cfref = ((JcInstrFieldRef)getstatic).getFieldRef();
        
        /* create a new optimized instruction */
        JcInstrFieldRef newfref = new JcInstrFieldRef(new_opcode, cfref);
        /* copy label info */
        if (instr.getLabel() != -1)
            newfref.setLabel(instr.getLabel());
        // If both instructions carry labels, the second one's label wins and overwrites the first.
        if (getstatic.getLabel() != -1)
            newfref.setLabel(getstatic.getLabel());
        /* copy source line number */
        newfref.setSourceLineNumber(instr.getSourceLineNumber());
        
        return newfref;
    }
}
