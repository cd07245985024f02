package javacard.framework;

/** A status word sent back to the terminal (test fixture). */
public class ISOException extends CardRuntimeException {
    public ISOException(short sw) {
        super(sw);
    }

    /**
     * Throws ISOException rather than CardRuntimeException, so callers can catch it by that type.
     */
    public static void throwIt(short sw) {
        throw new ISOException(sw);
    }
}
