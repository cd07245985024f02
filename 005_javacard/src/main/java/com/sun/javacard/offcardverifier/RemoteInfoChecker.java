/*
 * Checks a byte-encoded table of remote methods, read through the inherited SafePointer accessors,
 * against class, descriptor and export-file data from VerifierContext and ClassRegistry, throwing
 * VerifierException on the first violation. The table holds a method count with five-byte entries,
 * a counted byte block, a counted name, then a counted list of two-byte class references, so each
 * later start depends on earlier counts and is computed lazily and cached. checkRemoteInfo drives
 * the instance checks and ends in checkImports; the static checkStructure and checkComponent check
 * packed nibble type descriptors.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.classfile.ClassInfo;
import com.sun.javacard.offcardverifier.classfile.DescriptorUtil;
import com.sun.javacard.offcardverifier.classfile.ExportFile;
import com.sun.javacard.offcardverifier.classfile.MethodInfo;
import java.util.Vector;

final
class RemoteInfoChecker extends SafePointer {
    RemoteInfoChecker(SafePointer ptr) {
        super(ptr);
    }

    /**
     * Cached count byte at the first offset; -1 means not yet read.
     */
    private int count = -1;

    /**
     * Skips the leading method count byte and five bytes per method entry. Example: 2 entries
     * gives 1 + 5 * 2 = 11.
     */
    private int computeFirstOffset() {
        if ( firstOffset == -1 ) {
            firstOffset = 1 + 5 * readUnsignedByte(0);
        }
        return firstOffset;       
    }

    private int firstOffset = -1;
    
    int getCount() {
        if ( count == -1 ) {
            count = readUnsignedByte(computeFirstOffset());
        }
        return count;
    }

    /**
     * Skips the count byte and the count bytes after it. Example: first offset 11 and count 3
     * gives 1 + 11 + 3 = 15, where the name length byte sits.
     */
    private int computeValueOffset() {
        if ( valueOffset == -1 ) {
            valueOffset = 1 + computeFirstOffset() + getCount();
        }
        return valueOffset;
    }
    
    private int valueOffset = -1;

    int getValue() {
        int valueOfs = computeValueOffset();
        return readUnsignedByte(valueOfs);
    }

    /**
     * The name of getValue() bytes follows the length byte, so with value offset 15 and length 4
     * the class reference count sits at 20 and the two-byte references start at 21.
     */
    private int computeSecondOffset() {
        if ( secondOffset == -1 ) {
            secondOffset = computeValueOffset() + getValue() + 1;
        }
        return secondOffset;
    }

    private int secondOffset = -1;
    int getSecondValue() {
        return  readUnsignedByte(computeSecondOffset());
    }

    // position of the given class reference in the trailing class table, or -1
    private int indexOfClassRef(int index) {
        // Entry i lies at 2 * i past the count byte; the scan returns the first match.
        int result;
        int sCount = getSecondValue();
        int ofs = computeSecondOffset() + 1;
        for(int i=0;i<sCount;i++) {
            if((result = readUnsignedShort(ofs + 2*i)) == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Order matters: collectImports must run before the entry loop, which removes each listed
     * method index from that list, and checkImports runs only after the name has been accepted.
     */
    void checkRemoteInfo(MemberEntry cdesc, ClassComponentInfo descr) {
        ConstantTable ctab;

        Checks.check(ctab = VerifierContext.constantTables.getTable());
        // collect the local_java_names
        if(getCount() > 0) {
            SafePointer local_java_names = slice(computeFirstOffset() + 1);
            byte[] local_java_names_info = new byte[getCount()];
            for(int hoffs = 0; hoffs < getCount(); hoffs++)
                local_java_names_info[hoffs] = (byte) local_java_names.readUnsignedByte(hoffs);
        }

        RemoteInfoChecker rptr = this;
        Vector<Integer> imports = collectImports(descr);
        int mcount;
        int mtoken, midx, desc_idx;
        int val;
        // The method count is an unsigned byte, so only the upper limit of 128 can actually fail.
        if(((mcount = rptr.readUnsignedByte(0)) > 128) || (mcount < 0)) {
            throw new VerifierException("RemoteInfoError.12");
        }     
        Vector<Integer> rmilist = null;
        rmilist = new Vector(mcount);
        // Tokens must not decrease (error 15) and must not repeat (error 13), so accepted tokens
        // are strictly increasing; prev starts at 0, which any unsigned token passes.
        int prev = 0;
        for(int i=0;i<mcount;i++) {
            SafePointer m = rptr.slice(1 + 5*i);
            mtoken = m.readUnsignedShort(0);
            Integer newMtoken;
            /**
             * check mtoken ordering
             */
            newMtoken = new Integer(mtoken);
            if(prev > newMtoken.intValue()) {
                throw new VerifierException("RemoteInfoError.15");
            }
            prev = newMtoken.intValue();
            if(rmilist.indexOf(newMtoken) != -1) {
                throw new VerifierException("RemoteInfoError.13");
            }
            rmilist.add(newMtoken);
            // The two-byte descriptor index selects a nibble descriptor in the class index
            // signatures, checked first for shape and then for access against the method index
            // midx.
            desc_idx = m.readUnsignedShort(2);
            checkStructure(VerifierContext.classIndex.signatures.slice(desc_idx));
            midx = m.readUnsignedByte(4);
            CodeChecker.resolveMethod(descr.offset, midx, false);
            rptr.checkAccess(VerifierContext.classIndex.signatures.slice(desc_idx), midx, descr);
            int indexOfImport;
            // Each listed method index must still be among the collected imports and is consumed,
            // so listing the same index twice fails on the second one.
            if((indexOfImport = indexOfInt(imports, midx))<0) {
                throw new VerifierException("RemoteInfoError.43");
            }
            imports.remove(indexOfImport);
        }
        // Any collected index left unconsumed means a required method was not listed.
        if(imports.size()>0) {
            throw new VerifierException("RemoteInfoError.44");
        }
        rptr = this;
        // r points at the name bytes, one past the length byte read by getValue().
        SafePointer r = rptr.slice(rptr.computeValueOffset() + 1);
        if((val = rptr.getValue()) > 0) {
            String s;
            // The name must be non-empty, contain no slash and be a valid internal name, and it
            // must be new to the shared declaredNames set, which it then joins; a second table
            // with the same name fails with error 14.
            if(((s = ClassComponentInfo.readName(val, r)).indexOf("/") < 0) && (DescriptorUtil.isValidInternalName(s))) {
                if(ClassIndex.declaredNames.contains(s))
                    throw new VerifierException("RemoteInfoError.14", s);
                ClassIndex.declaredNames.add(s);
                checkImports(cdesc);
                return;
            }
            throw new VerifierException("RemoteInfoError.11", s);
        }
        throw new VerifierException("RemoteInfoError.10");
    }

    //search for a Class name in the export files
    private static ClassInfo lookupClass(String cname) {
        // Export files are searched in list order, so the first file that knows the name wins.
        for(int i = 0; i < VerifierContext.exportFiles.files.size(); i++) {
            ClassInfo result;
            ExportFile lib = (ExportFile) VerifierContext.exportFiles.files.get(i);
            if((result = lib.findClass(cname)) != null) {
                return result;
            }
        }
        return null;
    }
    
    /**
     * Adds to imports the index of each method of the class whose first matching interface, found
     * by name and descriptor across all export files, carries access flag 0x1000.
     */
    private void collectExports(int classIdx, Vector<Integer> imports) {
        ExportFile export_file;
        ClassInfo classInfo;
        int uriIndex = ClassRegistry.getPackageIndex(classIdx);
        export_file = VerifierContext.exportFiles.getFile(uriIndex);
        classInfo = ClassRegistry.getClassInfo(classIdx);
        for(int t_idx = 0; t_idx < classInfo.methods.length; t_idx++) {
            MethodInfo mi = classInfo.methods[t_idx];
            ClassInfo childClass = classInfo;
            int i, m_idx = 0;
            ClassInfo interfaceInfo;
            Vector<ClassInfo> interfaces = new Vector<ClassInfo>();
            for(i=0;i<childClass.interfaceIndices.length;i++) {
                String iName = childClass.getInterfaceName(i);
                if((interfaceInfo = lookupClass(iName)) != null) {
                    interfaces.add(interfaceInfo);
                }
            }
            boolean found = false;
            // the first interface declaring the method decides
            search:
            for(i=0;i<interfaces.size();i++) {
                interfaceInfo = interfaces.elementAt(i);
                for(m_idx = 0; m_idx < interfaceInfo.methods.length; m_idx++) {
                    if(interfaceInfo.methods[m_idx].getName().equals(mi.getName())
                       && interfaceInfo.methods[m_idx].getDescriptor().equals(mi.getDescriptor())) {
                        int af = interfaceInfo.accessFlags;
                        // found holds that interface's flag, so a match in an interface without
                        // 0x1000 still stops the search and adds nothing.
                        found = (((af & 0x1000) != 0));
                        break search;
                    }
                }
            }
            if(found) {
                imports.add(new Integer(classInfo.methods[t_idx].index));
            }
        }
    }

    /**
     * Builds the list of method indices that the remote table must cover: those inherited through
     * the superclass chain, plus those listed in exception table rows whose class is marked.
     */
    private Vector<Integer> collectImports(ClassComponentInfo descr) {
        Vector<Integer> imports = new Vector<Integer>();
        ClassComponentInfo current;
        // The two bytes at offset 1 hold the superclass reference; 65535 means there is none.
        int idx = descr.readUnsignedShort(1);
        // Each branch ends in break, so the body runs once: a local superclass is read from export
        // data, any other recurses into its own descriptor.
        while(idx != 65535) {
            if (ClassRegistry.isLocal(idx)) {
                collectExports(idx, imports);
                break;
            }
            current = VerifierContext.classIndex.findDescriptor(idx);
            imports.addAll(collectImports(current));
            idx = current.readUnsignedShort(1);
            break;
        }
        ExceptionTable et = descr.getExceptionTable();
        //test for per flag...
        boolean is_extern;
        // One exception table row is read per method; skipRow advances to the next.
        for(int row = 0; row < descr.getMethodCount(); row++) {
            is_extern = false;
            int cp_index;
            // A row counts as marked when its local class has access flag 0x1000, or, for other
            // classes, when bit 0x20 of the descriptor's first byte is set.
            if (ClassRegistry.isLocal(cp_index = et.readUnsignedShort(0))) {
                ClassInfo classInfo;
                classInfo = ClassRegistry.getClassInfo(et.readUnsignedShort(0));
                if((classInfo.accessFlags & 0x1000)>0) {
                    is_extern = true;
                }
            }
            else {
                current = VerifierContext.classIndex.findDescriptor(et.readUnsignedShort(0));
                if((current.readUnsignedByte(0) & 0x20)>>4>0) {
                    is_extern = true;
                }
            }
            if(is_extern) {
                int offset = 0;
                // The row's class must appear in the trailing class reference list unless it is
                // the Object class, otherwise error 42.
                if((cp_index != ClassRegistry.objectIndex) && ((offset = indexOfClassRef(cp_index)) < 0)) {
                    throw new VerifierException("RemoteInfoError.42");
                }
                // The row's byte entries start at offset 3 after a count byte at 2; each value is
                // added once only, via indexOfInt.
                int exn_count = et.readUnsignedByte(2);
                for(int i = 0; i < exn_count; i++) {
                    int catch_type_idx = et.readUnsignedByte(3 + i);
                    if(indexOfInt(imports, catch_type_idx) < 0) {
                        imports.add(new Integer(catch_type_idx));
                    }
                }
            }
            et.skipRow();
        }
        return imports;
    }


    /**
     * Linear search by int value; returns the position of the first match or -1, so callers use it
     * for both membership and removal.
     */
    private static int indexOfInt(Vector<Integer> vec, int i) {
        for(int j = 0; j < vec.size();j++) {
            int tmp;
            if((tmp = ((Integer) vec.elementAt(j)).intValue()) == i) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Walks descr and its superclasses to find where method index midx is declared and checks that
     * the declaring class or interface is marked for remote access and that its signature matches
     * the nibble descriptor tc; the first decisive match returns.
     */
    private void checkAccess(SafePointer tc, int midx, ClassComponentInfo descr) {
        while(descr != null) {
            int mcount = descr.getMethodCount();
            ExceptionTable etab = descr.getExceptionTable();
            for(int m_idx = 0; m_idx < mcount; m_idx++) {
                // row here counts the entries of the current exception table row, and the position
                // of the matching entry is what later gets compared with method indices.
                for(int row = 0; row < etab.readUnsignedByte(2); row++) {
                    int target;
                    if((target = etab.readUnsignedByte(3 + row)) == midx) {
                        if(ClassRegistry.isLocal(etab.readUnsignedShort(0))) {
                            ClassInfo classInfo;
                            classInfo = ClassRegistry.getClassInfo(etab.readUnsignedShort(0));
                            // For a local class the flag 0x1000 must be set, then a method with
                            // index equal to the entry position must resolve and have the same
                            // signature as tc.
                            if((classInfo.accessFlags & 0x1000) == 0) {
                                throw new VerifierException("RemoteInfoError.26");
                            }
                            
                            for(int i = 0; i < classInfo.methods.length; i++) {
                                MethodInfo mi;
                                mi = classInfo.methods[i];
                                if(mi.index == row) {
                                    // Static methods, flag 8, and constructors resolve with the
                                    // third argument true, other methods with false; a null
                                    // resolution is error ExportComponent.38.
                                    boolean is_interface = ((mi.accessFlags & 8)!= 0
                                                            || mi.getName().equals("<init>"));
                                    ResolvedMember mr;
                                    if(((mr = CodeChecker.resolveMethod(descr.offset, mi.index, is_interface)) == null))
                                        throw new VerifierException("ExportComponent.38");
                                    MethodSignature sig = MethodSignature.fromDescriptor(mi.getDescriptor());
                                    MethodSignature sig2 = MethodSignature.fromTypeComponent(tc);
                                    // Check that the actual parameters match
                                    if(sig2.equals(sig)) {
                                        return;
                                    }
                                }
                            }
                            // No method in the class had both that index and a signature equal to
                            // tc.
                            throw new VerifierException("RemoteInfoError.27");
                        }
                        ClassComponentInfo idescr = VerifierContext.classIndex.findDescriptor(etab.readUnsignedShort(0));
                        MemberEntry cdesc = ClassRegistry.getClassDescriptor(etab.readUnsignedShort(0));
                        // Unless the superclass is Object, bit 0x20 of the first descriptor byte
                        // must be set; shifting by 4 and masking with 2 tests that same bit.
                        if(!ClassRegistry.isSameClass(cdesc.readUnsignedShort(2), ClassRegistry.objectIndex)) {
                            if((idescr.readUnsignedByte(0) >> 4 & 2) == 0) {
                                throw new VerifierException("RemoteInfoError.26");
                            }
                        }
                        MethodEntry md = null;
                        for(int i = 0; i < cdesc.readUnsignedShort(7); i++) {
                            MethodEntry entry = cdesc.getMethod(i);
                            if(entry.readUnsignedByte(0) == row) {
                                md = entry;
                                break;
                            }
                        }
                        // A class descriptor with no method entry whose first byte equals the
                        // entry position passes without a signature check.
                        if(md == null) {
                            return;
                        }
                        // compare the method's type descriptor with the remote signature
                        SafePointer sig = VerifierContext.typeDescriptors.slice(md.readUnsignedShort(4));
                        // Byte 0 of each descriptor is its length in nibbles; nibble 2 is the high
                        // nibble of byte 1, so the loop compares exactly the len nibbles after the
                        // length byte.
                        int len = tc.readUnsignedByte(0);
                        boolean same = false;
                        if(len == sig.readUnsignedByte(0)) {
                            same = true;
                            for(int n = 2; n <= len + 1; n++) {
                                if(tc.readNibble(n) != sig.readNibble(n)) {
                                    same = false;
                                    break;
                                }
                            }
                        }
                        if(!same) {
                            throw new VerifierException("RemoteInfoError.40");
                        }
                        return;
                    }
                }
                etab.skipRow();
            }
            int cp_p;
            // No superclass ends the walk with no error; a local superclass is resolved through
            // its export file and finishes the check there; any other continues the outer loop
            // with its descriptor.
            if((cp_p = descr.readUnsignedShort(1)) == 65535) {
                descr = null;
            }
            else if(ClassRegistry.isLocal(cp_p)) {
                ExportFile nf = VerifierContext.exportFiles.getFile(ClassRegistry.getPackageIndex(cp_p));
                ClassInfo ci = ClassRegistry.getClassInfo(cp_p);
                ClassInfo baseClass = ci;
                String mname = null;
                String mdesc = null;
                boolean found = false;
                int i;
                int j = 0;
                // Looks midx up in ci, then checks ci's interfaces for a method of the same name
                // and descriptor; the first one found decides between error 26 and success.
                do {
                    for(i = 0; i < ci.methods.length; i++) {
                        if(ci.methods[i].index == midx) {
                            mname = ci.methods[i].getName();
                            mdesc = ci.methods[i].getDescriptor();
                            found = true;
                            break;
                        }
                    }
                    if(found == true) {
                        for(i = 0; i < ci.interfaceIndices.length; i++) {
                            ClassInfo i_ci;
                            if((i_ci = nf.findClass(ci.getInterfaceName(i))) != null) {
                                for(int m = 0; m < i_ci.methods.length; m++) {
                                    MethodInfo mi;
                                    mi = i_ci.methods[m];
                                    if(mname.equals(mi.getName())
                                       && mdesc.equals(mi.getDescriptor())) {
                                        int af = i_ci.accessFlags;
                                        if((af & 0x1000) == 0) {
                                            throw new VerifierException("RemoteInfoError.26");
                                        }
                                        else {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // On no match, ci moves to the next superclass name of the starting class,
                    // index j; running out gives error 4, and a name the export file lacks ends
                    // the loop and returns.
                    if(baseClass.superclassIndices.length > j) {
                        ci = nf.findClass(baseClass.getSuperclassName(j));
                        j++;
                    }
                    else {
                        throw new VerifierException("RemoteInfoError.4");
                    }
                }
                while(ci != null);
                return;
            }
            else {
                descr = VerifierContext.classIndex.findDescriptor(cp_p);
            }
        }
    }

    /**
     * Byte 0 is the descriptor length in nibbles and the nibbles start at byte 1, the even one of
     * each pair being the high nibble.
     */
    static void checkStructure(SafePointer desc_ptr)  {
        int desc_len = desc_ptr.readUnsignedByte(0);
        int off = 0;
        boolean hasSelf = false;
        SafePointer r;
        // a trailing nibble 6 is followed by a four nibble class reference
        if(desc_len >= 5) {
            r = desc_ptr.slice(1);
            // off is the fifth nibble from the end. Example: nibbles 6, 0, 1, 2, 3 give v =
            // 0x0123, the class reference that must be marked: flags 0x1000 and 0x200 when local,
            // bits 0x20 and 0x80 of the descriptor's first byte otherwise.
            if ((off = r.readNibble(desc_len - 5)) == 6) {
                int v = 0;
                for(int i=1;i<=4;i++) {
                    v = v << 4 | r.readNibble(desc_len - 5 + i);
                }
                if(ClassRegistry.isLocal(v)) {
                    ClassInfo c;
                    c = ClassRegistry.getClassInfo(v);
                    if((c.accessFlags & 0x1000) == 0) {
                        throw new VerifierException("RemoteInfoError.21");
                    }
                    if((c.accessFlags & 0x200) == 0) {
                        throw new VerifierException("RemoteInfoError.21");
                    }
                }
                else {
                    ClassComponentInfo d;
                    d = VerifierContext.classIndex.findDescriptor(v);
                    if((d.readUnsignedByte(0) & 0x20)>>4 == 0) {
                        throw new VerifierException("RemoteInfoError.21");
                    }
                    if((d.readUnsignedByte(0) & 0x80)>>4 == 0) {
                        throw new VerifierException("RemoteInfoError.21");
                    }
                }
                // The five-nibble group is already checked, so it is excluded from the scan and
                // added back before the padding test.
                desc_len -= 5;
                hasSelf = true;
            }
            else if ( off == 14) {
                throw new VerifierException("RemoteInfoError.19");
            }
        }
        int pos;
        r = desc_ptr.slice(1);
        // An empty descriptor fails unless it held only the five-nibble group.
        if(desc_len == 0 && !hasSelf) {
            throw new VerifierException("RemoteInfoError.25");
        }
        for(pos=0;pos<desc_len;pos++) {
            // Only nibbles 1 to 5 and 10 to 13 are allowed before the group; 6 and 14 give error
            // 20, anything else error 22.
            switch( r.readNibble( pos ) )
            {
                case  1: 
                case  2: 
                case  3: 
                case  4: 
                case  5: 
                case  10: 
                case  11: 
                case  12:
                case  13: 
                    break;
                case  14:
                case  6:
                    throw new VerifierException("RemoteInfoError.20", null);
                default: 
                    throw new VerifierException("RemoteInfoError.22",r.readNibble( pos ), desc_ptr);
            }
        }
        if(pos > desc_len) {
            throw new VerifierException("RemoteInfoError.23", desc_ptr);
        }
        if(hasSelf) {
            desc_len += 5;
        }
        // With an odd nibble count the last byte is half used and its spare low nibble must be 0.
        // Example: length 3 reads nibble 3, the low half of byte 2.
        if (((desc_len & 0x01) ==  1) &&  (r.readNibble( desc_len ) != 0)) {
            throw new VerifierException("RemoteInfoError.24");
        }
    }


    /**
     * Each entry of the trailing class reference list must be marked, flag 0x1000 when local and
     * bit 0x20 of the descriptor's first byte otherwise, and must pass ClassIndex.isCompatible
     * with the two bytes at offset 2 of cdesc.
     */
    private void checkImports(MemberEntry cdesc){
        //check number of imports
        int c_imp = getSecondValue();
        // The count is an unsigned byte, so only the upper limit of 128 can fail.
        if(c_imp > 128 || c_imp < 0) {
            throw new VerifierException("RemoteInfoError.30");
        }
        int idx = computeSecondOffset() + 1;
        for(int i=0;i<c_imp;i++) {
            // i << 1 is the two-byte stride of the list entries.
            int r_off = readUnsignedShort(idx + (i<<1));
            if (ClassRegistry.isLocal(r_off)) {
                ClassInfo classInfo;
                classInfo = ClassRegistry.getClassInfo(r_off);
                if((classInfo.accessFlags & 0x1000)==0) {
                    throw new VerifierException("RemoteInfoError.45");
                }
            }
            else {
                ClassComponentInfo desc2 = VerifierContext.classIndex.findDescriptor(r_off);
                if((desc2.readUnsignedByte(0) & 0x20)>>4 == 0) {
                    throw new VerifierException("RemoteInfoError.45");
                }
            }
            if(!ClassIndex.isCompatible(cdesc.readUnsignedShort(2), r_off)) {
                throw new VerifierException("RemoteInfoError.31");
            }
        }
    }

    /**
     * Requires bit 0 of byte 1 of the entry, then checks the nibble descriptor of each method,
     * whose count is the two bytes at offset 7.
     */
    static void checkComponent(MemberEntry info) {
        MemberEntry p1 = info;
        if((p1.readUnsignedByte(1) & 0x01) != 1) {
            throw new VerifierException("RemoteInfoError.41");
        }
        int mcount = p1.readUnsignedShort(7);
        for(int i = 0; i<mcount;i++) {
            MethodEntry mi;
            SafePointer sptr;
            // The two bytes at offset 4 of each method entry index the shared typeDescriptors
            // data.
            int desc_idx = (mi = info.getMethod(i)).readUnsignedShort(4);
            checkStructure(sptr = VerifierContext.typeDescriptors.slice(desc_idx));
        } 
    }
};
