package com.sun.javacard.exportfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * An attribute of an export file element; a field's ConstantValue attribute is the only kind used.
 */
public abstract class EfAttribute {

    public abstract void parse(DataInputStream stream) throws IOException;

    public abstract void resolve();

    public abstract void toText(PrintWriter writer, int nTab) throws IOException;

    public abstract void toBinary(DataOutputStream stream) throws IOException;
}
