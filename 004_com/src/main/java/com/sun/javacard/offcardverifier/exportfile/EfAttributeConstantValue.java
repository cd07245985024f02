/*
 * Reads a ConstantValue attribute body after the header read by EfAttribute, keeps the
 * constant-pool index of an integer constant, and checks that its value fits the field descriptor
 * passed to verify.
 */
package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;

/* Export-file ConstantValue attribute records. */
public class EfAttributeConstantValue extends EfAttribute {
  int constantvalueIndex;

  EfAttributeConstantValue(ExportFile ef) {
    super(ef);
  }

  void read() throws IOException {
    // The body must be exactly the 2-byte index.
    if (attributeLength != 2) {
      throw new VerifierError("EfAttributeConstantValue.1", attributeLength );
    }
    constantvalueIndex = ef.in.readUnsignedShort();
    // Checking the index here keeps the cast in value() on an integer entry.
    ef.checkIntegerIndex(constantvalueIndex);
  }

  public int value() {
    return ((EfConstant_Integer)
	    ef.constantPool[constantvalueIndex]).value();
  }

  void verify(String descr) {
    int val = value();
    int min;
    int max;

    if (descr.equals("Z")) {
      min = 0;
      max = 1;
    } else if (descr.equals("B")) {
      min = Byte.MIN_VALUE;
      max = Byte.MAX_VALUE;
    } else if (descr.equals("S")) {
      min = Short.MIN_VALUE;
      max = Short.MAX_VALUE;
    } else if (descr.equals("I")) {
      min = Integer.MIN_VALUE;
      max = Integer.MAX_VALUE;
    } else {
      throw new VerifierError("EfAttributeConstantValue.2");
    }

    // Both bounds are inclusive.
    if (val >= min && val <= max)
      return;

    throw new VerifierError("EfAttributeConstantValue.3", val);
     
  }
  
}
