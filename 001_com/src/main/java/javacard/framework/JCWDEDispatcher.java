package javacard.framework;

/**
 * Extension to the original JCWDE dispatcher providing access to functions not
 * accessible from JCWDE
 */
public class JCWDEDispatcher extends Dispatcher {
/**
 * Shared with Dispatcher.theDispatcher by main, so an instance created here is reused on later
 * calls.
 */
protected static Dispatcher theDispatcher;

    /**
     * Installs this dispatcher and forwards to the Dispatcher main
     */
    public static void main() {
	if(theDispatcher == null) {
	    theDispatcher = new JCWDEDispatcher();
	}
	// Must be set before Dispatcher.main runs so the base dispatcher works through this subclass.
	Dispatcher.theDispatcher = theDispatcher;
	Dispatcher.main();
    }

    /**
     * @see javacard.framework.Dispatcher#selectAPDU(javacard.framework.APDU)
     */
    protected void selectAPDU(APDU apdu) {
	super.selectAPDU(apdu);
    }

    /**
     * @see javacard.framework.Dispatcher#undoReceive()
     */
    protected void undoReceive() {
	super.undoReceive();
    }
}
