package com.sun.javacard.packager.model;

/**
 * The empty slots keep every key at a fixed index; inserting or removing one shifts all later
 * indices. Entries starting with "<client-role>" or "<user-role>" are patterns whose real keys
 * carry the role name as a prefix.
 */
public interface JCRDNames {

	// The key names. The empty strings are there as placeholder to allow correct indexing
	// in array
	public static final String [] xyz = {
		"Runtime-Descriptor-Version",
		"",
		"",
		"Application-Modules",
		"Application-Type",
		"",
		"Name",
		"Module-Display-Name",
		"Module-Description",
		"Classic-Package-AID",
		"Web-Context-Path",
		"Web-Secure-Port-Number",
		"Unexposed-Shareable-Interface",
		"On-Card-Client-Role-List",
		"On-Card-Clients-Credential-Auth-Type",
		"User-Role-List",
		"On-Card-Clients-Credential-Auth-Duration",
		"",
		"<client-role>-Mapped-To-Client-URI", 
		"<client-role>-Mapped-To-Domain-Name",
		"<client-role>-Mapped-To-Auth-Credential",
		"<client-role>-Credential-Auth-Type",
		"<client-role>-Credential-Auth-Duration",
		"",
		"<user-role>-Mapped-To-Auth-URI",
	};

}
