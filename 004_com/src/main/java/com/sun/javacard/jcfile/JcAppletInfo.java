package com.sun.javacard.jcfile;

import java.util.Arrays;

/**
 * Description of one applet component.
 */
public class JcAppletInfo {
    
    /** Name of the install class of the applet.
     */
    private String install_class;
    
    /** AID of the applet.
     */
    private byte[] aid;
    
    /** Create a JcAppletInfo from the full name of the install class
     *  and the applet's AID.
     *
     * @param install_class Full name of the applet's install class
     * @param aid The applet's AID
     */
    public JcAppletInfo(String install_class, byte[] aid) {
        this.install_class = install_class;
        // The array is copied so later changes to the caller's array do not alter the stored AID.
        this.aid = (aid != null) ? Arrays.copyOf(aid, aid.length) : null;
    }
    
    /** Get the name of the applet's install class.
     * @return Name of the install class 
     */
    public String getInstallClass() {
        return install_class;
    }
    
    /** Get the applet's AID.
     * @return This applet's AID
     */
    public byte[] getAppletAID() {
        // Returns a copy so callers cannot modify the stored AID; a null AID comes back as an
        // empty array, not null.
        return (aid != null) ? Arrays.copyOf(aid, aid.length) : new byte[0];
    }
    
}
