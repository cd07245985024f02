/*
 * Packs a package's components into a CAP file, a JAR whose entries are stored uncompressed under
 * "<packagePath>/javacard/<Name>.cap" and whose manifest describes the package. writeCap opens the
 * stream with the manifest from createManifest, then passes each component to writeComponent in a
 * fixed order, skipping the optional ones that are null. For the debug component it first collects
 * offsets from the class, method and static field components into one map. It then copies the
 * serialized debug info held in CardUtils.debugInfo, replacing each stored offset with the mapped
 * one. The creationTime captured in the constructor is shared by the manifest and every entry
 * timestamp.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.VersionInfo;
import com.sun.javacard.util.CardUtils;
import com.sun.javacard.debug.DebugComponent;
import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.ClassName;
import com.sun.javacard.jcasm.Formatter;
import com.sun.javacard.jcasm.PackageEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;

/**
 * Writes the components of a Java Card package into a CAP file.
 */

public final class CapWriter2 {
	/**
	 * Apart from Created-By, these names go into the per-package named section that createManifest
	 * builds, not into the main section.
	 */
	private static final Attributes.Name creationTimeAttribute = new Attributes.Name(
			"Java-Card-CAP-Creation-Time");
	private static final Attributes.Name fileVersionAttribute = new Attributes.Name(
			"Java-Card-CAP-File-Version");
	private static final Attributes.Name converterVersionAttribute = new Attributes.Name(
			"Java-Card-Converter-Version");
	private static final Attributes.Name converterProviderAttribute = new Attributes.Name(
			"Java-Card-Converter-Provider");
	private static final Attributes.Name packageVersionAttribute = new Attributes.Name(
			"Java-Card-Package-Version");
	private static final Attributes.Name packageNameAttribute = new Attributes.Name(
			"Java-Card-Package-Name");
	private static final Attributes.Name packageAidAttribute = new Attributes.Name(
			"Java-Card-Package-AID");
	private static final Attributes.Name integerSupportAttribute = new Attributes.Name(
			"Java-Card-Integer-Support-Required");
	private static final Attributes.Name createdByAttribute = new Attributes.Name(
			"Created-By");

	private File outputFile;
	private String packagePath;
	/**
	 * Read by createManifest and by every entry, so all timestamps in one CAP file agree.
	 */
	private long creationTime;

	public CapWriter2(File outputFile, String packagePath) {
		this.outputFile = outputFile;
		this.packagePath = packagePath;
		this.creationTime = System.currentTimeMillis();
	}

	/**
	 * Writes the components into the CAP file in the order Header, Directory,
	 * (Applet), Import, ConstantPool, Class, Method, StaticField, RefLocation,
	 * (Export), (Descriptor) and (Debug). Optional components are skipped when
	 * null.
	 * 
	 * @exception IOException
	 * if the file cannot be written
	 */
	public final void writeCap(HeaderComponent header,
			DirectoryComponent directory, AppletComponent applet,
			ImportComponent imports, ConstantPoolComponent constantPool,
			ClassComponent classes, MethodComponent methods,
			StaticFieldComponent staticFields,
			ReferenceLocationComponent refLocations, ExportComponent exports,
			DescriptorComponent descriptor, DebugComponent debug)
	throws IOException {
		JarOutputStream out;

		try {
			// The manifest is built from the header's context and written before any component
			// entry.
			out = new JarOutputStream(new FileOutputStream(outputFile),
					createManifest(header.getContext()));
		} catch (IOException ioe) {
			Formatter.reportError("capWriter.1", new Object[] {
				outputFile.getAbsolutePath(),
			});
			// When the file cannot be opened, the error is reported and the method returns without
			// writing anything or throwing.
			return;
		}

		// STORED entries need their size and CRC set before putNextEntry, or the stream throws a
		// ZipException; writeComponent and the debug branch compute both for this reason.
		out.setMethod(JarOutputStream.STORED);

		writeComponent(out, "Header.cap", header);
		writeComponent(out, "Directory.cap", directory);

		if (applet != null) {
			writeComponent(out, "Applet.cap", applet);
		}

		writeComponent(out, "Import.cap", imports);
		writeComponent(out, "ConstantPool.cap", constantPool);
		writeComponent(out, "Class.cap", classes);
		writeComponent(out, "Method.cap", methods);
		writeComponent(out, "StaticField.cap", staticFields);
		writeComponent(out, "RefLocation.cap", refLocations);

		if (exports != null) {
			writeComponent(out, "Export.cap", exports);
		}

		if (descriptor != null) {
			writeComponent(out, "Descriptor.cap", descriptor);
		}

		if (debug != null) {
			// The debug component is rebuilt with the offsets of the class,
			// method and static field components
			byte[] bytes = buildDebugComponent(classes, methods, staticFields);
			String componentName = "Debug.cap";
			JarOutputStream out1 = out;
			CapWriter2 writer = this;
			// Uses the same entry path and timestamp scheme as writeComponent.
			JarEntry entry = new JarEntry(writer.packagePath + "/"
					+ "javacard" + "/" + componentName);
			entry.setSize(bytes.length);
			entry.setTime(writer.creationTime);
			CRC32 crc = new CRC32();

			crc.update(bytes, 0, bytes.length);
			entry.setCrc(crc.getValue());
			out1.putNextEntry(entry);
			out1.write(bytes, 0, bytes.length);
		}

		// Closing writes the JAR central directory; without it the file is not a readable archive.
		out.close();
	}

	/**
	 * Creates the Manifest for the CAP file.
	 */
	private Manifest createManifest(CapPackage info) {
		Manifest man = new Manifest();
		Attributes main = man.getMainAttributes();
		String path = info.getName();
		Attributes attr = new Attributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.put(createdByAttribute, System.getProperty("java.version") + " ("
				+ System.getProperty("java.vendor") + ")");

		Date created = new Date(creationTime);
		// Date.toString renders the time in the default time zone.
		attr.put(creationTimeAttribute, created.toString());
		attr.put(converterVersionAttribute, VersionInfo.getVersionString(1));
		attr.put(converterProviderAttribute, "Sun Microsystems Inc.");

		// The same isFinished flag makes ClassComponent put the constant pool ahead of its
		// classes.
		if (info.isFinished()) {
			attr.put(fileVersionAttribute, "2.2");
		} else {
			attr.put(fileVersionAttribute, "2.1");
		}
		attr.put(packageVersionAttribute, info.getVersion().getMajorVersion() + "."
				+ info.getVersion().getMinorVersion());

		// A slash-separated name such as "a/b/c" becomes "a.b.c".
		attr.put(packageNameAttribute, info.getName().replace('/', '.'));
		attr.put(packageAidAttribute, info.getVersion().getAid().toString());
		// Numbering starts at 1, so the first fixup entry yields Java-Card-Applet-1-Name and
		// Java-Card-Applet-1-AID.
		int ctr = 1;
		for (Enumeration e = info.enumerateFixups(); e.hasMoreElements();) {
			PackageEntry dep = (PackageEntry) e.nextElement();
			attr.put(new Attributes.Name("Java-Card-Applet-" + ctr + "-Name"),
					dep.getName());
			attr.put(new Attributes.Name("Java-Card-Applet-" + ctr + "-AID"),
					dep.getAid().toString());
			ctr++;
		}
		// Reset so the imports are also numbered from 1; this loop increments the counter in its
		// header.
		ctr = 1;
		for (Enumeration e = info.enumerateImports(); e.hasMoreElements(); ctr++) {
			ClassName dep = (ClassName) e.nextElement();
			attr.put(new Attributes.Name("Java-Card-Imported-Package-" + ctr
					+ "-AID"), dep.getAid().toString());
			attr.put(new Attributes.Name("Java-Card-Imported-Package-" + ctr
					+ "-Version"), dep.getMajorVersion() + "." + dep.getMinorVersion());
		}

		if (info.isFlagged()) {
			attr.put(integerSupportAttribute, "TRUE");
		} else {
			attr.put(integerSupportAttribute, "FALSE");
		}
		// The section is keyed by the unconverted, slash-separated package name.
		man.getEntries().put(path, attr);
		return man;
	}

	/**
	 * Writes a single component in the JAR.
	 * 
	 * @param out the JAR stream
	 * @param componentName the name of the component
	 * 
	 * @exception IOException
	 * if the component cannot be written
	 */
	private void writeComponent(JarOutputStream out, String componentName,
			Component component) throws IOException {
		// Both the class component and the constant pool component return null when their stream
		// fails, which becomes the NullPointerException below that names the entry.
		byte[] bin = component.toBytes();

		if (bin == null) {
			throw new NullPointerException("Bad Component:" + componentName);
		}

		JarEntry entry = new JarEntry(packagePath + "/" + "javacard" + "/"
				+ componentName);
		entry.setSize(bin.length);
		entry.setTime(creationTime);
		CRC32 crc = new CRC32();
		crc.update(bin, 0, bin.length);
		entry.setCrc(crc.getValue());
		out.putNextEntry(entry);
		out.write(bin, 0, bin.length);
	}

	private byte[] buildDebugComponent(ClassComponent classes,
			MethodComponent methods, StaticFieldComponent statics) {
		// Keys are a class name for a class offset, "class/field" for a static field and
		// "class/name+descriptor" for a method, each mapped to an Integer.
		Hashtable entries = new Hashtable();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		classes.registerOffsets(entries);
		methods.registerOffsets(entries);
		statics.registerOffsets(entries);

		try {
			// With no debug info, an empty array is returned and written as an empty Debug.cap
			// entry.
			if (CardUtils.debugInfo != null) {
				remapDebugInfo(new DataInputStream(new ByteArrayInputStream(
						CardUtils.debugInfo)), os, entries);
			}

			os.flush();
		} catch (IOException ioe) {
		}

		return baos.toByteArray();
	}

	private void remapDebugInfo(DataInputStream is, DataOutputStream os,
			Map classAddrs) throws IOException {
		// A byte and a short are copied first; the string table is then copied and kept, so later
		// indices can be resolved to names.
		os.writeByte(is.readUnsignedByte());
		os.writeShort(is.readUnsignedShort());
		int strCount = is.readUnsignedShort();
		os.writeShort(strCount);
		String[] strings = new String[strCount];

		for (int i = 0; i < strCount; i++) {
			strings[i] = is.readUTF();
			os.writeUTF(strings[i]);
		}

		os.writeShort(is.readUnsignedShort());

		// Now read classes
		int cCount = is.readUnsignedShort();
		os.writeShort(cCount);

		for (int i = 0; i < cCount; i++) {
			// The name index is kept so its string can serve as the lookup key for the class
			// offset that replaces the stored one.
			int name = is.readUnsignedShort();
			os.writeShort(name);
			os.writeShort(is.readUnsignedShort());
			// the stored offset is replaced by the class offset
			is.readUnsignedShort();
			String scn = strings[name];
			os.writeShort(((Integer) classAddrs.get(scn)).intValue());
			os.writeShort(is.readUnsignedShort());
			os.writeShort(is.readUnsignedShort());
			// The interface count is one byte while the field and method counts are shorts; the
			// interface indices come before the fields.
			int ifCount = is.readUnsignedByte();
			os.writeByte(ifCount);
			int fCount = is.readUnsignedShort();
			os.writeShort(fCount);
			int mCount = is.readUnsignedShort();
			os.writeShort(mCount);

			for (int j = 0; j < ifCount; j++) {
				os.writeShort(is.readUnsignedShort());
			}

			for (int j = 0; j < fCount; j++) {
				int fname = is.readUnsignedShort();
				os.writeShort(fname);
				int descr = is.readUnsignedShort();
				os.writeShort(descr);
				int flags = is.readUnsignedShort();
				os.writeShort(flags);
				// The static and final bits are read, and a one-character descriptor marks a
				// primitive. A static field that is not a final primitive gets its offset remapped
				// through the "class/field" key. For example, a static final field with descriptor
				// "I" takes the else branch and has its 4 bytes copied unchanged.
				boolean s = (flags & 0x0008) != 0;
				boolean f = (flags & 0x0010) != 0;
				boolean p = strings[descr].length() == 1;

				if (s & !(f & p)) {
					// static field
					os.writeShort(is.readUnsignedShort());
					is.readUnsignedShort();
					String fieldName = scn + "/" + strings[fname];
					os.writeShort(((Integer) classAddrs.get(fieldName))
							.intValue());
				} else {
					// instance field or static final primitive constant
					os.writeInt(is.readInt());
				}
			}

			// The methods follow the fields and are remapped one at a time.
			for (int j = 0; j < mCount; j++) {
				remapMemberInfo(is, os, strings, classAddrs, scn);
			}
		}
	}

	/**
	 * Copies the name, descriptor and flags, then drops the stored offset. An abstract method
	 * (flag 0x0400) is written with offset 0. Otherwise the offset comes from the key
	 * "class/name+descriptor", for example "a/B/foo()V".
	 */
	private static void remapMemberInfo(DataInputStream is,
			DataOutputStream os, String[] strings, Map classAddrs, String scn)
	throws IOException {
		int mfName = is.readUnsignedShort();
		os.writeShort(mfName);
		int mfDescriptor = is.readUnsignedShort();
		os.writeShort(mfDescriptor);
		int flags = is.readUnsignedShort();
		os.writeShort(flags);

		boolean abstractmethod = (flags & 0x0400) != 0;
		is.readUnsignedShort();

		if (abstractmethod) {
			os.writeShort(0);
		} else {
			String mName = strings[mfName];
			String descr = strings[mfDescriptor];
			String method = scn + "/" + mName + descr;
			os.writeShort(((Integer) classAddrs.get(method)).intValue());
		}

		// The remaining data is copied verbatim: each handler entry is one byte plus four shorts,
		// and each entry of the second table is three shorts.
		os.writeByte(is.readUnsignedByte());
		os.writeShort(is.readUnsignedShort());
		int hcount = is.readUnsignedShort();
		os.writeShort(hcount);
		int ctcount = is.readUnsignedShort();
		os.writeShort(ctcount);

		for (int k = 0; k < hcount; k++) {
			os.writeByte(is.readUnsignedByte());
			os.writeShort(is.readUnsignedShort());
			os.writeShort(is.readUnsignedShort());
			os.writeShort(is.readUnsignedShort());
			os.writeShort(is.readUnsignedShort());
		}

		for (int k = 0; k < ctcount; k++) {
			os.writeShort(is.readUnsignedShort());
			os.writeShort(is.readUnsignedShort());
			os.writeShort(is.readUnsignedShort());
		}
	}

}
