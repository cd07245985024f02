package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.ConstantPool;
import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.Info;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
   This class models the type_descriptor_info element in the on disk structure
   defined in the Virtual Machine Spec.
*/

public class TypeDescriptorInfo {

  protected int token;

  protected TypeDescriptorEntry[] constantPoolTypes;
  protected Vector<TypeDescriptorEntry> descVector;

    /**
       Track the descriptor's offset. Compensate with count for constant pool.
    */
  protected int descOffset;

  private int descBase;

  TypeDescriptorInfo(JCPackage jcp) {

    ConstantPool cp = jcp.getConstantPool();

    constantPoolTypes = new TypeDescriptorEntry[cp.getCount()];
    descVector = new Vector<TypeDescriptorEntry>(cp.getCount());
    // The table starts with a u2 count and then one u2 offset per constant pool entry, so the
    // first descriptor sits right after them. With 5 entries it starts at 2 + 5*2 = 12.
    descOffset = 2 + cp.getCount() * 2;
    // The first descriptor offset is kept so toString can label each entry with the offset it was
    // given here.
    descBase = descOffset;
    
    for (int i = 0; i < constantPoolTypes.length; i++) {
      Info info = cp.getConstantPoolEntry(i);

      // Entries of type 1 get no type descriptor.
      if (info.getType() == 1)
	continue;
      
      // The entry is built at the current end of the table. If an equal entry already exists, this
      // one is dropped and descOffset does not move, so offsets stay contiguous and match the
      // order in which descVector is written.
      TypeDescriptorEntry tde = new TypeDescriptorEntry(jcp, info, descOffset);
      int index = descVector.indexOf(tde);
      if (index != -1) {
	// tde is already in the list so use the cached object.
	tde = descVector.elementAt(index);
      } else {
	descVector.addElement(tde);
	descOffset += tde.size();
      }
      // Duplicate constant pool types share one cached entry, so their slots get the same offset.
      constantPoolTypes[i] = tde;
    }

    // Add the method and field types of every class to the table.
    Enumeration classes = jcp.classElements();
    while (classes.hasMoreElements()) {
      JCClass tclass = (JCClass)classes.nextElement();

      Enumeration methods = tclass.methodElements();
      while (methods.hasMoreElements()) {
	JCMethod nextMethod = (JCMethod)methods.nextElement();
	
	TypeDescriptorEntry tde = new TypeDescriptorEntry(nextMethod, descOffset);
	
	int index = descVector.indexOf(tde);
	if (index == -1) {
	  descVector.addElement(tde);
	  descOffset += tde.size();
	}
      }
      
      Enumeration flds = tclass.fieldElements();
      while (flds.hasMoreElements()) {
	Field nextField = (Field)flds.nextElement();

	// Don't check for primitives.
	if (nextField.getDescriptor().isPrimitive())
	  continue;
	
        TypeDescriptorEntry tde = new TypeDescriptorEntry(nextField, descOffset);

	int index = descVector.indexOf(tde);
	if (index == -1) {
	  descVector.addElement(tde);
	  descOffset += tde.size();
	}
    }
    }
  }

  /**
     Get the offset into the Type Descriptor Table for final linking.

     If there is an existing descriptor equivalent to the one represented
     by the argument, return the existing descriptors offset. If not, update
     the vector and the descOffset variable.
  */
  int getOffset(JCMethod m) {
    // This may append after construction. size() and toByteArray() read the vector as it is when
    // called, so any new descriptor must be added before the image is built.
    TypeDescriptorEntry toAdd = new TypeDescriptorEntry(m, descOffset);

    int index = descVector.indexOf(toAdd);
    if (index == -1) {
      descVector.addElement(toAdd);
      descOffset += toAdd.size();
    } else {
      toAdd = descVector.elementAt(index);
    }
    return toAdd.getOffset();
  }

  /**
     Get the offset into the Type Descriptor Table for final linking.

     If there is an existing descriptor equivalent to the one represented
     by the argument, return the existing descriptors offset. If not, update
     the vector and the descOffset variable.
  */
  int getOffset(Field f) {
    TypeDescriptorEntry toAdd = new TypeDescriptorEntry(f, descOffset);

    int index = descVector.indexOf(toAdd);
    if (index == -1) {
      descVector.addElement(toAdd);
      descOffset += toAdd.size();
    } else {
      toAdd = descVector.elementAt(index);
    }
    return toAdd.getOffset();
  }

  /**
     Return the size of this object.
  */
  int size() {
    // Mirrors toByteArray's layout: the u2 count, a u2 per constant pool slot, then every entry's
    // bytes.
    int size = 2;
    size += 2 * constantPoolTypes.length;
    Enumeration elements = descVector.elements();
    TypeDescriptorEntry desc;

    while (elements.hasMoreElements()) {
      desc = (TypeDescriptorEntry)elements.nextElement();
      size += desc.size();
    }

    return size;
  }


  /**
     Create a byte array representing the memory image of this object
     for use in a CAP file.

     @return the representation of this object, or null if an error occured.
  */
  byte[] toByteArray() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(size());
    DataOutputStream dos = new DataOutputStream(baos);

    // Slots skipped for type 1 entries stay null and are written as 0xFFFF.
    try {
      // constant_pool_count
      dos.writeShort(constantPoolTypes.length);

      // constant_pool[]
      for (int i = 0; i < constantPoolTypes.length; i++)
	if (constantPoolTypes[i] == null)
	  dos.writeShort(-1);
	else
	  dos.writeShort(constantPoolTypes[i].getOffset());

      // type_desc_info[]
      Enumeration values = descVector.elements();
      TypeDescriptorEntry nextEntry;

      while (values.hasMoreElements()) {
	nextEntry = (TypeDescriptorEntry)values.nextElement();
	byte[] bytes = nextEntry.toByteArray();
	dos.write(bytes, 0, bytes.length);
      }

      dos.flush();
    } catch (IOException ioe) {
      // Callers must handle a null result.
      return null;
    }
    return baos.toByteArray();
  }

  /**
     Prints the table for debugging purposes (assembly listing, etc).
  */
  public String toString() {
    StringBuffer retVal = new StringBuffer();
    
    retVal.append("constant_pool_count: " + constantPoolTypes.length + Msg.eol);
    
    int i = 0;
    for (; i < constantPoolTypes.length; i++) {
      // Offsets are listed ten per line, each line prefixed with its first index.
      if ((i % 10) == 0)
	retVal.append("[" + i + "] ");
      
      if (constantPoolTypes[i] == null)
	retVal.append(" " + Msg.toHexString((short) -1));
      else
	retVal.append(" " + Msg.toHexString((short)constantPoolTypes[i].getOffset()));
      
      if ((i % 10) == 9)
	retVal.append(Msg.eol);
    }
    
    // This ends a partly filled last line, and avoids a blank line when the count is a multiple of
    // ten.
    if ((i % 10) != 0)
      retVal.append(Msg.eol);
    
    retVal.append("type_desc[]: " + Msg.eol);

    TypeDescriptorEntry e;
    i = descBase;
    for (Enumeration en = descVector.elements(); en.hasMoreElements(); ) {
      e = (TypeDescriptorEntry) en.nextElement();
      retVal.append("[" + Msg.toHexString((short) i) + "] " +
		    e + Msg.eol);
      i += e.size();
    }
    
    return retVal.toString();
  }
}
