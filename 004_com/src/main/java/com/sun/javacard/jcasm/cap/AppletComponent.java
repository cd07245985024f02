package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Aid;
import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class AppletComponent
  extends Component
{
  protected Vector appletVector = new Vector(); // vector for applet entries

  AppletComponent(JCPackage jcp)
  {
    super(jcp);
  }

  void add(AppletDeclarator appletElement)
  {
    appletVector.addElement(
        new AppletEntry(appletElement.getAid(),
                        appletElement.resolve().getRelocAddr()));
  }

  /**
    * size of the component including tag and size fields
    */
  public int size()
  {
    // A package without applets yields size 0 so that no Applet component is emitted.
    if (count() == 0)
      return 0;
    else
      return super.size();
  }

  /**
    * number applet elements (8 bits), followed by array of applet_entries
    */
  public int dataSize()
  {
    if (count() == 0)
      return 0;

    // One byte for the count, then each entry; two applets with 5-byte AIDs give 1 + 8 + 8 = 17.
    int size = 1; /* count() */
    for (Enumeration en = appletVector.elements(); en.hasMoreElements(); )
    {
      AppletEntry klass = (AppletEntry)en.nextElement();
      size += klass.getSize();
    }
    return size;
  }

  int count()
  {
    return appletVector.size();
  }

  /**
    * tag, size, count (8 bits), array of applet_entries
    */
  protected byte[] toByteArray()
  {
    // make sure the size is >0, else return null
    // this is to prevent AppletComponent from being written
    // to CAP file, if the package doesn't contain any
    // applets
    if (size() == 0)
     return null;

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    try {
      byte[] ba = super.toByteArray();
      dos.write(ba, 0, ba.length);
      // The count is written as one byte, so more than 255 applets would wrap.
      dos.writeByte((byte)appletVector.size());
      for (Enumeration en = appletVector.elements(); en.hasMoreElements(); )
      {
        AppletEntry applet = (AppletEntry)en.nextElement();
        ba = applet.toByteArray();
        dos.write(ba, 0, ba.length);
      }
      dos.flush();
    } catch (IOException x) {
      return null;
    }
    // The written length must match size(), which the directory relies on.
    assert (size() == bos.size()) : "size() != bos.size()";
    return bos.toByteArray();
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    sb.append("Count: " + appletVector.size() + Msg.eol);
    for (Enumeration en = appletVector.elements(); en.hasMoreElements(); )
    {
      AppletEntry applet = (AppletEntry)en.nextElement();
      sb.append(applet.toString() + Msg.eol);
    }
    return sb.toString();
  }

  static class AppletEntry
  {
    /**
      * AID with length.
      */
    private Aid aid = null;

    /**
      * Offset of the install method for this applet.
      */
    private int offset;

    AppletEntry(Aid a, int theOffset)
    {
      aid = a;
      offset = theOffset;
    }

    /**
      * Length (1 byte, unsigned), AID (variable length),
      * offset (2 bytes, unsigned).
      */
    int getSize()
    {
      // One length byte, the AID itself and a 2-byte offset; a 5-byte AID gives 8.
      return aid.getSize() + 3;
    }

    byte[] toByteArray()
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      try {
        dos.writeByte((byte)aid.getSize());
        byte[] ba = aid.toByteArray();
        dos.write(ba, 0, ba.length);
        // The offset is written as 16 bits, so values above 0xFFFF are truncated.
        dos.writeShort((short)offset);
        dos.flush();
      } catch (IOException x) {
        return null;
      }
      return bos.toByteArray();
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append("AID_length: " + aid.getSize());
      sb.append(", AID: " + aid.toString());
      sb.append(", install_method_offset: " + offset);
      return sb.toString();
    }

  } // AppletEntry

} // AppletComponent
