package com.sun.javacard.jcfile;

import com.sun.javacard.jcfile.constants.JcConstantClassRef;

/**
 * Description of an exception table entry.
 */
public class JcException {

    /** Label in the PC_LABEL Info array where the
     * catch range begins.
     */
    private int start_block;

    /** Label in the PC_LABEL Info array where the
     * catch range ends.
     */
    private int end_block;

    /** Label in the PC_LABEL Info array where the
     * exception handler block begins.
     */
    private int handler_block;

    /** The constant class ref object for the exception class.
     */
    private JcConstantClassRef catch_type_classref;

    /** Create a JcException object from the start, end,
     * and handler labels, and the exception class.
     *
     * @param start_block Catch range starts here
     * @param end_block Catch range ends here
     * @param handler_block Handler block begins here
     * @param catch_type_classref Constant class ref of exception class
     */
    public JcException(int start_block, int end_block,
                           int handler_block,
                           JcConstantClassRef catch_type_classref) {
        // Each of the three block values is a label into the PC_LABEL info array, not a bytecode
        // offset.
        this.start_block = start_block;
        this.end_block =  end_block;
        this.handler_block =  handler_block;
        // The class ref is kept as given. The name and index getters both read from it, so a null
        // here fails only when one of them is called.
        this.catch_type_classref =  catch_type_classref;
    }

    /** Get the start of the catch range.
     * @return start of catch range
     */
    public int getStartBlock() {
        // All three block getters return the labels as stored, with no lookup in the PC_LABEL
        // array.
        return start_block;
    }

    /** Get the end of the catch range.
     * @return end of catch range
     */
    public int getEndBlock() {
        return end_block;
    }

    /** Get the start of the handler block.
     * @return beginning of handler block
     */
    public int getHandlerBlock() {
        return handler_block;
    }

    /** Get the constant class ref object for the exception class.
     *
     * @return constant class ref of the exception class
     */
    public JcConstantClassRef getCatchTypeClassRef() {
        // This is the object given to the constructor, not a copy. The name and index getters read
        // the same reference.
        return catch_type_classref;
    }

    /** Get the name of the exception class that is caught here.
     *
     * @return Exception class that is caught here
     */
    public String getCatchTypeClassRefName() {
        // catch_type_classref must be non-null; the constructor does not check it.
        return catch_type_classref.getClassName();
    }

    /** Get the constant table index of the constant
     * class ref object for the exception class.
     *
     * @return constant pool index
     */
    public int getCatchTypeClassRefIndex() {
        // Gives the index of the class ref in the constant pool, not the class name.
        return catch_type_classref.getIndex();
    }
}
