package com.sun.javacard.jcasm;

import com.sun.javacard.classfile2.CardUtils;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents a JCRE interface table of a class.
 * InterfaceTable objects are used to create interface tables in the
 * Class component of a CAP file.
 */
public final class InterfaceTable {
    
    /**
     * Position of this table, reported in the overflow error message.
     */
    private int tableIndex;
    private ClassIdentifier classId;

    private String className;
    private Vector tokenIndexes;
    private Vector tokenNames;
    private ClassInfo owner;
    private ClassInfo resolvedClass;
    
    /**
     * Creates a table for an interface known by class identifier; classId is the reference encoded
     * while the table is not resolved to a class of this package.
     */
    InterfaceTable(ClassInfo owner,
                   ClassIdentifier classIdentifier,
                   int tableIndex) {
        CardUtils.requireCondition0( true ,
                              "classIdentifier != null" );
        this.owner = owner;
        classId = classIdentifier;
        this.tableIndex = tableIndex;
        tokenIndexes = new Vector();
        tokenNames = new Vector();
    }

    /**
     * Creates a table for an interface known only by name. classId stays null, so such a table
     * must be resolved before encodeTable or encodeReference, which read classId otherwise.
     */
    InterfaceTable(ClassInfo owner,
            String className,
            int tableIndex) {
CardUtils.requireCondition0( className != null ,
         "className != null" );
this.owner = owner;
this.className = className;
this.tableIndex = tableIndex;
tokenIndexes = new Vector();
tokenNames = new Vector();
}
    
    /**
     * Adds a method token index to this interface table. 
     * @param index an index to the method token 
     */
    public final void addTokenIndex( int index ) {
	// At most 128 tokens are kept; further ones are reported and dropped. The count is written as
	// a single byte by encodeTable.
	if( tokenIndexes.size() < 128 ) {	
		tokenIndexes.addElement(new Integer(index));
	} else {
		Formatter.errorFormatted("itable.0",
		     			   new Object[] {
					     new Integer(tableIndex)});
		return;
	}
    }
    /**
     * Adds a method token index together with its token name.
     * @param tokenName the name of the token
     * @param index an index to the interface method token 
     */
    public final void addNamedTokenIndex( String tokenName, int index ) {
	// Names are kept index-aligned with tokenIndexes. ClassInfo.buildEntries requires both lists
	// to be the same length, so one table should not mix this method with addTokenIndex.
	if( tokenIndexes.size() < 128 ) {	
	       tokenIndexes.addElement(new Integer(index));
               tokenNames.addElement(tokenName);
	} else {
		Formatter.errorFormatted("itable.0",
		     			   new Object[] {
					     new Integer(tableIndex)});
		return;
	}
    }

    /**
     * Name of the interface, if the table was created by name.
     * @return name of interface. 
     */
    public final String getClassName(){
        return className;
    }
    
    /**
     * Class identifier of the interface that this table represents.
     * @return class identifier. 
     */
    public final ClassIdentifier getClassId() { 
        return classId; 
    }
                                  
    /**
     * The class that owns this table.
     * @return owner class. 
     */
    public final ClassInfo getOwner() { 
        return owner;
    }
    
    /**
     * Sets the class this interface table describes. 
     * @param c the class to which this interface is resolved. 
     */
    public final void setResolvedClass( ClassInfo c ) {
        CardUtils.requireCondition0( c != null , "c != null" );
        resolvedClass = c;
    }
    
    /**
     * Returns the resolved class of this table
     * @return the class this interface table describes. 
     */
    public final ClassInfo getResolvedClass() {
        // Callers check isResolved first; an unresolved table fails here.
        CardUtils.requireCondition0( resolvedClass != null , 
                              "resolvedTo != null" );
        return resolvedClass;
    }
    
    /**
     * Tests whether this class is resolved. 
     * @return whether this class is resolved. 
     */
    public final boolean isResolved() {
        if( resolvedClass != null ) {
            return true;
	} else {
	    return false;
	}
    }

    
    /**
     * @return the tokens names for method token indexes
     */
    public final Vector getTokenNames() {
        return tokenNames;
    }

    /**
     * @return the method token indexes
     */
    public final Vector getTokenIndexes() {
        return tokenIndexes;
    }
    
    /**
     * Encode this interface table into an array of bytes. 
     * @return an array of bytes describing this interface table. 
     */
    public final byte[] encodeTable() {
	// Layout is two reference bytes, a count byte, then one byte per token, so four tokens take 7
	// bytes. The length must equal getEncodedSize, which ClassInfo sums to size its output.
	byte[] result = new byte[ getEncodedSize() ];
	int tokenMark = 0;

        // A resolved table is written as the class's two-byte big-endian offset. Otherwise the
        // import index is written with bit 0x80 set to mark an external reference, followed by the
        // class token; import index 3 gives 0x83.
        if( isResolved() ) {
            int ref = resolvedClass.getRelocatedOffset();
	    result[tokenMark++] = ( byte )( ref >> 8 );
	    result[tokenMark++] = ( byte )ref;
        } else {
            CapPackage cp = owner.getConstantPool();
            ClassName cn = classId.getOwner();
	    result[tokenMark++]
                = ( byte )(cp.indexOfImport( cn ) | 0x80);
	    result[tokenMark++] 
                = ( byte )classId.getIndex();
        }

	result[tokenMark++] = ( byte )tokenIndexes.size();

	Enumeration tokens = tokenIndexes.elements(); 

	while( tokens.hasMoreElements() ) {
	    Integer index = ( Integer ) tokens.nextElement();
	    // Each token index keeps only its low eight bits.
	    result[tokenMark++] = ( byte )index.intValue();
	}
	
	return result;
    }

    /**
     * Encode this interface table reference into an array of bytes. 
     * @return an array of bytes describing this interface table. 
     */
    public final byte[] encodeReference() {
	// Same two-byte reference as the start of encodeTable, without the count or token list.
	byte[] result = new byte[2];

        if( isResolved() ) {
            int ref = resolvedClass.getRelocatedOffset();
	    result[0] = ( byte )( ref >> 8 );
	    result[1] = ( byte )ref;
        } else {
	    result[0]
                = ( byte )(owner.getConstantPool().indexOfImport( classId.getOwner() ) | 0x80);
	    result[1] = ( byte )classId.getIndex();
        }

	return result;

    }

    /**
     * Returns the number of bytes produced by {@link #encodeTable}.
     * @return the byte size of the encoded interface table. 
     */
    public final int getEncodedSize() {
	// Two reference bytes, one count byte, and one byte per token.
	return 3 + tokenIndexes.size();
    }

   

    /**
     * Returns a string representation of this InterfaceTable 
     * in the jcasm form.
     * @return a string representation of this InterfaceTable
     */
    @Override
    public final String toString() {
        StringBuffer result = new StringBuffer();
	result.append( ".interfaceTable " );
          
	// Tables created by name have no classId and print their name instead.
	result.append( ( classId == null )? 
                            className 
                            : classId.toString() );
	result.append(" {" + Formatter.lineSeparator);


	Enumeration tokens = tokenIndexes.elements(); 

	while( tokens.hasMoreElements() ) {
	    Integer index = ( Integer ) tokens.nextElement();
	    result.append( Formatter.hexByte(( byte )index.intValue() ) + 
                 ";" + Formatter.lineSeparator);
	}

	result.append( "}" );

        return result.toString();
    }
}
