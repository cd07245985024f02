package com.sun.javacard.converter.converters;

/**
 * One row of BCConversionTable: the converter category that handles a Java bytecode and whether
 * the card subset supports it. The mnemonic and the second flag are accepted by the constructor
 * but never stored.
 */
public class BCConversionTableEntry {

    private int converter_type;
    private boolean jc_supported;

    /**
     * mnemonic and flag2 are dropped, so two rows that differ only in them behave the same.
     */
    public BCConversionTableEntry(String mnemonic, int converter_type,
                                  boolean jc_supported, boolean flag2) {
	this.converter_type = converter_type;
	this.jc_supported = jc_supported;
    }

    public int getConverterType() { return converter_type; }

    public boolean isJCSupported() { return jc_supported; }
}
