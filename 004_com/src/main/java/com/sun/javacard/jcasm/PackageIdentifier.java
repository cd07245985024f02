/*
 * Identifies a package by an Aid plus major and minor versions, each checked at construction to
 * lie in 0..255, so that each fits one unsigned byte. It also carries a short eca that callers set
 * freely, which defaults to 0 and plays no part in equality.
 */
package com.sun.javacard.jcasm;

public final class PackageIdentifier {
    private int majorVersion;
    private int minorVersion;
    private Aid aid;
    private short eca;

    public PackageIdentifier(Aid aid, int majorVersion, int minorVersion) {
        if (aid == null) {
            throw new NullPointerException();
        }
        if (majorVersion < 0 || majorVersion > 255 ||
            minorVersion < 0 || minorVersion > 255) {
            throw new IllegalArgumentException();
        }
        this.aid = aid;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public Aid getAid() {
        return aid;
    }

    public void setECA(short addr){
        eca = addr;
    }

    public short getECA(){
        return eca;
    }

    /**
     * Two identifiers are equal when the Aid and both versions match, and eca is ignored. hashCode
     * sums the same three fields, so equal identifiers always get equal hashes.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof PackageIdentifier)) return false;
        if (((PackageIdentifier)obj).getAid().equals(aid)
            && ((PackageIdentifier)obj).majorVersion == majorVersion
            && ((PackageIdentifier)obj).minorVersion == minorVersion)
            return true;
        else
            return false;
    }

    public int hashCode() {
        return aid.hashCode() + majorVersion + minorVersion;
    }

    public String toString() {
        return aid.toString() + " " + majorVersion + "." + minorVersion;
    }
}
