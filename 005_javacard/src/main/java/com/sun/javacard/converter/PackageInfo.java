package com.sun.javacard.converter;

/**
 * Names a package by its slash delimited name, its AID, and its major and minor version as parsed
 * from the command line.
 */
public final
class PackageInfo {

    public String packageName;          // slash delimited java package name
    public byte minorVersion;
    public byte majorVersion;
    public byte[] aid;

    public
    PackageInfo() {
    }

}
