/*
 * Turns a table of shareable interfaces and their method definitions into compiled proxy classes.
 * generate first groups the interfaces with groupSIs and adds one more group for each table in
 * exacts. It then builds an SIOProxyClass for each group, named Proxy1, Proxy2 and so on, passing
 * along the signatures that getDuplicateMethodSignatures finds shared within that group. The
 * sources are written under output_dir in the package's proxy directory and compiled with the
 * system Java compiler, and the matching class files are returned.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.util.Notifier;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class SIOProxyClassesGen {

	private String package_name;
	private String class_root;
	private String[] export_path;
	private String output_dir;
	private Hashtable<String, MethodDefinition[]> si_methods_table;
	/**
	 * Each table lists interfaces that generate places together in one group, in addition to the
	 * groups groupSIs produced.
	 */
	private Vector<Hashtable<String, MethodDefinition[]>> exacts;

	public SIOProxyClassesGen(String package_name, Hashtable<String, MethodDefinition[]> si_methods_table,
			String class_root, String[] export_path, String output_dir,
			Vector<Hashtable<String, MethodDefinition[]>> exacts) throws Exception {
		this.package_name = package_name;
		this.si_methods_table = si_methods_table;
		this.exacts = exacts;
		this.class_root = class_root;
		this.export_path = export_path;
		this.output_dir = output_dir;
	}

	/**
	 * Finds signatures declared by more than one interface of the group and maps each one to the
	 * names of all interfaces declaring it. The first pass marks a signature as duplicated when
	 * HashSet.add reports it was already seen; the second pass collects the declaring interfaces.
	 * For example, A declaring m and B declaring m and n yields {m: [A, B]}, with n absent.
	 */
	private Map<String, Vector<String>> getDuplicateMethodSignatures(
			ProxySI psi) {
		// Map from signature to a Vector of SI names which declare that
		// signature
		Map<String, Vector<String>> result = new HashMap<String, Vector<String>>();
		Set<String> all_sigs = new HashSet<String>();
		Set<String> duplicated_sigs = new HashSet<String>();
		Enumeration enu = psi.getAllInterfaces().keys();
		while (enu.hasMoreElements()) {
			String key = (String) enu.nextElement();
			Vector sigs = (Vector) psi.getAllInterfaces().get(key);
			for (int i = 0; i < sigs.size(); i++) {
				String signature = (String) sigs.elementAt(i);
				if (!all_sigs.add(signature))
					duplicated_sigs.add(signature);
			}
		}
		Iterator it = duplicated_sigs.iterator();
		while (it.hasNext()) {
			String signature = (String) it.next();
			Vector if_names = new Vector();
			Enumeration enu1 = psi.getAllInterfaces().keys();
			while (enu1.hasMoreElements()) {
				String key = (String) enu1.nextElement();
				Vector sigs = (Vector) psi.getAllInterfaces().get(key);
				for (int i = 0; i < sigs.size(); i++) {
					if (((String) sigs.elementAt(i)).equals(signature))
						if_names.addElement(key);
				}
			}
			result.put(signature, if_names);
		}
		return result;
	}

	/**
	 * Repeats passes over all interfaces until a pass changes nothing. For each group, an
	 * interface is skipped if the group already has it or its signatures conflict with the group.
	 * Otherwise it is added, unless the enlarged group would be a subset of an existing group. An
	 * interface that no group accepts starts a group of its own.
	 */
	private Vector<ProxySI> groupSIs() {
		Vector<ProxySI> psi = new Vector<ProxySI>();
		Vector<ProxySI> temp = new Vector<ProxySI>();
		ProxySI ps;

		boolean changed = true;
		while (changed) {
			changed = false;
			Enumeration enu = si_methods_table.keys();

			while (enu.hasMoreElements()) {
				boolean processed = false;
				String className = (String) enu.nextElement();
				MethodDefinition defs[] = si_methods_table.get(className);
				Vector signatures = new Vector();
				for (int i = 0; i < defs.length; i++)
					signatures.addElement(defs[i].getMethodSignature());
				for (int i = 0; i < psi.size(); i++) {
					ps = psi.elementAt(i);
					if (ps.alreadyImplementsInterface(className)) {
						processed = true;
						continue;
					}
					if (ps.conflict(className, signatures))
						continue;
					boolean missed = false;
					// Trial copy used only for the subset test; ps itself stays unchanged unless
					// that test fails for every group.
					ProxySI psi2 = new ProxySI(ps);
					psi2.addInto(className, signatures);
					for (int j = 0; j < psi.size(); j++) {
						ProxySI p3 = psi.elementAt(j);
						if (!psi2.isSubsetOf(p3))
							continue;
						missed = true;
						break;
					}

					// The enlarged combination is already covered by another group, so the
					// interface counts as handled without any change.
					if (missed) {

						processed = true;
					} else {
						// The group's form before enlargement is saved, so the smaller combination
						// can later grow with other interfaces. Clearing spare keeps the enlarged
						// group from being dropped at the end.
						temp.addElement(new ProxySI(ps));
						ps.spare = false;
						processed = true;
						ps.addInto(className, signatures);
					}
				}

				if (!processed) {
					changed = true;
					psi.addElement(new ProxySI(className, signatures));

				}
			}
			// Saved copies are added back only after the pass, marked spare, and they force
			// another pass.
			if (temp.size() > 0) {
				changed = true;
				for (Iterator iter = temp.iterator(); iter.hasNext();) {
					ps = (ProxySI) iter.next();
					ps.spare = true;
					psi.addElement(ps);
				}

				temp.clear();
			}
		}

		// Groups still marked spare are saved copies that never gained an interface, and they are
		// dropped.
		for (Iterator iter = psi.iterator(); iter.hasNext();) {
			ps = (ProxySI) iter.next();
			if (ps.spare)
				iter.remove();
		}
		return psi;
	}

	public File[] generate() throws Exception {
		Vector<ProxySI> groups;
		// With no interfaces, nothing is generated and null is returned rather than an empty
		// array.
		if (si_methods_table.size() == 0)
			return null;
		// The full list of interface names is passed to every proxy class as its all_ref_SIs, so
		// all of them share this one vector.
		Vector<String> si_names = new Vector<String>();
		Enumeration enum1 = si_methods_table.keys();
		Hashtable<String, MethodDefinition[]> exact_sig;
		while (enum1.hasMoreElements())
			si_names.addElement((String) enum1.nextElement());
		groups = groupSIs();
		ProxySI ps = null;
		// Each exacts table becomes one group holding all of its interfaces, added unless
		// groups.contains reports an equal group.
		for (int i = 0; i < exacts.size(); i++) {
			exact_sig = exacts.elementAt(i);
			Enumeration enu = exact_sig.keys();
			boolean first = true;
			while (enu.hasMoreElements()) {
				String key = (String) enu.nextElement();
				MethodDefinition defs[] = exact_sig.get(key);
				Vector signatures = new Vector();
				for (int k = 0; k < defs.length; k++)
					signatures.addElement(defs[k].getMethodSignature());

				if (first) {
					first = false;
					ps = new ProxySI(key, signatures);
				} else {
					ps.addInto(key, signatures);
				}
			}

			if (!groups.contains(ps))
				groups.addElement(ps);
		}

		Vector<SIOProxyClass> proxy_classes = new Vector<SIOProxyClass>();
		for (int i = 0; i < groups.size(); i++) {
			Map duplicate_sig_SIs = null;
			// Names follow group order, so Proxy1 is the first group.
			String proxy_class_name = "Proxy" + (i + 1);

			ProxySI psi = groups.elementAt(i);
			Hashtable si_sigs = psi.getSIMethodSignatureMappings();
			duplicate_sig_SIs = getDuplicateMethodSignatures(psi);
			proxy_classes.addElement(new SIOProxyClass(package_name, si_names, duplicate_sig_SIs,
					proxy_class_name, si_sigs));
		}

		// This directory matches the .proxy package that SIOProxyClass declares, so javac run with
		// -d output_root writes each class file beside its source.
		File proxy_dir = new File(output_dir + File.separatorChar + package_name.replace('/', File.separatorChar) + File.separatorChar + "proxy");
		File output_root = new File(output_dir);

		Vector<String> java_files = outputSourceFiles(proxy_classes, proxy_dir);
		File result[] = compileSourceFiles(class_root, export_path,
				java_files, output_root);
		return result;
	}

	Vector<String> outputSourceFiles(Vector<SIOProxyClass> objs,
			File output_dir) throws IOException {
		Vector<String> java_files = new Vector<String>();
		for (Iterator iter = objs.iterator(); iter.hasNext();) {
			SIOProxyClass siopc = (SIOProxyClass) iter.next();
			File res = writeSIOProxySourceFile(siopc, output_dir);
			// Only files that exist after writing are passed to the compiler.
			if (res.exists())
				java_files.addElement(res.getPath());
		}
		return java_files;
	}

	/**
	 * Compiles the sources with api_connected.jar from jc.home/lib on the boot class path, and
	 * with class_root followed by export_path on the class path. For example, class_root c and
	 * export_path {e1, e2} give c:e1:e2 where the path separator is a colon.
	 */
	File[] compileSourceFiles(String class_root, String[] export_path,
			Vector<String> java_files, File output_root) throws Exception {

		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector diagnostics = new DiagnosticCollector();
		StandardJavaFileManager fileManager = compiler
				.getStandardFileManager(diagnostics, null, null);
		Iterable fileObjects = fileManager
				.getJavaFileObjectsFromStrings(java_files);
		Vector options = new Vector();

		options.addElement("-d");
		options.addElement(output_root.getPath());

		options.addElement("-bootclasspath");
		// The jc.home system property is required; without it, an error is reported and
		// ConverterException is thrown before anything is compiled.
		String ks_root = System.getProperty("jc.home");
		if (ks_root == null) {
			Notifier.error("converter.12");
			throw new ConverterException();
		}
		options.addElement(ks_root + "/lib/api_connected.jar");

		options.addElement("-classpath");
		StringBuffer cb = new StringBuffer();
		cb.append(class_root);
		int path_len = export_path.length;
		if (path_len != 0) {
			for (int i = 0; i < path_len; i++) {
				cb.append(File.pathSeparator);
				cb.append(export_path[i]);
			}
		}
		options.addElement(cb.toString());
		JavaCompiler.CompilationTask task = compiler.getTask(null,
				fileManager, diagnostics, options, null, fileObjects);
		boolean complileSuccess = task.call();
		fileManager.close();
		// A failed compile only produces a warning and returns null.
		if (!complileSuccess) {
			// TODO: Get error messages
			Notifier.warning("converter.13");
			return null;
		}

		// Class file paths are derived from source paths by swapping the extension. This holds
		// because the sources sit in the same directory that javac writes their classes to.
		int index = 0;
		File result[] = new File[java_files.size()];
		for (Iterator iter = java_files.iterator(); iter.hasNext();) {
			String str = (String) iter.next();
			String outFile = str.replaceAll("\\.java", "\\.class");
			result[index++] = new File(outFile);
		}
		return result;
	}

	/**
	 * Creates the output directory if needed and writes the proxy's cached source to
	 * ClassName.java inside it, replacing any file already there.
	 */
	private File writeSIOProxySourceFile(SIOProxyClass siopc,
			File output_dir) throws IOException {
		if (!output_dir.exists())
			output_dir.mkdirs();

		String outputFilename = siopc.getClassName() + ".java";
		File proxy_file = new File(output_dir, outputFilename);
		FileOutputStream file_output_stream = new FileOutputStream(proxy_file);
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
				file_output_stream));
		siopc.toBinary(dos);
		dos.flush();
		dos.close();

		return proxy_file;
	}
}
