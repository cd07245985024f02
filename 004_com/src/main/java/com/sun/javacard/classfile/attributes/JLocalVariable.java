/*
 * Holds one local variable table record: parse reads its five unsigned 16-bit fields, then resolve
 * looks up the name and descriptor strings in the constant pool given at construction, so resolve
 * must follow parse.
 */
package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A JLocalVariable contain information about
 * a local variable in a record of the Local Variable Table.
 */
public class JLocalVariable
{

  private String name;
  private String descriptor;
    private JConstantPool cp;
  private int start_pc;
  private int length;
  private int name_index;
  private int descriptor_index;
  private int index;

  public String getName()
  {
    return name;
  }
  public String getDescriptor()
  {
    return descriptor;
  }
  public int getStartPC()
  {
     return start_pc;
  }
    
  public int getLength()
  {
     return length;
  }
  public int getIndex()
  {
     return index;
  }

  JLocalVariable(JConstantPool cp)
  {
    this.cp=cp;
  }

  /**
   * Until this runs, getName and getDescriptor return null.
   */
  public void resolve()
  {
     name=cp.getConstantUtf8(name_index).getString();
     descriptor=cp.getConstantUtf8(descriptor_index).getString();
  }

  /**
   * Fields are read in stream order, each as an unsigned two-byte value from 0 to 65535.
   */
  public void parse(DataInputStream data)
            throws IOException {
      start_pc=data.readUnsignedShort();
      length=data.readUnsignedShort();
      name_index=data.readUnsignedShort();
      descriptor_index=data.readUnsignedShort();
      index=data.readUnsignedShort();
  }
}
