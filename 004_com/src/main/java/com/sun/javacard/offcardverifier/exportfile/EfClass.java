package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.Classref;
import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Vector;

public class EfClass extends EfElement
{
    public short token;
    public int accessFlag;
    int nameIndex; 
    public int[] supers;
    public int[] interfaces; 
    public EfField[] fields;
    public EfMethod[] methods;
    private Vector<EfMethod>  newMethodList;
    private Vector<EfField> newFields;
    private boolean sameVersion,refExists,isInterface;

    /** True when the class comes from an export file of format 2.3 or later. */
    public boolean version23;

    /**
     * For a 2.3 class, the number of its public virtual methods that a CAP file of format 2.2
     * inherits.
     */
    public int cap22InheritableCount;
    
    // public, final, interface, abstract, shareable and remote
    private static final int validFlags = 0x1e11;            
    
    // final and abstract
    private static final int abstractFinalFlags = 0x410;
    
    // shareable and interface
    private static final int shareableInterfaceFlags = 0xa00;    

    EfClass(ExportFile ef)
    {
        super(ef);
    }

    public String thisName()
    {
        return ((EfConstant_ClassRef) ef.constantPool[nameIndex]).classname();
    }
    
    public String superName(int i)
    {
        return ((EfConstant_ClassRef) ef.constantPool[supers[i]]).classname();
    }
    
    public String interfaceName(int i)
    {
        return ((EfConstant_ClassRef) ef.constantPool[interfaces[i]]).classname();
    }

    public String thisNameWithoutAID()
    {
        return EfNames.withoutAID(thisName());
    }

    public String superNameWithoutAID(int i)
    {
        return EfNames.withoutAID(superName(i));
    }

    public String interfaceNameWithoutAID(int i)
    {
        return EfNames.withoutAID(interfaceName(i));
    }

    /**
     * Returns the size of the public virtual method table: one more than the highest token of a
     * virtual method listed for this class, or 0 when it lists none.
     */
    public int getPublicVirtualMethodCount()
    {
        int count = 0;
        for (EfMethod m : methods)
            if (!m.isStaticOrInit() && m.token + 1 > count)
                count = m.token + 1;
        return count;
    }

    void read() throws IOException
    {
        // The read order below follows the binary layout of the export file: token, flags, name,
        // supers, interfaces, fields, methods. Reordering these reads would misparse everything
        // after them.
        token = (short)ef.in.readUnsignedByte();
        accessFlag = ef.in.readUnsignedShort();
        nameIndex = ef.in.readUnsignedShort();
        ef.checkClassrefIndex(nameIndex);
        int n = ef.in.readUnsignedShort();
        supers = new int[n];
        for (int i = 0; i < n; i++) 
        {
            supers[i] = ef.in.readUnsignedShort();
            ef.checkClassrefIndex(supers[i]);
        }
        // The interface count is a single byte, unlike the other counts, which are two bytes each.
        n = ef.in.readUnsignedByte();
        interfaces = new int[n];
        for (int i = 0; i < n; i++) 
        {
            interfaces[i] = ef.in.readUnsignedShort();
            ef.checkClassrefIndex(interfaces[i]);
        }
        n = ef.in.readUnsignedShort();
        fields = new EfField[n];
        for (int i = 0; i < n; i++) 
        {
            // thisName needs nameIndex, which is read and checked above, so fields and methods can
            // only be read after it.
            EfField f = new EfField(ef, thisName());
            f.read();
            fields[i] = f;
        }
        n = ef.in.readUnsignedShort();
        methods = new EfMethod[n];
        for (int i = 0; i < n; i++) 
        {
            EfMethod m = new EfMethod(ef, thisName());
            m.read();
            methods[i] = m;
        }
        version23 = ef.minorVersion >= 3;
        if (version23)
            cap22InheritableCount = getPublicVirtualMethodCount();
    }

    void verify(HashSet<String> classes, BitSet classTokens)
    {
        int i;
        String tname = thisName();
        if (!EfNames.validClassName(tname))
            throw new VerifierError("EfClass.20", tname);

        try {
            int lastSlash = tname.lastIndexOf('/');
            String expectedPkg = lastSlash != -1 ? tname.substring(0, lastSlash) : "";
            String pkg = ef.thisName();
            if (!expectedPkg.equals(pkg))
                throw new VerifierError("EfClass.6",
                                        EfNames.prettyClass(pkg));

            // All classes must have a super class, unless they are java.lang.Object
            if (supers.length == 0 && !tname.equals("java/lang/Object"))
                throw new VerifierError("EfClass.22");
            
            if ((accessFlag & ~validFlags) != 0)
                throw new VerifierError("EfClass.1", accessFlag);
            // The remote flag 0x1000 is accepted only when the export file's minor version is 2.
            if ((ef.minorVersion != 2) && ((accessFlag & 0x1000) != 0))
                throw new VerifierError("EfClass.1", accessFlag);
            if ((accessFlag & 0x1) == 0)
                throw new VerifierError("EfClass.2");
            // An interface (0x200) must also be abstract (0x400) and never final (0x10).
            if ((accessFlag & 0x200) != 0) {
                if ((accessFlag & 0x400) == 0)
                    throw new VerifierError("EfClass.3");
                if ((accessFlag & 0x10) != 0)
                    throw new VerifierError("EfClass.4");
            }
            if ((accessFlag & abstractFinalFlags) == abstractFinalFlags)
                throw new VerifierError("EfClass.5");
        
            // Remote check. The flag and the inheritance must match
            boolean has_remote_flag = (accessFlag & 0x1000) != 0;
            boolean extends_remote = tname.equals("java/rmi/Remote");
            for (i = 0; i < interfaces.length; i++)
                if (interfaceName(i).equals("java/rmi/Remote"))
                    extends_remote = true;
            if (has_remote_flag != extends_remote)
                throw new VerifierError("EfClass.23", thisName()); 

            // Shareable check. The flag and the inheritance must match
            boolean has_shareable_flag = (accessFlag & 0x800) != 0;
            boolean extends_shareable = tname.equals("javacard/framework/Shareable");
            for (i = 0; i < interfaces.length; i++)
                if (interfaceName(i).equals("javacard/framework/Shareable"))
                    extends_shareable = true;
            if (extends_shareable != has_shareable_flag)
                throw new VerifierError("EfClass.7");

            // Outside a library package every exported class
            // must be a shareable interface
            if ((ef.thisPackage().flags & 1) == 0 &&
                (accessFlag & shareableInterfaceFlags) != shareableInterfaceFlags) 
                throw new VerifierError("EfClass.8");

            // Names of classes must be unique
            if (!classes.add(thisName()))
                throw new VerifierError("EfClass.15");
            // Class tokens must be unique within a package
            if (classTokens.get(token))
                throw new VerifierError("EfClass.16", 
                                        token);
            // The token is recorded only after the uniqueness check, so each class in the package
            // reserves its token for the rest.
            classTokens.set(token);
            
            // no duplicate super classes
            HashSet<String> superClasses = new HashSet<String>();
            for (i = 0; i < supers.length; i++)
                if (!superClasses.add(superName(i)))
                    throw new VerifierError("EfClass.17", 
                                            EfNames.prettyClass(superName(i)));
                              
            // In a library package all applets must be abstract.
            if ((ef.thisPackage().flags & 1) != 0 && 
                    superClasses.contains("javacard/framework/Applet") 
                    && ((accessFlag & 0x400) == 0))
                throw new VerifierError("EfClass.21",
                                        EfNames.prettyClass(ef.thisName()));              
                        
            // no duplicate interfaces
            HashSet<String> interfaceClasses = new HashSet<String>();
            for (i = 0; i < interfaces.length; i++)
                if (!interfaceClasses.add(interfaceName(i)))
                    throw new VerifierError("EfClass.18", 
                                            EfNames.prettyClass(interfaceName(i)));
            
            // verify fields
            boolean isInterface = (accessFlag & 0x200) != 0;    
            HashSet<EfField> classFieldNames = new HashSet<EfField>();
            BitSet staticFieldTokens = new BitSet();
            BitSet instanceFieldTokens = new BitSet();
             for (EfField field : fields) {
                field.verify(isInterface, classFieldNames, 
                             staticFieldTokens, instanceFieldTokens);
            }
    
            // verify methods
            HashSet<EfMethod> classMethodNames = new HashSet<EfMethod>();
            BitSet staticMethodTokens = new BitSet();
            BitSet instanceMethodTokens = new BitSet();
            int staticCount = 0;
            int instanceCount = 0;
            for (EfMethod method : methods) 
            {
                if (method.isStaticOrInit()) 
                    staticCount ++;
                else
                    instanceCount ++;
                method.verify(isInterface, classMethodNames, 
                              staticMethodTokens, instanceMethodTokens);
            }
            // BitSet.length is the highest set bit plus one, so this holds only when tokens run
            // 0..count-1 with no gaps. Static tokens {0,1,3} give length 4 against a count of 3
            // and fail.
            if (staticMethodTokens.length() != staticCount)
                throw new VerifierError("EfMethod.15");
            if (instanceMethodTokens.length() != instanceCount)
                throw new VerifierError("EfMethod.15");
        } catch (VerifierError ve) {
            // Any failure in this class is rethrown wrapped with the class name, so the error
            // message says where it happened.
            throw new VerifierError("EfClass.19", 
                                    EfNames.prettyClass(thisName()), 
                                    ve.getMessage());
        }
    }

    // for the given class calculate the size of the instance data
    public int declaredInstanceSize()
    {
        int size = 0;
        for (EfField f : fields)
            if (! f.isStatic()) {
                // The instance size is the largest field end, not a sum of sizes. A field with
                // token 3 and word size 2 ends at 5, so the size is at least 5 whatever other
                // fields there are.
                int end = f.token + f.wordSize();
                if (end > size)
                    size = end;
            }
        return size;
    }


    public String toString()
    {
        return EfNames.prettyClass(thisName());
    }
    
    // compare this old class to the latest one. determine if alterations can be made
    void compareTo( EfClass latest)
    {
        sameVersion = false;
        if ((accessFlag & 0x200) == 0) 
        {
            isInterface = false;
            //Final cannot be added to a class.
            if ( (accessFlag & 0x10) < 
                    (latest.accessFlag & 0x10))
                throw new VerifierError("RevisionError.4", thisName());
        } else {
            isInterface = true;
        }
        //Abstract cannot be added to a class; only a warning for interfaces
        if ((accessFlag & 0x400) < 
                (latest.accessFlag & 0x400)) {
            if (!isInterface)
                throw new VerifierError("RevisionError.5", thisName());
            else
                VerifierError.warning("RevisionWarning.2", thisName()); 
        }
        // remote cannot be removed
        if ((accessFlag & 0x1000) >
                (latest.accessFlag & 0x1000)) 
            throw new VerifierError("RevisionError.41", thisName());
        
        // shareable cannot be removed
        if ((accessFlag & 0x800) > 
                (latest.accessFlag & 0x800)) 
            throw new VerifierError("RevisionError.6", thisName());
        
        compareCommon(latest);
        checkNewMethods(latest);
        checkNewFields(latest);
    }

    void checkEquality(EfClass old) {
        // In this mode every flag, as well as every list length, must match exactly. compareTo
        // only forbids certain one-way changes.
        sameVersion = true;
        if ((accessFlag & 0x200) == 0) 
        {
            if ((accessFlag & 0x10) !=
                    (old.accessFlag & 0x10)) 
                throw new VerifierError("RevisionError.7", thisName());            
        }
        if ((accessFlag & 0x400) !=
                (old.accessFlag & 0x400)) 
            throw new VerifierError("RevisionError.7", thisName());            
        if ((accessFlag & 0x800) !=
                (old.accessFlag & 0x800)) 
            throw new VerifierError("RevisionError.7", thisName());            
        compareCommon(old);
    }
    
    void compareCommon(EfClass latest) {
        //Class Tokens Compatible? 
        if (token != latest.token)
        {
            throw new VerifierError("RevisionError.8", 
                                    thisName());            
        }
        // Interface flag must not change
        int accessInterface = accessFlag & 0x200;
        
        if ( accessInterface != (latest.accessFlag & 0x200))
            throw new VerifierError("RevisionError.9", 
                                     thisName());
        if (accessInterface == 0)
            compareSuperClasses(latest);
        
        // Interfaces are compared for every class, but super classes only for classes, since
        // interfaces keep their list of superinterfaces here instead.
        compareInterfaces(latest);
        
        compareMethodLists(latest);        
        
        compareFieldLists(latest);
    }

    private void compareSuperClasses(EfClass latest)
    {
        int i = 0, newPos = 0, oldPos = 0, pos = 0;
        int oldLm = supers.length;
        int newLm = latest.supers.length;
        boolean found = false;
        if (sameVersion 
            && (oldLm!=newLm))
        {
            throw new VerifierError("RevisionError.10", 
                                     thisName());
        }    
        String superstring;
        for (;i < oldLm ; i++) 
        {
            found = false;
            superstring = superName(i);
            // Check to see if superStrings are consistent
            for (int j = 0; j <newLm ; j++) 
            {
                if (superstring.equals(latest.superName(j)) )
                {
                    found = true;
                    break;
                }
            }
            if (!found)
                throw new VerifierError("RevisionError.12", 
                                         superstring ,      
                                         thisName());
        }
    }

    private void compareInterfaces(EfClass latest)
    {
        int i = 0, newPos = 0, oldPos = 0, pos = 0;
        int oldLm = interfaces.length;
        int newLm = latest.interfaces.length;
        boolean found = false;
        if (sameVersion 
            && (oldLm != newLm)) 
        {
            throw new VerifierError("RevisionError.13",
                                       thisName());
        }
        String iname;
        for (i = 0;i<oldLm ;i++ ) 
        {
            iname = interfaceName(i);
            found = false;
            for (int j = 0; j < newLm  && found == false; j++) 
            {
                if (iname.equals(latest.interfaceName(j))) 
                    found = true;
            }
            if (!found)
            {
                if (isInterface)
                    throw new VerifierError("RevisionError.14",
                                            iname,         
                                            thisName());
                else 
                    throw new VerifierError("RevisionError.15",
                                             iname,       
                                             thisName());
            }
        }
    }
    

    private void compareMethodLists( EfClass  latest)
    {
        int i = 0, newPos = 0, oldPos = 0,pos = 0;
        EfMethod newMethod = null;
        EfMethod oldMethod = null;
        int oldLm;
        int newLm;
        //Set up newMethod List so that new methods
        //numbers are tracked
        newMethodList = new Vector<EfMethod>(latest.methods.length);
        // The new list starts as a copy of every new method; each match below is removed, so what
        // stays afterwards has no counterpart in the old class.
        for (EfMethod m : latest.methods)
            newMethodList.addElement(m);
        oldLm = methods.length;
        newLm = newMethodList.size();
        if( sameVersion && (oldLm!=newLm) )
        {
            throw new VerifierError("RevisionError.16",
                                     thisName());            
        }
        for (i = 0; i < oldLm; i++) 
        {
            boolean found = false;
            oldMethod = methods[i]; 
            String oname = oldMethod.name();
            String osig = oldMethod.sig();
            for (pos = 0; pos < newMethodList.size(); pos++) {
               newMethod = newMethodList.get(pos);
               String nname = newMethod.name();
               String nsig = newMethod.sig();
               if (oname.equals(nname)
                    && osig.equals(nsig) ) 
               {
                    newPos = i;
                    found = true;
                    //Remove the match so that only the added methods
                    //are left in the list
                    newMethodList.removeElementAt(pos);
                    // Setting pos to the list size ends the inner loop after the first match.
                    // Removing the element first keeps one new method from pairing with two old
                    // ones.
                    pos=newMethodList.size(); //break loop
               }
            }
            // Every old method must match a new one by both name and signature. With three new
            // and four old methods, the fourth lands here unless it also exists in the new class.
            if (!found)
                throw new VerifierError("RevisionError.18", oname,      
                                         thisName());
            //Compare Methods
            if (sameVersion) {
                oldMethod.checkEquality(newMethod);
            } else {
                // The flag passed on is true only when final appears in the old class and is
                // absent from the new one.
                oldMethod.compareTo(newMethod,(accessFlag & 0x10) > 
                        (latest.accessFlag & 0x10));
            }
        }
    }
    
    private void checkNewMethods(EfClass latest) {
        // Anything left in newMethodList exists only in the new class, because matched entries
        // were removed by compareMethodLists, which must run first.
        if (newMethodList.size() > 0)
        {
            if (isInterface) 
            {
                EfMethod m = newMethodList.get(0);
                throw new VerifierError("RevisionError.42", m.name(),                           
                                         thisName());
            }
            // When either version is final, the leftover methods pass without the static check
            // below.
            if ((accessFlag & 0x10)  > 0|| 
                (latest.accessFlag & 0x10) > 0)
                return;
            int len = newMethodList.size();
            for (int i = 0; i < len; i++)
            {
                EfMethod m = newMethodList.get(i);
                if ((m.accessFlag & 0x8) == 0)
                    throw new VerifierError("RevisionError.19",m.name(),                               
                                             thisName()); 
            }
        }

    }
        
    boolean compareFieldLists(EfClass latest)
    {
        int i = 0, newPos = 0, oldPos = 0,pos = 0;
        EfField newField = null;
        EfField oldField = null;
        int oldLm;
        int newLm;
        // refExists is reset for every comparison and checkNewFields reads it, so this method must
        // run before that one.
        refExists = false;
        //Set up newFields so that new fields can be tracked
        this.newFields = new Vector<EfField>(latest.fields.length);
        for (EfField f : latest.fields)
            newFields.addElement(f);

        oldLm = fields.length;
        newLm = newFields.size();
        if (sameVersion)
        {
            if (oldLm != newLm)
                throw new VerifierError("RevisionError.20", 
                                         thisName()); 
        } else {
            // An older version with no fields has nothing to compare, and the method returns after
            // newFields is filled from the new class.
            if (oldLm == 0)
                return true;
        }
        for ( i = 0; i < oldLm; i++ ) 
        {
            boolean found = false;
            oldField = fields[i]; 
            String oname = oldField.name();
            // A field whose signature contains an "L" marks that the class has a reference field.
            // checkNewFields then uses this.
            if (!refExists && oldField.sig().indexOf("L") >= 0)
                refExists = true;
            for (pos = 0; pos < newFields.size(); pos++) {
               newField = newFields.get(pos);
               String nname = newField.name();
               if (oname.equals(nname)) 
               {
                    newPos = i; 
                    found = true;
                    //Remove the match so that only the added fields
                    //are left in the list
                    newFields.removeElementAt(pos);
                    pos = newFields.size(); //break out of loop
               }
            }    
            if (!found)
                throw new VerifierError("RevisionError.21",
                                        oname, 
                                        thisName());
            //Compare Fields
            if (sameVersion) {// same version
                oldField.checkEquality(newField);
            } else {
                oldField.compareTo(newField);
            }
        }
        return true;
    }
    
    void checkNewFields(EfClass latest) {
        // Leftover fields are new fields with no old field of the same name. They are checked only
        // when the old class has a reference field.
        if (newFields.size() > 0 && refExists)
        {
            for (int i = 0; i < newFields.size(); i++)
            {
                EfField f = newFields.get(i);
                // A leftover field that is neither a reference nor static is rejected.
                if (f.sig().indexOf("L") < 0 && 
                        (f.accessFlag & 0x8) <= 0)
                    throw new VerifierError("RevisionError.22", 
                                             f.name(),
                                             thisName());
            }
        }
    }
    
    public EfField getFieldForName(String fname)
    {
        for (EfField f : fields)
            if (f.name().equals(fname))
                return f;
        return null;  
    }


    public EfField getFieldForTokenAndFlag(int ftoken, boolean isStatic)
    {
        for (EfField f : fields)
            if (f.token == ftoken && isStatic == f.isStatic())
                return f;
        return null;       
    }

    public EfMethod getMethodForTokenAndFlag(int mtoken, boolean isStatic)
    {
        for (int i = 0; i < methods.length; i++)
            if ((methods[i].token == mtoken) && (isStatic == methods[i].isStaticOrInit()))
                return methods[i];
        return null;            
    }
    
    public EfMethod getMethodForNameAndSig(String name, String sig)
    {
        for (EfMethod m : methods )
           if (m.name().equals(name) && m.sig().equals(sig))
               return m;
        return null;
    }

    public EfMethod getMethodFromSupers(int mtoken, boolean isStatic)
    {
        for (int i = 0; i < supers.length; i++) {
            // The name of each superclass is resolved to its export class. A super that cannot be
            // resolved is skipped rather than treated as an error.
            EfClass sup = Classref.toExportClass(Classref.refForName(((EfConstant_ClassRef)ef.constantPool[supers[i]]).classname()));
            if (sup != null) {
               // The isStatic argument is ignored here, and only instance methods are looked up in
               // the supers. The first super holding the token wins.
               EfMethod m = sup.getMethodForTokenAndFlag(mtoken, false);
               if (m != null)
                   return m;
            }
        }
        return null;               
    }
}
