/*
 * Holds one built object per CAP file component of a package, filled in by CapWriter.writeCap, and
 * prints them all as one labelled text dump. The applet and export entries may be null when the
 * package has none.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.common.CardUtils;
import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.Formatter;

/** This class contains instances of the wrapper object for each
CAP file component, plus a toString method that can pretty-print
the various component parts. */
public final class CapComponents {

    CapPackage program; // The representation from which
    // we're building.
    HeaderComponent header;
    ImportComponent imports;
    AppletComponent applet;
    ConstantPoolComponent constantPool;
    ClassComponent classes;
    MethodComponent methods;
    StaticFieldComponent staticFields;
    ExportComponent exports;
    ReferenceLocationComponent refLocations;
    DescriptorComponent descriptor;
    DirectoryComponent directory;

    @Override
    public final String toString() {
        // Components are appended in a fixed order, each under a heading of the form // <package
        // name>/javacard/<Component>.cap followed by Formatter.separator. Applet and export are
        // skipped when null. The debug part comes from the static CardUtils.debugInfo, not from a
        // field. program must be set first, because its name starts every heading.
        StringBuffer s = new StringBuffer();
        String prefix = "// " + program.getName() + "/javacard/";
        s.append (prefix + "Header.cap" + Formatter.separator + header);
        s.append (prefix + "Directory.cap" + Formatter.separator + directory);
        if (applet != null) {
            s.append (prefix + "Applet.cap" + Formatter.separator + applet);
        }
        s.append (prefix + "Import.cap" + Formatter.separator + imports);
        s.append (prefix + "ConstantPool.cap" + Formatter.separator +
                  constantPool);
        s.append (prefix + "Class.cap" + Formatter.separator + classes);
        s.append (prefix + "Method.cap" + Formatter.separator + methods);
        s.append (prefix + "StaticField.cap" + Formatter.separator +
                  staticFields);
        s.append (prefix + "RefLocation.cap" + Formatter.separator +
                  refLocations);
        if (exports != null)
            s.append (prefix + "Export.cap" + Formatter.separator + exports);
        s.append (prefix + "Descriptor.cap" + Formatter.separator +
                  descriptor);
        s.append (prefix + "Debug.cap" + Formatter.separator +
                  CardUtils.debugInfo);
        return s.toString();
    }
}
