/*
 * Collects one package's assembly state (imports, field constant pool, fixups, classes and
 * explicit exports) and renders it back as assembler text. Classes enter through addClass, which
 * registers each under both its name and its identifier in the shared classLookup table and keeps
 * arrival order in classList. Export flag and index queries consult the explicit exports first and
 * otherwise fall back to a class's relocated offset, so classes must be relocated before those
 * queries. The external-reference pool is built lazily from the registered classes and is rebuilt
 * only after invalidateConstantPool.
 */
package com.sun.javacard.jcasm;

import com.sun.javacard.util.CardUtils;
import com.sun.javacard.jcasm.cap.PoolEntry;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CapPackage {
    /**
     * Maps an export name to its ExportEntry; getExportFlags and getExportIndex consult it before
     * classLookup.
     */
    private Hashtable exports;
    private String packageName;
    private ClassName version;
    private ConstantPool fieldTable;
    private ComponentTable constantPool;
    private Vector imports;
    private Vector fixups;
    /**
     * Holds every added class twice, once keyed by its name string and once by its
     * ClassIdentifier, so lookups work with either key.
     */
    public  Hashtable classLookup;
    /**
     * Set through setFlagged; once true it stays true.
     */
    private boolean flagged;
    private ClassVector classList;
    private boolean finished = false;

    public CapPackage(final String name, final ClassName version, int id) {
        CardUtils.verify(name != null, "name != null");
        CardUtils.verify(true, "packageId != null");
        this.packageName = name;
        this.version = version;
        this.classList = new ClassVector();
        this.imports = new Vector();
        this.fixups = new Vector();
        this.fieldTable = new ConstantPool(this);
        this.classLookup = new Hashtable();
        this.exports = new Hashtable();
        this.constantPool = new ComponentTable(this);
    }

    public final String getName() {
        return this.packageName;
    }

    public final ClassName getVersion() {
        return this.version;
    }

    /**
     * Tokens index imports in insertion order; a token past the end yields null rather than
     * failing, while a negative token fails the verify.
     */
    public final ClassName getImport(final int token) {
        CardUtils.verify(token >= 0, "token >= 0");
        if (token >= imports.size()) {
            return null;
        } else {
            return (ClassName) this.imports.elementAt(token);
        } // if ... else
    }

    /**
     * Linear search with ClassName.equals that returns the first matching position, so with
     * duplicate imports the earlier token wins, and -1 when absent; the argument must not be null
     * because equals is called on it.
     */
    public final int indexOfImport(final ClassName importedPackage) {
        for (int i = 0, len = imports.size(); i < len; ++i) {
            if (importedPackage.equals((ClassName) imports.elementAt(i))) {
                return i;
            } // if
        } // for

        return -1;
    }

    public final boolean isFlagged() {
        return this.flagged;
    }

    /**
     * True when at least one registered class has external references, the same condition that
     * makes getConstantPool add entries for a class.
     */
    public final boolean hasRelocatedClass() {
        for (int i = 0; i < classList.size(); i++) {
            ClassInfo cls = (ClassInfo) classList.elementAt(i);
            if (cls.hasExternalRefs()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only a false-to-true change is recorded: once flagged, later calls with false are ignored.
     */
    protected final void setFlagged(final boolean flagged) {
        if (!this.flagged) {
            this.flagged = flagged;
        } // if
    }

    public final Enumeration enumerateFields() {
        return this.fieldTable.getEntries();
    }

    public final ConstantPool getFieldTable() {
        return this.fieldTable;
    }

    public final ConstantInfo getField(final int fieldIndex) {
        return this.fieldTable.getEntry(fieldIndex);
    }

    public final void addField(final ConstantInfo fieldInfo) {
        this.fieldTable.addEntry(fieldInfo);
    }

    /**
     * Fixups keep insertion order, which is the order relocateFixups updates them and
     * getFixupBytes serializes them.
     */
    protected final void addFixup(final PackageEntry fixup) {
        this.fixups.addElement(fixup);
    }

    public final int getFixupCount() {
        return this.fixups.size();
    }

    public final Enumeration enumerateFixups() {
        return this.fixups.elements();
    }

    protected final void addImport(final ClassName importedPackage) {
        this.imports.addElement(importedPackage);
    }

    public final Enumeration enumerateImports() {
        return this.imports.elements();
    }

    /**
     * A class whose name or identifier is already registered is rejected with a warning and is not
     * prepared, so the first registration wins.
     */
    public final void addClass(final ClassInfo classInfo) {
        CardUtils.verify(classInfo != null, "jcClass != null");
        final String name = classInfo.getName();

        if (this.classLookup.containsKey(name)) {
            Messages.warn("package.0", new Object[] { name,
                                             this.packageName });
            return;
        } // if

        final ClassIdentifier id = classInfo.getIdentifier();
        if (this.classLookup.containsKey(id)) { 
            Messages.warn("package.1", new Object[] { new Integer(id.getIndex()),
                                             this.packageName });
            return;
        } // if
       
	// prepare runs before the class becomes visible through classLookup or classList.
	classInfo.prepare();

        this.classLookup.put(name, classInfo);
        this.classLookup.put(id, classInfo);
        this.classList.addElement(classInfo);

        // Only non-internal classes with external references are linked here; other classes are
        // registered without linking.
        if (!classInfo.isInternal() && classInfo.hasExternalRefs())
            classInfo.link();
    }

    public final Enumeration enumerateClasses() {
        return this.classList.elements();
    }

    /**
     * The offset is stored in the entry's flags slot, so getExportFlags later returns it with bit
     * 0x80 set.
     */
    public final void addExport(String exportName, final int relocatedOffset,
                                final int exportIndex) {
        this.exports.put(exportName,
                         new ExportEntry(relocatedOffset, exportIndex)); 
    }

    /**
     * Example: an explicit export stored with 5 gives 0x85; with no export, a class registered as
     * "p/Foo" with relocated offset 0x1234 gives 0x12 for name "Foo". Unknown names warn and give
     * 0.
     */
    public final int getExportFlags(String name) {
        final ExportEntry exportEntry =
            (ExportEntry) this.exports.get(name);

        if (exportEntry != null) {
            return exportEntry.getFlags() | (int) 0x80;
        } else {
            // The package-qualified name is tried first, then the bare name as given.
            ClassInfo jcClass = (ClassInfo) classLookup.get(this.packageName +
                                                            "/" + name);

            if (jcClass == null) {
                jcClass = (ClassInfo) classLookup.get(name);
            } // if

            if (jcClass != null) {
                final int relocatedOffset = jcClass.getRelocatedOffset();

                return (int) ((relocatedOffset >> 8) & 0xFF);
            } // if
        } // if ... else

        Messages.warn("package.3", new Object[] { name });
        return 0x00;
    }

    /**
     * Same lookup order as getExportFlags but yields the low byte: a class relocated to 0x1234
     * gives 0x34, while an explicit export returns its stored index unchanged.
     */
    public final int getExportIndex(String name) {
        final ExportEntry exportEntry = (ExportEntry) this.exports.get(name);

        if (exportEntry != null) {
            return exportEntry.getIndex(); 
        } else {
            ClassInfo jcClass = (ClassInfo) classLookup.get(this.packageName +
                                                            "/" + name);

            if (jcClass == null) {
                jcClass = (ClassInfo) classLookup.get(name);
            } // if

            if (jcClass != null) {
                final int relocatedOffset = jcClass.getRelocatedOffset();

                return (int) (relocatedOffset & 0xFF);
            } // if
        } // if ... else

        Messages.warn("package.4", new Object[] { name });
        return 0x00;
    }

    /**
     * Emits the package header, the version's major, minor and aid, the imports one per line, the
     * field table and then each class in registration order, all inside one brace block.
     */
    public final String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append(".package " + this.packageName + " {" + Messages.lineSeparator);
        buf.append(".version " + this.version.getMajor() + "." +
                   this.version.getMinor() + " ;" + Messages.lineSeparator);
        buf.append(".aid " + this.version.getAid() + " ;" + Messages.lineSeparator);
        buf.append(".imports {" + Messages.lineSeparator);

        for (final Enumeration imports = this.imports.elements();
                imports.hasMoreElements();) {
            final ClassName importedPackage = (ClassName) imports.nextElement();
            buf.append(importedPackage + ";" + Messages.lineSeparator);
        } // for

        buf.append("}" + Messages.lineSeparator);
        buf.append(this.fieldTable.toString() + Messages.lineSeparator);

        for (Enumeration e = classList.elements(); e.hasMoreElements();) {
            buf.append((ClassInfo) e.nextElement());
        } // for

        buf.append("}" + Messages.lineSeparator);
        return buf.toString();
    }

    /**
     * Precondition: each fixup's method name must be present in jcMethods and that method already
     * relocated; the offset is cast to short, so offsets above 0x7FFF become negative.
     */
    public final void relocateFixups(final MergeableTable jcMethods) {
        for (int i = 0; i < this.fixups.size(); ++i) {
            final PackageEntry fixup = (PackageEntry) this.fixups.elementAt(i);
            final MethodInfo info = (MethodInfo)
                jcMethods.get(fixup.getMethodName());

            final short targetIndex = (short) (info.getRelocatedOffset());
            fixup.setIndex(targetIndex);
        } // for
    }

    /**
     * Each fixup is written as the tag byte followed by its own bytes; if any fixup yields null
     * bytes or a write fails, the whole result is null rather than partial.
     */
    public final byte[] getFixupBytes(final byte tag) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream      dos = new DataOutputStream(bos);

        for (int i = 0; i < this.fixups.size(); ++i) {
            try {
                dos.writeByte(tag);
                final PackageEntry fixup = (PackageEntry) this.fixups.elementAt(i);
                final byte[] fixupBytes = fixup.toBytes();

                if (fixupBytes != null) {
                    dos.write(fixupBytes);
                    dos.flush();
                } else {
                    return null;
                } // if ... else
            } catch (final IOException e) {
                return null;
            } // try ... catch
        } // for

        return bos.toByteArray();
    }

    /**
     * Builds the pool only when entries is null, so repeated calls reuse it until
     * invalidateConstantPool clears it.
     */
    public final ComponentTable getConstantPool() {
		if (constantPool.entries == null) {
		    final CapPackage clsPackage = this; 
		    constantPool.entries = new Vector();
		    // populate the table
		    for (int i = 0; i < clsPackage.classList.size(); i++) {
	    		ClassInfo cls = (ClassInfo) clsPackage.classList.elementAt(i);
	    		// Classes without external references contribute no entries.
	    		if (!cls.hasExternalRefs())
	    		    continue;
	    		for (int j = 0; j < cls.externalRefs.size(); j++) {
	    		    ExternalRef extRef = (ExternalRef) cls.externalRefs.elementAt(j);
		            PoolEntry entry = new PoolEntry(extRef.name, extRef.owner);
		            // Duplicate references collapse onto one entry through PoolEntry equality, and
		            // each ExternalRef then receives that shared entry's index, so two classes
		            // referencing the same member get the same index.
		            int idx = constantPool.entries.indexOf(entry);
		            if (idx == -1) {
		                constantPool.entries.addElement(entry);
		            }
		            extRef.index = constantPool.lookupIndex(entry);
	    		}
	    	}
		}
		return constantPool;
    }
    
    /**
     * Forces the next getConstantPool call to rebuild the entries and reassign every external
     * reference index.
     */
    public final void invalidateConstantPool() {
        constantPool.entries = null;
    }
    
    public final void markFinished() {
    	finished = true;
    }

    public final boolean isFinished() {
        return finished;
    }

};
