/*
 * Resolves method references against the CAP file's descriptor and class components. Lookups by
 * method offset scan every class descriptor, while lookups by token walk an internal superclass
 * chain and, once the chain reaches an external class, search that class's export file methods.
 * Failures throw VerifierError for offsets, but token lookups return null.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfMethod;

public class Methodref {

  /**
   * A linear scan over all classes and their methods; the first descriptor whose method offset
   * matches is returned.
   */
  public static ClassAndMethodDescriptor findDescr(int offs) {
      ClassDescriptor cd = Cap.descriptorComp.firstClassDescriptor();
      for (int n = Cap.descriptorComp.classCount(); n > 0; n--, cd.next()) {
        for (int i = 0; i < cd.methodCount(); i++) {
          MethodDescriptor md = cd.methodDescr(i);
          if (md.methodOffset() == offs)
            return new ClassAndMethodDescriptor(cd, md);
        }
      }
      throw new VerifierError("Methodref.1", offs);
  }
        
  public static ClassAndMethodDescriptor checkInternalStaticRef(int offs) 
    {
      ClassAndMethodDescriptor rc = findDescr(offs);
      // 0x08: static
      if ((rc.methodDescr.flags() & 0x08) == 0)
        {
          throw new VerifierError("Methodref.2", offs);
        }
      return rc;
    }
  
  public static MethodTypeAndFlags findByToken(int classref, 
                                               int token, 
                                               final boolean callIsStatic) {
    int iter = classref;
    // Walks up the superclass chain while each class is internal, checking each class's own
    // methods by token and call kind.
    while (!Classref.isExternal(iter)) {
      // internal
      ClassDescriptor cd = Classref.checkInternal(iter);
      for (int i = 0; i < cd.methodCount(); i++) {
        MethodDescriptor md = cd.methodDescr(i);
        if (token != md.token()) continue;
        // 0x88: static or constructor
        if (callIsStatic != ((md.flags() & 0x88) != 0)) 
          continue;
        return new MethodTypeAndFlags(Cap.typeDescr.at(md.type()), 
                                      md.flags(), 
                                      md.methodOffset());
      }
      // not found, check superclass
      int accflags = Cap.classComp.infoOfs(iter).flags();
      // 0x8: interface
      if ((accflags & 0x8) != 0) return null;
      // Static calls and constructors are matched only in the named class, never in a superclass.
      if (callIsStatic) return null;
      iter = Cap.classComp.infoOfs(iter).superclass();
    }
    if (iter == 0xFFFF) return null;
    // external
    for (EfMethod em : Classref.checkExternal(iter).methods) {
      // An external method counts as static-or-constructor if its static flag is set or its name
      // is "<init>", mirroring the 0x88 mask used for internal descriptors.
      if ((token != em.token) ||
          (callIsStatic != 
           (((em.accessFlag & 0x08) != 0) ||
             em.name().equals("<init>") ))) continue;
      return new MethodTypeAndFlags(em);
    }

    // not found
    return null;
  }

  /**
   * Searches only the given class, not its superclasses, and returns the first instance method
   * with a matching token.
   */
  public static MethodDescriptor virtualMethodDescriptor
                                 (ClassDescriptor cd, int token) 
    {
      for (int i = 0; i < cd.methodCount(); i++)
        {
          MethodDescriptor md = cd.methodDescr(i);
          // skip static methods and constructors
          if ((md.flags() & 0x88) == 0
              && token == md.token()) 
            {
              return md;
            }
        }
      return null;
    }
}
