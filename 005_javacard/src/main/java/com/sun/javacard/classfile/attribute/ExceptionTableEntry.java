/*
 * Holds one exception-handler row of a Code attribute: its code byte range, handler offset and
 * catch type pool index. resolve turns that index into a class name.
 */
package com.sun.javacard.classfile.attribute;

import com.sun.javacard.pool.ConstantPool;

public final class ExceptionTableEntry {
    private ConstantPool constantPool;
    private int startPc;
    private int endPc;
    private int handlerPc;
    private int catchTypeIndex;
    /**
     * Null until resolve runs.
     */
    private String catchTypeName;

    public final int getStartPc() {
        return startPc;
    }

    public final int getEndPc() {
        return endPc;
    }

    public final int getHandlerPc() {
        return handlerPc;
    }

    public final String getCatchTypeName() {
        return catchTypeName;
    }

    public ExceptionTableEntry(final int startPc, final int endPc, final int handlerPc, final int catchTypeIndex, final ConstantPool constantPool) {
        this.startPc = startPc;
        this.endPc = endPc;
        this.handlerPc = handlerPc;
        this.catchTypeIndex = catchTypeIndex;
        this.constantPool = constantPool;
    }

    public final void resolve() {
        // Per the class-file format, index 0 marks a handler for every exception, recorded here as
        // finally. Any other index must name a class entry in the pool.
        if (catchTypeIndex == 0) {
            catchTypeName = new String("finally");
        }
        else {
            catchTypeName = constantPool.getClassInfo(catchTypeIndex).getName();
        }
    }
}
