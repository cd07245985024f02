package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.FieldDescriptor;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.StaticFieldInitializer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * Builds the static field image in four segments, in this order: array-initialized references,
 * null references, default-value primitives, non-default primitives.
 */
public class StaticFieldComponent extends Component{

  // instance data
  protected Vector<NonDefaultValue> primitiveInitVector;
  protected Vector<NonDefaultValue> arrayInitVector = new Vector<NonDefaultValue>();
  protected int reference_count; // the first segment of image, where the reference fields reside
  protected int non_default_value_count;
  protected int default_value_count;
  protected Vector<Field> segment1; //non-null non-constant reference fields that need to be init'ed to arrays
  protected Vector<Field> segment2; //null reference fields
  protected Vector<Field> segment3; //default value fields
  protected Vector<Field> segment4; //non-default value fields
  boolean isLibrary; // true if this package is a library.

  // Constructor
  public StaticFieldComponent(JCPackage jcPackage)
  {
    super(jcPackage);
    primitiveInitVector = new Vector<NonDefaultValue>();
    segment1 = new Vector<Field>();
    segment2 = new Vector<Field>();
    segment3 = new Vector<Field>();
    segment4 = new Vector<Field>();
    isLibrary = jcPackage.appletCount() > 0 ? false : true;
   }

  /***************************************************************
  ----------------------- Component Section --------------------
  ****************************************************************/

  // Compute the image size
  int getImageSize()
  {
    // Reference fields take 2 bytes each in the image; primitive counts are already byte sizes.
    // Example: 3 references, 4 default bytes, 2 non-default bytes give 12.
    return default_value_count + non_default_value_count + reference_count * 2;
  }

  // Return the number of array field initializations.
  int getArrayInitCount()
  {
    return arrayInitVector.size();
  }

  // Return the number of bytes occupied by array fields.
  int getArrayInitSize()
  {
    int arrayInitSize = 0;
    for (NonDefaultValue arrayInit : arrayInitVector)
      arrayInitSize += arrayInit.size() - 3;
    return arrayInitSize;
  }

  // Return size of data field.
  public int dataSize()
  {
    // 10 = image size, reference count, array init count,
    // default value count and non-default value count,
    // 2 bytes each.
    int size = 10;
    for (NonDefaultValue arrayInit : arrayInitVector)
      size += arrayInit.size();
    size += non_default_value_count;
    return size;
  }

  // Render as byte array.
  protected byte[] toByteArray()
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    try {
      // Write tag, size, image_size, and reference count.
      byte[] b = super.toByteArray();
      dos.write(b, 0, b.length);
      dos.writeShort(getImageSize());
      dos.writeShort(reference_count);

      // Write array_init_count and array_init elements.
      dos.writeShort(arrayInitVector.size());
      for (NonDefaultValue arrayInit : arrayInitVector)
      {
	b = arrayInit.toByteArray();
	dos.write(b, 0, b.length);
      }

      // Write default_value_count, non_default_value_count and the non-default values
      dos.writeShort(default_value_count);
      dos.writeShort(non_default_value_count);
      for (NonDefaultValue primitiveInit : primitiveInitVector)
      {
        b = primitiveInit.toByteArray();
        dos.write(b, 0, b.length);
      }
      dos.flush();
    } catch (IOException e) {
      // An IOException returns null instead of a partial image.
      return null;
    }
    // The header plus payload written here must match dataSize(), or size() disagrees with the
    // bytes emitted.
    assert size() == bos.size() : "size() != bos.size()";
    return bos.toByteArray();
  }

  protected void getDebugOffsets(Map<String, Integer> m)
  {
    // Offsets follow the same segment order as assignAddresses, so debug positions match relocated
    // addresses.
    Vector<Field>[] seg = new Vector[] {segment1, segment2, segment3, segment4};
    int pos = 0;
    for (int segnum = 0; segnum < 4; segnum++)
    {
      Enumeration<Field> fields = seg[segnum].elements();
      while (fields.hasMoreElements())
      {
        Field f = fields.nextElement();
        m.put(f.getName(), new Integer(pos));
        pos += f.size();
      }
    }
  }

  /***************************************************************
  -----------------------Build Section-----------------------
  ****************************************************************/

  public void add(JCClass c)
  {
    // For each static field...
    for (Enumeration e = c.fieldElements(); e.hasMoreElements(); )
    {
      Field f = (Field)e.nextElement();
      // Add static field.
      if (Modifier.isStatic(f.getAttributes()))
	if (!Modifier.isFinal(f.getAttributes()) || !f.getDescriptor().isPrimitive())
	{
	  FieldDescriptor fd = f.getDescriptor();
	  StaticFieldInitializer sfi = f.getFieldInitializer();
	  if (fd.isPrimitive())
	  {
	    if (sfi != null)
	    {
	      non_default_value_count += f.size();       // Add size of field.
	      primitiveInitVector.addElement(new NonDefaultValue(f.size(), sfi.getPrimitiveData()));
	      segment4.addElement(f);
	    }
            else
	    {
	      default_value_count += f.size();
              segment3.addElement(f);
	    }
	  }
	  else  // is a reference field
	  {
	    // Every reference field is counted, whether null or array-initialized, so reference_count
	    // covers segments 1 and 2.
	    reference_count++;
	    if (sfi == null)
	      segment2.addElement(f);
	    else if (sfi.isArrayDataNull())
	      segment2.addElement(f);
	    else
	    {
              // ensure that there are no array initializers in library packages.
              if (isLibrary)
                Msg.error("static.1", new Object[] { c.getName() });
              // Without an array descriptor or explicit initializer type, the field's own
              // descriptor selects the element width and type byte.
              if (fd.isArray() || sfi.getType() == null) {
		arrayInitVector.addElement(new NonDefaultValue(fd.getDescriptorString(), sfi.getArrayData()));
                segment1.addElement(f);
              } else {
                // Otherwise the initializer's declared type, not the field type, decides the
                // encoding.
                arrayInitVector.addElement(new NonDefaultValue(sfi.getType().getDescriptorString(), sfi.getArrayData()));
                segment1.addElement(f);
	      }
            }
	  }
	}
    }
  }

  // Assign relative addresses to Static fields.
  void assignAddresses()
  {
    // Addresses are assigned in segment order and must match getDebugOffsets and the image layout.
    int address = 0;
    for (Field f : segment1)
    {
      f.relocate(address);
      address += f.size();
    }
    for (Field f : segment2)
    {
      f.relocate(address);
      address += f.size();
    }
    for (Field f : segment3)
    {
      f.relocate(address);
      address += f.size();
    }
    for (Field f : segment4)
    {
      f.relocate(address);
      address += f.size();
    }
  }

  /***************************************************************
  ------------------------ Debug Section ----------------------
  ****************************************************************/

  /**
    Return a string representation of the object.
  */
  public String toString()
  {
    StringBuffer s = new StringBuffer();
    s.append(super.toString());
    s.append("Image Size: " + getImageSize() + Msg.eol);
    s.append("First Reference Count: " + reference_count + Msg.eol);
    s.append("Array Init Count: " + arrayInitVector.size() + Msg.eol);
    for (NonDefaultValue arrayInit : arrayInitVector)
    {
      s.append("Array Init: " + Msg.toHexString(arrayInit.toByteArray()) + Msg.eol);
    }

    s.append("Default Value Count: " + default_value_count + Msg.eol);
    s.append("Non-Default Value Count: " + non_default_value_count + Msg.eol);
    for (NonDefaultValue primitiveInit : primitiveInitVector)
    {
      s.append("Primitive Init: " + Msg.toHexString(primitiveInit.toByteArray()) + Msg.eol);
    }
    return s.toString();
  }

  public short getReferenceFieldCount()
   {
    return (short)this.reference_count;
  }
  
  public Vector<Field> getSegment(int n)
  {
    switch (n)
    {
      case 1: return segment1;
      case 2: return segment2;
      case 3: return segment3;
      case 4: return segment4;
    }
    // Any n outside 1 to 4 yields null.
    return null;
  }
  
  static class NonDefaultValue
  {
    protected int width;
    // used when it is a primitive value
    protected int value;
    // are only used when it is an array value
    protected String descriptor;
    protected int[] arrayValue;
    private boolean isPrimitive;

    // Constructor for creating NonDefaultValue for a
    // non-default primitive value for a static field.
    NonDefaultValue(int width, int value)
    {
      this.width = width;
      this.value = value;
      isPrimitive = true;
    }

    // Constructor for creating NonDefaultValue for a
    // non-null array for a static field of reference type.
    NonDefaultValue(String descriptor, int[] arrayValue)
    {
      this.descriptor = descriptor;
      this.arrayValue = arrayValue;
      // Only these four array descriptors set a width; any other leaves width 0, giving a 3-byte
      // entry with no elements.
      if (descriptor.equals("[B"))
        width = 1;
      else if (descriptor.equals("[Z"))
        width = 1;
      else if (descriptor.equals("[S"))
        width = 2;
      else if (descriptor.equals("[I"))
        width = 4;
    }

    int size()
    {
      if (isPrimitive)
        return width;
      else
        return 3 + width * arrayValue.length;
    }

    byte[] toByteArray()
    {
      byte[] b = new byte[size()];
      if (isPrimitive)
        setArrayElement(b, 0, width, value);  // primitive element
      else
      {
        // descriptor
        if (descriptor.equals("[B"))
          b[0] = 3;
        else if (descriptor.equals("[Z"))
          b[0] = 2; 
        else if (descriptor.equals("[S"))
          b[0] = 4;
        else if (descriptor.equals("[I"))
          b[0] = 5;

        // count
        setArrayElement(b, 1, 2, arrayValue.length * width);

        // elements
        int b_index = 3;
        for (int i : arrayValue)
        {
          setArrayElement(b, b_index, width, i);
          b_index += width;
        }
      }
      return b;
    }

    private void setArrayElement(byte[] b, int b_index, int width, int value)
    {
      // Values are written big-endian; widths other than 1, 2 or 4 write nothing.
      switch (width)
      {
        case 1:
          b[b_index] = (byte)value;
          break;
        case 2:
          b[b_index] = (byte)((value >> 8) & 0xFF);
          b[b_index + 1] = (byte)(value & 0xFF);
          break;
        case 4:
          b[b_index] = (byte)((value >> 24) & 0xFF);
          b[b_index + 1] = (byte)((value >> 16) & 0xFF);
          b[b_index + 2] = (byte)((value >> 8) & 0xFF);
          b[b_index + 3] = (byte)(value & 0xFF);
          break;
      }
    }

    public String toString()
    {
      return Msg.toHexString(this.toByteArray());
    }
  }
}
