/*
 * Reads one applet record: length byte, AID bytes, two-byte install method offset; next() starts
 * after these 3+length bytes.
 */
package com.sun.javacard.offcardverifier;

public class AppletInfo extends Safeptr implements AIDintf {
    AppletInfo(Safeptr p) {super(p);}
    public int AID_length() {return u1(0);}
    public Safeptr AID() {return offset(1);}
    public int installMethod() {return u2(1+AID_length());}
    int length() {return 3+AID_length();}
    AppletInfo next() {return new AppletInfo(offset(length()));}
}
