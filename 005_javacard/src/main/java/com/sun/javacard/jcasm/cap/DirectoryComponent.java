/*
 * Builds the directory entry that lists the data size of every component, using a tag-indexed
 * array filled in the constructor. The constructor rejects a null header, import, constant pool,
 * class, method, static field or reference location component. It includes the debug slot only
 * when the package context reports isFinished, giving 12 slots instead of 11. toBytes writes one
 * size per slot, then the image size, array-init count and array-init data size from the static
 * field component, followed by the import count, the applet count and a zero byte. toString prints
 * the same figures.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.debug.DebugComponent;
import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * DirectoryComponent records the size of every component of the package
 * together with a few package-wide counts.  Its own size depends only on
 * the number of components.
 */
public final class DirectoryComponent extends Component {
  private int componentCount;
  private int padding = 0;

  private Component components[];

  DirectoryComponent
      (CapPackage context,
       HeaderComponent headerInfo,
       AppletComponent appletInfo,
       ImportComponent importInfo,
       ConstantPoolComponent constantPoolInfo,
       ClassComponent classInfo,
       MethodComponent methodInfo,
       StaticFieldComponent staticFieldInfo,
       ReferenceLocationComponent referenceLocationInfo,
       ExportComponent exportInfo,
       DescriptorComponent descriptorInfo,
       DebugComponent debugInfo) {
    super(context);

    // Applet, export, descriptor and debug may be null; their slots then report size 0, and a
    // missing applet component gives an applet count of 0.
    if (headerInfo == null || importInfo == null || constantPoolInfo == null ||
        classInfo == null || methodInfo == null ||
        staticFieldInfo == null || referenceLocationInfo == null) {
      throw new IllegalArgumentException();
    }

    if (context.isFinished()) {
      componentCount = 12;
    } else {
      componentCount = 11;
    }

    // indexed by component tag, slot 0 is unused
    this.components = new Component[componentCount + 1];
    int i = 1;
    this.components[i++] = headerInfo;
    // The directory fills its own slot, so its own data size is among the sizes it writes.
    this.components[i++] = this;
    this.components[i++] = appletInfo;
    this.components[i++] = importInfo;
    this.components[i++] = constantPoolInfo;
    this.components[i++] = classInfo;
    this.components[i++] = methodInfo;
    this.components[i++] = staticFieldInfo;
    this.components[i++] = referenceLocationInfo;
    this.components[i++] = exportInfo;
    this.components[i++] = descriptorInfo;
    if (context.isFinished()) {
      this.components[i++] = debugInfo;
    }
  }

  @Override
  public final int getDataSize() {
    // The size is fixed: two bytes per component size, plus 9 bytes for three shorts and three
    // single bytes. With 11 components that is 22 + 9 = 31; with 12 it is 33.
    return 9 + (componentCount << 1);
  }

  @Override
  protected final byte[] toBytes() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    try {
      byte[] base = super.toBytes();
      dos.write(base, 0, base.length);

      for (int i = 1; i < components.length; i++) {
        if (components[i] == null) {
          dos.writeShort(0);
        } else {
          dos.writeShort(components[i].getDataSize());
        }
      }
      // Slots 8, 4 and 3 hold the static field, import and applet components because of the order
      // in which the constructor fills the array; reordering those assignments would break these
      // casts.
      StaticFieldComponent sfc = (StaticFieldComponent) components[8];
      dos.writeShort(sfc.getImageSize());
      dos.writeShort(sfc.getArrayInitCount());
      dos.writeShort(sfc.getArrayInitDataSize());
      dos.writeByte(((ImportComponent) components[4]).getCount());
      if (components[3] != null) {
        dos.writeByte(((AppletComponent) components[3]).getEntryCount());
      } else {
        dos.writeByte(0);
      }
      // The final byte is always 0, matching the Custom Count that toString shows.
      dos.writeByte(0);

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
    sb.append("Component Sizes:");

    for (int i = 1; i < components.length; i++) {
      if (components[i] == null) {
        sb.append(" " + 0);
      } else {
        sb.append(" " + components[i].getDataSize());
      }
    }
    sb.append(Formatter.lineSeparator);

    StaticFieldComponent sfc = (StaticFieldComponent) components[8];
    sb.append("Image Size: " + sfc.getImageSize() + Formatter.lineSeparator);
    sb.append("Array Init Count: " + sfc.getArrayInitCount() + Formatter.lineSeparator);
    sb.append("Array Init Size: " + sfc.getArrayInitDataSize() + Formatter.lineSeparator);
    sb.append("Import Count: " + ((ImportComponent) components[4]).getCount() + Formatter.lineSeparator);

    AppletComponent ac = (AppletComponent) components[3];
    sb.append("Applet Count: " + ((ac == null) ? 0 : ac.getEntryCount()) + Formatter.lineSeparator);
    sb.append("Custom Count: " + 0 + Formatter.lineSeparator);

    return sb.toString();
  }
}
