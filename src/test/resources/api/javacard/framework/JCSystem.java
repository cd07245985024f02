package javacard.framework;

/** Card system services (test fixture). */
public final class JCSystem {
    public static final byte CLEAR_ON_RESET = 1;

    public static byte[] makeTransientByteArray(short length, byte event) {
        return new byte[length];
    }
}
