package com.sun.javacard.offcardverifier.exportfile;

import java.io.IOException;

/**
 * This class represents integer constants as present in an export file.
 */
class EfConstant_Integer
extends EfConstantInfo
{
  /** The contents of this integer constant. */
  int bytes;

  /**
   * Construct an element that belongs to the given export file.
   * 
   * @param ef Export file to which this element belongs.
   */
  EfConstant_Integer(ExportFile ef) {
    super(ef);
  }

  //----------------------------------------------------
  // Basic accessor.
  //----------------------------------------------------

  /**
   * Return the value represented in this element.
   * 
   * @return The integer value represented in this element.
   */
  int value() {
    return bytes;
  }

  
  //----------------------------------------------------
  // Low-level operations.
  //----------------------------------------------------


  /**
   * Read from the export file.
   * 
   * @throws IOException if the export file couldn't be read completely.
   */
  void read() throws IOException {
    // The value is four bytes read big-endian as a signed int, so every 32-bit pattern is
    // accepted.
    bytes = ef.in.readInt();
  }

  
  /**
   * Verify element's integrity as present in the export file. There is
   * presently really nothing to check here.
   */
  void validate() {
    //nothing to check
  }
}
