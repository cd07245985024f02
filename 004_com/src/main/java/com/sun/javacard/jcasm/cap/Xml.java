package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCPackage;

import java.nio.charset.StandardCharsets;

/**
 * Holds the XML text of a CAP file component.
 */
public class Xml  {

    /**
     * Represents the XML file with one single String
     */
    protected String xmlFile;

    /**
     * The subclasses read what they need from the package the XML file describes; it is not kept.
     */
    protected Xml(JCPackage pkg) {
    }


    /**
     * transform String to array of bytes
     * @return the XML text encoded as UTF-8
     */
    public byte[] toByteArray() {
    	// Always UTF-8, whatever the platform default. A null xmlFile throws NullPointerException.
    	return xmlFile.getBytes(StandardCharsets.UTF_8);
	}

    @Override
    public String toString() {
        return xmlFile;
    }

}
