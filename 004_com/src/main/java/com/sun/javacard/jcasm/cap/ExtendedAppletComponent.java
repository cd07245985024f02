package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Aid;
import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * <p>Applet component contains all of the applets that need
 * to be installed.</p>
 *
 * <p>An applet component contains:</p>
 *
 * <ul>
 * <li>the component header</li>
 * <li><b>count, u1: </b> - number of applets represented in this applet component</li>
 * </ul>
 *
 * <p>For each applet:</p>
 *
 * <ul>
 * <li><b>AID_length, u1: </b> - length of the AID byte sequence in bytes (k)</li>
 * <li><b>AID_bytes, u1[k]: </b> - the AID byte sequence</li>
 * <li><b>install_method_index, u1: </b> - index of the install method within its block</li>
 * <li><b>install_method_offset, u2: </b> - Offset to the install method within that block</li>
 * </ul>
 *
 *
 */
public class ExtendedAppletComponent extends ExtendedComponent
{
	/**
	 * List of Applet object.
	 */
	protected Vector<AppletEntry> appletVector;

	/**
	 * Initializes a new applet component object for multiple CAPs handled as one CAP.
	 * 
	 * @param ps
	 *            the set of packages of all the CAP components
	 */
	ExtendedAppletComponent(JCPackage[] ps)
	{
		super(ps);
		appletVector = new Vector<AppletEntry>();
	}

	/**
	 * Add an applet to the list of applets.
	 * 
	 * @param a
	 *            applet to add to the list.
	 */
	void add(AppletDeclarator a)
	{
		// The install method is resolved twice, once for its block index and once for its
		// relocation address.
		appletVector.addElement(new AppletEntry(a.getAid(), a.resolve().getBlockIndex(), a.resolve().getRelocAddr()));
	}

	/**
	 * Gets the total size of this component.
	 * 
	 * @return the total size of this component.
	 */
	public int size()
	{
		// A component with no applets takes zero bytes, header included, so it can be left out
		// entirely.
		if (count() == 0)
			return 0;

		return super.size();
	}

	/**
	 * Gets the total size of data in this component.
	 * 
	 * @return the total size of data in this component.
	 */
	public int dataSize()
	{
		if (count() == 0)
			return 0;

		// Starts at 1 for the count byte, then adds each entry's own size.
		int size = 1; // The byte that specifies the count;
		Object v;
		for (AppletEntry ae : appletVector)
		{
			v = ae;
			AppletEntry ate = (AppletEntry) v;
			size += ate.getSize();
		}
		return size;
	}

	/**
	 * Returns the number of applets in this component.
	 * 
	 * @return number of applets in this component.
	 */
	int count()
	{
		return appletVector.size();
	}

	/**
	 * Writes this component to a byte array.
	 * 
	 * @return this component as a byte array.
	 */
	protected byte[] toByteArray()
	{
		// Mirrors size(): an empty component writes nothing at all, not even a header.
		if (size() == 0)
			return new byte[0];

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			byte[] header = super.toByteArray();
			dos.write(header, 0, header.length);
			// The applet count is a single byte.
			dos.writeByte(appletVector.size());

			Object v;
			for (AppletEntry ae : appletVector)
			{
				v = ae;
				AppletEntry ate = (AppletEntry) v;
				byte[] array = ate.toByteArray();
				dos.write(array, 0, array.length);
			}
			dos.flush();
		} catch (IOException e)
		{
			return new byte[0];
		}

		// Checked only when assertions are enabled.
		assert (size() == bos.size()) : "size() != bos.size()";
		return bos.toByteArray();
	}

	/**
	 * Returns a string representation of this component.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());

		sb.append("Count: " + appletVector.size() + Msg.eol);

		Object v;
		for (AppletEntry ae : appletVector)
		{
			v = ae;
			AppletEntry ate = (AppletEntry) v;
			sb.append(ate.toString() + Msg.eol);
		}

		return sb.toString();
	}

	/**
	 * Internal class contains applet informations.
	 */
	static class AppletEntry
	{
		/**
		 * Applet id.
		 */
		private Aid aid;

		/**
		 * method's index in its block
		 */
		private int index;

		/**
		 * Offset of install method in that method's block
		 */
		private int offset;

		/**
		 * Creates a new applet entry object.
		 * 
		 * @param a
		 *            applet's id.
		 * @param i
		 *            the method's index in its block
		 * @param off
		 *            the install method's offset in that block
		 */
		AppletEntry(Aid a, int i, int off)
		{
			aid = a;
			offset = off;
			index = i;
		}

		/** 
		 * Returns the size of this applet.
		 * 
		 * @return the size of this applet.
		 */
		int getSize()
		{
			// Adds 4 to the AID bytes: one AID length byte, one method index byte and a two-byte
			// offset. A 7-byte AID gives 11.
			return aid.getSize() + 4;
		}

		/**
		 * Writes this object to a byte array.
		 * 
		 * @return this object as a byte array.
		 */
		byte[] toByteArray()
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			try
			{
				// The AID length is written as one byte ahead of the AID bytes, and getSize()
				// counts it.
				dos.writeByte(aid.getSize());
				byte[] array = aid.toByteArray();
				dos.write(array, 0, array.length);
				// Only the low 8 bits of the index and the low 16 bits of the offset are written.
				dos.writeByte(index);
				dos.writeShort(offset);
				dos.flush();
			} catch (IOException e)
			{
				return new byte[0];
			}
			return bos.toByteArray();
		}

		/**
		 * Returns a string representation of this object.
		 * 
		 * @return a string representation of this object.
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();

			sb.append("AID_length: " + aid.getSize());
			sb.append(", AID: " + aid.toString());
			sb.append(", install_method_index: " + index);
			sb.append(", install_method_offset: " + offset);
			return sb.toString();
		}

	}

}
