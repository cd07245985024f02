/*
 * Reads a method's Code attribute into a doubly linked list of instructions, an exception table
 * and nested attributes, then resolves them. parse must run first, because it fills code,
 * exceptions and attributes from the stream. resolve then walks those same structures. It picks
 * out the single LineNumberTable and LocalVariableTable among the nested attributes and stamps
 * each instruction with its source line.
 */
package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;
import com.sun.javacard.classfile.instructions.JInstruction;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ResourceBundle;

/** Represents Code attribute */
public class JCodeAttr extends JAttribute{
    /** ResourceBundle (contains localized Messages) */
    protected static ResourceBundle messages = ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");

    /** Creates a new instance of JCodeAttr */
    JCodeAttr(JConstantPool constant_pool){
        super(constant_pool);
    }

    /**
     * Read straight from the attribute header as unsigned 16-bit values, so each lies in 0 to
     * 65535.
     */
    private int max_stack;
    private int max_locals;
    /**
     * Head of the instruction list. It stays null when code_length is 0.
     */
    private JInstruction code = null;
    private JExceptionRecord[] exceptions = null;
    /**
     * Set only by resolve, from the nested attributes. It is null before that, or when the table
     * is absent.
     */
    private JLineNumberTableAttr linenumber_table_att = null;
    private JLocalVarTableAttr local_vars_table_att = null;
    private JAttribute[] attributes;


    public int getMaxStack(){
    	return max_stack;
    }

    public int getMaxLocals(){
    	return max_locals;
    }

    public JInstruction getCode(){
    	return code;
    }

    public JExceptionRecord[] getExceptions(){
    	return exceptions;
    }

    public JLineNumberTableAttr getLineNumberTableAttr(){
        return linenumber_table_att;
    }

    public JLocalVarTableAttr getLocalVarTableAttr(){
        return local_vars_table_att;
    }

    public JAttribute[] getAttributes(){
            return attributes;
    }

    /**
     * Instructions and exception records are resolved first, then the nested attributes. Line
     * stamping comes last because it needs linenumber_table_att, which is only found in the
     * attribute loop.
     */
    public void resolve(){
        // Resolve the list of instructions
        JInstruction nextInstr = code;
        while(nextInstr != null){
            nextInstr.resolve();
            nextInstr = nextInstr.getNextInstr();
        }

        // Resolve the list of exception records
        for(JExceptionRecord nextRecord : exceptions){
            nextRecord.resolve();
        }

        // Resolve other attributes
        for(JAttribute nextAtt : attributes){
            // get linenumber attribute object
            if(nextAtt instanceof JLineNumberTableAttr){
                // A second table of the same kind is rejected with ClassFormatError instead of
                // being merged.
                if(null == linenumber_table_att)
                    linenumber_table_att = (JLineNumberTableAttr)nextAtt;
                else
                    throw new ClassFormatError(messages.getString("attr.1"));
            }
            // get local variable attribute object
            if(nextAtt instanceof JLocalVarTableAttr){
                if(null == local_vars_table_att)
                    local_vars_table_att = (JLocalVarTableAttr)nextAtt;
                else
                    throw new ClassFormatError(messages.getString("attr.2"));
            }

            nextAtt.resolve();
        }

        // Set the line number in instructions if linenumbertable attribute is present.
        // Note: -g:lines option in javac
        if(null != linenumber_table_att){
            nextInstr = code;
            while(nextInstr != null){
                // Each instruction gets the line of the closest entry that starts at or before its
                // pc, or -1 if there is none. For example, with entries at pc 0 and pc 5, pc 3
                // gets the line of the pc 0 entry.
                nextInstr.setSournceLineNumber(linenumber_table_att.getLineNumber(nextInstr.getPC()));
                nextInstr = nextInstr.getNextInstr();
            }
        }

    }


    /**
     * The 4-byte attribute length is read only to move the stream forward. The fields then follow
     * in class-file order, so each read relies on the one before it having used exactly its own
     * bytes.
     */
    public void parse(DataInputStream dis)throws IOException{
        // Important! Length neglected, but unuseful for future processing
    	dis.readInt();
        max_stack = dis.readUnsignedShort();
    	max_locals = dis.readUnsignedShort();

        // Create code list
        int code_length = dis.readInt();
        int pc = 0;
        // pc grows by each instruction's byte size, and the loop stops once pc reaches
        // code_length. For example, a 1-byte instruction at pc 0 and a 3-byte one at pc 1 end at
        // pc 4. nextInstr tracks the tail, so each append needs no walk down the list.
        for(JInstruction nextInstr = code; pc < code_length; ){
            int opcode = dis.readUnsignedByte();
            // The opcode byte is already read at this point, so the instruction's parse starts at
            // its operands.
            JInstruction instr = JInstruction.create(cp, pc, opcode);
            instr.parse(dis);
            pc += instr.getSizeInBytes();
            // Append instruction to the tail of the list
            if(code == null){
                code = instr;
                nextInstr = instr;
            }
            else{
                nextInstr.setNextInstr(instr);
                instr.setPrevInstr(nextInstr);
                nextInstr = instr;
            }
        }

        // Create exception records table
        int num_rec = dis.readUnsignedShort();
        exceptions = new JExceptionRecord[num_rec];
        for(int i = 0; i < num_rec; i++){
            int start_pc = dis.readUnsignedShort();
    	    int end_pc = dis.readUnsignedShort();
            int handler_pc  = dis.readUnsignedShort();
            int catch_type_index = dis.readUnsignedShort();

            // Records keep raw pc values and the catch index. The class name is looked up only in
            // resolve.
            exceptions[i] = new JExceptionRecord(start_pc, end_pc, handler_pc, catch_type_index, cp);
        }

        // Attributes
    	int num_attributes = dis.readUnsignedShort();
        attributes = new JAttribute[num_attributes];
    	for(int i = 0; i < num_attributes; i++){
    	    int attrib_name_index = dis.readUnsignedShort();
    	    // Nested attributes use the same factory, so unrecognised ones are skipped by length
    	    // and the stream stays aligned for the next one.
    	    attributes[i] = JAttribute.create(cp, attrib_name_index);
    	    attributes[i].parse(dis);
    	}
    }

}
