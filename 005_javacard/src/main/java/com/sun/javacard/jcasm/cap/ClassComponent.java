package com.sun.javacard.jcasm.cap;

import com.sun.javacard.util.CardUtils;
import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.ClassInfo;
import com.sun.javacard.jcasm.ClassVector;
import com.sun.javacard.jcasm.ComponentTable;
import com.sun.javacard.jcasm.Formatter;
import com.sun.javacard.jcasm.MemberInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Map;

/**
 * This class represents the Java Card Class Component.
 * 
 */

public final class ClassComponent extends Component {
	private ClassVector classes = new ClassVector();

	/**
	 * Creates the Class Component for the given package.
	 */
	public ClassComponent(CapPackage p) {
		super(p);
	}

	final void addClass(ClassInfo ci) {
		this.classes.addElement(ci);
	}

	/**
	 * Assigns offsets to the classes and to the instance fields of each
	 * class.
	 */
	final void assignOffsets() {

		int offset = 0;

		// If writing a finished Cap File, the constant pool precedes the
		// classes in this component.
		if (this.getContext().isFinished()) {
			offset = 0;

			this.classes.prepare();

			for (Enumeration e = classes.elements(); e.hasMoreElements();) {
				ClassInfo ci = (ClassInfo) e.nextElement();
				ci.setOffset(offset);
				offset += ci.getSize();
			}

			ComponentTable pool = this.getContext().getConstantPool();
			offset = pool.getSize() + 2;
		}

		// prepare runs before offsets are read so sizes reflect the final layout.
		this.classes.prepare();

		for (Enumeration e = classes.elements(); e.hasMoreElements();) {
			ClassInfo ci = (ClassInfo) e.nextElement();
			ci.setOffset(offset);
			offset += ci.getSize();

			int funcOffset = 0;

			for (Enumeration<MemberInfo> fields = ci.enumerateMembers(); fields
					.hasMoreElements();) {
				MemberInfo fi = fields.nextElement();

				if (Modifier.isStatic(fi.getModifiers())) {
					continue;
				}

				fi.setOffset(funcOffset);
				// Each instance field takes at least 2 bytes; e.g. a byte field then an int field
				// get offsets 0 and 2.
				funcOffset += Math.max(2, fi.getValueSize());
			}
		}
	}

	/**
	 * Calculate and Returns the size of this Jar Entry
	 */
	@Override
	public final int getDataSize() {
		int size = 0;

		for (Enumeration e = classes.elements(); e.hasMoreElements();) {
			ClassInfo ci = (ClassInfo) e.nextElement();
			size += ci.getSize();
		}

		// If Writing a finished Cap File, the constant pool is
		// also a part of the Class Component.
		if (this.getContext().isFinished()) {
			ComponentTable pool = this.getContext().getConstantPool();
			// The cast truncates a pool size above 32767 to a negative short before adding.
			size += (short) pool.getSize() + 2;
		}

		return size;
	}

	/**
	 * Convert the component to its binary form. Including header.
	 */
	@Override
	protected final byte[] toBytes() {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream os = new DataOutputStream(bos);

		try {
			byte[] bytes = super.toBytes();
			os.write(bytes, 0, bytes.length);

			// If Writing a finished Cap File, the constant pool is
			// also a part of the Class Component.
			if (this.getContext().isFinished()) {
				// The pool is rebuilt before writing so its entries match the count written just
				// after.
				this.getContext().invalidateConstantPool();
				ComponentTable pool = this.getContext().getConstantPool();
				os.writeShort((short) pool.getSize());
				for (int i = 0; i < pool.entries.size(); i++) {
					PoolEntry entry = (PoolEntry) pool.entries.elementAt(i);
					os.write(entry.getBytes());
				}
			}

			for (final Enumeration e = classes.elements(); e.hasMoreElements();) {
				ClassInfo ci = (ClassInfo) e.nextElement();
				bytes = ci.toBytes();
				os.write(bytes, 0, bytes.length);
			}
			os.flush();
		} catch (IOException e) {
			return null;
		}
		// Any mismatch between getDataSize and the bytes actually written is treated as an
		// internal error.
		CardUtils.check(getTotalSize() == bos.size(), "size() != bos.size()");

		return bos.toByteArray();
	}

	/**
	 * Returns the string representation of this file for debugging purposes.
	 */
	@Override
	public final String toString() {
		final StringBuffer s = new StringBuffer();
		s.append(super.toString());

		for (final Enumeration e = classes.elements(); e.hasMoreElements();) {
			final ClassInfo ci = (ClassInfo) e.nextElement();
			final byte[] b = ci.toBytes();
			s.append("Class: " + Formatter.toHex(b) + Formatter.NEWLINE);
		}
		return s.toString();
	}

	/**
	 * Records the offset of each class within this component, keyed by the
	 * class name.
	 * 
	 * @param entries the map receiving the offsets
	 */
	protected final void registerOffsets(Map entries) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bos);
		try {
			if (this.getContext().isFinished()) {
				this.getContext().invalidateConstantPool();
				ComponentTable pool = this.getContext().getConstantPool();
				os.writeShort((short) pool.getSize());
				for (int i = 0; i < pool.entries.size(); i++) {
					PoolEntry entry = (PoolEntry) pool.entries.elementAt(i);
					os.write(entry.getBytes());
				}
			}
			for (Enumeration e = classes.elements(); e.hasMoreElements();) {
				ClassInfo ci = (ClassInfo) e.nextElement();
				byte[] buffer = ci.toBytes();
				// Offsets are measured from the start of the data, after the pool in the finished
				// layout but without the 3-byte component header.
				entries.put(ci.getName(), new Integer(os.size()));
				os.write(buffer, 0, buffer.length);
			}
		} catch (IOException ioe) {
		}
	}
}
