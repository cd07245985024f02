/*
 * Gathers export entries for a package's public and protected classes and serializes them sorted
 * by index. The constructor decides once, from the package's fixup count, whether every such class
 * is exported; otherwise only sealed interfaces qualify. toBytes sorts the entries, writes a count
 * byte and each entry, and checks that the indices run 0, 1, 2 without gaps.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.ClassDef;
import com.sun.javacard.jcasm.ClassVector;
import com.sun.javacard.jcasm.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;

/**
 * ExportComponent lists the public and protected classes exported by the
 * package.
 */
public final class ExportComponent extends Component {
  private ClassVector exports = new ClassVector();
  private boolean exportAll;
  static int checked = 0;

  public ExportComponent(CapPackage context) {
    super(context);
    // A fixup count of zero or less turns on export of every public or protected class; the same
    // flag is handed to each ExportInfo.
    exportAll = context.getFixupCount() <= 0;
  }

  public static void markChecked(int coverageMask) {
    checked = 1;
  }

  public final void addExport(ClassDef info) {
    if (!Modifier.isPublic(info.getModifiers()) &&
        !Modifier.isProtected(info.getModifiers())) {
      return;
    }

    if (exportAll || ((info.isSealed() &&
        Modifier.isInterface(info.getModifiers())))) {
      ExportInfo ei = new ExportInfo(info, exportAll);
      exports.addElement(ei);
    }
  }

  @Override
  public final int getDataSize() {
    int size = 1;
    for (Enumeration e = exports.elements(); e.hasMoreElements();) {
      ExportInfo ei = (ExportInfo) e.nextElement();
      size += ei.getSize();
    }
    return size;
  }

  @Override
  public final byte[] toBytes() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    // Sorting here and in toString means written and printed entries appear in the same order.
    exports.sort();
    try {
      byte[] base = super.toBytes();
      dos.write(base, 0, base.length);

      dos.writeByte(exports.size());
      int i = 0;
      for (Enumeration e = exports.elements(); e.hasMoreElements();) {
        ExportInfo ei = (ExportInfo) e.nextElement();
        // report a gap in the export indices and continue after it
        if (i++ != ei.getIndex()) {
          Formatter.errorFormatted("export.1",
              new Object[] {context.getName()});
          i = ei.getIndex() + 1;
        }
        base = ei.toBytes();
        dos.write(base, 0, base.length);
      }
      dos.flush();
    } catch (IOException ex) {
      return null;
    }
    CardUtils.requireCondition2
        (getTotalSize() == bos.size(), "size() != bos.size()");
    return bos.toByteArray();
  }

  @Override
  public final String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    sb.append("class_count: " + exports.size() + Formatter.lineSeparator);
    int i = 0;
    exports.sort();
    for (Enumeration e = exports.elements(); e.hasMoreElements();) {
      ExportInfo ei = (ExportInfo) e.nextElement();
      sb.append("class_exports[" + i + "]: " + ei);
      sb.append(Formatter.lineSeparator);
      i++;
    }
    return sb.toString();
  }
}
