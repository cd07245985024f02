/*
 * Groups the string constants the off-card installer uses: the subcommand words, the short and
 * long form of each command-line option, request parameter names, the bundle MIME type, and the
 * property keys read from a signature file. Classes refer to them as Constants.X, so changing a
 * value changes what users type or which keys are matched.
 */
package com.sun.javacard.offcardinstaller;

/**
 * This interface is used as a placeholder of all general constants
 * used by off-card installer.
 */
public interface Constants {
    
    public static final String JC_STTAUS = "JC-Status";
    
    /**
     * All Subcommands
     */
    public static final String LONG_LOAD = "load";
    /**
     * Together with LONG_LOAD above, these words form HelpCommand's list of accepted help topics;
     * each one except help also forms the resource key help.<word>, for example help.delete.
     */
    public static final String LONG_CREATE = "create";
    public static final String LONG_DELETE = "delete";
    public static final String LONG_UNLOAD = "unload";
    public static final String LONG_LIST = "list";
    public static final String LONG_HELP = "help";
    public static final String LONG_COPYRIGHT = "copyright";

    /**
     * Options and other common constants
     */
    public static final String SHORT_CARDMANAGER = "c";
    /**
     * Each SHORT_/LONG_ pair defines one option. Subcommands match parsed options by the short
     * letter, and InstallerSubCommand registers the cardmanager, user and password pairs on every
     * installer subcommand.
     */
    public static final String LONG_CARDMANAGER = "cardmanager";

    public static final String SHORT_SIGNATURE = "s";
    public static final String LONG_SIGNATURE = "signature";
    public static final String SHORT_NAME = "n";
    public static final String LONG_NAME = "name";
    public static final String SHORT_APPLET = "a";
    public static final String LONG_APPLET = "applet";
    public static final String SHORT_INSTANCE = "i";
    public static final String LONG_INSTANCE = "instance";
    public static final String SHORT_FORCE = "f";
    public static final String LONG_FORCE = "force";
    public static final String SHORT_DETAILED = "d";
    public static final String LONG_DETAILED = "detailed";
    public static final String SHORT_USER = "u";
    public static final String LONG_USER = "user";
    public static final String SHORT_PASSWORD = "p";
    public static final String LONG_PASSWORD = "password";
    public static final String SHORT_TYPE = "t";
    public static final String LONG_TYPE = "type";
    public static final String SHORT_DATA = "d";
    public static final String LONG_DATA = "data";


    /**
     * Parameter names.
     */

    public static final String PARAM_BUNDLE_ID = "bundleID";
    public static final String PARAM_APPLET_ID = "appletID";
    public static final String PARAM_INSTANCE_ID = "instanceID";
    public static final String PARAM_FORCE = "force";
    public static final String PARAM_BUNDLE_FILE = "bundleFile";
    public static final String PARAM_SIGNATURE = "signature";
    public static final String PARAM_CERTIFICATE = "certificate";
    public static final String PARAM_SELF_ID_SERVER = "selfIdServer";
    public static final String PARAM_SSL_PRIV_KEY_MODULUS = "sslPrivKeyMod";
    public static final String PARAM_SSL_PRIV_KEY_EXPONENT = "sslPrivKeyExp";
    public static final String PARAM_SERVER_ID = "serverId";
    public static final String PARAM_DETAILED = "detailed";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_INSTALL_PARAMETERS = "installParameters";

    /**
     * Bundle MIME type.
     */
    public static final String BUNDLE_MIME = "application/java-archive";

    /**
     * LoadCommand looks up these keys in the properties file named by -s; their values match the
     * corresponding PARAM_ constants.
     */
    public static final String PROPERTY_SIGNATURE = "signature";
    public static final String PROPERTY_CERTIFICATE = "certificate";
    public static final String PROPERTY_SELF_ID_SERVER = "selfIdServer";
    public static final String PROPERTY_SSL_PRIV_KEY_MODULUS = "sslPrivKeyMod";
    public static final String PROPERTY_SSL_PRIV_KEY_EXPONENT = "sslPrivKeyExp";
    public static final String PROPERTY_SERVER_ID = "serverId";

    public static final String SEPARATOR = ".";


}
