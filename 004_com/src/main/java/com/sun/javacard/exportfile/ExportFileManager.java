/*
 * Caches parsed export files by package name and finds them on demand in three places, in order: a
 * table of package names to files supplied by the caller, the built-in API export data, then the
 * directories of the export path. buildExportFile optionally verifies a file, then parses and
 * resolves it, records it in both tables and checks its format version. Class, method and field
 * lookups go through getExportFile, which scans the cache before calling load. The IfAvailable
 * variants scan only the cache and return null instead of loading. Failures are reported through
 * Notifier and then raised as ConverterException.
 */
package com.sun.javacard.exportfile;

import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.Messages;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;
import com.sun.javacard.util.APIPkgsInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class manages export files and loads export files, if necessary.
 */
public class ExportFileManager {
    /**
     * Directories copied from the profile; load skips any entry ending in ".jar".
     */
    private String[] export_path;
    /**
     * Parsed export files keyed by the package name passed in by callers, while the string lookups
     * match on each file's own getPackageName instead of the key.
     */
    private Hashtable<String,EfExportFile> export_files;
    private ConversionProfile conversionProfile;
    /**
     * Export {@link File}s keyed by package name.
     */
    private Hashtable<String,File> exportFilesHS;

    /**
     * A null table is replaced by an empty one, so later lookups need no null checks. The caller's
     * table is shared, not copied, and buildExportFile adds every file it parses to it.
     */
    public ExportFileManager(ConversionProfile cp,
                             Hashtable<String,File> exportFilesHS) {
        export_path = cp.export_path;
        export_files = new Hashtable<String,EfExportFile>();
        conversionProfile = cp;
        this.exportFilesHS = exportFilesHS != null ? exportFilesHS : new Hashtable<String,File>();
    }

    /**
     * Builds one new File per table entry from its absolute path, in the table's iteration order.
     */
    public Vector<File> getJavaExportFiles() {
        if (exportFilesHS != null) {
            Vector<File> ret = new Vector<File>();
            for (Iterator<File> it = exportFilesHS.values().iterator();
                 it.hasNext(); ) {
                File file = it.next();
                ret.add(new File(file.getAbsolutePath()));
            }
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Reads the file separately from the stream that buildExportFile parses. A missing verifier
     * class is reported as converter.7 and any other exception as converter.8 with its message;
     * both end in ConverterException.
     */
    private void verifyExportFile(File f) throws Exception {
        try {
            ExportFile ef = ExportFile.readFromFile(f, true);
            if (ef != null) {
                ef.verify();
            }
        } catch (NoClassDefFoundError e1) {
            Notifier.error("converter.7");
            throw new ConverterException();
        } catch (Exception e) {
            String str = e.getMessage();
            Object[] param = {str};
            Notifier.error("converter.8", param);
            throw new ConverterException();
        }
    }

    /**
     * Returns only the File registered for the package, or null; nothing is parsed or cached.
     */
    public File loadExpFile(String pkgName) {
        return exportFilesHS.get(pkgName);
    }

    /**
     * Returns a snapshot array, so later additions to the cache do not change it.
     */
    public EfExportFile[] getExportFiles() {
        EfExportFile[] ef_files = new EfExportFile[export_files.size()];
        export_files.values().toArray(ef_files);
        return ef_files;
    }

    /**
     * Replaces any file already cached under the same package name.
     */
    public void addExportFile(String package_name, EfExportFile export) {
        export_files.put(package_name, export);
    }

    /**
     * Returns null without reporting anything when the path is not a regular file, which lets load
     * move on to the next location. The steps run in order: verify, parse, resolve, record in both
     * tables, then check the version. A file that fails the version check is therefore already in
     * both tables when the exception is thrown.
     */
    public EfExportFile buildExportFile(File file, String package_name)
            throws Exception {
        if (file.isFile()) {
            EfExportFile export_file = new EfExportFile();
            try (DataInputStream dis =
                         new DataInputStream(new BufferedInputStream
                                 (new FileInputStream(file)))) {
                Notifier.progress("progress.1", file.getCanonicalPath());
                // A null profile means verification runs; only an explicit noVerify flag skips it.
                if (conversionProfile != null && conversionProfile.noVerify) {
                    // Do nothing
                } else {
                    verifyExportFile(file);
                }
                export_file.parse(dis);
                export_file.resolve();
                export_files.put(package_name, export_file);
                exportFilesHS.put(package_name, file);
                dis.close();
                // checking the export file binary compatibility
                checkBinaryCompatibility(export_file);
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException and StreamCorruptedException are subclasses of
                // IOException, so they must be caught before it. Exceptions that are not
                // IOExceptions, such as those from verification or the version check, pass through
                // these handlers unchanged.
                String[] args = {Names.getExportFileName(package_name),
                        package_name.replace('/', '.')};
                Notifier.error("linking.1", args);
                throw new ConverterException();
            } catch (StreamCorruptedException sce) {
                // incorrect file format
                Notifier.error("converter.6");
                throw new ConverterException();
            } catch (IOException ie) {
                // wrong file
                Notifier.error("converter.1",
                        Names.getExportFileName(package_name));
                throw new ConverterException();
            }
            return export_file;
        } else {
            return null;
        }
    }

    /**
     * Returns a parsed file or throws; it never returns null. A file from the caller's table that
     * is not a regular file is ignored, and the search falls through to the next steps.
     */
    public EfExportFile load(String package_name)
            throws Exception {
        EfExportFile export_file   = null;

        // 1. find export file in given list of export files
        File file = exportFilesHS.get(package_name);
        if (file != null) {
            export_file = buildExportFile(file, package_name);
            if (export_file != null) {
                return export_file;
            }
        }
        // 2. load api export file
        if (APIPkgsInfo.isAPIPkgWithoutAID(package_name)) {
            EfExportFile ef = new EfExportFile();
            // API data read here skips verification and the version check and is not added to
            // exportFilesHS. This step dereferences conversionProfile, so it needs a non-null
            // profile.
            DataInputStream dis = APIPkgsInfo.getExportFileDISForAPIPkg(package_name, conversionProfile.APIExpDir, ef.getClass().getClassLoader());
            if (dis != null) {
                ef.parse(dis);
                ef.resolve();
                export_files.put(package_name, ef);
                return ef;
            }
        }
        // 3. find export file in the export path directories
        final char c = File.separatorChar;
        // For package "a/b" with '/' as separator, this gives "a/b/javacard/" followed by
        // Names.getExportFileName("a/b"), resolved against each export path directory.
        String ef_name = package_name.replace('/', c) + c + "javacard" + c + Names.getExportFileName(package_name);
        int num = 0;
        // Every directory is tried, even after a match. Each match is parsed and cached,
        // overwriting the previous one, so the last matching directory wins.
        for (int i = 0; i < export_path.length; i++) {
            if (!export_path[i].endsWith(".jar")) {
                file = new File(export_path[i], ef_name);
                EfExportFile export_file1 = buildExportFile(file, package_name);
                if (export_file1 != null) {
                    export_file = export_file1;
                    num++;
                }
            }
        }
        // num counts the directories that held the file, so more than one match gives a warning
        // but not an error.
        if (num > 1)
            Notifier.warning("warning.11", package_name);
        if (export_file != null) {
            return export_file;
        } else {
            // Reached only when no source produced a file; the same error as a missing listed
            // file.
            String[] args = {Names.getExportFileName(package_name),
                    package_name.replace('/', '.')};
            Notifier.error("linking.1", args);
            throw new ConverterException();
        }
    }

    /**
     * Matches on the package name stored in each parsed file. On a miss it calls load, so this
     * either returns a file or throws ConverterException.
     */
    public EfExportFile getExportFile(String package_name) throws Exception {
        for (Enumeration<EfExportFile> e = export_files.elements(); e.hasMoreElements(); ) {
            EfExportFile export_file = e.nextElement();
            if (export_file.getPackageName().equals(package_name)) {
                return export_file;
            }
        }
        return load(package_name);
    }

    /**
     * Compare two AIDs.
     *
     * @param aid1 An array of AID bytes.
     * @param aid2 An array of AID bytes.
     * @return true if aid1 and aid2 are equal, false otherwise.
     */
    private boolean areAidsEqual(byte[] aid1, byte[] aid2) {
        // Two null AIDs count as equal, so a null argument matches a cached file whose AID is
        // null.
        if (aid1 == null && aid2 == null) {
            return true;  // both aids are null, so they are equal.
        }
        if (aid1 == null || aid2 == null) {
            return false; // one aid is null, so they are not equal.
        }
        // know aid1 !=null && aid2 != null at this point
        if (aid1.length != aid2.length) {
            return false;
        }
        for (int i = 0; i < aid1.length; i++) {
            if (aid1[i] != aid2[i]) {
                return false;
            }
        }
        // know aid1.length == aid2.length and the rest of the elements are equal.
        return true;
    }

    /**
     * Returns an EF from the set of cached EF files.
     *
     * @param aid An AID identifying an package.
     * @return an EF file corresponding to specified AID, otherwise null is returned
     * if no such EF is cached.
     */
    public EfExportFile getExportFile(byte[] aid) {
        // Returns the first match in the table's iteration order, or null; nothing is loaded.
        for (EfExportFile f : export_files.values()) {
            if (areAidsEqual(aid, f.getAID())) {
                return f;
            }
        }
        return null;
    }

    /**
     * Same as getExportFile() without cause error or load new export file.
     */
    public EfExportFile getExportFileIfAvailable(String package_name) {
        for (Enumeration<EfExportFile> e = export_files.elements(); e.hasMoreElements(); ) {
            EfExportFile export_file = e.nextElement();
            if (export_file.getPackageName().equals(package_name)) {
                return export_file;
            }
        }
        return null;
    }

    /**
     * The export file is never null here because getExportFile throws rather than return null. The
     * class itself may be null if the file does not declare it.
     */
    public EfClass getClass(String class_name) throws Exception {
        String package_name = Names.getPackageName(class_name);
        EfExportFile ef_file = getExportFile(package_name);
        return ef_file.getClass(class_name);
    }
    /**
     * Same as getClass() without cause error or load new export file.
     */
    public EfClass getClassIfAvailable(String class_name) {
        String package_name = Names.getPackageName(class_name);
        EfExportFile ef_file = getExportFileIfAvailable(package_name);
        return ef_file == null ? null : ef_file.getClass(class_name);
    }

    /**
     * changedClassName needs at least one element. Slot 0 gets null when the method is found in
     * class_name itself, the superclass where it was found, or null when no class in the chain has
     * it. Constructors ("<init>") are never looked up in superclasses. When a superclass cannot be
     * resolved, the method returns null and leaves slot 0 unchanged.
     */
    public EfMethod getMethod(String class_name, String method_name,
                              String method_descriptor, String[] changedClassName) throws Exception {
        EfClass ef_class = getClass(class_name);
        if (ef_class == null) {
            return null;
        }
        EfMethod ef_method = ef_class.getMethod(method_name, method_descriptor);

        String superName = null;
        if (ef_method == null && !method_name.equals("<init>")) {
            superName = ef_class.getSuperClassName(this);
            // Walks up the superclass chain one class at a time, stopping at the first class that
            // declares a method with the same name and descriptor.
            while (superName != null) {
                ef_class = getClass(superName);
                if (ef_class == null) {
                    return null;
                }
                ef_method = ef_class.getMethod(method_name, method_descriptor);
                if (ef_method == null) {
                    superName = ef_class.getSuperClassName(this);
                } else {
                    break;
                }
            }
        }
        changedClassName[0] = superName;
        return ef_method;
    }

    /**
     * Looks in the named class alone; superclasses are not searched.
     */
    public EfMethod getMethod(String class_name, String method_name,
                              String method_descriptor) throws Exception {
        EfClass ef_class = getClass(class_name);
        if (ef_class == null) {
            return null;
        }
        return ef_class.getMethod(method_name, method_descriptor);
    }

    public EfField getField(String class_name, String field_name,
                            String field_descriptor) throws Exception {
        // As with the three-argument getMethod, only the named class is searched, not its
        // superclasses.
        EfClass ef_class = getClass(class_name);
        if (ef_class == null) {
            return null;
        }
        return ef_class.getField(field_name, field_descriptor);
    }

    /**
     * Check to see if the binary format of the export file being read is
     * compatible with the one supported by this converter.
     *
     * @param export_file An export file
     */
    private void checkBinaryCompatibility(EfExportFile export_file)
            throws Exception {
        // Check major version
        if (export_file.getMajorVersion() != 2) {
            // Any major version other than 2 is rejected; for example, 3.1 fails here before the
            // minor version is checked.
            Object[] args = {Names.getExportFileName(export_file.getPackageName()), Messages.getString("major")};
            Notifier.error("binary.1", args);
            throw new ConverterException();
        }
        // Check minor version
        if (export_file.getMinorVersion() < 1 || export_file.getMinorVersion() > 3) {
            // The minor version must be between 1 and 3 inclusive: 2.1 and 2.3 pass, while 2.0 and
            // 2.4 fail.
            Object[] args = {Names.getExportFileName(export_file.getPackageName()), Messages.getString("minor")};
            Notifier.error("binary.1", args);
            throw new ConverterException();
        }
    }
}
