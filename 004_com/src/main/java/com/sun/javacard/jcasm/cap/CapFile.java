/*
 * Pairs one package with its own CapGen. gen forwards the package and the conversion settings to
 * it, and getCapGen exposes the generator so its components can be read afterward.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.Converter;
import com.sun.javacard.jcasm.JCPackage;

import java.io.File;

public class CapFile {
    JCPackage pack;
    CapGen gen;

    public CapFile(JCPackage pack) {
        this.pack = pack;
        gen = new CapGen();
    }

    public CapGen getCapGen() {
        return gen;
    }

    public void gen(File outputDir, ConversionProfile cv, Converter converter)
        throws Exception
    {
        gen.gen(pack, outputDir, cv, converter);
    }
}
