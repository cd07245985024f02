package com.sun.javacard.javax.smartcard.rmiclient;

import com.sun.javacard.clientlib.CardAccessor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ResourceBundle;

/**
 * This class abstracts the connection between the client-side and card-side
 * objects in JavaCard RMI. It is used once per session to select an applet
 * and obtain a reference to its initial private remote object.
 */
public class JavaCardRMIConnect
{
    /* Class for retrieving messages from the bundle */
    private static ResourceBundle _messages = ResourceBundle.getBundle(
						"com/sun/javacard/javax/smartcard/rmiclient/MessagesBundle");

    /* The backend product/API-specific card accessor */
    private CardAccessor cAccessor = null;
    private byte insByte = 0;

    /* The factory that generates objects (proxies/impl/stubs) corresponding
       to the remote reference formats used to connect to remote objects. */
    private CardObjectFactory customObjectFactory = null;

    /* the APDU response from the JCRMI applet after selection. It contains
       the initial reference and the rmi_version and ins byte parameters. */
    private byte[] selectResponse = null;

    /* The default fci, application, and rmi tags used to identify parts of the
       response. These tags are what would be normally expected in the
       flavor of JavaCard RMI being deployed. */
    private static final byte FCI_TAG = (byte)0x6F;
    private static final byte APPLICATION_TAG = (byte)0x6E;
    private static final byte RMI_TAG = (byte)0x5E;

    /* The JavaCard RMI protocol version supported by this implementation.
       The encoding currently is a byte major version followed by a byte
       minor version. */
    private static final short RMI_VERSION = (short)0x0202;

    public JavaCardRMIConnect(CardAccessor cA)
    {
	/* set the accessor */
	cAccessor = cA;
    }

    /**
     * Selects the applet specified in the parameter.
     * This method is to be used when the object generation is to be
     * handled by the default object factory JCCardObjectFactory.
     */
    public byte[] selectApplet(byte[] appletAID)
	throws java.io.IOException
    {
	CardObjectFactory factory = null;
	try
	{
	    /* load the default object factory reflectively */
	    Class factory_class = Class.forName(
			"com.sun.javacard.ocfrmiclientimpl.JCCardObjectFactory");
	    Constructor cons = factory_class.getConstructor(new Class[0]);
	    factory = (CardObjectFactory)cons.newInstance(new Object[0]);
	}
	catch (Exception e)
	{
	    // Any reflective failure (factory class absent, no matching constructor, constructor
	    // throwing) is reported as this single RemoteException.
	    throw new RemoteException(_messages.getString("fail.1"));
	}
	return selectApplet(appletAID, factory);
    }

    /** 
     * Selects the applet specified in the parameter and specifies the
     * factory that will be used to generate objects from the initial
     * reference. This method is intended to be used when an emulation
     * of a different protocol than that of local RME is being deployed.
     * For this method to be called, all entities of the emulation strategy
     * must be present: JavaCardRMIConnect, CardObjectFactory, and the
     * appropriate remote object(s) of that emulation strategy.
     */
    public byte[] selectApplet(byte[] appletAID, CardObjectFactory cOF)
	throws java.io.IOException
    {
	/* store the custom object factory */
	customObjectFactory = cOF;

	/* construct the SELECT APDU to be sent */
	byte[] c_apdu = new byte[appletAID.length + 6];
	c_apdu[0] = 0x00; // CLA
	c_apdu[1] = (byte)0xa4; // INS
	c_apdu[2] = 0x04; // P1 reserved value for applet selection
	// P2 tells the card which remote reference format to encode in its response; a factory
	// reporting any format other than 1 or 2 is rejected before anything is sent.
	switch (cOF.getRemoteRefFormat())
	{
	    case 1: // stub-based remote references
		c_apdu[3] = 0x00; // P2
		break;
	    case 2: // proxy-based remote references
		c_apdu[3] = 0x10;
		break;
	    default:
		throw new RemoteException(_messages.getString("fail.2"));
	}
	// Lc is a single byte, so an AID longer than 127 bytes would be written as a negative length.
	c_apdu[4] = (byte)appletAID.length;
	// Le of 0x7f asks for up to 127 response bytes.
	c_apdu[c_apdu.length - 1] = (byte)0x7f; // length expected

	/* copy applet AID for transmission into the appropriate location */
	for (int i = 0; i < appletAID.length; i++)
	    c_apdu[5+i] = appletAID[i];

	/* send the C-APDU, store the R-APDU; parse is called separately by user */
	selectResponse = cAccessor.exchangeAPDU(c_apdu);
	return selectResponse;
    }

    /**
     * This method is to be used after the applet selection method. It returns
     * a client-side reference to the private remote interface the client has
     * been given permission to access.
     * @return The user-level remote interface/base class
     */
    public Remote getInitialReference()
	throws RemoteException
    {
	/* offset of the initial reference tag in the response */
	int tagOffset = 0;

	try
	{
	    /* check R_APDU status status */
	    int SW = ((selectResponse[0]&0xff)<<8)|(selectResponse[1]&0xFF);
	    if (SW != 0x9000)
	    {
		throw new RemoteException(
		    _messages.getString("fail.3") +
		    Integer.toHexString(SW&0xFFFF));
	    }

	    /* getting here means SW ok, go ahead with parsing all the tags */

	    /* take into account the SW response prefix */
	    int fciOffset = 0+2; 
	    
	    /* check FCI tag, check application tag, check RMI tag,
	       get version, get INS byte */
	    if (selectResponse[fciOffset+tagOffset] != FCI_TAG)
		throw new RemoteException(
		    _messages.getString("unsupported.2"));
	    // Each tag is followed by a one-byte length, so the next tag sits two bytes further on;
	    // only the tag bytes are checked, never the lengths.
	    int appOffset = 2+fciOffset;
	    if (selectResponse[appOffset] != APPLICATION_TAG)
		throw new RemoteException(
		    _messages.getString("unsupported.3"));
	    int rmiOffset = 2+appOffset;
	    if (selectResponse[rmiOffset] != RMI_TAG)
		throw new RemoteException(
		    _messages.getString("unsupported.4"));
	    
	    /* get the RMI protocol version and check it against the supported one */
	    int versionOffset = 2+rmiOffset;
	    // The high byte is sign-extended, so a major version of 0x80 or above can never match;
	    // 0x0202 compares equal.
	    int version = (selectResponse[versionOffset] << 8) | selectResponse[versionOffset+1];
	    if (version != RMI_VERSION)
		throw new RemoteException(
		    _messages.getString("unsupported.5"));

	    /* get the invoke instruction byte */
	    int invokeINSOffset = 2+versionOffset;
	    byte invoke_ins = selectResponse[invokeINSOffset];

	    /* store it with the appropriate factory */
	    customObjectFactory.setINSByte(invoke_ins);

	    /* the initial reference follows the INS byte */
	    tagOffset = 1+invokeINSOffset;
	} /* end try */
	catch (ArrayIndexOutOfBoundsException e)
	{
	    throw new RemoteException(_messages.getString("response.too_short"));
	}

	/* tagOffset should be at the appropriate location to next get the
	   initial reference */
	try
	{
	    return (Remote)customObjectFactory.getObject(selectResponse,
				tagOffset, remoteClass==null ?
				(remoteClass=classForName("java.rmi.Remote")) : remoteClass,
				cAccessor);
	}
	catch (RemoteException re)
	{
	    // RemoteExceptions from the factory are passed on unchanged; anything else, including
	    // Errors, is wrapped with its cause.
	    throw re;
	}
	catch (Throwable e)
	{
	    throw new RemoteException(_messages.getString("fail.4"), e);
	}
    }

    /* Cached Class instance of Remote, looked up lazily the first time
       getInitialReference is called. */
    static Class remoteClass;

    /**
     * Turns a missing class into an Error so the call can sit inside a field-initialising
     * expression without a checked exception.
     */
    static Class classForName(String className)
    {
	try
	    {
		return Class.forName(className);
	    }
	catch(ClassNotFoundException e)
	    {
		throw new NoClassDefFoundError(e.getMessage());
	    }
    }
}
