package com.sun.javacard.offcardverifier.classfile;

import com.sun.javacard.offcardverifier.VerifierException;

import java.util.BitSet;
import java.util.HashSet;

/**
 * This class represents a class stored in an export file.
 */

public final class ClassInfo extends ComponentBase {

    // Component token.
    // The index is used to refer to the class from other components.
    public short index;

    // Access flags.
    public int   accessFlags;

    // Index of this class reference.
    int thisClassIndex;

    // Indices of superclass class references.
    public int[] superclassIndices;

    // Indices of interface class references.
    public int[] interfaceIndices;

    // Fields.
    public FieldInfo[] fields;

    // Methods.
    public MethodInfo[] methods;

    ClassInfo(ExportFile exportFile) {
        super(exportFile);
    }

    public final String getThisClassName() {
        return ((ConstantClassRef)file.constantPool[thisClassIndex])
            .getClassName();
    }

    public final String getSuperclassName(int index) {
        return ((ConstantClassRef)file.constantPool[superclassIndices[index]])
            .getClassName();
    }

    public final String getInterfaceName(int index) {
        return ((ConstantClassRef)file.constantPool[interfaceIndices[index]])
            .getClassName();
    }

    // Check component.  (All constants are available.)

    final void verify(HashSet classNames, BitSet classIndices) {
        String name = getThisClassName();
        if (!DescriptorUtil.isValidInternalName(name))
            throw new VerifierException("EfClass.20", name);
        try {
            // A name without '/' belongs to the default package, compared as the empty string.
            int n = name.lastIndexOf('/');
            String pkg = (n == -1) ? "" : name.substring(0, n);
            if (!pkg.equals(file.getPackageName()))
                throw new VerifierException("EfClass.6",
                    DescriptorUtil.toClassName(file.getPackageName()));

            // Only java.lang.Object may have no superclass.
            if (superclassIndices.length == 0 && !name.equals("java/lang/Object"))
                throw new VerifierException("EfClass.22");

            // Check access flags for correct values.
            // 0x0001 ACC_PUBLIC
            // 0x0010 ACC_FINAL
            // 0x0200 ACC_INTERFACE
            // 0x0400 ACC_ABSTRACT
            // 0x0800 ACC_SHAREABLE
            // 0x1000 ACC_REMOTE

	    if ((accessFlags & ~ (0x1 | 0x10 | 0x200 | 0x400 | 0x800 | 0x1000))!= 0)
                throw new VerifierException("EfClass.1", accessFlags);

            // ACC_REMOTE (0x1000) is accepted only when the export file version is 2.
            if (file.version != 2 && (accessFlags & 0x1000)!=0)
                throw new VerifierException("EfClass.1", accessFlags);

            if ((accessFlags & 0x0001) == 0)
                throw new VerifierException("EfClass.2");
            // An interface must be abstract and must not be final.
            if ((accessFlags & 0x0200) != 0) {
                if ((accessFlags & 0x0400) == 0)
                    throw new VerifierException("EfClass.3");
                if ((accessFlags & 0x0010) != 0)
                    throw new VerifierException("EfClass.4");
            }
            // ACC_FINAL and ACC_ABSTRACT must not be set
            if ((accessFlags & (0x0400 | 0x0010)) == (0x0400|0x0010))
                throw new VerifierException("EfClass.5");

            // Check flag consistency with subclassing.
	           boolean isRemote = (accessFlags & 0x1000)!=0;
	           // A class is remote exactly when it is java/rmi/Remote itself or lists it directly
	           // among its interfaces; the flag must agree both ways.
	           boolean r2 = ((getThisClassName().equals("java/rmi/Remote"))?true:false) ;
               for (int i = 0; i < interfaceIndices.length; i++) {
			   if (getInterfaceName(i).equals("java/rmi/Remote"))
			       r2 = true;
		   }
	           if (isRemote != r2 )
		       throw new VerifierException("EfClass.23", getThisClassName() );

	    boolean isShareable = (accessFlags & 0x0800)!=0;
            // Same two-way rule for Shareable: the flag is set if and only if the class is
            // Shareable or directly implements it.
            boolean shareable = (getThisClassName().equals("javacard/framework/Shareable"))?true:false;
              for (int i = 0; i < interfaceIndices.length; i++) {
			if (getInterfaceName(i).equals("javacard/framework/Shareable"))
			   shareable = true;
		}
	        if (shareable != isShareable)
		        throw new VerifierException("EfClass.7");
            // Without the package flag, every class must be a shareable interface.
            if ((file.getPackageConstant().flags
                 & ConstantPackage.FLAG_SRPT) == 0
                && (accessFlags & (0x0800|0x0200)) != (0x0800|0x0200))
                throw new VerifierException("EfClass.8");

        // classNames and classIndices are shared across all classes of the file, so names and
        // tokens must be unique file-wide.
        if (!classNames.add(getThisClassName()))
            throw new VerifierException("EfClass.15");
            if (classIndices.get(index))
                throw new VerifierException("EfClass.16",
                    index);
            classIndices.set(index);

        // Verify superclass references.
        HashSet ifaceSet = new HashSet();
        // superclassIndices lists the whole superclass chain; a repeated name is rejected.
        for (int i = 0; i < superclassIndices.length; i++) {
            if (!ifaceSet.add(getSuperclassName(i)))
                throw new VerifierException("EfClass.17",
                    DescriptorUtil.toClassName(getSuperclassName(i)));
        }
        // With FLAG_SRPT set, a concrete class that has Applet among its superclasses is rejected.
        if ((file.getPackageConstant().flags
            & ConstantPackage.FLAG_SRPT) != 0
            && ifaceSet.contains("javacard/framework/Applet")
            && (accessFlags & 0x0400) == 0)
            throw new VerifierException("EfClass.21",
                DescriptorUtil.toClassName(file.getPackageName()));

        // Verify interfaces.
        ifaceSet.clear();
        for (int j = 0; j < interfaceIndices.length; j++) {
            if (!ifaceSet.add(getInterfaceName(j)))
                throw new VerifierException("EfClass.18",
                    DescriptorUtil.toClassName(getInterfaceName(j)));
        }

        boolean isInterface = (accessFlags & (short)0x0200) !=0;

            // 3. Verify fields.
            HashSet fieldSet = new HashSet(); // check for duplicates
            // Field slots are tracked separately for static and instance fields, so the two may
            // reuse the same token.
            BitSet staticSlots = new BitSet();
            BitSet instanceSlots = new BitSet();
            for (int k = 0; k < fields.length; k++) {
                fields[k].verify(isInterface, fieldSet, staticSlots, instanceSlots);
            }
            // 4. Verify methods.
            HashSet methodSet = new HashSet(); // check for duplicates
            BitSet staticMethodSlots = new BitSet();
            BitSet instanceMethodSlots = new BitSet();
            int staticCount = 0;
            int instanceCount = 0;
            // Methods are counted per kind here so the slot sets can be checked for gaps
            // afterwards.
            for (int k = 0; k < methods.length; k++) {
                if (methods[k].isStaticOrInit())
                    staticCount += 1;
                else
                    instanceCount += 1;
                methods[k].verify(isInterface, methodSet,
                    staticMethodSlots, instanceMethodSlots);
            }
            // BitSet.length() is the highest set bit plus one; it equals the count only if tokens
            // run 0..count-1 without gaps. Tokens {0,1,3} give length 4 against count 3.
            if (staticMethodSlots.length() != staticCount)
                throw new VerifierException("EfMethod.15");
            if (instanceMethodSlots.length() != instanceCount)
                throw new VerifierException("EfMethod.15");
         } catch (VerifierException ex) {
            // Any failure inside is rethrown with the class name attached; the name check above
            // runs outside this wrapper.
            throw new VerifierException("EfClass.19",
                DescriptorUtil.toClassName(getThisClassName()),
                ex.getMessage());
        }
    }

    /**
     * Get instance size in bytes.
     * The size are the fields required to use the class sans
     * possible overhead for administering.
     * @return size in bytes.
     */
    public final int getInstanceSize() {
        int size = 0;
        for (int i = 0; i < fields.length; i++) {
            FieldInfo f = fields[i];
            if (!f.isStatic()) {
                // An int field takes two token slots, every other type one. An int at token 3
                // gives size 5.
                int offset = f.offset
                    + (f.getDescriptor().equals("I") ? 2 : 1);
                if (offset > size)
                    size = offset;
            }
        }
        return size;
    }

    /**
     * To string.
     * @return the name of this class.
     */
    public final String toString() {
        return DescriptorUtil.toClassName(getThisClassName());
    }

    /**
     * Find field by name.
     * @return the field or null if no field with this name (case-sensitive).
     */
    public final FieldInfo findField(String name) {
        for (int i = 0; i < fields.length; i++)
            if (fields[i].getName().equals(name))
                return fields[i];
        return null;
    }

    /**
     * Find non-static field by token.
     * @return the field or null if no field with this token.
     */
    public final FieldInfo findFieldByToken(int token, boolean isStatic) {
        // Only non-static fields match; the isStatic argument does not affect the result.
        for (int i = 0; i < fields.length; i++)
            if (fields[i].offset == token && false == fields[i].isStatic())
                return fields[i];
        return null;
    }

}
