/*
 * Builds the packed type-descriptor encoding for a field, a method signature or a descriptor-type
 * info, and keeps an offset beside it. Each constructor parses a descriptor string into a list of
 * nibble values. simpleDesc handles one type and compoundDesc handles a parenthesised signature.
 * pack then folds those nibbles into bytes behind a count. Equality and hashing look only at the
 * packed bytes and ignore the offset, so entries for the same type collapse when used as set or
 * map keys.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.ClassIdentifier;
import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.FieldDescriptor;
import com.sun.javacard.jcasm.Info;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;

import java.util.Arrays;
import java.util.Vector;

public class TypeDescriptorEntry
{
  /**
   * Packed result, where byte 0 is the number of nibbles and the following bytes hold two nibbles
   * each.
   */
  protected byte[] data;
  protected int offset;

  // Constructor for creating a class or array type descriptor
  // for a descriptor type info.
  public TypeDescriptorEntry(JCPackage jcPackage, Info info, int offset)
  {
    this.offset = offset;
    // Info types 2 and 5 carry a single type descriptor, while 3, 4 and 6 carry a signature that
    // must start with '('.
    switch (info.getType())
    {
      case 2:
      case 5:
      {
        String s = info.getDescriptor();
        int data_[] = simpleDesc(jcPackage, s, 0, s.length());
        data = pack(data_);
      }
      break;
      case 3:
      case 4:
      case 6:
      {
        data = pack(compoundDesc(jcPackage, info.getDescriptor(), 0));
      }
      break;
      default:
        // this method shouldn't be called for non descriptor type info's
        throw new InternalError();
    }
  }

  // Constructor for creating a type descriptor of a field.
  public TypeDescriptorEntry(Field field, int offset)
  {
    this.offset = offset;
    FieldDescriptor fd = field.getDescriptor();
    String desc = fd.getDescriptorString();
    // With no descriptor string, the field's class identifier supplies the package and class
    // tokens directly.
    if (desc != null)
    {
      int data_[] = simpleDesc(field.getParentClass().getParentPackage(), desc, 0, desc.length());
      data = pack(data_);
        }
    else
    {
      ClassIdentifier ci = fd.getClassIdentifier();

      PackageIdentifier pi = ci.getPackageIdentifier();
      data = pack(simpleDesc(field.getParentClass().getParentPackage().getPackageToken(pi), ci.getClassToken(), fd.isArray()));
    }
  }
    
  public TypeDescriptorEntry(String methodSignature, JCClass jcc)
  {
    offset = 0;
    // Parsing starts at the '(' so that anything before it in the string is skipped.
    int i = methodSignature.indexOf('(');
    data = pack(compoundDesc(jcc.getParentPackage(), methodSignature, i));
  }
  
  // Constructor for creating a type descriptor of a method.
  // The name field is actually the method.
  public TypeDescriptorEntry(JCMethod method, int offset)
  {
    this.offset = offset;
    String methodName = method.getName();
    int i = methodName.indexOf('(');
    data = pack(compoundDesc(method.getParentClass().getParentPackage(), methodName, i));
  }

  // Get the offset of this token.
  int getOffset()
  {
    return offset;
  }

  /**
    Two TypeDescriptorEntry objects are equal if the encoded 
    type descriptor data that represents the type are exactly the same
  */

  public boolean equals(Object o)
  {
    // Compares byte by byte and ignores offset, so entries at different offsets with the same
    // encoding are equal.
    if (!(o instanceof TypeDescriptorEntry))
      return false;

    byte[] otherData = ((TypeDescriptorEntry)o).data;

    if (data.length != otherData.length)
      return false;

    for (int i = 0; i < data.length; i++)
      if (data[i] != otherData[i])
        return false;

    return true;
  }
 
  /**
    Return a hashcode that is based on the exact encoded type descriptor 
  */
  public int hashCode()
  {
    return Arrays.hashCode(data);
  }

  
  int size()
  {
    return data.length;
  }

  byte[] toByteArray()
  {
    // Returns the stored array itself, so writes to it change this entry and its hash.
    return data;
  }

  private int[] compoundDesc(JCPackage jcPackage, String desc, int offset)
  {
    assert desc.charAt(offset) == '(' : "desc[offset] != '('";
    offset++;
    Vector<int[]> tokenVector = new Vector<int[]>();
    int size = 0;
    int[] data_;
    int end;

    // Parameters and the return type are both collected, because ')' is only stepped over. For
    // example, "(I[B)V" yields {5}, {11}, {1}.
    while (offset < desc.length())
    {
      switch (desc.charAt(offset))
      {
        case 'V':
        case 'B':
        case 'Z':
        case 'S':
        case 'I':
          data_ = simpleDesc(jcPackage, desc, offset, 1);
          tokenVector.addElement(data_);
          size += data_.length;
          offset ++;
        break;

        case 'L':
          // Reference types run up to the next ';', and that ';' is included in the length given
          // to simpleDesc.
          end = desc.indexOf(';', offset);
          assert end != (-1) : "end == -1";
          data_ = simpleDesc(jcPackage, desc, offset, end - offset + 1);
          tokenVector.addElement(data_);
          size += data_.length;
          offset = end + 1;
        break;

        case '[':
          // Array descriptors look one character past '['. Only primitive element types or 'L'
          // classes are accepted.
          switch (desc.charAt(offset + 1))
          {
          case 'B':
          case 'Z':
          case 'S':
          case 'I':
            data_ = simpleDesc(jcPackage, desc, offset, 2);
            tokenVector.addElement(data_);
            size += data_.length;
            offset += 2;
            break;

          case 'L':
            end = desc.indexOf(';', offset);
            assert end != (-1) : "end == -1";
            data_ = simpleDesc(jcPackage, desc, offset, end - offset + 1);
            tokenVector.addElement(data_);
            size += data_.length;
            offset = end + 1;
            break;
          default:
            // descriptor not lexically valid
            throw new InternalError();
          }
        break;
        case ')':
          offset ++;
        break;
        default:
          // this descriptor is not lexically valid
          throw new InternalError();
      }
    }

    // Put this into final array.
    int offset2 = 0;
    // Concatenates the per-type nibble arrays in signature order. For "(I[B)V" this gives {5, 11,
    // 1}.
    int[] tokenArray = new int[size];
    for (int[] token : tokenVector)
    {
      System.arraycopy(token, 0, tokenArray, offset2, token.length);
      offset2 += token.length;
    }

    return tokenArray;
  }

  private int[] simpleDesc(JCPackage jcPackage, String desc, int offset, int length)
  {
    int[] data_;
    switch (desc.charAt(offset))
    {
    case 'L':
      data_ = new int[5];
      data_[0] = 6;
      offset ++;
      // Drops the leading 'L' and trailing ';', leaving only the name between them.
      length -= 2;
      String s = desc.substring(offset, offset + length);
      int pt, ct;
      
      // A dotted name is read as numeric package and class tokens, and the package token gets 0x80
      // set. Any other name is looked up in the package.
      int dotIndex = s.indexOf('.');
      if (dotIndex != -1)
      {
        String packageTokenStr = s.substring(0, dotIndex);
        String classTokenStr = s.substring(dotIndex + 1);
        pt = 0x80 | Integer.decode(packageTokenStr).intValue();
        ct = Integer.decode(classTokenStr).intValue();
      }
      else
      {
        pt = jcPackage.getDescriptorPackageToken(s);
        ct = jcPackage.getDescriptorClassToken(s);
      }
      data_[1] = (byte)(pt >> 4);
      data_[2] = (byte)pt;
      data_[3] = (byte)(ct >> 4);
      data_[4] = (byte)ct;
    break;
    case 'B':
      data_ = new int[1];
      data_[0] = 3;
    break;
    case 'Z':
      data_ = new int[1];
      data_[0] = 2;
    break;
    case 'S':
      data_ = new int[1];
      data_[0] = 4;
    break;
    case 'I':
      data_ = new int[1];
      data_[0] = 5;
    break;
    case '[':
      // Encodes the element type, then sets bit 8 in its first nibble, so "[B" gives 3 | 8 = 11.
      data_ = simpleDesc(jcPackage, desc, offset + 1, length - 1);
      data_[0] |= 8;
    break;
    case 'V':
      data_ = new int[1];
      data_[0] = 1;
    break;
    default:
      // descriptor not lexically valid
      throw new InternalError();
    }
    return data_;
  }

  private int[] simpleDesc(int packageToken, int classToken, boolean isArray)
  {
    int[] data_ = new int[5];
    if (isArray)
      data_[0] = -114;
    else
      data_[0] = 6;
    data_[1] = (byte)((packageToken >> 4) | 0x08);
    data_[2] = (byte)packageToken;
    data_[3] = (byte)(classToken >> 4);
    data_[4] = (byte)classToken;
    return data_;
  }

  private byte[] pack(int[] data_)
  {
    // One count byte plus one byte per two nibbles. Five nibbles need 1 + 3 = 4 bytes.
    byte[] packedData = new byte[1 + (data_.length + 1) / 2];
    packedData[0] = (byte)data_.length;
    int index = 1;
    for (int i = 0; i < data_.length; i += 2)
    {
      int c1 = data_[i] & 0xff;
      int c2 = 0;
      if (i + 1 < data_.length)
        c2 = data_[i + 1] & 0xff;
      // Puts the even-index value in the high nibble and the next value in the low nibble. An odd
      // final value gets a zero low nibble, so {5, 11, 1} packs to {3, 0x5B, 0x10}.
      packedData[index ++] = (byte)((c1 << 4) | c2);
    }
    return packedData;
  }

  /**
    Return a string representation of the object.
  */
  public String toString()
  {
    return Msg.toHexString(toByteArray());
  }

  public byte[] getData()
  {
    return this.data;
  }
}
