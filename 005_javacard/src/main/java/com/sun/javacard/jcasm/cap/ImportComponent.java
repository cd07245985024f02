package com.sun.javacard.jcasm.cap;

import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.jcasm.Aid;
import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.ClassName;
import com.sun.javacard.jcasm.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
  * This component lists the imported packages by AID and version.
  */

public final class ImportComponent extends Component {

  // The imported entries

  private Vector applets;

  /**
   * Return the Aid of the entry at the index i within the list
   * of entries.
   *
   * @return The AID of the entry.
   */

  public final Aid getAid(int i){
    // Entries keep insertion order, so i is the entry's position in the serialized list. It must
    // be below getCount().
    final AppletEntry entry = (AppletEntry) applets.elementAt(i);
    return entry.aid;
  }


  /**
   * Add an entry to the list of imports.
   *
   * @param name The ClassName holding the AID and version.
   */
  public final void addApplet(ClassName name){

    Aid aid = name.getAid();
    int major = name.getMajor();
    int minor = name.getMinor();
    
    // Both versions are written as single bytes.
    if ((major < 0) || (major > 255) ||
	(minor < 0) || (minor > 255)){
      throw new IllegalArgumentException();
    }

    // At most 255 entries are allowed.

    if (applets.size() >= 255){
      // The count is written as one byte, so a 256th entry cannot be represented.
      throw new InternalError();
    }
    // There is no duplicate check: adding the same package twice gives two entries.
    applets.addElement( new AppletEntry( aid, major, minor));
  }

  /**
   * The constructor of the ImportComponent class.
   *
   * @param thePackage the package to which this component belongs.
   */

  public ImportComponent(CapPackage thePackage) {
    super(thePackage);
    applets = new Vector();
  }

  /**
   * Return the size of the data held by this component.
   */

  public final int getDataSize(){
    // One byte for the count plus each entry's size. For example, AIDs of 5 and 7 bytes give 1 + 8
    // + 10 = 19.
    int size = 1;
    for (Enumeration e = applets.elements(); e.hasMoreElements();){
      size += ((AppletEntry) e.nextElement()).getSize();
    }
    return size;
  }

  final int getCount(){
    return applets.size();
  }

  /**
   * Return the byte array representing this component when serialized.
   *
   * @return The byte array representing this component.
   */
  protected final byte[] toBytes(){
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    try {

      // The component Header.

      byte[] headerArray =  super.toBytes();
      dos.write(headerArray, 0, headerArray.length);

      // count

      dos.writeByte(applets.size());

      // entry list.
      
      for (Enumeration e = applets.elements(); e.hasMoreElements();){
	AppletEntry entry = (AppletEntry) e.nextElement();
	byte[] theBytes = entry.toBytes();
	dos.write(theBytes, 0, theBytes.length);
      }

      dos.flush();
    } catch (IOException e){
      // should not happen
      return null;
    }

    // Make sure the info is correct...

    CardUtils.requireCondition2(getTotalSize() == bos.size(), 
			      "size() != bos.size()");

    return bos.toByteArray() ;
  }

  /**
   * Return a string representation of this class.
   *
   * @return a String representation of this class.
   */

  public final String toString(){
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    sb.append("Count: " + applets.size() + Formatter.lineSeparator);

    for (Enumeration e = applets.elements(); e.hasMoreElements();){
      AppletEntry entry = (AppletEntry) e.nextElement();
      sb.append(entry.toString() + Formatter.lineSeparator);
    }
    return sb.toString();
  }
}
