package com.sun.javacard.packager;

/**
 * Names mirror the long option strings in Constants, upper-cased; BUNDLE and XTRA have no
 * counterpart.
 */
public enum OptionNames {
  COPYRIGHT, HELP, VALIDATE, BUNDLE,
  // Mandatory attribute (to specify the file name for the output)
  OUT,
  // Mandatory attribute (to specify the application or library type)
  TYPE,
  // Package AID
  PACKAGEAID,
  // Path for the export files
  EXPORTPATH,
  // Optional
  SIGN, ALIAS, KEYSTORE, STOREPASS, PASSKEY,
  // Optional
  FORCE, COMPRESS, NOWARN, KEEP,
  XTRA
}
