package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.ConstantInfo;
import com.sun.javacard.jcasm.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the Java Card Constant Pool Component.
 * 
 */

public final class ConstantPoolComponent extends Component {
	private Vector entries = new Vector();

	/**
	 * Creates the Constant Pool Component for the given package.
	 */
	public ConstantPoolComponent(CapPackage p) {
		super(p);
	}

	/**
	 * Calculate and Returns the size of this Jar Entry
	 */
	@Override
	public final int getDataSize() {
		// Two bytes hold the entry count and each entry takes 4 bytes; e.g. 3 entries give 14.
		int len = 2;

		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			e.nextElement();
			len += 4;
		}

		return len;
	}

	/**
	 * Convert the component to its byte representation.
	 */
	@Override
	protected final byte[] toBytes() {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream os = new DataOutputStream(bos);

		try {
			byte[] bytes = super.toBytes();
			os.write(bytes, 0, bytes.length);
			os.writeShort(entries.size());

			for (final Enumeration e = entries.elements(); e.hasMoreElements();) {
				ConstantInfo ci = (ConstantInfo) e.nextElement();
				// Every encoding must be 4 bytes or the size in the header will not match the
				// data.
				bytes = ci.encode(this.context);
				os.write(bytes, 0, bytes.length);
			}

			os.flush();
		} catch (IOException e) {
			return null;
		}

		return bos.toByteArray();
	}

	/**
	 * Entries are written in insertion order, so the order of adding fixes their pool indexes.
	 */
	final public void addEntry(ConstantInfo entry) {
		entries.addElement(entry);
	}

	/**
	 * Returns the string representation of the file for debugging purposes.
	 */
	@Override
	public final String toString() {
		final StringBuffer s = new StringBuffer();
		s.append(super.toString());
		s.append("Count: " + entries.size() + Formatter.NEWLINE);
		int i = 0;
		for (final Enumeration e = entries.elements(); e.hasMoreElements();) {
			final ConstantInfo ci = (ConstantInfo) e.nextElement();
			final byte[] b = ci.encode(this.context);
			s.append("ConstantPool" + "[" + i++ + "]: " + Formatter.toHex(b)
					+ Formatter.NEWLINE);
		}
		return s.toString();
	}
}
