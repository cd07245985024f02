package com.sun.javacard.classfile3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.javacard.pool.ConstantPool;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.jupiter.api.Test;

class FieldInfoTest {

    @Test
    void linkReadsNameAndDescriptorFromTheirOwnIndexes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeUTF("count");
        out.writeByte(1);
        out.writeUTF("S");
        // field_info: private, name #1, descriptor #2, no attributes
        out.writeShort(2);
        out.writeShort(1);
        out.writeShort(2);
        out.writeShort(0);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        ConstantPool pool = new ConstantPool(3);
        pool.read(in);
        FieldInfo field = new FieldInfo(pool);
        field.parse(in);
        field.link();
        assertEquals("count", field.getName());
        assertEquals("S", field.getDescriptor());
    }
}
