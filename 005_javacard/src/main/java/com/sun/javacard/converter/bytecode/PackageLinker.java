/*
 * Converts one package definition into a PackageInfo built around a fresh ConstantPool. The
 * constructor copies the package AID, flags and options and, when checkExisting is set, loads the
 * existing export file for the package. convert then checks the AID against that file and records
 * the source entries. It orders the classes so interfaces and supertypes come first, and links
 * each class through InterfaceLinker or ClassLinker, which receive this object and can use its
 * getters and findClass. It then checks compatibility with the export file, assigns class tokens,
 * rejects mixed internal and external source entries and finishes the constant pool.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.util.CardUtils;
import com.sun.javacard.classfile.ExportFile;
import com.sun.javacard.classfile.ExportLoader;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.ConverterOptions;
import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.SourceEntry;
import com.sun.javacard.converter.util.ByteUtil;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.cap.ClassInfo;
import com.sun.javacard.cap.NamedBytes;
import com.sun.javacard.cap.PackageInfo;
import com.sun.javacard.cap.pool.ConstantPool;
import com.sun.javacard.input.ClassDefinition;
import com.sun.javacard.input.PackageDefinition;

import java.lang.reflect.Modifier;
import java.util.Arrays;

public final class PackageLinker {
    /**
     * Copied from config.verbose in the constructor and read only through isVerifyBinary.
     */
    private boolean verifyBinary           = false;

    /**
     * Check that converted classes are binary compatible
     * with existing classes in the export file.
     */
    private boolean checkHash              = false;

    /**
     * True unless config.options is 2, and exposed to other code through isFullLink.
     */
    private boolean fullLink               = false;

    /**
     * Source of existing export files; the constructor consults it only when checkHash is set.
     */
    private ExportLoader repository;

    /**
     * Package info being built and returned by convert; it holds the constant pool, AID, source
     * entries and linked classes.
     */
    private PackageInfo classPool;

    /**
     * Input package. convert relies on getClasses returning the same array on each call, because
     * moveClassUp swaps entries in an array it fetches separately and convert's loop must see
     * those swaps.
     */
    private PackageDefinition classFile;

    public final PackageDefinition getClassFile() {
        return classFile;
    }

    public final PackageInfo getClassPool() {
        return classPool;
    }

    /**
     * Constant pool attached to classPool in the constructor; convert finishes it after all
     * classes are linked and tokens assigned.
     */
    private ConstantPool linker;
    public final ConstantPool getLinker() {
        return linker;
    }

    public final ExportLoader getRepository() {
        return repository;
    }

    private ConverterOptions config;

    public final boolean isVerifyBinary() { return verifyBinary; }
    public final boolean isCheckHash() { return checkHash; }
    public final boolean isFullLink() { return fullLink; }

    public PackageLinker(PackageDefinition classFile, ConverterOptions config,
                         ExportLoader repository)
        throws ConverterException {
        this.classFile = classFile;
        classPool = new PackageInfo(classFile);
        linker = new ConstantPool();
        classPool.setConstantPool(linker);
        // The AID, export flag and modified mark come straight from the options; convert later
        // compares this AID with the export file's AID.
        classPool.setAid(config.packageInfo.aid);
        classPool.setExported(config.packageInfo.exported);
        classPool.markModified(config.packageInfo.modified);
        this.config = config;
        this.repository = repository;

        // checkHash must be set before the header is loaded below, since it decides whether the
        // repository is consulted at all.
        verifyBinary = config.verbose;
        checkHash = config.checkExisting;
        // option mode 2 turns the full link off
        if (config.options == 2)
            fullLink = false;
        else fullLink = true;

        // With checkExisting set, the export file is looked up by package name; otherwise the
        // header is null, and convert reads it only under checkHash.
        if (checkHash) 
            classPool.setFileHeader(repository.findOrLoad(classFile.getName()));
        else classPool.setFileHeader((ExportFile) null);

    }

    public final void setPrepared(boolean value) {
        classPool.setExported(true);
    }

    /** 
     * The main entry point for the conversion routine.
     * @return PackageInfo object with converted ClassInfo sub objects.
     * @throws ConverterException if conversion fails
     */
    public final PackageInfo convert() {
        // converter exceptions are passed on without being declared
        try {

            // Ensures the package AID matches the existing export file.
            if (checkHash) {

                // A mismatch is reported with both AIDs as colon-separated hex, actual first, and
                // stops conversion.
                byte[] expectedPkgAID = config.packageInfo.aid;
                byte[] actualPkgAID   = classPool.getFileHeader().getAid();
                if (!Arrays.equals(expectedPkgAID, actualPkgAID)) {
                    Log.reportError("binary.49",new Object[]{
                            ByteUtil.joinHex(actualPkgAID, ":"),
                            ByteUtil.joinHex(expectedPkgAID, ":")
                        });
                    throw new ConverterUsageException();
                }
            }

            try {
                // convert the AIDs
                SourceEntry[] entries = config.sourceEntries;

                // A null source entry list gives a zero-length table, so the package gets an empty
                // named-bytes table and is not marked modified by this step.
                NamedBytes[] nbs = new NamedBytes[entries == null ? 0 : entries.length];

                for (int i = 0; i < nbs.length; i++) {
                    nbs[i] = new NamedBytes(entries[i].path, entries[i].aid);
                }
                classPool.setNamedBytes(nbs);
                // Only a non-empty table sets the modified mark; a mark already set in the
                // constructor is not cleared here.
                if (nbs.length > 0) classPool.markModified(true);

                // Order the classes so that interfaces come first and
                // every superclass or superinterface is placed before
                // the classes that use it.
                ClassDefinition[] cfs = classFile.getClasses();

                // front counts the interfaces moved so far, and each interface found is swapped
                // into slot front; classes may change their relative order. Example: [C1, I1, C2,
                // I2] becomes [I1, C1, C2, I2], then [I1, I2, C2, C1].
                int front = 0;
                for (int i = 0; i < cfs.length; i++) {
                    ClassDefinition cf = cfs[i];
                    if (Modifier.isInterface(cf.getAccessFlags())) {
                        if (i > front) {
                            cfs[i] = cfs[front];
                            cfs[front] = cf;
                        }
                        front++;
                    }

                }

                // When a supertype appears later in the array, moveClassUp swaps it into slot i
                // and i-- revisits that slot, so the moved supertype's own supertypes are checked
                // next. Example: [B, A] with B extending A becomes [A, B]. Slot 0 is rechecked,
                // and then B at slot 1 finds nothing after it.
                for (int i = 0; i < cfs.length; i++) {
                    ClassDefinition cf = cfs[i];
                    if (Modifier.isInterface(cf.getAccessFlags())) {
                        String[] names = cf.getInterfaceNames();
                        for (int j = 0; j < names.length; j++) {
                            // Only one superinterface is moved per visit; the break plus i--
                            // restarts slot i, so the remaining names are checked when the slot is
                            // visited again.
                            if (moveClassUp(i, names[j])) {
                                i--;
                                break;
                            }
                        }
                    } else {
                        // A null super name means there is no superclass, so nothing moves.
                        String n = cf.getSuperName();
                        if (n != null && moveClassUp(i, n)) {
                            i--;
                        }
                    }
                }

                // The array is registered before it is filled, so later slots are still null while
                // earlier classes are linked; findClass skips null slots, so lookups during
                // linking see only classes already linked.
                ClassInfo[] classes = new ClassInfo[cfs.length];
                classPool.setClasses(classes);
                for (int i = 0; i < cfs.length; i++) {
                    ClassDefinition cf = cfs[i];
                    Log.printDebug("progress.2",
                             cf.getName().replace('/', '.'));

                    // Each class must belong to this package: the package part of its
                    // slash-separated name, as computed by CardUtils.getPackageName, must equal
                    // the package name.
                    if (!(CardUtils.getPackageName(cf.getName())).equals(classFile.getName())) {

                        Log.reportError("conversion.1",new Object[]{
                                CardUtils.getDisplayName(cf.getName()),
                                classFile.getName().replace('/','.')
                            });
                        throw new ConverterException();
                    }
                    // Both linkers receive this PackageLinker, which gives them the options,
                    // repository, constant pool and package info.
                    if (Modifier.isInterface(cf.getAccessFlags())) 
                        classes[i] = new InterfaceLinker(cf, this).linkClass();
                    else classes[i] = new ClassLinker(cf, this).linkClass();
                }

                // An exported package only triggers warning.0, and conversion continues.
                if (classPool.isExported()) {
                    Log.reportWarning("warning.0");
                } 

                if (checkHash) {
                    // check that each class of the existing export file
                    // is still present and compatible, then compare the
                    // class flags with the export file.
                    classPool.getClasses();
                    com.sun.javacard.classfile.ClassInfo[] exp =
                        classPool.getFileHeader().getExportClasses();
                    // Each class listed in the existing export file must still be among the linked
                    // classes (binary.43) and pass isCompatibleWith (binary.44); either failure
                    // stops conversion.
                    for (int i = 0; i < exp.length; i++) {
                        com.sun.javacard.classfile.ClassInfo ei = exp[i];
                        String nm =  ei.getName();
                        ClassInfo found = classPool.findClass(nm);
                        if (found == null) {
                            Log.reportError("binary.43",new Object[]{
                                    ei.getName().replace('/','.')
                                });
                            throw new ConverterUsageException();
                        } else if (!found.isCompatibleWith(classPool)) {
                            Log.reportError("binary.44",new Object[]{
                                    ei.getName().replace('/','.')
                                });
                            throw new ConverterUsageException();
                        }
                    }

                    // Unless config.minorMismatch is set, each compatible linked class must have
                    // export-file attributes (binary.40) and may not drop a shareable (binary.41)
                    // or remote (binary.42) flag it had there.
                    ClassInfo[] linked = classPool.getClasses();
                    classPool.getFileHeader().getExportClasses();
                    for (int i = 0; i < linked.length; i++) {
                       ClassInfo item = linked[i];
                       if (item.isCompatibleWith(classPool)) {
                           com.sun.javacard.classfile.ClassInfo ei = item.getAttributes();
                           if (!config.minorMismatch && ei == null) {
                               Log.reportError("binary.40", new Object[]{
                                  item.getName().replace('/','.')
                               });
                               throw new ConverterUsageException();
                           }
                           if (!config.minorMismatch && ei != null) {
                               if (ei.isShareable() && !item.isShareable()) {
                                   Log.reportError("binary.41",
                                                 new Object[]{
                                       item.getName().replace('/','.')
                                   });
                                   throw new ConverterUsageException();
                               }

                               if (ei.isRemote() && !item.isRemote()) {
                                   Log.reportError("binary.42", 
                                             new Object[]{
                                       item.getName().replace('/','.')
                                   });
                                   throw new ConverterUsageException();
                               }
                           }
                       }
                    }

                    // Check that the class flags match the export file
                    linked = classPool.getClasses();
                    // This check applies to every class with export-file attributes, whatever
                    // minorMismatch says: a class may not gain the shareable (binary.45) or remote
                    // (binary.46) flag, and may not switch between interface and class in either
                    // direction (binary.47, binary.48).
                    for (int i = 0; i < linked.length; i++) {
                        if (linked[i].getAttributes() != null) {
                            ClassInfo item = linked[i];
                            com.sun.javacard.classfile.ClassInfo ei = item.getAttributes();
                            if (!ei.isShareable() && item.isShareable()) {
                                Log.reportError("binary.45",new Object[] {
                                    ei.getName().replace('/','.')
                                });
                                throw new ConverterUsageException();
                            }

                            if (!ei.isRemote() && item.isRemote()) {
                                Log.reportError("binary.46",new Object[] {
                                    ei.getName().replace('/','.')
                                });
                                throw new ConverterUsageException();
                            }

                            if (!ei.isInterface() && item.isInterface()) {
                                Log.reportError("binary.47",new Object[] {
                                    ei.getName().replace('/','.')
                                });
                                throw new ConverterUsageException();
                            }

                            if (ei.isInterface() && !item.isInterface()) {
                                Log.reportError("binary.48",new Object[] {
                                    ei.getName().replace('/','.')
                                });
                                throw new ConverterUsageException();
                            }
                        }
                    }


                }

                // Assign class tokens: reuse the tokens of the export
                // file, then number the remaining classes that pass
                // isCompatibleWith, then the others that need a token.
                int numPublic = 0;
                // 0xFF marks a class with no token yet. Compatible classes present in the export
                // file keep its token, and numPublic ends one past the highest reused token.
                // Example: reused tokens 0 and 3 give numPublic 4, so new tokens start at 4 and
                // tokens 1 and 2 stay unused.
                for (int i = 0; i < classes.length; i++) {
                    ClassInfo ci = classes[i];
                    ci.setToken(0xFF);
                    if (ci.isCompatibleWith(classPool) && ci.getAttributes() != null) {
                        int index = ci.getAttributes().getToken();
                        ci.setToken(index);
                        if (index >= numPublic)
                            numPublic = index + 1;
                    }
                }
                // The remaining compatible classes get consecutive tokens after the reused ones,
                // in array order.
                for (int i = 0; i < classes.length; i++) { 
                    ClassInfo ci = classes[i];
                    if (ci.getToken() == 0xFF && 
                        ci.isCompatibleWith(classPool)) { 
                        ci.setToken(numPublic++); 
                    } 
                }
                // Other classes reporting needsToken come last; any class still at 0xFF after this
                // keeps that value.
                for (int i = 0; i < classes.length; i++) { 
                    ClassInfo ci = classes[i];
                    if (ci.getToken() == 0xFF &&  
                        ci.needsToken()) { 
                        ci.setToken(numPublic++); 
                    } 
                }

                // internal and external source entries may not be mixed
                if (config.sourceEntries != null) {  

                    boolean isInternal = false;
                    boolean isExternal = false;

                    // Each source entry path is looked up by exact class name, and paths that
                    // match no linked class are ignored.
                    for (int i = 0; i < config.sourceEntries.length; i++) {  

                        ClassInfo cls = findClass(config.sourceEntries[i].path);
                        if ( cls != null ) {
                            if (cls.isInternal()) {
                                isInternal = true;
                            } else {
                                isExternal = true;
                            }
                        }
                     }

                     // At least one internal and one external matched class together are rejected
                     // with subset.58.
                     if ( isInternal && isExternal) {

                        Log.reportError("subset.58");
                        throw new ConverterUsageException();
                     }
                }

                linker.finish();

            } catch (ConverterException e) {
                // ConverterException is rethrown unchanged; the outer catch then passes it, like
                // any other throwable, through sneakyThrow.
                throw e;
            } 

            return classPool;
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw never runs; it only lets the method end
            // without a return.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Searches only the slots after current for a class named nm, swaps it into current and
     * returns true. It returns false when nm sits earlier or is not in the package. The class
     * displaced from current lands in the found slot and is visited again later.
     */
    private boolean moveClassUp(int current, String nm) {
        ClassDefinition[] cfs = classFile.getClasses();
        for (int i = current + 1; i < cfs.length; i++) {
            ClassDefinition cf = cfs[i];
            if (cf.getName().equals(nm)) {
                cfs[i] = cfs[current];
                cfs[current] = cf;
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search of the linked classes by exact internal name. It returns null before the
     * classes are registered or when nothing matches, and skips slots not linked yet.
     */
    public final ClassInfo findClass(String nm) {
       if ( classPool == null) {
           return null;
       }
       ClassInfo[] list = classPool.getClasses();
       if ( list == null )
           return null;
       for ( int i = 0; i < list.length; i++) {
           if ( list[i] == null ) {
               continue;
           }
           String ws = list[i].getName();
           if ( ws == null ) {
               continue;
           }
           if ( ws.equals(nm) ) {
               return list[i];
           }
       }
       return null;
    }

    public final ConverterOptions getConfig() { 
        return config; 
    }

    /**
     * Rethrows any throwable as unchecked: T is inferred as RuntimeException at the call site, so
     * checked exceptions escape without a throws clause, and the return type lets callers write
     * throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
