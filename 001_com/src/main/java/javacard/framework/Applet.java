package javacard.framework;

/**
 * The base of every applet. The simulator calls the subclass's static install method, which
 * creates the applet and calls register; after a SELECT by its AID, every command goes to process.
 */
public abstract class Applet
{
   protected Applet() {
   }

   /** Handles one command; a status word other than 9000 is thrown as an ISOException. */
   public abstract void process(APDU apdu) throws ISOException;

   /** Called when the applet is selected; false refuses the selection. */
   public boolean select() {
      return true;
   }

   /** Called when another SELECT ends this applet's selection. */
   public void deselect() {
   }

   /** Registers this applet under the AID it was configured with. */
   protected final void register() throws SystemException {
      Dispatcher.register(this, null);
   }

   /** Registers this applet under the AID given in bArray. */
   protected final void register(byte[] bArray, short bOffset, byte bLength) throws SystemException {
      Dispatcher.register(this, new AID(bArray, bOffset, bLength));
   }

   /** True while process handles the SELECT that selected this applet. */
   protected final boolean selectingApplet() {
      return Dispatcher.selecting;
   }
}
