package javacard.framework;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.jcwde.SimulationException;

/**
 * The card runtime's main loop: installs the configured applets, then receives each command,
 * selects an applet on SELECT by AID, hands every other command to the selected applet's process
 * and answers with the status word (9000, an ISOException's reason, or 6F00 for anything else
 * thrown). All I/O goes through NativeMethods.
 */
public class Dispatcher
{
   /** The dispatcher whose selectAPDU and undoReceive main calls; a subclass may set it. */
   static Dispatcher theDispatcher;

   private static APDU theAPDU;

   /** Registered applets and their AIDs, by context (the applet's index in the configuration). */
   private static Applet[] applets = new Applet[16];
   private static AID[] aids = new AID[16];

   /** Context of the selected applet, -1 if none. */
   private static byte selected = -1;

   /** True while the selected applet processes its own SELECT. */
   static boolean selecting;

   protected Dispatcher() {
   }

   /** Runs the card until the connection fails; a power-down from the client ends the JVM. */
   public static void main() {
      if (theDispatcher == null) {
         theDispatcher = new Dispatcher();
      }
      byte[] buffer = NativeMethods.t0InitAPDUBuffer();
      theAPDU = new APDU(buffer);
      installApplets();
      NativeMethods.clearTransientObjs(JCSystem.CLEAR_ON_RESET);
      if (NativeMethods.t0RcvCommand() != 0) {
         return;
      }
      do {
         theAPDU.reset();
         short sw = ISO7816.SW_NO_ERROR;
         try {
            if (buffer[ISO7816.OFFSET_CLA] == 0 && buffer[ISO7816.OFFSET_INS] == ISO7816.INS_SELECT
                  && buffer[ISO7816.OFFSET_P1] == 4) {
               theDispatcher.selectAPDU(theAPDU);
            } else if (selected < 0) {
               sw = ISO7816.SW_COMMAND_NOT_ALLOWED;
            } else {
               applets[selected].process(theAPDU);
            }
         } catch (ISOException e) {
            sw = e.getReason();
         } catch (SimulationException e) {
            throw e;
         } catch (Throwable t) {
            sw = ISO7816.SW_UNKNOWN;
         }
         NativeMethods.t0SetStatus(sw);
      } while (NativeMethods.t0SndStatusRcvCommand() == 0);
   }

   /**
    * Calls each configured applet's install method in its own context, with the install
    * parameters [AID length, AID, 0 (no control data), 0 (no applet data)].
    */
   private static void installApplets() {
      byte[] params = new byte[2 + 255 + 2];
      byte last = NativeMethods.getMaxPackageIdentifier();
      for (byte i = 0; i <= last; i++) {
         // getInstallMethod fills [index, AID length, AID], or answers -1 when no applet is
         // configured, which also tells "none" from "one" (both give 0 as the highest index).
         short installAddr = NativeMethods.getInstallMethod(i, params);
         if (installAddr < 0) {
            continue;
         }
         byte aidLength = params[1];
         aids[i] = new AID(params, (short)2, aidLength);
         params[2 + aidLength] = 0;
         params[3 + aidLength] = 0;
         NativeMethods.callInstall(installAddr, i, params, (short)1, (byte)(aidLength + 3));
      }
   }

   /** Records the applet under the current context, with its configured AID unless one is given. */
   static void register(Applet applet, AID aid) {
      byte context = NativeMethods.getCurrentContext();
      applets[context] = applet;
      if (aid != null) {
         aids[context] = aid;
      }
   }

   /**
    * Handles SELECT by AID: deselects the selected applet, selects the one registered under the
    * AID and lets it process the SELECT. An AID nobody registered answers 6A82.
    */
   protected void selectAPDU(APDU apdu) {
      byte[] buffer = apdu.getBuffer();
      short length = apdu.setIncomingAndReceive();
      byte found = -1;
      for (byte i = 0; i < applets.length; i++) {
         if (applets[i] != null && aids[i].equals(buffer, ISO7816.OFFSET_CDATA, (byte)length)) {
            found = i;
         }
      }
      if (found < 0) {
         ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
      }
      if (selected >= 0) {
         applets[selected].deselect();
         NativeMethods.clearTransientObjs(JCSystem.CLEAR_ON_DESELECT);
         selected = -1;
      }
      NativeMethods.setSelectedContext(found);
      if (!applets[found].select()) {
         ISOException.throwIt(ISO7816.SW_APPLET_SELECT_FAILED);
      }
      selected = found;
      undoReceive();
      selecting = true;
      try {
         applets[found].process(apdu);
      } finally {
         selecting = false;
      }
   }

   /** Gives the SELECT data already received back to the applet's setIncomingAndReceive. */
   protected void undoReceive() {
      theAPDU.undoReceive((short)(theAPDU.getBuffer()[ISO7816.OFFSET_LC] & 0xFF));
   }
}
