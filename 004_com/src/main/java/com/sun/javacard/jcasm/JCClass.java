/*
 * Models one class or interface being assembled and produces its byte-level class record.
 * addMethod and addField register members in symbol tables keyed by both name and identifier,
 * rejecting duplicates. sortFields then reorders fields into static groups followed by instance
 * fields in token order, computing instance size and reference layout. For remote classes,
 * processRemoteMethodInfo collects remote methods from the remote interface tables,
 * resolveMethodHashes may pick a prefix that keeps their hashes distinct, and they are sorted by
 * hash. size() and toByteArray() must agree byte for byte, and both read the method tables,
 * interface tables and counts set by the earlier steps.
 */
package com.sun.javacard.jcasm;

import com.sun.javacard.converter.util.Strings;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JCClass extends Member implements Sortable {

  /**
   * Fifteen is the largest count that fits the four-bit interface-count field packed into the
   * first record byte by toByteArray.
   */
  public static final int MAX_INTERFACES =     15;
  public static final int MAX_FIELDS =        255;
  /**
   * Flag bits OR-ed into the first record byte; ACC_INTERFACE is also reused as the high bit that
   * marks an external package-token reference.
   */
  public static final int ACC_INTERFACE =     0x80;
  public static final int ACC_SHAREABLE =     0x40;
  public static final int ACC_REMOTE =        0x20;

  protected ClassIdentifier classId;
  protected JCPackage parentPackage;
  protected JCClass superClass;
  protected String superClassName;
  protected ClassIdentifier superClassIdentifier;
  protected Vector<Field> fieldVector;
  protected boolean isShareable;
  protected boolean remoteFlag;
  public MethodTable publicMethodTable;
  public MethodTable packageMethodTable;
  public Vector<InterfaceTable> interfaceVector;
  public Vector<InterfaceTable> remoteInterfaceVector;
  public Vector<SuperInterface> superInterfaceVector;
  protected int referenceCount;
  protected int firstReferenceToken;
  protected int instanceSize;
  protected Vector<JCMethod> methodVector;
  /**
   * Each method is stored here under its name string and, when it has one, under its
   * MethodIdentifier, so both kinds of lookup and both duplicate checks share one table.
   */
  public Hashtable<Object,JCMethod> methodSymbolTable;
  public Hashtable<Object,Field> fieldSymbolTable;
  public Vector<RemoteMethodInfo> remoteMethods;

  /**
   * Hashes accepted during the current pass of resolveMethodHashes, used to detect a collision.
   */
  Vector<Short> methodhashes = new Vector<Short>();
  private String hashAntiCollisionString = null;
  /**
   * Upper bound for the prefix byte that resolveMethodHashes increments; reaching it ends the run.
   */
  public static final byte STRING_MAX = 127;
  public static final byte STRING_MIN = 0;
  /**
   * While true, resolveMethodHashes returns at once; within this class it turns false only when a
   * collision forces a restart.
   */
  boolean noMethodHashCollisions = true;

  public JCClass(JCPackage pkg, int attr, String name, 
                 ClassIdentifier id, int type) {
    super(attr, name, type, 0);

    assert id != null : "id != null";

    parentPackage = pkg;
    classId = id;

    methodSymbolTable = new Hashtable<Object,JCMethod>();
    fieldSymbolTable = new Hashtable<Object,Field>();
    fieldVector = new Vector<Field>();
    interfaceVector = new Vector<InterfaceTable>(4);
    remoteInterfaceVector = new Vector<InterfaceTable>(4);
    methodVector = new Vector<JCMethod>();

    // 255 means no reference field has been seen; sortFields resets it and then stores the lowest
    // instance reference token.
    firstReferenceToken = 255;
    isShareable = false;

    // Only interfaces get a super-interface list; for a class it stays null, so the
    // super-interface methods must only be used on interfaces.
    if (Modifier.isInterface(attr)) {
      superInterfaceVector = new Vector<SuperInterface>();
    }

    remoteMethods = new Vector<RemoteMethodInfo>();

  }

  /** Check if the current class has RemoteMethodInfo with new
      tokens. If so, create a new RemoteMethodInfo corresponding
      to the token.
  **/
  void processRemoteMethodInfo() {
    // Each remote interface table pairs a name-and-descriptor string with a token at the same
    // position.
    for (int i=0; i < remoteInterfaceVector.size(); i++) {
      InterfaceTable it = remoteInterfaceVector.elementAt(i);
      Vector nameDescrVector = it.getNameDescrVector();
      Vector indexVector  = it.getIndexVector();
      assert(nameDescrVector.size() == indexVector.size()): 
	"NameTableSize == TokenTableSize";
      for (int nIndex = 0; nIndex < indexVector.size(); nIndex++) {
	String nd = (String)nameDescrVector.elementAt(nIndex);
	int index = ((Integer) indexVector.elementAt(nIndex)).intValue();
	// A token already present, such as one shared by two remote interfaces, yields a single
	// RemoteMethodInfo.
	if (!findRemoteMethodWithToken(index)) {
	  RemoteMethodInfo rmInfo = new RemoteMethodInfo(nd, index, this);
	  remoteMethods.add(rmInfo);
	}
      }
    }
    // Hashes are settled before sorting because the order is by hash; sortRemoteMethods drains
    // remoteMethods, so its result is stored back.
    resolveMethodHashes();
    remoteMethods = sortRemoteMethods();
  }
      
  /**
   * Find if a RemoteMethodInfo structure already exists with 
   * the specified token.
   **/
  boolean findRemoteMethodWithToken(int index) {
    for (int i =0; i < remoteMethods.size(); i++) {
      RemoteMethodInfo rm = remoteMethods.elementAt(i);
      // Compares the stored flag-and-token value directly against the raw token.
      if (rm.flagAndToken == index) return true;
    }
    return false;
  }
      

  public ClassIdentifier getClassIdentifier() { 
    return this.classId;
  }

  public JCPackage getParentPackage() {
    return this.parentPackage;
  }

  /**
   * Also copies the name and identifier, so the getters agree whichever setter path was used.
   */
  public void setSuperClass(JCClass cls) {
    superClass = cls;
    superClassName = cls.getName();
    superClassIdentifier = cls.getClassIdentifier();
  }

  public JCClass getSuperClass() { return superClass; }

  public void setSuperClassName(String s) {
    superClassName = s;
  }

  public String getSuperClassName() {
    return superClassName;
  }

  public void setSuperClassIdentifier(ClassIdentifier id) {
    superClassIdentifier = id;
  }
  
  public ClassIdentifier getSuperClassIdentifier() {
    return superClassIdentifier;
  }

  public void addMethod(JCMethod m) {
    assert m != null : "jcMethod != null";

    String key = m.getName();
    // A name already taken is reported and the method is dropped without touching either table.
    if (methodSymbolTable.containsKey(key)) {
      Msg.error("class.1", new Object[] { key, name });
      return;
    }

    // Error if this is an interface and the method isn't abstract.
    if (Modifier.isInterface(attributes) && 
	!Modifier.isAbstract(m.getAttributes())) {
      Msg.error("class.9", new Object[] { m.getName(), name });
      return;
    }

    // Methods without an identifier can be looked up by name only; the identifier key is entered
    // before methodFixup runs and the name key after.
    MethodIdentifier mId = m.getMethodIdentifier();
    if (mId != null) {
      if (methodSymbolTable.containsKey(mId)) {
	Msg.error("class.2", 
		  new Object[] { 
		    new Integer(mId.getMethodToken()), name
		      });
	return;
      }
      methodSymbolTable.put(mId, m);
    }

    m.methodFixup();

    methodSymbolTable.put(m.getName(), m);
    // methodVector keeps insertion order, which the symbol table does not.
    methodVector.addElement(m);
  }

  public Enumeration<JCMethod> methodElements() {
    return methodVector.elements();
  }

  public void addField(Field f) {
    assert f != null : "field != null";

    String key = f.getName();
    // A name already taken is reported and the field is dropped without touching either table.
    if (fieldSymbolTable.containsKey(key)) {
      Msg.error("class.3", new Object[] { key, name });
      return;
    }

    // Error if this is an interface and the field isn't static final.
    if (Modifier.isInterface(attributes) && 
	!(Modifier.isFinal(f.getAttributes()) &&
	  Modifier.isStatic(f.getAttributes())))
      {
	Msg.error("class.10", new Object[] { f.getName(), name });
      return;
    }

    // Fields without an identifier can be looked up by name only.
    FieldIdentifier fId = f.getFieldIdentifier();
    if (fId != null) {
      if (fieldSymbolTable.containsKey(fId)) {
	Msg.error("class.4", 
		  new Object[] { 
		    new Integer(fId.getFieldToken()), name
		      });
	return;
      }
      fieldSymbolTable.put(fId, f);
    }
    fieldSymbolTable.put(f.getName(), f);
    fieldVector.addElement(f);
  }

  public Enumeration<Field> fieldElements() {
    return fieldVector.elements();
  }

  public int getInstanceSize() { return instanceSize; }

  public int getFirstReferenceToken() { return firstReferenceToken; }

  public int getReferenceCount() { return referenceCount; }

  public boolean isShareable() {return isShareable;}   
  
  /**
   * A public or protected class counts as exported when its package has no
   * applets, or when it is a shareable interface.
   */
  public boolean isExported() {
    boolean isExported = false;
    // check if neither public nor protected
    if ( (!Modifier.isPublic(attributes)) && 
	(!Modifier.isProtected(attributes))) {
      return false;
    }     

    if ( ((parentPackage.appletCount() == 0) ) || 
        (isShareable() && (Modifier.isInterface(attributes))) ) {      
      isExported = true;
    }
    
    return isExported;  
  }
  
  void makeShareable() {
    isShareable = true;
  }

  /**
   * Walks the superclass chain summing each ancestor's instanceSize; a parent of size 3 over a
   * grandparent of size 2 gives base 5. Those sizes come from sortFields, so ancestors must be
   * sorted first.
   */
  public int getInstanceBase() { 
    int instanceBase = 0;
    for (JCClass sc = getSuperClass();
	 sc != null;
	 sc = sc.getSuperClass()) {
      instanceBase += sc.getInstanceSize();
    }
    return instanceBase;
  }

  // Sortable implementation.
  // Ensure that all interfaces are less than all classes,
  // the inheritance hierarchy is preserved
  @Override
  public int compare(Object o) {
    // Returns -1 when this should come first: interfaces precede classes, and a class found in the
    // other's superclass chain precedes it. Classes unrelated by inheritance compare as 0.
    JCClass cls = (JCClass) o;
    if (Modifier.isInterface(cls.getAttributes()) && 
	!Modifier.isInterface(attributes))
      {
	return 1;
      } else if (!Modifier.isInterface(cls.getAttributes()) && 
		 Modifier.isInterface(attributes)) {
	return -1;
      }
    // The walk starts at cls itself, so comparing a class with itself also returns -1.
    for (JCClass c = cls; c != null; c = c.getSuperClass()) {
      if (c.equals(this)) {
	return -1;
      }
    }
    for (JCClass c = this; c != null; c = c.getSuperClass()) {
      if (c.equals(cls)) {
	return 1;
      }
    }
    return 0;
  }

  /**
   * Rebuilds fieldVector as static fields grouped by kind, then instance fields in token order,
   * and recomputes instanceSize, referenceCount and firstReferenceToken from scratch.
   */
  public void sortFields() {
    instanceSize = 0;
    firstReferenceToken = 255;
    referenceCount = 0;

    // Instance tokens must be below twice the field count; a larger token is reported and the
    // field is left out.
    int tokenMax = 2*fieldVector.size();
    Field[] staticReference = new Field[tokenMax];
    Field[] staticPrimitive = new Field[tokenMax];
    Field[] staticPrimitiveDefault = new Field[tokenMax];
    Field[] staticPrimitiveNonDefault = new Field[tokenMax];
    Field[] instance = new Field[tokenMax];

    int staticRefItr = 0;
    int staticPrimItr = 0;
    int staticPrimDefItr = 0;
    int staticPrimNonDefItr = 0;
    int instanceItr = 0;

    Enumeration e = fieldElements();
    while (e.hasMoreElements()) {
      Field f = (Field) e.nextElement();
      if (Modifier.isStatic(f.getAttributes())) {
	if (!f.getDescriptor().isPrimitive()) {  // ref field
	  // Initialized static arrays go into the staticPrimitive bucket, which is emitted first.
	  if ( (f.getDescriptor().isArray() && 
		f.getFieldInitializer() != null) ) {
	    // Initialized arrays are in their own static field table.
	    staticPrimitive[staticPrimItr++] = f;
	  } else {
	    // everything else, put in regular reference static table
	    staticReference[staticRefItr++] = f;
	  }
	} else {
	  if (f.getFieldInitializer() == null) {
	    staticPrimitiveDefault[staticPrimDefItr++] = f;
	  } else {
	    staticPrimitiveNonDefault[staticPrimNonDefItr++] = f;
	  }
	}
      } else {
	// Instance fields are indexed by token, so the array is sorted by token with unused slots left
	// null.
	int token = f.getFieldIdentifier().getFieldToken();
	if (token >= tokenMax) {
	  Msg.error("class.7", 
		    new Object[] { 
		      f.getName(), 
		      f.getParentClass().getName()
			});
	  continue;
	}
	// Two instance fields with the same token: the later one is reported and left out.
	if (instance[token] != null) {
	  Msg.error("class.8", new Object[] {
	    f.getName(), 
	    f.getParentClass().getName()
	      });
	  continue;
	}
	instance[token] = f;
      }
    }

    Vector tmp = new Vector(fieldVector.size());

    // Now add static table elements in order to the vector and we're all done
    Field[][] staticTables = new Field[4][];
    staticTables[0] = staticPrimitive;
    staticTables[1] = staticReference;
    staticTables[2] = staticPrimitiveDefault;
    staticTables[3] = staticPrimitiveNonDefault;
    for (int idx = 0; idx < staticTables.length; idx++) {
      int i = 0;
      while (i < staticTables[idx].length &&
	     staticTables[idx][i] != null) {
	tmp.addElement(staticTables[idx][i++]);
      }	
    }

    instanceItr = 0;
    for (Field f : instance) {
      if (f != null) {
	int token = f.getFieldIdentifier().getFieldToken();

	// Slots counted in two-unit halves: f.size() of 1 or 2 gives 1 slot, 4 gives 2. Tokens 0 (size
	// 2) then 1 (size 4) leave the next expected token at 3.
	int size = Math.max(2, f.size()) / 2;
      
	// A token that does not follow the previous field's slots is reported, but the field is still
	// laid out and counted.
	if (token != instanceItr) {
	  Msg.error("class.7", new Object[] { 
	    f.getName(), 
	    f.getParentClass().getName()
	      });
	}
	
	instanceItr = token + size;

	if (!f.getDescriptor().isPrimitive()) {  // ref field
	  ++referenceCount;
	  // Because instance is scanned in token order, the first reference met has the lowest token.
	  if (firstReferenceToken == 255) {
	    firstReferenceToken = token;
	  }
	}
	instanceSize += size;
	tmp.addElement(f);
      }
    }
    fieldVector = tmp;
  }

  public void addInterface(InterfaceTable inter) {
    assert inter != null : "inter != null";

    // Reaching the limit is reported through Msg.error; the table is appended either way.
    if (interfaceVector.size() >= MAX_INTERFACES) {
      Msg.error("class.5", new Object[] { name });
    }
    interfaceVector.addElement(inter);
  }


  public void addRemoteInterface(InterfaceTable inter) {
    assert inter != null : "inter != null";

    if (remoteInterfaceVector.size() >= MAX_INTERFACES) {
      Msg.error("class.5", new Object[] { name });
    }
    remoteInterfaceVector.addElement(inter);
  }

  public void addSuperInterface(String name) {
    // Valid only for interfaces, whose superInterfaceVector the constructor created.
    assert Modifier.isInterface(attributes) : "!isInterface";
    superInterfaceVector.addElement(new SuperInterface(this, name));
  }

  public void addSuperInterface(ClassIdentifier id) {
    assert Modifier.isInterface(attributes) : "!isInterface";
    superInterfaceVector.addElement(new SuperInterface(this, id));
  }

  public Enumeration<InterfaceTable> interfaceElements() {
    return interfaceVector.elements();
  }

  public Enumeration<InterfaceTable> remoteInterfaceElements() {
    return remoteInterfaceVector.elements();
  }

  public Enumeration<SuperInterface> superInterfaceElements() {
    return superInterfaceVector.elements();
  }

  public void setRemote(boolean flag) {
    // Turning remote on also calls set22Flag on the parent package; turning it off leaves that
    // package flag as it was.
    remoteFlag = flag;
    if (flag) {
      parentPackage.set22Flag();
    }
  }

  public boolean isInterface() {
    return Modifier.isInterface(attributes);
  }

  public boolean isRemote() {
    return remoteFlag;
  }

  public byte[] toByteArray() {
    // Buffer length comes from size(), so every byte written here must be counted there; two-byte
    // values are written high byte first.
    byte[] buf = new byte[size()];
    int i = 0;

    int shareable = isShareable ? ACC_SHAREABLE : 0;
    int remote = isRemote() ? ACC_REMOTE : 0;
    if (Modifier.isInterface(attributes)) {
      // Super-interface count is masked to the low four bits under the flag bits.
      buf[i++] = (byte) (ACC_INTERFACE | shareable | remote |
			((superInterfaceVector.size() & 0x0f)));
      for (SuperInterface superInterfaceRef : superInterfaceVector) {
	// A resolved super-interface is written as its two-byte relocation address; an unresolved one
	// as ACC_INTERFACE OR-ed with its package token, then its class token.
	if (superInterfaceRef.isResolved()) {
	  JCClass superInterface = superInterfaceRef.resolve();
      	  int superInterfaceAddr = superInterface.getRelocAddr();
	  buf[i++] = (byte) ((superInterfaceAddr >> 8) & 0xff);
	  buf[i++] = (byte) (superInterfaceAddr & 0xff);
	} else {          
	  ClassIdentifier superInterfaceIdentifier = superInterfaceRef.getClassIdentifier();
	  PackageIdentifier superInterfacePackageIdentifer = 
	    superInterfaceIdentifier.getPackageIdentifier(); 
	  int superInterfacePackageToken=parentPackage
	    .getPackageToken(superInterfacePackageIdentifer);
	  buf[i++] = (byte) (ACC_INTERFACE | superInterfacePackageToken);
	  buf[i++] = (byte) superInterfaceIdentifier.getClassToken(); 
	} 
      }

      if (isRemote()) {
	  // Only the simple class name is written.
	  String className = getName(); 
	  // lastIndexOf returns -1 when there is no slash, so the whole name is kept; "a/b/Foo"
	  // becomes "Foo". Its length goes in one prefix byte.
	  className = className.substring(className.lastIndexOf("/") + 1);
	  byte[] remoteInterfaceName = className.getBytes();
	  buf[i++] = (byte) remoteInterfaceName.length;
	  for (byte nameByte : remoteInterfaceName) {
	    buf[i++] = nameByte;
	  }
      }
    } else {
      buf[i++] = (byte) (shareable | remote | ((interfaceVector.size() & 0x0f)));
      // No superclass at all is encoded as 0xFFFF; an identifier without a resolved class means
      // the superclass is referenced through a package token.
      if (superClass == null && superClassIdentifier == null) {
	buf[i++] = (byte) 0xff;
	buf[i++] = (byte) 0xff;
      } else if (superClass == null) {
	  int superClassPackageToken = parentPackage.
	    getPackageToken(superClassIdentifier.getPackageIdentifier());
	  buf[i++] = (byte) (ACC_INTERFACE | superClassPackageToken);
	  buf[i++] = (byte) superClassIdentifier.getClassToken();
      } else {
	int addr = superClass.getRelocAddr();
	buf[i++] = (byte) ((addr >> 8) & 0xff);
	buf[i++] = (byte) (addr & 0xff);
      }

      // Single bytes, so these values are written modulo 256.
      buf[i++] = (byte) instanceSize;
      buf[i++] = (byte) firstReferenceToken;
      buf[i++] = (byte) referenceCount;

      buf[i++] = (byte) publicMethodTable.getBase();
      buf[i++] = (byte) publicMethodTable.getCount();
      buf[i++] = (byte) packageMethodTable.getBase();
      buf[i++] = (byte) packageMethodTable.getCount();


      // Empty public table slots are written as 0xFFFF; every package table slot must hold a
      // method.
      for (Enumeration e = publicMethodTable.elements(); 
	   e.hasMoreElements();
	   ) {
	JCMethod m = (JCMethod) e.nextElement();
	if (m != null) {
	  int addr = m.getRelocAddr();
	  buf[i++] = (byte) ((addr >> 8) & 0xff);
	  buf[i++] = (byte) (addr & 0xff);
	} else {
	  buf[i++] = (byte) 0xff;
	  buf[i++] = (byte) 0xff;
	}
      }

      for (Enumeration e = packageMethodTable.elements(); 
	   e.hasMoreElements();
	   ) {
	JCMethod m = (JCMethod) e.nextElement();
	assert m != null : "m!= null";
	int addr = m.getRelocAddr();
	buf[i++] = (byte) ((addr >> 8) & 0xff);
	buf[i++] = (byte) (addr & 0xff);
      }

      for (InterfaceTable interfaceTable : interfaceVector) {
	byte[] tmp = interfaceTable.toByteArray();
	System.arraycopy(tmp, 0, buf, i, tmp.length);
	i += tmp.length;
      }

      if (isRemote()) {
	// Each remote method entry is five bytes: hash, signature address, then flag-and-token,
	// matching the five per method counted in size().
	buf[i++] = (byte) remoteMethods.size();
	if (remoteMethods.size() > 0) {
	  for (RemoteMethodInfo rmInfo : remoteMethods) {
	    int methodSigAddr = getParentPackage().getSignaturePool()
	      .getAddressForOffset(rmInfo.methodSigOffset);
	    buf[i++] = (byte) ((rmInfo.remoteMethodHash >> 8) & 0xff);
	    buf[i++] = (byte) (rmInfo.remoteMethodHash & 0xff);
	    buf[i++] = (byte) ((methodSigAddr >> 8) & 0xff);
	    buf[i++] = (byte) (methodSigAddr & 0xff);
	    buf[i++] = rmInfo.flagAndToken;
	  }
	}

	// Class Info
	if (hashAntiCollisionString != null ) {
	  byte[] antiHashCollisionBytes = hashAntiCollisionString.getBytes();
	  buf[i++] = (byte) antiHashCollisionBytes.length;
	  for (int j=0; j < antiHashCollisionBytes.length; j++) {
	    buf[i++] = antiHashCollisionBytes[j];
	  }
	} else {
	  buf[i++] = (byte) 0x0;
	}

	String className = getName(); 
	className = className.substring(className.lastIndexOf("/") + 1);
	
	byte[] remoteInterfaceName = className.getBytes();
	int length = remoteInterfaceName.length;
	buf[i++] = (byte) length;
	for (int j=0; j < length; j++) {
	  buf[i++] = remoteInterfaceName[j];
	}
	  
	// Entries come from remoteInterfaceToByteArray, which size() counts as two bytes each.
	buf[i++] = (byte) remoteInterfaceVector.size();
	for (InterfaceTable interfaceTable : remoteInterfaceVector) {
	  byte[] tmp = interfaceTable.remoteInterfaceToByteArray();
	  System.arraycopy(tmp, 0, buf, i, tmp.length);
	  i += tmp.length;
	}       
      }
    }
    return buf;
  }

  /**
   * Selection sort that empties remoteMethods; callers must store the returned vector back, as
   * processRemoteMethodInfo does.
   */
  public Vector<RemoteMethodInfo> sortRemoteMethods() {
    Vector sortedMethodVector = new Vector();

    while (remoteMethods.size() > 0) {
      sortedMethodVector.addElement(getMethodWithSmallestHash());
    }
    return sortedMethodVector;
  }

  private RemoteMethodInfo getMethodWithSmallestHash() {
    RemoteMethodInfo retRemoteMethodInfo = remoteMethods.elementAt(0);

    // Masking with 0x7fffffff moves negative hashes after non-negative ones: -1 becomes 0x7FFFFFFF
    // and sorts last. Ties keep the earlier element because only a strictly smaller value replaces
    // the pick.
    int smallestLength = retRemoteMethodInfo.remoteMethodHash & 0x7fffffff;

    for (int i = 1; i < remoteMethods.size(); i++) {
      RemoteMethodInfo uRemoteMethodInfo = remoteMethods.elementAt(i);
      int uHashValue = uRemoteMethodInfo.remoteMethodHash & 0x7fffffff ;
      if (smallestLength > uHashValue) {
	retRemoteMethodInfo = uRemoteMethodInfo;
	smallestLength = uHashValue;
      }
    }

    remoteMethods.removeElement(retRemoteMethodInfo);    
    return retRemoteMethodInfo;

  }

  /**
   * Mirrors toByteArray byte for byte; any change to the layout must be made in both.
   */
  public int size() {
    if (Modifier.isInterface(attributes)) {
      // One flag byte plus two bytes per super-interface reference.
      int len = 1 + (superInterfaceVector.size() * 2);
      if (isRemote()) {
	String className = getName(); 
	className = className.substring(className.lastIndexOf("/") + 1);
	
	byte[] remoteInterfaceName = className.getBytes();
	int length = remoteInterfaceName.length;
	len = len + length + 1;
      }
      return len;
    } else {
      // Ten fixed bytes for a class: flags, two-byte superclass, instance size, first reference
      // token, reference count and four method table bytes.
      int len = 10 + 
	(2*packageMethodTable.getCount()) + 
	(2*publicMethodTable.getCount());

      for (InterfaceTable interfaceTable : interfaceVector) {
	len += interfaceTable.size();
      }

      if (isRemote()) {
	String className = getName(); 
	className = className.substring(className.lastIndexOf("/") + 1);
        // 1 for the method info count + 5 per RemoteMethodInfo (remote hash 2, method sig ref 2, flag and token 1)
	len +=  1 +  (remoteMethods.size() * 5);
        if (hashAntiCollisionString != null) {
	  len += hashAntiCollisionString.getBytes().length + 1;
	} else {
	  len = len + 1;
	}
	len += className.getBytes().length + 1 ;
        // 1 byte for remoteInterface vector size and each entry is 2 bytes long.
	len += 2*remoteInterfaceVector.size() + 1;
      }
      
      return len;
    }
  }

  public String toString() {
    // Builds a readable listing: header with identifier, fields, method table base and count,
    // interface tables, then each method.
    StringBuffer buf = new StringBuffer();
    if (Modifier.isInterface(attributes)) {
      buf.append(".interface");
    } else {
      buf.append(".class");
    }
    buf.append(" " + super.toString());
    if (classId != null) {
      buf.append(" <" + classId + ">");
    }
    buf.append(" {" + Msg.eol);
      
    // dump out the fields
    buf.append(".fields {" + Msg.eol);
    for (Enumeration e = fieldElements();
	 e.hasMoreElements();
	 ) {
      Field f = (Field) e.nextElement();
      buf.append(f + ";" + Msg.eol);
    }
    buf.append("}" + Msg.eol);

    // dump out the method tables
    if (publicMethodTable != null) {
      buf.append("public method table base: " + 
		 publicMethodTable.getBase() + 
		 ", ");
      buf.append("public method table count: " + 
		 publicMethodTable.getCount() + 
		 Msg.eol);
      for (Enumeration e = publicMethodTable.elements(); 
	   e.hasMoreElements();
	   ) {
	e.nextElement();
      }
    }

    if (packageMethodTable != null) {
      buf.append("package method table base: " + 
		 packageMethodTable.getBase() + 
		 ", ");
      buf.append("package method table count: " + 
		 packageMethodTable.getCount() + 
		 Msg.eol);
      for (Enumeration e = publicMethodTable.elements(); 
	   e.hasMoreElements();
	   ) {
	e.nextElement();
      }
    }

    // dump the interfaces and methods
    for (InterfaceTable it : interfaceVector) {
      buf.append(it + Msg.eol);
    }
    for (JCMethod jcm : methodVector) {
      buf.append(jcm);
    }

    buf.append("}" + Msg.eol);
    return buf.toString();	
  }

  public String getAntiHashCollisionString () {
    // Calls resolveMethodHashes first so the returned prefix reflects the current remote methods.
    resolveMethodHashes();
    return hashAntiCollisionString;
  }

  /**
   * Puts a one-byte prefix before each method's name and descriptor until every hash in
   * remoteMethods is distinct. The prefix starts at byte 0; on a collision the byte is
   * incremented, accepted hashes are cleared and the scan restarts from the first method. If the
   * byte reaches STRING_MAX the error is reported and the JVM exits with status 1.
   */
  public void resolveMethodHashes() {
    if (noMethodHashCollisions == true) {
      return;
    }
    int antiHashString_index=0;
    byte[] antiHashString = new byte[] {(byte)0};
    methodhashes.removeAllElements();
    for (int i=0; i < remoteMethods.size(); i++) {
      // Rebuilt on every iteration so the prefix in use always reflects the latest increment.
      hashAntiCollisionString = new String(antiHashString);
      RemoteMethodInfo rm = remoteMethods.elementAt(i);

      Short rHash = 
	new Short(Strings.
		  computeShortHash(hashAntiCollisionString + 
				   rm.methodNameAndDesc));
      // Do we have a duplicate?
      if (methodhashes.indexOf(rHash) < 0) {
	methodhashes.addElement(rHash);
	rm.remoteMethodHash = rHash.shortValue();
	noMethodHashCollisions = true;
      } else {
	// Duplicate.. restart the process
	methodhashes.removeAllElements();
	// Set to -1 so the loop increment restarts the scan at index 0.
	i = -1;
	hashAntiCollisionString = null;
	noMethodHashCollisions = false;
	// Increment the first char
	if (antiHashString[antiHashString_index] == STRING_MAX) {
	  Msg.error("cap.4", new Object[] {getName()});
	  System.exit(1);
	} else {
	  antiHashString[antiHashString_index] += 1;
	}
      }
    }
  }
}
