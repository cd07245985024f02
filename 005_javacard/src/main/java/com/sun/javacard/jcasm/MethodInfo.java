/*
 * Builds one method's bytecode body from code items and produces its CAP method_info bytes. The
 * name holds the method descriptor, which the constructor scans to flag the owning package when a
 * parameter is int, and which countParamSlots scans to size the header. Code items are appended
 * with addCodeItem, which assigns offsets and records labels; resolve then patches labels in the
 * items and the exception table before getBytes writes the header followed by every item. getSize
 * and getHeader apply the same 15-value limit, so the predicted size matches the header that is
 * written.
 */
package com.sun.javacard.jcasm;

import com.sun.javacard.util.CardUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MethodInfo extends MemberInfo2 {
    private Vector codeItems;
    private TypeRef info;
    private ExceptionTable attributes;
    private ClassInfo owner;
    private int maxStack;
    private int maxLocals;
    /**
     * Maps lowercased label names to code offsets; resolve releases it to null outside debug mode.
     */
    private Hashtable labels;
    /**
     * codeSize and codeLength grow by the same amount per item; codeSize supplies item offsets and
     * label targets, while codeLength feeds getSize and the 0x7FFF size warning.
     */
    private int codeSize;
    private int codeLength;
    /**
     * Zero means not yet computed; see getLength.
     */
    private int cachedLength;
    private boolean sizeWarned;
    private boolean abstractWarned;
    private boolean nativeWarned;

    public short slotIndex;

    public MethodInfo(
            final ClassInfo owner,
            final int modifiers,
            final String name,
            final int line) {
        super(modifiers, name, line, 0);
        this.codeItems = new Vector();
        this.labels = new Hashtable();
        this.owner = owner;
	// Runs in the constructor, so owner and its package must already exist, and the name must
	// contain '(' or charAt throws.
	parseDescriptor(name);
	cachedLength = 0;
    }


    public MethodInfo(
            final ClassInfo owner,
            final int modifiers,
            final String name,
            final TypeRef info,
            final int line) {
        this(owner, modifiers, name, line);
        this.info = info;
	cachedLength = 0;
    }

    public final TypeRef getInfo() {
        return this.info;
    }

    public final ClassInfo getOwner() {
        return this.owner;
    }

    public final void addAttribute(final ExceptionEntry attribute) {
    	if (attributes == null) {
            attributes = new ExceptionTable(this);
        }
        attributes.addHandler(attribute);
    }

    public final ExceptionTable getAttributes() {
        return this.attributes;
    }

    public final Enumeration getCodeItems() {
        return this.codeItems.elements();
    }

    protected final void setMaxStack(final int maxStack) {
        this.maxStack = maxStack;
    }

    protected final void setMaxLocals(final int maxLocals) {
        this.maxLocals = maxLocals;
    }

    /**
     * Counts parameter slots: one for the receiver when not static, one each for byte, short,
     * boolean, reference and array parameters, two for int. Example: an instance method named
     * m(I[BLa/B;)V gives 1+2+1+1 = 5.
     */
    public final int countParamSlots() {
        int param_slots = Modifier.isStatic(modifiers) ? 0 : 1;
        int i = 0;
        char type_ptr;

        // Skips the name part; a name without '(' or ')' runs off the end and throws
        // StringIndexOutOfBoundsException.
        while (name.charAt(i++) != '(') {
        }

        while ((type_ptr = name.charAt(i++)) != ')') {
            switch (type_ptr) {
                case 'B': // fall through
                case 'S': // fall through
                case 'Z':
                    param_slots += 1;
                    break;

                case 'I':
                    param_slots += 2;
                    break;

                // Reference types are consumed up to their ';' so class name characters are not
                // misread as type codes.
                case 'L':
                    while (name.charAt(i++) != ';') {
                    }

                    param_slots += 1;
                    break;

                // Arrays take one slot whatever their element type; only the listed element codes
                // are accepted.
                case '[':
                    switch (type_ptr = name.charAt(i++)) {
                        case 'B': // fall through
                        case 'I': // fall through
                        case 'S': // fall through
                        case 'Z':
                            param_slots += 1;
                            break;

                        case 'L':
                            while (name.charAt(i++) != ';') {
                            }

                            param_slots += 1;
                            break;

                        default:
                            CardUtils.check(false, "getParams()");
                            break;
                    }

                    break;

                default:
                    CardUtils.check(false, "getParams()");
                    break;
            }
        }
	return param_slots;
    }
	    
    /**
     * Abstract interface methods get no header at all.
     */
    public final byte[] getHeader() {
    	if (Modifier.isInterface(owner.getModifiers())
                    && Modifier.isAbstract(getModifiers())) {
	    return new byte[] {};
        } // if

        final byte[] method_header;
        final int param_slots = countParamSlots(); 

        // The compact form packs max_stack into byte 0's low nibble and param_slots and max_locals
        // into byte 1; any value above 15 switches to the four-byte form marked by 0x80. Example:
        // stack 3, params 2, locals 5 gives 0x03 0x25.
        if ((this.maxStack > 15) || (param_slots > 15) || (this.maxLocals > 15)) {
            method_header = new byte[4];
            method_header[0] = (byte) 0x80;
            method_header[1] = (byte) this.maxStack;
            method_header[2] = (byte) param_slots;
            method_header[3] = (byte) this.maxLocals;
        } else {
            method_header = new byte[2];
            method_header[0] = (byte) (this.maxStack & 0xF);
            method_header[1] = (byte) ((param_slots << 4) | (this.maxLocals & 0xF));
        } // if

        // The abstract flag 0x40 shares byte 0 with either the 0x80 marker or the stack nibble.
        if (Modifier.isAbstract(this.modifiers)) {
            method_header[0] |= 0x40;
        }

        // Native methods keep only byte 0 with 0x20 added, giving the one-byte header that getSize
        // assumes.
        if (Modifier.isNative(this.modifiers)) {
            final byte[] native_header = new byte[1];
            native_header[0] = method_header[0];
            native_header[0] |= 0x20;

            return native_header;
        } else {
            return method_header;
        } // if ... else
    }

    /**
     * Code for abstract or native methods is dropped, with at most one warning per method.
     */
    protected final void addCodeItem(final CodeItem code_item) {
        if (Modifier.isAbstract(this.modifiers)) {
            if (!this.abstractWarned) {
                Messages.warn("method.1", new Object[] { this.name });
                this.abstractWarned = true;
            } // if
        } else if (Modifier.isNative(this.modifiers)) {
            if (!this.nativeWarned) {
                Messages.warn("method.2", new Object[] { this.name });
                this.nativeWarned = true;
            } // if
        } else {
            this.codeItems.addElement(code_item);

            if (code_item.label != null) {
                // Labels match case-insensitively; a repeated label warns and is then rebound to
                // the newer offset.
                final String label = code_item.label.toLowerCase();

                if (this.labels.containsKey(label)) {
                    Messages.warn("method.0", new Object[] { label,
                                                    new Integer(code_item.line) });
                } // if

                this.labels.put(label, new Integer(this.codeSize));
            } // if

            // The item's offset is the running size before it is added, so the first item sits at
            // 0.
            code_item.offset = this.codeSize;
            this.codeSize += code_item.getSize();
	    this.codeLength += code_item.getSize();
	    // Warns once per method when the body grows past 0x7FFF bytes.
	    if ((codeLength > 0x7FFF) && !sizeWarned) {
	      Messages.warn("method.3", new Object[] {name});
	      sizeWarned = true;
	    }
        } // if ... else
    }

    /**
     * Must agree with getHeader: native adds one header byte to the code length, the compact form
     * two and the extended form four.
     */
    public final int getSize() {
        // abstract interface methods have no method_info
    	if (Modifier.isInterface(this.owner.getModifiers()) &&
    	    Modifier.isAbstract(this.getModifiers()))
    	    return 0; 
    	
        if (Modifier.isNative(this.modifiers)) {
            return this.codeLength + 1;
        } else {
    	    final int param_slots = countParamSlots(); 
            if ((this.maxStack <= 15) && (param_slots <= 15) && (this.maxLocals <= 15)) {
                return this.codeLength + 1 + 1;
            } else {
                return this.codeLength + 1 + 1 + 1 + 1;
            } // if ... else
        } // if ... else
    }

    /**
     * Must run after all code items are added; outside debug mode the labels table is then
     * dropped, so later calls do nothing.
     */
    protected final void resolve() {
        // labels were already resolved and released
    	if (this.labels == null)
            return;
        
        for (final Enumeration code_items = codeItems.elements();
                code_items.hasMoreElements();) {
            final CodeItem code_item = (CodeItem) code_items.nextElement();
            code_item.resolveLabels(this.labels);
        } // for

        if (this.attributes != null) {
            this.attributes.resolveLabels(this.labels);
        } // if

        if (!CardUtils.debug) {
            this.labels = null;
        } // if
    }

    /**
     * Flags the owning package when a parameter is int, including int array elements, since '['
     * falls to the default branch and the following 'I' is then seen.
     */
    private void parseDescriptor(final String descriptor) {
    	int i = 0;
    	while (descriptor.charAt(i++) != '(')
    	    ;
    	char type_ptr;
        while ((type_ptr = descriptor.charAt(i++)) != ')') {
        	switch(type_ptr) {
        		case 'I':   // Primitive int
        			owner.getPackage().setFlagged(true);
        		    break;
        	
        		case 'L':
    				while (descriptor.charAt(i++) != ';')
    				    ;
        			break;
        		case 'B': // Primitive byte
        		default:
        		     ;
        	}
        	
        }
    }
    
    /**
     * Returns an empty array when getSize is zero and null if a write fails; otherwise the result
     * length is checked against getSize.
     */
    public final byte[] getBytes() {
        if (this.getSize() == 0) {
            return new byte[0];
        }
        else {
            final ByteArrayOutputStream bos       = new ByteArrayOutputStream();
            final DataOutputStream      dos       = new DataOutputStream(bos);

            try {
                final byte[] header = this.getHeader();
                dos.write(header, 0, header.length);

                for (final Enumeration code_items = codeItems.elements();
                        code_items.hasMoreElements();) {
                    final CodeItem code_item = (CodeItem) code_items.nextElement();
                    final byte [] item_bytes = code_item.toBytes();
                    dos.write(item_bytes, 0, item_bytes.length);
                } // for

                dos.flush();
            } catch (final IOException e) {
                return null;
            } // try ... catch

            CardUtils.ensure(this.getSize() == bos.size(), "size() != bos.size()");
            return bos.toByteArray();
        } // if ... else
    }

    /**
     * Prints the header in hex, each code item, the exception table when present and, in debug
     * mode, the label map.
     */
    public final String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append(".method " + super.toString());

        if (this.info != null) {
            buf.append(" <" + this.info + ">");
        } // if

        buf.append(" {" + Messages.lineSeparator);
        buf.append("method_header: " + Messages.toHex(this.getHeader()) + Messages.lineSeparator);

        for (final Enumeration code_items = this.codeItems.elements();
                code_items.hasMoreElements();) {
            buf.append((CodeItem) code_items.nextElement());
        } // for

        if (this.attributes != null) {
            buf.append(this.attributes + Messages.lineSeparator);
        } // if

        if (CardUtils.debug && (labels != null)) {
            buf.append("// " + this.labels + Messages.lineSeparator);
        } // if

        buf.append("}" + Messages.lineSeparator);
        return buf.toString();
    }
    
    /**
     * Caches the header length; because zero marks the cache empty, an empty header is recomputed
     * on each call.
     */
    public final int getLength() {
    	if (cachedLength == 0) {
    	    byte [] headerBytes = getHeader(); // see method_info diagram in CAP format
    	    cachedLength = headerBytes.length;
    	}
    	return cachedLength;
    }
    
    /**
     * Public or protected methods count as exported when the package has no fixups or when they
     * belong to an exported interface; any method relocated beyond 0x7FFF is exported too, and
     * reaching that check requires relocate to have run.
     */
    public final boolean isExported() {
    	CapPackage pkg = owner.getPackage();
        if (Modifier.isPublic(this.modifiers) ||
            Modifier.isProtected(this.modifiers)) {
            if (pkg.getFixupCount() == 0) {
                return true;
            }

            if (Modifier.isInterface(owner.getModifiers()) &&
                owner.isExportedInterface()) {
                return true;
            }
        }
        
        if (getRelocatedOffset() > 0x7FFF) {
            return true;
        }
        
        return false;
    }

}
