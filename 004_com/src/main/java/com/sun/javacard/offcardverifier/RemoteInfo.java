/*
 * Reads and checks the remote data of one class in a CAP file, laid out as in the class comment,
 * at the position a Safeptr gives. The hash code and the class name have variable lengths, so the
 * offset of each later field is worked out from the earlier counts and lengths and cached in
 * fields on first use. verifyRemoteInfo runs the checks: first the remote method table against a
 * master list of tokens built from superclasses and remote interfaces, then the class name, then
 * the listed remote interfaces. Failures throw VerifierError, and class and export data come from
 * the shared Cap state.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfMethod;
import com.sun.javacard.offcardverifier.exportfile.EfNames;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.util.Vector;

/** 
 * This class represents the remote info of a class,
 * read at the location that a Safeptr points to.
 * 
 * <code>
 *-   u1 remote_method_count;
 *-   remote_method_info remote_methods[remote_method_count]; (5 bytes each)
 *-   u1 hash_code_length;
 *-   u1 hash_code[hash_code_length]; 
 *-   u1 remote_class_name_length;
 *-   u1 remote_class_name[remote_class_name_length]; 
 *-   u1 remote_interface_count;
 *-   u2 remote_interfaces[remote_interface_count]; 
 *</code>
 */
class RemoteInfo extends Safeptr {

    /**
     * Starts at the same position as sp, so offset 0 is the remote_method_count byte.
     */
    RemoteInfo(Safeptr sp) {
	super(sp);
    }

    /** Cached offsets and lengths, -1 until computed. */

    int hashCollisionStringLength = -1;
    int nameOffset = -1;
    int HCSOffset = -1;
    /**
     * Offset of the remote_interface_count byte, filled by getIRIO.
     */
    int irio = -1;

    int getRemoteMethodCount(){
	return u1(0);
    }

    Safeptr getRemoteMethodInfo(int index){
	// Each remote_method_info entry is 5 bytes and they follow the count byte, so entry 2 starts
	// at 1 + 5*2 = 11.
	return offset( 1 + 5 * index );
    }

    int getHCSOffset(){
	if(HCSOffset == -1){
	    // With 3 remote methods the hash_code_length byte is at 1 + 15 = 16.
	    HCSOffset =  1 + 5 *  getRemoteMethodCount();
	}
	return HCSOffset;
    }

    int getHCSLength(){
	if(hashCollisionStringLength == -1){
	    hashCollisionStringLength = u1( getHCSOffset() );
	}
	return hashCollisionStringLength;
    }

    int getClassNameOffset(){
	if(nameOffset == -1){
	    // Skips the length byte and the hash bytes: with HCSOffset 16 and hash length 8, the name
	    // length byte is at 25.
	    nameOffset =  1 + getHCSOffset() + getHCSLength();
	}
	return nameOffset;
    }

    int getClassNameLength(){
	return u1(getClassNameOffset());
    }

    Safeptr getName(int offset){
	return offset(offset);
    }

    int getIRIO(){
	if( irio == -1 ){
	    // Skips the name length byte and the name bytes: with name offset 25 and a 10-byte name,
	    // the interface count is at 36.
	    irio = getClassNameOffset() +
		getClassNameLength() + 1;
	}
	return irio;
    }

    int getRemoteInterfaceCount(){
	return u1( getIRIO() );
    }

    /**
     * Scans the u2 class references that follow the count byte and returns the position j of the
     * first one equal to token, or -1 when none matches.
     */
    int findImplementedRemoteInterface(int token) {
	int remoteInterfaceCount = getRemoteInterfaceCount();
	int remoteInterfaceOffset = getIRIO()+1;
	for (int j=0;j<remoteInterfaceCount;j++) {	    
	    int implemented_interface = u2(remoteInterfaceOffset+(j*2));
	    if (implemented_interface == token)
		return j;
	}
	return -1;
    }

    int getRemoteDataLength(){
	// Sums the four sections, each with its count or length byte: 2 methods, an 8-byte hash, a
	// 10-byte name and 1 interface give 11 + 9 + 11 + 3 = 34.
	int length = 0;
	length += 1 + 5 *
	    getRemoteMethodCount();
	length += ( 1 + getHCSLength() );
	length += ( 1 + getClassNameLength() );
	length += ( 1 + 2 * getRemoteInterfaceCount() );
	return length;
    }

    /**
     * This method verifies the RemoteMethodInfo struct.
     *
     * @param cd  the current class descriptor.
     * @param containingClass  the class info of the current class.
     */
    void verifyRemoteInfo(ClassDescriptor cd,ClassInfo containingClass){
	ImportComponent.findExportByAidAndVersion(Cap.headerComp.thisPackage());

	if( getHCSLength() > 0 ){
	    Safeptr sp = offset(getHCSOffset() + 1);
	    byte[] data = new byte[getHCSLength()];
	    for(int i=0; i<getHCSLength(); i++){
		data[i] = (byte)sp.u1(i);
	    }
	    String hcs = new String(data);
	}

	// verifyClassName records the name in a shared list, so running these checks twice for one
	// class reports the name as a duplicate.
	verifyRemoteMethodInfo(containingClass);

	verifyClassName(containingClass);

	verifyRemoteInterfacesForClass(cd);
    }

    /** Find a class by name in the imported packages.
     */
    EfClass findClassByName(String n) {
	// Returns the first match in import order, so a name present in several imported packages
	// resolves to the earliest of them.
	for (int i=0;i< Cap.importComp.importedPackages.size(); i++) {
	    EfClass ec =  Cap.importComp.importedPackages.get(i)
		.findClassByName(n);
	    if (ec != null) {
		return ec;
	    }
	}
	return null;
    }

    boolean isExternalMethodRemote(EfClass ec,EfMethod em) {
	// Only interfaces found in the imported packages are considered. The first one that declares a
	// method with em's name and signature decides the result by its 0x1000 access flag.
	Vector interfaces = new Vector();
	for (int i=0;i<ec.interfaces.length;i++) {
	    EfClass eicl = findClassByName(ec.interfaceName(i));
	    if (eicl != null) {
		interfaces.add(eicl);
	    }
	}
	
	for (int i=0;i<interfaces.size();i++) {
	    EfClass efc = (EfClass) interfaces.elementAt(i);
	    for (EfMethod emi : efc.methods) {
		if (emi.name().equals(em.name()) &&
		    emi.sig().equals(em.sig())) {
		    if ((efc.accessFlag & 0x1000) != 0) {
			return true;
		    } else {
			return false;
		    }
		}
	    }
	}
	
	return false;
    }

    void getMethodsFromExternalSuper(int superClassref,Vector<Integer> methodTokens) {
	// Adds the token of each method of the external superclass that isExternalMethodRemote judges
	// remote.
	int superClassPackageToken = Classref.packageToken(superClassref);
	ExportFile superExport
	    = Cap.importComp.exportfileForPackageToken(superClassPackageToken);
	EfClass ec = Classref.checkExternal(superClassref);
	for (EfMethod em : ec.methods) {
	    if (isExternalMethodRemote(ec,em)) {
		methodTokens.add(new Integer(em.token));
	    }
	}
    }

    /* Collect the tokens of the remote methods the class must list:
       those inherited from its superclasses and those of the
       remote interfaces it implements.
    */
    Vector<Integer> makeMasterRemoteMethodList(ClassInfo ci) {
	Vector<Integer> methodRefs = new Vector<Integer>();
	int superclassRef = ci.superclass();
	// 0xFFFF marks the top of the hierarchy. An internal super recurses, which covers the rest of its chain; the
	// first external super ends the walk, since its export file covers the rest.
	while (superclassRef != 0xFFFF) {
	    if (Classref.isExternal(superclassRef)) {
		getMethodsFromExternalSuper(superclassRef,methodRefs);
		break;
	    } else {
		ClassInfo superCap = Cap.classComp.infoOfs(superclassRef);
		methodRefs.addAll(makeMasterRemoteMethodList(superCap));
		break;
	    }
	}
	// An implemented interface counts as remote with class flag 2 if internal, or export access
	// flag 0x1000 if external. Its method tokens are added only when absent, so a token already
	// taken from the superclass appears once.
	ImplementedInterface ii = ci.firstImplementedInterface();
	for (int i=0; i<ci.interfaceCount(); i++) {
	    boolean remote = false;
	    int interfaceRef = ii.interfaceImpl();
	    if (!Classref.isExternal(interfaceRef)) {
		if ((Cap.classComp.infoOfs(ii.interfaceImpl()).flags() & 2) > 0) {
		    remote = true;
		}
	    } else if (((Classref.checkExternal(ii.interfaceImpl()).accessFlag & 0x1000) > 0)) {
		remote = true;
	    }
	    if (remote) {
		// check if interface is =Remote or an
		// interface which appears in RemoteMethodInfo table.
		
		if (interfaceRef != Classref.Remote &&
		    findImplementedRemoteInterface(interfaceRef)<0) {
		    throw new VerifierError("RemoteInfoError.42");
		}
		for (int j = 0; j < ii.count(); j++) {
		    int methodToken = ii.indexMethod(j);
		    int loc = findMethodWithToken(methodRefs,methodToken);
		    if (loc < 0) {
			methodRefs.add(new Integer(methodToken));
		    }
		}
	    }
	    // Steps to the next entry for every interface, remote or not, keeping ii in step with i.
	    ii.next();
	}

	return methodRefs;
    }

    /**
     * Return index in list of methodRefs with token,
     * -1 if not found.
     */
    int findMethodWithToken(Vector<Integer> methodRefs,int token) {
	for (int i=0;i<methodRefs.size();i++) {
	    Integer methodRef_o = methodRefs.elementAt(i);
	    int methodRef = methodRef_o.intValue();
	    if (methodRef == token) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * This method verifies each remote method declared in a class
     * matches a remote interface declared, and any external remote
     * methods match what's on the master list.
     */
    void verifyRemoteMethodInfo(ClassInfo ci){
	// Each declared remote method below removes its token from this list. A table entry whose
	// token is not, or no longer, in the list fails with error 43, and tokens left over at the end
	// fail with error 44.
	Vector extremelyLargeMethodList = makeMasterRemoteMethodList(ci);

	int nameIndex = 0;
	int count = getRemoteMethodCount();
	if(count > 128 || count < 0){
	    throw new VerifierError("RemoteInfoError.12");
	}
	Vector remote_name_index = new Vector(count);
	for(short i=0; i<count; i++){
	    Safeptr sp = getRemoteMethodInfo(i);
	    Integer index = new Integer(sp.u2(0));
	    // Name indices must not decrease and must be distinct, so entries 3, 7, 9 pass, 7, 3 fails
	    // the order check and 3, 7, 7 fails the duplicate check.
	    if( nameIndex > index.intValue() ){
		throw new VerifierError("RemoteInfoError.15");
	    }
	    nameIndex = index.intValue();
	    if( remote_name_index.indexOf(index) != -1 ){
		throw new VerifierError("RemoteInfoError.13");
	    }
	    remote_name_index.add(index);
	    int type_index = sp.u2(2);
	    // type_index is an offset into the class component's signature pool. The descriptor found
	    // there may use only the types allowed for remote methods.
	    Safeptr type_sig = Cap.classComp.signaturePool.offset(type_index);
	    verifyRemoteMethodTypeDescr( type_sig );
	    int token = sp.u1(4);
	    Methodref.findByToken(ci.ofs,token,false);	    
	    checkIfMethodIsRemote(Cap.classComp.signaturePool.offset(type_index), token, ci);
	    int indexOfToken = findMethodWithToken(extremelyLargeMethodList,token);
	    if (indexOfToken < 0) {
		throw new VerifierError("RemoteInfoError.43");
	    } else {
		extremelyLargeMethodList.remove(indexOfToken);
	    }
	    // no checking for position in declaring classes
	}
	if (extremelyLargeMethodList.size() > 0) {
	    throw new VerifierError("RemoteInfoError.44");
	}
    } 

    /**
     * checks if the token has matching descriptor token and type
     * sigature; if match found checks to see that the declaring
     * class is a remote interface.
     * 
     * @param   type_sig   Signature of the remote interface
     * @param   token      Token for the method
     * @param   ci         The caps ClassInfo struct which contains
     *                     the superclass ptr and interface array
     */
    void checkIfMethodIsRemote(Safeptr type_sig,int token,ClassInfo ci){
	// Walks from ci up through internal superclasses. The first implemented interface that lists
	// the token decides the check and ends the walk, and an external superclass hands the search
	// to its export file. Reaching 0xFFFF without a match checks nothing.
	while(ci != null){
	    int count = ci.interfaceCount();
	    ImplementedInterface impl_iface = ci.firstImplementedInterface();
	    for(int j=0; j<count; j++){
		int count2 = impl_iface.count();
		for( int k=0; k<count2; k++){
		    // k is the token's position in the interface's method list, and the interface checks
		    // use it as the method token within that interface.
		    if( impl_iface.indexMethod(k) == token ){
			if (!Classref.isExternal(impl_iface.interfaceImpl())) {
			    checkInternalInterface( k, type_sig, impl_iface );
			} else {
			    checkExternalInterface(k,type_sig,impl_iface,ci);
			}
			return;
		    }
		}
		impl_iface.next();
	    }
	    int superclass = ci.superclass();
	    if(superclass == 0xFFFF){
		ci = null;
	    } else {
		if (Classref.isExternal(superclass)) {
		    checkExternalClass(superclass,token);
		    return;
		} else {
		    ci = Cap.classComp.infoOfs(superclass);
		}
	    }
	}
    }

    private void checkInternalInterface(int k,Safeptr type_sig,
					ImplementedInterface impl_iface) {
	ClassInfo interface_ci = Cap.classComp.infoOfs(impl_iface.interfaceImpl());
	ClassDescriptor cd = Classref.checkInternal( impl_iface.interfaceImpl() );
	// The interface counts as remote if it extends Remote or carries class flag 2.
	boolean extendsExt =
	    Classref.extendsInterface(cd.thisClass(),Classref.Remote) || 
	    (interface_ci.flags() & 2) != 0;
	if (!extendsExt) {
	    throw new VerifierError("RemoteInfoError.26");
	}
	int methodCount = cd.methodCount();
	for (int j=0; j<methodCount; j++) {
	    MethodDescriptor md = cd.methodDescr(j);
	    // Compares descriptors for the interface method whose token equals k. If no method has
	    // token k, the check passes without error.
	    if (md.token() == k) {
		int mdtype = md.type();
		Safeptr td = Cap.typeDescr.at(mdtype);
		if (matchDescriptors(type_sig,td)) {
		    return;
		} else {
		    throw new VerifierError("RemoteInfoError.40");
		}
	    }
	}
    }

    private void checkExternalInterface(int k,Safeptr capTypeSig,
					ImplementedInterface impl_iface,
					ClassInfo ci) {
	EfClass ec = Classref.checkExternal(impl_iface.interfaceImpl());
	if ((ec.accessFlag & 0x1000) == 0) {
	    throw new VerifierError("RemoteInfoError.26");
	}
	for (EfMethod em : ec.methods) {
	    if (em.token == k) {
		// Static methods and constructors are looked up with the static-init-only mode of
		// findByToken.
		boolean only_check_static_init = 
		    (em.accessFlag & 8) != 0 ||
		    em.name().equals("<init>");
		if (Methodref.findByToken(ci.ofs,em.token,only_check_static_init) == null)
		    throw new VerifierError("ExportComponent.38");
		TypeMethod tm1 = TypeMethod.
		    parseExport(em.sig());
		TypeMethod tm2 = TypeMethod.
		    parseCap(capTypeSig);
		// A method with token k but a different signature lets the scan go on. If no method
		// matches, the check ends with error 27.
		if (tm2.equals(tm1)) {
		    return;
		}
	    }
	}
	throw new VerifierError("RemoteInfoError.27");
    }

    /*
      @throws VerifierError
    */
    private void checkExternalClass(int superClassref,int k) {
	String methodName = null;
	String methodSig = null;
	boolean found = false;
	int superIndex = 0;

	int superClassPackageToken = Classref.packageToken(superClassref);
	ExportFile superExport
	    = Cap.importComp.exportfileForPackageToken(superClassPackageToken);
	EfClass ec = Classref.checkExternal(superClassref);
	EfClass efc = ec;

	// Searches ec, then the supers listed in efc, each looked up in the first superclass's export
	// file, for the method with token k. Once that method is found, the first interface of the
	// current class found in that export file that declares the same name and signature decides by
	// its 0x1000 flag.
	do {
	    for (EfMethod em : ec.methods) {
		if (em.token == k) {
		    methodName = em.name();
		    methodSig = em.sig();
		    found = true;
		    break;
		}
	    }
	    if (found) {
		for (int i=0;i<ec.interfaces.length;i++) {
		    EfClass eicl = superExport.findClassByName(ec.interfaceName(i));
		    if (eicl != null) {
			for (EfMethod em : eicl.methods) {
			    if (methodName.equals(em.name()) && methodSig.equals(em.sig())) {
				if ((eicl.accessFlag & 0x1000) == 0) {
				    throw new VerifierError("RemoteInfoError.26");
				} else {
				    return;
				}
			    }
			}
		    }
		}
	    }
	    // superIndex counts the supers tried, so for supers A and B the walk tries ec, then A,
	    // then B, then fails with error 4.
	    if (efc.supers.length <= superIndex)
		throw new VerifierError("RemoteInfoError.4");
	    ec = superExport.findClassByName(efc.superName(superIndex++));
	} while (ec != null);
    }

    private boolean matchDescriptors(Safeptr capTypeSig, Safeptr desc) {
	int capCnt = capTypeSig.u1(0);
	int descCnt = desc.u1(0);
	if (capCnt != descCnt) {
	    return false;
	}
	// Both signatures start with a nibble count byte, and nibbles from index 2 on are compared. A
	// count of 3 compares nibbles 2, 3 and 4, which are the three nibbles after that byte.
	for (int i=2; i<=capCnt+1; i++) {
	    if (capTypeSig.nibble(i) != desc.nibble(i)) return false;
	}
	return true;
    }

    /**
     * Check that a remote method type descriptor only uses
     * primitive types, primitive arrays and, as the return type,
     * a remote interface.
     */
    static void verifyRemoteMethodTypeDescr(Safeptr type_sig) {
	int length = type_sig.u1(0);
	boolean sawClass = false;
	if( length >= 5 ){
	    Safeptr t = type_sig.offset(1);
	    // A class-typed last entry is nibble 6 followed by a four-nibble class reference. With
	    // length 7, the 6 is at nibble 2 and the reference fills nibbles 3 to 6.
	    int desc_type = t.nibble(length-5);
	    if(desc_type == 6){
		int classRef = 0;
		for(int i=1; i<5; i++){
		    // Builds the 16-bit class reference with the most significant nibble first.
		    classRef <<= 4;
		    classRef |= t.nibble(length-5+i);
		}
		if (!Classref.isExternal(classRef)) {
		    ClassInfo ci = Cap.classComp.infoOfs(classRef);
		    // An internal return type must carry both class flag 2 and class flag 8. An external
		    // one must carry export access flags 0x1000 and 0x200.
		    if(( ci.flags() & 2 ) == 0) { 
			throw new VerifierError("RemoteInfoError.21");
		    }
		    if(( ci.flags() & 8 ) == 0) { 
			throw new VerifierError("RemoteInfoError.21");
		    }
		} else {
		    EfClass ec = Classref.checkExternal(classRef);
		    if ((ec.accessFlag & 0x1000) == 0) {
			throw new VerifierError("RemoteInfoError.21");
		    }
		    if ((ec.accessFlag & 0x200) == 0) {
			throw new VerifierError("RemoteInfoError.21");
		    }
		}
		// Drops the return class from the range checked below, leaving only primitive entries.
		length -= 5;
		sawClass = true;
	    } else if(desc_type == 14){
		throw new VerifierError("RemoteInfoError.19");
	    }
	}
	Safeptr t = type_sig.offset(1);
	// An empty descriptor with no class return is refused.
	if( length == 0 && !sawClass){
	    throw new VerifierError("RemoteInfoError.25");
	}
	int index=0;
	// Every remaining nibble must be a primitive or primitive-array code. A 6 or 14 here is a
	// class in the parameters or return and is rejected.
	while( index < length ){
	    int nibble = t.nibble(index);
	    switch(nibble){
	    case 0x01: // void
	    case 0x02: // boolean
	    case 0x03: // byte
	    case 0x04: // short
	    case 0x05: // int
	    case 0x0a: // array boolean
	    case 0x0b: // array byte
	    case 0x0c: // array short
	    case 0x0d: // array int
		index++;
		break;
	    case 0x06: // object/interface type
		throw new VerifierError("RemoteInfoError.20", null);
	    case 0x0e: // array object/interface
		throw new VerifierError("RemoteInfoError.20", null);
	    default: 
		throw new VerifierError("RemoteInfoError.22", nibble, type_sig);	
	    }
	}
	if( index > length ){
	    throw new VerifierError("RemoteInfoError.23", type_sig);
	}
	if(sawClass) {
	    // Counts the class reference nibbles again, so index equals the descriptor's full nibble
	    // count.
	    index += 5;
	}
	// An odd nibble count leaves half a byte of padding, which must be 0. For example, a length of
	// 3 means nibble 3 must be zero.
	if( (index & 0x01) == 1 ){
	    if( t.nibble(index) != 0x00 ){
		throw new VerifierError("RemoteInfoError.24");
	    }
	}
    }

    /**
     * This method verifies the class name.
     */
    void verifyClassName(ClassInfo ci){
	// now check the class name
	Safeptr spName = getName(getClassNameOffset()+1);
	int length = getClassNameLength();
	if(length > 0){
	    // The name must contain no '/' and must pass EfNames.validClassName. It must also not
	    // already be in ClassComponent.classNamesVector, to which it is then added. An empty name
	    // fails with error 10.
	    String name = ClassInfo.getStringFromBytes(length, spName);
	    if( name.indexOf("/") > -1 || !EfNames.validClassName(name) ){
		throw new VerifierError("RemoteInfoError.11", name);
	    }
	    if(ClassComponent.classNamesVector.contains(name)){
		throw new VerifierError("RemoteInfoError.14", name);
	    }
	    ClassComponent.classNamesVector.add(name);
	} else {
	    throw new VerifierError("RemoteInfoError.10");
	}
    }

    void verifyRemoteInterfacesForClass(ClassDescriptor cd){
	int numberRemoteInterfaces = getRemoteInterfaceCount();
	if (numberRemoteInterfaces > 128 || numberRemoteInterfaces < 0)
	    throw new VerifierError("RemoteInfoError.30");
	int offset = getIRIO()+1;
	// Each listed interface must be remote (class flag 2 if internal, access flag 0x1000 if
	// external) and must be implemented by the class that cd describes.
	for(int i = 0;i<numberRemoteInterfaces;i++){
	    int impl_interface = u2(offset+i*2);
	    if (!Classref.isExternal(impl_interface)) {
		ClassInfo interfaceCI = Cap.classComp.infoOfs(impl_interface);
		if((interfaceCI.flags() & 2) == 0){
		    throw new VerifierError("RemoteInfoError.45");
		}
	    } else {
		EfClass ec = Classref.checkExternal(impl_interface);
		if ((ec.accessFlag & 0x1000) == 0) {
		    throw new VerifierError("RemoteInfoError.45");
		}
	    }
	    if( ! ClassComponent.classInfoImplementsInterface( cd.thisClass(), impl_interface) ){
		throw new VerifierError("RemoteInfoError.31");
	    }
	}
    }

    static void verifyRemoteInterface(ClassDescriptor cd){
	// The descriptor needs flag bit 1 set, and each method's type descriptor gets the same remote
	// type checks as a class's remote methods.
	if( ( cd.flags() & 1 ) != 1){
	    throw new VerifierError("RemoteInfoError.41");
	}
	int count = cd.methodCount();
	for(int i=0; i<count; i++){
	    MethodDescriptor md = cd.methodDescr(i);
	    int type = md.type();
	    Safeptr ts = Cap.typeDescr.at(type);
	    verifyRemoteMethodTypeDescr( ts );
	}
    }
}
