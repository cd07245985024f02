/*
 * Builds the descriptor section of a package's binary image from a JCPackage. It holds one class
 * record per added JCClass, each carrying its field and method records, followed by one shared
 * type-descriptor block. The constructor creates the shared TypeDescriptorInfo, and each add()
 * wraps a class in a ClassDescriptorInfo that reads tokens, access flags and field references when
 * it is built. dataSize() sums the nested size() results plus one count byte. toByteArray() writes
 * the inherited bytes, the class count, each class record in insertion order and then the type
 * block, and asserts that the byte total equals size().
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.ExceptionTable;
import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.FieldDescriptor;
import com.sun.javacard.jcasm.FieldIdentifier;
import com.sun.javacard.jcasm.InterfaceTable;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.MethodIdentifier;
import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * 
 * The Descriptor Component.
 * 
 * Contains class_descriptor_info and it's corresponding field_descriptor_info's
 * and method_descriptor_info's as well as type_descriptor_info.
 * 
 * <p>
 * Derived from Component.
 * 
 * @see Component
 * 
 */
public class DescriptorComponent extends Component {

	/**
	 * Class records in the order add() was called, which is also the order they are written. The
	 * count is written as one byte, so add() caps this at 255 entries.
	 */
	protected Vector<ClassDescriptorInfo> classVector;
	/**
	 * A single block shared with every class, field and method record, which ask it for type
	 * offsets. It is written once, after all class records.
	 */
	protected TypeDescriptorInfo typeDescInfo;

	/**
	 * 
	 * Makes a new DescriptorComponent. DescriptorComponent is initialized from
	 * a JCPackage.
	 * 
	 * @param jcp
	 *            JCPackage used to initialize DescriptorComponent.
	 * 
	 */
	public DescriptorComponent(JCPackage jcp) {
		super(jcp);
		classVector = new Vector<ClassDescriptorInfo>();
		typeDescInfo = new TypeDescriptorInfo(jcp);
	}

	/**
	 * 
	 * Adds a JCClass to the Descriptor Component. Reports an error and exits
	 * if the maximum number of classes is exceeded.
	 * 
	 */
	public void add(JCClass jcc) {

		// The class count is written with writeByte, so at most 255 entries fit. A 256th add
		// reports error cap.5 and terminates the JVM instead of throwing.
		if (classVector.size() < 255) {
			// Tokens, flags and field reference bytes are captured now. Class and method addresses
			// are read later, when the bytes are written.
			ClassDescriptorInfo c = new ClassDescriptorInfo(jcc, typeDescInfo);
			classVector.addElement(c);
		} else {
			Msg.error("cap.5", null);
			System.exit(1);
		}
	}

	/**
	 * 
	 * @return size of DescriptorComponent.
	 * 
	 */
	public int dataSize() {
		// Starts at 1 for the class count byte. For example, two classes of 20 and 30 bytes with a
		// 10-byte type block give 1 + 20 + 30 + 10 = 61.
		int i = 1;
		Iterator<ClassDescriptorInfo> iter = classVector.iterator();
		while (iter.hasNext()) {
			i += iter.next().size();
		}

		/* add typeDescriptorInfo size */
		i += typeDescInfo.size();
		return i;
	}

	protected byte[] toByteArray() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(size());
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			// The inherited bytes go first; the assertion below expects size() to cover them plus
			// this component's data.
			byte[] b = super.toByteArray();
			dos.write(b, 0, b.length);
			// The count fits in one byte because add() stops at 255.
			dos.writeByte(classVector.size());

			Iterator<ClassDescriptorInfo> iter = classVector.iterator();
			while (iter.hasNext()) {
				b = iter.next().toByteArray();
				dos.write(b, 0, b.length);
			}
			/* write typeDescriptorInfo */
			b = typeDescInfo.toByteArray();
			dos.write(b, 0, b.length);
			dos.flush();
		} catch (IOException e) {
			// Any write failure yields null instead of a partial array, and no exception reaches
			// the caller.
			return null;
		}
		// Compares the declared size with the bytes actually produced; this check runs only when
		// assertions are enabled.
		assert size() == bos.size() : "size() != bos.size()";
		return bos.toByteArray();
	}

	/**
	 * The text dump follows the binary order: inherited text, count, each class record, then the
	 * type block.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append("Count: " + classVector.size() + Msg.eol);
		Iterator iter = classVector.iterator();
		while (iter.hasNext()) {
			sb.append("Class_descriptor_info: " + Msg.eol);
			sb.append(iter.next());
			sb.append(Msg.eol);
		}
		sb.append("type_descriptor_info:" + Msg.eol);
		sb.append(typeDescInfo);
		return sb.toString();
	}

	/**
	 * A fixed 12-byte record for one method: token, flags, method offset, type offset, bytecode
	 * count, and the exception handler count and index.
	 */
	static class MethodDescriptorInfo {

		private JCMethod method;
		private TypeDescriptorInfo typeInfo;
		/* class fields */
		private int token;
		private int access_flags;
		/* access flags */
		private static final int ACC_PUBLIC = 0x01;
		private static final int ACC_PRIVATE = 0x02;
		private static final int ACC_PROTECTED = 0x04;
		private static final int ACC_STATIC = 0x08;
		private static final int ACC_FINAL = 0x10;
		private static final int ACC_ABSTRACT = 0x40;
		private static final int ACC_INIT = 0x80;

		MethodDescriptorInfo(JCMethod m, TypeDescriptorInfo td) {
			method = m;
			typeInfo = td;
			MethodIdentifier mi = m.getMethodIdentifier();
			/* set token */
			if (mi == null) {
				// A method with no identifier gets the token 0xff.
				token = 0xff;
			} else {
				token = mi.getMethodToken();
			}
			/* set access flags */
			int attrs = m.getAttributes();
			// Translates reflection modifier bits into this record's own bit values. For example,
			// a public static method gives 0x01 | 0x08 = 0x09; the init bit is added only when the
			// name contains "<init>(".
			access_flags |= Modifier.isPublic(attrs) ? ACC_PUBLIC : 0;
			access_flags |= Modifier.isPrivate(attrs) ? ACC_PRIVATE : 0;
			access_flags |= Modifier.isProtected(attrs) ? ACC_PROTECTED : 0;
			access_flags |= Modifier.isStatic(attrs) ? ACC_STATIC : 0;
			access_flags |= Modifier.isFinal(attrs) ? ACC_FINAL : 0;
			access_flags |= Modifier.isAbstract(attrs) ? ACC_ABSTRACT : 0;
			/* set init bit if <init> */
			access_flags |= (m.getName().indexOf("<init>(")!=-1 ? ACC_INIT : 0);
		}

		int size() {
			// 1 + 1 + 2 + 2 + 2 + 2 + 2 = 12 bytes, matching the writes in toByteArray.
			return 12;
		}

		byte[] toByteArray() {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(size());
			DataOutputStream dos = new DataOutputStream(bos);
			try {
				dos.writeByte(token);
				dos.writeByte(access_flags);
				if (Modifier.isInterface(method.getParentClass()
						.getAttributes())
						&& Modifier.isAbstract(method.getAttributes())) {
					/* An abstract method declared in an interface has
					no code, so its method offset is set to zero. */
					dos.writeShort(0);
				} else {
					// For other methods, the relocated address is written; writeShort keeps only
					// its low 16 bits.
					dos.writeShort(method.getRelocAddr());
				}
				// The type offset comes from the shared type block, keyed by this method.
				dos.writeShort(typeInfo.getOffset(method));
				// The bytecode count is the method's total size minus its header length. A 20-byte
				// method with a 2-byte header gives 18.
				dos
						.writeShort(method.size()
								- method.getMethodHeader().length);
				ExceptionTable ex = method.getExceptionTable();
				if (ex != null) {
					// Writes the handler count first, then the entry index derived from the
					// table's relocation address. An address of 17 gives (17 - 1) / 8 = 2.
					dos.writeShort(ex.count());
					/* relocaddr is in reloctable, tobyte 8 byte, but
					   we want the nth entry */
					dos.writeShort((ex.getRelocAddr() - 1) / 8);
				} else {
					// With no table, two zero shorts are written so that the record still totals
					// 12 bytes.
					dos.writeShort(0);
					dos.writeShort(0);
				}
				dos.flush();
			} catch (IOException e) {
				return null;
			}
			assert size() == bos.size() : "size() != bos.size()";
			return bos.toByteArray();
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Token: " + token + ", access_flags: "
					+ Msg.toHexString((byte) access_flags) + Msg.eol);
			if (Modifier.isInterface(method.getParentClass().getAttributes())
					&& Modifier.isAbstract(method.getAttributes())) {
				sb.append("method_offset: 0x0000");
			} else {
				sb.append("method_offset: "
						+ Msg.toHexString((short) method.getRelocAddr()));
			}
			sb.append(", type_offset: "
					+ Msg.toHexString((short) typeInfo.getOffset(method)));
			sb.append(", bytecode_count: "
					+ (method.size() - method.getMethodHeader().length));
			sb.append(Msg.eol);
			ExceptionTable ex = method.getExceptionTable();
			if (ex != null) {
				sb.append("exception table count: " + ex.count());
				sb.append(", exception table index: "
						+ (ex.getRelocAddr() - 4) / 8);
			} else {
				sb.append("exception table size: " + 0);
				sb.append(", exception table index: " + 0);
			}
			return sb.toString();
		}
	}

	/**
	 * A fixed 7-byte record for one field: token, flags, three field-reference bytes and a
	 * two-byte type.
	 */
	static class FieldDescriptorInfo {
		private Field field;
		private JCClass c;
		private TypeDescriptorInfo typeInfo;

		/* class fields */
		private int token;

		/**
		 * Holds either a fixed code for a primitive type, with the high bit set, or an offset into
		 * the shared type block for a reference type.
		 */
		private int type;
		/**
		 * These three bytes form the field reference. Static fields leave tag1 at zero and put
		 * their own address in tag2 and tag3. Instance fields put the class address in tag1 and
		 * tag2 and the field token in tag3.
		 */
		private int tag1;
		private int tag2;
		private int tag3;
		private int access_flags;

		/* access flags */
		private static final int ACC_PUBLIC = 0x01;
		private static final int ACC_PRIVATE = 0x02;
		private static final int ACC_PROTECTED = 0x04;
		private static final int ACC_STATIC = 0x08;
		private static final int ACC_FINAL = 0x10;

		FieldDescriptorInfo(JCClass c, Field f, TypeDescriptorInfo td) {
			this.c = c;
			field = f;
			typeInfo = td;
			FieldIdentifier fi = f.getFieldIdentifier();
			if (fi==null) {
				// A field with no identifier gets the token 0xff.
				token= 0xff;
			} else {
				token = fi.getFieldToken();
			}
			
			/* Set access flags */
			int attrs = f.getAttributes();
			// Uses the same bit mapping as methods, minus the abstract bit.
			access_flags |= Modifier.isPublic(attrs) ? ACC_PUBLIC : 0;
			access_flags |= Modifier.isPrivate(attrs) ? ACC_PRIVATE : 0;
			access_flags |= Modifier.isProtected(attrs) ? ACC_PROTECTED : 0;
			access_flags |= Modifier.isStatic(attrs) ? ACC_STATIC : 0;
			access_flags |= Modifier.isFinal(attrs) ? ACC_FINAL : 0;

			/* Set tags */
			if ((access_flags & ACC_STATIC) != 0) {
				// Splits the address into high and low bytes. An address of 0x1234 gives tag2 0x12
				// and tag3 0x34.
				tag2 = (f.getRelocAddr() & 0xFF00) >> 8;
				tag3 = f.getRelocAddr() & 0xFF;
			} else {
				// For a class at 0x0040 and a field token of 3, the reference bytes are 00:40:03.
				tag1 = (this.c.getRelocAddr() & 0xFF00) >> 8;
				tag2 = this.c.getRelocAddr() & 0xFF;
				tag3 = fi.getFieldToken();
			}

			/* Set types */
			FieldDescriptor fd = f.getDescriptor();
			if (fd.isPrimitive()) {
				String s = fd.getDescriptorString();
				if (s.equals("Z")) {
					// is boolean
					type = 0x8002;
				} else if (s.equals("B")) {
					// is byte
					type = 0x8003;
				} else if (s.equals("S")) {
					// is short
					type = 0x8004;
				} else if (s.equals("I")) {
					// is int
					type = 0x8005;
				} else {
					throw new InternalError();
				}
			} else {
				// Reference types store an offset into the shared type block instead of a fixed
				// code.
				type = typeInfo.getOffset(f);
			}
		}

		int size() {
			// Five single bytes plus a two-byte type give 7.
			return 7;
		}

		byte[] toByteArray() {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(size());
			DataOutputStream dos = new DataOutputStream(bos);
			try {
				dos.writeByte(token);
				dos.writeByte(access_flags);
				dos.writeByte(tag1);
				dos.writeByte(tag2);
				dos.writeByte(tag3);
				// The type is written last as a short; primitive codes keep their high bit, for
				// example 0x8004 for short.
				dos.writeShort(type);
				dos.flush();
			} catch (IOException e) {
				return null;
			}
			assert size() == bos.size() : "size() != bos.size()";
			return bos.toByteArray();
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("token: " + token + ", access_flags: "
					+ Msg.toHexString((byte) access_flags));
			// The field name appears only in the text dump, after a "//" marker; it is not part of
			// the binary record.
			sb.append(" // " + field.getName() + Msg.eol);
			sb.append("field_ref: 0x" + Msg.toHexString((byte) tag1));
			sb.append(":0x" + Msg.toHexString((byte) tag2));
			sb.append(":0x" + Msg.toHexString((byte) tag3));
			sb.append(", type: 0x" + Msg.toHexString((short) type));
			return sb.toString();
		}
	}

	/**
	 * The record for one class: token, flags, relocated address and the three counts, followed by
	 * interface references and then the field and method records in the order the constructor
	 * gathered them.
	 */
	static class ClassDescriptorInfo {
		private JCClass c;

		private Vector<InterfaceTable> interfaceVector;
		private Vector<FieldDescriptorInfo> fieldVector;
		private Vector<MethodDescriptorInfo> methodVector;
		private TypeDescriptorInfo typeInfo;

		/* class fields */
		private int token;
		private int access_flags;

		/* access flags */
		private static final int ACC_PUBLIC = 0x01;
		private static final int ACC_FINAL = 0x10;
		private static final int ACC_INTERFACE = 0x40;
		private static final int ACC_ABSTRACT = 0x80;

		ClassDescriptorInfo(JCClass c, TypeDescriptorInfo td) {
			this.c = c;
			typeInfo = td;
			token = c.getClassIdentifier().getClassToken();
			// Tokens at or above 0x7FFF are replaced with 0xff before being written as a single
			// byte.
			if (token>=0x7FFF) { 
				token = 0xff;
			}

			/* Set access flags */
			int attrs = c.getAttributes();
			// Class bits differ from member bits: interface is 0x40 and abstract is 0x80. For
			// example, a public abstract interface gives 0x01 | 0x40 | 0x80 = 0xC1.
			access_flags |= Modifier.isPublic(attrs) ? ACC_PUBLIC : 0;
			access_flags |= Modifier.isFinal(attrs) ? ACC_FINAL : 0;
			access_flags |= Modifier.isInterface(attrs) ? ACC_INTERFACE : 0;
			access_flags |= Modifier.isAbstract(attrs) ? ACC_ABSTRACT : 0;

			/* Add interfaces, fields, and methods. The order is important! */
			interfaceVector = new Vector<InterfaceTable>();
			fieldVector = new Vector<FieldDescriptorInfo>();
			methodVector = new Vector<MethodDescriptorInfo>();
			
			// Interfaces, fields and methods are collected into separate vectors. The write order
			// follows these vectors, so reordering the enumerations changes the output.
			Enumeration e = c.interfaceElements();
			while (e.hasMoreElements()) {
				InterfaceTable fit = (InterfaceTable) e.nextElement();
				interfaceVector.addElement(fit);
			}
			e = c.fieldElements();
			while (e.hasMoreElements()) {
				Field f = (Field) e.nextElement();
				// Fields that are static, final and primitive get no record and are left out of
				// the field count. A static final short is skipped, while a static final byte[] is
				// kept.
				if ( Modifier.isFinal(f.getAttributes())   
				     && Modifier.isStatic(f.getAttributes())
				     && f.getDescriptor().isPrimitive() ) {
					continue;
				}
				FieldDescriptorInfo fdi = new FieldDescriptorInfo(c, f,
						typeInfo);	
				fieldVector.addElement(fdi);
			}
			e = c.methodElements();
			while (e.hasMoreElements()) {
				JCMethod m = (JCMethod) e.nextElement();
				MethodDescriptorInfo mdi = new MethodDescriptorInfo(m,
						typeInfo);
				methodVector.addElement(mdi);
			}
		}

		int size() {
			// The 9 fixed bytes are token 1, flags 1, address 2, interface count 1, field count 2
			// and method count 2. Each interface adds 2 bytes, each field 7 and each method 12.
			// For example, 1 interface, 2 fields and 3 methods give 9 + 2 + 14 + 36 = 61.
			int i = 9 + (interfaceVector.size() * 2);
			Iterator<FieldDescriptorInfo> iter = fieldVector.iterator();
			while (iter.hasNext()) {
				i += iter.next().size();
			}
			Iterator<MethodDescriptorInfo> iter2 = methodVector.iterator();
			while (iter2.hasNext()) {
				i += iter2.next().size();
			}
			return i;
		}

		byte[] toByteArray() {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(size());
			DataOutputStream dos = new DataOutputStream(bos);
			try {
				dos.writeByte(token);
				dos.writeByte(access_flags);
				dos.writeShort(c.getRelocAddr());
				// The interface count is one byte, while the field and method counts are two bytes
				// each, matching the 9 fixed bytes in size().
				dos.writeByte(interfaceVector.size());
				dos.writeShort(fieldVector.size());
				dos.writeShort(methodVector.size());
				Iterator<InterfaceTable> iter = interfaceVector.iterator();
				while (iter.hasNext()) {
					InterfaceTable it = iter.next();
					// Resolved interfaces are written as their relocated address. Others are
					// written as a package token with the high bit set followed by a class token,
					// for example 0x81 for package token 1. Both paths write 2 bytes, so size()
					// stays correct.
					if (it.isResolved()) {
						dos.writeShort(it.resolve().getRelocAddr());
					}else {
						JCPackage p = it.getParentClass().getParentPackage();
						dos.writeByte(p
								.getPackageToken(it.getClassIdentifier()
										.getPackageIdentifier())
								| 0x80);
						dos.writeByte(it.getClassIdentifier()
								.getClassToken());
					}
				}

				Iterator<FieldDescriptorInfo> iter2 = fieldVector.iterator();
				while (iter2.hasNext()) {
					byte[] b = iter2.next().toByteArray();
					dos.write(b, 0, b.length);
				}

				Iterator<MethodDescriptorInfo> iter3 = methodVector.iterator();
				while (iter3.hasNext()) {
					byte[] b = iter3.next().toByteArray();
					dos.write(b, 0, b.length);
				}
				dos.flush();
			} catch (IOException e) {
				return null;
			}
			assert size() == bos.size() : "size() != bos.size()";
			return bos.toByteArray();
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("token: " + token + ", access_flags: "
					+ Msg.toHexString((byte) access_flags) + Msg.eol);
			sb.append("interface_count: " + interfaceVector.size());
			sb.append(", field_count: " + fieldVector.size());
			sb.append(", method_count: " + methodVector.size());
			sb.append(Msg.eol);

			sb.append("interfaces:" + Msg.eol);
			Iterator iter = interfaceVector.iterator();
			while (iter.hasNext()) {
				InterfaceTable it = (InterfaceTable) iter.next();
				if  (it.isResolved()) {
					sb.append(Msg.toHexString((short) it.resolve().getRelocAddr()));
				} else {
					JCPackage p = it.getParentClass().getParentPackage();
					sb
							.append(Msg.toHexString((byte) (p
									.getPackageToken(it.getClassIdentifier()
											.getPackageIdentifier()) | 0x80)));
					sb.append(".");
					sb.append(Msg.toHexString((byte) it.getClassIdentifier()
							.getClassToken()));
				}
			}

			sb.append("field_descriptor_info:" + Msg.eol);

			Iterator iter2 = fieldVector.iterator();
			while (iter2.hasNext()) {
				sb.append(((FieldDescriptorInfo) iter2.next()) + Msg.eol);
			}

			sb.append("method_descriptor_info:" + Msg.eol);
			Iterator iter3 = methodVector.iterator();
			while (iter3.hasNext()) {
				sb.append(iter3.next() + Msg.eol);
			}
			return sb.toString();
		}
	}
}
