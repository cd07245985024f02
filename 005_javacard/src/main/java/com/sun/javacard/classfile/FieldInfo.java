package com.sun.javacard.classfile;

import com.sun.javacard.model.CardUtils;
import com.sun.javacard.model.MemberInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;

/**
 * Exported field: token, access flags, name and descriptor indices, plus at most one constant
 * value attribute.
 */
public final class FieldInfo extends MemberInfo {
    private int nameIndex, descriptorIndex;
    private FileComponent[] attributes;
    private ConstantPool constantPool;

    public FieldInfo (ConstantPool pool) {
        constantPool = pool;
    }

    public FieldInfo(MemberInfo info, ConstantPool pool) {
        super (info);
        constantPool = pool;
        nameIndex = constantPool.addUtf8(name);
        descriptorIndex = constantPool.addUtf8(descriptor);

        //If the field is a final static constant, then store its value in a
        //constant value attribute.
        if (Modifier.isStatic(accessFlags) &&
            Modifier.isFinal(accessFlags) &&
            CardUtils.getTypeCode(descriptor) != 10) {
            //if it is, then we better have a constant value
            if (constantValues.length == 0)
                throw new ExportFormatException();
            attributes = new FileComponent[1];
            attributes[0] = new ConstantValueAttribute(pool,
                                                       constantValues[0]);
        } else {
            attributes = new FileComponent[0];
        }
    }

    public final void read (DataInputStream input) throws IOException {
        token = input.readUnsignedByte();
        accessFlags = input.readShort();
        nameIndex = input.readUnsignedShort();
        descriptorIndex = input.readUnsignedShort();

        //If the field is a static constant, then this is a constant value
        //attribute.  If the field is not a static constant, then this
        //attribute count equal 0.

        int attr_count = input.readUnsignedShort();
        // Only zero or one attribute is accepted; one attribute is always taken to be a constant
        // value.
        if (attr_count == 1) {
            //there is a constant value attribute
            //so read it in.
            attributes = new FileComponent[1];
            attributes[0] = new ConstantValueAttribute(constantPool);
            attributes[0].read(input);
        } else if (attr_count == 0) {
            //the field is not static or final, so we don't have a
            //constant value.
            attributes = new FileComponent[0];
        } else {
            //an unexpected number of attributes
            throw new ExportFormatException();
        }

    }

    /**
     * Must run after the pool is resolved; it fills name, descriptor and the constant value from
     * the pool indices.
     */
    public final void link () {
        name = constantPool.getUtf8(nameIndex).getValue();
        descriptor = constantPool.getUtf8(descriptorIndex).getValue();
        for (int i =0 ; i < attributes.length; i++) {
            attributes[i].resolve();
            if (attributes[i] instanceof ConstantValueAttribute) {
                constantValues = new int[1];
                constantValues[0] = (((ConstantValueAttribute)
                                      attributes[i]).getValue());
            }
        }
    }

    public final void print (PrintWriter out, int tabs) {
        StringBuffer tab_buf = new StringBuffer();
        for (int k = 0; k < tabs; k++)
            tab_buf.append("\t");
        String tab = tab_buf.toString();
        out.println(tab + "field_info {");
        out.println(tab + "\ttoken\t" + token);
        out.println(tab + "\taccess_flags\t" +
                    Modifier.toString(accessFlags));
        out.println(tab + "\tname_index\t" + nameIndex + "\t\t// " + name);
        out.println(tab + "\tDescriptor_Index\t" + descriptorIndex + "\t\t// "
                    + descriptor);
        out.println(tab + "\tattributes_count\t" + attributes.length);
        if (attributes != null) {
            out.println(tab + "\tattributes {");
            for (int i = 0; i < attributes.length; i++)
                attributes[i].print(out, tabs + 1);
            out.println(tab + "\t}");
        }
        out.println(tab + "}");
    }

    public final void write(DataOutputStream output) throws IOException {
        output.writeByte (token);
        output.writeShort (accessFlags);
        output.writeShort (nameIndex);
        output.writeShort (descriptorIndex);
        // The attribute count matches the array built at construction or read, 0 or 1.
        output.writeShort (attributes.length);
        for (int i = 0; i < attributes.length; i++)
            attributes[i].write(output);
    }

    /**
     * With an empty attributes array this throws instead of returning null; callers should check
     * for a static constant first.
     */
    public final FileComponent getFirstAttribute () {
        if (attributes != null)
            return attributes[0];
        else return null;
    }
}
