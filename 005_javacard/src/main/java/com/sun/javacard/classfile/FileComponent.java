package com.sun.javacard.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Base class for components read from and written to binary streams.
 */
public abstract class FileComponent {
    
    /** Reads the component from an input stream. */
    public abstract void read(DataInputStream stream) throws IOException;
    
    /** Attempt to resolve references to other components. */
    public void resolve() {}
    
    /** Print this component to a text stream. */
    public abstract void print(PrintWriter p, int indent);
    
    /** Write this component to a binary output stream. */
    public abstract void write(DataOutputStream stream) throws IOException;
    
}
