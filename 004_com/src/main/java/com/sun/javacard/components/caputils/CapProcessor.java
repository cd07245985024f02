/*
 * Rebuilds Java class files from the CAP file already loaded into Cap's static components, then
 * passes them to the converter to produce a normalized CAP. The constructor clears CAPUtil's
 * caches and sets the package, its export file and the package directory, so it must be created
 * after the CAP is loaded and before processCap runs. processCap writes one class file per class
 * descriptor into the package directory under the output path and adds a stack map table to each.
 * It then runs the converter over the output subdirectory, with applet and package arguments taken
 * from the CAP.
 */
package com.sun.javacard.components.caputils;

import com.sun.javacard.converter.ConverterHarness;
import com.sun.javacard.normalizer.SMGen;
import com.sun.javacard.offcardverifier.AID;
import com.sun.javacard.offcardverifier.AppletInfo;
import com.sun.javacard.offcardverifier.Cap;
import com.sun.javacard.offcardverifier.ClassDescriptor;
import com.sun.javacard.offcardverifier.ImportComponent;
import com.sun.javacard.offcardverifier.PackageInfo;
import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CapProcessor {
	public static final String pathSep = File.separator;
	public static String pkgName;
	public static PackageInfo pkg;
	public static ExportFile ef;
	/**
	 * Applet info keyed by slash-separated class name; processCap fills it and getConverterArgs
	 * reads it.
	 */
	Hashtable<String, AppletInfo> applets;
	String outputPath;

	public CapProcessor() {
		this.applets = new Hashtable<String, AppletInfo>();
		// CAPUtil's names are cached per reference index, so those of an earlier CAP file in this
		// JVM are dropped first.
		CAPUtil.reset();
		pkg = Cap.headerComp.thisPackage();
		ef = ImportComponent.findExportByAidAndVersion(pkg);
		// The same directory feeds both CAPUtil's generated class names and the output
		// subdirectory.
		CAPUtil.pkgName = pkgName = new String(Cap.packageDirectory);
	}

	public void processCap(String capFilePathName, String outputPath,
			Vector<File> exportFiles) {
		ClassDescriptor clsDesc = Cap.descriptorComp.firstClassDescriptor();
		int classCount = Cap.descriptorComp.classCount();
		this.outputPath = outputPath;
		String outputPackagePath = null;
		// Class descriptors are visited in order with next(), one for each counted class.
		while (classCount > 0) {
			ClassFile clsFile = new ClassFile();
			int curClsToken = clsDesc.token();
			String curClsName = CAPUtil.getRefName(clsDesc.thisClass());
			if (Cap.appletComp != null) {
				if (Cap.appletComp.isAppletClass(clsDesc)) {
					AppletInfo app = Cap.appletComp.getAppletInfoForClass(clsDesc);
					applets.put(curClsName, app);
				}
			}
			EfClass exportClass = null;
			if (ef != null)
				exportClass = ef.findClassByToken((short) curClsToken);

			clsFile.setClassName(curClsName);
			ClassConstantPool constantPool = new ClassConstantPool(clsDesc,
					curClsName, exportClass);
			clsFile.setConstantPool(constantPool);
			clsFile.setAccessFlags(clsDesc.flags());
			// The this-class, superclass and interface indexes come from the constant pool built
			// above, so the pool must exist before these are set.
			clsFile.setThisClass((short) constantPool.getThisClassIndex());
			clsFile.setSuperClass((short) constantPool
					.getSuperClassRefIndex());
			Vector interfaceRefs = constantPool.getInterfaceRefs();
			int ifCount = interfaceRefs.size();
			clsFile.setInterfaceCount((short) ifCount);
			for (int i = 0; i < ifCount; i++) {
				clsFile.setInterfaceEntry((short) ((Integer) interfaceRefs
						.elementAt(i)).intValue());
			}
			clsFile.setMethodTable(new ClassMethodTable(constantPool, clsDesc,
					exportClass));
			clsFile.setFieldTable(new ClassFieldsTable(constantPool, clsDesc,
					exportClass));
			String classFileName = curClsName.substring(curClsName
					.lastIndexOf("/") + 1)
					+ ".class";
			// All classes share the package directory, so its path is built once.
			if(outputPackagePath == null)
				outputPackagePath = outputPath + pathSep + CapProcessor.pkgName;
			String pathName = outputPackagePath + pathSep + classFileName;
			FileOutputStream out = null;
			File outputFile;
			try {
				File packagesDir = new File(outputPackagePath);
				if (!packagesDir.exists())
					packagesDir.mkdirs();
				outputFile = new File(pathName);
				out = new FileOutputStream(outputFile);
				clsFile.write(out);
			} catch (Exception e) {
				System.out.println(e.toString());
				throw new RuntimeException(e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						System.out.println(e.toString());
					}
				}
			}
			// The stack map generator's classpath is the API jar under the jc.home property plus
			// the output directory that holds the class just written.
			String sdkJar = System.getProperty("jc.home") + "/lib/api_connected.jar"
					+ File.pathSeparator + outputPath;
			SMGen.generateStackMapTable(sdkJar, outputPath, curClsName
					.replaceAll("/", "."));
			classCount--;
			clsDesc.next();
		}
		// The converter reads the class files from the output subdirectory of the output path.
		String inputDir = outputPath + "/" + "output";
		String[] convArgs = getConverterArgs(inputDir, capFilePathName);
		Hashtable<String, File> exportFilesHS = getExportFilesHS(exportFiles);
		ConverterHarness.startConversion(convArgs, exportFilesHS);
	}

	private String[] getConverterArgs(String classFilesDir, String capOutPath) {
		Vector<String> args = new Vector<String>();
		args.add("-classdir");
		args.add(classFilesDir);
		args.add("-i");
		args.add("-out");
		args.add("NORMALIZED_CAP");
		args.add("-inputcap");
		args.add(capOutPath);
		// Each applet adds -applet, its AID and its dotted class name, in the Hashtable's
		// iteration order.
		Enumeration<String> e = applets.keys();
		while (e.hasMoreElements()) {
			String appletRef = e.nextElement();
			String prettyAID = AID.prettyForHex(applets.get(appletRef));
			args.add("-applet");
			args.add(prettyAID);
			args.add(appletRef.replace('/', '.'));
		}
		args.add("-d");
		args.add(outputPath);
		args.add(CapProcessor.pkgName);
		args.add(AID.prettyForHex(CapProcessor.pkg));
		// The package name, its AID and its version as major.minor, for example 1.2, end the
		// argument list.
		args.add(CapProcessor.pkg.majorVersion() + "."
				+ CapProcessor.pkg.minorVersion());

		return args.toArray(new String[args.size()]);
	}

	/**
	 * Maps each export file that ImportComponent finds to that export file's thisName(); files it
	 * cannot find are left out. The local ef does not change the static field.
	 */
	private Hashtable<String, File> getExportFilesHS(Vector<File> exportFiles) {
		ExportFile ef;
		Hashtable<String, File> expFiles = new Hashtable<String, File>();
		for (File file : exportFiles) {
			ef = ImportComponent.findExportByFileName(file.getPath());
			if (ef != null)
				expFiles.put(ef.thisName(), file);
		}
		return expFiles;
	}
}
