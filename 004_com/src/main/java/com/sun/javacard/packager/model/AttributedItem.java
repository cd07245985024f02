package com.sun.javacard.packager.model;

import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;

/**
 * Root of all file item in Packager that has "Java-Style" as well as "javacard.framework.Service.Style" name-value pair.
 * Manifest and JCRD derive from this.
 */
public abstract class AttributedItem extends PackageItem {

	/**
	 * Represents attribute list from MANIFEST.MF file
	 */
	protected Attributes attributes;
	
	/**
	 * Keys (name) of jcrd attributes 
	 */
	protected Vector<String> jcrdKeyList = new Vector<String>();
	
	/**
	 * Split given comma seperated names into multiple names.
	 * @param str input string
	 * @return comma seperated names into multiple names.
	 */
	protected Vector<String> splitNames(String str) {
		
		// Both comma and space are delimiters, and empty tokens are dropped. "a, b,c" gives a, b
		// and c.
		StringTokenizer stk = new StringTokenizer(str, ", ");
		Vector<String> v = new Vector<String>();
		
		while(stk.hasMoreTokens()){
			v.addElement(stk.nextToken());
		}
		
		return v;
	}
	
	/**
	 * Returns true if the value of given attribute <code> attrName </code> is empty string (even after trimming). 
	 * @param attrName given attribute name
	 * @return true if the attribute is present but its trimmed value is empty
	 */
	protected boolean isValueEmpty(String attrName) {
		
		// fetch the untrimmed-empty-check value
		String attrValue = getAttributeValue(attrName, false);
		// An absent attribute does not count as empty.
		if( attrValue == null ) {
			return false;
		}

		// check if non-null value is empty-string
		attrValue = getAttributeValue(attrName, true);
		// A present but blank value, such as "  ", trims to nothing and counts as empty.
		if( attrValue == null ) {
			return true;
		}

		return false;
	}
	
	/**
	 * Returns attribute value of given attribute 
	 * <code> attrName</code> after using
	 * trim() and null (if empty string)
	 * @param attrName given attribute name
	 * @return the value
	 */
	protected String getAttributeValue(String attrName) {
		
		return getAttributeValue(attrName, true);
	}
	
	/**
	 * Returns attribute value of given attribute 
	 * <code> attrName</code> after using
	 * trim() and null (if empty string)
	 * @param attrName given attribute name
	 * @param returnNullIfValueIsEmpty true if we want to return strictly null when value is empty
	 * @return the value
	 */
	protected String getAttributeValue(String attrName, boolean returnNullIfValueIsEmpty) {
		
		String attrValue = null;
		
		// attributes must be set before any lookup.
		attrValue = attributes.getValue(attrName);
		
		if( attrValue != null ) {
			
			// always trim
			attrValue = attrValue.trim();
			// If trimmed value is empty, return null
			if( returnNullIfValueIsEmpty && attrValue.length() <= 0 ) {
				attrValue = null;
			}
		}
		
		return attrValue;
	}
}
