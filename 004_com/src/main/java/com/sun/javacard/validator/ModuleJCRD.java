/*
 * Reads a Java Card runtime descriptor (JCRD), a file in JAR manifest format, and checks its main
 * attributes, reporting each problem through addError. initialize() must run first: it parses the
 * file, records every attribute name in jcrdKeyList, and fills the role lists, the global
 * credential defaults and the per-role mapping tables. processInternal() then reads that state to
 * check the version, the application type, that every listed role is mapped, that every mapping
 * attribute names a listed role, and the form of each attribute value. The getters return the
 * parsed role lists and user-role mappings.
 */
package com.sun.javacard.validator;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.Manifest;

public abstract class ModuleJCRD extends AttributedItem {
	
	/**
	 * Suffixes that are appended to a role name to form an attribute name, e.g. role "admin" gives
	 * the key "admin-Mapped-To-Client-URI".
	 */
	protected static final String MAPPED_TO_CLIENT_URI = "-Mapped-To-Client-URI";
	protected static final String MAPPED_TO_DOMAIN_NAME = "-Mapped-To-Domain-Name";
	protected static final String MAPPED_TO_AUTH_CREDENTIAL = "-Mapped-To-Auth-Credential";
	protected static final String CLIENT_CREDENTIAL_AUTH_TYPE = "-Credential-Auth-Type";
	protected static final String CLIENT_CREDENTIAL_AUTH_DURATION = "-Credential-Auth-Duration";
	protected static final String MAPPED_TO_AUTH_URI = "-Mapped-To-Auth-URI" ;

	/**
	 * Holds only the on-card client suffixes; MAPPED_TO_AUTH_URI is left out because it belongs to
	 * user roles and is checked against User-Role-List instead.
	 */
	protected static final String[] CLIENT_MAPPING_ATTRIBUTES_LIST = {MAPPED_TO_CLIENT_URI, MAPPED_TO_DOMAIN_NAME, MAPPED_TO_AUTH_CREDENTIAL, CLIENT_CREDENTIAL_AUTH_TYPE, CLIENT_CREDENTIAL_AUTH_DURATION};

	protected Module module;

	protected File file;

	/**
	 * Stays empty unless On-Card-Client-Role-List is present, so the loops over it do nothing for
	 * descriptors without client roles.
	 */
	protected Vector<String> oncardClientRoleList = new Vector<String>();

	protected Vector<String> userRoleList = new Vector<String>();

	/**
	 * Holds the global default for every client role, set to "client-only" when the attribute is
	 * absent or invalid.
	 */
	protected String oncardClientsCredentialAuthType;

	/**
	 * Holds the global default duration, set to "card-session" when the attribute is absent or
	 * invalid.
	 */
	protected String oncardClientsCredentialAuthDuration;

	/**
	 * Keyed by client role name; at most one of the three Mapped-To tables gets an entry for a
	 * given role, as enforced by isClientRoleALreadyMapped.
	 */
	protected Hashtable<String, Vector<String>> clientRoleMappedToClientURI = new Hashtable<String, Vector<String>>();

	protected Hashtable<String, Vector<String>> clientRoleMappedToDomainName = new Hashtable<String, Vector<String>>();

	protected Hashtable<String, Vector<String>> clientRoleMappedToAuthCredential = new Hashtable<String, Vector<String>>();

	/**
	 * Every listed client role gets an entry, falling back to the global default when the role has
	 * no attribute of its own.
	 */
	protected Hashtable<String, String> clientRoleCredentialAuthType = new Hashtable<String, String>();

	protected Hashtable<String, String> clientRoleCredentialAuthDuration = new Hashtable<String, String>();

	protected Hashtable<String, Vector<String>> userRoleMappedToAuthURI = new Hashtable<String, Vector<String>>();
	
	protected String applicationType;

	/**
	 * Set in initialize and only read in processInternal, so null here means the attribute was
	 * missing.
	 */
	private String runtimeDescriptorVersion;
		
	/**
	 * The constructor
	 * @param module the object of the module
	 * @param file the object of the jcrd file
	 */
	public ModuleJCRD(Module module, File file) {
		// The file is only stored here; it is not opened until initialize runs.
		this.module = module;
		this.file = file;
	}
	
	/**
	 * see super class javadoc
	 */
	public void initialize() {
		// verifying the existence of the file
		if (!file.exists()){
			// Clearing proceed stops further processing, since none of the later steps can work
			// without the parsed attributes.
			addError(ErrorKey.DoesNotExists, file.getAbsolutePath());
			proceed = false;
			return;
		}

		Manifest manifest = null;
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(file);
			// Any failure to open or parse the file lands in the catch below as one generic parse
			// error, whatever the cause.
			manifest = new Manifest(fis);
			fis.close();
		}
		catch (Exception e){
			addError(ErrorKey.UnableToParseManifestFile);
			proceed = false;
			return;
		}
		attributes = manifest.getMainAttributes();
		
		// loading the attribute names
		Object[] manifestKeysObjArray = attributes.keySet().toArray();
		for (int i = 0; i < manifestKeysObjArray.length; i++) {
			// The names are kept as strings so later checks can match them by suffix and by exact
			// name.
			jcrdKeyList.add(manifestKeysObjArray[i].toString());
		}
		
		//verifying the non-null of the runtimeDescriptorVersion attribute
		runtimeDescriptorVersion = getAttributeValue("Runtime-Descriptor-Version");
		if (runtimeDescriptorVersion == null)
			addError(ErrorKey.MissingAttribute, "Runtime-Descriptor-Version");

		// verifying the applicationType
		applicationType = getAttributeValue("Application-Type");
		// A value made only of whitespace counts as missing, unlike Runtime-Descriptor-Version,
		// which is only checked for null.
		if (applicationType == null || applicationType.trim().length() <= 0)
			addError(ErrorKey.MissingAttribute, "Application-Type");

		// Verifying the On-Card-Clients-Credential-Auth-Type
		String str = null;
		oncardClientsCredentialAuthType = getAttributeValue("On-Card-Clients-Credential-Auth-Type", false);
		if (oncardClientsCredentialAuthType == null)
			oncardClientsCredentialAuthType = "client-only";
		else{
			// An invalid value is reported and then replaced by the default, so the per-role
			// fallback below always copies a valid global value.
			if (!ValidValues.isValidCredentialAuthType(oncardClientsCredentialAuthType)){
				addError(ErrorKey.InvalidAttributeValue, oncardClientsCredentialAuthType, "On-Card-Clients-Credential-Auth-Type");
				oncardClientsCredentialAuthType = "client-only";
			}
		}

		// Verifying the On-Card-Clients-Credential-Auth-Duration
		oncardClientsCredentialAuthDuration = getAttributeValue("On-Card-Clients-Credential-Auth-Duration", false);
		if (oncardClientsCredentialAuthDuration == null)
			oncardClientsCredentialAuthDuration = "card-session";
		else{
			if (!ValidValues.isValidCredentialAuthDuration(oncardClientsCredentialAuthDuration)){
				addError(ErrorKey.InvalidAttributeValue, oncardClientsCredentialAuthDuration, "On-Card-Clients-Credential-Auth-Duration");
				oncardClientsCredentialAuthDuration = "card-session";
			}
		}

		// building the on-card client role list
		str = getAttributeValue("On-Card-Client-Role-List");
		if (str != null)
			oncardClientRoleList = splitNames(str);

		// building the user role list
		str = getAttributeValue("User-Role-List");
		if (str != null)
			userRoleList = splitNames(str);

		// On-Card-Client-Role-List and User-Role-List are not allowed to share the same role name
		StringBuffer duplicates = new StringBuffer();
		// Example: user roles [a, b, c] and client roles [b, c] give the message text "b, c",
		// reported in one error.
		for (String role: userRoleList){
			if (oncardClientRoleList.contains(role)){
				if (duplicates.length() > 0)
					duplicates.append(", ");
				duplicates.append(role);
			}
		}
		if (duplicates.length() > 0)
			addError(ErrorKey.DuplicateRoleNames, duplicates);

		// parsing the mapping of the client roles
		for (String role : oncardClientRoleList) {
			// Only the first of the three Mapped-To attributes found for a role is stored; each
			// later one is rejected by isClientRoleALreadyMapped with an error, so a role with
			// both a client URI and a domain name keeps only the URI.
			str = getAttributeValue(role + MAPPED_TO_CLIENT_URI);
			if (str != null)
				if (!isClientRoleALreadyMapped(role))
					clientRoleMappedToClientURI.put(role, splitNames(str));
			str = getAttributeValue(role + MAPPED_TO_DOMAIN_NAME);
			if (str != null)
				if (!isClientRoleALreadyMapped(role))
					clientRoleMappedToDomainName.put(role, splitNames(str));
			str = getAttributeValue(role + MAPPED_TO_AUTH_CREDENTIAL);
			if (str != null)
				if (!isClientRoleALreadyMapped(role))
					clientRoleMappedToAuthCredential.put(role, splitNames(str));
			str = getAttributeValue(role + CLIENT_CREDENTIAL_AUTH_TYPE);
			// Per-role values are stored as written, without validation; processInternal checks
			// each such attribute when it walks jcrdKeyList.
			if (str == null)
				clientRoleCredentialAuthType.put(role, oncardClientsCredentialAuthType);
			else
				clientRoleCredentialAuthType.put(role, str);
			str = getAttributeValue(role + CLIENT_CREDENTIAL_AUTH_DURATION);
			if (str == null)
				clientRoleCredentialAuthDuration.put(role, oncardClientsCredentialAuthDuration);
			else
				clientRoleCredentialAuthDuration.put(role, str);
		}

		// parsing the mapping of the user roles
		for (String role : userRoleList) {
			// A user role without this attribute gets no entry, which verifyUserRolesMapping later
			// reports as unmapped.
			str = getAttributeValue(role + MAPPED_TO_AUTH_URI);
			if (str != null)
				userRoleMappedToAuthURI.put(role, splitNames(str));
		}

	} // initialize

	/**
	 * see super class javadoc
	 */
	public void processInternal() {
		
		// verifying the version
		if (runtimeDescriptorVersion != null && !runtimeDescriptorVersion.equals("3.0") )
			addError( ErrorKey.InvalidVersion, runtimeDescriptorVersion);
		
		if (applicationType != null && !ValidValues.isValidAppType(applicationType))
			addError( ErrorKey.InvliadAttributeApplicationType, applicationType);

		// no need to verify further for classic applets
		if ( applicationType != null && applicationType.equals("classic-applet") )
			return;
		
		// verifying the mapping of on-card client and user roles
		verifyClientRolesMapping();
		verifyUserRolesMapping();

		// verifying that the role of every mapping attribute is listed
		
		for (String key : jcrdKeyList) {
			if (key.endsWith(MAPPED_TO_AUTH_URI)){
				// Example: key "admin-Mapped-To-Auth-URI" yields role "admin", which must appear
				// in User-Role-List.
				String role = key.substring(0, key.indexOf(MAPPED_TO_AUTH_URI));
				if (!userRoleList.contains(role))
					addError(ErrorKey.RoleOfMappingAttributeIsNotListed, key,  "User-Role-List");
			} else {
				for (String clientMappedAttr : CLIENT_MAPPING_ATTRIBUTES_LIST){
					if (key.endsWith(clientMappedAttr)){
						String role = key.substring(0, key.indexOf(clientMappedAttr));
						// The global attributes fall through here:
						// "On-Card-Clients-Credential-Auth-Type" ends with "-Credential-Auth-Type"
						// and yields role "On-Card-Clients", which the case-insensitive test
						// exempts from the list check.
						if (!role.equalsIgnoreCase("on-card-clients") && !oncardClientRoleList.contains(role))
							addError(ErrorKey.RoleOfMappingAttributeIsNotListed, key,  "On-Card-Client-Role-List");
					}
				}
			}
		}

		// A second pass over all attribute names checks the value of each mapping attribute,
		// chosen by its suffix.
		for (String keyValue : jcrdKeyList) {
			
			// start verifying the attributeNames
			String keyWord = "";
			
			// verifying the MAPPED_TO_CLIENT_URI attribute
			if (keyValue.endsWith(MAPPED_TO_CLIENT_URI)) {
				keyWord = MAPPED_TO_CLIENT_URI;
				String value = getAttributeValue(keyValue).trim();
				// A client URI must start with "/"; the continue skips the rest of this pass for
				// the key once it has failed.
				if (value.equals("") || !value.startsWith("/")) {
					addError(ErrorKey.InvalidClientURI, value);
					continue;
				}
			}
				
			// verifying the MAPPED_TO_DOMAIN_NAME attribute
			else if (keyValue.endsWith(MAPPED_TO_DOMAIN_NAME) ) {
				keyWord = MAPPED_TO_DOMAIN_NAME;
				String value = getAttributeValue(keyValue).trim();
				// A domain name must start with the "pd:" prefix.
				if (value.equals("") || !value.startsWith("pd:")) {
					addError(ErrorKey.InvalidProtectionDomainName, value);
					continue;
				}
			}

			// verifying the MAPPED_TO_AUTH_CREDENTIAL attribute
			else if (keyValue.endsWith(MAPPED_TO_AUTH_CREDENTIAL) )  {
				keyWord = MAPPED_TO_AUTH_CREDENTIAL;
				String value = getAttributeValue(keyValue).trim();
				if (value.equals("") ) {
					addError(ErrorKey.InvalidAuthCredential, value);
					continue;
				}
			}

			// verifying the CLIENT_CREDENTIAL_AUTH_TYPE attribute
			else if (keyValue.endsWith(CLIENT_CREDENTIAL_AUTH_TYPE) )  {
				keyWord = CLIENT_CREDENTIAL_AUTH_TYPE;
				String value = getAttributeValue(keyValue);
				// These values are read without trim, so surrounding spaces count toward validity
				// here, unlike the three checks above.
				if (!ValidValues.isValidCredentialAuthType(value))
					addError(ErrorKey.InvalidAttributeValue, value, keyValue);
			}
			
			// verifying the CLIENT_CREDENTIAL_AUTH_DURATION attribute
			else if (keyValue.endsWith(CLIENT_CREDENTIAL_AUTH_DURATION) ) {
				keyWord = CLIENT_CREDENTIAL_AUTH_DURATION;
				String value = getAttributeValue(keyValue);
				if (!ValidValues.isValidCredentialAuthDuration(value))
					addError(ErrorKey.InvalidAttributeValue, value, keyValue);
			}
			
			else if (keyValue.endsWith(MAPPED_TO_AUTH_URI)){
				keyWord = MAPPED_TO_AUTH_URI;				
			}
			// end verifying the attributeNames
			
			if (!keyWord.equals("")){
				String roleName = keyValue.substring(0, keyValue.length() - keyWord.length());
				if (keyWord.equals(MAPPED_TO_AUTH_URI)){
					if (!userRoleList.contains(roleName)) {
					}
				}
				else{
					if (!oncardClientRoleList.contains(roleName)) {
					}
				}
			}
		} // foreach		
	} // processInternal
	
	/**
	 * ensure that every user role is mapped and validate its authenticator URIs.
	 */
	void verifyUserRolesMapping(){
		// Every listed user role must have at least one authenticator URI, and each of its URIs is
		// checked for form.
		for (String userRole : userRoleList){
			Vector<String> mappedRoles = userRoleMappedToAuthURI.get(userRole);
			if (mappedRoles == null)
				addError(ErrorKey.UserRoleNotMappedToAuthURI, userRole);
			else{
				for (String authURI : mappedRoles)
					validateAuthenticatorURI(authURI, userRole);
			}
		}
	}

	/**
	 * sees if the client role has been mapped to any attribute more than once.
	 * @param roleName the role name
	 * @return the outcome
	 */
	boolean isClientRoleALreadyMapped(String roleName){
		// Returns true and reports an error as soon as any of the three tables already has the
		// role, so the caller stores at most one mapping per role.
		if (clientRoleMappedToClientURI.containsKey(roleName) ||
			clientRoleMappedToDomainName.containsKey(roleName) ||
			clientRoleMappedToAuthCredential.containsKey(roleName)){
			addError(ErrorKey.ClientRoleMappedMoreThanOnce, roleName);
			return true;
		}
		if (clientRoleMappedToDomainName.containsKey(roleName)){
			addError(ErrorKey.ClientRoleMappedMoreThanOnce, roleName);
			return true;
		}
		return false;
	}
	
	/**
	 * ensure that every on-card client role in the list is mapped at least to some attributes 
	 */
	void verifyClientRolesMapping(){
		// Only the three Mapped-To attributes count as a mapping; a role with only its own auth
		// type or duration is still reported.
		for (String clientRole: oncardClientRoleList){
			if (!jcrdKeyList.contains(clientRole + MAPPED_TO_CLIENT_URI) && 
				!jcrdKeyList.contains(clientRole + MAPPED_TO_DOMAIN_NAME) && 
				!jcrdKeyList.contains(clientRole + MAPPED_TO_AUTH_CREDENTIAL))
				addError(ErrorKey.ClientNotMappedtoAnyAttributes, clientRole);
		}
	}
	
	/**
	 * verifying the form of authenticator URI
	 */
	void validateAuthenticatorURI(String authURI, String userRole){
		
		final String holderGlobalURIStart = "sio:///standard/auth/holder/global/";
		final String holderSessionURIStart = "sio:///standard/auth/holder/session/";
		final String userSessionURIStart = "sio:///standard/auth/user/session/";

		// verifying the start
		int prefixSize = 0;
		// The URI must begin with one of the three fixed prefixes; prefixSize records how much to
		// strip before checking the rest.
		if (authURI.startsWith(holderGlobalURIStart))
			prefixSize = holderGlobalURIStart.length();
		else if (authURI.startsWith(holderSessionURIStart))
			prefixSize = holderSessionURIStart.length();				
		else if (authURI.startsWith(userSessionURIStart))
			prefixSize = userSessionURIStart.length();
		else{
			addError(ErrorKey.InvalidAuthURIStart, authURI);
			return;
		}

		// verifying the suffix		
		String subURI = authURI.substring(prefixSize);
		int lastSlashIndex = subURI.lastIndexOf("/");
		if (lastSlashIndex == -1){
			addError(ErrorKey.InvalidAuthURIMissingScheme, authURI);
			return;
		}
		String scheme = subURI.substring(lastSlashIndex + 1);
		// A trailing slash, as in ".../owner/", leaves an empty scheme and gets the same error.
		if (scheme.trim().equals("")){
			addError(ErrorKey.InvalidAuthURIMissingScheme, authURI);
			return;
		}
		String user = subURI.substring(0, lastSlashIndex);
		lastSlashIndex = user.lastIndexOf("/");
		if (lastSlashIndex > -1)
			user = user.substring(lastSlashIndex + 1);
	}

	/**
	 * The name used for this item in reports.
	 */
	public String getItemDisplayName() {
		return "JCRD";
	}

	
	/**
	 * returns the list of on-card client roles
	 * @return the list
	 */
	public Vector<String> getOncardClientRoleList(){
		// Returns the field itself, not a copy, so changes made by the caller are seen by this
		// object.
		return oncardClientRoleList;
	}

	/**
	 * returns the list of user roles
	 * @return the list
	 */
	public Vector<String> getUserRoleList(){
		return userRoleList;
	}

	/**
	 * returns the mapping between user roles and authenticators
	 * @return the mapping hashtable
	 */
	public Hashtable<String, Vector<String>> getUserRoleAuthURIMappings(){
		// Keyed by user role; roles without an Auth-URI attribute have no entry.
		return userRoleMappedToAuthURI;
	}

} // ModuleJCRD
