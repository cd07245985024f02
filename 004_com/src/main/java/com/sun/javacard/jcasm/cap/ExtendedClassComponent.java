/*
 * Lays out and serializes the Class component of a bundle: a u2 length and the method signature
 * pools of all parent packages, followed by the classes in sorted order. assignAddresses moves the
 * classes to their final positions after the pool and assigns instance field offsets. toByteArray
 * and getDebugOffsets then emit the same byte layout, and getDebugOffsets also records where each
 * class starts, for the debug writer.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.SignaturePool;
import com.sun.javacard.jcasm.SortableVector;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Map;

/**
 * Models the Class Component.
 */
public class ExtendedClassComponent extends ExtendedComponent {

	/**
	 * Filled through add and sorted in place before addresses are given; the later loops rely on
	 * that order.
	 */
	protected SortableVector<JCClass> classVector;

	public ExtendedClassComponent(JCPackage[] ps) {
		super(ps);
		classVector = new SortableVector<>();
	}

	void add(JCClass c) {
		classVector.addElement(c);
	}
	
	/**
	 * First pass: relocates the classes from address 0, then returns the total signature pool size
	 * plus 2, which is where class data begins.
	 */
	private int assignTempAddresses() {
		int address = 0;
		int size = 0;
		classVector.sort();
		for (JCClass c : classVector) {
			c.relocate(address);
			address += c.size(true);
		}
		
		for (JCPackage jcPackage : parentPackages) {
			size += jcPackage.getSignaturePool().getSize();
		}

		size += 2;  // Add 2 for the signature pool length
		return size;
	}

	/**
	 * Class addresses start after the signature pool: with pools totalling 10 bytes, the first
	 * class sits at 12.
	 */
	void assignAddresses() {
		int address = assignTempAddresses(); // First pass
		
		classVector.sort(); // for relocation
		for (JCClass c : classVector) {
			c.relocate(address);
			address += c.size(true);
			// Now for fields
			int instanceFieldRelocPc = 0; // Delta
			// Instance field offsets restart at 0 for each class and advance by at least 2 per
			// field, so fields of sizes 1 and 4 get offsets 0 and 2.
			Enumeration<Field> f = c.fieldElements();
			while (f.hasMoreElements()) {
				Field field = f.nextElement();
				if (!Modifier.isStatic(field.getAttributes())) { // instance field
					field.relocate(instanceFieldRelocPc);
					instanceFieldRelocPc += Math.max(2, field.size()); // at least 2 per field
				}
			}
		}
	}
	
	@Override
	public int dataSize() {
		int size = 0;
		
		for (JCClass c : classVector) {
			size += c.size(true);
		}

		for (JCPackage jcPackage : parentPackages) {
			SignaturePool sigPool = jcPackage.getSignaturePool();
			short len = (short) sigPool.getSize();
			size += len;
		}

		// The 2 bytes are the pool length field written by toByteArray; this sum must match its
		// body for the size assertion there to hold.
		size += 2;
		return size;
	}
	
	@Override
	protected byte[] toByteArray() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			// header
			byte[] header = super.toByteArray();
			dos.write(header, 0, header.length);
			
			
			
			
			
			// write signature pool first
			
			
			short len = 0;
			for (JCPackage jcPackage : parentPackages) {
				// Each pool is purged before it is measured, so the length written matches the
				// entries emitted in the next loop.
				jcPackage.purgeSignaturePool();
				SignaturePool sigPool = jcPackage.getSignaturePool();
				len += sigPool.getSize();
			}
			dos.writeShort(len);
			for (JCPackage jcPackage : parentPackages) {
				SignaturePool sigPool = jcPackage.getSignaturePool(); 
				for (int i = 0; i < sigPool.methodSignaturePool.size(); i++) {
					TypeDescriptorEntry desc = sigPool.methodSignaturePool.elementAt(i);
					byte[] data = desc.getData();
					dos.write(data);
				}
			}
			
			
			
			// body
			for (JCClass c : classVector) {
				byte[] array = c.toByteArray(true);
				dos.write(array, 0, array.length);
			}
			
			dos.flush();
		} catch (IOException e) {
			// A write error yields an empty array rather than an exception.
			return new byte[0];
		}

		assert size() == bos.size() : "size() != bos.size()";
		return bos.toByteArray();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		for (JCClass c : classVector) {
			byte[] array = c.toByteArray(true);
			sb.append("Class: " + Msg.toHexString(array) + Msg.eol);
		}

		return sb.toString();
	}

	/**
	 * Repeats the body layout without the header, so each recorded offset counts from the pool
	 * length field; slot 1 is always 0 for classes.
	 */
	protected void getDebugOffsets(Map<String, Integer[]> offsets) {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		
		try {
			short len = 0;
			for (JCPackage jcPackage : parentPackages) {
				jcPackage.purgeSignaturePool();
				SignaturePool sigPool = jcPackage.getSignaturePool();
				len += sigPool.getSize();
			}
			dos.writeShort(len);
			for (JCPackage jcPackage : parentPackages) {
				SignaturePool sigPool = jcPackage.getSignaturePool(); 
				for (int i = 0; i < sigPool.methodSignaturePool.size(); i++) {
					TypeDescriptorEntry desc = sigPool.methodSignaturePool.elementAt(i);
					byte[] data = desc.getData();
					dos.write(data);
				}
			}
			
			for (JCClass c : classVector) {
				byte[] array = c.toByteArray(true);
				offsets.put(c.getName(), new Integer[]{dos.size(), 0});
				dos.write(array, 0, array.length);
			}
		
		} catch (IOException e) {
			return;
		}

	}

}
