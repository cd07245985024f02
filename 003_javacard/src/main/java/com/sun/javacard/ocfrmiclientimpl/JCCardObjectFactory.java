package com.sun.javacard.ocfrmiclientimpl;

import com.sun.javacard.clientlib.CardAccessor;
import com.sun.javacard.javax.smartcard.rmiclient.CardObjectFactory;
import com.sun.javacard.rmiclientlib.JCRemoteRefImpl;

import java.lang.reflect.Constructor;
import java.rmi.Remote;
import java.rmi.StubNotFoundException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.ResourceBundle;

/**
 * The <code>JCCardObjectFactory</code> class creates objects which have been sent from the
 * card. Remote references are turned into stubs that are seen through a
 * java.rmi.Remote interface. 
 */
public class JCCardObjectFactory extends CardObjectFactory
{
    /* Class for retrieving messages from the bundle */
    private static ResourceBundle _messages = ResourceBundle.getBundle(
					      "com/sun/javacard/ocfrmiclientimpl/MessagesBundle");

    public JCCardObjectFactory()
    {
	super();
    }
    
    /**
     * This method is only called by JavaCard RMI to handle the case of a
     * remote object to have returned or passed as a parameter.
     * @param buffer The byte buffer containing the 
     *        encoded remote reference.
     * @param tagOffset The location in the byte array where the remote
     *        reference tag is to be found (its data should directly follow).
     * @param cardAccessor The accessor of the card the object is on.
     * @return A Remote object corresponding to the parameter buffer
     */
    protected Remote getRemoteObject(byte[] buffer, int tagOffset, CardAccessor cardAccessor)
	throws Exception
    {
	/* go over the tag */
	int dataOffset = tagOffset+1; 
	short objID = readShort(buffer, dataOffset);
	// An object ID of 0xFFFF marks a null remote reference; no further bytes are read.
	if (objID == -1)
	    return null;
	else
	{
	    /* remote reference present; get the a_string */
	    int a_string_len = buffer[dataOffset+2] + 1;
	    String a_string = readString(buffer, dataOffset+2);
	    int pkg_name_len = buffer[dataOffset+2+a_string_len] + 1;
	    String pkg_name = readString(buffer, dataOffset+2+a_string_len);
	    // Example: a 3-byte a_string puts the package name 4 bytes after it, and the class name
	    // the package length plus one further on.
	    String class_name = readString(buffer, dataOffset+2+a_string_len+pkg_name_len);
	    
	    /* now create the RemoteRef to link this stub to the obj ID
	       on the card */
	    RemoteRef rem_ref = new JCRemoteRefImpl(objID, a_string, cardAccessor, this);
	  
	    /* Now, get the Stub for this remote reference so that invocations can occur
	       from the client-side */
	    String name = pkg_name+"/"+class_name+"_Stub";
	    // The package arrives in slash form, so a stub named pkg/Foo_Stub is loaded as
	    // pkg.Foo_Stub.
	    name = name.replace('/','.');
	    
	    try
	    {
		Class rem_stub = Class.forName(name);
		/* Created the stub and insert the RemoteRef into it */
		Constructor cons =
		    rem_stub.getConstructor(new Class[]{ remoteRefClass==null ?
					(remoteRefClass=classForName("java.rmi.server.RemoteRef")) :
								remoteRefClass });
		Object o = cons.newInstance(new Object []{rem_ref});
		return (RemoteStub)o;
	    }
	    catch(Exception e)
	    {
		// Any failure to load or build the stub, including a wrong constructor or cast, is
		// reported only by the stub name.
		throw new StubNotFoundException(name);
	    }
	}
    }

    public byte getRemoteRefFormat()
    {
	// Format 1 makes selectApplet send P2 = 0x00 for stub-based references.
	return 1;
    }
    
    private String readString(byte[] buffer, int offset)
    {
	int length = buffer[offset];
	// The length byte is signed, so a length of 128 or more reaches the String constructor as
	// negative.
	return new String(buffer, offset+1, length);
    }

    private short readShort(byte[] buffer, int offset)
    {
	// The low byte is masked so only the high byte carries the sign; 0xFF 0xFF gives -1.
	return (short)((buffer[offset]<<8) | (buffer[offset+1]&0xFF));
    }

    /* Cached Class instance of RemoteRef, looked up lazily the first time
       a stub is created. */
    static Class remoteRefClass;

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
