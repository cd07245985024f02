/*
 * Reads one method entry from an export file's stream and checks it against export-file rules,
 * including how its token sits relative to methods of super classes found in the same export file.
 * As with fields, read() must come first, since name() and sig() look up the indexes it stores.
 * The caller runs verify() once per method with a duplicate set and two token bitsets that it
 * owns: static methods and constructors ("<init>") share one token space, and other methods share
 * the virtual one. compareTo, checkEquality and compareCommon check a method against its
 * counterpart in another export file.
 */
package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Objects;

public class EfMethod extends EfElement {

    public short token;
    public int accessFlag;
    int nameIndex;
    int descriptorIndex;
    private String parentClassName;
    /**
     * Filled lazily by getParentClass.
     */
    private EfClass parentClass;

    private static final int validFlags = Consts.ACC_PUBLIC | Consts.ACC_PROTECTED |
        Consts.ACC_FINAL | Consts.ACC_STATIC | Consts.ACC_ABSTRACT;
    private static final int publicProtectedFlags = Consts.ACC_PUBLIC | Consts.ACC_PROTECTED;
    private static final int abstractFinalFlags = Consts.ACC_ABSTRACT | Consts.ACC_FINAL;
    private static final int abstractStaticFlags = Consts.ACC_ABSTRACT | Consts.ACC_STATIC;
    private static final int abstractPublicFlags = Consts.ACC_ABSTRACT | Consts.ACC_PUBLIC;

    EfMethod(ExportFile ef, String className) {
        super(ef);
        parentClassName = className;
    }

    /**
     * Looks up the class by name once and caches it; a null result is not cached, so a later call
     * looks it up again.
     */
    public EfClass getParentClass() {
        if (parentClass == null) {
            parentClass = ef.findClassByName(parentClassName);
        }
        return parentClass;
    }

    /**
     * Same layout as a field entry but with no attribute list.
     */
    void read() throws IOException {
        token = (short) ef.in.readUnsignedByte();
        accessFlag = ef.in.readUnsignedShort();
        nameIndex = ef.in.readUnsignedShort();
        ef.checkUtf8Index(nameIndex);
        descriptorIndex = ef.in.readUnsignedShort();
        ef.checkUtf8Index(descriptorIndex);
    }

    public String name() {
        return ((EfConstant_Utf8) ef.constantPool[nameIndex]).contents;
    }

    public String sig() {
        return ((EfConstant_Utf8) ef.constantPool[descriptorIndex]).contents;
    }

    /**
     * Selects which token space the method uses in verify.
     */
    public boolean isStaticOrInit() {
        return (accessFlag & Consts.ACC_STATIC) != 0 || name().equals("<init>");
    }

    /**
     * Name and descriptor errors propagate unwrapped; every later error is rethrown as EfMethod.12
     * carrying this method.
     */
    void verify(boolean inInterface, HashSet<EfMethod> methodNames, BitSet staticMethodTokens, BitSet virtualMethodTokens) {

        if (!EfNames.validMethodName(name())) {
            throw new VerifierError("EfMethod.3", name());
        }
        if (!EfNames.validMethodDescriptor(sig())) {
            throw new VerifierError("EfMethod.4", sig());
        }
        try {
            // The flags may use only public, protected, final, static and abstract, with exactly
            // one of public or protected, abstract never combined with final or static, interface
            // methods both abstract and public, and no static constructor.
            if ((accessFlag & ~validFlags) != 0) {
                throw new VerifierError("EfMethod.5", accessFlag);
            }
            if ((accessFlag & publicProtectedFlags) == publicProtectedFlags) {
                throw new VerifierError("EfMethod.6");
            }
            if ((accessFlag & publicProtectedFlags) == 0) {
                throw new VerifierError("EfMethod.7");
            }
            if ((accessFlag & abstractFinalFlags) == abstractFinalFlags) {
                throw new VerifierError("EfMethod.8");
            }
            if ((accessFlag & abstractStaticFlags) == abstractStaticFlags) {
                throw new VerifierError("EfMethod.9");
            }
            if (inInterface && (accessFlag & abstractPublicFlags) != abstractPublicFlags) {
                throw new VerifierError("EfMethod.10");
            }
            if (name().equals("<init>") && (accessFlag & Consts.ACC_STATIC) != 0) {
                throw new VerifierError("EfMethod.11");
            }
            if (!methodNames.add(this)) {
                throw new VerifierError("EfMethod.1");
            }

            // The token must be unused in its space and must not be 255.
            BitSet methodTokens = isStaticOrInit() ? staticMethodTokens : virtualMethodTokens;
            if (methodTokens.get(token)) {
                throw new VerifierError("EfMethod.2", token);
            } else if (token == (short) 255) {
                throw new VerifierError("EfMethod.16", name(), parentClassName);
            } else {
                // For a virtual method of a class, finds its own class in ef.classes, then each
                // listed super that this export file also defines; supers defined elsewhere are
                // skipped. Each found super's virtual methods are scanned for one with the same
                // name and descriptor.
                if (!inInterface && !isStaticOrInit()) { //check its super method
                    for (EfClass thisClass : ef.classes) {
                        if (thisClass.thisName().equals(parentClassName)) {
                            boolean superClsFound;
                            for (int j = 0; j < thisClass.supers.length; j++) {
                                String superClsName = thisClass.superName(j);
                                superClsFound = false;

                                for (int k = 0; k < ef.classes.length && !superClsFound; k++) {
                                    if (ef.classes[k].thisName().equals(superClsName)) {
                                        EfClass superClass = ef.classes[k];
                                        superClsFound = true;
                                        boolean superMethod = false; //we can only determine if this is repeated method and super method has smaller token before seeing all methods
                                        short highestSuperToken = -1; //to find out if there's a hole when look for overriden method
                                        // The scan stops at the overridden method;
                                        // highestSuperToken is read only when none is found, and
                                        // then it covers every virtual method of the super.
                                        for (int l = 0; l < superClass.methods.length && !superMethod; l++) {
                                            EfMethod m = superClass.methods[l];
                                            if (!m.isStaticOrInit()) {
                                                //find the highest method token of parent class's virtual methods
                                                if (m.token > highestSuperToken) {
                                                    highestSuperToken = m.token;
                                                }

                                                //check super virtual method name & signature parameters
                                                if (m.equals(this)) {
                                                    superMethod = true;

                                                    // From minor version 3 an override may take a token
                                                    // equal to or above the super's, below 3 it must be
                                                    // equal; with super token 2, token 5 passes at minor
                                                    // 3 and fails at minor 2.
                                                    if (ef.minorVersion >= 3) {
                                                        if (m.token > this.token) {
                                                            throw new VerifierError("EfMethod.13");
                                                        }
                                                    } else {
                                                        if (m.token != this.token) {
                                                            throw new VerifierError("EfMethod.13");
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // In versions below 3, a virtual method that overrides
                                        // nothing in this super must not take a token at or below the
                                        // super's highest virtual token. For example, with super
                                        // tokens 0..4, a new method with token 3 fails. A super
                                        // with no virtual methods leaves the bound at -1.
                                        if(!superMethod) { //make sure there is no hole in method table when look for overriden method
                                            if(ef.minorVersion < 3) {
                                                if(this.token <= highestSuperToken) {
                                                    throw new VerifierError("EfMethod.14");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Marked only after every check passes.
            methodTokens.set(token);
        } catch (VerifierError e) {
            throw new VerifierError("EfMethod.12", this, e.getMessage());
        }
    }

    /**
     * Token and flags are ignored, so overloads with different descriptors are distinct.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EfMethod)) {
            return false;
        }
        EfMethod that = (EfMethod) obj;
        return this.name().equals(that.name()) && this.sig().equals(that.sig());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 89 * hash + Objects.hashCode(this.name());
        hash = 89 * hash + Objects.hashCode(this.sig());
        return hash;
    }

    @Override
    public String toString() {
        return EfNames.prettyMethod(name(), sig());
    }
    
    /**
     * After compareCommon, newMethod may not drop public or gain abstract, and gaining final fails
     * unless oldFinalNewNotFinal is true.
     */
    public void compareTo(EfMethod newMethod, boolean oldFinalNewNotFinal) {
        compareCommon(newMethod);
        if ((accessFlag & Consts.ACC_PUBLIC) > (newMethod.accessFlag  & Consts.ACC_PUBLIC)) {
            throw new VerifierError("RevisionError.25", name(), parentClassName);
        }        
        if ((accessFlag & Consts.ACC_FINAL) < (newMethod.accessFlag  & Consts.ACC_FINAL)) {
            if(!oldFinalNewNotFinal) {
                throw new VerifierError("RevisionError.26", name(), parentClassName);
            }
        }        
        if ((accessFlag & Consts.ACC_ABSTRACT) < (newMethod.accessFlag  & Consts.ACC_ABSTRACT)) {
            throw new VerifierError("RevisionError.27", name(), parentClassName);
        }
    }
    
    /**
     * The public, protected and final bits must match exactly and report RevisionError.24; an
     * abstract mismatch reports RevisionError.28.
     */
    public void checkEquality(EfMethod newMethod) {
        compareCommon(newMethod);
        if ((accessFlag & Consts.ACC_PUBLIC) != (newMethod.accessFlag  & Consts.ACC_PUBLIC)) {
            throw new VerifierError("RevisionError.24", name(), parentClassName);
        }        
        if ((accessFlag & Consts.ACC_PROTECTED) != (newMethod.accessFlag  & Consts.ACC_PROTECTED)) {
            throw new VerifierError("RevisionError.24", name(), parentClassName);
        }        
        if ((accessFlag & Consts.ACC_FINAL) != (newMethod.accessFlag  & Consts.ACC_FINAL)) {
            throw new VerifierError("RevisionError.24", name(), parentClassName);
        }        
        if ((accessFlag & Consts.ACC_ABSTRACT) != (newMethod.accessFlag  & Consts.ACC_ABSTRACT)) {
            throw new VerifierError("RevisionError.28", name(), parentClassName);
        }
    }
    
    /**
     * Token and static bit must match; both compareTo and checkEquality run this first.
     */
    void compareCommon(EfMethod newMethod) {
        
        if(token != newMethod.token) {
            throw new VerifierError("RevisionError.23", name(), parentClassName);
        }
        
         if((accessFlag & Consts.ACC_STATIC) != ((newMethod.accessFlag) & Consts.ACC_STATIC)) {
             throw new VerifierError("RevisionError.38", name(), parentClassName); 
         }

    }
    
}
