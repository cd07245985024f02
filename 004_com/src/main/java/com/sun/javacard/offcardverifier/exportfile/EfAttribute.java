package com.sun.javacard.offcardverifier.exportfile;

import java.io.IOException;

/* Export-file attribute records
   to be polymorphic in the attributes_info in the export file.
 */
public class EfAttribute extends EfElement {
  int attributeNameIndex;
  int attributeLength;

  EfAttribute(ExportFile ef) {
    super(ef);
  }

  // we don't know what kind of record we have, so just read the header
  void read() throws IOException {
    attributeNameIndex = ef.in.readUnsignedShort();
    ef.checkUtf8Index(attributeNameIndex);
    // Length is a signed int; values above Integer.MAX_VALUE read as negative.
    attributeLength = ef.in.readInt();
  }
}
