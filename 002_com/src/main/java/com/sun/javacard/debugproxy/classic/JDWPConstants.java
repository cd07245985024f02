package com.sun.javacard.debugproxy.classic;

/**
 * JDWP constants used by the converters, with the values of the JDWP specification.
 */
public final class JDWPConstants {

    private JDWPConstants() {
    }

    public static final class Error {
        public static final int INVALID_OBJECT = 20;
        public static final int INVALID_CLASS = 21;
        public static final int INVALID_METHODID = 23;
        public static final int INVALID_FIELDID = 25;
        public static final int INVALID_ARRAY = 28;

        private Error() {
        }
    }

    public static final class TypeTag {
        public static final byte ARRAY = 3;

        private TypeTag() {
        }
    }
}
