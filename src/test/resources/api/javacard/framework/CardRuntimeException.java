package javacard.framework;

/** Root of the card runtime's exceptions: a reason code (test fixture). */
public class CardRuntimeException extends RuntimeException {
    private short reason;

    /**
     * The reason is stored as given; setReason can change it later.
     */
    public CardRuntimeException(short reason) {
        this.reason = reason;
    }

    public short getReason() {
        return reason;
    }

    public void setReason(short reason) {
        this.reason = reason;
    }

    /**
     * Always throws, with a new exception object on each call.
     */
    public static void throwIt(short reason) throws CardRuntimeException {
        throw new CardRuntimeException(reason);
    }
}
