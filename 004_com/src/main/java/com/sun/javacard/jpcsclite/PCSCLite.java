package com.sun.javacard.jpcsclite;

import java.util.ResourceBundle;

/**
 * The PCSCLite class provides constants for PC/SC error codes.
 */
public final class PCSCLite {

    /**
     * This field refers to the name of the JNI shared library.
     */
    public final static String NATIVE_LIB_NAME = "jpcsclite";
    /**
     * This field refers to the jpcsclite natively loaded lib path
     */
    public final static String LIB_PATH_PROP_NAME = "lib.path";

    /**
     * This is the name of the Property file from which this module picks up the lib path.
     */
    public final static String PROP_FILE_NAME = "jpcsclite";
    
    /**
     * SUCCESS code.
     */
    public static int   SUCCESS;

    /**
     * SCOPE_USER code.
     */
    public static int   SCOPE_USER;
    /**
     * SCOPE_TERMINAL code.
     */
    public static int   SCOPE_TERMINAL;
    /**
     * SCOPE_SYSTEM code.
     */
    public static int   SCOPE_SYSTEM;
    /**
     * SCOPE_GLOBAL code.
     */
    public static int   SCOPE_GLOBAL;

    /* *****************************************************************
     * PROTOCOL constants (Active Protocol).
     * *****************************************************************
     */
    /**
     * PROTOCOL_T0 code.
     */
    public static int   PROTOCOL_T0;
    /**
     * PROTOCOL_T1 code.
     */
    public static int   PROTOCOL_T1;
    /**
     * PROTOCOL_RAW code.
     */
    public static int   PROTOCOL_RAW;
    /**
     * PROTOCOL_ANY code.
     */
    public static int   PROTOCOL_ANY;

    /* *******************************************************************
     * CONNECTION MODE constants (Shared Mode). 
     * ******************************************************************** 
     */
    /**
     * SHARE_EXCLUSIVE code.
     */
    public static int   SHARE_EXCLUSIVE;
    /**
     * SHARE_SHARED code.
     */
    public static int   SHARE_SHARED;
    /**
     * SHARE_DIRECT code.
     */
    private static int  SHARE_DIRECT;

    /*  **************************************
     * DISCONNECT constants 
     * **************************************
     */
    /**
     * LEAVE_CARD code.
     */
    public static int   LEAVE_CARD;
    /**
     * RESET_CARD code.
     */
    public static int   RESET_CARD;
    /**
     * UNPOWER_CARD code.
     */
    public static int   UNPOWER_CARD;
    /**
     * EJECT_CARD code.
     */
    public static int   EJECT_CARD;

    /* **************************************
     * STATE constants
     * **************************************
     */
    /**
     * UNKNOWN code.
     */
    public static int   UNKNOWN;
    /**
     * ABSENT code.
     */
    public static int   ABSENT;
    /**
     * PRESENT code.
     */
    public static int   PRESENT;
    /**
     * SWALLOWED code.
     */
    public static int   SWALLOWED;
    /**
     * POWERED code.
     */
    public static int   POWERED;
    /**
     * NEGOTIABLE code.
     */
    public static int   NEGOTIABLE;
    /**
     * SPECIFIC code.
     */
    public static int   SPECIFIC;

    /* **************************************
     * statusChange() related constants
     * **************************************
     */
    /**
     *  STATE_UNAWARE code.
     */
    public static int   STATE_UNAWARE;
    /**
     *  STATE_IGNORE code.
     */
    public static int   STATE_IGNORE;
    /**
     * STATE_CHANGED code.
     */
    public static int   STATE_CHANGED;
    /**
     * STATE_UNKNOWN code.
     */
    public static int   STATE_UNKNOWN;
    /**
     * STATE_UNAVAILABLE code.
     */
    public static int   STATE_UNAVAILABLE;
    /**
     * STATE_EMPTY code.
     */
    public static int   STATE_EMPTY;
    /**
     * STATE_PRESENT code.
     */
    public static int   STATE_PRESENT;
    /**
     * STATE_ATRMATCH code.
     */
    public static int   STATE_ATRMATCH;
    /**
     * STATE_EXCLUSIVE code.
     */
    public static int   STATE_EXCLUSIVE;
    /**
     * STATE_INUSE code.
     */
    public static int   STATE_INUSE;
    /**
     * STATE_MUTE code.
     */
    public static int   STATE_MUTE;

    /* **************************
     * ERROR CODES 
     * **************************
     */
    /**
     * E_CANCELLED code.
     */
    public static int   E_CANCELLED;
    /**
     * E_CANT_DISPOSE code.
     */
    public static int   E_CANT_DISPOSE;
    /**
     * E_INSUFFICIENT_BUFFER code.
     */
    public static int   E_INSUFFICIENT_BUFFER;
    /**
     * E_INVALID_ATR code.
     */
    public static int   E_INVALID_ATR;
    /**
     * E_INVALID_HANDLE code.
     */
    public static int   E_INVALID_HANDLE;
    /**
     * E_INVALID_PARAMETER code.
     */
    public static int   E_INVALID_PARAMETER;
    /**
     * E_INVALID_TARGET code.
     */
    public static int   E_INVALID_TARGET;
    /**
     * E_INVALID_VALUE code.
     */
    public static int   E_INVALID_VALUE;
    /**
     * E_NO_MEMORY code.
     */
    public static int   E_NO_MEMORY;
    /**
     * F_COMM_ERROR code.
     */
    public static int   F_COMM_ERROR;
    /**
     * F_INTERNAL_ERROR code.
     */
    public static int   F_INTERNAL_ERROR;
    /**
     * F_UNKNOWN_ERROR code.
     */
    public static int   F_UNKNOWN_ERROR;
    /**
     * F_WAITED_TOO_LONG code.
     */
    public static int   F_WAITED_TOO_LONG;
    /**
     * E_UNKNOWN_READER code.
     */
    public static int   E_UNKNOWN_READER;
    /**
     * E_TIMEOUT code.
     */
    public static int   E_TIMEOUT;
    /**
     * E_SHARING_VIOLATION code.
     */
    public static int   E_SHARING_VIOLATION;
    /**
     * E_NO_SMARTCARD code.
     */
    public static int   E_NO_SMARTCARD;
    /**
     * E_UNKNOWN_CARD code.
     */
    public static int   E_UNKNOWN_CARD;
    /**
     * E_PROTO_MISMATCH code.
     */
    public static int   E_PROTO_MISMATCH;
    /**
     * E_NOT_READY code.
     */
    public static int   E_NOT_READY;
    /**
     * E_SYSTEM_CANCELLED code.
     */
    public static int   E_SYSTEM_CANCELLED;
    /**
     * E_NOT_TRANSACTED code.
     */
    public static int   E_NOT_TRANSACTED;
    /**
     * E_READER_UNAVAILABLE code.
     */
    public static int   E_READER_UNAVAILABLE;
    /**
     * W_UNSUPPORTED_CARD code.
     */
    public static int   W_UNSUPPORTED_CARD;
    /**
     * W_UNRESPONSIVE_CARD code.
     */
    public static int   W_UNRESPONSIVE_CARD;
    /**
     * W_UNPOWERED_CARD code.
     */
    public static int   W_UNPOWERED_CARD;
    /**
     * W_RESET_CARD code.
     */
    public static int   W_RESET_CARD;
    /**
     * W_REMOVED_CARD code.
     */
    public static int   W_REMOVED_CARD;
    /**
     * E_PCI_TOO_SMALL code.
     */
    public static int   E_PCI_TOO_SMALL;
    /**
     * E_READER_UNSUPPORTED code.
     */
    public static int   E_READER_UNSUPPORTED;
    /**
     * E_DUPLICATE_READER code.
     */
    public static int   E_DUPLICATE_READER;
    /**
     * E_CARD_UNSUPPORTED code.
     */
    public static int   E_CARD_UNSUPPORTED;
    /**
     * E_NO_SERVICE code.
     */
    public static int   E_NO_SERVICE;
    /**
     * E_SERVICE_STOPPED code.
     */
    public static int   E_SERVICE_STOPPED;

    private static final int CODES_COUNT = 70; 

    private static final String JAVA_PCSC_LITE_ACCESS_LIB_VERSION = "1.0.0";
    static ResourceBundle prop; 

    /**
     * Order matters: the bundle must exist before loadNativeLib() reads lib.path, and the library
     * must be loaded before any native call such as getNativeLibVersion() or NativeInitialize().
     */
    static void initialize() {
        // ResourceBundle.getBundle throws MissingResourceException when no jpcsclite bundle is
        // found. It is not caught here, so constructing a ConnectionType fails.
        prop =  ResourceBundle.getBundle(PROP_FILE_NAME);
        loadNativeLib();
        // A version mismatch only prints a warning; loading and initialization continue.
        if (!getNativeLibVersion ().equals(JAVA_PCSC_LITE_ACCESS_LIB_VERSION))
            System.err.println("Warning: PCSCLite lib: mismatch between Java lib version (" 
                + JAVA_PCSC_LITE_ACCESS_LIB_VERSION + ") and native lib version ("
                + getNativeLibVersion ());

        Object o = null; 

        int[] constants;
        // The constant values come from the native library, so every public field is assigned here
        // at run time; until the first initialize() they are all 0. The array is positional: 0 is
        // SUCCESS, 1-4 scopes, 5-8 protocols, 9-11 share modes, 12-15 dispositions, 16-22 card
        // states, 23-33 statusChange flags and 34-67 error codes. Reordering either side silently
        // mislabels every later code.
        constants = NativeInitialize(ConnectionType.class, Card.class, State.class);
        // Every status check in Card and ConnectionType compares the native return value against
        // this one.
        SUCCESS = constants[0];
        SCOPE_USER = constants[1];
        SCOPE_TERMINAL = constants[2];
        SCOPE_SYSTEM = constants[3];
        SCOPE_GLOBAL = constants[4];

        /* Active Protocol */
        PROTOCOL_T0 = constants[5];
        PROTOCOL_T1 = constants[6];
        PROTOCOL_RAW = constants[7];
        PROTOCOL_ANY = constants[8];

        /* Share Mode */
        SHARE_EXCLUSIVE = constants[9];
        SHARE_SHARED = constants[10];
        // SHARE_DIRECT is assigned like the others, but the field is private, so callers outside
        // this class cannot pass it.
        SHARE_DIRECT = constants[11];
        /* Disconnect Action */
        LEAVE_CARD = constants[12];
        RESET_CARD = constants[13];
        UNPOWER_CARD = constants[14];
        EJECT_CARD = constants[15];
        
        UNKNOWN = constants[16];
        ABSENT = constants[17];
        PRESENT = constants[18];
        SWALLOWED = constants[19];
        POWERED = constants[20];
        NEGOTIABLE = constants[21];
        SPECIFIC = constants[22];

        STATE_UNAWARE = constants[23];
        STATE_IGNORE = constants[24];
        STATE_CHANGED = constants[25];
        STATE_UNKNOWN = constants[26];
        STATE_UNAVAILABLE = constants[27];
        STATE_EMPTY = constants[28];
        STATE_PRESENT = constants[29];
        STATE_ATRMATCH = constants[30];
        STATE_EXCLUSIVE = constants[31];
        STATE_INUSE = constants[32];
        STATE_MUTE = constants[33];
        
        // Error codes fill indices 34 through 67, so the native array needs at least 68 entries or
        // this throws ArrayIndexOutOfBoundsException.
        E_CANCELLED = constants[34];
        E_CANT_DISPOSE = constants[35];
        E_INSUFFICIENT_BUFFER = constants[36];
        E_INVALID_ATR = constants[37];
        E_INVALID_HANDLE = constants[38];
        E_INVALID_PARAMETER = constants[39];
        E_INVALID_TARGET = constants[40];
        E_INVALID_VALUE = constants[41];
        E_NO_MEMORY = constants[42];
        F_COMM_ERROR = constants[43];
        F_INTERNAL_ERROR = constants[44];
        F_UNKNOWN_ERROR = constants[45];
        F_WAITED_TOO_LONG = constants[46];
        E_UNKNOWN_READER = constants[47];
        E_TIMEOUT = constants[48];
        E_SHARING_VIOLATION = constants[49];
        E_NO_SMARTCARD = constants[50];
        E_UNKNOWN_CARD = constants[51];
        E_PROTO_MISMATCH = constants[52];
        E_NOT_READY = constants[53];
        E_SYSTEM_CANCELLED = constants[54];
        E_NOT_TRANSACTED = constants[55];
        E_READER_UNAVAILABLE = constants[56];
        W_UNSUPPORTED_CARD = constants[57];
        W_UNRESPONSIVE_CARD = constants[58];
        W_UNPOWERED_CARD = constants[59];
        W_RESET_CARD = constants[60];
        W_REMOVED_CARD = constants[61];
        E_PCI_TOO_SMALL = constants[62];
        E_READER_UNSUPPORTED = constants[63];
        E_DUPLICATE_READER = constants[64];
        E_CARD_UNSUPPORTED = constants[65];
        E_NO_SERVICE = constants[66];
        E_SERVICE_STOPPED = constants[67];

   }

    /**
     * Returns the version of the native (JNI) library. 
     */
    private static native String getNativeLibVersion ();
    /**
     * @param connectionType A connectionType class obj
     * @param card
     * @param state
     * Initializes several static members required 
     * throughout the JPCSCLite library lifetime. 
     */
    static native int[] NativeInitialize (Class<ConnectionType> connectionType, Class<Card> card, Class<State> state);


    /**
     * Reads the library path from the property bundle and loads the JNI library.
     */
    static void loadNativeLib() {
        try {
            // A missing lib.path key throws MissingResourceException here, which the catch below
            // handles like any other load failure.
            String lib_path = prop.getString(LIB_PATH_PROP_NAME);
            // Example: a lib.path of "lib" gives "lib/libjpcsclite.so" on Linux and
            // "lib\jpcsclite.dll" on Windows.
            String lib_file = lib_path + System.getProperty("file.separator") + System.mapLibraryName(NATIVE_LIB_NAME);
            Runtime load = Runtime.getRuntime();
            // Runtime.load requires an absolute file name and signals failure with
            // UnsatisfiedLinkError. That is an Error, not an Exception, so it is not caught below.
            load.load(lib_file);
        
        } catch (Exception e) {
                // Only Exception subclasses arrive here; they are printed and initialize()
                // continues with the next step.
                e.printStackTrace();
              }   
    }

    public static String getVersion () {
        // This is the Java-side version string, not the one reported by the native library.
        return JAVA_PCSC_LITE_ACCESS_LIB_VERSION;
    }

}
