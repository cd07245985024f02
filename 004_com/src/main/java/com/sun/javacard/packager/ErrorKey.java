/*
 * Enumerates the packager's message keys; each constant's text is looked up in the messages
 * resource bundle under "error." plus the constant's name and filled in with MessageFormat. Before
 * formatting, getMessage rewrites arguments that begin with a registered folder prefix into their
 * mapped value. main checks that every constant has a bundle entry.
 */
package com.sun.javacard.packager;

import com.sun.javacard.packager.model.FolderOrJar;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Enum of message keys. All translatable messages are in messages.properties
 * All messages can have parameters, which will be filled by MessageFormat.
 */
public enum ErrorKey {
	/**
	 * Error message keys
	 */
	ClassicAppletNotSupported,
	IllegalClassName,
	DeclaredClassDoesNotExists,
	DescriptorNotSpecified,
	DoesNotExists,
	DuplicateModuleName,
	DuplicateRoleNames,
	ExtendedAppletNotSupported,
	InvalidAttributeValue,
	InvalidType,
	PackageAIDNotSpecified,
	InvalidModuleOrLibType,
	InvalidVersion,
	InvalidXmlsns,
	InvliadAttributeApplicationType,
	InvliadAttributeApplicationTypeInJCRD,
	IsNotADirectory,
	KeystoreFileDoesNotExists,
	EmptyKeystoreFile,
	ErrorReadingKeystoreFile,
	ErrorGettingPrivateKey,
	UnexpectedException,
	InvalidPrivateKey,
	CertificateNotFound,
	InvalidCertificateEncoding,
	LibraryHasNoReferences,
	MismatchedPackageName,
	MissingAlias,
	MissingAttribute,
	MissingKeystore,
	MissingModule,
	MissingModuleName,
	MissingModuleSection,
	MissingPassword,
	MissingStorepass,
	MissingType,
	MissingXmlsns,
	MoreThanOneSeparator,
	MustNotPresent,
	NoPackageItemSpecified,
	ReferencedLibDoesNotExists,
	TypeMismatch,
	UnableToCreateSignature,
	UnableToCreateTempFolder,
	UnableToExtractTheFile,
	UnableToParseManifestFile,
	UnableToParseTheClassFile,
	UnknownRoleNameCategory,
	WrongMajorVersion,
	WrongRootElementName,
	XMLParsingError,
	UnableToCreateWorkingFolder,
	UnableToZipTheContents,
	UnableToWriteTheContents,
	ModuleIsNotListed,
	UnableToCopyJCRDToWorkDir,
	DeclaredClassIsNotShareableInterface,
	DeclaredClassIsNotPublic,
	DeclaredClassIsNotInterface,
	ConflictingClassInLibraries,
	CanNotUseReservedNameForWebContextPath,
	ClassIsNotDeclaredInShareableInterfaces,
	RoleNameMustBeListedInJavaCardXML,
	IsNotAFile,
	OutFileNotSpecified,
	InvalidPackageAID,
	OutputFileWillBeOverWritten,
	CanNotOverWriteOutputFile,
	WebInfLibFolderIsIgnored,
	JCRDDoesNotExist,
	WebXmlFileDoesNotExists,
	ModuleFileOrFolderNotSpecified,
	ModuleOrLibFileOrFolderNotSpecified,
	ClientNotMappedtoAnyAttributes,
	UserRoleNotMappedToAuthURI,
	ClientRoleMappedMoreThanOnce,
	RoleOfMappingAttributeIsNotListed,
	InvalidRoleNameInCHA,
	ClientRoleNotInJCRD,
	UserRoleNotInJCRD,
	InvalidAuthConstraintInvalidRoleName,
	InvalidAuthConstraintMissingRoleName,
	ServletClassNotConcrete,
	FilterClassNotConcrete,
	ListenerClassNotConcrete,
	MissingRoleNameCategory,
	InvalidAuthenticationMethod,
	MismatchedWebAuthMethodAndSioAuthURIScheme,
	InvalidProtectionDomainName,
	InvalidAuthCredential,
	InvalidClientURI,
	MissingSecurityRoleInJCRD,
	MissingUserRoleInJCADOrWebXml,
	MissingOnCardClientRoleInJCAD,
	InvalidAuthURIStart,
	InvalidAuthURIMissingScheme,
	AppletClassNotConcrete,
	DuplicateAppletClassInAppletXML,
	DuplicateAppletAIDInAppletXML,
	AppletXmlFileDoesNotExists,
	InvalidAID,
	MissingPIX,
	InvalidRID,
	RIDStartsWithDash,
	RIDIsNotHexNumber,
	EmptyPIX,
	PIXStartsWithDash,
	InvalidPIXLength,
	PIXIsNotHexNumber,
	RoleNameNotNMTOKEN,
	badValueForSealedAttribute,
	missingCAPComponent,
	OnlyOnePackageInClassicAppOrLib,
	VerifierError,
	
	/**
	 * Diagnostics
	 */
	Warning1,
	Error1,
	SUCCESS,
	FAILED,
	noWarnMessage,
	Warning2,
	Error2,
	
	/**
	 * Environment key
	 */
	JCHomeNotSet;
	
	/**
	 * Loaded once when the enum class is initialised; if the bundle cannot be found, getBundle
	 * throws and the class fails to initialise, so no message can be produced.
	 */
	private static ResourceBundle resourceBundle;
    static {
	resourceBundle =  ResourceBundle.getBundle("com/sun/javacard/packager/messages");
    }

    /**
     * Each argument must be non-null, as toString is called on it. The outer loop runs over the
     * mapping keys and the inner loop over the arguments, writing each replacement back into the
     * arguments array, so an argument already rewritten for one key is tested again against later
     * keys. For example, with key "/tmp/w1" mapped to "lib.jar", the argument "/tmp/w1/A.class"
     * becomes "lib.jar/A.class".
     */
    public String getMessage(Object ... arguments) {
    	/*
    	 * If an argument starts with any key of folderMappingsForJarFiles,
    	 * replace that prefix with the mapped value.
    	 */
		Enumeration<String> keys = FolderOrJar.folderMappingsForJarFiles.keys();
		String key = null;
		String value = null;
		while(keys.hasMoreElements()) {
			key = keys.nextElement();
			for (int i = 0; i < arguments.length; i++) {
				String textInJavaFormat = arguments[i].toString();
				if (textInJavaFormat.startsWith(key)) {
					value = FolderOrJar.folderMappingsForJarFiles.get(key);
					arguments[i] = value + textInJavaFormat.substring(key.length());
				}
			}
		}
    	// A constant with no entry makes getString throw MissingResourceException; placeholders
    	// without a matching argument are left as written by MessageFormat.
    	return MessageFormat.format(resourceBundle.getString("error." + this.name()), arguments);
    }
    
    /**
     * Find out the keys missing from messages.properties
     */
    public static void main(String[] args) {
    	// Called with no arguments, so only a missing key raises the exception; it is reported on
    	// standard error and the loop continues with the next constant.
    	for (ErrorKey e : ErrorKey.values()) {
    		try {
    			e.getMessage();
    		} catch (Exception ex) {
    			System.err.println("error." + e.name() + " is missing from messages.properties");
    		}
    	}
    }

}
