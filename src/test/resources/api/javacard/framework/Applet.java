/*
 * Base applet fixture in which selecting starts false and both register methods set it false
 * again. As a result, selectingApplet always returns false. The default install throws
 * SW_INS_NOT_SUPPORTED.
 */
package javacard.framework;

/** Base of every applet (test fixture). */
public abstract class Applet {
    private boolean selecting;

    protected Applet() {
    }

    public static void install(byte[] bArray, short bOffset, byte bLength) throws ISOException {
        ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
    }

    public abstract void process(APDU apdu) throws ISOException;

    public boolean select() {
        return true;
    }

    public void deselect() {
    }

    protected final void register() {
        selecting = false;
    }

    protected final void register(byte[] bArray, short bOffset, byte bLength) {
        selecting = false;
    }

    protected final boolean selectingApplet() {
        return selecting;
    }
}
