package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.Manifest;

/**
 * Reads a runtime descriptor manifest into role lists and per-role mapping tables, then checks
 * them. Problems are recorded as errors rather than thrown, so one pass can report many of them.
 */
public abstract class ModuleJCRD extends AttributedItem {

	/**
	 * Attribute name suffixes. A full attribute name is a role name followed by one of these, e.g.
	 * "admin-Mapped-To-Client-URI" for role "admin".
	 */
	protected static final String MAPPED_TO_CLIENT_URI = "-Mapped-To-Client-URI";
	protected static final String MAPPED_TO_DOMAIN_NAME = "-Mapped-To-Domain-Name";
	protected static final String MAPPED_TO_AUTH_CREDENTIAL = "-Mapped-To-Auth-Credential";
	protected static final String CLIENT_CREDENTIAL_AUTH_TYPE = "-Credential-Auth-Type";
	protected static final String CLIENT_CREDENTIAL_AUTH_DURATION = "-Credential-Auth-Duration";
	protected static final String MAPPED_TO_AUTH_URI = "-Mapped-To-Auth-URI";
	/**
	 * Suffixes checked against On-Card-Client-Role-List in processInternal. MAPPED_TO_AUTH_URI is
	 * left out because it belongs to user roles and is checked separately.
	 */
	protected static final String[] CLIENT_MAPPING_ATTRIBUTES_LIST = {
			MAPPED_TO_CLIENT_URI, MAPPED_TO_DOMAIN_NAME,
			MAPPED_TO_AUTH_CREDENTIAL, CLIENT_CREDENTIAL_AUTH_TYPE,
			CLIENT_CREDENTIAL_AUTH_DURATION };

	protected Module module;

	/**
	 * The <code>file</code> member represents the manifest file that this
	 * Module is associated with. The value of this parameter may not be null.
	 */
	protected File file;
	/**
	 * the list of On-Card client roles
	 */
	protected Vector<String> oncardClientRoleList = new Vector<String>();
	/**
	 * the list of On-Card user roles
	 */
	protected Vector<String> userRoleList = new Vector<String>();

	protected String oncardClientsCredentialAuthType;
	protected String oncardClientsCredentialAuthDuration;

	/**
	 * the mapping for each client role to Client URIS
	 */
	protected Hashtable<String, Vector<String>> clientRoleMappedToClientURI = new Hashtable<String, Vector<String>>();
	/**
	 * the mapping for each client role to Protection Domain Names
	 */
	protected Hashtable<String, Vector<String>> clientRoleMappedToDomainName = new Hashtable<String, Vector<String>>();
	/**
	 * the mapping for each client role to Auth Credentials
	 */
	protected Hashtable<String, Vector<String>> clientRoleMappedToAuthCredential = new Hashtable<String, Vector<String>>();
	/**
	 * the authentication type for each client role.
	 */
	protected Hashtable<String, String> clientRoleCredentialAuthType = new Hashtable<String, String>();
	/**
	 * the authentication duration for each client role.
	 */
	protected Hashtable<String, String> clientRoleCredentialAuthDuration = new Hashtable<String, String>();

	/**
	 * the mapping for each user role to Authenticator URIs
	 */
	protected Hashtable<String, Vector<String>> userRoleMappedToAuthURI = new Hashtable<String, Vector<String>>();
	
	/**
	 * the application type
	 */
	protected String applicationType;
	
	private String runtimeDescriptorVersion;
	
	public ModuleJCRD(Module module, File file) {
		this.module = module;
		this.file = file;
	}
	
    /* (non-Javadoc)
     * @see com.sun.javacard.packager.model.PackageItem#initialize()
     */
    @Override
    public void initialize() {
        //  Check file
        Object file_exists_o = null;
        // A missing file stops this item. Clearing proceed makes process() skip processInternal.
        if (file.exists() == false) {
            addError(ErrorKey.DoesNotExists, file.getAbsolutePath());
            proceed = false;
            return;
        }
        //  Create the manifest  ...
        Object manifest_o = null;
        Manifest m = null;
        // Any exception while opening or parsing ends initialization with proceed cleared. The
        // attributes are then never set, so nothing below may run.
        try {
            FileInputStream fis = new FileInputStream(file);
            m = new Manifest(fis);
            fis.close();
        } catch (Exception ex) {
            addError(ErrorKey.UnableToParseManifestFile);
            proceed = false;
            return; // Cannot continue !
        }
        // Only main-section attributes are read. Per-entry sections of the manifest are not
        // consulted.
        attributes = m.getMainAttributes();
        
        // Key names are copied as strings so the later loops can match them by suffix.
        Object[] listOfkeys = attributes.keySet().toArray();
        for(int j=0; j<listOfkeys.length; j++){ jcrdKeyList.add(listOfkeys[j].toString()); }
        
        // A missing version is reported here. processInternal only checks a version that is
        // present.
        runtimeDescriptorVersion = getAttributeValue("Runtime-Descriptor-Version");
        if(runtimeDescriptorVersion == null)
        	addError(ErrorKey.MissingAttribute, "Runtime-Descriptor-Version");

        applicationType = getAttributeValue("Application-Type");
        // A blank value counts as missing; for example "  " has length 0 after trimming.
        if(applicationType == null || applicationType.trim().length()<=0){
        	addError(ErrorKey.MissingAttribute, "Application-Type");
        }
        
        Object error_o = null;
        
        // get the client crential auth-type
        oncardClientsCredentialAuthType = getAttributeValue("On-Card-Clients-Credential-Auth-Type", false);
        // An absent value defaults to "client-only". An invalid value is reported and also
        // replaced by that default, so the per-role fallback below never inherits an invalid
        // value.
        if (oncardClientsCredentialAuthType == null) {
            oncardClientsCredentialAuthType = "client-only";
        } else {
            if (ValidValues.isValidCredentialAuthType(oncardClientsCredentialAuthType) == false) {
                addError(ErrorKey.InvalidAttributeValue, oncardClientsCredentialAuthType, "On-Card-Clients-Credential-Auth-Type");
                oncardClientsCredentialAuthType = "client-only";
            }
        }
        
        // get the client crential auth-duration
        oncardClientsCredentialAuthDuration = getAttributeValue("On-Card-Clients-Credential-Auth-Duration", false);
        // Same rule as the auth type, with "card-session" as the default.
        if (oncardClientsCredentialAuthDuration == null) {
            oncardClientsCredentialAuthDuration = "card-session";
        } else {
            if (ValidValues.isValidCredentialAuthDuration(oncardClientsCredentialAuthDuration) == false) {
                addError(ErrorKey.InvalidAttributeValue, oncardClientsCredentialAuthDuration, "On-Card-Clients-Credential-Auth-Duration");
                oncardClientsCredentialAuthDuration = "card-session";
            }
        }
        
        // get the list of roles
        String listOfClientRoles = getAttributeValue("On-Card-Client-Role-List");
        // If a list is absent from the manifest, the empty vector stays in place and the role
        // loops below do nothing.
        if(listOfClientRoles != null) {
            oncardClientRoleList = splitNames(listOfClientRoles);
        }
        String listOfUserRoles = getAttributeValue("User-Role-List");
        if(listOfUserRoles != null) {
            userRoleList = splitNames(listOfUserRoles);
        }
        
        // Check for duplicate role names
        // duplicate names are role names that appear in both client and user list
        StringBuffer roleNamesBuffer = new StringBuffer();
        // Every name in the user list that also appears in the client list goes into one error,
        // joined with ", ", e.g. "a, b".
        for (String tmpRole : userRoleList) {
        	if (oncardClientRoleList.contains(tmpRole)) {
        		if (roleNamesBuffer.length() > 0) {
        			roleNamesBuffer.append(", ");
        		}
        		roleNamesBuffer.append(tmpRole);
        	}
        }
        if (roleNamesBuffer.length() > 0) {
        	addError(ErrorKey.DuplicateRoleNames, roleNamesBuffer);
        }
        
        // Check for the mapping of an On-Card Client Role
        for (String tmpRole : oncardClientRoleList) {
        	// "On-Card-Client-Role-List" and
        	// "On-Card-Clients-Credential-Auth-Type"
        	// "On-Card-Clients-Credential-Auth-Duration": default on card clients cas-type and cas-duration
        	// "On-Card-Clients-Mapped-To-Domain-Name": default on card clients pd
        	// "On-Card-Clients-Mapped-To-Auth-Credential": default on card clients scc
        	// "On-Card-Clients-Mapped-To-Client-URI"
        	String tmpAtt1 = getAttributeValue(tmpRole+MAPPED_TO_CLIENT_URI);
        	// The null test must come first. isClientRoleALreadyMapped records
        	// ClientRoleMappedMoreThanOnce as a side effect. A role with both a client URI and a
        	// domain name therefore keeps only the URI mapping and gets one error.
        	if (tmpAtt1 != null && isClientRoleALreadyMapped(tmpRole) == false) {
        		clientRoleMappedToClientURI.put(tmpRole, splitNames(tmpAtt1));
        	}
            // check for -Mapped-To-Domain-Name
        	String tmpAtt2 = getAttributeValue(tmpRole+MAPPED_TO_DOMAIN_NAME);
        	if (tmpAtt2 != null && isClientRoleALreadyMapped(tmpRole) == false) {
        		clientRoleMappedToDomainName.put(tmpRole, splitNames(tmpAtt2));
        	}
            // check for -Mapped-To-Auth-Credential
        	String tmpAtt3 = getAttributeValue(tmpRole+MAPPED_TO_AUTH_CREDENTIAL);
        	if (tmpAtt3 != null && isClientRoleALreadyMapped(tmpRole) == false) {
        		clientRoleMappedToAuthCredential.put(tmpRole, splitNames(tmpAtt3));
        	}
        	
            // get the client credential authentication type
            String credentialAuthTypeRole = getAttributeValue(tmpRole+CLIENT_CREDENTIAL_AUTH_TYPE);
            // Every listed client role always gets an auth type entry, falling back to the
            // module-wide value. Per-role values are stored unvalidated here; processInternal
            // validates each "-Credential-Auth-Type" key.
            if (credentialAuthTypeRole == null) {
                clientRoleCredentialAuthType.put(tmpRole, oncardClientsCredentialAuthType);
            } else {
                clientRoleCredentialAuthType.put(tmpRole, credentialAuthTypeRole);
            }
            
            // get the client credential authentication duration
            String credentialAuthDurationRole = getAttributeValue(tmpRole+CLIENT_CREDENTIAL_AUTH_DURATION);
            if (credentialAuthDurationRole == null) {
                clientRoleCredentialAuthDuration.put(tmpRole, oncardClientsCredentialAuthDuration);
            } else {
                clientRoleCredentialAuthDuration.put(tmpRole, credentialAuthDurationRole);
            }
        }
        
        // Check for mapping of a user role
        // "<user role name>-Mapped-To-Auth-URI"
        for (String tmpRole : userRoleList) {
            // A user role without this attribute gets no entry, and verifyUserRolesMapping reports
            // it.
            String tmpAtt1 = getAttributeValue(tmpRole+MAPPED_TO_AUTH_URI);
            if (tmpAtt1 != null) {
                userRoleMappedToAuthURI.put(tmpRole, splitNames(tmpAtt1));
            }
        }
    }

    /* (non-Javadoc)
     * @see com.sun.javacard.packager.model.PackageItem#processInternal()
     */
    @Override
    public void processInternal() {
        // Check supported version
        if (runtimeDescriptorVersion != null && !runtimeDescriptorVersion.equals("3.0"))
            addError(ErrorKey.InvalidVersion, runtimeDescriptorVersion);

        // check the APPLICATION_TYPE
        if (applicationType != null) {
        	// Only a present type is checked, because a missing one was already reported in
        	// initialize.
        	if (ValidValues.isValidAppType(applicationType) == false) {
        		addError(ErrorKey.InvliadAttributeApplicationType, applicationType);
        	}
        }
        // if this applet is a classic-applet, no need for the following checks
        if ("classic-applet".equals(applicationType)) {
        	// Classic-applet descriptors skip all role and mapping checks below.
        	return;
        }
        // Verify mappings of client roles
        verifyClientRolesMapping();
        
        // Verify mappings of user roles
        verifyUserRolesMapping();

        // Check for invalid mapping for a role
        for (String att : jcrdKeyList) {
        	// The role name is the text before the first occurrence of the suffix, e.g.
        	// "u1-Mapped-To-Auth-URI" gives "u1".
        	if (att.endsWith(MAPPED_TO_AUTH_URI) == true) {
        		// check if a valid user role
                String tmpRole = att.substring(0, att.indexOf(MAPPED_TO_AUTH_URI));
                if (userRoleList.contains(tmpRole) == false) {
                	addError(ErrorKey.RoleOfMappingAttributeIsNotListed, att, "User-Role-List");
                }
                // An Auth-URI key is not also tested against the client suffixes.
                continue;
        	} else {
	        	// A key ending in a client suffix must name a listed client role. The prefix
	        	// "On-Card-Clients", in any case, is exempt, e.g.
	        	// "On-Card-Clients-Credential-Auth-Type".
	        	for (String cliMapAtt : CLIENT_MAPPING_ATTRIBUTES_LIST) {
	        		if (att.endsWith(cliMapAtt) == true) {
		        		String tmpRole = att.substring(0, att.indexOf(cliMapAtt));
		                // check the role name, on-card-clients is a special role, since the attributes can be applied to all on-card clients
		                if (tmpRole.equalsIgnoreCase("on-card-clients") == false) {
		                    // Not on-card-clients

		                    // check if a valid client role
		                    if (oncardClientRoleList.contains(tmpRole) == false) {
		                    	addError(ErrorKey.RoleOfMappingAttributeIsNotListed, att, "On-Card-Client-Role-List");
		                    }
		                }
	        		}
	        	}
        	}
        }

        /**
         * Check the value of each role mapping
         */
        for (String att : jcrdKeyList) {
            String tmpRole = "";
            String option = "";
            if (att.endsWith(MAPPED_TO_CLIENT_URI)) {
                option = MAPPED_TO_CLIENT_URI;
                String clientURIValue = getAttributeValue(att).trim();
                // A client URI must be non-blank after trimming and start with "/", e.g.
                // "/app/admin". After an error, continue skips the rest of the handling for this
                // key.
                if (clientURIValue.equals("") || clientURIValue.startsWith("/") == false) {
                    //	client uri is not in the correct format
                    addError(ErrorKey.InvalidClientURI, clientURIValue);
                    continue;
                }
            } else if (att.endsWith(MAPPED_TO_DOMAIN_NAME)) {
                option = MAPPED_TO_DOMAIN_NAME;
                String pdValue = getAttributeValue(att).trim();
                // A domain name must be non-blank and start with "pd:".
                if (pdValue.equals("") || pdValue.startsWith("pd:") == false) {
                    addError(ErrorKey.InvalidProtectionDomainName, pdValue);
                    continue;
                }
            } else if (att.endsWith(MAPPED_TO_AUTH_CREDENTIAL)) {
                option = MAPPED_TO_AUTH_CREDENTIAL;
                String sccValue = getAttributeValue(att).trim();
                // An auth credential only has to be non-blank after trimming.
                if (sccValue.equals("")) {
                    addError(ErrorKey.InvalidAuthCredential, sccValue);
                    continue;
                }
            } else if (att.endsWith(CLIENT_CREDENTIAL_AUTH_TYPE)) {
                option = CLIENT_CREDENTIAL_AUTH_TYPE;
                String authTypeValue = getAttributeValue(att);
                if (ValidValues.isValidCredentialAuthType(authTypeValue) == false) {
                    addError(ErrorKey.InvalidAttributeValue, authTypeValue, att);
                }
            } else if (att.endsWith(CLIENT_CREDENTIAL_AUTH_DURATION)) {
                option = CLIENT_CREDENTIAL_AUTH_DURATION;
                String authDurationValue = getAttributeValue(att);
                if (ValidValues.isValidCredentialAuthDuration(authDurationValue) == false) {
                    addError(ErrorKey.InvalidAttributeValue, authDurationValue, att);
                }
            } else if (att.endsWith(MAPPED_TO_AUTH_URI)) {
                option = MAPPED_TO_AUTH_URI;
            }

	        if (option.equals("") == false) {
				tmpRole = att.substring(0, option.length());
				if (option.equals(MAPPED_TO_AUTH_URI)) {
					// check if role name is allowed in USER_ROLE_LIST
					if (userRoleList.contains(tmpRole) == false) {
					}
					continue;
				} else {
					// check if role name is allowed in ON_CARD_CLIENT_ROLE_LIST
					if (oncardClientRoleList.contains(tmpRole) == false) {
					}
				}
			}
        }
    }

    /**
    * Checks that each user role is mapped to at least one auth-uri
    */
    void verifyUserRolesMapping() {
        // check that each user role has a mapping attribute "<user role name>-Mapped-To-Auth-URI"
        Vector authURIList;
        // Every listed user role needs at least one Auth-URI mapping. Each mapped URI is validated
        // on its own, so one role can produce several errors.
        for (String role : userRoleList) {
            authURIList = userRoleMappedToAuthURI.get(role);
            if (authURIList == null) {
                addError(ErrorKey.UserRoleNotMappedToAuthURI, role);
            } else {
                for (Object o : authURIList) {
                    String authURI = (String)o;
                    validateAuthenticatorURI (authURI, role);
                }
            }
        }
    }

    /**
    * Checks if a client role is already mapped to any attribute
    * @param role the role string
    * @return true if the role is already mapped 
    * @return false client role is not mapped to any mapping attribute
    */
    boolean isClientRoleALreadyMapped(String role) {
        // Returns true if any of the three client mapping tables already holds the role. In that
        // case it also records ClientRoleMappedMoreThanOnce, so call it only when a new mapping is
        // about to be stored.
        boolean result = false;
        if (clientRoleMappedToClientURI.containsKey(role) || clientRoleMappedToDomainName.containsKey(role) || clientRoleMappedToAuthCredential.containsKey(role)) {
            // client role already mapped
            addError(ErrorKey.ClientRoleMappedMoreThanOnce, role);
            result = true;
        } else if (clientRoleMappedToDomainName.containsKey(role)) {
            // client role already mapped
            addError(ErrorKey.ClientRoleMappedMoreThanOnce, role);
            result = true;
        }
        return result;
    }

    /**
    * Verifies mapping for roles in On-Card-Client-Role-List
    */
    void verifyClientRolesMapping() {
        for (String role : oncardClientRoleList) {
            // Only the presence of a key is tested. A mapping attribute that is present but has an
            // invalid value still counts as a mapping here.
            if (jcrdKeyList.contains(role+MAPPED_TO_CLIENT_URI) == false && jcrdKeyList.contains(role+MAPPED_TO_DOMAIN_NAME) == false && jcrdKeyList.contains(role+MAPPED_TO_AUTH_CREDENTIAL) == false) {
                addError(ErrorKey.ClientNotMappedtoAnyAttributes, role);
            }
        }
    }

    /**
     * Authenticator URIs have the following format:
     *	<URI start>/<user role name>/<instance ID>/<authenticator name>
     * The following 3 are valid values for <URI start>. This function verifies
     * that given URI starts with any of them and ends with a non-empty <authenticator name>.
     * sio:///standard/auth/holder/global/
     * sio:///standard/auth/holder/session/
     * sio:///standard/auth/user/session/
     * @param authURI the authenticator uri
     */
    void validateAuthenticatorURI(String authURI, String role) {
        String URIHeaderHolderGlobal = "sio:///standard/auth/holder/global/";
        String URIHeaderHolderSession = "sio:///standard/auth/holder/session/";
        String URIHeaderUserSession = "sio:///standard/auth/user/session/";
        int startIndex=0;

        if (authURI.startsWith(URIHeaderHolderGlobal) == true) {
            startIndex = URIHeaderHolderGlobal.length();
        } else if (authURI.startsWith(URIHeaderHolderSession) == true) {
            startIndex = URIHeaderHolderSession.length();
        } else if (authURI.startsWith(URIHeaderUserSession) == true) {
            startIndex = URIHeaderUserSession.length();
        } else {
            //  the URI does not start with any of the pre-defined start URIs
            addError(ErrorKey.InvalidAuthURIStart, authURI);
            return;
        }

        /**
        *  get the remaining part of the URI following the URI header and check that
        *  a "/" is found in the remaining part of the URI
        */
        String tmpAuthURI = authURI.substring(startIndex);
        // The search runs on the remainder after the prefix, so slashes inside the prefix never
        // count.
        int lastIndex = tmpAuthURI.lastIndexOf("/");

        if (lastIndex == -1) {
            // no "/" is found which means that the URI is missing authenticator scheme
            addError(ErrorKey.InvalidAuthURIMissingScheme, authURI);
            return;
        }
        String scheme = tmpAuthURI.substring(lastIndex+1);
        // A name made only of spaces counts as empty.
        if (scheme.trim().equals("")) {
            // authenticator scheme is empty
            addError(ErrorKey.InvalidAuthURIMissingScheme, authURI);
            return;
        }
        tmpAuthURI = tmpAuthURI.substring(0, lastIndex);
        // get the index of the previous "/" since the following substring to get the role+instance

        lastIndex = tmpAuthURI.lastIndexOf("/");
        String role_instance = null;
        if (lastIndex > -1) {
            // we have something of the format: <user role name>/<instance id>/xxx/xxx
            role_instance = tmpAuthURI.substring(++lastIndex);
        }
    }

    /**
     * @see com.sun.javacard.packager.model.PackageItem#getItemDisplayName()
     */
    @Override
    public String getItemDisplayName() {
        return "JCRD";
    }
   
    /**
     * These getters return the live collections, so changes made by callers show up in this
     * object.
     */
    public Vector<String> getOncardClientRoleList() {
        return oncardClientRoleList;
    }

    public Vector<String> getUserRoleList() {
        return userRoleList;
    }

    public Hashtable<String, Vector<String>> getUserRoleAuthURIMappings() {
        return userRoleMappedToAuthURI;
    }

}
