package com.sun.javacard.converter.converters;

/** Exception thrown to change next instruction pointer in the bytecode
 * conversion procedure.
 */
public class RecalculateIndexException extends RuntimeException {
    
    private int _index;
    
    /**
     * Without an index, getIndex returns 0.
     */
    public RecalculateIndexException() {      
    }
    
    public RecalculateIndexException(int index) {
        _index = index;
    }
    
    public int getIndex() {
        return _index;
    }

}
