package com.sun.javacard.exportfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Base class for Export File file constants
 *
 */
public abstract class EfConstant
{
    /**
     * These are the tag bytes written at the start of every constant. EfConstantPool.parse
     * switches on them, and any other value ends parsing.
     */
    public final static byte CONSTANT_PACKAGE  = (byte) 13;
    public final static byte CONSTANT_CLASSREF = (byte)  7;
    public final static byte CONSTANT_INTEGER  = (byte)  3;
    public final static byte CONSTANT_UTF8     = (byte)  1;

    /**
     * Always returns null; constants are created by
     * <code>EfConstantPool.parse</code>.
     */

    public static final EfConstant create( int type )
    {
	// The type is ignored, so callers must handle the null result.
	return null;
    }

    /**
     * Parses the body of this <code>EfConstant<code> object from a
     * <code>DataInputStream</code>. The tag byte has already been
     * read by the caller.
     * @exception IOException if reading didn't succeed.
     */

    public abstract void parse( DataInputStream dis )
	throws IOException;

    /**
     * Resolves this <code>EfConstant<code> object. For example,
     * <code>CONSTANT_CLASSREF</code> object will be resolved with the
     * class name.
     */

    public void resolve()
    {
	/* do nothing */
    }

    /**
     * Writes a textual representation of this <code>EfConstant</code> object to
     * the given stream.
     * @param pw the stream
     * @exception IOException if an I/O error occurs
     */

    public abstract void toText( PrintWriter pw, int indentation_level )
	throws IOException;

    /**
     * Writes the binary form of this objects to the given
     * <code>DataOutputStream</code>. This method expects to write the
     * tag byte also.
     * @param dos the <code>DataOutputStream</code>.
     * @see #parse
     * @exception IOException if an I/O error occurs.
     */

    public abstract void toBinary( DataOutputStream dos )
	throws IOException;
}
