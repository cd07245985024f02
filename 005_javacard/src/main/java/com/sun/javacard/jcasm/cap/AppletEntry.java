package com.sun.javacard.jcasm.cap;

import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.jcasm.Aid;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class is in charge of specifying the AID and
 * version of an entry in the import table.
 */

final class AppletEntry{

  // The AID...

  public Aid aid;

  // major and minor version...

  private int majorVersion;
  private int minorVersion;
  

  AppletEntry(Aid anAid, int major, int minor){
    aid = anAid;
    majorVersion = major;
    minorVersion = minor;
  }       

  final int getSize(){
    // Three bytes for minor, major and AID length, then the AID itself. For example, a 5-byte AID
    // gives 8.
    return aid.getLength() + 3;
  }

  /**
   * Return the byte array representing this entry when serialized.
   *
   * @return The byte array representing this entry.
   */
  final byte[] toBytes(){
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    // The layout is minor, major, AID length, AID bytes, with the minor first as in the header
    // component.
    try {

      // The major AND minor version

      dos.writeByte(minorVersion);
      dos.writeByte(majorVersion);

      // The AID

      dos.writeByte(aid.getLength());
      // The length byte written above holds only the low 8 bits of the AID length.
      byte[] aidBytes = aid.getBytes();
      dos.write(aidBytes, 0, aidBytes.length);

      dos.flush();
    } catch (IOException e){
      // should not happen...
      return null;
    }

    // Make sure the info is correct...

    CardUtils.requireCondition2(getSize() == bos.size(), 
			      "size() != bos.size()");

    // getSize must follow the layout written above, or the size check fails.
    return bos.toByteArray() ;
  }
  

  /**
   * Return a string representation of this class.
   *
   * @return A String representation of this class.
   */

  public final String toString(){
    StringBuffer sb = new StringBuffer();
    sb.append("minor_version: " + minorVersion +
	      ", major_version: " + majorVersion + 
	      ", AID_length: " + aid.getLength());
    sb.append(", AID: " + aid.toString());

    return sb.toString();
  }
}
