package com.sun.javacard.crefterminal;

import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.apduio.CadClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.ResourceBundle;

import opencard.core.terminal.APDU;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.Pollable;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.Tracer;
import opencard.opt.terminal.PowerManagementInterface;

/**
 * The CrefCardTerminal implements access to the real card via
 * the cref tool.
 *
 */
public class CrefCardTerminal extends CardTerminal 
    implements Pollable, PowerManagementInterface {

    private static ResourceBundle _messages = 
	ResourceBundle.getBundle("com/sun/javacard/crefterminal/MessagesBundle");

    /**
     * Assign a tracer object for debugging purposes
     */
    private static Tracer ctracer = 
	new Tracer(CrefCardTerminal.crefCardTerminalClass == null ? 
	     (CrefCardTerminal.crefCardTerminalClass = 
	      classForName("com.sun.javacard.crefterminal.CrefCardTerminal"))
			   : CrefCardTerminal.crefCardTerminalClass);

    /**
     * Host name of where the Cref tool is.
     */
    private static String hostName = "localhost";
    /**
     * Port number to connect.
     */
    private static int portNumber = 9025;
    /**
     * The CadClient object.
     */
    private CadClient cad;

    /**
     * Has the user configured this reader to be present?
     */
    private boolean CardPresent = false;

    /**
     * The atr retrieved at powerUp.
     */
    private byte[] cachedATR = null;

    /**
     * Cached class object of this class, used for the tracer.
     */
    static Class crefCardTerminalClass;

    /**
     * Construct a CrefCardTerminal
     * @param name the name of the terminal.
     * @param type The type of the terminal.
     * This is the type name with which the CardTerminal will be registered
     * in the OpenCard framework.
     * This parameter comes from the <code>terminal.&lt;Name&gt;.Type</code> property.
     *
     * @param port the address of the Cref tool, as <code>host:port</code>
     * or just the port number.
     */
    protected CrefCardTerminal(String name, String type, String port)
	throws CardTerminalException {

	// The port string is passed on unchanged, so the framework sees "host:port" or the bare port
	// exactly as configured.
	super(name, type, port);

        // With no colon, colindex is -1 and substring(0) below takes the whole string as the port;
        // with "myhost:9025" the host is "myhost" and the port is 9025.
        int colindex = port.indexOf(':');
        if (colindex >= 0)
            hostName = port.substring(0, colindex);
        // A non-numeric port throws NumberFormatException out of the constructor, not
        // CardTerminalException. Host and port are static, so the last terminal constructed sets
        // them for every instance.
        portNumber = Integer.parseInt(port.substring(colindex+1)); 

	// Exactly one slot is exposed; every slotID argument in this class is ignored.
	addSlots(1);
    }

    /**
     * Open the connection to the terminal
     */
    public void open() throws CardTerminalException {
	try {
            ctracer.info("open",_messages.getString("msg.1")+getName());
    	    // open() is the only place cad is assigned, so the power and APDU methods need open()
    	    // to have run first.
    	    Socket sock = new Socket(hostName, portNumber);
	    sock.setTcpNoDelay(true);  // to avoid overhead
	    BufferedInputStream bin = new BufferedInputStream(sock.getInputStream());
	    BufferedOutputStream bos = new BufferedOutputStream(sock.getOutputStream());
	    cad = new CadClient(bin, bos);
	    // The card is powered up before the terminal is registered for polling, so the first poll
	    // already sees a cached ATR.
	    powerUpCard(0, 0);
	    CardTerminalRegistry.getRegistry().addPollable(this);
	    // This flag is set last, so any failure above leaves the terminal reported as absent.
	    CardPresent = true;
	} catch (Exception e){
	    // Every failure, including an unreachable socket, is rethrown with only its text and no
	    // cause.
	    throw new CardTerminalException(e.toString());
	}
    }

    /**
     * Close the connection to the terminal
     */
    public void close() throws CardTerminalException {
      int index = 0;
      // close() does nothing unless open() completed, so calling it twice is harmless.
      if (CardPresent) {
	ctracer.info("close",_messages.getString("msg.2")+getName());
	try {
	  // powerDownCard never throws, so the catch below only sees failures from removing the
	  // pollable.
	  powerDownCard(index, 0);
	  CardTerminalRegistry.getRegistry().removePollable(this);
	  CardPresent = false;
	} catch (Exception e) {
	  throw new CardTerminalException(e.toString());
	}
      }
    }

    /**
     * Powers up the card and caches the ATR it returns.
     * The slotID and timeout parameters are not used.
     * @param slotID the slot the card is in.
     * @param timeout the maximum time to wait for a card or -1 or 0
     * for an indefinite time.
     */
    public void powerUpCard(int slotID, int timeout) 
	throws CardTerminalException { 
	try {
	    /*
	     * power up the card, retrieving the atr
	     */
	    cachedATR = cad.powerUp();
	} catch (Exception e) {
	    throw new CardTerminalException(e.toString());
	}
    }

    /**
     * Powers down the card. Errors are ignored.
     * The slotID and timeout parameters are not used.
     * <P>
     * @param slotID the slot the card is in.
     * @param timeout the maximum time to wait for a card or -1 or 0
     * for an indefinite time.
     */
    public void powerDownCard(int slotID, int timeout) {
       try {
	  // Any power-down failure is silently swallowed.
	  cad.powerDown();
       } catch (Exception e) {}
    }


    /** 
     * Converts a CommandAPDU to the real Apdu used by CadClient.
     *
     */
    private Apdu cAPDUtoCrefapdu(CommandAPDU capdu) {
	Apdu apdu = new Apdu();
	byte[] capduBuffer = ((APDU)capdu).getBytes();
	// The first four bytes are CLA, INS, P1 and P2.
	System.arraycopy(capduBuffer, 0, apdu.command, 0, 4); // apdu header
	// Masking reads Lc as 0..255, so a byte of 0x80 gives 128, not -128.
	// A command of 5 bytes or fewer carries no data, so Lc is 0.
	int len = ((APDU)capdu).getLength();
	int Lc = len > 5 ? capduBuffer[4] & 0xff : 0;   // unsign
	
	// fill the dataIN stream
	byte[] dataIn = new byte[Lc];
	// Lc sits at offset 4 and Le, if present, right after the data; a 5-byte command holds only Le.
	System.arraycopy(capduBuffer, 5, dataIn, 0, Lc);
	ctracer.info("internalSendAPDU",_messages.getString("msg.3")+dataIn.toString());

	apdu.setDataIn(dataIn, Lc);
	// With Lc = 2 the command is 4 header + 1 Lc + 2 data + 1 Le = 8 bytes, so Le sits at index 7.
	apdu.Le = len == 5 ? capduBuffer[4] & 0xff
	    : (len > 5 + Lc ? capduBuffer[5+Lc] & 0xff : 0);	 // unsign

	return apdu;
    }

    /**
     *  Actually send an APDU.
     *
     *  INTERNAL METHOD...
     *
     * @param slotID slot number of card. Is ignored.
     * @param capdu the APDU to be sent to the card.
     * @param ms the maximum time allowed to send APDU.
     * @return the APDU.
     * @exception CardTerminalException error on communication with card
     */
    public ResponseAPDU internalSendAPDU(int slotID, CommandAPDU capdu,
		int ms) throws CardTerminalException {

        Apdu apdu = cAPDUtoCrefapdu(capdu);
	// Lc is read as in the conversion above, so a value of 128 or more stays positive.
	int Lc = ((APDU)capdu).getLength() > 5 ? ((APDU)capdu).getBytes()[4] & 0xff : 0;

        ctracer.info("internalSendAPDU",_messages.getString("msg.4")+((APDU)capdu).toString());

	// Actually run the APDU on the card
	try {
	  cad.exchangeApdu(apdu);

	  // Construct SW1SW2+data into a ResponseAPDU object
	  byte[] long_resp = apdu.getResponseApduBytes();
	  // Per the comment below, the leading Lc + 6 bytes are command bytes; with Lc = 2 and a
	  // 12-byte buffer, resp is 4 bytes (data plus SW1 SW2).
	  byte[] resp = new byte[long_resp.length - Lc - 6];
	  // skip the leading command bytes, keep the rest
	  System.arraycopy(long_resp, Lc+6, resp, 0, resp.length);
	  return new ResponseAPDU(resp);
	} catch (Exception e){
	  // Only the exchange and response slicing are inside this try.
	  throw new CardTerminalException(e.toString());
	}
    }	

    /**
     * Returns status of card slot
     *  @param slotID is ignored.
     */
    public boolean isCardPresent(int slotID) throws CardTerminalException {
	// This reports whether open() succeeded and close() has not run, not a physical card state.
	return CardPresent;
    }

    /**
     * Returns information about card containing ATR.
     *
     * If no ATR is cached yet, the card is powered up first.
     *
     * @param slotID is ignored.
     * @return the CardID of the card inserted.
     */
    public CardID getCardID(int slotID) throws CardTerminalException {
	CardID cardID = null;
        ctracer.info("getCardID", _messages.getString("msg.5"));
	if (CardPresent) {
	    // A null ATR triggers a lazy power-up; a failure there propagates as
	    // CardTerminalException.
	    if (cachedATR == null) {
              ctracer.debug("getCardID", _messages.getString("msg.6"));
	      // get the ATR
	      powerUpCard(slotID, 0);
	    }

	    // build the CardID from the ATR
	    cardID = new CardID(cachedATR);
	    ctracer.debug("getCardID", _messages.getString("msg.7") + cardID);
        } else {
          ctracer.debug("getCardID",_messages.getString("msg.8"));
	  // The cached ATR is dropped while absent, so the next present call powers up again.
	  cachedATR = null;
	}
	// Null is returned when the terminal is not open.
	return cardID;
    }

    /**
     * Check the state of the card.
     */
    public void poll() throws CardTerminalException {
	int index = 0;
	// Each poll reports insertion or removal from the open flag, once per call.
	if (CardPresent)
	   cardInserted(index);
	else 
	   cardRemoved(index);
    }

    /**
     * Returns a set of interesting features of this CardTerminal.
     * This method returns the given property list unchanged.
     * @return A property array with a list of features.
     */
    public Properties internalFeatures(Properties features) {
	return features;
    }

    /** 
     * Only traces the call; no reset is done and null is returned.
     */
    public CardID internalReset(int slotID, int ms) 
	throws CardTerminalException { 
	ctracer.debug("internalReset", _messages.getString("msg.9"));
	return null;
    }

    /**
     * Return a textual description of the card terminal.
     */
    public String toString() {
	return super.toString() + _messages.getString("msg.10");
    }


	
    /**
     * Loads a class by name, turning a missing class into an error.
     */
    static Class classForName(String className)
    {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException notFound) {
	    // A missing class becomes an Error so that it can be thrown from the static tracer
	    // initializer.
	    throw new NoClassDefFoundError(notFound.getMessage());
        }
    }
}
