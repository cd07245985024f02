package com.sun.javacard.classfile.constants;

import com.sun.javacard.converter.PrecheckException;
import com.sun.javacard.converter.util.Notifier;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Abstract base class for class file constant pool constants.
 */
public abstract class JConstant {

	/* constants for entries in the constant pool */

	public static final int CONSTANT_UTF8 = 1;
	/**
	 * These values are the tag bytes of the class file format. Tags 2, 13 and 14 are not listed
	 * and fall to the default case in create.
	 */
	public static final int CONSTANT_INTEGER = 3;
	public static final int CONSTANT_FLOAT = 4;
	public static final int CONSTANT_LONG = 5;
	public static final int CONSTANT_DOUBLE = 6;
	public static final int CONSTANT_CLASS = 7;
	public static final int CONSTANT_STRING = 8;
	public static final int CONSTANT_FIELDREF = 9;
	public static final int CONSTANT_METHODREF = 10;
	public static final int CONSTANT_INTERFACE_METHODREF = 11;
	public static final int CONSTANT_NAME_AND_TYPE = 12;
	public static final int CONSTANT_METHOD_HANDLE = 15;
	public static final int CONSTANT_METHOD_TYPE = 16;
	public static final int CONSTANT_DYNAMIC = 17;
	public static final int CONSTANT_INVOKE_DYNAMIC = 18;
	public static final int CONSTANT_MODULE = 19;
	public static final int CONSTANT_PACKAGE = 20;

	/**
	 * A reference to the constant pool to which this object belongs.
	 */
	protected JConstantPool cp;

	public JConstant(JConstantPool cp) {
		this.cp = cp;
	}

	/**
	 * Has this constant been resolved?
	 */
	protected boolean resolved = false; // true if this constant is resolved.

	/**
	 * Create a new constant for a given tag. The constant pool holding the
	 * constant to be created must be supplied, since new subclasses instances
	 * might have a reference to it.
	 * @param tag the tag for which the constant should be created.
	 * @param cp the constant pool containing the new constant.
	 * @return a constant for the given tag.
	 */
	public static final JConstant create(int tag, JConstantPool cp)

	throws PrecheckException {
		// Only the first eleven kinds get objects. The newer kinds are each reported through
		// Notifier with their own message. Any unlisted tag is reported with its number. Both
		// paths throw PrecheckException, which ends parsing of the pool.
		switch (tag) {
		case CONSTANT_UTF8:
			return (new JConstantUtf8(cp));
		case CONSTANT_INTEGER:
			return (new JConstantInteger(cp));
		case CONSTANT_FLOAT:
			return (new JConstantFloat(cp));
		case CONSTANT_LONG:
			return (new JConstantLong(cp)); // longs take up two slots
		case CONSTANT_DOUBLE:
			return (new JConstantDouble(cp)); // so do doubles
		case CONSTANT_CLASS:
			return (new JConstantClass(cp));
		case CONSTANT_STRING:
			return (new JConstantString(cp));
		case CONSTANT_FIELDREF:
			return (new JConstantFieldRef(cp));
		case CONSTANT_METHODREF:
			return (new JConstantMethodRef(cp));
		case CONSTANT_INTERFACE_METHODREF:
			return (new JConstantInterfaceMethodRef(cp));
		case CONSTANT_NAME_AND_TYPE:
			return (new JConstantNameAndType(cp));
		case CONSTANT_METHOD_HANDLE:
			Notifier.error("subset.72");
			throw new PrecheckException();
		case CONSTANT_METHOD_TYPE:
			Notifier.error("subset.73");
			throw new PrecheckException();
		case CONSTANT_DYNAMIC:
			Notifier.error("subset.71");
			throw new PrecheckException();
		case CONSTANT_INVOKE_DYNAMIC:
			Notifier.error("subset.68");
			throw new PrecheckException();
		case CONSTANT_MODULE:
			Notifier.error("subset.70");
			throw new PrecheckException();
		case CONSTANT_PACKAGE:
			Notifier.error("subset.69");
			throw new PrecheckException();
		default: {
			Notifier.error("subset.74", Integer.toString(tag));
			throw new PrecheckException();
		}
		}
	}

	/**
	 * The base implementation only sets the flag.
	 */
	public void resolve() {
		resolved = true;
	}

	/**
	 * Parse a constant object from the class file.
	 * @param in The DataInputStream to parse from.
	 * @throws IOException
	 */
	public abstract void parse(DataInputStream in) throws IOException;

	/**
	 * By default this writes nothing.
	 */
	public void dump( PrintWriter w ) {}

}
