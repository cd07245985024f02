package com.sun.javacard.jcasm.cap;

import com.sun.javacard.debugcomponent.DebugComponent;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

/**
 * Base class for a CAP-File component.
 */
public abstract class Component {

    /**
     * Size of the tag + size field (in bytes).
     */
    protected static final int COMPONENT_SIZE = 3;
    
    /**
     * The tag value of the header component.
     */
    public static final int COMPONENT_HEADER = 1;
    
    /**
     * The tag value of the directory component.
     */
    public static final int COMPONENT_DIRECTORY = 2;

    /**
     * The tag value of the applet component.
     */
    public static final int COMPONENT_APPLET = 3;

    /**
     * The tag value of the import component.
     */
    public static final int COMPONENT_IMPORT = 4;

    /**
     * The tag value of the constantpool component.
     */
    public static final int COMPONENT_CONSTANTPOOL = 5;

    /**
     * The tag value of the class component.
     */
    public static final int COMPONENT_CLASS = 6;

    /**
     * The tag value of the method component.
     */
    public static final int COMPONENT_METHOD = 7;

    /**
     * The tag value of the staticfield component.
     */
    public static final int COMPONENT_STATICFIELD = 8;

    /**
     * The tag value of the referencelocation component.
     */
    public static final int COMPONENT_REFERENCELOCATION = 9;

    /**
     * The tag value of the export component.
     */
    public static final int COMPONENT_EXPORT = 10;
    
    /**
     * The tag value of the descriptor component.
     */
    public static final int COMPONENT_DESCRIPTOR = 11;
    
    /**
     * The tag value of the debug component.
     */
    public static final int COMPONENT_DEBUG = 12;
    
    /**
     * The package that owns this component.
     */
    protected JCPackage parentPackage;

    /**
     * The tag value of this object.
     */
    protected int tag;
    
    /**
     * Its string name.
     */
    protected String name = "unknown";

    /**
     * Constructs a component with the specified tag and message key.
     */
    protected Component(int tag, String msgKey){
        // Components built this way have no parent, and getParentPackage returns null.
        this.tag = tag;
        name = Msg.getMessage(msgKey);
    }
    
    protected Component(JCPackage parent) {
        parentPackage = parent;
        
        /*
         * Derive the tag and name from the concrete component type.
         */
        if (this instanceof HeaderComponent) {
            tag = COMPONENT_HEADER;
            name = Msg.getMessage("header");
        } else if (this instanceof DirectoryComponent) {
            tag = COMPONENT_DIRECTORY;
            name = Msg.getMessage("directory");
        } else if (this instanceof AppletComponent) {
	    tag = COMPONENT_APPLET;
            name = Msg.getMessage("applet");
        } else if (this instanceof ImportComponent) {
            tag = COMPONENT_IMPORT;
            name = Msg.getMessage("import");
        } else if (this instanceof ConstantPoolComponent) {
	    tag = COMPONENT_CONSTANTPOOL;
            name = Msg.getMessage("constantpool");
        } else if (this instanceof ClassComponent) {
	    tag = COMPONENT_CLASS;
            name = Msg.getMessage("class");
        } else if (this instanceof MethodComponent) {
	    tag = COMPONENT_METHOD;
            name = Msg.getMessage("method");
        } else if (this instanceof StaticFieldComponent) {
	    tag = COMPONENT_STATICFIELD;
            name = Msg.getMessage("staticfield");
        } else if (this instanceof ReferenceLocationComponent) {
	    tag = COMPONENT_REFERENCELOCATION;
            name = Msg.getMessage("referencelocation");
        } else if (this instanceof ExportComponent) {
	    tag = COMPONENT_EXPORT;
            name = Msg.getMessage("export");
        } else if (this instanceof DescriptorComponent) {
	    tag = COMPONENT_DESCRIPTOR;
            name = Msg.getMessage("descriptor");
        }  else if (this instanceof DebugComponent) {
	    tag = COMPONENT_DEBUG;
            name = Msg.getMessage("debug");
        }
    }
    
    /**
     * Return the overall size of this component (in bytes).
     * An implementation should not return the size of the totally resolved
     * component but the size that component will use once the .cap file is
     * produced. 
     */
    public int size() {
        // The 3 extra bytes are the 1-byte tag and the 2-byte length that toByteArray writes.
        return dataSize() + COMPONENT_SIZE;
    }

    /**
     * Returns the size of the component's data.
     */
    abstract protected int dataSize();

     /**
       * Returns the component as array of bytes. This byte array contains
      * the tag, size, and the CAP-File data.
      * Subclasses have to call this super class method.
      * Reports an error if the data size does not fit in two bytes.
     */
    protected byte[] toByteArray() {
        byte b[] = new byte[COMPONENT_SIZE];
        // The length field covers only the data, not this 3-byte header.
        int s = dataSize();

        // The length field holds 16 bits, so data larger than 0xffff cannot be described.
        if (s > 0xffff) {
            Msg.error("component.0", new Object[]{name});
        }
        b[0] = (byte) tag;
        // The length is written big-endian. A size of 0x0123 gives b[1] = 0x01 and b[2] = 0x23.
        b[1] = (byte) (s >> 8);
        b[2] = (byte) (s);
        return b;
    }

    /**
     * Compares components. Components equal iff their byte array represenation
     * are the same.
     *
     */
    public boolean equals(Object o) {
        boolean ok = true;
        
        if ((o == null) || !(o instanceof Component)) {
            ok = false;
        } else {
            // Equality serializes both components in full, header included, on every call. Two
            // components with different tags are never equal.
            byte b1[] = this.toByteArray();
            byte b2[] = ((Component) o).toByteArray();
            if (b1.length != b2.length) {
                ok = false;
            } else {
                for (int i=0; i<b1.length; i++) {
                    if (b1[i] != b2[i]) {
                        ok = false;
                        break;
                    }
                }
            }
        }
        return ok;
    }
    
    /**
     * Returns a description of this component.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Tag: " + tag + Msg.eol);
        buf.append("Size: " + dataSize() + Msg.eol);
        return buf.toString();
    }
    
    /**
     * Returns the owning parent of this component or null if this
     * this component has no parent.
     */
    public JCPackage getParentPackage() {
        // Null for components made with the tag and message key constructor.
        return parentPackage;
    }    
}
