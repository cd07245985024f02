package com.sun.javacard.ocfrmiclientimpl;

import com.sun.javacard.clientlib.CardAccessor;
import com.sun.javacard.javax.smartcard.rmiclient.CardObjectFactory;
import com.sun.javacard.rmiclientlib.JCRemoteRefImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.rmi.Remote;

/**
 * Builds dynamic proxies over the interfaces the card lists, instead of loading generated stubs.
 */
public class JCCardProxyFactory extends CardObjectFactory
{
    public byte getRemoteRefFormat()
    {
	// Format 2 makes selectApplet send P2 = 0x10 for proxy-based references.
	return 2;
    }
    
    public JCCardProxyFactory()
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
	int offset = tagOffset+1; 
	short objID = readShort(buffer, offset);
	offset += 2;
	// An object ID of 0xFFFF marks a null remote reference.
	if (objID == -1)
	    return null;
	else
	{
	    /* remote reference present; get the a_string */
	    int a_string_len = buffer[offset];
	    String a_string = readString(buffer, offset);
	    offset += a_string_len+1;
	    // The count byte is signed, so a value of 128 or more becomes negative and the array
	    // allocation throws.
	    int remote_interface_length = readByte(buffer, offset);
	    offset++;
	    String [] interface_names = new String[remote_interface_length];
	    String last_pkg_name = "";
	    Class [] interfaces = new Class[remote_interface_length];
	    for(int i = 0; i < remote_interface_length; i++) {
		int pkg_name_len = buffer[offset];
		String pkg_name = readString(buffer, offset);
		offset += pkg_name_len+1;
		int class_name_len = buffer[offset];
		String class_name = readString(buffer, offset);
		offset += class_name_len+1;
		String full_name = null;
		/* an empty package name means the previous package is reused */
		if(pkg_name_len>0) {
		    full_name = (pkg_name+"."+class_name).replace('/','.');
		    last_pkg_name = pkg_name;
		    interface_names[i] = full_name;
		} else {
		    full_name = (last_pkg_name+"."+class_name).replace('/','.');
		    interface_names[i] = full_name;
		}
		// A missing interface class throws ClassNotFoundException directly to the caller.
		interfaces[i] = Class.forName(interface_names[i]);
	    }
	    
	    /* now create the handler to link this proxy to the obj ID
	       on the card */
	    InvocationHandler rem_ref = new JCRemoteRefImpl(objID, a_string, cardAccessor, this);
	    // The handler's class loader must see every listed interface for the proxy to be created.
	    return (Remote) Proxy.newProxyInstance(rem_ref.getClass().getClassLoader(),
						   interfaces,rem_ref);
	}
    }

    private String readString(byte[] buffer, int offset)
    {
	int length = buffer[offset];
	return new String(buffer, offset+1, length);
    }

    private short readShort(byte[] buffer, int offset)
    {
	return (short)((buffer[offset]<<8) | (buffer[offset+1]&0xFF));
    }

    private byte readByte(byte[] buffer, int offset)
    {
	return buffer[offset];
    }

}
