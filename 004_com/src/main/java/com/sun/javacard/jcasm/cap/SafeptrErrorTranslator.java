/*
 * Turns a SafeptrError into a localized message, choosing the text from the last key the error
 * carries. For the constant-pool key, two helpers resolve the offending external static method
 * reference into method and class names. They do this by going from the package token to an AID in
 * the import component, then to that package's export file, then to the class and method tokens.
 * Any entry that cannot be resolved this way yields the "unknown" message.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcasm.Aid;
import com.sun.javacard.offcardverifier.ConstantPoolEntry;
import com.sun.javacard.offcardverifier.SafeptrError;

public class SafeptrErrorTranslator extends ErrorTranslator
{
  SafeptrError error;
  
  public SafeptrErrorTranslator(SafeptrError error, CapGen capGen, ExportFileManager expM)
  {
    super(capGen, expM);
    this.error = error;
  }
  
  int u11(int value)
  {
    // Keeps only the low byte, so 0x1234 gives 0x34.
    return value & 0xff;
  }
  
  int u12(int value)
  {
    // Keeps bits 8 to 15 without shifting them down, so 0x1234 gives 0x1200.
    return value & 0xff00;
  }

  
  public String getMethodNameFromCPStaticMethodRef()
  {
    // Falls back to "unknown" when the pointer is not a constant-pool entry, its tag is not 6, or
    // the reference is internal to this package.
    if (error.getSafeptr() instanceof ConstantPoolEntry)
    {
      ConstantPoolEntry cpe = (ConstantPoolEntry)error.getSafeptr();
      // tag 6: static method reference
      if (cpe.tag() == 6 && cpe.isExternalStaticRef())
      {
        int pt = cpe.externalStaticRefPackageToken();
        int ct = cpe.externalStaticRefClassToken();
        int mt = cpe.tokenStaticRef();
        
        // The package token indexes the import component, and the AID's bytes select the export
        // file.
        Aid aid = capGen.getImportComponent().getImportComponent(pt);
        return expM.getExportFile(aid.toByteArray()).getClass(ct).getMethod(mt).getMethodName();
      }
    }
    return ConverterMessages.format("unknown");
  }
  
  public String getClassNameFromCPStaticMethodRef()
  {
    if (error.getSafeptr() instanceof ConstantPoolEntry)
    {
      ConstantPoolEntry cpe = (ConstantPoolEntry)error.getSafeptr();
      // tag 6: static method reference
      if (cpe.tag() == 6 && cpe.isExternalStaticRef())
      {
        int pt = cpe.externalStaticRefPackageToken();
        int ct = cpe.externalStaticRefClassToken();
        
        Aid aid = capGen.getImportComponent().getImportComponent(pt);
        return expM.getExportFile(aid.toByteArray()).getClass(ct).getClassName();
      }
    }
    return ConverterMessages.format("unknown");
  }

  public String toString()
  {
    // lastElement throws NoSuchElementException on an empty key vector, so the error must carry at
    // least one key.
    String key = error.getKeys().lastElement();
    if (key.equals("ConstantPoolComponent.9"))
      return ConverterMessages.format("ConstantPoolComponent.9", getMethodNameFromCPStaticMethodRef(), getClassNameFromCPStaticMethodRef());
    else
    {
     if (key.equals("ClassComponent.11"))
       return ConverterMessages.format("ClassComponent.11");
     else
       return ConverterMessages.format("Not_supported");
    }
  }
}
