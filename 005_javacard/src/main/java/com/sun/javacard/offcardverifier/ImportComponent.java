/*
 * Validates the Import component against export files loaded earlier through loadFile, and keeps
 * the matched ExportFile list for later index lookups. verify reads a count byte, then checks each
 * sized package entry. For each entry it rejects the package's own AID, requires exactly one
 * loaded file with a matching AID, and requires an equal major version and a minor version no
 * greater than the file's. Later checks resolve indices with failOutOfBounds or getImportAt, or
 * add packages by name with findOrAddImport. After allocateUsage these lookups mark entries as
 * used so that checkAllUsed can report unused ones.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.classfile.ConstantPackage;
import com.sun.javacard.offcardverifier.classfile.ExportFile;
import java.io.File;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Vector;

/** Represents the Import component. */
final class ImportComponent extends SafePointer
{
    // fields
    public Vector imports;
    /**
     * Null until allocateUsage runs; while it is null, lookups record no use.
     */
    private BitSet usedFlags;
    /**
     * Counts only the entries read by verify. findOrAddImport appends without raising it, so
     * failOutOfBounds and checkAllUsed see only the component's own entries.
     */
    private int importCount;

    /**
     * Static and filled only by loadFile, so every file must be loaded before verify runs, and all
     * instances share the list.
     */
    private static Vector resolvedImports = new Vector();

    ImportComponent(byte[] image)
    {
        super(image, "Import");
    }

    final void verify()
    {
        if (Verifier.verboseLevel >= 2) {
	    Messages.println("ImportComponent.100");
	}

	int count;
	// At most 128 imports are accepted.
	if ((count = readUnsignedByte(0)) > 128) {
	    throw new VerifierException("ImportComponent.1",
					count);
	}
	imports = new Vector(count);
	importCount = 0;
	SizedComponent input = new SizedComponent(slice(1));
	for (int i = 0; i < count; i++) {
	    if (!CodeChecker.isValidLength(input)) {
		throw new VerifierException("ImportComponent.2",
				CodeChecker.formatHex(input));
	    }
	    // The AID must not be that of the package being processed.
	    if (CodeChecker.sameSignature(input,
				    VerifierTables.header.getBody())) {
		throw new VerifierException("ImportComponent.2",
				CodeChecker.formatHex(input));
	    }
	    ExportFile fileFound = findImportFor(input);
	    if (fileFound == null) {
		throw new VerifierException("ImportComponent.3",
					CodeChecker.formatHex(input));
	    }

	    ConstantPackage ft = fileFound.getPackageConstant();
	    // Byte 1 of the entry is compared as the major version and byte 0 as the minor. Example:
	    // an entry with 1.2 accepts a file at 1.2 or 1.5, but not 1.1 or 2.2.
	    if ((input.readUnsignedByte(1) != ft.majorVersion) ||
		(input.readUnsignedByte(0) > ft.minorVersion))
	    {
		throw new VerifierException("ImportComponent.4",
					fileFound.getPackageName(),
					CodeChecker.formatHex(input),
					input.readUnsignedByte(1),
					input.readUnsignedByte(0),
					ft.majorVersion,
					ft.minorVersion);
	    }

	    if (Verifier.verboseLevel >= 2) {
                if(input.readUnsignedByte(0) == ft.minorVersion)
                    Messages.printFive("ImportComponent.101",
                                        fileFound.getPackageName(),
                                        CodeChecker.formatHex(input),
                                        input.readUnsignedByte(1),
                                        input.readUnsignedByte(0));
                
                else
                    Messages.printMessage("ImportComponent.102",
                                        fileFound.getPackageName(),
                                        CodeChecker.formatHex(input),
                                        input.readUnsignedByte(1),
                                        input.readUnsignedByte(0),
                                        ft.majorVersion,
                                        ft.minorVersion);
                
		Messages.printOne("ImportComponent.103", fileFound.fileName);
	    }
	    imports.addElement( fileFound );
	    importCount++;
	    // Each entry is a minor byte, a major byte, a length byte and that many AID bytes, so it
	    // takes 3 plus the length.
	    input.skip(3 + input.readUnsignedByte(2));
	}
	// Trailing bytes after the counted entries are rejected.
	if (!input.atEnd()) {
	    throw new VerifierException("ImportComponent.5");
	}
    }

    // Returns an import file given its index. Returns null if the
    // index is out of range.
    final ExportFile failOutOfBounds(int importIndex) {
        if ((importIndex >= 0) && (importIndex < importCount)) {
	    // Mark as used.
	    if (usedFlags != null) {
		usedFlags.set(importIndex);
	    }
	    return (ExportFile)imports.elementAt(importIndex);
        }
        else {
            return null;
        }
    }

    // Returns an import file by index, assuming that the index is valid.
    final ExportFile getImportAt(int importIndex) {
	// Mark as used.
	if (usedFlags != null) {
	    usedFlags.set(importIndex);
	}
        return (ExportFile)imports.elementAt(importIndex);
    }
    
    /**
     * Returns the index of a matching entry and marks it used. If none matches, it appends the
     * loaded file with that name, without marking it, and throws if no such file was loaded.
     */
    final int findOrAddImport(String packageName) {
	for (int i = 0; i < imports.size(); i++) {
	    if (packageName.equals(((ExportFile)
		    imports.elementAt(i)).getPackageName())) {
		// Mark as used.
		if (usedFlags != null) {
		    usedFlags.set(i);
		}
		return i;
	    }
	}
	ExportFile fileFound = findImportByName(packageName);
	if (fileFound == null) {
	    throw new VerifierException("ImportComponent.6",
					packageName);
	}
	imports.addElement(fileFound);
	return imports.size() - 1;
    }

    final void allocateUsage() {
	usedFlags = new BitSet(readUnsignedByte(0));
    }

    /**
     * Must follow allocateUsage, since usedFlags is dereferenced here. Unused imports go to
     * VerifierException.report rather than being thrown.
     */
    final void checkAllUsed() {
	for (int i = 0; i < importCount; i++) {
	    if (!usedFlags.get(i)) {
		VerifierException.report("ImportComponent.105",
			( (ExportFile)imports.elementAt(i)).getPackageName());
	    }
	}
    }

    // Stores a Resolved_Import
    static void loadFile(File fileFound)
    {
        ExportFile import_reference = ExportFile.open(fileFound);
	import_reference.linkClasses();
        resolvedImports.addElement(import_reference);
        if (Verifier.verboseLevel >= 2) {
            Messages.printFive("ImportComponent.104", fileFound,
             		import_reference.getPackageName(),
             		import_reference.getPackageConstant().
             			majorVersion,
             		import_reference.getPackageConstant().
             			minorVersion);
        }
    }

    private static ExportFile findImportFor(SizedComponent input)
    {

	ExportFile fileFound = null;
	for (Enumeration e = resolvedImports.elements(); e.hasMoreElements(); ) {
	    ExportFile importFile = (ExportFile)e.nextElement();
	    if (CodeChecker.matchesBytes(input,
					 importFile.getPackageConstant().aid)) {
		// Two loaded files with the same AID make the match ambiguous, so this throws instead of
		// picking one.
		if (fileFound == null) {
		    fileFound = importFile;
		}
		else {
		    throw new VerifierException("ImportComponent.7",
						fileFound.fileName,
						importFile.fileName);
		}
	    }
	}

	return fileFound;
    }

    /**
     * Unlike findImportFor, this requires both versions to match exactly and returns the first
     * match without an ambiguity check.
     */
    static ExportFile findImportByHeader(SizedComponent input) {
	for (Enumeration e = resolvedImports.elements(); e.hasMoreElements(); ) {
	   ExportFile ef = (ExportFile)e.nextElement();
	   ConstantPackage ft = ef.getPackageConstant();
	   if (CodeChecker.matchesBytes(input, ft.aid)) {
	       if (input.readUnsignedByte(1) == ft.majorVersion) {
	           if (input.readUnsignedByte(0) == ft.minorVersion) {
	               return ef;
	           }
               }
           }
        }
        return null;
    }
    
    static ExportFile findImportByName(String packageName) {
	for (Enumeration e = resolvedImports.elements(); e.hasMoreElements(); ) {
	   ExportFile ef = (ExportFile)e.nextElement();
	   if (packageName.equals(ef.getPackageName())) {
	       return ef;
           }
        }
        return null;
    }
}
