package com.sun.javacard.jcasm.cap;

import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.jcasm.Aid;
import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class will be instantiated to create the header component
 * in the cap file. This component provides information about the
 * package in the cap file : 
 * <ul>
 *
 * <li> A magic number indicating the file is a java card converted
 * file.
 *
 * <li> The version of the cap file format.
 *
 * <li> A flags field.
 *
 * <li> The version of the package.
 *
 * <li> The AID of the package.
 *
 * <li> The name of the package, once the package is finished.
 *
 * </ul>
 *
 */

public final class HeaderComponent extends Component {


  // The major and minor version number of the package.
  private int packageMinor;
  private int packageMajor;

  // The flags field
  private int flags;

  // The AID of the package.

  private Aid packageAid;

  /**
   * Constructs the header component with the complete information:
   *
   * @param thePackage The CapPackage instance to which this
   * component belongs.
   * @param packageAid The AID of the java card package compiled
   * into the cap file.
   * @param versionMajor The major version number of the package.

   * @param versionMinor The minor version number of the package.

   * @param flags The flag field of the package.
   *
   */
  HeaderComponent(CapPackage thePackage,
		  Aid packageAid,
		  int versionMajor,
		  int versionMinor,
		  int flags) {
    super(thePackage);
    // Both versions are written with writeByte, so they must be in 0..255. The AID is dereferenced
    // when sizing and writing, so it must be non-null.
    if ((packageAid == null) ||
	(versionMajor < 0) || (versionMajor > 255) ||
	(versionMinor < 0) || (versionMinor > 255)){
      throw new IllegalArgumentException();
    }
    // Tag 1 marks the header component.
    tag = 0x1;
    this.packageAid = packageAid;
    this.packageMajor = versionMajor;
    this.packageMinor = versionMinor;
    this.flags = flags;
  }

  /**
   * Return the size of the data in this component.
   *
   *
   * @return The size of the data in this component.

   */
  public final int getDataSize(){
    if (getContext().isFinished()) {
      // The 10 is magic 4 + format minor 1 + format major 1 + flags 1 + package minor 1 + package
      // major 1 + AID length 1. A finished package adds a name length byte and the name bytes. For
      // example, a 5-byte AID and the name "a/b" give 10 + 5 + 1 + 3 = 19.
      return 10 + packageAid.getLength() + 1 + getContext().getName().
      getBytes().length;
    }

    // An unfinished package has no name field.
    return 10 + packageAid.getLength();
  }

  /**
   * Return the byte array representing this component.
   *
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

      // Magic.
      dos.writeInt(0xdecaffed);

      // Minor
      dos.writeByte(getContext().isFinished() ? 0x2 : 0x1);

      // Major

      dos.writeByte(0x2);


      // Flags.

      dos.writeByte(flags);

      // The package minor is written before the major, the same order as the format version.
      dos.writeByte(packageMinor);
      dos.writeByte(packageMajor);
      
      dos.writeByte(packageAid.getLength());
      dos.write(packageAid.getBytes());

      // Only a finished package carries the name field. The format minor written above is 2 in
      // exactly this case and 1 otherwise, so a reader can tell whether the name follows.
      if (getContext().isFinished()) {
        // getBytes uses the default charset here, the same call getDataSize uses, so the two byte
        // counts agree. The length byte keeps only the low 8 bits.
        byte[] name = getContext().getName().getBytes();
        dos.writeByte(name.length);

        // An empty name writes just the zero length byte.
        if (name.length > 0) {
          dos.write(name);
        }
      }
      

      dos.flush();
    } catch (IOException e){
      // should not happen
      return null;
    }

    // Make sure the info is correct...

    CardUtils.requireCondition2(getTotalSize() == bos.size(), 
			      "size() != bos.size()");

    // Any new field written above must also be added to getDataSize, or the size check fails.
    return bos.toByteArray() ;
  }

  /**
   * Return a String representation.
   *

   * 
   * @return  A String representation.
   */

  public final String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    sb.append("Magic: " + Formatter.hexInt(0xdecaffed) +
	      Formatter.lineSeparator);
    // The format minor shown follows the same finished-package rule as toBytes.
    sb.append("Minor: " + Formatter.hexByte((byte) (getContext().isFinished()
                                                    ? 0x2 : 0x1)) +
	      Formatter.lineSeparator);

    sb.append("Major: " + Formatter.hexByte((byte) 0x2) +
	      Formatter.lineSeparator);
    sb.append("Flags: " + Formatter.hexByte((byte) flags) +
	      Formatter.lineSeparator);

    sb.append("Package Minor: " + Formatter.hexByte((byte) packageMinor) +
	      Formatter.lineSeparator);
    sb.append("Package Major: " + Formatter.hexByte((byte) packageMajor) +
	      Formatter.lineSeparator);

    sb.append("Package AID Length: " + 
	      packageAid.getLength()+ Formatter.lineSeparator);
    sb.append("Package AID: " +
	      packageAid.toString() + Formatter.lineSeparator);

    return sb.toString() ;
  }
}
