package com.sun.javacard.converter.converters;

/** Exception thrown to roll back in the bytecode conversion procedure.
 */
public class RollBackException extends RuntimeException {

    /**
     * Thrown by OperandStackEntry.rollBack. It carries the entry's rollback point, or its pushing
     * instruction when no rollback point was set.
     */
    InstrContainer    roll_back_point;
    boolean           castDowni2s;

/** A creator which also provides the rollback point.
 *  @param roll_back_point Rollback point
 */

    public RollBackException(InstrContainer roll_back_point) {
    
        // This form always carries a false i2s hint.
        castDowni2s        = false;
        this.roll_back_point = roll_back_point;
    }

/** A creator which also provides the rollback point and cast down i2s hint.
 *  @param roll_back_point Rollback point
 *  @param castDowni2s Cast down i2s hint.
 */
    
    public RollBackException(InstrContainer roll_back_point, boolean castDowni2s) {
        
        this.castDowni2s = castDowni2s;
        this.roll_back_point = roll_back_point;
    }

/** Returns the cast down i2s hint.   
 */
    public boolean isCastDownI2S() {
        return castDowni2s;
    }

/** Returns the rollback point.   
 */
    public InstrContainer getRollBackPoint() {
        return roll_back_point;
    }

}
