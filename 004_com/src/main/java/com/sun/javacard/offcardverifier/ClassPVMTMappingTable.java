package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfClass;

import java.util.HashSet;

public class ClassPVMTMappingTable extends Safeptr {
    int totalPublicMethodCount;
    ClassInfo cinfo;

    /**
     * Create a mapping table at the position of the given pointer.
     * @param x
     */
    ClassPVMTMappingTable(Safeptr x, int totalMethodCount, ClassInfo cinfo) {
        super(x);
        totalPublicMethodCount = totalMethodCount;
        this.cinfo = cinfo;
    }

    public int getValueAtIndex(int index) {
        return u1(index);
    }

    public int getCAP22InheritableCount() {
        // The inheritable count byte sits right after the mapping entries, at index
        // totalPublicMethodCount.
        return u1(totalPublicMethodCount);
    }

    void verify() {
        if (Verifier.verbose >= 2) {
            Messages.println("ClassPVMTMappingTable.100");
        }
        // The inheritable count cannot exceed the number of mapping entries.
        if(this.getCAP22InheritableCount() > totalPublicMethodCount){
            throw new VerifierError("ClassPVMTMappingTable.4",cinfo.ofs);
        }
        int base = cinfo.publicMethodBase();
        int supclass = cinfo.superclass();
        int totalMethodsInSuperClass = 0;
        // 65535 means no superclass; the bound then stays 0, so any value other than 0xff fails
        // the checks below.
        if (supclass != 65535) {
            if (Classref.isExternal(supclass)) { //external
                // get base and count from the export file
                EfClass superClass = Classref.checkExternal(supclass);
                // For an external superclass the total count comes from the export file and not
                // from a class_info in this CAP.
                totalMethodsInSuperClass = superClass.getPublicVirtualMethodCount();
            } else { //internal
                // get base and count from the cap file
                ClassDescriptor superClassDesc = Classref.checkInternal(supclass);
                ClassInfo superClassRef = Cap.classComp.infoOfs(superClassDesc.thisClass());
                // For an internal superclass the total is base plus count: base 5 with 3 declared
                // methods gives 8 valid indices, 0..7.
                totalMethodsInSuperClass = superClassRef.publicMethodBase() + superClassRef.publicMethodCount();
            }
        }
        HashSet<Integer> setForCheckingDuplicates = new HashSet<>();
        for (int i = 0; i < totalPublicMethodCount; i++) {
            int value = getValueAtIndex(i);
            //Rule 1. if i < public_method_table_base then value must not be 0xff
            if (i < base && value == 0xff) {
                throw new VerifierError("ClassPVMTMappingTable.1", value,i,cinfo.ofs);
            }
            //Rule 2. The index i in the class mapping table mapped to a value other than 0xFF must be unique
            if (value != 0xff && !(setForCheckingDuplicates.add(value))) {
                throw new VerifierError("ClassPVMTMappingTable.3",cinfo.ofs);
            }
            //Rule 3. The value of each index in the mapping table cannot be more than the number of virtual methods
            if (value >= totalMethodsInSuperClass && value != 0xff)  {
                throw new VerifierError("ClassPVMTMappingTable.2", value,i,cinfo.ofs);
            }
            //Rule 4. Each value other than 0xff must be a valid virtual method index of the superclass
            if (value != 0xff && (value < 0 || value >= totalMethodsInSuperClass)) {
                throw new VerifierError("ClassPVMTMappingTable.1", value,i,cinfo.ofs);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
