/*
 * Collects the packages this package imports and serializes them as the import component. It
 * writes a count byte, then for each package its minor version, major version, AID length and AID
 * bytes. Entries keep the order of add() calls, and getImportComponent indexes by that same order.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Aid;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

@SuppressWarnings("PMD")
/**
 * 
 * Class com.sun.javacard.jcasm.cap.ImportComponent
 * 
 * u1 tag; u2 size; u1 count; (package+min+maj (size+aid[size]+min+maj)) list
 */

public class ImportComponent extends Component {

	protected Vector<ImportEntry> importVector = new Vector<ImportEntry>();

	public ImportComponent(JCPackage pkg) {
		super(pkg);
	}
	
	/**
	 * Returns the AID of the idx-th added package. An out-of-range index makes Vector.elementAt
	 * throw.
	 */
	public Aid getImportComponent(int idx) {
	   ImportEntry entry = importVector.elementAt(idx);
	   return entry.aid;
	}

	public void add(PackageIdentifier p) {
		Aid aid = p.getAid();
		int majorVer = p.getMajorVersion();
		int minorVer = p.getMinorVersion();

		// Both versions must fit in one unsigned byte, because each is written with writeByte.
		if (majorVer < 0 || majorVer > 255 || minorVer < 0 || minorVer > 255) {
			throw new IllegalArgumentException();
		}
		// Check the import count
		if (importVector.size() >= 255) {
			// Reached on the 256th add, because the count is written as a single byte and can hold
			// at most 255.
			throw new InternalError();
		}
		importVector.addElement(new ImportEntry(aid, majorVer, minorVer));
	}

	public int dataSize() {
		// Data size=Sigma(ImportEntry) + 1 (for count)
		int s = 1;
		// One byte for the count plus each entry's size. For example, two imports with 5-byte and
		// 7-byte AIDs give 1 + 8 + 10 = 19.
		for (ImportEntry ie : importVector) {
			s += ie.size();
		}
		return s;
	}

	int count() {
		return importVector.size();
	}

	protected byte[] toByteArray() {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			byte[] b = super.toByteArray();
			dos.write(b, 0, b.length);
			dos.writeByte(count());
			for (ImportEntry ie : importVector) {
				b = ie.toByteArray();
				dos.write(b, 0, b.length);
			}
			dos.flush();
		} catch (IOException ioe) {
			return null;
		}
		assert (this.size() == bos.size()) : "size() != bos.size()";

		return bos.toByteArray();
	}

	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append(super.toString());
		s.append("Count: " + importVector.size() + Msg.eol);
		for (ImportEntry ie : importVector) {
			s.append(ie.toString() + Msg.eol);
		}
		return s.toString();
	}

	/**
	 * Static inner class for this component
	 */
	static class ImportEntry {
		public Aid aid;

		private int major, minor;

		ImportEntry(Aid a, int m, int min) {
			this.aid = a;
			this.major = m;
			this.minor = min;
		}

		int size() {
			// Three single-byte fields (minor, major, AID length) plus the AID bytes themselves.
			return aid.getSize() + 3;
		}

		byte[] toByteArray() {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			try {
				// Minor is written before major, the same order toString uses.
				dos.writeByte(minor);
				dos.writeByte(major);
				dos.writeByte(aid.getSize());
				byte[] b = aid.toByteArray();
				dos.write(b, 0, b.length);
				dos.flush();

			} catch (IOException ioe) {
				return null;
			}

			assert (this.size() == bos.size()) : "size() != bos.size()";

			return bos.toByteArray();
		}

		public String toString() {
			StringBuffer s = new StringBuffer();

			s.append("minor_version: " + minor + ", " + "major_version: "
					+ major + ", " + "AID_length: " + aid.getSize());
			s.append(", " + "AID: " + aid.toString());

			return s.toString();
		}
	}
}
