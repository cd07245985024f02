/*
 * Represents one instruction operand: either a numeric value fixed at construction, or a label
 * name whose value is filled in later. Label operands start with needsFixup set, and methodFixup
 * looks the name up in a table of label addresses; for branch types it turns the address into an
 * offset from the instruction's pc. Constant-pool index operands are tied to an Info by resolve
 * and may be renumbered by reIndex, which can widen a one-byte index to two bytes. The type code
 * decides the encoded width that size returns, and toString uses that width too.
 */
package com.sun.javacard.jcasm;

import java.util.Hashtable;
import java.util.Locale;

public class Operand
{
    /**
     * Type codes. size maps each one to an encoded width of one, two or four bytes, and any other
     * value fails the assertion there.
     */
    public final static int TYPE_BYTE                   = 1;
    public final static int TYPE_UNSIGNED_BYTE          = 2;
    public final static int TYPE_SHORT                  = 3;
    public final static int TYPE_UNSIGNED_SHORT         = 4;
    public final static int TYPE_INTEGER                = 5;
    public final static int TYPE_UNSIGNED_INTEGER       = 6;

    public final static int TYPE_BYTE_CONSTANT_POOL_INDEX = 7;
    public final static int TYPE_CONSTANT_POOL_INDEX      = 8;
    public final static int TYPE_LOCAL_INDEX              = 9;

    public final static int TYPE_BYTE_BRANCH           = 10;
    public final static int TYPE_SHORT_BRANCH          = 11;

    public final static int TYPE_ARRAY                 = 12;

    protected int lineNumber;
    protected int column;
    protected int type;

    protected int intValue;
    protected String stringValue;
    /**
     * Set only by the label constructor. It is cleared only once a branch offset has been
     * computed, so calling methodFixup on a numeric operand, or again on a fixed branch, does
     * nothing.
     */
    private boolean needsFixup;

    protected Info resolvedTo;


    /**
     * A contructor for Operand's.
     * @param value value of Operand
     * @param type of Operand
     */
    public Operand(int value, int type, Token token) {
        this.intValue = value;
        this.type = type;
        if (token != null) {
            this.lineNumber = token.beginLine;
            this.column = token.beginColumn;
        }
    }

    /**
     * A contructor for Operand's.
     * @param data data of Operand
     * @param type of Operand
     */
    public Operand(String data, int type, Token token) {
        // The name is stored lower-cased with a fixed locale, so the result does not depend on the
        // default locale, and the symbol lookup in methodFixup uses this lower-cased form.
        this.stringValue = data.toLowerCase(Locale.US);
        this.type = type;
        if (token != null) {
            this.lineNumber = token.beginLine;
            this.column = token.beginColumn;
        }
        needsFixup = true;
    }

    public int getValue() {
        return intValue;
    }

    public int getType() {
        return type;
    }

    public int getLine () {
        return lineNumber;
    }

    public int getColumn () {
        return column;
    }

    public void resolve(Info info){
        // Null is rejected even with assertions off. The type check below is an assertion and runs
        // only when assertions are enabled.
        if(info == null) throw new NullPointerException();
        assert type == TYPE_CONSTANT_POOL_INDEX ||
            type == TYPE_BYTE_CONSTANT_POOL_INDEX : "type";

        resolvedTo = info;
    }

    public Info resolve(){
        assert resolvedTo != null : "resolvedTo != null" ;
        assert type == TYPE_CONSTANT_POOL_INDEX ||
            type == TYPE_BYTE_CONSTANT_POOL_INDEX : "type";

        return resolvedTo;
    }

    public boolean isResolved() { 
        return resolvedTo != null; 
    }
	
    /**
     * Returns true only when a byte index is widened because its new index has bits set in 0xff00,
     * which means the operand has grown by a byte. For example, a new index of 0x0120 changes the
     * type and returns true, while 0x0020 only updates the value.
     */
    public boolean reIndex() {
        if ( (type == TYPE_CONSTANT_POOL_INDEX ||
              type == TYPE_BYTE_CONSTANT_POOL_INDEX) &&
             resolvedTo != null && resolvedTo.isReindexed()) {

            intValue = resolvedTo.getNewIndex();
            if( ((intValue & 0xff00) != 0) && type == TYPE_BYTE_CONSTANT_POOL_INDEX){
                type = TYPE_CONSTANT_POOL_INDEX;
                return true;
            }
        }
        return false;
    }
    
    protected void methodFixup(Hashtable<String, Integer> symtab, int relPc) {
        if (!needsFixup) {
            return;
        }
        // When the label is missing, an error is reported and the method returns with needsFixup
        // still set and the value unchanged.
        Integer datum = symtab.get(stringValue);
        if (datum == null) {
            Object arguments[] =
            {stringValue,
             lineNumber, 
             column};
            Msg.error("operand.0", arguments);
            return;
        }
        int targetAddr = datum.intValue();
        // Only the branch types are fixed up here, and other types keep needsFixup set.
        switch (type) {
            case TYPE_BYTE_BRANCH:
                // The offset is measured from relPc, the instruction's start. A target of 20 from
                // pc 10 gives 10. A target of 10 from pc 140 gives -130, which is outside the byte
                // range, so the value becomes 0 and an error is reported.
                intValue = targetAddr - relPc;
                if (intValue < -128 || intValue > 127) {
                    intValue = 0;
                    Object arguments[] =
                    {"?",
                     stringValue,
                     lineNumber,
                     column};
                    Msg.error("parser.ByteBranch", arguments);
                    Globals.incrementErrors();
                }
                needsFixup = false;
                break;
            case TYPE_SHORT_BRANCH:
                intValue = targetAddr - relPc;
                if (intValue < -32768 || intValue > 32767) {
                    intValue = 0;
                    Object arguments[] =
                    {"?",
                     stringValue,
                     lineNumber,
                     column};
                    Msg.error("parser.ShortBranch", arguments);
                }
                needsFixup = false;
                break;
            default:
                break;
        }
    }

    public int size() {
        int size = 0;
        switch (type) {
            case TYPE_BYTE:
            case TYPE_UNSIGNED_BYTE:
            case TYPE_BYTE_CONSTANT_POOL_INDEX:
            case TYPE_LOCAL_INDEX:
            case TYPE_BYTE_BRANCH:
            case TYPE_ARRAY:
                size = 1;
                break;
            case TYPE_SHORT:
            case TYPE_UNSIGNED_SHORT:
            case TYPE_CONSTANT_POOL_INDEX:
            case TYPE_SHORT_BRANCH:
                size = 2;
                break;
            case TYPE_INTEGER:
            case TYPE_UNSIGNED_INTEGER:
                size = 4;
                break;
            default:
                assert false : "type";
        }
        return size;
    }

    /**
     * The hex width follows size: a byte operand of -1 prints as 0xff, and a short of 0x12 prints
     * as 0x0012.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        switch (size()) {
            case 1:
                sb.append(Msg.toHexString((byte) intValue));
                break;
            case 2:
                sb.append(Msg.toHexString((short) intValue));
                break;
            case 4:
                sb.append(Msg.toHexString(intValue));
                break;
            default:
                break;
        }
        return sb.toString();
    }
}
