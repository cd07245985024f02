package com.sun.javacard.converter.converters;

import com.sun.javacard.converter.ConverterInternalError;

/** A descriptor of an entry on the dataflow analysis stack.
 */
public class OperandStackEntry implements Cloneable {

    private             int               type;
    private             boolean           overflow;
    private      InstrContainer           roll_back_point;
    private             InstrContainer           instr_container;
    private             boolean           entryTypeKnown;

/** Creates a new stack entry descriptor.
 * @param type Type of the stack entry.
 * @param instr_container Instruction container corresponding to the
 * instruction which pushed this stack entry to the dataflow analysis stack.
 */
    public OperandStackEntry(int type, InstrContainer instr_container) {
        // A new entry has no overflow potential, an unknown type and no rollback point.
        this.overflow     = false;
        this.entryTypeKnown = false;
        this.type         = type;
        this.roll_back_point = null;
        this.instr_container = instr_container;
    }


/** Sets the overflow flag.
 */
    public void setOverflow(boolean overflow)
    { this.overflow = overflow; }

/** Queries the overflow flag.
 */
    public boolean hasOverflowPotential()
    { return this.overflow; }

    /**
     * False unless setTypeKnown or the three-argument OperandStack.push set it.
     */
    public boolean isTypeKnown()
    { return entryTypeKnown; }

    public void setTypeKnown(boolean entryTypeKnown)
    { this.entryTypeKnown = entryTypeKnown; }

/** Returns the number of words on the JCVM stack occupied by the
 * data element described by this descriptor: two for type 3,
 * one for other types.
 */
    public int getSizeInWords() {
        if ( type == 3 )
            return 2;
        else
            return 1;
    }

/** Returns the type of the data element described by this descriptor.
 */
    public int getType()
    { return this.type; }


    /**
     * Changing the type to or from 3 changes getSizeInWords. OperandStack subtracts the current
     * size on pop, so while an entry is on a stack its type should change only through promote,
     * which adjusts the word count.
     */
    public void setType(int type)
    { this.type = type; }


/** Clones this descriptor. 
 */
    @Override
    public synchronized Object clone() {

        try {
            // This is a shallow copy that shares the InstrContainer references. Callers replace
            // instr_container and the rollback point on the copy.
            return super.clone(); 
        }
        catch(CloneNotSupportedException e) {
            throw new ConverterInternalError();
        }

    }

/** Returns the instruction container which pushed this descriptor to
 * the dataflow analysis stack.
 * @return The instruction container of an instruction pushing
 * the data element described by this descriptor into the JCVM stack.
 */
    public InstrContainer getInstrContainer()
    { return this.instr_container; }

/** Sets the instruction container which pushed this descriptor to
 * the dataflow analysis stack.
 * @param instr_container The instruction container of an instruction
 * pushing the data element described by this descriptor into the JCVM stack.
 */
    public void setInstrContainer(InstrContainer instr_container)
    { this.instr_container = instr_container; }


    public void setRollBackPoint(InstrContainer roll_back_point)
    { this.roll_back_point = roll_back_point; }

    public InstrContainer getRollBackPoint()
    { return this.roll_back_point; }


/** Raises the RollBackException exception with the nearest
 *  rollback point of this descriptor.
 *  @exception RollBackException the nearest rollback point.
 */
    public void rollBack() {

        // A type 10 entry cannot be rolled back; asking for it is an internal error.
        if (type == 10) {
            throw new ConverterInternalError();
        }

        // Rolls back to the recorded rollback point when one is set, otherwise to the instruction
        // that pushed this entry. This method never returns normally.
        RollBackException e = null;
        if ( roll_back_point != null )
            e = new RollBackException(roll_back_point);
        else
            e = new RollBackException(instr_container);

        throw e;
    }


/** Raises the RollBackException exception with the nearest
 *  rollback point of this descriptor.
 *  @param castDowni2s Cast down i2s hint passed on with the exception.
 *  @exception RollBackException the nearest rollback point.
 */

    public void rollBack(boolean castDowni2s) {
        // Same rules as rollBack(), but also passes the i2s hint on with the exception.
        if (type == 10) {

            throw new ConverterInternalError();
        }

        RollBackException e = null;
        if ( roll_back_point != null )
            e = new RollBackException(roll_back_point, castDowni2s);
        else
            e = new RollBackException(instr_container, castDowni2s);

        throw e;
    }

}
