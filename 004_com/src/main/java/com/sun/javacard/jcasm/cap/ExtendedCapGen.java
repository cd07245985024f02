/*
 * Builds the components of an extended CAP file from a merged bundle of packages, can print them
 * for debugging, and writes them out through ExtendedCapWriter. The gen method drives the whole
 * process and stores each component in a field. Some generators read fields that gen has already
 * filled: the reference location step uses f_method's block count, and the header step checks
 * f_export's size. Reordering the calls in gen therefore changes the output. The getters and
 * toString expose the stored components after gen has run.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.ExtendedConversionProfile;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcasm.Aid;
import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.Info;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class ExtendedCapGen {

	/**
	 * Value 8. genHeaderComponent always sets this bit and may add bit 1 (integers are used), bit
	 * 2 (the export component has size 4 or more) and bit 4 (some package has applets).
	 */
	public static final int ACC_EXTENDED = 1 << 3;

	ExtendedHeaderComponent f_header;
	ImportComponent f_import;
	ExtendedAppletComponent f_applet;
	ConstantPoolComponent f_constantPool;
	ExtendedClassComponent f_class;
	ExtendedMethodComponent f_method;
	StaticFieldComponent f_staticField;
	ExtendedExportComponent f_export;
	ExtendedReferenceLocationComponent f_refLocation;
	ExtendedDescriptorComponent f_descriptor;
	ExtendedDirectoryComponent f_directory;
	StaticResourceComponent f_staticResource;

	/**
	 * Set by gen. While it is still null, toString uses "Unknown" as the bundle name.
	 */
	ExtendedConversionProfile cProfile;

	AppletXml f_appletXml;
	JavacardXml f_javacardXml;

	public ExtendedCapGen() {
	}

	public ConstantPoolComponent getConstantPoolComponent() {
		return f_constantPool;
	}

	public ImportComponent getImportComponent() {
		return f_import;
	}

	public void gen(BundleMerger bundle, File outFile,
			ExtendedConversionProfile cp) throws Exception {
		this.cProfile = cp;
		JCPackage[] f_packages = bundle.getPackages();

		// The method component is built first because genReferenceLocationComponent needs its
		// number of blocks and returns null if f_method is unset.
		f_method = genMethodComponent(f_packages);
		f_staticField = genStaticFieldComponent(f_packages);
		f_class = genClassComponent(f_packages);

		f_import = genImportComponent(bundle.getImports());
		f_applet = genAppletComponent(f_packages);
		f_constantPool = genConstantPoolComponent(bundle);
		// Must precede genHeaderComponent, whose flag 2 reads f_export's size; with pubLen 0 this
		// field is null and that flag stays clear.
		f_export = genExportComponent(f_packages, bundle.getPublicNumber());
		f_refLocation = genReferenceLocationComponent(f_packages);
		f_descriptor = genDescriptorComponent(bundle);
		f_header = genHeaderComponent(f_packages, cProfile, bundle
				.getPublicNumber());
		f_staticResource = genStaticResourceComponent(cProfile);
		// These must follow all the above:
		f_directory = new ExtendedDirectoryComponent(f_packages, f_header,
				f_applet, f_import, f_constantPool, f_class, f_method,
				f_staticField, f_refLocation, f_export, f_descriptor, Globals
						.getExtDebugComp(), f_staticResource);

		// XML generation:
		for (JCPackage f_package : f_packages) {
			// One AppletXml covers all packages, so it is created as soon as any package has an
			// applet, and the loop stops there.
			if (f_package.appletCount() > 0) {
				f_appletXml = new AppletXml(f_packages);
				break;
			}
		}

		if (JavacardXml.hasShareableInterfacesToExpose(f_packages))
			f_javacardXml = new JavacardXml(f_packages, null);

		// Dumps only when no errors have been counted and debug mode is on. Each debug-level bit
		// selects one component, from bit 0 (Header) to bit 12 (StaticResources). For example,
		// level 5 sets bits 0 and 2 and prints Header, plus Applet when it exists.
		if (Globals.getErrors() == 0 && Globals.isDebug()) {

			String lead = "// " + cProfile.bundleProfile.bundle_name
					+ "/javacard/";

			if ((Globals.getDebugLevel() & 1) != 0)
				Notifier.out(lead + "Header.cap" + Msg.eol + f_header);

			if ((Globals.getDebugLevel() & (1 << 1)) != 0)
				Notifier.out(lead + "Directory.cap" + Msg.eol + f_directory);

			if ((Globals.getDebugLevel() & (1 << 2)) != 0) {
				if (f_applet != null)
					Notifier.out(lead + "Applet.cap" + Msg.eol + f_applet);
			}

			if ((Globals.getDebugLevel() & (1 << 3)) != 0)
				Notifier.out(lead + "Import.cap" + Msg.eol + f_import);

			if ((Globals.getDebugLevel() & (1 << 4)) != 0)
				Notifier.out(lead + "ConstantPool.cap" + Msg.eol
						+ f_constantPool);

			if ((Globals.getDebugLevel() & (1 << 5)) != 0)
				Notifier.out(lead + "Class.cap" + Msg.eol + f_class);

			if ((Globals.getDebugLevel() & (1 << 6)) != 0)
				Notifier.out(lead + "Method.capx" + Msg.eol + f_method);

			if ((Globals.getDebugLevel() & (1 << 7)) != 0)
				Notifier.out(lead + "StaticField.cap" + Msg.eol + f_staticField);

			if ((Globals.getDebugLevel() & (1 << 8)) != 0)
				Notifier.out(lead + "RefLocation.capx" + Msg.eol
						+ f_refLocation);

			if ((Globals.getDebugLevel() & (1 << 9)) != 0) {
				if (f_export != null)
					Notifier.out(lead + "Export.cap" + Msg.eol + f_export);
			}

			if ((Globals.getDebugLevel() & (1 << 10)) != 0)
				Notifier.out(lead + "Descriptor.capx" + Msg.eol + f_descriptor);

			if ((Globals.getDebugLevel() & (1 << 11)) != 0)
				Notifier.out(lead + "Debug.capx" + Msg.eol
						+ Globals.getExtDebugComp());

			if ((Globals.getDebugLevel() & (1 << 12)) != 0)
				Notifier.out(lead + "StaticResources.capx" + Msg.eol
						+ f_staticResource);
		}

		ExtendedCapWriter cw = new ExtendedCapWriter(outFile,
				cProfile.bundleProfile);

		// Maps a package name to its class files, only for package profiles that list classes; an
		// empty map is passed on as null.
		HashMap<String, File[]> mapCls = new HashMap<String, File[]>();
		for (ConversionProfile pcp : cProfile.packageConvProfiles) {
			if (pcp.classes != null)
				mapCls.put(pcp.package_profile.package_name, pcp.classes);
		}

		if (mapCls.isEmpty())
			mapCls = null;

		// The component-file path passes only the header and the XML data; the other path passes
		// every generated component.
		if (cProfile.useCapComponents) {
			cw.publishUsingCapComponents(cProfile.output_dir, bundle, f_header,
					mapCls, f_appletXml, f_javacardXml);
		} else {
			cw.publish(bundle, f_header, f_directory, f_applet, f_import,
					f_constantPool, f_class, f_method, f_staticField,
					f_refLocation, f_export, f_descriptor, Globals
							.getExtDebugComp(), f_staticResource, mapCls,
					f_appletXml, f_javacardXml);
		}
	}

	/**
	 * The first pubLen packages in ps supply the package AIDs and versions, so pubLen must not
	 * exceed ps.length. For example, one package that uses integers and has an applet, with an
	 * export of size 10, gives flags 8|1|4|2 = 15.
	 */
	ExtendedHeaderComponent genHeaderComponent(JCPackage[] ps,
			ExtendedConversionProfile cp, int pubLen) {
		int flags = ACC_EXTENDED;

		for (int i = 0; i < ps.length; i++) {

			if (ps[i].usesIntegers()) {
				flags |= 1;
			}

			if (ps[i].appletCount() > 0) {
				flags |= 4;
			}

		}

		Aid packageAids[] = new Aid[pubLen];
		int[] majors = new int[pubLen];
		int[] minors = new int[pubLen];

		for (int i = 0; i < pubLen; i++) {
			packageAids[i] = ps[i].getIdentifier().getAid();
			majors[i] = ps[i].getIdentifier().getMajorVersion();
			minors[i] = ps[i].getIdentifier().getMinorVersion();
		}

		if (f_export != null && f_export.size() >= 4) {
			flags |= 2;
		}

		return new ExtendedHeaderComponent(new Aid(cp.bundleProfile.aid),
				cp.bundleProfile.major_version, cp.bundleProfile.minor_version,
				flags, ps, packageAids, majors, minors);
	}

	/**
	 * Every class of every package is added in package order, and addresses are assigned only
	 * after all classes are in.
	 */
	ExtendedClassComponent genClassComponent(JCPackage[] ps) {
		ExtendedClassComponent cl = new ExtendedClassComponent(ps);

		for (JCPackage pack : ps) {
			Enumeration<JCClass> classes = pack.classElements();
			while (classes.hasMoreElements())
				cl.add(classes.nextElement());
		}

		cl.assignAddresses();
		return cl;
	}

	/**
	 * Addresses are assigned after every class is added, so the method layout covers the whole
	 * bundle.
	 */
	ExtendedMethodComponent genMethodComponent(JCPackage[] ps) {
		ExtendedMethodComponent m = new ExtendedMethodComponent(ps);

		for (JCPackage pack : ps) {
			Enumeration<JCClass> classes = pack.classElements();
			while (classes.hasMoreElements()) {
				m.add(classes.nextElement());
			}
		}
		m.assignAddresses();
		return m;
	}

	/**
	 * Built on the first package, so the bundle needs at least one; entries keep the bundle's
	 * constant pool order.
	 */
	ConstantPoolComponent genConstantPoolComponent(BundleMerger bundle) {
		ConstantPoolComponent cp = new ConstantPoolComponent(bundle
				.getPackages()[0]);
		for (Info info : bundle.getContantPool())
			cp.add(info);

		return cp;
	}

	ImportComponent genImportComponent(Vector<PackageIdentifier> imports) {
		// Imports are added in the order of the given vector.
		ImportComponent i = new ImportComponent(null);
		for (PackageIdentifier current : imports) {
			i.add(current);
		}
		return i;
	}

	/**
	 * Returns null when no package declares an applet; the debug dump and toString check for that
	 * null.
	 */
	ExtendedAppletComponent genAppletComponent(JCPackage[] ps) {
		int count = 0;
		for (JCPackage pack : ps)
			count += pack.appletCount();

		// The applet count is taken before construction so that a bundle without applets gets no
		// component at all.
		if (count == 0)
			return null;

		ExtendedAppletComponent a = new ExtendedAppletComponent(ps);

		for (JCPackage pack : ps) {
			Enumeration<AppletDeclarator> applets = pack.appletElements();
			while (applets.hasMoreElements()) {
				a.add(applets.nextElement());
			}
		}
		return a;
	}

	/**
	 * Only the first pubLen packages are exported, and each class is tagged with its package index
	 * i.
	 */
	ExtendedExportComponent genExportComponent(JCPackage[] ps, int pubLen) {
		if (pubLen == 0)
			return null;

		ExtendedExportComponent e = new ExtendedExportComponent(ps, pubLen);

		for (int i = 0; i < pubLen; i++) {
			Enumeration<JCClass> classes = ps[i].classElements();
			while (classes.hasMoreElements()) {
				e.add(classes.nextElement(), i);
			}
		}

		return e;
	}

	StaticFieldComponent genStaticFieldComponent(JCPackage[] ps) {
		// Starts with the first package, and the last package with applets replaces it. For
		// packages A (none), B (applet) and C (applet), C is chosen.
		JCPackage selPack = ps[0];
		for (JCPackage pack : ps) {
			if (pack.appletCount() > 0)
				selPack = pack;
		}
		StaticFieldComponent sf = new StaticFieldComponent(selPack);

		for (JCPackage pack : ps) {
			Enumeration<JCClass> classes = pack.classElements();
			while (classes.hasMoreElements()) {
				sf.add(classes.nextElement());
			}
		}
		sf.assignAddresses();
		return sf;
	}

	/**
	 * Returns null when f_method is unset. Exception entries for all classes are added in a full
	 * pass before the regular entries.
	 */
	ExtendedReferenceLocationComponent genReferenceLocationComponent(
			JCPackage[] ps) {
		ExtendedReferenceLocationComponent rl = null;
		if (f_method != null) {

			rl = new ExtendedReferenceLocationComponent(ps, f_method
					.getNumberOfBlocks());

			for (JCPackage pack : ps) {
				Enumeration<JCClass> classes = pack.classElements();
				while (classes.hasMoreElements())
					rl.addException(classes.nextElement());
			}

			// Second pass over the same classes, run only after every exception entry has been
			// recorded.
			for (JCPackage pack : ps) {
				Enumeration<JCClass> classes = pack.classElements();
				while (classes.hasMoreElements()) {
					rl.add(classes.nextElement());
				}
			}
		}
		return rl;
	}

	/**
	 * Each class is added with the index of its package in bundle.getPackages().
	 */
	ExtendedDescriptorComponent genDescriptorComponent(BundleMerger bundle)
			throws ConverterException {
		ExtendedDescriptorComponent d = new ExtendedDescriptorComponent(bundle);
		for (int i = 0; i < bundle.getPackages().length; i++) {
			Enumeration<JCClass> classes = bundle.getPackages()[i]
					.classElements();
			while (classes.hasMoreElements()) {
				d.add(classes.nextElement(), i);
			}
		}
		return d;
	}

	/**
	 * Stays null when the profile has no static resource profiles.
	 */
	StaticResourceComponent genStaticResourceComponent(
			ExtendedConversionProfile cp) {
		StaticResourceComponent rc = null;
		if (cp.staticResourceProfiles != null) {
			rc = new StaticResourceComponent(cp);
		}
		return rc;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// When gen has not yet run, cProfile is null and the name becomes "Unknown".
		String sBundleName = cProfile != null ? cProfile.bundleProfile.bundle_name
				: "" + "Unknown";
		String lead = "// " + sBundleName + "/javacard/";
		sb.append(lead + "Header.cap" + Msg.eol + f_header);
		sb.append(lead + "Directory.cap" + Msg.eol + f_directory);
		// The applet and export components may be null, so they are appended only when present.
		if (f_applet != null)
			sb.append(lead + "Applet.cap" + Msg.eol + f_applet);
		sb.append(lead + "Import.cap" + Msg.eol + f_import);
		sb.append(lead + "ConstantPool.cap" + Msg.eol + f_constantPool);
		sb.append(lead + "Class.cap" + Msg.eol + f_class);
		sb.append(lead + "Method.cap" + Msg.eol + f_method);
		sb.append(lead + "StaticField.cap" + Msg.eol + f_staticField);
		sb.append(lead + "RefLocation.cap" + Msg.eol + f_refLocation);
		if (f_export != null)
			sb.append(lead + "Export.cap" + Msg.eol + f_export);
		sb.append(lead + "Descriptor.cap" + Msg.eol + f_descriptor);
		sb.append(lead + "Debug.cap" + Msg.eol + Globals.getDebugComp());
		sb.append(lead + "StaticResources.capx" + Msg.eol + f_staticResource);
		return sb.toString();
	}
}
