/*
 * Holds a class reference constant from an export file: a two-byte unsigned index to a UTF-8 pool
 * entry, which validate requires to hold a valid class name.
 */
package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;

class EfConstant_ClassRef
extends EfConstantInfo
{
  /** Index to constant pool entry of type CONSTANT_utf8. */
  int nameIndex;
  
  EfConstant_ClassRef(ExportFile ef) {
    super(ef);
  }
  
  void read() throws IOException {
    nameIndex = ef.in.readUnsignedShort();
  }
  
  
  void validate() {
    // The index is checked before classname() casts the pool entry at that slot.
    ef.checkUtf8Index(nameIndex);
    if (!EfNames.validClassName(classname()))
      throw new VerifierError("EfConstant_ClassRef.1",classname());
  }
  
  
  //----------------------------------------------------
  // Accessor methods.
  //----------------------------------------------------
  
  String classname() {
    return ((EfConstant_Utf8)ef.constantPool[nameIndex]).contents;
  }
}
