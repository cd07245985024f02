/*
 * Builds the reference location component: two lists of one-byte distances that locate byte-index
 * and byte2-index operands, serialized after the base component bytes. countByteOffsets walks the
 * exception handler tables and computeIndexOffsets walks method headers and code items. Both
 * advance the static offset counters, which the constructor resets to 1, so classes must be fed in
 * the order their bytes are laid out. A distance of 255 or more becomes a run of 255 entries
 * followed by the remainder.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.util.CardUtils;
import com.sun.javacard.jcasm.CodeItem;
import com.sun.javacard.jcasm.ClassInfo;
import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.Formatter;
import com.sun.javacard.jcasm.MethodInfo;
import com.sun.javacard.jcasm.ExceptionTable;
import com.sun.javacard.jcasm.ExceptionEntry;
import com.sun.javacard.jcasm.Operand;
import com.sun.javacard.jcasm.OperandList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Vector;

/*
 * Reference location component: offsets to the byte and byte2 indices
 * in the method code.
 */

public final class ReferenceLocationComponent extends Component {

    /**
     * Distances in the range 0..255, each measured from the previously recorded location;
     * byte2Indices holds the same for byte2 operands.
     */
    private Vector byteIndices = new Vector();
    private Vector byte2Indices = new Vector();
    /**
     * Being static, these counters are shared by all instances, and each construction resets them.
     * They carry the distance since the last recorded location across methods, classes and calls.
     */
    private static int byteOffset;
    private static int byte2Offset;

    public ReferenceLocationComponent(CapPackage pkg) {
	super(pkg);
	byteOffset = 1;
	byte2Offset = 1;
    }

    /**
     * Rejects anything outside 0..255 with IllegalArgumentException, because each entry is written
     * as a single byte.
     */
    private void addByteIndex(int i) {
	if (i < 0 || i > 255) {
	    throw new IllegalArgumentException();
	}
	byteIndices.addElement(new Integer(i));
    }

    private void addByte2Index(int i) {
	if (i < 0 || i > 255) {
	    throw new IllegalArgumentException();
	}
	byte2Indices.addElement(new Integer(i));
    }

    @Override
    public final int getDataSize() {
	// 4 covers the two u2 counts, plus one byte per entry in each list.
	return 4 + byteIndices.size() + byte2Indices.size();
    }

    @Override
    public final byte[] toBytes() {
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(bos);

	try {
	    // The base class bytes come first, followed by a count and the entries for each list.
	    byte[] bytes = super.toBytes();
	    dos.write(bytes, 0, bytes.length);

	    dos.writeShort(byteIndices.size());
	    for (Enumeration e = byteIndices.elements(); e.hasMoreElements() ; ) {
		dos.writeByte(((Integer) e.nextElement()).intValue());
	    }

	    dos.writeShort(byte2Indices.size());
	    for (Enumeration e = byte2Indices.elements(); e.hasMoreElements() ; ) {
		dos.writeByte(((Integer) e.nextElement()).intValue());
	    }
	    dos.flush();

	} catch (IOException ioe) {
	    // A write failure returns null instead of throwing.
	    return null;
	}

	// Checks that the declared total size matches the bytes actually written.
	CardUtils.check(getTotalSize() == bos.size(), "size() != bos.size()");

	return bos.toByteArray();
    }

    /**
     * Interfaces are skipped. A handler with a nonzero catch type records a byte2 location 6 bytes
     * into its entry, then the counter is set to 2, the bytes left in that entry. Example:
     * starting at 1, two such handlers record 7 and then 8.
     */
    public final void countByteOffsets(ClassInfo ci) {

	if (Modifier.isInterface(ci.getModifiers())) {
	    return;
	}

	for (Enumeration e = ci.getMethods(); e.hasMoreElements() ; ) {

	    MethodInfo mi = (MethodInfo) e.nextElement();

	    ExceptionTable et = mi.getAttributes();
	    if (et == null) {
		continue;
	    }

	    // each handler entry takes 8 bytes; its catch type sits at offset 6
	    for (Enumeration e2 = et.getHandlers(); e2.hasMoreElements() ; ) {

		ExceptionEntry ee = (ExceptionEntry) e2.nextElement();

		if (ee.getCatchType() != 0) {
		    byte2Offset += 6;
		    // offsets of 255 or more are written as runs of 255
		    if (byte2Offset >= 255) {
			// Example: 600 gives runs = 2 and remainder 90, so the list gets 255, 255, 90.
			int runs = byte2Offset / 255;
			byte2Offset %= 255;
			for (int k = 0; k < runs; k++) {
			    addByte2Index(255);
			}
		    }
		    addByte2Index(byte2Offset);
		    byte2Offset = 2; // next one goes here
		} else {
		    // A zero catch type holds no reference, so the whole 8-byte entry is simply skipped
		    // over.
		    byte2Offset += 8;
		}

		// byteOffset advances past every handler, since handlers hold no byte indices.
		byteOffset += 8;
	    }
	}

    }

    /**
     * Interfaces are skipped. The same methods are walked twice, once per counter, so each counter
     * tracks only its own operand kind.
     */
    public final void computeIndexOffsets(ClassInfo ci) {

	if (Modifier.isInterface(ci.getModifiers())) {
	    return;
	}

	for (Enumeration e = ci.getMethods(); e.hasMoreElements() ; ) {

	    MethodInfo mi = (MethodInfo) e.nextElement();
	    // The method header bytes precede the code items.
	    byteOffset += mi.getHeader().length;
	    for (Enumeration e2 = mi.getCodeItems(); e2.hasMoreElements() ; ) {
		CodeItem ci2 = (CodeItem) e2.nextElement();
		OperandList operands = ci2.getOperands();
		byteOffset++; // for opcode
		for (Enumeration e3 = operands.elements(); e3.hasMoreElements() ; ) {
		    Operand op = (Operand) e3.nextElement();
		    switch (op.getOpcode()) {
			case 0x07: // operand holding a byte index

			    // offsets of 255 or more are written as runs of 255
			    if (byteOffset >= 255) {
				// Example: 300 gives one 255 entry, then 45 is recorded.
				int runs = byteOffset / 255;
				byteOffset %= 255;
				for (int k = 0; k < runs; k++) {
				    addByteIndex(255);
				}
			    }

			    addByteIndex(byteOffset);
			    byteOffset = op.getLength(); // later offsets count from this operand
			    break;
			default:
			    // Any other operand only moves the counter forward by its length.
			    byteOffset += op.getLength();
		    }
		}
	    }
	}

	// do again for byte2Offset

	for (Enumeration e = ci.getMethods(); e.hasMoreElements() ; ) {

	    // Same walk as above, now locating 0x08 operands with byte2Offset.
	    MethodInfo mi = (MethodInfo) e.nextElement();
	    byte2Offset += mi.getHeader().length;
	    for (Enumeration e2 = mi.getCodeItems(); e2.hasMoreElements() ; ) {
		CodeItem ci2 = (CodeItem) e2.nextElement();
		OperandList operands = ci2.getOperands();
		byte2Offset++; // for opcode
		for (Enumeration e3 = operands.elements(); e3.hasMoreElements() ; ) {
		    Operand op = (Operand) e3.nextElement();
		    switch (op.getOpcode()) {

			case 0x08: // operand holding a byte2 index

			    // offsets of 255 or more are written as runs of 255
			    if (byte2Offset >= 255) {
				int runs = byte2Offset / 255;
				byte2Offset %= 255;
				for (int k = 0; k < runs; k++) {
				    addByte2Index(255);
				}
			    }

			    addByte2Index(byte2Offset);
			    byte2Offset = op.getLength(); // later offsets count from this operand
			    break;
			default:
			    byte2Offset += op.getLength();
		    }
		}
	    }
	}
    }

    @Override
    public final String toString() {

	// Prints the base description and then both lists as hex bytes, 16 per line.
	StringBuffer sb = new StringBuffer();
	sb.append(super.toString());

	int counter = 0;
	sb.append("byte index count: " + byteIndices.size() + Formatter.lineSeparator);

	sb.append("// Offsets to Byte Indices[]: " + Formatter.lineSeparator);

	for (Enumeration e = byteIndices.elements(); e.hasMoreElements() ; ) {
	    Integer i = (Integer) e.nextElement();
	    sb.append(" " + Formatter.formatByte((byte) i.intValue()));
	    if (++counter % 16 == 0) {
		sb.append(Formatter.lineSeparator);
	    }
	}

	// Ends a partial last row. A count that is a multiple of 16, zero included, needs no extra
	// newline.
	if ((counter % 16) != 0) {
	    sb.append(Formatter.lineSeparator);
	}

	counter = 0;
	sb.append("byte2 index count: " + byte2Indices.size() + Formatter.lineSeparator);
	sb.append("// Offsets to Byte2 Indices[]: " + Formatter.lineSeparator);

	for (Enumeration e = byte2Indices.elements(); e.hasMoreElements() ; ) {
	    Integer i = (Integer) e.nextElement();
	    sb.append(" " + Formatter.formatByte((byte) i.intValue()));
	    if (++counter % 16 == 0) {
		sb.append(Formatter.lineSeparator);
	    }
	}

	if ((counter % 16) != 0) {
	    sb.append(Formatter.lineSeparator);
	}

	return sb.toString();
    }
}
