package com.sun.javacard.offcardverifier.classfile;

import com.sun.javacard.offcardverifier.VerifierException;

import java.util.BitSet;
import java.util.HashSet;

/**
 * This class represents a method stored in an export file.
 */

public final class MethodInfo extends ComponentBase {

    // Component token.
    // The index is used to refer to the method from other components.
    public short index;

    // Access flags.
    public int accessFlags;

    // Index into constant pool for name constant (CONSTANT_Utf8).
    // The name must be a valid Java method name.
    int nameIndex;

    // Index into constant pool for descriptor constant (CONSTANT_Utf8).
    // The descriptor must be a valid Java method descriptor.
    int descriptorIndex;

    // Owner (qualified class name).
    private String owner;

    MethodInfo(ExportFile exportFile, String owner) {
        super(exportFile);
        this.owner = owner;
    }

    // Get name.

    public final String getName() {
        return ((ConstantUtf8)file.constantPool[nameIndex]).value;
    }

    // Get descriptor.

    public final String getDescriptor() {
        return ((ConstantUtf8)file.constantPool[descriptorIndex]).value;
    }

    // Return true if this is a static or initializer method.

    public final boolean isStaticOrInit() {
        // Constructors count as static for token purposes even without ACC_STATIC.
        return ((accessFlags & 0x08) != 0) || getName().equals("<init>");
    }

    // Check component.  (All constants are available.)

    final void verify(boolean isInterfaceClass,
        HashSet methodSet,
        BitSet staticMethodSlots,
        BitSet instanceMethodSlots)
    {
        if (!DescriptorUtil.isValidMethodName(getName()))
            throw new VerifierException("EfMethod.3", getName());
        if (!DescriptorUtil.isValidMethodDescriptor(getDescriptor()))
            throw new VerifierException("EfMethod.4", getDescriptor());
            try {
                // 1. check accessFlags:
                //    0x001 public, 0x004 private, 0x008 static,
                //    0x010 final, 0x400 abstract
                if ((accessFlags & ~(0x001 | 0x004 | 0x008 | 0x010 | 0x400)) != 0)
                    throw new VerifierException("EfMethod.5", accessFlags);
                if ((accessFlags & (0x001 | 0x004)) == (0x001 | 0x004))
                    throw new VerifierException("EfMethod.6");
                if ((accessFlags & (0x001 | 0x004)) == 0)
                    throw new VerifierException("EfMethod.7");
                // final and abstract together, and static and abstract together, are both
                // rejected.
                if ((accessFlags & (0x010 | 0x400)) ==
                    (0x010 | 0x400))
                    throw new VerifierException("EfMethod.8");
                if ((accessFlags & (0x008 | 0x400)) ==
                    (0x008 | 0x400))
                    throw new VerifierException("EfMethod.9");
                // Interface methods must be both public and abstract.
                if (isInterfaceClass
                    && (accessFlags & (0x001 | 0x400)) != (0x001 | 0x400))
                    throw new VerifierException("EfMethod.10");
                if (getName().equals("<init>") && (accessFlags & 0x008) != 0)
                    throw new VerifierException("EfMethod.11");
                // 2. verify duplicates
                if (!methodSet.add(this))
                    throw new VerifierException("EfMethod.1");
                // 3. verify index
                BitSet slotSet = isStaticOrInit() ? staticMethodSlots : instanceMethodSlots;
                // Static/init and virtual methods each have their own token space.
                if (slotSet.get(index))
                    throw new VerifierException("EfMethod.2", index);
                // 	    - check override consistency
                if (!isInterfaceClass
                    && !isStaticOrInit()) {
                    // Override checks locate the owner and its superclasses only among classes in
                    // this same export file.
                    for (int i = 0; i < file.classes.length; i += 1)
                    {
                        if (file.classes[i].getThisClassName().equals(owner))
                        {
                            ClassInfo clazz = file.classes[i];
                            for (int j = 0; j < clazz.superclassIndices.length; j += 1)
                            {
                                String superclassName =
                                    clazz.getSuperclassName(j);
                                boolean found = false;
                                for (int k = 0; k < file.classes.length && !found; k += 1)
                                {
                                    if (file.classes[k].getThisClassName().equals(superclassName))
                                    {
                                        ClassInfo superclass = file.classes[k];
                                        found = true;
                                        boolean hasOverridden = false;
                                        short methodCount = -1;
                                        for (int l = 0; l < superclass.methods.length && !hasOverridden; l += 1)
                                        {
                                            MethodInfo superMethod = superclass.methods[l];
                                            if (!superMethod.isStaticOrInit())
                                            {
                                                // methodCount ends as the highest virtual token seen
                                                // in the superclass before a match, not a count.
                                                if (superMethod.index > methodCount)
                                                    methodCount = superMethod.index;
                                                if (superMethod.equals(this))
                                                {
                                                    hasOverridden = true;
                                                    // An overriding method must reuse the superclass
                                                    // method's token.
                                                    if (superMethod.index != index)
                                                        throw new VerifierException("EfMethod.13");
                                                }
                                            }
                                        }
                                        // A new virtual method must not take a token at or below the
                                        // superclass's highest one. A super max of 4 rejects a new
                                        // method with token 2.
                                        if (!hasOverridden && index <= methodCount)
                                            throw new VerifierException("EfMethod.14");
                                    }
                                }
                            }
                        }
                    }
                }
                slotSet.set(index);

        } catch (VerifierException ex) {
            // The wrapped message names the method by its formatted signature.
            throw new VerifierException("EfMethod.12", this,
                ex.getMessage());
        }
    }

    // Overrides: Object.

    public final boolean equals(Object object) {
        if (!(object instanceof MethodInfo))
            return false;
        MethodInfo other = (MethodInfo)object;
        return getName().equals(other.getName())
            && getDescriptor().equals(other.getDescriptor());
    }

    // Overrides: Object.  Consistent with equals.

    public final int hashCode() {
        return 31 * getName().hashCode() + getDescriptor().hashCode();
    }

    // Overrides: Object.

    public final String toString() {
        return DescriptorUtil.formatMethod(getName(), getDescriptor());
    }

}
