/*
 * Keeps the debug proxy's registry of loaded classes, keyed both by class ID and by signature,
 * together with a package table indexed by package ID. Packages enter through the addPackageImpl
 * overloads, which stamp each class with its package ID, register it, queue the package for
 * superclass resolution and notify listeners; removePackage undoes this. Lookups map method and
 * field IDs, interpreter package/offset pairs and signatures back to class and method records.
 * store and restore serialize and rebuild the pool, and restore then refills the signature map.
 */
package com.sun.javacard.debugproxy.classparser;

import com.oracle.javacard.jcdebugproxy.ArrayDebugInfoImpl;
import com.oracle.javacard.jcdebugproxy.ClassDebugUtils;
import com.oracle.javacard.jcdebugproxy.ClassFileTokens;
import com.oracle.javacard.jcdebugproxy.DebugProxyMain;
import com.oracle.javacard.jcdebugproxy.ExportFileParser;
import com.oracle.javacard.jcdebugproxy.events.PackageEventListener;
import com.oracle.tee.tools.util.Utils;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.comm.EncodingUtils;
import com.sun.javacard.debugproxy.types.Location;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Represents the classes and interfaces on the VM.
 */
public class VMClassPool {

	/**
	 * Class ID to class record; also the lock guarding classSignatureToID, so the two maps change
	 * together.
	 */
	private final Map<Integer, ClassDebugInfo> classMap;
	/**
	 * Package table indexed by package ID; slots may be null when IDs are sparse or a package was
	 * removed.
	 */
	private ArrayList<PackageInfo> packages;
	/**
	 * Signature to class record, kept one-to-one with classMap by registerClass and removeClass.
	 */
	private final Map<String, ClassDebugInfo> classSignatureToID;
	/**
	 * Packages added since the last resolveDirectSuperClasses call, whose classes have not yet had
	 * superclasses assigned.
	 */
	private final ArrayList<ClassFileTokens> unresolved = new ArrayList<ClassFileTokens>();
	/**
	 * Dummy class from ExportFileParser, used as the fallback target when no real method matches
	 * an interpreter location.
	 */
	private ClassDebugInfo systemClass;
	/**
	 * Package name in dot form to ROM package ID string, loaded by parseRomPackagesIdFile for
	 * system-classes debugging mode.
	 */
	private final static Properties romPackagesIds = new Properties();
	/**
	 * Next ID handed to a package absent from romPackagesIds; starts at the number of entries
	 * loaded.
	 */
	private static int extPackagesCounter;
	/**
	 * Limits deserialization in restore to java.lang, java.util and the proxy's own packages; the
	 * trailing !* rejects every other class.
	 */
	private static final ObjectInputFilter CLASS_POOL_FILTER = ObjectInputFilter.Config
			.createFilter("java.lang.*;java.util.**;com.sun.javacard.**;com.oracle.**;!*");

	/**
	 * Serializable per-package record stored in packages; existOnVM starts as true until
	 * markPackageExistsInVM changes it.
	 */
	private static class PackageInfo implements Serializable {
		private static final long serialVersionUID = 42L;
		int id;
		boolean hasDebugInfo;
		byte[] aid;
		String name;
		boolean existOnVM = true;

		public PackageInfo(final int id, final byte[] aid, final boolean hasDebugInfo, final String name) {
			this.id = id;
			this.aid = aid;
			this.hasDebugInfo = hasDebugInfo;
			this.name = name;
		}

		@Override
		public String toString() {
			return "id: " + id + " aid: " + Utils.canonize(aid) + " name: " + name;
		}
	}

	/**
	 * The class ID is the method ID with its low eight bits dropped, e.g. method 0x012345 belongs
	 * to class 0x0123; the full ID then selects the method within that class.
	 */
	public MethodDebugInfo findMethodInfoByIndex(final int methodID) {
		ClassDebugInfo info = getClassByID(methodID >>> 8);
		if (info == null) {
			return null;
		}

		return info.getMethodInfoByIndex(methodID);
	}

	/**
	 * The class ID sits in the upper 32 bits of the field ID; the full 64-bit ID is passed on so
	 * the class can pick the field.
	 */
	public FieldDebugInfo findFieldInfoByIndex(final long fieldID) {

		ClassDebugInfo info = getClassByID((int) (fieldID >>> 32));
		if (info == null) {
			return null;
		}

		return info.getFieldInfoByIndex(fieldID);
	}

	/**
	 * Fills in the class and method records of a location from its IDs, keeping any already set;
	 * if the class is unregistered or its package is not marked as present on the VM, both are
	 * cleared so callers see a null class.
	 */
	public Location initLocation(final Location loc) {

		if (!doesClassExist(loc.classId)) {
			loc.cl = null;
			loc.meth = null;
			return loc;
		}

		if (loc.cl == null) {
			loc.cl = getClassByID(loc.classId);
		}

		if (loc.meth == null) {
			loc.meth = loc.cl.getMethodInfoByIndex(loc.methodId);
		}

		return loc;
	}

	/**
	 * Ignores both arguments and always returns the dummy system class.
	 */
	public ClassDebugInfo createStubOnVMData(final short packageID, final int location) {
		return systemClass;
	}

	/**
	 * Writes classMap, then packages; restore reads them back in that same order. The signature
	 * map is not written and is rebuilt on restore.
	 */
	public void store(final OutputStream out) throws IOException {
		Log.LOG(3, "*VMClassPool.store");
		try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(classMap);
			oos.writeObject(packages);
		}
	}

	/**
	 * Writes package and class counts, then each package's classes with modifiers, superclass,
	 * interfaces, methods and fields, then a list of non-public classes.
	 */
	public void dumpHumanReadableLog(final File logFile) {
		try (PrintStream ps = new PrintStream(logFile, "US-ASCII")) {
			// packages
			int numOfPackages = packages.size();
			ps.println("Total number of packages: " + numOfPackages);

			// classes
			ps.println("Total number of classes: " + classMap.size());
			ps.flush();
			Collection<ClassDebugInfo> classes = classMap.values();

			// mapping packageId to list of clases in this package
			HashMap<Integer, ArrayList<ClassDebugInfo>> packages2ClassesMap = new HashMap<Integer, ArrayList<ClassDebugInfo>>(
					packages.size());

			//  Initialize the per-package class list maps
			int exception=0;
			// Groups classes by package; the system class and array classes have no package slot,
			// so they are counted as exceptions and skipped.
			for (ClassDebugInfo cdi : classes) {
				if(cdi==getSystemClass() || (cdi instanceof ArrayDebugInfoImpl) ) {
					exception++;
					continue;
				}
				PackageInfo pInfo = packages.get(cdi.getPackageID());
				if (!packages2ClassesMap.containsKey(pInfo.id)) {
					packages2ClassesMap.put(pInfo.id, new ArrayList<ClassDebugInfo>(10));
				}
				packages2ClassesMap.get(pInfo.id).add(cdi);
			}

			ps.println("(exceptions (JC_SystemClass; Arrays): "+exception);
			ps.println("-----------------------");
			ps.flush();

			ArrayList<ClassDebugInfo> nonPublicClasses = new ArrayList<ClassDebugInfo>();

			int classCount = 0;
			// Walks every package slot; slots without classes are skipped.
			for (int i = 0; i < packages.size(); i++) {
				// Groups are keyed by PackageInfo.id, which addPackageImpl sets equal to the slot
				// index, so indexing by i finds each package's classes.
				classes = packages2ClassesMap.get(i);
				if (classes == null) {
					continue;
				}

				ps.println();
				ps.println("Package: " + packages.get(i).toString());
				String s = "";
				ps.println("********************************");
				for (ClassDebugInfo cdi : classes) {
					if(cdi instanceof ArrayDebugInfoImpl)
						continue;

					classCount++;
					String name = cdi.getClassName();
					int packageId = cdi.getPackageID();
					// Masking with 0x7ff keeps the Modifier bits from public up to abstract, so
					// only those are printed.
					s = Modifier.toString(cdi.getRawAccessFlags() & 0x7ff);
					// A separator is added only when some modifier was printed, so a class with no
					// flags prints as plain "class X".
					if (!s.equals("")) {
						s += " ";
					}
					if (!Modifier.isPublic(cdi.getRawAccessFlags() & 0x7ff)) {
						nonPublicClasses.add(cdi);
					}
					ps.println();
					ps.println(s + "class " + name);
					ps.println("\textends " + cdi.getSuperClass());
					List<String> interfaces = cdi.getAllInterfaces();
					if (interfaces != null && !interfaces.isEmpty()) {
						ps.print("\t\timplements ");
						for (String intrfc : interfaces) {
							ps.print(intrfc + ", ");
						}
						ps.println();
					}
					ps.println("\tpackageId: " + packageId + ", location: " + cdi.getLocation());

					List<MethodDebugInfo> methods = cdi.getAllMethodInfo();
					if (!methods.isEmpty()) {
						ps.println("\tMethods:");
						for (MethodDebugInfo mdi : methods) {
							ps.println("\t\tid:" + mdi.getID() + " @" + mdi.getMethodOffset() + " " + Modifier.toString(mdi.getAccessFlags()) + " " + mdi.getName());
						}
					}

					List<FieldDebugInfo> fields = cdi.getAllFieldInfo();
					if (!fields.isEmpty()) {
						ps.println("\tFields:");
						for (FieldDebugInfo fdi : fields) {
							ps.println("\t\t@" + fdi.getContents() + " " + Modifier.toString(fdi.getAccessFlags()) + " " + fdi.getName());
						}
					}

				}
			}
			ps.println();
			ps.println("-----------------------");
			ps.println("non-public classes:");
			for (ClassDebugInfo cdi : nonPublicClasses) {
				ps.println("\t" + cdi.getClassName());
			}
			ps.println();
			ps.println("-----------------------");
			ps.println("Total class info count (incl. dummy JC_SystemClass): " + classCount);
			ps.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mark package with given index as existing (or not) on the card/simulator.
	 */
	public void markPackageExistsInVM(final int packageIndex, final boolean existOnVM) {
		// Indexes past the table end are logged and ignored, and null slots are skipped; the flag
		// is what doesClassExist, and therefore initLocation, checks.
		if (packageIndex >= packages.size()) {
			Log.LOG(3, "Ignore set package.existOnVM from VMClassPool(" + packageIndex + ">=" + packages.size() + ")");
			return;
		}
		PackageInfo info = packages.get(packageIndex);
		if (info != null) {
			info.existOnVM = existOnVM;
		}
	}

	public void printClassPoolInfo() {
		int numOfPackages = packages.size();
		Log.LOG(3, "VMClassPool.printInfo: packages: " + numOfPackages + " classes: " + classMap.size());
	}

	/**
	 * Replaces classMap's contents under its lock and the package table as a whole, re-adds every
	 * class's signature, and finally makes sure java/lang/Object has a toString method.
	 */
	public void restore(final InputStream in) throws IOException, ClassNotFoundException {
		Log.LOG(3, "*VMClassPool.restore");
		try (ObjectInputStream ois = new ObjectInputStream(in)) {
			// The filter is set before the first readObject so both reads are checked.
			ois.setObjectInputFilter(CLASS_POOL_FILTER);

			HashMap<Integer, ClassDebugInfo> restoredClassMap = (HashMap<Integer, ClassDebugInfo>) ois.readObject();

			synchronized (classMap) {
				classMap.clear();
				classMap.putAll(restoredClassMap);
			}
			packages = (ArrayList<PackageInfo>) ois.readObject();
		}

		Log.LOG(3, "going to set signatures...");
		// classSignatureToID is not serialized, so it is refilled from the restored classes.
		for (ClassDebugInfo cl : classMap.values()) {
			Log.LOG(3, "adding cl:" + cl);
			classSignatureToID.put(cl.getClassSignature(), cl);
		}
		// Object is looked up only after the signature map is refilled, since getClassBySignature
		// reads that map.
		ClassFileTokens.ClassDebugInfoImpl objectCdi =
			(ClassFileTokens.ClassDebugInfoImpl)getClassBySignature("Ljava/lang/Object;");

		ClassDebugUtils.ensureHas_toString(objectCdi);

	}

	/**
	 * Preregisters the four primitive array types and the dummy system class so they exist before
	 * any package is added.
	 */
	public VMClassPool() {
		classMap = new HashMap<Integer, ClassDebugInfo>(128, 0.75f);
		packages = new ArrayList<PackageInfo>(64);
		classSignatureToID = new HashMap<String, ClassDebugInfo>(128, 0.75f);
		registerClass(new ArrayDebugInfoImpl(0x1000001, "byte[]"));
		registerClass(new ArrayDebugInfoImpl(0x1000002, "boolean[]"));
		registerClass(new ArrayDebugInfoImpl(0x1000003, "short[]"));
		registerClass(new ArrayDebugInfoImpl(0x1000004, "int[]"));
		systemClass = ExportFileParser.createDummyClass();
		registerClass(systemClass);
	}

	/**
	 * Copy-on-write list: addPackageEventListener swaps in a new list, so a loop over listeners
	 * never sees it change while iterating.
	 */
	private ArrayList<PackageEventListener> listeners = new ArrayList<PackageEventListener>();

	public synchronized void addPackageEventListener(final PackageEventListener listener) {
		final ArrayList<PackageEventListener> copy = new ArrayList<PackageEventListener>();
		copy.addAll(listeners);
		copy.add(listener);
		listeners = copy;
	}

	/**
	 * Returns the JNI signature for the passed in textual java type name: byte[] : [B Stuff[] : [LStuff; int       : I
	 * 
	 * @param type
	 *                   -- type to encode
	 * @return String -- encoded string
	 */
	public static String getJNISignature(final String type) {
		// Counts '[]' pairs from the end, one '[' each, then maps the remaining base name to a
		// primitive letter (case-insensitive) or to L<name>; with slashes. Example:
		// "java.lang.String[][]" finds '[]' at 18, then 16, giving "[[" and base
		// "java.lang.String", so the result is "[[Ljava/lang/String;".
		int index = type.length();
		int preindex = index;
		Log.LOGN(6, "getJNISignature()  type == " + type);
		String str;
		StringBuilder buf = new StringBuilder();
		// Each search starts one before the previous match, so the next match must end no later
		// than where the previous one began.
		for (; (index = type.lastIndexOf("[]", index)) != -1;) {
			buf.append("[");
			preindex = index;
			index--;
		}
		String ret = buf.toString();
		// preindex is the start of the leftmost '[]' found, or the full length when there is none.
		str = type.substring(0, preindex);
		// analyze string and convert to JDWP primitive type or to JNI form of reference type
		if ("int".equalsIgnoreCase(str)) {
			ret += "I";
		} else if ("boolean".equalsIgnoreCase(str)) {
			ret += "Z";
		} else if ("short".equalsIgnoreCase(str)) {
			ret += "S";
		} else if ("byte".equalsIgnoreCase(str)) {
			ret += "B";
		} else if ("char".equalsIgnoreCase(str)) {
			ret += "C";
		} else if ("long".equalsIgnoreCase(str)) {
			ret += "J";
		} else if ("float".equalsIgnoreCase(str)) {
			ret += "F";
		} else if ("double".equalsIgnoreCase(str)) {
			ret += "D";
		} else {
			ret += "L" + str.replace('.', '/') + ";";
		}
		return ret;
	}

	/**
	 * Returns the classes known to the VM.
	 * 
	 * @return the live collection of registered classes
	 */
	public Collection<ClassDebugInfo> getClasses() {
		// Returns classMap's live values view, so later registrations and removals show through to
		// the caller.
		return classMap.values();
	}

	/**
	 * Puts a class into the local lookup tables.
	 * 
	 * @param cl
	 */
	private void registerClass(final ClassDebugInfo cl) {
		// Keeps the two maps one-to-one: replacing an ID drops the old record's signature, and a
		// signature already held under another ID drops that ID. Example: registering class 5 as
		// LA; while class 3 holds LA; leaves only class 5 mapped.
		ClassDebugInfo old;
		synchronized (classMap) {
			old = classMap.put(cl.getClassID(), cl);
			if (old != null) {
				classSignatureToID.remove(old.getClassSignature());
			}
			old = classSignatureToID.put(cl.getClassSignature(), cl);
			if (old != null) {
				if (cl.getClassID() != old.getClassID()) {
					// Removes the stale class's ID entry so the signature and ID maps stay in step.
					classMap.remove(old.getClassID());
				}
			}
		}
	}

	/**
	 * True only when id indexes a non-null slot and, if an AID is given, the stored AID matches
	 * byte for byte; a null aid skips the AID check. prefix only labels the log lines.
	 */
	public boolean doesPackageExist(final String prefix, final int id, final byte[] aid) {
		if (id >= packages.size()) {
			Log.LOG(3, prefix + " > package aid: " + java.util.Arrays.toString(aid) + " has id: " + id
					+ " too big for VMClassPool(" + id + ">=" + packages.size() + ")");
			return false;
		}
		PackageInfo pi = packages.get(id);
		if (pi == null) {
			Log.LOG(3, prefix + " > package " + id + ", " + java.util.Arrays.toString(aid) + " does not exist in VMClassPool");
			return false;
		}
		if (aid != null && !Arrays.equals(aid, pi.aid)) {
			Log.LOG(3, prefix + " > package " + id + ", " + java.util.Arrays.toString(aid) + " has different AID in VMClassPool ("
					+ java.util.Arrays.toString(pi.aid) + ")");
			return false;
		}
		return true;
	}

	/**
	 * A class counts as existing only when it is registered, its package slot is non-null and that
	 * package is marked existOnVM.
	 */
	private boolean doesClassExist(final int id) {
		synchronized (classMap) {
			ClassDebugInfo cl = classMap.get(id);
			if (cl == null) {
				return false;
			}
			PackageInfo info = packages.get(cl.getPackageID());
			if (info == null) {
				Log.LOG(3, "BP:" + cl + ":null");
			} else {
				Log.LOG(3, "BP:" + cl + ":" + Utils.canonize(info.aid) + " existOnVM=" + info.existOnVM);
			}

			return (info != null) && info.existOnVM;
		}
	}

	public ClassDebugInfo getClassByID(final int id) {
		synchronized (classMap) {
			return classMap.get(id);
		}
	}

	/**
	 * Reads the signature map under the classMap lock; a miss is logged and returns null.
	 */
	public ClassDebugInfo getClassBySignature(final String name) {
		ClassDebugInfo cl;
		synchronized (classMap) {
			cl = classSignatureToID.get(name);
		}
		if (cl == null) {
			Log.LOG(3, "ERROR: there is no class object for '" + name + "'");
			Log.LOG(3, "ERROR: map size is " + classSignatureToID.size());
		}
		return cl;
	}

	/**
	 * Linear scan for the non-array class with this package ID and location; 3 is the JDWP array
	 * type tag. Returns null when nothing matches.
	 */
	public ClassDebugInfo getClassByVMData(final short packageID, final int location) {
		synchronized (classMap) {
			for (ClassDebugInfo classFile : classMap.values()) {
				// skip array types
				if (classFile.getJDWPTypeTag() == 3) {
					continue;
				}
				if ((classFile.getPackageID() == packageID) && (classFile.getLocation() == location)) {
					return classFile;
				}
			}
		}
		return null;
	}

	/**
	 * Set to true by init and reported by isInitialized; nothing here sets it back.
	 */
	private boolean isInitialized = false;

	public void init() {
		isInitialized = true;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * Removes the class under the classMap lock, like the other readers and writers.
	 */
	public synchronized void removeClass(final int key) {
		// An unknown key does nothing; otherwise the signature entry goes with the ID entry.
		synchronized (classMap) {
			ClassDebugInfo cl = classMap.remove(key);
			if (cl != null) {
				classSignatureToID.remove(cl.getClassSignature());
			}
		}
	}

	/**
	 * Serializes only classMap, unlike store, which also writes the package table.
	 */
	public void write(final OutputStream out) throws IOException {
		Log.LOG(3, getClass() + " write -------");
		try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(classMap);
		}
	}

	/**
	 * Finds the method of the given package whose code range contains the given offset.
	 */
	private MethodDebugInfo findMethodInfoByOffset(final byte packageId, final short offset) {
		// Returns the first match over the package's classes, using the half-open range from
		// codeOffset to codeOffset plus codeAttributeLength.
		MethodDebugInfo result = null;
		for (ClassDebugInfo current : getClasses()) {
			if (current.getPackageID() != packageId) {
				continue;
			}
			for (MethodDebugInfo meth : current.getAllMethodInfo()) {
				// offset is a signed short; it is masked to unsigned before comparison.
				int mOffset = (0xFFFF & offset) - meth.getCodeOffset();

				// Example: offset 0x8010 masks to 32784; with code offset 0x8000 and length 0x20,
				// mOffset is 0x10, which is a hit.
				if ((mOffset >= 0) && (mOffset < meth.getCodeAttributeLength())) {
					result = meth;
					break;
				}
			}
			if (result != null) {
				break;
			}
		}
		return result;
	}

	/**
	 * Utility method used to calculate location in class structure from information
	 * provided by the interpreter.
	 * 
	 * @param packageId
	 *                package id the interpreter passes
	 * @param offset
	 *                offset interpreter passes
	 * @return location in class structure, or null for the 0xFF/0xFFFF marker
	 */
	public Location getLocation(final byte packageId, final short offset) {
		// In the fallback, the offset is still made relative to the system method's code offset,
		// even though it need not lie inside that method.
		if (((packageId & 0xFF) == 0xFF) && ((offset & 0xFFFF) == 0xFFFF)) {
			return null;
		}
		MethodDebugInfo meth = findMethodInfoByOffset(packageId, offset);
		if (meth != null) {
			return getLocation(meth, offset);
		}
		// We have not found the method. Report the first method of the dummy system class
		return getLocation(systemClass.getAllMethodInfo().get(0), offset);
	}

	/**
	 * Builds a class-type location (JDWP type tag 1) whose offset is relative to the method's code
	 * start, using the same unsigned masking as the search.
	 */
	private Location getLocation(final MethodDebugInfo meth, final short offset) {
		Location retVal = new Location();
		retVal.typeTag = 1;
		retVal.cl = meth.getParent();
		retVal.classId = meth.getParent().getClassID();
		retVal.meth = meth;
		retVal.methodId = meth.getID();
		retVal.offset = (0xFFFF & offset) - meth.getCodeOffset();
		return retVal;
	}

	public boolean addIDEPathPackage(final ClassFileTokens pack) {
		Log.LOG(3, "-injecting IDEClassPath package: " + pack.getPackageName());
		return addPackageImpl(pack);
	}

	public boolean addSCDPackage(final ClassFileTokens pack) {
		Log.LOG(3, "-injecting SCD IDEClassPath package: " + pack.getPackageName());
		return addPackageImpl(pack);
	}

	/**
	 * In system-classes debugging mode the ID comes from the ROM order file, or is the next
	 * extension ID when the name is absent; otherwise it is the slot just past the current table
	 * end.
	 */
	private boolean addPackageImpl(final ClassFileTokens pack) {
		if (DebugProxyMain.isInSystemClassesDebuggingMode()) {
			int id = getPackageIdByRomOrder(pack.getPackageName());
			if (id == -1) {
				Log.LOG(3, "SCD Warning: should not happen! VMClassPool.addPackageImpl " + pack.getPackageName() + " ROM package id:" + id);
				return false;
			}

			Log.LOG(3, "[SCD mode] VMClassPool.addPackageImpl " + pack.getPackageName() + " ROM package id:" + id);
			return addPackageImpl(id, pack);
		}

		int id = packages.size();
		Log.LOG(3, "call VMClassPool.addPackageImpl " + pack.getPackageName() + " ID:" + id + " AID:" + Utils.canonize(pack.getPackageAID()));
		return addPackageImpl(id, pack);
	}

	/**
	 * Names are turned from slash form into dot form before lookup; each unknown name gets the
	 * current extPackagesCounter and advances it, e.g. with 10 loaded entries the first unknown
	 * package gets 10 and the next 11.
	 */
	private int getPackageIdByRomOrder(String s) {
		s = s.replace('/', '.');
		Object val = romPackagesIds.get(s);
		if (val != null) {
			String packageId = (String) val;
			return Integer.parseInt(packageId);
		} else {
			Log.LOG(3, "SCD Warning: getPackageIdByRomOrder return next available index: " + extPackagesCounter + " for package: " + s);
			return extPackagesCounter++;
		}
	}

	/**
	 * Loads name=ID pairs, prints them to standard output and sets the extension counter to the
	 * entry count; this must run before packages are added in system-classes mode for ROM IDs to
	 * apply.
	 */
	public static void parseRomPackagesIdFile(final String filePath) throws IOException {
		try (FileInputStream fis = new FileInputStream(filePath)) {
			romPackagesIds.load(fis);
			romPackagesIds.list(System.out);
			extPackagesCounter = romPackagesIds.size();
		}
	}

	public boolean addIDEClassPathPackage(final int id, final ClassFileTokens pack) {
		return addPackageImpl(id, pack);
	}

	public boolean addLoadedPackage(final int id, final ClassFileTokens pack) {
		return addPackageImpl(id, pack);
	}

	/**
	 * Pads the table up to id, replaces that slot, stamps and registers each class, queues the
	 * pack for resolveDirectSuperClasses and then tells each listener; a listener's exception is
	 * printed and does not stop the rest. A null pack returns false and changes nothing.
	 */
	private synchronized boolean addPackageImpl(final int id, final ClassFileTokens pack) {
		if (pack == null) {
			return false;
		}
		// Example: with 3 slots and id 5, nulls are added at 3, 4 and 5 before the set replaces
		// slot 5.
		while (packages.size() <= id) {
			packages.add(null);
		}
		packages.set(id,
				new PackageInfo(id, pack.getPackageAID(), pack.hasDebugInfo(), pack.getPackageName()));

		for (ClassDebugInfo cl : pack.getClasses()) {
			// The package ID is set before registerClass so that lookups by package see it.
			cl.setPackageID((short) id);
			registerClass(cl);
		}
		unresolved.add(pack);
		List<ClassDebugInfo> list = java.util.Arrays.asList(pack.getClasses());
		for (PackageEventListener listener : listeners) {
			try {
				listener.classesAreLoaded(list);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Splits non-null packages by hasDebugInfo into two ID lists; write(int) stores one byte per
	 * ID, its low eight bits.
	 */
	public void sendDebugInfo(final ClassicProxyProtocol proxy) throws Exception {
		ByteArrayOutputStream debuggable = new ByteArrayOutputStream();
		ByteArrayOutputStream nonDebuggable = new ByteArrayOutputStream();
		for (PackageInfo pack : packages) {
			if (pack != null) {
				if (pack.hasDebugInfo) {
					Log.LOG(3, "debuggable package: " + pack.id + ", " + pack.name);
					debuggable.write(pack.id);
				} else {
					nonDebuggable.write(pack.id);
				}
			}
		}
		proxy.sendPackageInfo(debuggable.toByteArray(), nonDebuggable.toByteArray());
	}

	/**
	 * Writes type tag, 4-byte class ID, signature and 4-byte status, in that order.
	 */
	public static void writeClass(final DataOutputStream toIde, final ClassDebugInfo classFile) throws IOException {
		toIde.writeByte(classFile.getJDWPTypeTag());
		toIde.writeInt(classFile.getClassID());
		EncodingUtils.writeString(toIde, classFile.getClassSignature());
		toIde.writeInt(classFile.getClassStatus());
	}

	/**
	 * Collects the package's classes first and removes them afterwards, so classMap is not changed
	 * while being iterated; the slot is then set to null, which keeps later IDs in place, and
	 * listeners are told. An unknown package gives an empty list.
	 */
	public synchronized List<ClassDebugInfo> removePackage(final byte id) {
		ArrayList<ClassDebugInfo> retVal = new ArrayList<ClassDebugInfo>();
		if (doesPackageExist("removePackage", id, null)) {
			for (ClassDebugInfo cl : getClasses()) {
				if (cl.getPackageID() == id) {
					retVal.add(cl);
				}
			}
			for (ClassDebugInfo cl : retVal) {
				removeClass(cl.getClassID());
			}
			packages.set(id, null);
			for (PackageEventListener listener : listeners) {
				try {
					listener.classesAreUnloaded(retVal);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return retVal;
	}

	/**
	 * Passes the pool to each ClassDebugInfoImpl's assignSuperClass, skipping other ClassDebugInfo
	 * types, then empties the queue so each pack is handled once.
	 */
	public void resolveDirectSuperClasses() {
		for (ClassFileTokens pack : unresolved) {
			for (ClassDebugInfo info : pack.getClasses()) {
				if (info instanceof ClassFileTokens.ClassDebugInfoImpl) {
					((ClassFileTokens.ClassDebugInfoImpl) info).assignSuperClass(this);
				}
			}
		}
		unresolved.clear();

	}

	public ClassDebugInfo getSystemClass() {
		return systemClass;
	}

	/**
	 * Identity comparison against the dummy system class.
	 */
	public boolean isSystem(final ClassDebugInfo cl) {
		return cl == systemClass;
	}

}
