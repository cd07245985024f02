/*
 * Holds an export file's constant pool as an ordered list whose positions are the indices stored
 * by other entries, fields and attributes. Reading runs parse, which builds one entry per tag, and
 * then resolve, which lets each entry turn its indices into values once every entry exists.
 * Building runs the add methods, which reuse an equal entry of the same kind or append a new one
 * and return its index. toBinary then writes the count and the entries in list order.
 */
package com.sun.javacard.exportfile;

import com.sun.javacard.basicstructure.PackageDefinition;
import com.sun.javacard.converter.ConverterInternalError;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

public class EfConstantPool {

    /**
     * A position in this vector is the constant pool index, so removing or reordering entries
     * would invalidate indices already stored elsewhere.
     */
    Vector<EfConstant> constants;

    public EfConstantPool( int initialSize ) {
        constants = new Vector<EfConstant>( initialSize );
    }

    public EfConstantPool() {
        constants = new Vector<EfConstant>( 50 );
    }

    public int getSize() {
        return constants.size();
    }

    public void parse( DataInputStream stream ) throws IOException {
        // The count is a u2, so from 0 to 65535 entries.
        int size = stream.readUnsignedShort();
        EfConstant cp;

        for( int i = 0; i < size; i++ ) {
            // An unrecognized tag stops parsing at once and keeps only the entries read so far.
            int tag = stream.readByte();
            switch( tag ) {
                case 3:
                    cp = new EfConstantInteger( this );
                    break;
                case 1:
                    cp = new EfConstantUtf8( this );
                    break;
                case 7:
                    cp = new EfConstantClassRef( this );
                    break;
                case 13:
                    cp = new EfConstantPackage( this );
                    break;
                default:
                    return;
            }
            // Each entry reads its own body after the tag, and references inside it stay raw
            // indices until resolve.
            cp.parse(stream);
            constants.addElement(cp);
        }
    }
        
    public EfConstant[] getConstants() {
        // Returns a fresh array, so callers can scan it while the add methods grow the vector.
        EfConstant[] a = new EfConstant[constants.size()];
        constants.copyInto(a);
        return a;
    }

    public EfConstant getAt(int i) {
        try {
            return constants.elementAt(i);
        } catch( ArrayIndexOutOfBoundsException e ) {
            throw new ExportFileFormatError();
        }
    }

    public EfConstantPackage getConstantPackage( int i ) {
        EfConstant old = getAt(i);
        // A valid index that holds another kind of constant is also a format error; the other
        // typed getters follow the same rule.
        if( !(old instanceof EfConstantPackage) )
            throw new ExportFileFormatError();
        return (EfConstantPackage) old;
    }
    public EfConstantClassRef getConstantClassRef( int i ) {
        EfConstant old = getAt(i);
        if( !(old instanceof EfConstantClassRef) )
            throw new ExportFileFormatError();
        return (EfConstantClassRef) old;
    }

    public EfConstantInteger getConstantInteger( int i ) {
        EfConstant old = getAt(i);
        if( !(old instanceof EfConstantInteger) )
            throw new ExportFileFormatError();
        return (EfConstantInteger) old;
    }
    public EfConstantUtf8 getConstantUtf8( int i ) {
        EfConstant old = getAt(i);
        if( !(old instanceof EfConstantUtf8) )
            throw new ExportFileFormatError();
        return (EfConstantUtf8) old;
    }

    public void resolve() {
        Enumeration e = constants.elements();
        // Must run after parse has read every entry, because an entry may refer to one stored
        // after it.
        while( e.hasMoreElements() )
            ((EfConstant) e.nextElement()).resolve();
    }
    
    public void toBinary( DataOutputStream stream ) throws IOException {
        
        stream.writeShort(constants.size());
        Enumeration en = constants.elements();
        while( en.hasMoreElements() ) {
            EfConstant cp = (EfConstant) en.nextElement();
            cp.toBinary(stream);
        }
    }

    public int addConstantPackage( PackageDefinition p, byte flags ) {
        EfConstant e[] = new EfConstant[constants.size()];
        
        constants.copyInto(e);

        // The pool holds at most one package entry. The first one found is returned if its name
        // matches, and any other name throws ConverterInternalError.
        for( int i = 0; i < e.length; i++ ) {
            if( e[i] instanceof EfConstantPackage ) {
                if( ((EfConstantPackage) e[i]).getPackageName().equals( p.getPackageName() ) )
                    return i;
                else
                    throw new ConverterInternalError();
            }
        }
        // The constructor may first append a Utf8 entry for the package name, so the package lands
        // after it. With 3 entries and no matching name, the Utf8 gets index 3 and the package
        // index 4, which size()-1 returns.
        EfConstantPackage n = new EfConstantPackage( this, p, flags );
        constants.addElement(n);
        return constants.size()-1;
    }

    public int addConstantClassRef( String qualifiedClassName ) {
        EfConstant e[] = new EfConstant[constants.size()];
        constants.copyInto(e);
        for( int i = 0; i < e.length; i++ ) {
            if( !( e[i] instanceof EfConstantClassRef ) )
                continue;
            if( ((EfConstantClassRef)e[i]).getClassName().equals(qualifiedClassName) )
                return i;
        }
        // not found
        EfConstantClassRef n = new EfConstantClassRef( this, qualifiedClassName );
        constants.addElement(n);
        return constants.size()-1;
    }

    public int addConstantInteger( int value ) {
        EfConstant e[] = new EfConstant[constants.size()];
        constants.copyInto(e);
        for( int i = 0; i < e.length; i++ ) {
            if( !( e[i] instanceof EfConstantInteger ) )
                continue;
            // Integers are matched by value, so callers adding the same constant share one entry.
            if( ((EfConstantInteger)e[i]).getIntValue() == value )
                return i;
        }
        // not found
        EfConstantInteger n = new EfConstantInteger( this, value );
        constants.addElement(n);
        return constants.size()-1;
    }

    public int addConstantUtf8( String s ) {
        EfConstant e[] = new EfConstant[constants.size()];
        constants.copyInto(e);

        for( int i = 0; i < e.length; i++ ) {
            if( !( e[i] instanceof EfConstantUtf8 ) )
                continue;
            // Strings are compared with equals, so adding the same name twice returns the same
            // index both times.
            if( ((EfConstantUtf8)e[i]).getUtf8String().equals(s) )
                return i;
        }
        // not found
        EfConstantUtf8 n = new EfConstantUtf8( this, s );
        constants.addElement(n);
        return constants.size()-1;
    }

    public void toText( PrintWriter writer, int nTab ) throws IOException {
        StringBuffer tabs = new StringBuffer();
        String tab;
        for( int i = 0; i < nTab; i++ )
            tabs.append("\t");
        tab = tabs.toString();
        
        Enumeration en = constants.elements();
        while( en.hasMoreElements() ) {
            EfConstant cp = (EfConstant) en.nextElement();
            cp.toText(writer, nTab);
        }
    }

}
