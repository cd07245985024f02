package com.sun.javacard.jcasm;

import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.converter.util.ByteUtil;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a class or interface of a package.
 * ClassInfo objects are used to create entries of the Class component
 * of a CAP file.
 */
public final class ClassInfo extends MemberInfo2 implements Orderable {
    /**
     * After buildEntries these are ordered by ascending unsigned hash.
     */
    public Vector entries;   // Type ExternalRef    


    private ClassIdentifier identifier;
    protected CapPackage constantPool;
    protected ClassInfo superClass;
    private String superClassName;
    private ClassIdentifier superClassIdentifier;
    private Vector fields;
    private boolean sealed;
    private boolean hasSourceName;
    public MethodTable publicMethodTable;
    public MethodTable packageMethodTable;
    public Vector interfaceTables;
    public Vector secondaryInterfaceTables;
    public Vector interfaceEntries;
    public Hashtable methodsByName;
    public Hashtable fieldsByName;
    Vector usedIds = new Vector();  // holds Short ids
    private String sourceName = null;
    /**
     * While this is true, assignIds returns without recomputing hashes.
     */
    boolean idsAssigned = false;

    private int virtualCount;
    /**
     * 0xff means there is no reference-typed instance field.
     */
    private int firstVirtualIndex;
    private int tableSize;
    private Vector methodList;

    
    
    /**
     * Collects one ExternalRef per distinct token index across all secondary interface tables,
     * assigns hashes, then orders the entries by hash. Hashes must be assigned before the sort,
     * which reads them.
     */
    final void buildEntries() {
        for( int k = 0; k < secondaryInterfaceTables.size(); k++ ) {
            InterfaceTable next 
                = ( InterfaceTable ) secondaryInterfaceTables.elementAt( k );
            Vector tokens = next.getTokenNames();
	    Vector indexes = next.getTokenIndexes();

	    // Names and indexes are parallel lists filled by addNamedTokenIndex.
	    CardUtils.requireCondition0( tokens.size() 
                                  == indexes.size() , 
			      "NameTableSize == TokenTableSize" );
	    for( int i = 0; i < indexes.size(); i++ ) {
		String token = (String)tokens.elementAt( i );
		int index = ( ( Integer )indexes.elementAt( i ) ).intValue();
		boolean found = false;
	        // An index already present, whether from this table or an earlier one, is not added
	        // again, so each token index appears once.
	        for( int j = 0; j < entries.size(); j++ ) {
		    ExternalRef ref 
                        = ( ExternalRef )entries.elementAt( j );
		    if( ref.tokenIndex == index ) {
			found = true;
			break;
		    }
		}
	        {
		    if( !found ) {
		        ExternalRef ref = new ExternalRef( token, index, this );
		        entries.add( ref );
		    }
		}
            }
        }

	assignIds();

        Vector result = new Vector();

	// Selection sort that repeatedly moves the smallest remaining entry; the cost is quadratic in
	// the entry count.
	while( entries.size() > 0 ) {
	    ExternalRef next = removeSmallestEntry();
	    result.addElement( next );
	}

	entries = result;
    }

    /**
     * Constructs a ClassInfo object with the specified attributes
     * @param constantPool package containing this class
     * @param modifiers class access flags
     * @param name class name. 
     * @param id class identifier
     * @param flags additional flags passed on to the member
     */
    public ClassInfo( CapPackage constantPool, 
                      int modifiers, 
                      String name, 
                      ClassIdentifier id, 
                      int flags  ) {
        super( modifiers, name, flags, 0 );
        CardUtils.requireCondition0( true , "id != null" );
	entries = new Vector();
        this.constantPool = constantPool;
        identifier = id;
	methodsByName = new Hashtable();
	fieldsByName = new Hashtable();
        fields = new Vector();
        interfaceTables = new Vector( 4 );
        secondaryInterfaceTables = new Vector( 4 );
        methodList = new Vector();
        // 0xff until layoutMethods finds a reference field.
        firstVirtualIndex = 0xff;
        sealed = false;

        // Only interfaces get a superinterface list; addInterfaceByName and addInterfaceById rely
        // on this.
        if( Modifier.isInterface( modifiers ) ) {
            interfaceEntries = new Vector();
        }

    }


    /**
     * Removes and returns the entry with the smallest hash; entries must not be empty. Equal
     * hashes keep insertion order, because only a strictly smaller value replaces the candidate.
     */
    private ExternalRef removeSmallestEntry() {
  
	ExternalRef result = ( ExternalRef )entries.elementAt( 0 );
	// Hashes hold sign-extended 16-bit values. Clearing bit 31 ranks them as unsigned, so 0x7FFF
	// (32767) comes before 0x8000, which masks to 0x7FFF8000.
	int value = result.hash & 0x7FFFffff;

	for( int i = 1; i < entries.size(); i++ ) {
	    ExternalRef next = ( ExternalRef )entries.elementAt( i );
	    int nextValue = next.hash & 0x7FFFffff;
	
	    if( value > nextValue ) {
	       result = next;
	       value = nextValue;
	    }
	}

	entries.removeElement( result );
	return result;
    }

    /**
     * The class identifier of this class.
     * @return the <code>ClassIdentifier</code> assigned to this
     *     <code>ClassInfo</code>, or <code>null</code>
     *     if one is not assigned.
     */
    public final ClassIdentifier getIdentifier() {
        return identifier; 
    }

    /**
     * The package from which this ClassInfo was created.
     * @return the <code>CapPackage</code> in which this class 
     *        is described. 
     */
    public final CapPackage getConstantPool() {
        return constantPool;
    }

    /**
     * Sets the Superclass of this class.
     * @param superClass the <code>ClassInfo</code> representing the 
     * class that this <code>ClassInfo</code> extends.
     */
    public final void setSuperClass( ClassInfo superClass ) {
        // The name and identifier are also taken from superClass, so it must not be null.
        this.superClass = superClass;
        superClassName = superClass.getName();
        superClassIdentifier = superClass.identifier;
    }

    /**
     * The Superclass of this class.
     * @return the <code>ClassInfo</code> representing the 
     * class that this <code>ClassInfo</code> extends.
     */
    public final ClassInfo getSuperClass() {
        return superClass;
    }

    /**
     * Sets the fully-qualified name of the Superclass of this class,
     * including the package name to which the Superclass belongs.
     * @param name the name of the class that this <code>ClassInfo</code> 
     *             extends.
     */
    public final void setSuperClassName( String name ) {
        superClassName = name;
    }

    /**
     * The fully-qualified name of the Superclass of this class, including the 
     * package name to which the Superclass belongs.
     * @return the name of the class that this <code>ClassInfo</code> extends.
     */
    public final String getSuperClassName() {
        return superClassName;
    }

    /**
     * Sets the ClassIdentifier representing the Superclass of 
     * this class.
     * @param id the <code>ClassIdentifier</code> of the class that this
     *           <code>ClassInfo</code> extends.
     */
    public final void setSuperClassIdentifier( ClassIdentifier id ) {
        superClassIdentifier = id;
    }

    /**
     * The ClassIdentifier representing the Superclass of this class.
     * @return the <code>ClassIdentifier</code> of the class that this 
     *    <code>ClassInfo</code> extends.
     */
    public final ClassIdentifier getSuperClassIdentifier() {
        return superClassIdentifier;
    }
    
    /**
     * Adds a method.
     * @param m a <code>MethodInfo</code> which is to be this 
     *   class's member.
     */
    public final void addMethod( final MethodInfo m ) {
        CardUtils.requireCondition0( m != null , "jcMethod != null" );
        String methodName = m.getName();

	// A name already present is reported and the method is not added.
	if( methodsByName.containsKey( methodName ) ) {
	    Formatter.errorFormatted("class.1", 
                                     new Object[] { methodName, name} );
	    return;
        }
        // Interfaces accept only abstract methods.
        if( Modifier.isInterface( modifiers )
	    && !Modifier.isAbstract( m.getModifiers() ) ) {
	    Formatter.errorFormatted("class.9", 
					  new Object[]{m.getName(),name});
	    return;
	}

        // The TypeRef is a second key in the same table, so a method can be found by name or by
        // reference. A reference already present rejects the method before its name is registered.
        TypeRef ref = m.getInfo();

	if( ref != null ) {
	
	    if( methodsByName.containsKey( ref ) ) {
	        Formatter.errorFormatted("class.2", 
				  new Object[]{new Integer( 
                                       ref.getIndex() ), name} );

	        return;
	    }
            methodsByName.put( ref, m );
        }

        m.resolve();
        methodsByName.put( methodName, m );
        methodList.addElement( m );
    }

    /**
     * The methods of this class.
     * @return an <code>Enumeration</code> of all methods added to this
     * class by {@link #addMethod} method.
     */
    public final Enumeration getMethods() {
        return methodList.elements();
    }
    
    /**
     * Adds a field.
     * @param f a <code>MemberInfo</code> object which is to be this 
     *   class's field.
     */
    public final void addField( final MemberInfo f ) {
        CardUtils.requireCondition0( true , "field != null" );
        String fieldName = f.getName();
	// A duplicate name is reported and the field is not added.
	if( fieldsByName.containsKey( fieldName ) ) {
	    Formatter.errorFormatted("class.3", 
                                     new Object[]{fieldName,name});
	    return;
	}
	// Interface fields must be both static and final.
	if( Modifier.isInterface( modifiers ) 
            && ( !Modifier.isFinal( f.getModifiers() ) 
                 || !Modifier.isStatic( f.getModifiers() ) ) ) {
	    Formatter.errorFormatted("class.10", 
                new Object[]{f.getName(),name});
	    return;
	}
        // The InitialValue is a second lookup key. For instance fields, its index is the slot that
        // layoutMethods uses.
        InitialValue value = f.getInitialValue();

	if( value != null ) {

	    if( fieldsByName.containsKey( value ) ) {
	        Formatter.errorFormatted("class.4", 
				  new Object[]{new Integer( 
                                                value.getIndex() ), name} );

	        return;
	    }
            fieldsByName.put( value, f );

        }
	
        fieldsByName.put( fieldName, f );
        fields.addElement( f );
    }

    /**
     * The fields of this class.
     * @return an <code>Enumeration</code> of all fields added to this
     * class by {@link #addField} method.
     *  
     */
    public final Enumeration getFields() {
        return fields.elements();
    }

    /**
     * Returns the size of this class's instance fields in words.
     * @return the instance field size. 
     */
    public final int getTableSize() { 
        return tableSize; 
    }
    
    /**
     * Returns the slot of the first non-primitive instance field.
     * @return the slot of the first non-primitive instance field,
     * or 0xff if there is none. 	
     */
    public final int getFirstVirtualIndex() { 
        return firstVirtualIndex; 
    }
    
    /**
     * Returns the number of non-primitive instance fields. 
     * @return the number of non-primitive instance fields. 
     */
    public final int getVirtualCount() { 
        return virtualCount; 
    }
    
    /**
     * Tests whether this class is accessible.
     * @return whether this class is accessible or not.
     */
    public final boolean isAccessible() {
	boolean result = false;

        if( !Modifier.isPublic( modifiers )
                          && !Modifier.isProtected( modifiers ) ) {
            return false;
        }

        // True when the package has no fixups, or when this is a sealed interface.
        if( constantPool.getFixupCount() == 0
              || ( sealed 
                   && Modifier.isInterface( modifiers ) ) ) {
            result = true;
        }

        return result;
    }

    /**
     * Returns whether this class is sealed.
     * @return whether this class is sealed.
     */
    public final boolean isSealed() { 
        return sealed; 
    }

    /**
     * Seals this class.
     */
    final void seal() { 
        sealed = true; 
    }

    /**
     * Returns the summed instance field size of all superclasses 
     * of this class.
     * @return the instance field size of all superclasses in words.
     */
    public final int getInheritedTableSize() {
        // Every superclass must already be laid out, since its tableSize is read as it stands.
        int result = 0;
	ClassInfo ci = superClass;

	while( ci != null ) {
	    result += ci.tableSize;
	    ci = ci.superClass;
	}
	
	return result;
    }

    /**
     * Compares two ClassInfo objects whether they are related by 
     * inheritance hierarchy and whether they are interfaces.
     * @param o the compared <code>ClassInfo</code> object. 
     * @return -1 if this class comes before o; 1 if it comes after o;
     *         0 if unrelated
     */
    public final int compareInheritance( final Object o ) {
        // Interfaces order before classes, and an ancestor orders before its subclass. For A
        // extends B, B.compareInheritance(A) is -1 and A.compareInheritance(B) is 1. A class
        // compared with itself gives -1.
        ClassInfo other = ( ClassInfo )o;

        if( Modifier.isInterface( other.getModifiers() ) 
            && !Modifier.isInterface( getModifiers() ) ) {
            return 1;
        }
	if( !Modifier.isInterface( other.getModifiers() ) 
            && Modifier.isInterface( getModifiers() ) ) {
            return -1;
        }
	ClassInfo ci = other;

	while( ci != null ) {

            if( ci.equals( this ) ) {
                return -1;
            }
            // try next superclass

	    ci = ci.superClass;
        }

	ci = this;

	while( ci != null ) {

            if( ci.equals( other ) ) {
                return 1;
            }
            // try next superclass

	    ci = ci.superClass;
        }

	return 0;
    }
  
    /**
     * Sorts the fields of this class and computes the instance field
     * size and reference field counts.
     */
    public final void layoutMethods() {
        // Lays out fields: statics are grouped by category, instance fields are placed by slot,
        // and tableSize, firstVirtualIndex and virtualCount are recomputed. With no fields these
        // stay at 0, 0xff and 0.
        tableSize = 0;
        firstVirtualIndex = 0xff;
        virtualCount = 0;
        // Twice the field count bounds the slot numbers, allowing up to two words per field; a
        // slot at or above this is rejected.
        int maxSlot = fields.size() << 1;
	// One row per static category, each filled from index 0 without gaps.
	MemberInfo[][] map 
            = new MemberInfo[4][maxSlot];
	MemberInfo[] fieldMap 
            = new MemberInfo[maxSlot];
	int r1s2ar = 0;     // static reference arrays with attributes
	int r2s3ar = 0;     // other static references
	int r3s4ar = 0;     // static primitives without attributes
	int r4s5ar = 0;     // static primitives with attributes
        Enumeration fieldIter = fields.elements();

	while( fieldIter.hasMoreElements() ) {
            MemberInfo f = ( MemberInfo )fieldIter.nextElement();

	    if( Modifier.isStatic( f.getModifiers() ) ) {
	        if( !f.getDescriptor().isPrimitive() ) {

		    if( f.getDescriptor().isArray() 
                        && f.getAttributes() != null ) {
                        map[0][r1s2ar++] = f;
	            } else {
                        map[1][r2s3ar++] = f;
	            }
		} else {

                    if( f.getAttributes() == null ) {
                        map[2][r3s4ar++] = f;
	            } else {
                        map[3][r4s5ar++] = f;
		    }
		}
            } else {
		// An instance field's slot comes from its InitialValue index. A slot that is out of range
		// or already taken is reported, and the field is left out of the layout.
		int slot = f.getInitialValue().getIndex();

                if( slot >= maxSlot ) {
		    Formatter.errorFormatted("class.7", 
			new Object[] {f.getName(), 
			f.getOwner().getName()});
		    continue;
		}
		
		if( fieldMap[slot] != null ) {
		    Formatter.errorFormatted("class.8", 
			new Object[] {f.getName(), 
			f.getOwner().getName()});
		    continue;
		}
		fieldMap[slot] = f;
	    }
	}

        Vector sortedFields = new Vector( fields.size() );

	// static fields first, in category order

	for( int i = 0; i < 4; i++ ) {
	    int j = 0;

	    // Rows are contiguous, so the first null ends a category; all rows share the length
	    // maxSlot.
	    while( j < map[0].length
                   && map[i][j] != null ) {
		sortedFields.addElement( map[i][j++] );
	    }
	}

        int index = 0;
 
	for( int i = 0; i < maxSlot; i++ ) {
            MemberInfo f = fieldMap[i];

            if( f == null ) {
                continue;
            }
	    int slot = f.getInitialValue().getIndex();
            // Words per field: value sizes 1 and 2 give 1 word, size 4 gives 2.
            int words = Math.max( 2, f.getValueSize() ) / 2;

            // Slots must follow each other without gap or overlap. A mismatch is reported, and
            // layout continues from this field's slot.
            if( slot != index ) {
		Formatter.errorFormatted("class.7", new Object[] {
				f.getName(), f.getOwner().getName()});
            }
            index = slot + words;
	    // firstVirtualIndex takes the lowest reference slot, because fieldMap is walked in slot
	    // order.
	    if( !f.getDescriptor().isPrimitive() ) {
                virtualCount++;

                if( firstVirtualIndex == 0xff ) {
                     firstVirtualIndex = slot;
		}
	    }
            tableSize += words;
            sortedFields.addElement( f );
	}

        // Field order is now statics by category, then instance fields by slot; fields left out
        // above are dropped.
        fields = sortedFields;
    }


    /**
     * Add a class interface table to this class.
     * @param itable the interface table to add.
     */
    public final void addInterfaceTable( final InterfaceTable itable ) {
        CardUtils.requireCondition0( itable != null , "inter != null" );
        // At most 15 tables, because toBytes packs the count into the low four bits of the flag
        // byte.
        if ( interfaceTables.size() >= 15 ) {
            Formatter.errorFormatted("class.5",
			      new Object[] { name } );
        }
	interfaceTables.addElement( itable );
    }
    
    /**
     * Add a secondary interface table to this class.
     * @param itable the interface table to add.
     */
    public final void addSecondaryInterfaceTable( final InterfaceTable itable ) {
        CardUtils.requireCondition0( itable != null , "inter != null" );
        // Same limit of 15 as for primary tables.
        if ( secondaryInterfaceTables.size() >= 15 ) {
            Formatter.errorFormatted("class.5",
			      new Object[] { name } );
        }
	secondaryInterfaceTables.addElement( itable );
    }
    
    /**
     * Add a superinterface to this interface by name. 
     * @param name the name of the superinterface.
     */
    public final void addInterfaceByName( String name ) {
        // Only interfaces have interfaceEntries.
        CardUtils.requireCondition0( isInterface() , "!isInterface" );

	interfaceEntries.addElement( new ClassReference( this, name ) );
    }
    
    /**
     * Add a superinterface to this interface by class identifier. 
     * @param ident the class identifier of the superinterface.
     */
    public final void addInterfaceById( ClassIdentifier ident ) {
        CardUtils.requireCondition0( isInterface() , "!isInterface" );
        
	interfaceEntries.addElement( new ClassReference( this, ident ) );
    }
    


    /**
     * Enable the SourceFile attribute for this class.
     * @param enable not used; the attribute is always enabled.
     */
    public final void enableSourceName( boolean enable ) {
        hasSourceName = true;
	constantPool.markFinished();
    }

    /**
     * Returns whether this class is an interface
     * @return whether this class is an interface.
     */
    public final boolean isInterface() {
        return Modifier.isInterface( modifiers );
    }
    

    /**
     * Returns whether this class has the SourceFile attribute enabled.
     * @return whether this class has the SourceFile attribute enabled.
     */
    public final boolean hasSourceNameFlag() {
        return hasSourceName;
    }

    /**
     * The class information of this class as bytes.
     * @return the class data in the class component data format
     *       as an array of bytes.
     */
    public final byte[] toBytes() {
        // The buffer is sized by getByteSize, which must count exactly the bytes written here.
        byte[] result = new byte[ getByteSize() ];
        int mark = 0;
	int flags = 0;
	
	// Flag bits are 0x80 interface, 0x40 sealed and 0x20 source name; the low four bits carry the
	// superinterface or interface table count.
	if( sealed ) {
            flags |= 0x40;
        }
	if( hasSourceName ) {
	    flags |= 0x20;
        }

	if( isInterface() ) {
	    flags |= 0x80;
            result[mark++]
                = ( byte )(flags 
                           | ( interfaceEntries.size() 
                               & 0xf));
	    Enumeration interfaces = interfaceEntries.elements();

	    while( interfaces.hasMoreElements() ) {
		ClassReference intf 
                    = ( ClassReference )interfaces.nextElement();

                // Resolved references are two-byte offsets; others are the import index with 0x80
                // set, followed by the class token.
                if( intf.isResolved() ) {
		    int offset = intf.getResolved().getRelocatedOffset();
		    result[mark++] = ( byte )( offset >> 8 );
		    result[mark++] = ( byte )offset;
                } else {
                    ClassIdentifier cid = intf.getClassId();
                    ClassName cName = cid.getOwner();
  		    result[mark++] 
                        = ( byte )(constantPool.indexOfImport( 
                                                    cName ) | 0x80);
    		    result[mark++] = ( byte )cid.getIndex();
                }
	    }
            if( hasSourceName ) {
                String name =  getName() ;
                // Only the part after the last '/' is written, length-prefixed; "a/b/Foo" gives 3
                // followed by the bytes of Foo. A name without '/' is written whole.
                String sourceName 
                    = name.substring( name.lastIndexOf( "/" ) + 1 );
                byte[] ascii = sourceName.getBytes();
                result[mark++] = ( byte )ascii.length;
                
                for( int i = 0; i < ascii.length; i++ ) {
                    result[mark++] = ascii[i];
                }
            }
        } else {
	    result[mark++] 
                = ( byte )(flags | ( interfaceTables.size() 
                                     & 0xf));

	    // 0xFFFF marks no superclass. An identifier without a ClassInfo gives an external
	    // reference; otherwise the superclass's relocated offset is written.
	    if( superClass == null 
                && superClassIdentifier == null ) {
		result[mark++] = ( byte )0xff;
		result[mark++] = ( byte )0xff;
            } else if( superClass == null ) {
                ClassName cNam = superClassIdentifier.getOwner();
		result[mark++] 
                    = ( byte )(constantPool.indexOfImport( cNam ) | 0x80);
		result[mark++] 
                    = ( byte )superClassIdentifier.getIndex();
            } else {
		int offset = superClass.getRelocatedOffset();
		result[mark++] = ( byte )( offset >> 8 );
		result[mark++] = ( byte )offset;
            }

	    // Seven one-byte fields follow. With the flag byte and the superclass reference they make
	    // the 10 header bytes counted by getByteSize.
	    result[mark++] = ( byte )tableSize;
	    result[mark++] = ( byte )firstVirtualIndex;
	    result[mark++] = ( byte )virtualCount;
	    result[mark++] = ( byte )publicMethodTable.getBaseIndex();
	    result[mark++] = ( byte )publicMethodTable.countMethods();
	    result[mark++] = ( byte )packageMethodTable.getBaseIndex();
	    result[mark++] = ( byte )packageMethodTable.countMethods();

	    Enumeration methods = publicMethodTable.enumerateMethods();

	    while( methods.hasMoreElements() ) {
                MethodInfo m = ( MethodInfo )methods.nextElement();

                // Empty public table slots are written as 0xFFFF; package table slots must all be
                // filled.
                if( m != null ) {
		    int offset = m.getRelocatedOffset();
		    result[mark++] = ( byte )( offset >> 8 );
		    result[mark++] = ( byte )offset;
                } else {
		    result[mark++] = ( byte )0xff;
		    result[mark++] = ( byte )0xff;
                }
            }

	    methods = packageMethodTable.enumerateMethods();

	    while( methods.hasMoreElements() ) {
                MethodInfo m = ( MethodInfo )methods.nextElement();
                CardUtils.requireCondition1( m != null , "m!= null" );
		int offset = m.getRelocatedOffset();
		result[mark++] = ( byte )( offset >> 8 );
		result[mark++] = ( byte )offset;
            }

	    Enumeration itables = interfaceTables.elements();

	    while( itables.hasMoreElements() ) {
                InterfaceTable next 
                    = ( InterfaceTable )itables.nextElement();
                byte[] nextBytes = next.encodeTable();
                System.arraycopy( nextBytes, 0, 
                                  result, mark, nextBytes.length );
                mark += nextBytes.length;
            }
            
            // This section is present only with the source name flag, matching getByteSize.
            if( hasSourceName ) {
                // external references
                result[mark++] = ( byte )entries.size();

                if( entries.size() > 0 ) {
                    Enumeration externs = entries.elements();

                    while( externs.hasMoreElements() ) {
                        ExternalRef next 
                            = ( ExternalRef )externs.nextElement();
                        // Each entry is 5 bytes: hash, address relative to the constant pool's
                        // base offset, and token index.
                        int addr = constantPool.getConstantPool().baseOffset
                                   + next.offset;
                        // hash
                        result[mark++] = ( byte )(next.hash >> 8);
                        result[mark++] = ( byte )next.hash;
                        // address and token
                        result[mark++] = ( byte )(addr >> 8);
                        result[mark++] = ( byte )addr;
                        result[mark++] = next.tokenIndex;
                    }
                }

                // The prefix chosen by assignIds is written length-prefixed, or a single zero byte
                // when none is set.
                if( this.sourceName != null ) {
                    byte[] prefixBytes = this.sourceName.getBytes();
                    result[mark++] = ( byte )prefixBytes.length;

                    for( int i = 0; i < prefixBytes.length; i++ ) {
                        result[mark++] = prefixBytes[i];
                    }
                } else {
                    result[mark++] = ( byte )0;
                }
                
                // the source file name
                String name = getName();
                String sourceName
                    = name.substring( name.lastIndexOf( "/" ) + 1 );
                byte[] ascii = sourceName.getBytes();
                result[mark++] = ( byte )ascii.length;
                
                for( int i = 0; i < ascii.length; i++ ) {
                    result[mark++] = ascii[i];
                }

                // secondary interface table references
                result[mark++] = ( byte )secondaryInterfaceTables.size();
                // Secondary tables are written as references only: a count byte, then two bytes
                // each.
                Enumeration unions = secondaryInterfaceTables.elements();

                while( unions.hasMoreElements() ) {
                    InterfaceTable next 
                        = ( InterfaceTable )unions.nextElement();
                    byte[] nextBytes = next.encodeReference();
                    System.arraycopy( nextBytes, 0, result, mark, 2 );
                    mark += 2;
                }
            }
        }
            

        return result;
    }

  

    /**
     * The size of the class information structure as written by
     * {@link #toBytes}.
     * @return the size of this class in the CAP file.
     */
    public final int getByteSize() {

        if( isInterface() ) {
            // An interface takes a flag byte plus two bytes per superinterface, plus the
            // length-prefixed source name.
            int result = 1 + ( interfaceEntries.size() << 1 );
            
            if( hasSourceName ) {
                result 
                    += name.substring( name.lastIndexOf( "/" ) 
                                         + 1 ).getBytes().length + 1;
            }
            return result;
        }
	int result;

        // A 10-byte header plus two bytes per method table entry. For example, 3 public and 1
        // package entries with one interface table of 2 tokens give 10 + 8 + 5 = 23 bytes.
        result = 10 
                + 2 * packageMethodTable.countMethods()
		+ 2 * publicMethodTable.countMethods();

        Enumeration itables = interfaceTables.elements();

        while( itables.hasMoreElements() ) {
            InterfaceTable next 
                = ( InterfaceTable )itables.nextElement();
            result += next.getEncodedSize();
        }

        if( hasSourceName ) {
	    String name = this.name.substring( this.name.lastIndexOf( "/" ) + 1 );
            // One entry count byte plus five bytes per external entry.
            result += 1 + entries.size() * 5;

            if( sourceName != null ) {
                result += sourceName.getBytes().length + 1;
            } else {
                result += 1;
            }
            result += name.getBytes().length + 1;
            result += 1 + ( secondaryInterfaceTables.size() << 1 );
        }

        return result;
    }

    /**
     * The object as String in the jcasm grammar.
     * @return the object as String determined by the jcasm grammar.
     */
    @Override
    public final String toString() {
        StringBuffer result = new StringBuffer();

        if( isInterface() ) {
            result.append( ".interface" );
        } else {
            result.append( ".class" );
        }
	result.append( " " + super.toString() );
	
	if( identifier != null ) {
            result.append( " <" + identifier + ">" );
        }
        result.append(" {" + Formatter.lineSeparator);
	result.append(".fields {" + Formatter.lineSeparator);

	Enumeration fields = this.fields.elements();

	while( fields.hasMoreElements() ) {
            MemberInfo next = ( MemberInfo )fields.nextElement(); 
	    result.append( next + ";" + Formatter.lineSeparator );
        }

	result.append("}" + Formatter.lineSeparator );
 
        if( publicMethodTable != null ) {
            result.append("public method table base: " 
                + publicMethodTable.getBaseIndex() + ", ");
            result.append("public method table count: " 
                + publicMethodTable.countMethods() + Formatter.lineSeparator);
	    Enumeration methods 
                = publicMethodTable.enumerateMethods();

	    while( methods.hasMoreElements() ) {
                methods.nextElement();
            }
        }

        if( packageMethodTable != null ) {
            result.append("package method table base: " 
                + packageMethodTable.getBaseIndex() + ", ");
            result.append("package method table count: " 
                + packageMethodTable.countMethods() + Formatter.lineSeparator);
	    Enumeration methods 
                = publicMethodTable.enumerateMethods();

	    while( methods.hasMoreElements() ) {
                methods.nextElement();
            }
        }

        Enumeration itables = interfaceTables.elements();

        while( itables.hasMoreElements() ) {
            InterfaceTable next 
                = ( InterfaceTable )itables.nextElement();
            result.append( next + Formatter.lineSeparator );
        }
        
	Enumeration methods = methodList.elements();
  
        while( methods.hasMoreElements() ) {
            MethodInfo next = ( MethodInfo )methods.nextElement(); 
	    result.append( next );
        }

	result.append("}" + Formatter.lineSeparator);
       
        return result.toString();
    }

  
    /**
     * Runs assignIds first, so the prefix matches the current entries.
     */
    public final String getSourceName() {
        assignIds();
        return sourceName;
    }
    
    // Assigns hashes to the external entries, growing the prefix
    // until all hashes are distinct.
    private void assignIds() {

        if( idsAssigned ) {
            return;
        }
		// Tries prefix bytes 0 through 0x7f. Each entry is hashed as the prefix plus its name, and
		// a collision restarts all entries with the next prefix.
		byte[] prefix = new byte[] { 0 };
                usedIds.removeAllElements();
	
                // With no entries the loop does not run and sourceName is left unchanged.
                for( int i = 0; i < entries.size(); i++ ) {
                    sourceName = new String( prefix );
                    ExternalRef next 
                        = ( ExternalRef )entries.elementAt( i );
                    Short id = new Short( ByteUtil.shortHash( 
                                           sourceName + next.name ) );
	
                    if( usedIds.indexOf( id ) < 0 ) {
                        usedIds.addElement( id );
                        next.hash = id.shortValue();
                        idsAssigned = true;
		    } else {
                        usedIds.removeAllElements();
                        // Set to -1 so that the loop increment restarts at entry 0.
                        i = -1;
                        sourceName = null;
			idsAssigned = false;

			// A collision at the last prefix ends the process.
			if( prefix[0] == ( byte )0x7f  ) {
			    Formatter.errorFormatted( "cap.4", 
				new Object[] { getName() } );
			    System.exit( 1 );
                        } else {
                            prefix[0]++;
			}
			 
		    }
                }

    }

}
