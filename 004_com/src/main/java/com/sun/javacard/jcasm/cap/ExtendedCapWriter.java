/*
 * Writes a Java Card bundle as a CAP file: a JAR whose manifest carries bundle, package, applet
 * and import attributes, and whose uncompressed entries hold each component under
 * packageName/javacard/. publish serializes in-memory component objects in a fixed order, while
 * publishUsingCapComponents copies the .cap and .capx files already written to disk. Both then add
 * javacard.xml, applet.xml and class files through publishCommon. When a debug component is
 * passed, the debug data held by Globals is re-emitted with its class, method and static field
 * offsets replaced by positions taken from the Class, Method and StaticField components. Both
 * publish methods report write failures through Msg.error instead of rethrowing them.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.converter.BundleProfile;
import com.sun.javacard.debugcomponent.ExtendedDebugComponent;
import com.sun.javacard.jcasm.Aid;
import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;
import com.sun.javacard.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;

public class ExtendedCapWriter extends CapWriter {
	
	/**
	 * Attribute name for bundle name
	 */
	private static final Attributes.Name BUNDLE_NAME = new Attributes.Name(
			"Java-Card-CAP-Name"); // $NON-NLS-1$

	/**
	 * Manifest key whose value is the header's bundleMajor and bundleMinor joined by a dot, e.g.
	 * 1.0.
	 */
	private static final Attributes.Name BUNDLE_VERSION = new Attributes.Name(
			"Java-Card-CAP-Version"); // $NON-NLS-1$

	/**
	 * Manifest key for the bundle AID, written as the Aid string form of bundleAID.
	 */
	private static final Attributes.Name BUNDLE_AID = new Attributes.Name(
			"Java-Card-CAP-AID"); // $NON-NLS-1$
	
	/**
	 * AID bytes taken from the bundle profile at construction and read only when the manifest is
	 * built.
	 */
	private byte[] bundleAID;
	

	/**
	 * Passes the profile's bundle name to CapWriter and keeps only the AID from the profile.
	 */
	public ExtendedCapWriter(File file, BundleProfile bundle_profile) {
		super(file, bundle_profile.bundle_name);
		bundleAID = bundle_profile.aid;
	}

	/**
	 * Writes the CAP file from in-memory components. Applet, Export, Descriptor, Debug and
	 * StaticResources entries are skipped when their argument is null; the other components are
	 * written unconditionally and must be non-null, since addJarEntry calls toByteArray on each.
	 */
	public void publish(
			BundleMerger bundle, 
			ExtendedHeaderComponent header, 
			ExtendedDirectoryComponent directory, 
			ExtendedAppletComponent applet, 
			ImportComponent imports,
			ConstantPoolComponent constantPool, 
			ExtendedClassComponent classes, 
			ExtendedMethodComponent methods, 
			StaticFieldComponent staticFields,
			ExtendedReferenceLocationComponent referenceLocation, 
			ExtendedExportComponent export,
			ExtendedDescriptorComponent descriptor, 
			ExtendedDebugComponent debugCmp,
			StaticResourceComponent resourceCmp,
			HashMap<String, File[]> jClasses,
			AppletXml appletXml,
			JavacardXml javacardXml
			) throws IOException {
		// Parent directories are created first because FileOutputStream cannot open a file in a
		// missing directory; a failed mkdirs throws before the try, so that IOException does reach
		// the caller.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                throw new IOException(file.getParentFile() + " was not created."); // $NON-NLS-1$
            }
        }
		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(file),
				getJarManifest(bundle, header, null))) {
			// STORED leaves entries uncompressed, so addJarEntry must set size and CRC on each
			// entry before putNextEntry, as ZipOutputStream requires for this method.
			jos.setMethod(JarOutputStream.STORED);
			addJarEntry(jos, "Header.cap", header); // $NON-NLS-1$
			addJarEntry(jos, "Directory.cap", directory); // $NON-NLS-1$
			if (applet != null) {
				addJarEntry(jos, "Applet.cap", applet); // $NON-NLS-1$
			}
			addJarEntry(jos, "Import.cap", imports); // $NON-NLS-1$
			addJarEntry(jos, "ConstantPool.cap", constantPool); // $NON-NLS-1$
			addJarEntry(jos, "Class.cap", classes); // $NON-NLS-1$
			addJarEntry(jos, "Method.capx", methods); // $NON-NLS-1$
			addJarEntry(jos, "StaticField.cap", staticFields); // $NON-NLS-1$
			addJarEntry(jos, "RefLocation.capx", referenceLocation); // $NON-NLS-1$
			if (export != null) {
				addJarEntry(jos, "Export.cap", export); // $NON-NLS-1$
			}
			if (descriptor != null) {
				addJarEntry(jos, "Descriptor.capx", descriptor); // $NON-NLS-1$
			}
			
			if (debugCmp != null) {
				// debug data gets the final component offsets patched in
				byte[] debugData = mergeDebugOffsets(classes, methods, staticFields);
				// When Globals holds no debug data, debugData is an empty array and Debug.capx is
				// written with zero length.
				addJarEntry(jos, "Debug.capx", debugData); // $NON-NLS-1$ 
			}
			if (resourceCmp != null) {
				addJarEntry(jos, "StaticResources.capx", resourceCmp); // $NON-NLS-1$
			}
			// Runs after all component entries; null is passed for the proxy files, so this call
			// adds no proxy entries.
			publishCommon(jos, jClasses, null, appletXml, javacardXml);
			
			
			
		} catch (IOException e) {
			// The exception is not propagated; callers learn of the failure only from the
			// Msg.error report naming the output path.
			Object[] arguments = { file.getAbsolutePath() };
			Msg.error("capWriter.1", arguments); // $NON-NLS-1$
		} 
		
		
	}
	
	/**
	 * Builds the same CAP file from component files already stored under
	 * class_root/packageName/javacard, copying each as raw bytes under its own file name, so no
	 * debug offsets are merged here.
	 */
	public void publishUsingCapComponents(
            final String class_root,
            BundleMerger bundle, ExtendedHeaderComponent header, 
    		HashMap<String, File[]> jClasses, AppletXml appletXml, JavacardXml javacardXml 
            ) throws IOException {
        
		// Declared outside the try so the finally block can close a file left open when reading it
		// throws.
		RandomAccessFile raf = null;
		
		 try (JarOutputStream jos = 
				 new JarOutputStream(new FileOutputStream(file),
				getJarManifest(bundle, header, null))) {
        	jos.setMethod(JarOutputStream.STORED);
        	
        	// add every .cap and .capx component found in the package's javacard folder
        	String dir = class_root + "/" + packageName + "/javacard";
        	// The .cap files are listed first and the .capx files appended after them, which fixes
        	// the entry order in the JAR.
        	Vector<File> vf = FileUtils.listAllFilesInFolder(new File(dir), ".cap");
        	Vector<File> vfAdd = FileUtils.listAllFilesInFolder(new File(dir), ".capx");
        	vf.addAll(vfAdd);
        	
                for (File f : vf) {
                	raf = new RandomAccessFile(f.getAbsoluteFile(), "r");
                	// Each file is read whole into one array sized by its length before being
                	// added.
                	byte[] rafData = new byte[(int)raf.length()];
                	raf.readFully(rafData);
                	raf.close();
                	addJarEntry(jos, f.getName(), rafData); // $NON-NLS-1$
                }
                
                publishCommon(jos, jClasses, null, appletXml, javacardXml);

        } catch (IOException e) {
            Object[] arguments = { file.getAbsolutePath() };
            Msg.error("capWriter.1", arguments); // $NON-NLS-1$
        } finally {
        	if (raf != null)
		try {
			raf.close();
		} catch (IOException e) {
				// non-fatal
		}
        }
    }

    

	
	/**
	 * Adds the non-component entries. javacard.xml goes to META-INF whenever given; class files
	 * are written only when jClasses is non-null, each map key naming a directory under
	 * APPLET-INF/classes. With applet.xml present, proxies go under
	 * APPLET-INF/classes/packageName/proxy, otherwise directly under packageName/proxy.
	 */
	private void publishCommon(JarOutputStream jos, HashMap<String, File[]> jClasses, 
			File[] sioProxies,
    		AppletXml appletXml, JavacardXml javacardXml) throws IOException {

    	if (javacardXml != null) {
    		addJarEntry(jos, "META-INF/javacard.xml", javacardXml); // $NON-NLS-1$
    	}
    	if (jClasses != null) {
			if (appletXml != null) {
				addJarEntry(jos, "APPLET-INF/applet.xml", appletXml); // $NON-NLS-1$
				for (Map.Entry<String, File[]> keyPair : jClasses.entrySet()) {
					addJarEntry(jos, "APPLET-INF/classes/" + keyPair.getKey(), keyPair.getValue()); // $NON-NLS-1$
				}
				if (sioProxies != null)
					addJarEntry(jos, "APPLET-INF/classes/" + packageName + "/proxy", sioProxies); // $NON-NLS-1$
			} else {
				for (Map.Entry<String, File[]> keyPair : jClasses.entrySet()) {
					addJarEntry(jos, "APPLET-INF/classes/" + keyPair.getKey(), keyPair.getValue()); // $NON-NLS-1$
				}
				if (sioProxies != null)
					addJarEntry(jos, packageName + "/proxy", sioProxies); // $NON-NLS-1$
				
			}
		}
    }

	/**
	 * Builds the CAP file manifest.
	 */
	private Manifest getJarManifest(BundleMerger bundle,
			ExtendedHeaderComponent header, Manifest baseManifest) throws IOException {
		Manifest mf = null;
		// A null base starts an empty manifest; otherwise the base is copied, so an existing
		// section for this package is extended with the attributes below rather than discarded.
		if (baseManifest == null) {
			mf = new Manifest();
		} else {
			mf = new Manifest(baseManifest);
		}
		Attributes mfa = mf.getMainAttributes();
		// All bundle attributes go into one per-entry section named after packageName; the main
		// section holds only the manifest version and the creating JVM's version and vendor.
		final String entryName = packageName;
		Attributes entryAttributes = mf.getAttributes(entryName);
		if (entryAttributes == null) {
			entryAttributes = new Attributes();
		}

		mfa.put(Attributes.Name.MANIFEST_VERSION, "1.0"); // $NON-NLS-1$
		mfa.put(CapWriter.CREATED_BY, 
				System.getProperty("java.version") + " (" + 
				System.getProperty("java.vendor") + ")"); // $NON-NLS-1$
		// timeStamp is the same value addJarEntry stamps on every entry, so the manifest date and
		// entry times agree.
		Date d = new Date(timeStamp);
		entryAttributes.put(CapWriter.TIMESTAMP, d.toString());
		entryAttributes.put(CapWriter.CONVERTER_VERSION, ToolsVersion.getVersion(1));
		entryAttributes.put(CapWriter.CONVERTER_PROVIDER, "Oracle Corporation");
		entryAttributes.put(CapWriter.CAP_FILE_VERSION, "2.3"); // $NON-NLS-1$
		// Slashes become dots, so a name like com/foo/bar is written as com.foo.bar.
		entryAttributes.put(BUNDLE_NAME, packageName.replace('/', '.'));
		entryAttributes.put(BUNDLE_VERSION, header.bundleMajor + "." + header.bundleMinor); // $NON-NLS-1$
		entryAttributes.put(BUNDLE_AID, new Aid(bundleAID).toString());

		// Java packages
		int j = 1;
		boolean integerSupport = false;
		// j numbers packages from 1 in the order getPackages returns them; each package adds Name,
		// AID and Version keys plus two keys per applet, with i restarting at 1 for every package.
		for (JCPackage jcPkg : bundle.getPackages()) {
			int i = 1;
			// Set once any package uses integers; after the loops it decides whether
			// INTEGER_SUPPORT is TRUE or FALSE.
			if (!integerSupport && jcPkg.usesIntegers()) {
				integerSupport = true;
			}
			entryAttributes.put(
					new Attributes.Name( "Java-Card-Package-" + j + "-Name"), // $NON-NLS-1$
					jcPkg.getName().replace('/', '.'));
			
			// Only the first publicNumber packages expose their AID and version; with publicNumber
			// 2 and three packages, package 3 gets private for both.
			final boolean pub = (j <= bundle.publicNumber);
			entryAttributes.put(
					new Attributes.Name("Java-Card-Package-" + j + "-AID"), // $NON-NLS-1$
					(pub ?
							jcPkg.getIdentifier().getAid().toString() : 						 
							"private"
					));
			entryAttributes.put(
					new Attributes.Name( "Java-Card-Package-" + j + "-Version"), // $NON-NLS-1$
					(pub ?
						jcPkg.getIdentifier().getMajorVersion() + "." //$NON-NLS-1$
								+ jcPkg.getIdentifier().getMinorVersion() :
							"private"
					));
			// Applets in package

			Enumeration<AppletDeclarator> f = jcPkg.appletElements();
			while (f.hasMoreElements()) {
				AppletDeclarator ad = f.nextElement();

				entryAttributes.put(
						new Attributes.Name("Java-Card-Package-" + j + "-Java-Card-Applet-" //$NON-NLS-1$
								+ i + "-Name"), ad.getName()); //$NON-NLS-1$
				entryAttributes
						.put(
								new Attributes.Name("Java-Card-Package-" + j + "-Java-Card-Applet-" //$NON-NLS-1$
										+ i + "-AID"), ad.getAid().toString()); //$NON-NLS-1$
				i++;
			}
			j++;
		}

		// Imported packages
		int k = 1;
		// Imports are numbered by k from 1, each giving an AID key and a major.minor Version key.
		for (PackageIdentifier pi : bundle.getImports()) {
			entryAttributes.put(new Attributes.Name("Java-Card-Imported-Package-" //$NON-NLS-1$
							+ k + "-AID"), pi.getAid().toString());
			
			entryAttributes.put(new Attributes.Name( "Java-Card-Imported-Package-" //$NON-NLS-1$
							+ k + "-Version"),
							pi.getMajorVersion() + "." + pi.getMinorVersion());
			k++;
		}

		// Misc
		if (integerSupport) {
			entryAttributes.put(CapWriter.INTEGER_SUPPORT, "TRUE"); // $NON-NLS-1$
		} else {
			entryAttributes.put(CapWriter.INTEGER_SUPPORT, "FALSE"); // $NON-NLS-1$
		}

		// Stored last so the section holds every attribute added above; when it came from
		// baseManifest, the same Attributes object is put back under its name.
		mf.getEntries().put(entryName, entryAttributes);
		return mf;
	}

	/**
	 * Serializes one component and stores it at packageName/javacard/name with the shared
	 * timestamp. A null byte array raises NullPointerException naming the entry instead of
	 * producing an empty entry.
	 */
	private void addJarEntry(JarOutputStream jos, String name, ExtendedComponent component)
			throws IOException {
		byte[] data = component.toByteArray();

		if (data == null) {
			// should never happen.
			throw new NullPointerException("Bad Component:" + name); //$NON-NLS-1$
		}
		JarEntry je = new JarEntry(packageName + "/javacard/" + name); // $NON-NLS-1$
		je.setSize(data.length);
		je.setTime(timeStamp);
		// CRC over exactly the bytes written; for STORED entries the stream checks this value and
		// the size when the entry is closed.
		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		je.setCrc(crc.getValue());
		jos.putNextEntry(je);
		jos.write(data, 0, data.length);
	}

	
	
	/**
	 * Collects target offsets from the three components into one table, then rewrites the debug
	 * data from Globals with them. The lookups below use class names for classes and class/member
	 * strings for members, reading the offset from slot 0. Without Globals debug data the result
	 * is empty; an IOException during merging returns whatever had been written so far.
	 */
	private byte[] mergeDebugOffsets(ExtendedClassComponent classes,
			ExtendedMethodComponent methods,
			StaticFieldComponent staticFields) {

		Hashtable<String, Integer[]> offsets = new Hashtable<String, Integer[]>();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		classes.getDebugOffsets(offsets);
		methods.getDebugOffsets(offsets);
		staticFields.getDebugOffsets(true, offsets);

		try {
			if (Globals.getOutputDebugData() != null) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Globals.getOutputDebugData()));
				mergeDebugComponent(dis, dos, offsets);
			}
			bos.flush();
		} catch (IOException e) {
			// ignore
		}

		return bos.toByteArray();

	}

	/**
	 * Streams the debug component field by field: u1 tag, u4 size, a u2-counted UTF string table,
	 * then a u1-counted package list, each with a u2 token and a u2-counted class list. Only
	 * offsets inside records change, and each keeps its width, so the output length equals the
	 * input and the copied size stays valid.
	 */
	private void mergeDebugComponent(DataInputStream dis, 
			DataOutputStream dos, Map<String, Integer[]> offsets)
			throws IOException {

		// tag
		dos.writeByte(dis.readUnsignedByte());

		// size
		dos.writeInt(dis.readInt());

		// string count
		int string_count = dis.readUnsignedShort();
		dos.writeShort(string_count);

		// strings
		String[] strings = new String[string_count];
		// The strings are kept so later records can turn their name and descriptor indices into
		// lookup keys.
		for (int s = 0; s < string_count; s++) {
			strings[s] = dis.readUTF();
			dos.writeUTF(strings[s]);
		}

		// package count
		int package_count = dis.readUnsignedByte();
		dos.writeByte(package_count);

		for (int p = 0; p < package_count; p++) {

			// package token
			dos.writeShort(dis.readUnsignedShort());

			// class count
			int class_count = dis.readUnsignedShort();
			dos.writeShort(class_count);

			for (int c = 0; c < class_count; c++) {
				mergeClassDebugInfo(dis, dos, strings, offsets);
			}

		}

	}

	/**
	 * Copies one class record and substitutes its offset with the table entry for the class name
	 * from the string table; a name absent from the table makes offsets.get return null and throws
	 * NullPointerException. Fields are merged before methods because that is their order in the
	 * stream.
	 */
	private void mergeClassDebugInfo(DataInputStream dis, 
			DataOutputStream dos, String[] strings,
			Map<String, Integer[]> offsets) throws IOException {

		// name index
		int name_index = dis.readUnsignedShort();
		dos.writeShort(name_index);

		// access flags
		dos.writeShort(dis.readUnsignedShort());

		// offset, dropped and replaced by the computed one
		dis.readUnsignedShort();

		String name = strings[name_index];
		Integer offset = offsets.get(name)[0];
		dos.writeShort(offset);

		// signature index
		dos.writeShort(dis.readUnsignedShort());

		// directory index
		dos.writeShort(dis.readUnsignedShort());

		// interface count
		int interface_count = dis.readUnsignedByte();
		dos.writeByte(interface_count);

		// field count
		int field_count = dis.readUnsignedShort();
		dos.writeShort(field_count);

		// method count
		int method_count = dis.readUnsignedShort();
		dos.writeShort(method_count);

		// interfaces
		for (int i = 0; i < interface_count; i++)
			dos.writeShort(dis.readUnsignedShort());

		// fields
		for (int f = 0; f < field_count; f++)
			mergeFieldDebugInfo(dis, dos, strings, offsets, name);

		// methods
		for (int m = 0; m < method_count; m++)
			mergeMethodDebugInfo(dis, dos, strings, offsets, name);
	}

	/**
	 * Copies one method record. Abstract methods (flag 0x400) get a zero byte and a zero offset;
	 * others look up className/name plus descriptor, e.g. a/B/foo(I)V, writing slot 1 as the byte
	 * and slot 0 as the offset.
	 */
	private void mergeMethodDebugInfo(DataInputStream dis, 
			DataOutputStream dos, String[] strings,
			Map<String, Integer[]> offsets, String className) throws IOException {

		
		final int ACC_ABSTRACT = 0x400;
		
		
		// name index
		int name_index = dis.readUnsignedShort();
		dos.writeShort(name_index);

		// descriptor index
		int descriptor_index = dis.readUnsignedShort();
		dos.writeShort(descriptor_index);

		// access flags
		int access_flags = dis.readUnsignedShort();
		dos.writeShort(access_flags);
		final boolean isAbstract = ((access_flags & ACC_ABSTRACT) != 0);

		// old byte and short values, dropped and replaced below
		dis.readUnsignedByte();
		dis.readUnsignedShort();

		if (isAbstract) {
			dos.writeByte(0);
			dos.writeShort(0);
		} else {
			String name = strings[name_index];
			String descriptor = strings[descriptor_index];

			String signature = className + "/" + name + descriptor;

			Integer offset = offsets.get(signature)[0];
			
			dos.writeByte(offsets.get(signature)[1]);
			dos.writeShort(offset);
		}
		
		

		// catch index
		dos.writeByte(dis.readUnsignedByte());

		// flags, allocator
		dos.writeShort(dis.readUnsignedShort());

		// variable count
		int variable_count = dis.readUnsignedShort();
		dos.writeShort(variable_count);

		// line number count
		int line_count = dis.readUnsignedShort();
		dos.writeShort(line_count);

		// variables

		for (int v = 0; v < variable_count; v++) {
			// Each variable entry is one byte followed by four shorts, 9 bytes, copied verbatim.
			dos.writeByte(dis.readUnsignedByte());
			dos.writeShort(dis.readUnsignedShort());
			dos.writeShort(dis.readUnsignedShort());
			dos.writeShort(dis.readUnsignedShort());
			dos.writeShort(dis.readUnsignedShort());
		}

		// line numbers
		for (int k = 0; k < line_count; k++) {
			// Each line number entry is three shorts, 6 bytes, copied verbatim.
			dos.writeShort(dis.readUnsignedShort());
			dos.writeShort(dis.readUnsignedShort());
			dos.writeShort(dis.readUnsignedShort());
		}

	}

	/**
	 * Copies one field record. Static fields other than final primitives keep their first short
	 * and get the offset stored for className/fieldName; all other fields keep a 4-byte constant
	 * value index. Both branches consume four bytes, so the record length does not change.
	 */
	private void mergeFieldDebugInfo(DataInputStream dis, 
			DataOutputStream dos, String[] strings,
			Map<String, Integer[]> offsets, String className) throws IOException {
		
		final int ACC_STATIC = 0x0008;
		final int ACC_FINAL = 0x0010;
		
		// name index
		int name_index = dis.readUnsignedShort();
		dos.writeShort(name_index);

		// descriptor index
		int descriptor_index = dis.readUnsignedShort();
		dos.writeShort(descriptor_index);

		// access flags
		int access_flags = dis.readUnsignedShort();
		dos.writeShort(access_flags);
		final boolean isStatic = ((access_flags & ACC_STATIC) != 0);
		final boolean isFinal = ((access_flags & ACC_FINAL) != 0);
		final boolean isPrimitive = strings[descriptor_index].length() == 1;

		if (isStatic && !(isFinal && isPrimitive)) {

			dos.writeShort(dis.readUnsignedShort());
			dis.readUnsignedShort(); // dropped; replaced by the computed offset
			
			String name = className + "/" + strings[name_index];

			Integer offset = offsets.get(name)[0];
			dos.writeShort(offset);

		} else {
			// const value index
			dos.writeInt(dis.readInt());
		}

	}
}
