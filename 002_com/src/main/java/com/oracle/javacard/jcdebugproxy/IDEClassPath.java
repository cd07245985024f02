/*
 * Scans search paths for CAP and export files and indexes the parsed ClassFileTokens by canonized
 * package AID. CAP files can carry library CAPs under "lib/", which are copied to temporary files
 * and parsed as packages too. The first package seen for an AID wins, and a second list keeps
 * packages in the order they were added. setPath decides which file kinds to scan from
 * DebugProxyMain's static flags. A static shutdown hook closes the extracted library CapFiles and
 * deletes the temporary copies, both tracked through weak references.
 */
package com.oracle.javacard.jcdebugproxy;

import com.oracle.tee.tools.util.CapFile;
import com.oracle.tee.tools.util.FileUtils;
import com.oracle.tee.tools.util.RecursiveIterator;
import com.oracle.tee.tools.util.Utils;
import com.sun.javacard.debugproxy.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects package debug information from the CAP and export files found on
 * a search path and keeps it indexed by package AID.
 */
public class IDEClassPath {

    /**
     * Keys are the Utils.canonize form of the AID, which is the form
     * DebugProxyMain.initPackageList uses when calling getByAID.
     */
    private final HashMap<String, ClassFileTokens> packages = new HashMap<>();
    /**
     * Holds the same objects as the map, in insertion order; packages rejected as duplicate AIDs
     * are not added here either.
     */
    private final ArrayList<ClassFileTokens> packagesByIDEClassPathOrder = new ArrayList<>();
    /**
     * Weak references keep tracking from holding objects in memory, so entries collected before
     * shutdown are skipped by the hook.
     */
    private static final List<WeakReference<File>> tmpFiles = Collections.synchronizedList(new LinkedList<WeakReference<File>>());
    private static final List<WeakReference<CapFile>> capFiles = Collections.synchronizedList(new LinkedList<WeakReference<CapFile>>());
    private String trustletInstallAID;

    static {
        // The hook closes library CapFiles first, then deletes the temporary files they were read
        // from.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

            @Override
            public void run() {
                // Iterating a synchronized list requires holding its lock, hence the synchronized
                // blocks.
                synchronized (capFiles) {
                    for (WeakReference<CapFile> rf : capFiles) {
                        CapFile f = rf.get();
                        if (f != null) {
                            try {
                                f.close();
                            } catch (IOException ex) {
                                Logger.getLogger(IDEClassPath.class.getName()).log(Level.SEVERE, "Could not close {0}", f);
                            }
                        }
                    }
                }
                synchronized (tmpFiles) {
                    for (WeakReference<File> rf : tmpFiles) {
                        File f = rf.get();
                        if (f != null) {
                            if (!f.delete()) {
                                Logger.getLogger(IDEClassPath.class.getName()).log(Level.SEVERE, "Could not delete {0}", f);
                            }
                        }
                    }
                }
            }
        }));
    }

    /**
     * The "*" argument is only used in a log message; setFileList picks the parser from each
     * path's suffix.
     */
    public void addFiles(String... list) {
        ArrayList<File> files = new ArrayList<>();
        for (String path : list) {
            files.add(new File(path));
        }
        setFileList(files, "*");
    }

    /**
     * Sets the search paths for JC packages and parses the CAP and export
     * files found there.
     *
     * NOTE: in 'gen-debug-info' mode CAP files are not parsed. Export files
     * are parsed only when no debug-info file was given.
     *
     * @param pathList
     * @throws java.io.IOException
     */
    public void setPath(String pathList) throws IOException {
        Log.LOG(3, "setPath:" + pathList);
        // Both collections are cleared before the null check, so a null path leaves this object
        // with no packages.
        packages.clear();
        packagesByIDEClassPathOrder.clear();
        if (pathList == null) {
            return;
        }
        String[] list = pathList.split(File.pathSeparator);
        // In gen-debug-info mode CAP files are not scanned at all.
        if (!DebugProxyMain.isGenerateDebugInfo()) {
            setFileList(FileUtils.find(new RecursiveIterator.ExtensionFilter(".cap"), list), "cap");
        }

        boolean parseSystemClasses = !DebugProxyMain.hasDebugInfo();
        if (parseSystemClasses) {
            // do not load system classes if in system classes debugging mode
            if (!DebugProxyMain.isInSystemClassesDebuggingMode()) {
                setFileList(FileUtils.find(new RecursiveIterator.ExtensionFilter(".exp"), list), "exp");
            }
        } else {
            Log.LOG(3,
                    "'IDEClassPath' skipping parsing system classes. "
                    + "'VMClassPool' will self-initialize from debug-info file");
        }
    }

    private CapFile[] getOrderedLibrariesCapFiles(CapFile cap) throws IOException {
        List<CapFile> l = new LinkedList<>();

        // Only entries whose path starts with "lib/" are extracted; other entries are ignored.
        for (String path : cap.listAllFiles()) {
            if (path.startsWith("lib/")) {
                Log.LOG(3, "found lib: " + path);
                // For "lib/foo.cap" the temporary file is named "javacard.lib." + a random part +
                // "foo.cap".
                String libTapName = path.substring(path.lastIndexOf('/') + 1);
                // Library copies go into a "JavaCard" directory under the system temp directory,
                // created if it is absent.
                File tmpDir = new File(System.getProperty("java.io.tmpdir") + File.separator + "JavaCard");
                if (!tmpDir.exists() && !tmpDir.mkdirs()) {
                    throw new IOException("Failed to create " + tmpDir);
                }
                File tmpFile = File.createTempFile("javacard.lib.", libTapName, tmpDir);
                tmpFiles.add(new WeakReference<>(tmpFile));
                // Besides the shutdown hook, deleteOnExit also asks the JVM to remove the copy.
                tmpFile.deleteOnExit();
                try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                    try (InputStream in = cap.openToRead(path)) {
                        byte[] buffer = new byte[0x100];
                        // Copies in chunks of up to 256 bytes until read returns 0 or -1.
                        for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                            fos.write(buffer, 0, read);
                            fos.flush();
                        }
                    }
                }
                Log.LOG(3, "copied lib: " + tmpFile);
                try {
                    CapFile libCapFile = new CapFile(tmpFile);
                    capFiles.add(new WeakReference<>(libCapFile));
                    l.add(libCapFile);
                } catch (IOException e) {
                    Log.LOG(1,"Error in parsing lib "+libTapName+" ("+e.getMessage()+"). This may impact debugging. Please check "+libTapName);
                }
            }
        }
        return l.toArray(new CapFile[l.size()]);
    }

    private void setFileList(Iterable<File> list, String ext) {
        Log.LOG(3, "*setFileList ext:" + ext);
        for (File file : list) {
            try {
                ClassFileTokens cft;
                Log.LOG(3, "parse ClassFileTokens from - " + ext + " file - :" + file.getAbsolutePath());
                // Lowercasing lets ".EXP" match as well; any path not ending in ".exp" is treated
                // as a CAP file.
                final String path = file.getAbsolutePath().toLowerCase(Locale.getDefault());
                CapFile[] libs = null;

                if (path.endsWith(".exp")) {
                    cft = ExportFileParser.parse(new FileInputStream(file));
                } else {
                    CapFile cap = new CapFile(file);
                    libs = getOrderedLibrariesCapFiles(cap);
                    cft = new ClassFileTokens(cap);
                }

                // When the special-case check returns true, the file and its libraries are all
                // dropped.
                if (handleSpecialSCDCases(cft, file)) {
                    continue;
                }

                // resolve and add libraries
                if (libs != null) {
                    // Libraries are added before the CAP that contains them, so for a shared AID
                    // the library's entry is kept.
                    for (CapFile lib : libs) {
                        ClassFileTokens libcft = new ClassFileTokens(lib);
                        addNewPackage(libcft);
                    }
                }

                addNewPackage(cft);
            } catch (IOException ex) {
                Log.LOG(3, "caught:" + ex);
            } catch (DebugComponentMissingException dcme) {
                Log.LOG(3, dcme.getMessage());
                Log.LOG(3, "NOTE: can ignore the above warning,"
                        + " if this is just one specific file. "
                        + "if many files, and trying to use SCD,"
                        + " please rebuild trunk with SCD enabled.");
            }
        }
        System.out.println("num of debuggable packages: " + packages.size());
    }




    void readTrustletAID(final File tapFile) throws IOException {
        System.out.println("trustletInstallAID: " + trustletInstallAID);
    }

    private void addNewPackage(ClassFileTokens cft) {
        String aid = Utils.canonize(cft.getPackageAID());
        if (cft.hasDebugInfo()) {
            System.out.println("debuggable package: " + cft.getPackageName() + " aid: " + aid);
        } else {
            System.out.println("un-debuggable package: " + cft.getPackageName() + " aid: " + aid);
        }
        // A duplicate AID is only logged; the package registered first stays in both collections.
        if (packages.containsKey(aid)) {
            Log.LOG(3, "AID already contained");
        } else {
            packages.put(aid, cft);
            packagesByIDEClassPathOrder.add(cft);
        }
    }

    /**
     * Returns true only for the "com/jnet/util" package. The other branch renames a nameless
     * package read from "security.jar" or "security.exp" to "javacard/security" and still returns
     * false.
     */
    private boolean handleSpecialSCDCases(ClassFileTokens cft, File file) {
        if ("com/jnet/util".equals(cft.getPackageName())) {
            Log.LOG(2, "package:" + cft.getPackageName() + " hasDebugInfo: " + cft.hasDebugInfo());
            Log.LOG(2, "SCD Warning: ****** IGNORING com/jnet/util CAP file *******");
            return true;
        }
        // handle missing package name: the security package gets its name assigned
        if (DebugProxyMain.isInSystemClassesDebuggingMode() && (cft.getPackageName() == null)) {
            Log.LOG(2, "package:" + cft.getPackageName() + " hasDebugInfo: " + cft.hasDebugInfo());
            Log.LOG(2, "SCD Warning: THIS MIGHT BREAK NB DEBUGGING! " + file.getAbsolutePath());
            final String fileName = file.getName();
            if (fileName.equals("security.jar") || fileName.equals("security.exp")) {
                Log.LOG(2, "SCD Warning: ****** add package name to " + file.getName() + " *******");
                Log.LOG(2, "SCD Warning: cap.setPackageName() called for cap w\\o package name: "
                        + cft.getClasses()[0].getClassName()
                );
                cft.setPackageName("javacard/security");
            }
        }
        return false;
    }

    public int getIDEClassPathPackagesNum() {
        return packages.size();
    }

    /**
     * Looks up only by aid; prefix and id are used only in the log message.
     */
    public boolean doesPackageExist(String prefix, String id, String aid) {
        ClassFileTokens cft = packages.get(aid);
        if (null == cft) {
            Log.LOG(2, prefix + " > package (" + id + ") aid: " + aid + " does not exist in IDEClassPath");
            return false;
        } else {
            return true;
        }
    }

    public ClassFileTokens getByAID(String aid) {
        return packages.get(aid);
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect this object.
     */
    public ArrayList<ClassFileTokens> getByIDEClassPathOrder() {
        return packagesByIDEClassPathOrder;
    }

    public String getTrustletInstallAID() {
        return trustletInstallAID;
    }

    public void printIDEClassPathInfo() {
        Log.LOG(3, "IDEClassPath.printInfo: size: " + packages.size());
    }

}
