package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfConstant_Package;
import com.sun.javacard.offcardverifier.exportfile.EfNames;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.util.TreeSet;
import java.util.Vector;

public class ClassComponent extends Safeptr {

    static final int JCS_ECKEY_1_5_MethodCount = 14;
    static final int JCS_SIGNATURE_1_4_MethodCount = 8;
    static final int JCS_SIGNATURE_1_5_MethodCount = 10;
    static final int JCS_RANDOMDATA_1_5_MethodCount = 3;
    static final int JCXC_CIPHER_1_5_MethodCount = 6;

    /** Stores the max number of super interfaces that any interface can have
     *  in the entire CAP file. 
     */
    static final int MAX_SUPER_INTERFACE_COUNT = 14;

    /** Vector of names of the remote interfaces that have been verified in this component. 
     *  Each entry contains the fully qualified name (e.g., com.foo.server.HelloInterface).
     */
    static Vector<String> classNamesVector = new Vector<String>();
    /**
     * The start of the interface and class info entries, just past
     * the signature pool.
     * Stored as an offset relative to this component.
     */
    int classInterfaceInfoOffset;

    /** Signature Pool
     *  The first two bytes in the component array may be decoded as an unsigned
     *  short specifying the "length" of the signature pool (number of bytes).
     */
    Safeptr signaturePool;

    private TreeSet<OffsetAndLength> allClasses;

    ClassComponent(byte[] data) {
         super(data, "Class");
    }

    public ClassInfo infoOfs(int ofs)
    { return new ClassInfo(offset(ofs)); }

    void verify() {
        // The name list is static and shared across verifications, so it is cleared first;
        // otherwise names from an earlier CAP file would count as duplicates.
        classNamesVector.clear();

        if (Cap.capMinorVersion >= 2) {
            /*
             * verify the Signature Pool.
             */
            int signaturePoolLength = u2(0);
            // Class and interface records begin after the two-byte pool length and the pool bytes,
            // so a pool of 20 bytes puts the first record at offset 22.
            classInterfaceInfoOffset = signaturePoolLength + 2;
            this.signaturePool = offset(2);
            verifySignaturePool(signaturePoolLength);
        }

        if (Verifier.verbose>=2)
            Messages.println("ClassComponent.100");
        // allClasses only lives for one verify pass and is reset to null afterwards; verifyClass
        // rejects every record when it is null.
        allClasses = new TreeSet<OffsetAndLength>();
        ClassDescriptor cdesc = Cap.descriptorComp.firstClassDescriptor();
        for (int i=Cap.descriptorComp.classCount(); i>0; i--) {
            ClassInfo cinfo = infoOfs(cdesc.thisClass());
            try {
                verifyClass(cdesc, cinfo);
            } catch (SafeptrError e) {
                // Errors are rethrown with the descriptor and class info of the failing record so
                // the message identifies which class failed.
                throw new SafeptrError("ClassComponent.1", cdesc, cinfo,
                                       e.getMessage(), e);
            } catch (VerifierError e) {
                throw new VerifierError("ClassComponent.1", cdesc, cinfo,
                                        e.getMessage());
            }
            cdesc.next();
        }
        verifyOverlap();
        allClasses = null;
    }

    private void verifyClass(ClassDescriptor cdesc, ClassInfo cinfo) {

        boolean isActuallyRemote = false;
        int remoteDataLength = 0;
        int PVMMappindDataLength = 0;
        /* 4.4.1: flags must not have any other bits than 0xE (0xC before
         * CAP minor version 2) set
         */
        if (Cap.capMinorVersion >= 2) {
            // From minor version 2 only bits 0x2, 0x4 and 0x8 may be set; bit 0x2 (remote) is not
            // allowed before that.
            if ((cinfo.flags() & ~0xe) != 0) {
                throw new VerifierError("ClassComponent.2", cinfo.flags());
            }
        } else {
            if ((cinfo.flags() & ~0xc) != 0) {
                throw new VerifierError("ClassComponent.2", cinfo.flags());
            }
        }

        /* 4.4.1: The class presence in the CAP file and
         * ACC_INTERFACE flag must match
         */
        if ((cdesc.flags() & 0x40) != 0) {
            // Descriptor flag 0x40 marks an interface, and class info flag 8 must agree with it in
            // both directions.
            if ((cinfo.flags() & 8) == 0) {
                throw new VerifierError("ClassComponent.4");
            }
        } else {
            if ((cinfo.flags() & 8) != 0) {
                throw new VerifierError("ClassComponent.7");
            }
        }

        /* 4.4.1: The class presence in the CAP file and
         * ACC_REMOTE flag must match. i.e. the ACC_REMOTE flag can only be set
         * if the class presence is in the remote part.
         */
        if (Cap.capMinorVersion >= 2) {
            boolean claimsToBeRemote = (cinfo.flags() & 2) != 0;
            isActuallyRemote = false;
            if ( (cinfo.flags() & 8) != 0) {
              // Interfaces are checked with false and classes with true as the second argument;
              // the call decides remoteness for each kind.
              isActuallyRemote = Classref.isRemote(cdesc.thisClass(), false);
            }
            else {
              isActuallyRemote = Classref.isRemote(cdesc.thisClass(), true);
            }
            
            if(claimsToBeRemote && !isActuallyRemote) {
                throw new VerifierError("RemoteInfoError.2");
            }
            // From here on the flag itself decides remote handling; a class that is remote by
            // hierarchy but does not set the flag is not treated as remote.
            isActuallyRemote = claimsToBeRemote;
            
            if(isActuallyRemote && !Cap.headerComp.isHasName()) {
                throw new VerifierError("RemoteInfoError.3");
            }
        }

        /* 4.5.1: The shareable flag will be set
         * if and only if the class implements (or the interface extends)
         * the Shareable interface
         */
        boolean claimsToBeShareable = (cinfo.flags() & 4) != 0;
        boolean isActuallyShareable = false;
        // With no Shareable reference resolved, nothing counts as shareable, so any class claiming
        // the flag is rejected.
        if (Classref.shareable != -1) {
            if ((cinfo.flags() & 8) != 0)
                isActuallyShareable = Classref.extendsInterface(cdesc.thisClass(),
                                                          Classref.shareable);
            else
                isActuallyShareable = Classref.implementsInterface(cdesc.thisClass(),
                                                          Classref.shareable);
        }
        // The flag must match in both directions: claiming shareable without implementing
        // Shareable fails, and so does implementing it without the flag.
        if (claimsToBeShareable != isActuallyShareable)
            throw new VerifierError("ClassComponent.3");

        exportCheck(cdesc, claimsToBeShareable);

        // 4.4.1, 4.4.4, 4.4.7
        if ((cdesc.flags() & 0x40) != 0) {

            // 4.4.8
            if (cinfo.interfaceCount() > MAX_SUPER_INTERFACE_COUNT) {
                throw new SafeptrError("ClassComponent.11", cdesc);
            }

            // 4.8
            TreeSet<Integer> claimedSuperIntf = new TreeSet<Integer>();
            TreeSet<Integer> actualSuperIntf = new TreeSet<Integer>();
            for (int j=0; j<cinfo.interfaceCount(); j++) {
                int supintf = cinfo.superinterface(j);
                // Every listed superinterface must itself be an interface, and an internal one
                // must have a smaller reference than this interface.
                int flags = Classref.checkAndGetAccessFlags(supintf);
                if ((flags & 0x40) == 0) {
                    throw new VerifierError("ClassComponent.5", supintf);
                } else if (!Classref.isExternal(supintf) &&
                           supintf >= cdesc.thisClass())
                    throw new VerifierError("ClassComponent.41");
                // A repeated superinterface is rejected because the set would already hold it.
                if (!claimedSuperIntf.add(supintf))
                    throw new VerifierError("ClassComponent.51", supintf);
                addSuperInterfaces(actualSuperIntf, supintf);
            }
            // The superinterface list must be complete and closed: every interface reachable
            // through the listed ones must also be listed, and nothing extra.
            if (!claimedSuperIntf.equals(actualSuperIntf))
                throw new VerifierError("ClassComponent.50");

            // 6.2.1
            if(isActuallyRemote) {
                RemoteInfo.verifyRemoteInterface(cdesc);

                int nameLength = cinfo.interfaceNamelength();

                if(nameLength <= 0) {
                    throw new VerifierError("RemoteInfoError.10");
                }

                Safeptr interfaceNameBytes = cinfo.interfaceName();

                String interfaceName = ClassInfo.getStringFromBytes(nameLength,
                                                                    interfaceNameBytes);

                // the name must be valid
                if(interfaceName.indexOf("/") > -1 ||
                   !EfNames.validClassName(interfaceName)) {
                    throw new VerifierError("RemoteInfoError.11",interfaceName);
                }

                //an interface name must not be declared twice
                if(classNamesVector.contains(interfaceName)) {
                    // here we have an error because two remote
                    // interfaces have the same name
                    throw new VerifierError("RemoteInfoError.14",interfaceName);
                } else {
                    classNamesVector.add(interfaceName);
                }
            }
            if(Classref.ecKeyRef != -1 && Classref.
                    extendsInterface(cdesc.thisClass(), Classref.ecKeyRef)){
                PackageInfo importedPackage = getPackageInfoForExportPackage (Classref.efSecurity, cdesc);
                // An error is raised only when the platform export file is at least 1.6 while the
                // package was imported at a version below 1.6; with an older export file only a
                // warning is given.
                if( importedPackage.majorVersion()  == 1 && importedPackage.minorVersion() < 6 &&
                        Classref.efSecurity.thisPackage().minorVersion >= 6) {
                     throw new VerifierError("ClassComponent.62", "Interface",
                                    cinfo.ofs, "javacard/security/ECKey");
                 } else if(importedPackage.majorVersion()  == 1 && importedPackage.minorVersion() < 6){
                    VerifierError.warning("ClassComponent.62", "Interface",
                            cinfo.ofs, "javacard/security/ECKey");
                 }
            }
        } else {
            /* 4.4.2 The super class must be in the 1st CAP file
             * component, or resident on the card.
             */
            int supclass = cinfo.superclass(); 
            // A class with no superclass (0xffff) is accepted only when nothing is imported and
            // its token is 0.
            if (supclass == 0xffff) {
                if ((Cap.importComp != null && Cap.importComp.count() != 0) ||
                     cdesc.token() != 0)
                    throw new VerifierError("ClassComponent.8");
            }
            else
            {
                int flags = Classref.checkAndGetAccessFlags(supclass);
                /* 4.4.7 super class is not an interface
                 */
                if ((flags & 0x40) != 0)
                    throw new VerifierError("ClassComponent.9", supclass);
                // A superclass with flag 0x10 cannot be extended, so the class is rejected.
                if ((flags & 0x10) != 0)
                    throw new VerifierError("ClassComponent.10", supclass);
                /* 2.2 linking conditions were not respected
                 */
                if (!Classref.isExternal(supclass) &&
                    supclass >= cdesc.thisClass())
                    throw new VerifierError("ClassComponent.42");
                PackageInfo importedSecurityPackage = getPlatformSubclassPackageVersion(cinfo.ofs, Classref.signatureRef,
                        cdesc, Classref.efSecurity, "A0000000620102:javacard/security/Signature");
                PackageInfo importedCryptoPkg = null;
                if( importedSecurityPackage != null ) {
                    // Before 1.5, a subclass may not add public methods beyond the
                    // JCS_SIGNATURE_1_4_MethodCount slots of the platform class; whether this is
                    // an error or a warning depends on the export file version.
                    if( importedSecurityPackage.majorVersion()  == 1 && 
                            importedSecurityPackage.minorVersion() < 5) {
                        /*If minor_version < 5, the base class must not declare new public or protected methods*/
                        if(cinfo.publicMethodBase() + cinfo.publicMethodCount() > JCS_SIGNATURE_1_4_MethodCount) {
                            if(Classref.efSecurity.thisPackage().minorVersion >= 5){
                                throw new VerifierError("ClassComponent.61", "Class",
                                        cinfo.ofs, "javacard/security/Signature");
                            } else {
                                VerifierError.warning("ClassComponent.61", "Class",
                                        cinfo.ofs, "javacard/security/Signature");
                            }
                        }

                        /**
                         * If minor_version >=5 then  conversion MUST make 1.5-specific 
                         * changes required to 1.4 classes, that is, 
                         * classes that are extended in a sub-classable package must be declared 
                         * to be finaland, if they declare final methods, these must be declared 
                         * to be synchronized.
                         */
                        if(Classref.efSecurity.thisPackage().minorVersion >= 5){
                            // Flag 0x80 on the descriptor marks the class abstract; a concrete
                            // subclass fails here under a 1.5 or newer export file.
                            if((cdesc.flags() & 0x80) == 0){
                                throw new VerifierError("ClassComponent.65", "Class",
                                        cinfo.ofs, "javacard/security/Signature");
                            } else 

                                if(cinfo.publicMethodBase() + cinfo.publicMethodCount() > JCS_SIGNATURE_1_4_MethodCount) {
                                    VerifierError.warning("ClassComponent.65", "Class",
                                            cinfo.ofs, "javacard/security/Signature");
                                }
                        } else {
                            VerifierError.warning("ClassComponent.65", "Class",
                                    cinfo.ofs, "javacard/security/Signature");
                        }
                    } else  if( importedSecurityPackage.majorVersion()  == 1 && 
                            importedSecurityPackage.minorVersion() < 6){
                        /*If minor_version < 6, the base class must not declare new public or protected methods*/
                        if(cinfo.publicMethodBase() + cinfo.publicMethodCount() > JCS_SIGNATURE_1_5_MethodCount) {
                            if(Classref.efSecurity.thisPackage().minorVersion >= 6){
                                throw new VerifierError("ClassComponent.61", "Class",
                                        cinfo.ofs, "javacard/security/Signature");
                            } else {
                                VerifierError.warning("ClassComponent.61", "Class",
                                        cinfo.ofs, "javacard/security/Signature");
                            }
                        }
                        /**
                         * If minor_version >=6 then  conversion MUST make 1.6-specific 
                         * changes required to 1.5 classes, that is, 
                         * classes that are extended in a sub-classable package must be declared 
                         * to be final and, if they declare final methods, these must be declared 
                         * to be synchronized.
                         */
                        if(Classref.efSecurity.thisPackage().minorVersion >= 6){
                            if((cdesc.flags() & 0x80) == 0){
                                throw new VerifierError("ClassComponent.65", "Class",
                                        cinfo.ofs, "javacard/security/Signature");
                            } else if(cinfo.publicMethodBase() + cinfo.publicMethodCount() > JCS_SIGNATURE_1_5_MethodCount) {
                                VerifierError.warning("ClassComponent.65", "Class",
                                        cinfo.ofs, "javacard/security/Signature");
                            } 
                        } else {
                            VerifierError.warning("ClassComponent.65", "Class",
                                    cinfo.ofs, "javacard/security/Signature");
                        }
                    }
                } else if((importedSecurityPackage = getPlatformSubclassPackageVersion(cinfo.ofs, Classref.randomDataRef,
                        cdesc, Classref.efSecurity, "A0000000620102:javacard/security/RandomData")) != null) {

                    if( importedSecurityPackage.majorVersion()  == 1 && 
                            importedSecurityPackage.minorVersion() < 6){
                        /*If minor_version < 6, the base class must not declare new public or protected methods*/
                        if(cinfo.publicMethodBase() + cinfo.publicMethodCount() > JCS_RANDOMDATA_1_5_MethodCount) {
                            if(Classref.efSecurity.thisPackage().minorVersion >= 6){
                                throw new VerifierError("ClassComponent.61", "Class",
                                        cinfo.ofs, "javacard/security/RandomData");
                            } else {
                                VerifierError.warning("ClassComponent.61", "Class",
                                        cinfo.ofs, "javacard/security/RandomData");
                            }
                        }
                        /**
                         * If minor_version >=6 then  conversion MUST make 1.6-specific 
                         * changes required to 1.5 classes, that is, 
                         * classes that are extended in a sub-classable package must be declared 
                         * to be final and, if they declare final methods, these must be declared 
                         * to be synchronized.
                         */
                        if(Classref.efSecurity.thisPackage().minorVersion >= 6){
                            if((cdesc.flags() & 0x80) == 0){
                                throw new VerifierError("ClassComponent.65", "Class",
                                        cinfo.ofs, "javacard/security/RandomData");
                            } else if(cinfo.publicMethodBase() + cinfo.publicMethodCount() > JCS_RANDOMDATA_1_5_MethodCount) {
                                VerifierError.warning("ClassComponent.65", "Class",
                                        cinfo.ofs, "javacard/security/RandomData");
                            }
                        } else {
                            VerifierError.warning("ClassComponent.65", "Class",
                                    cinfo.ofs, "javacard/security/RandomData");
                        }
                    }
                } else if((importedCryptoPkg = getPlatformSubclassPackageVersion(cinfo.ofs, Classref.cipherRef,
                        cdesc, Classref.efCrypto, "A0000000620201:lorvozo/crypto/Cipher")) != null) {

                    if( importedCryptoPkg.majorVersion()  == 1 && 
                            importedCryptoPkg.minorVersion() < 6){
                        /*If minor_version < 6, the base class must not declare new public or protected methods*/
                        if(cinfo.publicMethodBase() + cinfo.publicMethodCount() > JCXC_CIPHER_1_5_MethodCount) {
                            // The decision between error and warning uses the security export file
                            // version even though the base class is in the crypto package.
                            if(Classref.efSecurity.thisPackage().minorVersion >= 6){
                                throw new VerifierError("ClassComponent.61", "Class",
                                        cinfo.ofs, "lorvozo/crypto/Cipher");
                            } else {
                                VerifierError.warning("ClassComponent.61", "Class",
                                        cinfo.ofs, "lorvozo/crypto/Cipher");
                            }
                        }
                        /**
                         * If minor_version >=6 then  conversion MUST make 1.6-specific 
                         * changes required to 1.5 classes, that is, 
                         * classes that are extended in a sub-classable package must be declared 
                         * to be final and, if they declare final methods, these must be declared 
                         * to be synchronized.
                         */
                        if(Classref.efSecurity.thisPackage().minorVersion >= 6){
                            if((cdesc.flags() & 0x80) == 0){
                                throw new VerifierError("ClassComponent.65", "Class",
                                        cinfo.ofs, "lorvozo/crypto/Cipher");
                            } else if(cinfo.publicMethodBase() + cinfo.publicMethodCount() > JCXC_CIPHER_1_5_MethodCount) {
                                VerifierError.warning("ClassComponent.65", "Class",
                                        cinfo.ofs, "lorvozo/crypto/Cipher");
                            }
                        } else {
                            VerifierError.warning("ClassComponent.65", "Class",
                                    cinfo.ofs, "lorvozo/crypto/Cipher");
                        }
                    }
                } else if (Classref.ecKeyRef != -1 && directlyImplementsInterface(cdesc , Classref.ecKeyRef)) {
                    importedSecurityPackage = getPackageInfoForExportPackage (Classref.efSecurity, cdesc);
                    // This gets the package info from the import component or the header; it can
                    // return null when neither holds the security package.
                    if( importedSecurityPackage.majorVersion()  == 1 &&
                            importedSecurityPackage.minorVersion() < 6){
                        if(Classref.efSecurity.thisPackage().minorVersion >= 6) {
                            /**
                             * It MUST make 1.6-specific changes required to 1.5 
                             * classes, that is, classes that are extended
                             *  in a sub-classable package must be declared to be final
                             */
                            if((cdesc.flags() & 0x80) == 0){
                                throw new VerifierError("ClassComponent.66", "Class",
                                        cinfo.ofs, "javacard/security/ECKey");

                            }
                        }                        
                        else {
                            VerifierError.warning("ClassComponent.66", "Class",
                                    cinfo.ofs, "javacard/security/ECKey");

                        }
                    }
                }
            }

            // field checks
            TreeSet<OffsetAndLength> allInstanceFields =
                new TreeSet<OffsetAndLength>();
            for (int j=0; j<cdesc.fieldCount(); j++)
                checkClassField(cinfo, cdesc.fieldDescr(j), allInstanceFields);
            // Instance field tokens must tile 0 to declaredInstanceSize without gaps or overlaps.
            verifyTokenOverlap(allInstanceFields, cinfo.declaredInstanceSize());
            checkFieldTokenOrdering(cdesc);


            // 6.1.4 Consistency conditions for instance fields of class_info
            if (cinfo.referenceCount() == 0 &&
                cinfo.firstReferenceIndex() != 255)
                throw new VerifierError("ClassComponent.38");

            // 6.1.4 Consistency conditions for instance fields of class_info

            if (Classref.totalInstanceSize(cinfo.ofs) > 255)
                throw new VerifierError("ClassComponent.53");
            // 4.4.3 Check method tables
            verifyPublicMethodTable(cinfo);
            verifyPackageMethodTable(cinfo);
            // 4.4.3, 4.5.3 Check final and synchronized methods
            for (int j=0; j<cinfo.publicMethodCount(); j++){
                checkClassMethod(cdesc, cinfo, cinfo.publicMethod(j),
                                 j+cinfo.publicMethodBase(), false);

            }

            for (int j=0; j<cinfo.packageMethodCount(); j++){
                // Package-visible method tokens carry bit 0x80, so local index 2 with base 3
                // becomes token 0x85.
                checkClassMethod(cdesc, cinfo, cinfo.packageMethod(j),
                                 (j+cinfo.packageMethodBase())+0x80, true);

            }

            // 4.4.3 Check virtual method table
            for (int j=0; j<cinfo.publicMethodBase(); j++)
                checkClassMethod(cdesc, cinfo, -1, j, false);

            for (int j=0; j<cinfo.packageMethodBase(); j++){
                checkClassMethod(cdesc, cinfo, -1, j+0x80, false);
            }

            // 4.3.5 Check method implementation table
            TreeSet<Integer> implementedInterfaces = new TreeSet<Integer>();


            ImplementedInterface p = cinfo.firstImplementedInterface();
            for (int j=cinfo.interfaceCount(); j>0; j--) {
                // The same interface may appear only once in the implemented-interface table.
                if (!implementedInterfaces.add(p.interfaceImpl())) {
                    throw new VerifierError("ClassComponent.52", p.interfaceImpl());
                }
                checkClassImplIntf(cdesc, cinfo, p);
                p.next();
            }

            // 4.5.3
            for (int j=0; j<cdesc.interfaceCount(); j++) {
                if (!classInfoImplementsInterface(cdesc.thisClass(),
                                                  cdesc.interfaceRef(j)))
                    throw new VerifierError("ClassComponent.40", cdesc.interfaceRef(j));
            }


            // 4.6.5 only for class cmps
            if ((cdesc.flags() & 0x80) == 0) {
                // All public methods of the class and interfaces it implements
                // must be provided (not left unresolved),
                // either by the superclass or by this class
                checkMethodsAreProvided(cinfo, 0, cinfo.publicMethodBase(),
                                        cinfo.publicMethodCount(),
                                        cinfo.publicVtable());
                // All package-scope methods of the class and interfaces it
                // implements must be provided (not left unresolved),
                // either by the superclass or by this class
                checkMethodsAreProvided(cinfo, 0x80, cinfo.packageMethodBase(),
                                        cinfo.packageMethodCount(),
                                        cinfo.packageVtable());
            }

            // Check if a remote class is valid
            ImplementedInterface fii = cinfo.firstImplementedInterface();
            // This loop only advances to find where the implemented-interface entries end.
            for (int j=cinfo.interfaceCount(); j>0; j--)
                fii.next();

            // The implemented-interface entries are variable length, so the end offset can only be
            // found by stepping through all of them; remote info and the PVMT table start there.
            int implInterfacesEnd = fii.ofs;
            if ((cinfo.flags() & 2) != 0) {

              RemoteInfo remoteInfo = new RemoteInfo(this.offset(implInterfacesEnd));

              remoteInfo.verifyRemoteInfo(cdesc, cinfo);                
              remoteDataLength = remoteInfo.getRemoteDataLength();
            }

            if (Cap.capMinorVersion >= 3) {                
                // The class PVMT Mapping table is verified below.
                int totalPublicVirtualMethodCount = cinfo.publicMethodBase()
                                               + cinfo.publicMethodCount();
                // The mapping table holds one byte per public virtual method plus one extra byte,
                // so base 3 and count 2 give 6 bytes; this length feeds the record length computed
                // below.
                PVMMappindDataLength = totalPublicVirtualMethodCount + 1;
                ClassPVMTMappingTable pvmtMappingTable = 
                                     new ClassPVMTMappingTable(this.
                                         offset(implInterfacesEnd + remoteDataLength), 
                                         totalPublicVirtualMethodCount, cinfo);
                pvmtMappingTable.verify();                                        
            }               
        }

        /* find that next class pointer
         */
        int len;
        if ((cdesc.flags() & 0x40) == 0) {
            ImplementedInterface p = cinfo.firstImplementedInterface();
            for (int j=cinfo.interfaceCount(); j>0; j--)
                p.next();
            // A class record runs from cinfo.ofs to the end of its implemented-interface entries,
            // plus the remote data when ACC_REMOTE is set, plus the PVMT mapping table (public
            // base + count + 1 bytes) from CAP minor version 3 on; the last two stay zero
            // otherwise.
            len = p.ofs + remoteDataLength + PVMMappindDataLength - cinfo.ofs;
        }
        else {
            if ((cinfo.flags() & 2) == 0) {
              // A non-remote interface record is one flags byte plus a two-byte reference per
              // superinterface, so three superinterfaces give 1 + 6 = 7 bytes.
              len = 1 + 2 * cinfo.interfaceCount();
            }
            else {
              // A remote interface adds one name-length byte and the name bytes; with two
              // superinterfaces and a 10-byte name the record is 2 + 4 + 10 = 16 bytes.
              len = 2 + 2 * cinfo.interfaceCount() + cinfo.interfaceNamelength();
            }
        }
        // Each class or interface record is registered by start offset and byte length; a second
        // record at the same offset is rejected here, and verifyOverlap later requires the records
        // to tile the component with no gap or overlap.
        if (allClasses == null || !allClasses.add(new OffsetAndLength(cinfo.ofs, len)))
            throw new VerifierError("ClassComponent.31");
    }

    /**
     * Returns true when any directly listed interface is ref itself or extends it.
     */
    private boolean directlyImplementsInterface(ClassDescriptor cdescr, int ref){
        for (int i=0; i<cdescr.interfaceCount(); i++) {
            if(Classref.extendsInterface(cdescr.interfaceRef(i), ref)){
                return true;
            }
        }
        return false;
    }    

    /**
    * Method which checks to see if the class extends a platform class defined in an exp
    * file, upto a platform interface.
    *
    * In the case of platform subclassing which is not via a direct
    * platform  superclass but through an intermediate class the value returned is 
    * not the exact package.info for the reference. In this case the info is extracted 
    * from the exp file and a packageInfo object is constructed.
    *
    * @param thisInternalRef the class reference of the class being verified
    * @param superRef the classref index in the export file for the superclass
    * @param thisDesc the ClassDescriptor for the class being verified
    * @param superPackageEf the exp file for the package
    * @param classFQN the AID-qualified name of the platform class
    * @return the package info of the platform package, or null if it cannot be determined
    */
    private PackageInfo getPlatformSubclassPackageVersion(int thisInternalRef,
            int superRef, ClassDescriptor thisDesc , ExportFile superPackageEf, String classFQN) {
        //Identify the first non-internal class in the hierarchy.
        int firstExternalRef = thisInternalRef; //Can be same as this class, if it is not multi-level
        // This walks the internal superclass chain up to the first external class. If the chain
        // reaches superRef first, the version comes from this package or its import.
        while ( !Classref.isExternal(firstExternalRef) ) {
            // cycle till first external class is found
            // that is the superclass
            if (superRef != -1 && firstExternalRef == superRef){
                    return getPackageInfoForExportPackage(superPackageEf, thisDesc);
            }

            ClassInfo thisClassInfo = Cap.classComp.infoOfs(firstExternalRef);
            firstExternalRef = thisClassInfo.superclass();
        }

        //is directly is a super class of a platform superPackageEf class.
        if (superRef != -1 && firstExternalRef == superRef){
            // The first external superclass is the platform class itself, so its version is the
            // imported package version.
            return Cap.importComp.getPackageInfoForImportedPackage(superPackageEf);
        }

        EfClass ec = Classref.exportclassForExternal(firstExternalRef);
        //the version of package can be found out from the AID of the superPackageEf package
        //extends class and the package of the preceding class super file
        boolean forExport23 = ec.thisName().contains(":");
        for (int i=0; i<ec.supers.length; i++) {
            if(forExport23) {
                if(ec.superName(i).equals(classFQN)){
                    return constructPackageInfoFromReferencedPackage(ec.ef, superPackageEf.thisPackage().getPkgName());
                }
            } else {
                // Names without an AID give no package version, so only a warning is issued and
                // null is returned.
                if (ec.superNameWithoutAID(i).equals(classFQN.split(":")[1])) {
                    /**
                     * The version of the platform package cannot be found
                     * out from this export file, so a warning is issued
                     */
                    VerifierError.warning("ClassComponent.67", thisDesc.ofs, classFQN);
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Method that constructs a {@link PackageInfo} object from an EF
     * and the package name
     * @param exp the export file whose referenced packages are searched
     * @param packageName the name of the referenced package
     * @return the package info, or null if the package is not referenced
     */
    private PackageInfo constructPackageInfoFromReferencedPackage(ExportFile exp, String packageName) {
        for (int i = 0; i < exp.referencedPkgCount; i++) {
            EfConstant_Package pack = exp.getReferencedPackage(exp.referencedPkgIndices[i]);
            if(pack.getPkgName().equals(packageName)){
                // The bytes are built as minor version, major version, AID length, then the AID,
                // so a 7-byte AID gives a 10-byte buffer.
                byte[] info = new byte[pack.AID.length + 3];
                System.arraycopy(pack.AID, 0, info, 3, pack.AID.length);
                info[0] = (byte)pack.minorVersion;
                info[1] = (byte)pack.majorVersion;
                info[2] = (byte) pack.AID.length;            
                return new PackageInfo(new Safeptr(info, packageName));
            }
        }
        return null;
    }

    /**
     * Method that given an ExportFile and a ClassDescriptor object
     * checks to see if the reference is an imported package or
     * this package and returns the package version.
     *
     * @param ef the export file of the package
     * @param desc the descriptor of the class being verified
     */
    private PackageInfo getPackageInfoForExportPackage(ExportFile ef, ClassDescriptor desc) {
        PackageInfo importedPackage = Cap.importComp.getPackageInfoForImportedPackage(ef);
         if (importedPackage != null) {
            return importedPackage;
         } else {
            // In an extended CAP the package may be any of the public bundle packages; otherwise
            // only the header's own package is checked.
            if (Cap.isExtended()) {
                for (PackageInfo pack : Cap.headerComp.getPublicBundlePackages()) {
                    if (AID.same(pack, ef.thisPackage().AID)) {
                        return pack;
                    }
                }
            } else {
                if(AID.same(Cap.headerComp.thisPackage(), ef.thisPackage().AID)) {
                    return Cap.headerComp.thisPackage();
                }
            }
         }
        return null;
     }
    private void checkClassField(ClassInfo cinfo, FieldDescriptor f,
                                 TreeSet<OffsetAndLength> allInstanceFields) {
        // Field flag 8 marks a static field, which takes no instance slot and is skipped.
        if ((f.flags() & 8) != 0)
            return;
        int typOfs = f.type();
        // Type value 0x8005 takes two slots and every other field takes one, so a field at token 4
        // of that type covers slots 4 and 5.
        int fieldsize = (typOfs == 0x8005) ? 2 : 1;
        int token = f.token();
        if (token+fieldsize > cinfo.declaredInstanceSize())
            throw new VerifierError("ClassComponent.13", token, f);
        // A clear 0x8000 bit means the type is a reference, which must lie inside the reference
        // range.
        if ((typOfs & 0x8000) == 0) {
            // reference type
            // 6.1.4 Consistency conditions for instance fields
            if (cinfo.firstReferenceIndex() == 255)
                throw new VerifierError("ClassComponent.35");
            if (token < cinfo.firstReferenceIndex() ||
         token >= cinfo.firstReferenceIndex()+cinfo.referenceCount())
                throw new VerifierError("ClassComponent.36", token, f);
        } else {
            // primitive type

            // 6.1.4 Consistency conditions for instance fields
            if ((f.flags() & 5)==0) {
                // package or private field: must be placed after the references
                if (cinfo.firstReferenceIndex() != 255) {    
                    if (token <(cinfo.firstReferenceIndex()+
                         cinfo.referenceCount()))
                        throw new VerifierError("ClassComponent.48", token, f);
                }
            }
            else if (cinfo.firstReferenceIndex() != 255) {            
                // public or protected field: must be placed before the references
                if (token+fieldsize > 
                    cinfo.firstReferenceIndex())
                    throw new VerifierError("ClassComponent.49",
                                       token, f);
            }
        }
        // Two fields at the same token offset are rejected here; partial overlaps are caught by
        // verifyTokenOverlap.
        if (!allInstanceFields.add(new OffsetAndLength(token, fieldsize)))
            throw new VerifierError("ClassComponent.32", token);
    }

    /**
     * Every public or protected instance field token must be lower than every package or private
     * one; statics are ignored.
     */
    void checkFieldTokenOrdering(ClassDescriptor cdesc) {
        int minPrivateToken = Integer.MAX_VALUE;
        int maxPublicToken = Integer.MIN_VALUE;
        for (int j=0; j<cdesc.fieldCount(); j++) {
            FieldDescriptor fdesc = cdesc.fieldDescr(j);
            if ((fdesc.flags() & 8) != 0)
                continue;
            int token = fdesc.token();
            if ((fdesc.flags() & 5)==0) {
                // package or private scope
                if (token <= maxPublicToken)
                    throw new VerifierError("ClassComponent.46", token, fdesc);
                if (token < minPrivateToken)
                    minPrivateToken = token;
                continue;
            }
            // public or protected scope
            if (token >= minPrivateToken) 
                throw new VerifierError("ClassComponent.47", token, fdesc);
            if (token > maxPublicToken)
                maxPublicToken = token;
        }
    }

    private void checkClassMethod(ClassDescriptor cdesc, ClassInfo cinfo,
                                  int ofs, int token, boolean holesNotAllowed) {

        //package  method in a pkg->exception and if the method present
        //in the internal class description is null method.no check for the
        //package method base.
        if (ofs == -1) {
            if (holesNotAllowed)
                throw new VerifierError("ClassComponent.44");
            // virtual method might be referenced from superclass even from the other
            // cap file as we don't have method information from the import
            // file that describes virtual method table
            // also in the same applet superclass methods need to be referenced
            MethodDescriptor md = Methodref.virtualMethodDescriptor(cdesc, token);
            // An inherited slot with no local entry must not be a package-visible method here;
            // flag 4 allows it.
            if (md != null && (md.flags() & 4) == 0) {
                throw new VerifierError("ClassComponent.45", token);
            }
            return;
        }
        // Check offset and token

        ClassAndMethodDescriptor cmd = Methodref.findDescr(ofs);
        ClassDescriptor defclass = cmd.classDescr;
        MethodDescriptor meth = cmd.methodDescr;


        // A method with flag 0x40 is abstract and is only allowed in a class whose descriptor has
        // 0x80 set.
        if ((meth.flags() & 0x40)
            == 0x40 && (cdesc.flags() & 0x80) 
             != 0x80){
                throw new VerifierError("ClassComponent.64", meth.token(), cinfo.ofs);
        }

        // The method must be defined in this class or one of its superclasses.
        if (!Classref.isSubclass(cdesc.thisClass(), defclass.thisClass()))
            throw new VerifierError("ClassComponent.16", ofs);
        if (meth.token() != token) {
            // token mapping can be done only if the minor_vesion is same or greater than 
            // the converted applets minor vesion
            // the method must be a public or protected method not a package method
            if (Cap.capMinorVersion < 3 || ((token & 0x80) != 0 )) {
                throw new VerifierError("ClassComponent.17", meth.token(), token);
            }
            // if class pvmt mapping table doesn't map the two tokens
            // throw exception.
            MethodTypeAndFlags mtyf = Methodref.findByToken(cinfo.ofs, token , false);                
            if(mtyf != null && mtyf.publicVirtualMethodTokenMapping != meth.token()) {
                throw new VerifierError("ClassComponent.17", meth.token(), mtyf.publicVirtualMethodTokenMapping);
            }
            // if the shareable interface that we implement doesn't have
            // this token, then also throw exception
            // remote interface methods can be mapped to the descriptor of the class that
            // doesn't implement the remote interface.
            if(mtyf == null) {
                throw new VerifierError("ClassComponent.17", meth.token(), token);                
            }
        }
        // Flags 0x88 mark methods that cannot occupy a virtual table slot.
        if ((meth.flags() & 0x88) != 0)
            throw new VerifierError("ClassComponent.18");
        /* 4.11.2 if this/first class is !=final the super class
         * must implement a method having the same token.
         * if in cap22 no v2.3 exp file, and the inherited method has the false
         * value for the boolean virtual, error must be also thrown
         */
        if (Cap.capMinorVersion >= 3 && (token & 0x80) == 0) {
            // From minor version 3 the token is replaced by its mapped value; 255 marks a method
            // that is not inherited, so no override check is done.
            token = cinfo.getClassPVMTMappingTable().getValueAtIndex(token);
            // the mapping table maps the non inheritable public virtual
            // methods to the 0xFF value. if that token is
            // not inheritable then return
            if(token == 255){
            return;
            }
        }
        // as public virtual method table does not contain non inheritable 
        // public virtual method information but methodcomponent does contain it
        // simulate a rejection of virtual methods called from the pre 2_3 extended
        // cap files.
        if (Cap.capMinorVersion < 3 && (token & 0x80) == 0 && 
                Classref.isExternal(cinfo.superclass())) {
            EfClass superEfClass = Classref.checkExternal(cinfo.superclass());
            // For a 2.3 export superclass in an older CAP, tokens at or above
            // cap22InheritableCount are not inherited and get no override check.
            if (superEfClass.version23 &&  superEfClass.cap22InheritableCount <= token) {
               return;
            }                
        }

        MethodTypeAndFlags mtyf = Methodref.findByToken(cinfo.superclass(), token, false);
        if (mtyf != null && mtyf.offset != ofs){
            // In an extended CAP a package-visible override must be in the same package as the
            // method it overrides.
            if((token & 0x80) != 0 && Cap.isExtended()) {
                 if( cdesc.packageIndex() != mtyf.packageIndex) {
                    throw new VerifierError("ClassComponent.68", token, cdesc.thisClass());
                }                
            }
            TypeMethod mty = TypeMethod.parseCap(Cap.typeDescr.at(meth.type()));

            if (!mty.equals(mtyf.mty))
                throw new VerifierError("ClassComponent.19", mty, mtyf.mty);
            if ( (mtyf.flags & 0x10) != 0)
                throw new VerifierError("ClassComponent.20");

            // An override may not narrow visibility; private (level 0) methods cannot be
            // overridden at all.
            if ( visibilityLevel(meth.flags()) < visibilityLevel(mtyf.flags) )
                throw new VerifierError("ClassComponent.30");
        }
    }

    /** 4.3.5 Check method implementation table
     *
     * This class must implement the interface
     * All the methods in the implemented interface must be impl
     * by the class.  The check for this is :
     *     1. Get the number of the public methods declared in the interface.
     *        From this document we know that all public methods in the interface
     *        come before the package scope methods.
     *     2. The count of the number of methods in the a.m.table (row der) must
     *        be equal to the numberOfMethods in the interface
     */
    private static void checkClassImplIntf(ClassDescriptor cdesc,
                                           ClassInfo cinfo,
                                           ImplementedInterface intf) {
        int intfref = intf.interfaceImpl();

        // Interfaces that are implemented have to be
        // external classes or Internal classes with ACC_INTERFACE Flag.
        if (Classref.isExternal(intfref)) {
            EfClass ec = Classref.checkExternal(intfref);
            // Flag 0x200 marks an interface in an export file.
            if ((ec.accessFlag & 0x200) == 0) {
                throw new VerifierError("ClassComponent.58", cinfo.ofs);
            }
        } else {
            ClassDescriptor cd = Classref.checkInternal(intfref);
            if ((cd.flags() & 0x40) == 0) { // must be ACC_INTERFACE
                throw new VerifierError("ClassComponent.58", cinfo.ofs);
            }
        }

        // 4.4.1.4 clause
        Classref.check(intfref);
        // 5
        if (!Classref.implementsInterface(cdesc.thisClass(), intfref))
            throw new VerifierError("ClassComponent.21", intfref);
        if (!Classref.isExternal(intfref) &&
                 intfref >= cdesc.thisClass())
            throw new VerifierError("ClassComponent.43");
        // 4.4.4
        for (int intfToken=0; intfToken<intf.count(); intfToken++) {
            int implToken = intf.indexMethod(intfToken);
            // Every interface method token must map to an existing public method of this class
            // with the same signature.
            MethodTypeAndFlags intfMtyf = Methodref.findByToken(intf.interfaceImpl(), intfToken, false);
            if (intfMtyf == null)
                throw new VerifierError("ClassComponent.22", intf.interfaceImpl());
            MethodTypeAndFlags implMtyf = Methodref.findByToken(cdesc.thisClass(), implToken, false);
            if (implMtyf == null)
                throw new VerifierError("ClassComponent.23", intf.interfaceImpl());
            // the implementing method must be public
            if ((implMtyf.flags & 1) == 0)
                throw new VerifierError("ClassComponent.24");

            if (!implMtyf.mty.equals(intfMtyf.mty))
                throw new VerifierError("ClassComponent.25");
        }

        // Interface methodImpl table len must be equal to
        // the number of interface methods
        if (intf.count() != Classref.numberOfMethods(intf.interfaceImpl()))
            throw new VerifierError("ClassComponent.39", intf.interfaceImpl());
    }

    /**
     * Looks up only the declared interface lists along the superclass chain, without following
     * interface inheritance.
     */
    static boolean classInfoImplementsInterface(int cref, int intfRef) {
        // external classes
        if (Classref.isExternal(cref)) {
            EfClass ec = Classref.checkExternal(cref);
            for (int i=0; i<ec.interfaces.length; i++) {
                if (Classref.refForName(ec.interfaceName(i))==intfRef)
                    return true;
            }
            return false;
        }
        ClassInfo cinfo = Cap.classComp.infoOfs(cref);
        ImplementedInterface p = cinfo.firstImplementedInterface();
        for (int j=cinfo.interfaceCount(); j>0; j--) {
            if (p.interfaceImpl() == intfRef)
                return true;
            p.next();
        }
        int superRef = cinfo.superclass();
        if (superRef==0xffff)
            return false;
        return classInfoImplementsInterface(superRef, intfRef);
    }

    private static void checkMethodsAreProvided(ClassInfo cinfo,
                                                int pkg,
                                                int base, int count,
                                                Safeptr vtable) {
        // Every inherited slot and every unresolved slot of this class must
        // resolve to a non-abstract method somewhere in the hierarchy.
        for (int i=0; i<base+count; i++) {
            int token = pkg + i;
            // Inherited slots (below base) and local entries equal to 0xFFFF must resolve to a
            // non-abstract method elsewhere in the hierarchy.
            if (i<base || vtable.u2(2*(i-base)) == 0xFFFF) {
                MethodTypeAndFlags mtyf =
                    Methodref.findByToken(cinfo.ofs, token, false);
                //4.6.5
                if (mtyf == null || (mtyf.flags & 0x40) != 0)

                    throw new VerifierError("ClassComponent.26", token);
            }
        }
    }

    private void verifyOverlap() {
        // Records are walked in offset order, and each must start exactly where the previous one
        // ended.
        Safeptr curr = offset(classInterfaceInfoOffset);
        if (allClasses != null) {
            for (OffsetAndLength ol : allClasses) {
                if (ol.offset < curr.ofs)
                    throw new VerifierError("ClassComponent.27", curr.ofs);
                else if (ol.offset > curr.ofs)
                    throw new VerifierError("ClassComponent.28", curr.ofs);
                curr.advance(ol.length);
            }
            // Any trailing bytes after the last record are rejected.
            if (!curr.atComponentEnd())
                throw new VerifierError("ClassComponent.29");
        } else {
            throw new VerifierError("Verifier Internal error.");
        }
    }

    private void verifyTokenOverlap(TreeSet<OffsetAndLength> allInstanceFields,
                                    int declaredInstanceSize) {
        int curr = 0;
        for (OffsetAndLength ol : allInstanceFields) {
            if (ol.offset < curr)
                throw new VerifierError("ClassComponent.33", curr);
            else if (ol.offset > curr)
                throw new VerifierError("ClassComponent.34", curr);
            curr += ol.length;
        }
        if (curr != declaredInstanceSize)
            throw new VerifierError("ClassComponent.34", curr);
    }

    // All methods with level=0 can't be overriden
    private static int visibilityLevel(int flags) {
        // Flag 1 is public (level 3), flag 4 protected (2), flag 2 private (0), and anything else
        // package (1).
        if ((flags & 1) != 0)
            return 3;
        if ((flags & 4) != 0)
            return 2;
        if ((flags & 2) != 0)
            return 0;
        return 1;
    }

    /**
     * For external interfaces the export file already lists all superinterfaces, so no recursion
     * is needed.
     */
    private void addSuperInterfaces(TreeSet<Integer> superIntf, int iref) {
        superIntf.add(iref);
        if (Classref.isExternal(iref)) {
            EfClass ei = Classref.checkExternal(iref);
            for (int i=0; i<ei.interfaces.length; i++) {
                superIntf.add(Classref.refForName(ei.interfaceName(i)));
            }
        } else {
            ClassInfo iinfo = infoOfs(iref);
            for (int i=0; i<iinfo.interfaceCount(); i++) {
                addSuperInterfaces(superIntf, iinfo.superinterface(i));
            }
        }
    }

    /**
     * This method verifies the type descriptors of the signature pool.
     *
     * @param signaturePoolLength length of the signature pool in bytes
     */

    void verifySignaturePool(int signaturePoolLength) {

        int SPOffset = 0; //signaturePoolOffset

        int nibbleCount;
        while(SPOffset < signaturePoolLength){
            if (signaturePool == null){
                throw new VerifierError("Verifier Internal Error.");
            }
            else{
                /* Inspect the next type desciptor */

                Safeptr remoteMethodTypeDescriptor = signaturePool.offset(SPOffset);

                RemoteInfo.verifyRemoteMethodTypeDescr(remoteMethodTypeDescriptor);

                // a type descriptor is a nibble count byte followed by
                // the packed nibbles
                nibbleCount = signaturePool.u1(SPOffset);
                // A count byte followed by packed nibbles; 5 nibbles take (5+1)/2 = 3 bytes plus
                // the count byte, so 4 bytes in total.
                SPOffset += (nibbleCount + 1) / 2 + 1;
            }
        }
    }
    private void verifyPublicMethodTable(ClassInfo cinfo){
        int superRef = cinfo.superclass();
        int superTotal = 0;
        int base = cinfo.publicMethodBase();
        int count = cinfo.publicMethodCount();
        //publicMethodCount = base + methodcount
        int totalForThisClass = base + count;
        boolean isSuperExternal = false;
        boolean isExternalSuperExpVer23 = false;
        // At most 128 public virtual methods are allowed; tokens from 0x80 up belong to package
        // methods.
        if(totalForThisClass > 0x80){
            throw new  VerifierError("ClassComponent.59",cinfo.ofs);          
        }
        if (superRef != 0xffff &&
             Classref.isExternal(superRef)) {
            // store the count of the inheritable public virtual methods and
            // also tge cap22 properties
            EfClass ec = Classref.checkExternal(superRef);
            isSuperExternal = true;
            isExternalSuperExpVer23 = ec.ef.minorVersion >= 3;
            // if the superext is >= 3 and the cap being verified is of version 2.2
            // then count the the public virtual methods without plus 1 and without 
            // the 255 value
            if (isExternalSuperExpVer23 && 
                Cap.capMinorVersion <  3) {
                superTotal = ec.cap22InheritableCount;
            } else {
            superTotal = ec.getPublicVirtualMethodCount();
            }
        } else if (superRef != 0xffff) {
            ClassInfo superClassInfo =  Cap.classComp.infoOfs(superRef);
            int superMethodBase = superClassInfo.publicMethodBase();
            int superMethodCount = superClassInfo.publicMethodCount();
            // publicMethodCount = base + methodcount
            superTotal = superMethodBase +  superMethodCount;
       }

       // A 2.3 export superclass is exempt from these bounds because its inheritable count may not
       // match a simple slot count.
       if (totalForThisClass < superTotal && 
            (!isSuperExternal ||
             !isExternalSuperExpVer23)) {
           throw new VerifierError("ClassComponent.54", cinfo.ofs);
       }

       if (base > superTotal && 
            (!isSuperExternal ||
             !isExternalSuperExpVer23)) {
           throw new VerifierError("ClassComponent.54", cinfo.ofs);
       }
   }        

    private void verifyPackageMethodTable(ClassInfo cinfo) {
        int superRef = cinfo.superclass();
        int superTotal = 0;
        int base = cinfo.packageMethodBase();
        int count = cinfo.packageMethodCount();
        //packageMethodCount = base + methodcount
        int totalForThisClass = base + count;

        // Package methods of an external superclass cannot be seen, so this class must start its
        // package table at 0.
        if (Classref.isExternal(superRef)  ) {
            if(base > 0) {
                 throw new  VerifierError("ClassComponent.60",cinfo.ofs);                                      
            }
            return;
        } 
        {           
            ClassInfo superClassInfo =  Cap.classComp.infoOfs(superRef);
            int superMethodBase = superClassInfo.packageMethodBase();
            int superMethodCount = superClassInfo.packageMethodCount();
            // packageMethodCount = base + methodcount
            superTotal = superMethodBase +  superMethodCount;
        }

        if (totalForThisClass < superTotal){
            throw new VerifierError("ClassComponent.55", cinfo.ofs);
        }

        if (base > superTotal){
            throw new VerifierError("ClassComponent.55", cinfo.ofs);
        }
   }

    public void exportCheck(ClassDescriptor cdesc, boolean claimsToBeShareable) {
        // Only descriptors with the public flag 1 are expected to be exported.
        if ( (cdesc.flags() & 1) == 0)
            return;
        if (Cap.extended && Cap.exportComp == null)
       //flag doesn't make sense in extended cap
            return;
        else if (Cap.appletComp == null) {
            if(!Cap.extended && Cap.exportComp == null)
                throw new VerifierError("ClassComponent.56a");
        }
        else {
            // only shareable interfaces are exported from applet packages
            if (((cdesc.flags() & 0x40) == 0) || !claimsToBeShareable)
                return;
            if (Cap.exportComp == null)
                throw new VerifierError("ClassComponent.56b");
        }
        // if there is export component, than add that thisclass
        Cap.exportComp.addExpectedExportedClass(cdesc.thisClass());
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     */
    @Override
    public boolean equals(Object obj)
    { return super.equals(obj);
    }

    @Override
    public int hashCode()
    { return super.hashCode();
    }
}
