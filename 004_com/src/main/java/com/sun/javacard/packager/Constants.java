/*
 * Defines the command names, the short and long spellings of each option, and fixed values for
 * signing and text encoding, shared as string constants by any class that implements or references
 * this interface.
 */
package com.sun.javacard.packager;

public interface Constants {

    /**
     * Command words, as distinct from the option pairs that follow.
     */
    String CREATE = "create";
    String VALIDATE = "validate";
    String SIGN = "sign";
    String VERSION = "version";
    String HELP = "help";
    String COPYRIGHT = "copyright";
    /**
     * Each option comes as a short form and a long form, listed in pairs.
     */
    String SHORT_OUT = "o";
    String LONG_OUT = "out";
    String SHORT_TYPE = "t";
    String LONG_TYPE = "type";
    String SHORT_PACKAGE_AID = "p";
    String LONG_PACKAGE_AID = "packageaid";
    String SHORT_EXPORT_PATH = "e";
    String LONG_EXPORT_PATH = "exportpath";
    String SHORT_SIGN = "s";
    /**
     * Same text as the SIGN command, so the string alone does not say which one is meant.
     */
    String LONG_SIGN = "sign";
    /**
     * These short forms are uppercase, unlike the others.
     */
    String SHORT_ALIAS = "A";
    String LONG_ALIAS = "alias";
    String SHORT_KEYSTORE = "K";
    String LONG_KEYSTORE = "keystore";
    String SHORT_STOREPASS = "S";
    String LONG_STOREPASS = "storepass";
    String SHORT_PASSKEY = "P";
    String LONG_PASSKEY = "passkey";
    String SHORT_FORCE = "f";
    String LONG_FORCE = "force";
    String SHORT_COMPRESS = "c";
    String LONG_COMPRESS = "compress";
    String SHORT_NOWARN = "n";
    String LONG_NOWARN = "nowarn";
    String SHORT_KEEP = "k";
    String LONG_KEEP = "keep";

    /* -------------------------------------- */
    /* --- Constants not related to options - */
    /* -------------------------------------- */
    String SIGN_ALG = "MD5withRSA";
    /**
     * Attribute names under which a signature and its certificate are stored.
     */
    String SIGNATURE_ATTR = "signature";
    String CERT_ATTR = "certificate";
    String ENCODING = "UTF-8"; // Must be a charset name supported by Java
}
