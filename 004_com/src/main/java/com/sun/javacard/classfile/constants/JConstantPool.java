package com.sun.javacard.classfile.constants;

import com.sun.javacard.converter.PrecheckException;
import com.sun.javacard.converter.util.Notifier;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A class to maintain information about the constant pool of a
 * class file.
 *
 * This class keeps references to the individual constants that
 * make up a constant pool and provides access methods.
 */
public class JConstantPool {
	/* instance variables */

	private JConstant [] constants;

	/**
	 * size is the class file's constant_pool_count. Slot 0 and the slot after each long or double
	 * are never filled and stay null.
	 */
	public JConstantPool(int size) {
		constants = new JConstant[size];
	}

	public JConstant[] getConstants() {
		return constants;
	}

	/**
	 * There is no bounds check. An index outside 0 to size-1 throws
	 * ArrayIndexOutOfBoundsException, and an unused slot returns null.
	 */
	public JConstant getAt(int index) {
		return constants[index];
	}

    /**
     * Rejects the class if any class constant in its pool names java/lang/AssertionError. The
     * class name is reported in dotted form, then PrecheckException is thrown.
     */
    public void checkCP( String class_name )
        throws PrecheckException
    {
    	for (int i = 0; i < constants.length; i++) {
    		JConstant jcon = constants[i];
    		if ( jcon instanceof JConstantClass ) {
    			String value =  ( (JConstantClass) jcon ).getClassName();
    	        if ( "java/lang/AssertionError".equals( value ) ) {
    	            Object[] args = { class_name.replace( '/', '.' ) };
    	            Notifier.error( "subset.64", args );
    	            throw new PrecheckException();
    	        }
    		}
    	}
    }

    /**
     * Given an index, this method looks up this entry
     * in the CP.  If the entry is a UTF8 constant, then
     * this method returns it, otherwise it returns null.
     */
    public JConstantUtf8 getConstantUtf8(int index) {
        // This and the other typed getters return null both for a constant of another kind and for
        // an empty slot. A caller that dereferences the result at once throws
        // NullPointerException.
        JConstant constant = getAt(index);
        if (constant instanceof JConstantUtf8)
            return (JConstantUtf8) constant;
        return null;
    }

	/**
	 * Given an index, this method looks up this entry in the CP. If the entry is
	 * an Integer constant, then this method returns it, otherwise it returns
	 * null.
	 */
    public JConstantInteger getConstantInteger(int index) {
        JConstant constant = getAt(index);
        if (constant instanceof JConstantInteger)
            return (JConstantInteger) constant;
        return null;
    }

	/**
	 * Given an index, this method looks up this entry in the CP. If the entry is
	 * a Float constant, then this method returns it, otherwise it returns null.
	 */
    public JConstantFloat getConstantFloat(int index) {
        JConstant constant = getAt(index);
        if (constant instanceof JConstantFloat)
            return (JConstantFloat) constant;
        return null;
    }

	/**
	 * Given an index, this method looks up this entry in the CP. If the entry is
	 * a Long constant, then this method returns it, otherwise it returns null.
	 */
    public JConstantLong getConstantLong(int index) {
        JConstant constant = getAt(index);
        if (constant instanceof JConstantLong)
            return (JConstantLong) constant;
        return null;
    }

	/**
	 * Given an index, this method looks up this entry in the CP. If the entry is
	 * a Double constant, then this method returns it, otherwise it returns null.
	 */
    public JConstantDouble getConstantDouble(int index) {
        JConstant constant = getAt(index);
        if (constant instanceof JConstantDouble)
            return (JConstantDouble) constant;
        return null;
    }

	/**
	 * Given an index, this method looks up this entry in the CP. If the entry is
	 * a Class constant, then this method returns it, otherwise it returns null.
	 */
    public JConstantClass getConstantClass(int index) {
        JConstant constant = getAt(index);
        if (constant instanceof JConstantClass)
            return (JConstantClass) constant;
        return null;
    }

	/**
	 * Given an index, this method looks up this entry in the CP. If the entry is
	 * a String constant, then this method returns it, otherwise it returns null.
	 */
    public JConstantString getConstantString(int index) {
        JConstant constant = getAt(index);
        if (constant instanceof JConstantString)
            return (JConstantString) constant;
        return null;
    }

	/**
	 * Given an index, this method looks up this entry in the CP. If the entry is
	 * a FieldRef constant, then this method returns it, otherwise it returns
	 * null.
	 */
    public JConstantFieldRef getConstantFieldRef(int index) {
        JConstant constant = getAt(index);
        if (constant instanceof JConstantFieldRef)
            return (JConstantFieldRef) constant;
        return null;
    }

	/**
	 * Given an index, this method looks up this entry in the CP. If the entry is
	 * a MethodRef constant, then this method returns it, otherwise it returns
	 * null.
	 */
    public JConstantMethodRef getConstantMethodRef(int index) {
        JConstant constant = getAt(index);
        if (constant instanceof JConstantMethodRef)
            return (JConstantMethodRef) constant;
        return null;
    }

	/**
	 * Given an index, this method looks up this entry in the CP. If the entry is
	 * a InterfaceMethodRef constant, then this method returns it, otherwise it
	 * returns null.
	 */
    public JConstantInterfaceMethodRef getConstantInterfaceMethodRef(int index) {
        JConstant constant = getAt(index);
        if (constant instanceof JConstantInterfaceMethodRef)
            return (JConstantInterfaceMethodRef) constant;
        return null;
    }

	/**
	 * Given an index, this method looks up this entry in the CP. If the entry is
	 * a NameAndType constant, then this method returns it, otherwise it returns
	 * null.
	 */
    public JConstantNameAndType getConstantNameAndType(int index) {
        JConstant constant = getAt(index);
        if (constant instanceof JConstantNameAndType)
            return (JConstantNameAndType) constant;
        return null;
    }

	/* miscellaneous methods */

	/**
	 * Parse this constant pool from the given data input stream. The
	 * constant_pool_count must be parsed before calling this method, since we
	 * need that value at this point to determine the number of constants to
	 * parse.
	 * @param dis the input stream to parse from.
	 * @throws IOException
	 * @throws PrecheckException if a parsed constant has an unsupported type.
	 */
	public void parse(DataInputStream dis)
	throws IOException, PrecheckException {
        int i;
		int tag;

		// 0 is not a valid value for constants. Therefore, we skip that
		// entry in our loop.
		for (i = 1; i < constants.length; i++) {
			// An unsupported tag makes create throw. The rest of the array stays null, and the
			// stream is left in the middle of the pool.
			tag = dis.readUnsignedByte();
			constants[i] = JConstant.create(tag, this);
			constants[i].parse(dis);

			/* if the constant is a double or long, then we must double count it */
			if (tag == JConstant.CONSTANT_DOUBLE
					|| tag == JConstant.CONSTANT_LONG) {
				// A long or double uses two indices. Skipping one leaves the next slot null; for
				// example, a long at 5 puts the next constant at 7. If the last entry is wide, i
				// passes the length and the loop simply ends.
				i++;
			}
		}
	}

	/**
	 * Resolve the constant pool so that the references to code and data
	 * points to valid entities.
	 */
	public void resolve() {
		for (int i = 1; i < constants.length; i++) {
			// The null check skips the empty second slots of longs and doubles, and any slots left
			// unfilled.
			if (constants[i] != null)
				constants[i].resolve();
		}
	}
}
