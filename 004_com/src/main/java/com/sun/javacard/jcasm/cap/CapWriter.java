/*
 * Packs a converted Java Card package into a JAR-format CAP file whose manifest describes the
 * package, its applets and its imports. Each publish overload opens a stored (uncompressed)
 * JarOutputStream with the manifest from getJarManifest. It then writes the component entries,
 * either copied from an existing CAP loaded into capEntries or serialized from component objects,
 * and finally calls publishCommon for the XML descriptors and class files. Every generated entry
 * and the manifest creation time use the single timeStamp taken when the writer is built. A
 * requested Debug component is rebuilt from Globals.outputDebugData, with class, method and field
 * offsets patched in from the class, method and static field components.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.util.Strings;
import com.sun.javacard.debugcomponent.DebugComponent;
import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;

/**
 * This class handles the generation of the JAR file (CAP file).
 * It also builds the MANIFEST file in the JAR file.
 */

public class CapWriter {

	/**
	 * Per-package attribute names: getJarManifest puts these in a named section keyed by the
	 * package name, not in the main attributes.
	 */
	private static final java.util.jar.Attributes.Name TIMESTAMP = new java.util.jar.Attributes.Name("Java-Card-CAP-Creation-Time");
	private static final java.util.jar.Attributes.Name CAP_FILE_VERSION = new java.util.jar.Attributes.Name("Java-Card-CAP-File-Version");
	private static final java.util.jar.Attributes.Name CONVERTER_VERSION = new java.util.jar.Attributes.Name("Java-Card-Converter-Version");
	private static final java.util.jar.Attributes.Name CONVERTER_PROVIDER = new java.util.jar.Attributes.Name("Java-Card-Converter-Provider");
	private static final java.util.jar.Attributes.Name PACKAGE_VERSION = new java.util.jar.Attributes.Name("Java-Card-Package-Version");
	private static final java.util.jar.Attributes.Name PACKAGE_NAME = new java.util.jar.Attributes.Name("Java-Card-Package-Name");
	private static final java.util.jar.Attributes.Name PACKAGE_AID = new java.util.jar.Attributes.Name("Java-Card-Package-AID");
	private static final java.util.jar.Attributes.Name INTEGER_SUPPORT = new java.util.jar.Attributes.Name("Java-Card-Integer-Support-Required");

	/**
	 * Main-section attribute names, written once for the whole archive.
	 */
	private static final java.util.jar.Attributes.Name CREATED_BY = new java.util.jar.Attributes.Name("Created-By");
	private static final java.util.jar.Attributes.Name JCRD_VERSION = new java.util.jar.Attributes.Name("Runtime-Descriptor-Version");
	private static final java.util.jar.Attributes.Name APPLICATION_TYPE = new java.util.jar.Attributes.Name("Application-Type");
	private static final java.util.jar.Attributes.Name SEALED = new java.util.jar.Attributes.Name("Sealed");
	private static final java.util.jar.Attributes.Name CLASSIC_PKG_AID = new java.util.jar.Attributes.Name("Classic-Package-AID");

	/**
	 * Output CAP file; it is created by publish and deleted by the first overload on failure.
	 */
	protected java.io.File file;
	/**
	 * Path prefix for every generated entry, e.g. packageName/javacard/Header.cap.
	 */
	protected String packageName;
	/**
	 * Taken once in the constructor so all generated entries share one modification time, which
	 * also matches the manifest's creation time.
	 */
	protected long timeStamp;
	/**
	 * Filled by readInputCap and keyed by exact entry name; as a Hashtable its enumeration order
	 * in publish is not the order of the input file.
	 */
	private java.util.Hashtable<String, JarEntryData> capEntries = new java.util.Hashtable<>();
	/**
	 * Creates a writer for the given CAP file.
	 * @param file jar file
	 * @param packageName package path used for the entries
	 */
	public CapWriter(java.io.File file, String packageName) {
		this.file = file;
		this.packageName = packageName;
		this.timeStamp = System.currentTimeMillis();
	}

	/**
	 * Loads every entry of an existing CAP (JAR) file into capEntries, keyed by entry name, so
	 * publish can copy them again. A later entry with the same name replaces an earlier one. Any
	 * failure is rethrown as an unchecked exception.
	 */
	void readInputCap(String capFileName){
		try{
			java.util.jar.JarInputStream jis = null;
			java.io.File inputCapFile = new java.io.File(capFileName);
			jis = new java.util.jar.JarInputStream(new java.io.FileInputStream(inputCapFile));
			// The returned manifest is not kept; publish writes a new one built by getJarManifest.
			jis.getManifest();
			java.util.jar.JarEntry jarEntry=null;

			while( (jarEntry=jis.getNextJarEntry()) != null) {
				JarEntryData jed = new JarEntryData();
				jed.je = jarEntry;
				// The buffer is sized from the entry's declared size, and the loop repeats reads
				// because a single read may return fewer bytes; it stops early if the stream ends.
				byte[] data = new byte[(int) jarEntry.getSize()];
				int read = 0;
				while (read < data.length) {
					int n = jis.read(data, read, data.length - read);
					if (n < 0) break;
					read += n;
				}
				jed.data = data;
				capEntries.put(jarEntry.getName(), jed);	
			}
		}
		catch(Exception e){throw new RuntimeException(e);}
	}
	
	/**
	 * Searches the loaded entries case-insensitively for one ending in /javacard/header.cap and
	 * returns the lowercased text before /header.cap. For example, "a/b/javacard/Header.cap" gives
	 * "a/b/javacard". It returns null when nothing matches, and with several matches the first
	 * found in Hashtable order wins.
	 */
	private String findPackageName(){
		java.util.Enumeration<String> e = capEntries.keys();
		String eachEntry;
		String retVal = null;
		
		while(e.hasMoreElements()){
			eachEntry=e.nextElement().toLowerCase();
			if(eachEntry.endsWith("/javacard/header.cap")){
				retVal = eachEntry.substring(0, eachEntry.indexOf("/header.cap"));
				break;
			}
		}
		return retVal;
	}

	/**
	 * Rewrites the CAP named by profile.inputCapName. The manifest is rebuilt from the header's
	 * package, and only loaded entries whose lowercased names start with findPackageName's prefix
	 * are copied, so entries outside that javacard directory are dropped. publishCommon then adds
	 * the XML and class entries. If the output cannot be opened, capWriter.1 is reported and
	 * nothing is written; any later exception closes the stream, deletes the output file and is
	 * rethrown unchecked.
	 */
	public void publish(java.io.File[] classFiles, java.io.File[] proxyFiles, AppletXml appletXml,
                        JavacardXml javacardXml, ConversionProfile profile, com.sun.javacard.jcasm.cap.HeaderComponent header) {
		readInputCap(profile.inputCapName);
		String pkg = findPackageName();
		JarOutputStream jos = null;
		try {
			try {
				jos = new JarOutputStream(new FileOutputStream(file), getJarManifest(header.getParentPackage()));
			} catch (IOException ioe) {
				Msg.error("capWriter.1", new Object[] { file.getAbsolutePath() });
				return;
			}
			// With STORED, putNextEntry needs each entry's size and CRC set in advance, so every
			// addJarEntry overload computes both before writing.
			jos.setMethod(JarOutputStream.STORED);

			java.util.Enumeration<String> e = capEntries.keys();
			String eachEntry;
			while(e.hasMoreElements()){
				eachEntry=e.nextElement();
				// pkg is null when no header entry was found; startsWith then throws, and the
				// outer catch removes the partial file and rethrows.
				if( (eachEntry.toLowerCase()).startsWith(pkg)){
					JarEntryData jed = capEntries.get(eachEntry);
					addJarEntry(jos, jed.je, jed.data);
				}
			}
			publishCommon(jos, classFiles, proxyFiles, appletXml, javacardXml);
			jos.close();
		} catch (Exception ex) {
			if (jos != null) {
				try { jos.close(); } catch (IOException ignored) { }
			}
			file.delete();
			throw new RuntimeException(ex);
		}

	}

    /**
     * Builds a new CAP from component objects, writing them under packageName/javacard/ in the
     * fixed order below. Applet, Export, Descriptor and Debug are written only when passed
     * non-null, and the rest are always written. An open failure reports capWriter.1 and returns;
     * IOExceptions after that reach the caller.
     */
    public void publish(HeaderComponent header, DirectoryComponent directory, AppletComponent applet,
                        ImportComponent importCmp, ConstantPoolComponent constantPool, ClassComponent classCmp,
                        MethodComponent method, StaticFieldComponent staticFieldCmp, ReferenceLocationComponent referenceLocation,
                        ExportComponent expCmp, DescriptorComponent descriptorCmp, DebugComponent debugCmp,
                        java.io.File[] classFiles, java.io.File[] proxyFiles, AppletXml appletXml, JavacardXml javacardXml)
			throws IOException {

        JarOutputStream jos = null;
		try {
            jos = new JarOutputStream(new FileOutputStream(file), getJarManifest(header.getParentPackage()));
		} catch (IOException ioe) {
			Msg.error("capWriter.1", new Object[] { file.getAbsolutePath() });
			return;
		}
		jos.setMethod(JarOutputStream.STORED);
		addJarEntry(jos, "Header.cap", header);
		addJarEntry(jos, "Directory.cap", directory);
		if(applet != null){
			addJarEntry(jos, "Applet.cap", applet);
		}
		addJarEntry(jos, "Import.cap", importCmp);
		addJarEntry(jos, "ConstantPool.cap", constantPool);
		addJarEntry(jos, "Class.cap", classCmp);
		addJarEntry(jos, "Method.cap", method);
		addJarEntry(jos, "StaticField.cap", staticFieldCmp);
		addJarEntry(jos, "RefLocation.cap", referenceLocation);
		if(expCmp != null)
			addJarEntry(jos, "Export.cap", expCmp);
		if(descriptorCmp != null)
			addJarEntry(jos, "Descriptor.cap", descriptorCmp);
		if (debugCmp != null)
			addJarEntry(jos, "Debug.cap", mergeDebugOffsets(classCmp, method, staticFieldCmp));
		publishCommon(jos, classFiles, proxyFiles, appletXml, javacardXml);
		jos.close();
	}

    /**
     * Adds the entries outside the component directory. With applet.xml present, class files go
     * under APPLET-INF/classes/<packageName> and proxy files under its proxy subdirectory; without
     * it they go under <packageName> directly. applet.xml and proxy files are written only when
     * classFiles is non-null, while javacard.xml does not depend on it.
     */
    private void publishCommon(JarOutputStream jos, java.io.File[] classFiles, java.io.File[] proxyFiles, AppletXml appletXml, JavacardXml javacardXml) throws IOException{
        if (javacardXml != null) addJarEntry(jos, "META-INF/javacard.xml", javacardXml);
		if (classFiles != null) {
			if (appletXml != null){
				addJarEntry(jos, "APPLET-INF/applet.xml", appletXml);
				addJarEntry(jos, "APPLET-INF/classes/"+packageName, classFiles);
				if (proxyFiles != null) {
					addJarEntry(jos, "APPLET-INF/classes/"+packageName + "/proxy",
							proxyFiles);
				}
			}
			else{
				addJarEntry(jos, packageName, classFiles);
				if (proxyFiles != null) {
					addJarEntry(jos, packageName + "/proxy", proxyFiles);
				}
			}
		}
	}

	/**
	 * The main section marks the archive as a sealed classic applet and gives the package AID in
	 * the URI form from Strings.toAidURI. A section named jcp.getName() holds the creation time,
	 * converter version and provider, CAP version, package version, dotted package name, AID,
	 * numbered applets and imports, and the integer-support flag.
	 */
	private Manifest getJarManifest(JCPackage jcp) throws IOException {
		Manifest manifest = new Manifest();
		Attributes attrs = manifest.getMainAttributes();
		String entld = jcp.getName();
		Attributes pkgNameAttrs = new Attributes();
		attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attrs.put(CREATED_BY,
				System.getProperty("java.version") + " ("
						+ System.getProperty("java.vendor") + ")");
		attrs.put(JCRD_VERSION, "3.0");
		attrs.put(APPLICATION_TYPE, "classic-applet");
		attrs.put(SEALED, "true");
		String hexValue = Strings
				.toAidURI(jcp.getIdentifier().getAid().toByteArray());
		attrs.put(CLASSIC_PKG_AID, hexValue);

		// General information
		Date date = new Date(timeStamp);
		pkgNameAttrs.put(TIMESTAMP, date.toString());
		pkgNameAttrs.put(CONVERTER_VERSION, ToolsVersion.getVersion(1));
		pkgNameAttrs.put(CONVERTER_PROVIDER, "Sun Microsystems Inc.");

		// current package
		if (jcp.is22Package()) {
			// The CAP version label depends only on is22Package.
			pkgNameAttrs.put(CAP_FILE_VERSION, "2.2");
		} else {
			pkgNameAttrs.put(CAP_FILE_VERSION, "2.1");
		}
		pkgNameAttrs.put(PACKAGE_VERSION, jcp.getIdentifier().getMajorVersion()
				+ "." + jcp.getIdentifier().getMinorVersion());
		pkgNameAttrs.put(PACKAGE_NAME, jcp.getName().replace('/', '.'));
		pkgNameAttrs.put(PACKAGE_AID, jcp.getIdentifier().getAid().toString());
		// Applets are numbered from 1 in enumeration order; the second applet yields
		// Java-Card-Applet-2-Name and Java-Card-Applet-2-AID.
		int i = 1;
		for (java.util.Enumeration<?> e = jcp.appletElements(); e
				.hasMoreElements();) {
			AppletDeclarator app = (AppletDeclarator) e.nextElement();
			pkgNameAttrs.put(new Attributes.Name("Java-Card-Applet-" + i
					+ "-Name"), app.getName());
			pkgNameAttrs.put(new Attributes.Name("Java-Card-Applet-" + i
					+ "-AID"), app.getAid().toString());
			i++;
		}

		// The counter restarts so imported packages get their own 1-based numbering.
		i = 1;
		for (java.util.Enumeration<?> e = jcp.importElements(); e
				.hasMoreElements();) {
			PackageIdentifier pkgIds = (PackageIdentifier) e.nextElement();
			pkgNameAttrs.put(new Attributes.Name("Java-Card-Imported-Package-"
					+ i + "-AID"), pkgIds.getAid().toString());
			pkgNameAttrs.put(new Attributes.Name("Java-Card-Imported-Package-"
					+ i + "-Version"), pkgIds.getMajorVersion() + "."
					+ pkgIds.getMinorVersion());
			i++;
		}

		if (jcp.usesIntegers()) {
			pkgNameAttrs.put(INTEGER_SUPPORT, "TRUE");
		} else {
			pkgNameAttrs.put(INTEGER_SUPPORT, "FALSE");
		}
		manifest.getEntries().put(entld, pkgNameAttrs);

		return manifest;
	}

	/**
	 * Copies an entry loaded by readInputCap. The name and time are reused, but size and CRC are
	 * recomputed from the bytes because STORED needs them; null data fails with the entry name in
	 * the message.
	 */
	private void addJarEntry(JarOutputStream jos, JarEntry je, byte[] data) throws IOException{
		JarEntry jarEntry;
		if (data == null ) throw new NullPointerException("Bad Data:"+je.getName());
		jarEntry = new JarEntry(je.getName());
		jarEntry.setSize((long) data.length);
		jarEntry.setTime(je.getTime());
		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		jarEntry.setCrc(crc.getValue());
		jos.putNextEntry(jarEntry);
		jos.write(data, 0, data.length);
	}

	/**
	 * XML entries are written at the exact path given, not under packageName/javacard.
	 */
	private void addJarEntry(JarOutputStream jos, String entryName, Xml data) throws IOException {
		byte[] content = data.toByteArray();
		JarEntry je = new JarEntry(entryName);
		je.setSize((long) content.length);
		je.setTime(timeStamp);
		CRC32 crc = new CRC32();
		crc.update(content, 0, content.length);
		je.setCrc(crc.getValue());
		jos.putNextEntry(je);
		jos.write(content, 0, content.length);
	}

	private void addJarEntry(JarOutputStream jos, String entryName, java.io.File[] file)
			throws IOException {
		for (int i = 0; i < file.length; i++) {

			java.io.File diFile = file[i];
			DataInputStream dis = new DataInputStream(
					new BufferedInputStream(
							new java.io.FileInputStream(diFile)));
			byte[] data = new byte[dis.available()];
			dis.read(data);
			String tmpPath = entryName + "/" + diFile.getName();
			JarEntry je = new JarEntry(tmpPath);
			je.setSize((long) data.length);
			je.setTime(timeStamp);
			CRC32 crc = new CRC32();
			crc.update(data, 0, data.length);
			je.setCrc(crc.getValue());
			jos.putNextEntry(je);
			jos.write(data, 0, data.length);
		}
	}

	/**
	 * A component whose toByteArray returns null is rejected with the entry name before anything
	 * is written for it.
	 */
	private void addJarEntry(JarOutputStream jos, String entryName,
			Component component) throws IOException {
		byte[] data = component.toByteArray();
		if (data == null)
		  {
		    throw new NullPointerException("Bad Component:"+entryName);
		  }
		
		JarEntry je = new JarEntry(packageName + "/javacard/" + entryName);
		je.setSize((long) data.length);
		je.setTime(timeStamp);
		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		je.setCrc(crc.getValue());
		jos.putNextEntry(je);
		jos.write(data, 0, data.length);
	}

	/**
	 * Writes raw bytes under the component directory; it is used for the rebuilt Debug.cap.
	 */
	private void addJarEntry(JarOutputStream jos, String entryName,
			byte[] data) throws IOException {
		JarEntry je = new JarEntry(packageName + "/javacard/" + entryName);
		je.setSize((long) data.length);
		je.setTime(timeStamp);
		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		je.setCrc(crc.getValue());
		jos.putNextEntry(je);
		jos.write(data, 0, data.length);
	}

	/**
	 * Collects name-to-offset entries from the class, method and static field components into one
	 * table, then copies the debug data while replacing offsets with those values. An IOException
	 * is swallowed and whatever was written before it is returned. When Globals.outputDebugData is
	 * null the result is an empty array.
	 */
	private byte[] mergeDebugOffsets(ClassComponent classComp,
			MethodComponent methodComp, StaticFieldComponent staticFieldComp) {
		Hashtable<String, Integer> offsets = new Hashtable<>();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dops = new DataOutputStream(bos);
		classComp.getDebugOffsets(offsets);
		methodComp.getDebugOffsets(offsets);
		staticFieldComp.getDebugOffsets(offsets);
		try {
			if (Globals.outputDebugData != null) {
				DataInputStream dips = new DataInputStream(
						new java.io.ByteArrayInputStream(
								Globals.outputDebugData));
				mergeDebugComponent(dips, dops, offsets);
			}
			bos.flush();
		} catch (IOException _e) {
		}
		return bos.toByteArray();
	}

	/**
	 * Copies a byte and a short, then a string count and that many UTF strings, keeping the
	 * strings for name lookups. After one more short, it reads a class count and merges that many
	 * class records.
	 */
	private void mergeDebugComponent(DataInputStream dips,
			DataOutputStream dops, Map<String, Integer> offsets)
			throws IOException {
		dops.writeByte(dips.readUnsignedByte());
		dops.writeShort(dips.readUnsignedShort());
		int i = dips.readUnsignedShort();
		dops.writeShort(i);
		String strings[] = new String[i];
		// copy the debug string table
		for (int j = 0; j < i; j++) {
			strings[j] = dips.readUTF();
			dops.writeUTF(strings[j]);
		}

		dops.writeShort(dips.readUnsignedShort());
		int k = dips.readUnsignedShort();
		dops.writeShort(k);
		for (int j = 0; j < k; j++)
			mergeClassDebugInfo(dips, dops, strings, offsets);
	}
	private void mergeClassDebugInfo(DataInputStream dips,
			DataOutputStream dops, String strings[], Map<String, Integer> offsets)
			throws IOException {
		// The first short of a class record indexes strings for the class name, and the third
		// short is replaced by offsets.get(name). A name missing from offsets makes get return
		// null, and intValue then throws NullPointerException, which is not caught as an
		// IOException.
		int i = dips.readUnsignedShort();
		dops.writeShort(i);
		dops.writeShort(dips.readUnsignedShort());
		dips.readUnsignedShort(); // replaced by the offset of the class
		String s = strings[i];
		dops.writeShort(offsets.get(s).intValue());
		dops.writeShort(dips.readUnsignedShort());
		dops.writeShort(dips.readUnsignedShort());
		// Copies j shorts unchanged, then k field records and l method records, each resolved
		// against class name s.
		int j = dips.readUnsignedByte();
		dops.writeByte(j);
		int k = dips.readUnsignedShort();
		dops.writeShort(k);
		int l = dips.readUnsignedShort();
		dops.writeShort(l);
		int j1;
		for (j1 = 0; j1 < j; j1++)
			dops.writeShort(dips.readUnsignedShort());

		for (j1 = 0; j1 < k; j1++)
			mergeFieldDebugInfo(dips, dops, strings, offsets, s);

		for (j1 = 0; j1 < l; j1++)
			mergeMethodDebugInfo(dips, dops, strings, offsets, s);

	}

	/**
	 * The record starts with a name index, a descriptor index and flags. When bit 0x400 of the
	 * flags is set, the offset is written as 0. Otherwise it is looked up under
	 * "<class>/<name><descriptor>"; for class "p/C", name "run" and descriptor "()V" the key is
	 * "p/C/run()V".
	 */
	private void mergeMethodDebugInfo(DataInputStream dips,
			DataOutputStream dops, String strings[], Map<String, Integer> offsets, String clsName)
			throws IOException {
		int i = dips.readUnsignedShort();
		dops.writeShort(i);
		int j = dips.readUnsignedShort();
		dops.writeShort(j);
		int k = dips.readUnsignedShort();
		dops.writeShort(k);
		boolean flag = (k & 0x400) != 0;
		dips.readUnsignedShort();
		if (flag)
			dops.writeShort(0);
		else {
			String s = strings[i];
			String s1 = strings[j];
			dops.writeShort(offsets.get(clsName + "/" + s + s1).intValue());
		}
		dops.writeByte(dips.readUnsignedByte());
		dops.writeShort(dips.readUnsignedShort());
		int l = dips.readUnsignedShort();
		dops.writeShort(l);
		int i1 = dips.readUnsignedShort();
		dops.writeShort(i1);
		int j1;
		// l entries of nine bytes (a byte and four shorts) and i1 entries of three shorts follow;
		// both are copied unchanged.
		for (j1 = 0; j1 < l; j1++) {
			dops.writeByte(dips.readUnsignedByte());
			dops.writeShort(dips.readUnsignedShort());
			dops.writeShort(dips.readUnsignedShort());
			dops.writeShort(dips.readUnsignedShort());
			dops.writeShort(dips.readUnsignedShort());
		}

		for (j1 = 0; j1 < i1; j1++) {
			dops.writeShort(dips.readUnsignedShort());
			dops.writeShort(dips.readUnsignedShort());
			dops.writeShort(dips.readUnsignedShort());
		}

	}

	/**
	 * The record starts with a name index, a type index and flags. When bit 8 is set and bit 0x10
	 * and a one-character type string are not both present, one short is copied and the next is
	 * replaced by the offset for "<class>/<name>". Otherwise four bytes are copied unchanged;
	 * flags 0x18 with type "I" take that path.
	 */
	private void mergeFieldDebugInfo(DataInputStream dips,
			DataOutputStream dops, String strings[], Map<String, Integer> offsets, String clsName)
			throws IOException {
		int i = dips.readUnsignedShort();
		dops.writeShort(i);
		int j = dips.readUnsignedShort();
		dops.writeShort(j);
		int k = dips.readUnsignedShort();
		dops.writeShort(k);
		boolean flag = (k & 8) != 0;
		boolean flag1 = (k & 0x10) != 0;
		boolean flag2 = strings[j].length() == 1;
		if (flag & !(flag1 & flag2)) {
			dops.writeShort(dips.readUnsignedShort());
			dips.readUnsignedShort(); // replaced by the offset of the field
			dops.writeShort(offsets.get(clsName + "/" + strings[i]).intValue());
		} else {
			dops.writeInt(dips.readInt());
		}
	}

	/**
	 * Pairs a loaded entry's metadata with its full bytes for publish to copy.
	 */
	class JarEntryData{
		JarEntry je;
		byte[] data;
	}
}
