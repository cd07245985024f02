package com.sun.javacard.converter.converters;

/**
 * One row of BCConversionTable: a Java bytecode's mnemonic, the converter category that handles
 * it, whether the card subset supports it, and a second flag that nothing reads.
 */
public class BCConversionTableEntry {

    private String mnemonic;
    private int converter_type;
    private boolean jc_supported;

    public BCConversionTableEntry(String mnemonic, int converter_type,
                                  boolean jc_supported, boolean flag2) {
	this.mnemonic = mnemonic;
	this.converter_type = converter_type;
	this.jc_supported = jc_supported;
    }

    public String getMnemonic() { return mnemonic; }

    public int getConverterType() { return converter_type; }

    public boolean isJCSupported() { return jc_supported; }
}
