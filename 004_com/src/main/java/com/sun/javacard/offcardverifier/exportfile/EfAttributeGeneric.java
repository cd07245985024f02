/*
 * Reads and keeps the raw body of an attribute of any other kind, moving the stream past it.
 */
package com.sun.javacard.offcardverifier.exportfile;

import java.io.IOException;

/* Generic, unknown exportfile attributes, only used for skipping. */
class EfAttributeGeneric extends EfAttribute {
  EfAttributeGeneric(ExportFile ef) {
    super(ef);
  }

  byte[] skipped;

  void read() throws IOException {
    skipped = new byte[attributeLength];
    // Any short read, including end of stream, raises IOException.
    if (ef.in.read(skipped) != skipped.length){
      throw new IOException("Could not read full attribute length");
    }
  }
}
