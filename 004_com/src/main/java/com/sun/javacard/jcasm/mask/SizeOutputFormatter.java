/*
 * Gathers size statistics for every package in a RomMask and prints them as a report. format must
 * run before write: it walks each package, then its classes, then their fields and methods, adding
 * to counters and filling the three stat lists that write later prints through Msg messages. The
 * counters are never reset, so each further call to format adds to the totals already held.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.ExceptionTable;
import com.sun.javacard.jcasm.ExceptionTableEntry;
import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;
import com.sun.javacard.jcasm.cap.ExportComponent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 
 * This class will output the memory needed for the entire mask.
 *
 */
public class SizeOutputFormatter extends OutputFormatter {

	/**
	 * Holds only the package identifier; write prints its AID and its major and minor versions.
	 */
	static class PackageStat {
		PackageIdentifier pid;
		PackageStat(PackageIdentifier pid) {
			this.pid = pid;
		}
	}
	/**
	 * Name and byte size of one class, as returned by size() after relocation, kept for the
	 * per-class listing.
	 */
	static class ClassStat {
		String name;
		int size;
		ClassStat(String name, int size) {
			this.name = name;
			this.size = size;
		}
	}
	/**
	 * Name and byte size of one non-native method; native methods never get one.
	 */
	static class MethodStat {
		String name;
		int size;
		MethodStat(String name, int size) {
			this.name = name;
			this.size = size;
		}
	}
	
	/**
	 * Running totals filled by format and read by write.
	 */
	private int nPackages;
	private int nClasses;
	private int nStaticFields;
	private int nFinalStaticFields;
	private int classSize;
	private int nMethods;
	private int nNativeMethods;
	private int methodSize;
	private int exTblCount;
	private int exportSize;
	/**
	 * Kept in walk order, so the report lists packages, classes and methods in the order the mask
	 * enumerates them.
	 */
	private Vector<PackageStat> packageStats = new Vector<PackageStat>();
	private Vector<ClassStat> classStats = new Vector<ClassStat>();
	private Vector<MethodStat> methodStats = new Vector<MethodStat>();


	public SizeOutputFormatter(BufferedReader reader) throws IOException {
		super(reader);
	}

	@Override
	public void format(RomMask mask) {
		// Each package gets its own ExportComponent; every class is added to it after its fields
		// and methods are walked, and its size is added to exportSize once the package is done.
		Enumeration enm = mask.packageElements(), enm1, enm2, enm3;

		while(enm.hasMoreElements()) {
		    JCPackage jcp = (JCPackage)enm.nextElement();
			ExportComponent ec = new ExportComponent(jcp);
			nPackages++;
			packageStats.addElement(new PackageStat(jcp.getIdentifier()));
			enm1 = jcp.classElements();
			
			while(enm1.hasMoreElements()) {
				JCClass jcc = (JCClass)enm1.nextElement();
				// Classes, fields and methods are each relocated to address 0 before they are
				// read; the size is then taken from that relocated layout.
				jcc.relocate(0);
				nClasses++;
				classSize += jcc.size();
				classStats.addElement(new ClassStat(jcc.getName(), jcc.size()));
				enm2 = jcc.fieldElements();

				while(enm2.hasMoreElements()) {
					Field fld = (Field)enm2.nextElement();
					fld.relocate(0);
					int attrs = fld.getAttributes();
					// A final static field counts in both totals, so nFinalStaticFields is a
					// subset of nStaticFields.
					if (Modifier.isStatic(attrs)) {
						nStaticFields++;
						if (Modifier.isFinal(attrs))
							nFinalStaticFields++;
					}
				}
				
				enm2 = jcc.methodElements();
				while(enm2.hasMoreElements()) {
					JCMethod jcm = (JCMethod)enm2.nextElement();
					jcm.relocate(0);
				
					// A native method is only counted; it adds nothing to methodSize, the method
					// list or the exception entry count.
					if (Modifier.isNative(jcm.getAttributes())) {
						nNativeMethods++;
						continue;
					}
					nMethods++;
					methodSize += jcm.size();
					methodStats.addElement(new MethodStat(jcm.getName(), jcm.size()));
					// Only the number of entries is used; the entries themselves are not read.
					ExceptionTable et = jcm.getExceptionTable();
					if (et!=null) {
						enm3 = et.elements();
						while (enm3.hasMoreElements()) {
							ExceptionTableEntry ete = (ExceptionTableEntry)enm3.nextElement();
							exTblCount++;
						}
					}
				}
				ec.add(jcc);
			}
			exportSize += ec.size();
		}
	}
      
	/**
	 * Prints the totals, then the package, class and method lists, and flushes the writer without
	 * closing the stream.
	 */
	@Override
	public void write(OutputStream os) {
		PrintWriter writer = new PrintWriter(os);
		// One array is reused for every message; a message may see a slot left over from an
		// earlier line.
		Object[] objs = new Object[4];

		writer.println(Msg.getMessage("size.1"));
		objs[0] = new Integer(nPackages);
		writer.println(Msg.getMessage("size.2", objs));
		objs[0] = new Integer(nClasses);
		writer.println(Msg.getMessage("size.3", objs));
		objs[0] = new Integer(nMethods);
		writer.println(Msg.getMessage("size.4", objs));
		objs[0] = new Integer(nNativeMethods);
		writer.println(Msg.getMessage("size.5", objs));
		objs[0] = new Integer(nStaticFields);
		objs[1] = new Integer(nFinalStaticFields);
		writer.println(Msg.getMessage("size.6", objs));
		objs[0] = new Integer(classSize);
		writer.println(Msg.getMessage("size.7", objs));
		objs[0] = new Integer(methodSize);
		writer.println(Msg.getMessage("size.8", objs));
		// Each exception table entry is reported as 8 bytes, so 3 entries print as 24 bytes and a
		// count of 3.
		objs[0] = new Integer(exTblCount * 8);
		objs[1] = new Integer(exTblCount);
		writer.println(Msg.getMessage("size.12", objs));
		objs[0] = new Integer(exportSize);
		writer.println(Msg.getMessage("size.13", objs));
		writer.println("");

		writer.println(Msg.getMessage("size.9", null));
		for (PackageStat ps: packageStats) {
			objs[0] = ps.pid.getAid().toString();
			objs[1] = new Integer(ps.pid.getMajorVersion());
			objs[2] = new Integer(ps.pid.getMinorVersion());
			writer.println(Msg.getMessage("size.91", objs));
		}
		writer.println("");

		writer.println(Msg.getMessage("size.10", null));
		for (ClassStat cs: classStats) {
			writer.println(cs.name + ": " + cs.size);
		}
		writer.println("");

		writer.println(Msg.getMessage("size.11", null));
		for (MethodStat ms: methodStats) {
			writer.println(ms.name + ": " + ms.size);
		}
		writer.flush();
	}
}
