package com.sun.javacard.jcasm;

import com.sun.javacard.util.CardUtils;
import com.sun.javacard.jcasm.mask.MaskRegistry;
import java.util.Hashtable;

/** 
 * This class represents an exception table entry of a method.
 *
 */
public final class ExceptionEntry {
    private MethodInfo method; 
    private String startLabel, endLabel, handlerLabel;
    private Operand catchType;
    /**
     * Pcs are relative to the method code; the getters and encoders add the base offset.
     */
    private int startPc; private int endPc; private int handlerPc;
    protected boolean outermost;

    ExceptionEntry(MethodInfo method,
                   String startLabel, Operand startPc,
                   String endLabel,   Operand endPc,
                   String handlerLabel, Operand handlerPc,
                   Operand catchType) {
        this.method = method;
        // Labels are lowercased, so symbol table keys must be lowercase too. A null label stays
        // null, so resolveLabels keeps the pc taken from the operand.
        this.startLabel = startLabel == null ? null : startLabel.toLowerCase();
        // A null operand leaves the pc at 0 until resolveLabels sets it.
        if ( startPc != null ) this.startPc = startPc.getValue();

        this.endLabel = endLabel == null ? null : endLabel.toLowerCase();
        if ( endPc != null )  this.endPc = endPc.getValue();

        this.handlerLabel = handlerLabel == null ? null : handlerLabel.toLowerCase();
        if ( handlerPc != null )  this.handlerPc = handlerPc.getValue();

        this.catchType = catchType;
    }
  
    public final int getStartPc() {
        return startPc + getBaseOffset();
    }

    /**
     * The length does not depend on the base offset, since both pcs share it.
     */
    public final int getLength() {
        return endPc - startPc;
    }

    public final int getHandlerPc() {
        return handlerPc + getBaseOffset();
    }

    public final int getCatchType() {
        // Default catch type: 0 when CardUtils.qi is 1, otherwise 65535.
        int catchTypeInt = CardUtils.qi == 1 ? 0 : 65535;

        // Only operand type 8 names a class; any other type keeps the default.
        if ( catchType.getType() != 8) {
            // keep the default value

        } else if ( CardUtils.qi == 1 || (catchType.getConstantInfo()).isResolved() == false  ) {
            // use whatever index is
            catchTypeInt = catchType.getValue();

        } else {
            ClassInfo actual = ((ClassInfo) catchType.getConstantInfo().getResolved());

            // A class from the mask package uses its relocated offset; any other class uses its
            // index in the mask registry.
            if ( actual.getPackage().equals(MaskRegistry.getPackage()) ) {
                catchTypeInt = actual.getRelocatedOffset();
            } else {
                MaskRegistry maskdb = MaskRegistry.getInstance();
                catchTypeInt = maskdb.indexOf(actual);
            }            
        }
        return catchTypeInt;
    }

    public final boolean isOutermost() {
        return this.outermost;
    }

    /**
     * Symbol table labels replace the pcs taken from the operands. A missing label is reported and
     * its pc becomes 0.
     */
    public final void resolveLabels(Hashtable symbolTable) {
        CardUtils.check(symbolTable != null, "symbolTable != null");

        if ( startLabel != null ) this.startPc   = lookupLabel(symbolTable, startLabel);
        if ( endLabel != null )   this.endPc     = lookupLabel(symbolTable, endLabel);
        if ( handlerLabel != null ) this.handlerPc = lookupLabel(symbolTable, handlerLabel);

        // make sure endPC is not less then startPC
        if ( endPc < startPc ) {
            Formatter.report( "exceptiontable.1",
                          new Object[] { method.getName() });
        }
    }

    /**
     * Returns 0 after reporting, so processing can continue and further errors can be collected.
     */
    private int lookupLabel(Hashtable table, String label) {
        Integer value = (Integer) table.get(label);
        if ( value == null ) {
            Formatter.report( "exceptiontable.0",
                          new Object[] { label, method.getName() });
            return 0;
        }
        return value.intValue();
    }

    /**
     * Returns the 8-byte binary representation of this entry: start,
     * length with the outermost flag, handler and catch type.
     *
     * @return  the binary representation of an exception table entry
     */
    public final byte[] toBytes() {
        byte[] bytes = new byte[8];
        
        int length = (endPc - startPc);
        
        bytes[0] = (byte) ((startPc + getBaseOffset()) >> 8);
        bytes[1] = (byte) (startPc + getBaseOffset());
        // Bit 15 of the length is the outermost flag, so the length must stay below 0x8000. For
        // example, length 0x10 with the flag set encodes as 80 10.
        bytes[2] = (byte) (length  >> 8 | (outermost ? 0x80 : 0));
        bytes[3] = (byte) (length);
        bytes[4] = (byte) ((handlerPc + getBaseOffset()) >> 8);
        bytes[5] = (byte) (handlerPc + getBaseOffset());
        
        // The raw operand value, used when qi is 1 or when a class operand is unresolved.
        int catchTypeInt = catchType.getValue();
        
        if ( CardUtils.qi == 1 ) {
            bytes[6] = (byte) (catchTypeInt >> 8);
            bytes[7] = (byte) (catchTypeInt);
            return bytes;
        }
        // leave the catch type bytes zero for non-class operands
        if ( catchType.getType() != 8)
            return bytes;
        
        // catchType is a type name
        ConstantInfo catchTypeInfo  = catchType.getConstantInfo();    
        if ( catchTypeInfo.isResolved() == true ) {
            ClassInfo e = (ClassInfo) catchTypeInfo.getResolved();
            catchTypeInt = e.getRelocatedOffset();
        }
        
        bytes[6] = (byte) (catchTypeInt >> 8);
        bytes[7] = (byte) (catchTypeInt);
        
        return bytes;
    }

    // Returns the base offset for this entry: the method header length,
    // plus the method's relocated offset if it has been relocated.
    private int getBaseOffset() {
        // Handler pcs count from the start of the method header, so the header length is always
        // added. The relocated offset is added only once the method has been relocated.
        int offset = method.getHeader().length;
        if (method.isRelocated()) {
            offset += method.getRelocatedOffset();
        }
        return offset;
    }

    /**
     * Returns a string representation for this exception table entry.
     * 
     * @return  the string representation of an exception table entry
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        
        // Compute length with flags 
        int length = (endPc - startPc );
        // Sets the same outermost flag bit that toBytes encodes.
        length |= outermost ? 32768 : 0;

        buffer.append(Formatter.formatShort((short) (startPc + getBaseOffset())) + " ");
        buffer.append(Formatter.formatShort((short) (length)) + " ");
        buffer.append(Formatter.formatShort((short) (handlerPc + getBaseOffset())) + " ");

        if ( this.catchType.getType() != 8 ) {
            buffer.append(Formatter.formatShort((short) 0));
        } else {
            ConstantInfo c = this.catchType.getConstantInfo();
            if (c.isResolved()) {
                ClassInfo t = (ClassInfo) c.getResolved();
                // An unrelocated class prints 0 here, whereas toBytes would ask for its relocated
                // offset.
                if ( t.isRelocated() ) {
                    buffer.append(Formatter.formatShort((short) t.getRelocatedOffset()));
                } else {
                    buffer.append(Formatter.formatShort((short) 0));
                }
            } else {
                buffer.append(Formatter.formatShort((short) this.catchType.getValue()));
            }
        }
        buffer.append(";");

        return buffer.toString();
    }
}
