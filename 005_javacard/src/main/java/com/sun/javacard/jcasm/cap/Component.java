package com.sun.javacard.jcasm.cap;

import com.sun.javacard.debug.DebugComponent;
import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.Formatter;

/**
 * Abstract base class for all component types.
 * 
 */
public abstract class Component {
    private String componentName = "unknown";
    protected int tag;
    protected CapPackage context = null;

    /**
     * Creates a named component carrying the debug component tag.
     */
    protected Component(int tag, String name) {
        // The tag argument is ignored; components built this way always carry tag 12.
        this.tag = 12;
        this.componentName = Formatter.localize(name);
    }

    /**
     * Create this component from the given package.
     * 
     * @param context the context providing the symbol table.
     */
    protected Component(CapPackage context) {
        this.context = context;

        // Tags follow the component order written by CapWriter2, 1 for Header through 12 for
        // Debug.
        if (this instanceof HeaderComponent) {
            tag = 1;
            componentName = Formatter.localize("header");
        } else if (this instanceof DirectoryComponent) {
            tag = 2;
            componentName = Formatter.localize("directory");
        } else if (this instanceof AppletComponent) {
            tag = 3;
            componentName = Formatter.localize("applet");
        } else if (this instanceof ImportComponent) {
            tag = 4;
            componentName = Formatter.localize("import");
        } else if (this instanceof ConstantPoolComponent) {
            tag = 5;
            componentName = Formatter.localize("constantpool");
        } else if (this instanceof ClassComponent) {
            tag = 6;
            componentName = Formatter.localize("class");
        } else if (this instanceof MethodComponent) {
            tag = 7;
            componentName = Formatter.localize("method");
        } else if (this instanceof StaticFieldComponent) {
            tag = 8;
            componentName = Formatter.localize("staticfield");
        } else if (this instanceof ReferenceLocationComponent) {
            tag = 9;
            componentName = Formatter.localize("referencelocation");
        } else if (this instanceof ExportComponent) {
            tag = 10;
            componentName = Formatter.localize("export");
        } else if (this instanceof DescriptorComponent) {
            tag = 11;
            componentName = Formatter.localize("descriptor");
        } else if (this instanceof DebugComponent) {
            tag = 12;
            componentName = Formatter.localize("debug");
        }
    }

    /**
     * Returns the total size of the component, including the 3 byte tag-size
     * header.
     */
    public int getTotalSize() {
        // The header is one tag byte plus a two-byte big-endian size.
        return getDataSize() + 3;
    }

    /**
     * Returns the size of the component data.
     */
    protected abstract int getDataSize();

    /**
     * Returns the byte array representation of this component.
     */
    protected byte[] toBytes() {
        int size = getDataSize();

        // Sizes above 65535 are reported but still written, so the size field keeps only the low
        // 16 bits.
        if (size > 65535)
            Formatter.reportError("component.0",
                       new Object[] { componentName });

        byte[] header = new byte[3];
        header[0] = (byte) tag;
        header[1] = (byte) (size >> 8);
        header[2] = (byte) size;
        return header;
    }

    /**
     * Returns true if obj is a Component which is encoded identically as this
     * one.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Component)) return false;
        // Equality compares only the 3-byte headers unless a subclass overrides toBytes, and it
        // can throw when a subclass returns null.
        byte[] a = toBytes();
        byte[] b = ((Component) obj).toBytes();
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++)
            if (a[i] != b[i]) return false;
        return true;
    }

    /**
     * Returns a string containing information about the component size and type
     */
    @Override
    public String toString() {
        final StringBuffer s = new StringBuffer();
        s.append("Tag: " + this.tag + Formatter.NEWLINE);
        s.append("Size: " + this.getDataSize() + Formatter.NEWLINE);
        return s.toString();
    }

    /**
     * Returns the context used to resolve symbolic references in this
     * component.
     */
    public final CapPackage getContext() {
        return context;
    }
}
