package com.sun.javacard.util;

import com.sun.javacard.tools.util.JCToolsLogger;
import com.sun.javacard.util.base.BaseFolderOrJar;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Each constant's message is looked up under "error." + its name() in
 * com/sun/javacard/util/messages. Renaming a constant without renaming its properties key breaks
 * the lookup, and every new constant needs an entry; main checks all of them.
 */
public enum ErrorKey {
  /**
   * A class file extends another class file that does not extend (ultimately) javacard/framework/
   * Applet.
   */
  ClassicAppletNotSupported,
  /**
   * Class file names could not start with package-info or module-info.
   */
  IllegalClassName,
  /** A class file was declared in app descriptor but does not exist in the exploded JCA. */
  DeclaredClassDoesNotExists,
  /**
   * The JavaCard descriptor file is not specified in the Bundle.xml and there is more than one
   * configuration in the keystore.
   */
  DescriptorNotSpecified,
  /** There is no file or folder with the specified name. */
  DoesNotExists,
  /**
   * A module name can be specified only once. The generator tool will return this error if it finds
   * two or more modules with the same name.
   */
  DuplicateModuleName,
  /** One role name is listed more than once in the same category. */
  DuplicateRoleNames,
  /**
   * A class file extends another class file that does not extend (ultimately) javacard/framework/
   * Applet.
   */
  ExtendedAppletNotSupported,
  /** An attribute has an invalid value. */
  InvalidAttributeValue,
  /**
   * If an application or library does not have any BCPkgItem in its descriptor file, then the
   * PackageAID should be specified in the Bundle.xml.
   */
  PackageAIDNotSpecified,
  /** Invalid module type or library type. */
  InvalidModuleOrLibType,
  /** Unknown descriptor version value. */
  InvalidVersion,
  /** An invalid XML namespace identification name. */
  InvalidXmlsns,
  /** Invalid Attribute value in Application or Library element. */
  InvliadAttributeApplicationType,
  /** Invalid Attribute value in JavaCard element. */
  InvliadAttributeApplicationTypeInJCRD,
  /**
   * The class files or module descriptor file should be in a directory or subdirectory of the JCA
   * directory.
   */
  IsNotADirectory,
  /**
   * The specified file with a keystore that has an encrypted private key does not exists in the
   * file system.
   */
  KeystoreFileDoesNotExists,
  /** There is no keystore support with a zero size. */
  EmptyKeystoreFile,
  /** The specified file is neither a DES keystore nor a PKCS#12 keystore. */
  ErrorReadingKeystoreFile,
  /** Error getting the private key entry. */
  ErrorGettingPrivateKey,
  /**
   * The tool failed to extract exploded directory from its input file, or extract class file from
   * if from zipped entry.
   */
  UnexpectedException,
  /** The tool could not process the specified private key. */
  InvalidPrivateKey,
  /** The specified alias is not in the specified keystore and there is more than one certificate. */
  CertificateNotFound,
  /** The certificate encoding is invalid. */
  InvalidCertificateEncoding,
  /** There are no accessibility references from descriptor file to library file. */
  LibraryHasNoReferences,
  /** The packagename in Bundle.xml does not match the first preference of a LAVType instance. */
  MismatchedPackageName,
  /** The alias option was not specified while using the security option. */
  MissingAlias,
  /** A required attribute is missing. */
  MissingAttribute,
  /** The keystore option was not specified while using the security option. */
  MissingKeystore,
  /** A type='ap' or type='lib' was specified in the Bundle.xml but, there is no 'apps' or 'libs'. */
  MissingModule,
  /** The java descriptor file in a module element in a dependency file was not specified. */
  MissingModuleName,
  /**
   * A type='ap' or type='lib' was specified in the Bundle.xml but, there is no 'apps' or 'libs'.
   */
  MissingModuleSection,
  /** The encryptedkey option was not specified while using the security option. */
  MissingPassword,
  /** The storepass option was not specified while using the security option. */
  MissingStorepass,
  /** The type option was not specified in the optionlist. */
  MissingType,
  /** The 'xmlns' or 'xmlns:security' namespace were not specified in the root element. */
  MissingXmlsns,
  /** More than one separator were used in an attribute value. */
  MoreThanOneSeparator,
  /**
   * Attribute present when it should not be (e.g. JavaCardDescriptorLocation in a non-bundle or
   * classic applet.
   */
  MustNotPresent,
  /** The PackageAID option was not specified and the package is empty. */
  NoPackageItemSpecified,
  /**
   * A library file that is referenced by an application descriptor file or a library descriptor
   * file, or referenced by its own mapping system, does not exists in the archive file.
   */
  ReferencedLibDoesNotExists,
  /** There is a type mismatch between the descriptor file and its parent module element. */
  TypeMismatch,
  /** The tool failed to create signature for the module. */
  UnableToCreateSignature,
  /** The tool failed to create temp folder for the module. */
  UnableToCreateTempFolder,
  /** The tool failed to extract the specified file. */
  UnableToExtractTheFile,
  /** The tool failed to parse a descriptor file. */
  UnableToParseManifestFile,
  /**
   * The generator tool was not able to parse the class file, probably because it is corrupted.
   */
  UnableToParseTheClassFile,
  /** The only accepted values in a RoleName element are: shareable, interface and class. */
  UnknownRoleNameCategory,
  /**
   * A class that implements the javacard/framework/Applet pre-dates the existence of the extended
   * Applet Java Card platform (2.2.0).
   */
  WrongMajorVersion,
  /**
   * An invalid element was found in the beginning of the tree and can not be ignored. The root
   * element of a javacard descriptor must be 'javacard'. The root element of a module descriptor
   * file must be 'descriptor'.
   */
  WrongRootElementName,
  /**
   * A parsing error occurred. E.g. a required attribute was not found (when the corresponding
   * element was created), or one attribute value was not within the appropriate value space.
   */
  XMLParsingError,
  /** ant: The tool was unable to create temp folder. */
  UnableToCreateWorkingFolder,
  /** ant: The tool was unable to zip the contents or target file. */
  UnableToZipTheContents,
  /** ant: The tool was unable to write the contents of cap file. */
  UnableToWriteTheContents,
  /** ant: The module is not listed in the exported cap file. */
  ModuleIsNotListed,
  /** ant: The tool was unable to copy the JCRD to the working dir. */
  UnableToCopyJCRDToWorkDir,
  /**
   * ant: The class interface is declared in an .EXP file as being a shareable interface, but it is not declared in the <shareableInterfaceClass> element.
   *
   */
  DeclaredClassIsNotShareableInterface,
  /**
   * ant: The class interface is declared in an .EXP file as being public, but it is not declared as
   * public in the class file.
   */
  DeclaredClassIsNotPublic,
  /**
   * ant: The class is declared in an .EXP file as being an interface, but it is not declared as
   * interface in the class file.
   */
  DeclaredClassIsNotInterface,
  /**
   * ant: The classes with same public class/interface names in the Java aar and Java Card JAR
   * files.
   */
  ConflictingClassInLibraries,
  /** ant: User cannot use the reserved name as the context path. */
  CanNotUseReservedNameForWebContextPath,
  /**
   * ant: The servlet interface is not a shareable interface (an interface class that does not
   * override or extend javacard.framework.Shareable)
   */
  ClassIsNotDeclaredInShareableInterfaces,
  /** ant: There is no such role name category in the javacard.xml. */
  RoleNameMustBeListedInJavaCardXML,
  /** The file is a folder or none exists. */
  IsNotAFile,
  /** The out file was not specified. */
  OutFileNotSpecified,
  /** ant-verify: An invalid package AID having AID string as DOT without separator. */
  InvalidPackageAID,
  /**
   * ant-verify: The output file (.jca or .cap) will be over written.
   */
  OutputFileWillBeOverWritten,
  /**
   * ant-verify: The output file (.jca or .cap) will not be over written as nowarn is specified.
   */
  CanNotOverWriteOutputFile,
  /** ant-verify: The WEB-INF/lib folder is ignored. */
  WebInfLibFolderIsIgnored,
  /**
   * ant-compile: File or Folder specified in includes attribute does not exist.
   */
  JCRDDoesNotExist,
  /** ant-verify: 'webxml' file does not exists. */
  WebXmlFileDoesNotExists,
  /** ant-verify: neither 'file' attribute nor nested 'fileset' element is specified. */
  ModuleFileOrFolderNotSpecified,
  /**
   * ant-verify: Either 'file' attribute is not specified or nested fileset element is not
   * specified.
   */
  ModuleOrLibFileOrFolderNotSpecified,
  // JCRD verification messages start here.
  /** A client role is not mapped to any attributes. */
  ClientNotMappedtoAnyAttributes,
  /** User role name not mapped to authentication URI in the element usernamepasswordclient. */
  UserRoleNotMappedToAuthURI,
  /** The same client role is mapped more than once in attributes element. */
  ClientRoleMappedMoreThanOnce,
  /** The rolename attribute value in a mapping element is not listed in the role element. */
  RoleOfMappingAttributeIsNotListed,
  /** An invalid rolename name used in the clientholderattributes element. */
  InvalidRoleNameInCHA,
  /** An client role name is not listed in the JCRD. */
  ClientRoleNotInJCRD,
  /** An user role name is not listed in the JCRD. */
  UserRoleNotInJCRD,
  /** invalid-rolename name used in an authconstraint element. */
  InvalidAuthConstraintInvalidRoleName,
  /** missing-rolename in an authconstraint element. */
  InvalidAuthConstraintMissingRoleName,
  /** A servlet class in the exploded directory is not a concrete class. */
  ServletClassNotConcrete,
  /** A filter class in the exploded directory is not a concrete class. */
  FilterClassNotConcrete,
  /** A listener class in the exploded directory is not a concrete class. */
  ListenerClassNotConcrete,
  /** Missing role name category attribute type in a role name element. */
  MissingRoleNameCategory,
  /** An invalid authentication method URI used. */
  InvalidAuthenticationMethod,
  /** Invalid authentication scheme used in authentication URI. */
  MismatchedWebAuthMethodAndSioAuthURIScheme,
  /** An invalid security domain name is used. */
  InvalidProtectionDomainName,
  /**
   * An authentication mechanism is specified for on-card clients with local authentication in
   * Bundle.xml or both authMechanism and authContext are not specified for off-card clients.
   */
  InvalidAuthCredential,
  /** An invalid client URI is used. */
  InvalidClientURI,
  /** A security role used in an applet is not declared in the JCRD security roles element. */
  MissingSecurityRoleInJCRD,
  /**
   * A on-card client element is declared in the JCAD that is not mapped to an attribute element in
   * the JCRD.
   */
  MissingUserRoleInJCADOrWebXml,
  /**
   * An off-card client element is declared in the JCRD that is not mapped to a user role in the
   * JCAD.
   */
  MissingOnCardClientRoleInJCAD,
  /** An authentication URI does not start with the scheme pib or dfb. */
  InvalidAuthURIStart,
  /** An invalid authentication URI: does not have any scheme value. Eg. MPkgElement. */
  InvalidAuthURIMissingScheme,
  /** An applet that implements the Applet interface is not a concrete class. */
  AppletClassNotConcrete,
  /** More than one appletclass elements in the applet.xml descriptor with the same class name. */
  DuplicateAppletClassInAppletXML,
  /** More than one appletclass elements in the applet.xml descriptor with the same AID. */
  DuplicateAppletAIDInAppletXML,
  /**
   * The applet.xml file does not exists in the WEB-INF/classes/applet.xml for an archive file.
   */
  AppletXmlFileDoesNotExists,
  /**
   * Not a valid integer and not a valid three or four or five digit hexadecimal string with
   * separator.
   */
  InvalidAID,
  /** The AID has RID as DOT and does not have PIX portion. */
  MissingPIX,
  /** The RID is not a valid 10 digit hexadecimal number. */
  InvalidRID,
  /** The RID starts with colon, which indicates an empty AID. */
  RIDStartsWithDash,
  /** The RID is not a hexadecimal number. */
  RIDIsNotHexNumber,
  /** The PIX is empty, but no dash in PIX indicator. */
  EmptyPIX,
  /** The PIX part starts with a DOT, but it indicates the empty AID. */
  PIXStartsWithDash,
  /** The PIX part is neither 1..11 in length. */
  InvalidPIXLength,
  /** The PIX is not a hexadecimal number. */
  PIXIsNotHexNumber,
  /** A role name element is not NMTOKEN. */
  RoleNameNotNMTOKEN,

  /** JCRD: Warning message start with: */
  Warning1,
  /** JCRD: Error message starts: */
  Error1,
  /**
   * Basic verification messages. If the verification succeeded and no warning/error message found,
   * then prints success message. If verification succeeded but found warnings.
   */
  SUCCESS,
  /** If verification failed and found Errors/Warnings. */
  FAILED,
  /** If verification succeeded, but found no-warn message. */
  noWarnMessage,
  /** Warning message start with: */
  Warning2,
  /** JCA: Error message starts with: */
  Error2,
  /** JC_HOME not set or bad value. */
  JCHomeNotSet,
  /** Conflict in options. */
  OptionConflict,
  /**
   * A classic applet or library cannot contain classes from more than one package.
   */
  OnlyOnePackageInClassicAppOrLib;


  /**
   * Loaded once, when the class is initialized. If the bundle cannot be found, initialization
   * fails, and every later use of ErrorKey fails with it.
   */
  private static ResourceBundle resourceBundle;
  static {
    resourceBundle = ResourceBundle.getBundle("com/sun/javacard/util/messages");
  }

  /**
   * Works on params in place. If a parameter's string form starts with a key from BaseFolderOrJar,
   * that prefix is replaced by the value BaseFolderOrJar gives for the key. An array passed by the
   * caller is therefore changed for the caller too. Keys are applied one after another, so a value
   * already rewritten can be matched again by a later key. A null parameter throws
   * NullPointerException.
   */
  public String getMessage(Object... params) {
    Enumeration<String> en = BaseFolderOrJar.getFolderMappingsForJarFilesKeys();
    String key = null;
    String pstr = null;
    while (en.hasMoreElements()) {
      key = en.nextElement();
      // Every parameter's toString() is computed for every key, even when nothing matches.
      for (int i = 0; i < params.length; i++) {
        pstr = params[i].toString();
        if (pstr.startsWith(key)) {
          params[i] = BaseFolderOrJar.getFolderMappingsForJarFilesValue(key) + pstr.substring(key.length());
        }
      }
    }
    // A missing key throws MissingResourceException. MessageFormat fills {0}, {1} and so on from
    // params, and treats a single quote as the start of quoted text, so a literal apostrophe in
    // messages.properties must be doubled.
    return MessageFormat.format(resourceBundle.getString("error." + name()), params);
  }

  /**
   * Self-check that formats every key with no parameters. Placeholders with no matching argument
   * stay in the text, so this reports only missing keys or malformed patterns.
   */
  public static void main(String[] args) {
    ErrorKey[] keys = ErrorKey.values();
    for (ErrorKey key : keys) {
      try {
        key.getMessage();
      } catch (Exception e) {
        JCToolsLogger logger = JCToolsLogger.getLogger("ToolsLogger");
        logger.severe("error." + key.name() + " is missing from messages.properties");
      }
    }
  }

}
