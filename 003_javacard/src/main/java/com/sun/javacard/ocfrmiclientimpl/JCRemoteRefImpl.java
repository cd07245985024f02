package com.sun.javacard.ocfrmiclientimpl;

import com.sun.javacard.clientlib.CardAccessor;
import com.sun.javacard.javax.smartcard.rmiclient.CardObjectFactory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteRef;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;

/**
 * Acts both as the RemoteRef inside generated stubs and as the handler behind dynamic proxies;
 * every call becomes one invoke APDU.
 */
public class JCRemoteRefImpl
  implements RemoteRef, InvocationHandler
{
    /* Class for retrieving messages from the bundle */
    private static ResourceBundle _messages = ResourceBundle.getBundle(
						    "com/sun/javacard/ocfrmiclientimpl/MessagesBundle");

    private static final byte RMI_CLA = (byte)0x80;
    private static final short RMI_VERSION = 0x0202;

    private short objID;
    private String a_string;
    private CardAccessor cA;
    private CardObjectFactory factory;

    public JCRemoteRefImpl(short objID, String a_string, CardAccessor cA,
			   CardObjectFactory cOF)
    {
	this.objID = objID;
	this.a_string = a_string;
	this.cA = cA;
	this.factory = cOF;
    }
    
    public String getRefClass(ObjectOutput objectOutput)
    {
	/* This method should not be called on the client-side */
	throw new java.lang.UnsupportedOperationException();
    }

    public Object invoke(Remote remote, Method method, Object[] params, long unused)
	throws IOException, RemoteException, java.lang.Exception
    {
	/* get the method information from the label */
	String name = method.getName();
	String descriptor = getDescriptor(method);
	
	/* Get the 16-bit method hash from the label's name and description */
	short methodID = computeShortHash(a_string + name + descriptor);

	/* compute the Lc byte */
	int Lc = computeLc(method, params);

	/* create a buffer to send to the card */
	byte[] c_apdu = new byte[6+Lc];

	/* construct the APDU header */
	c_apdu[0] = RMI_CLA;
	// The INS byte comes from the select response, so getInitialReference must run before any
	// invocation.
	c_apdu[1] = factory.getINSByte();
	// The protocol version fills the P1 and P2 slots.
	writeShort(RMI_VERSION, c_apdu, 2);
	c_apdu[4] = (byte)Lc; // LC
	writeShort(objID, c_apdu, 5);
	writeShort(methodID, c_apdu, 7);
	
	/* now create the buffer parameter */
	writeParams(method, params, c_apdu, 9); // data field
	

	/* set the Le byte and send the APDU */
	c_apdu[5+Lc] = (byte)0x7f; // Le
	byte[] r_apdu = cA.exchangeAPDU(c_apdu);

	/* now parse the R-APDU */
	return parseAPDU(r_apdu, method);
    }

    public int remoteHashCode()
    {
	// All references report the same hash, which stays consistent with remoteEquals.
	return 0;
    }

    public String remoteToString()
    {
	return "Card_object_" + objID;
    }

    public void readExternal(ObjectInput objectInput)
	throws IOException, ClassNotFoundException
    {
	/* This method should not be called on the client-side */
	throw new java.lang.UnsupportedOperationException();
    }

    public void writeExternal(ObjectOutput objectOutput)
	throws IOException
    {
	/* This method should not be called on the client-side */
	throw new java.lang.UnsupportedOperationException();
    }

    /**
     *  Not supported; always throws a RemoteException.
     */
    public RemoteCall newCall(RemoteObject remoteObject, Operation[] operation, int param, long param3)
    throws RemoteException
    {
	throw new RemoteException(_messages.getString("deprecated.1"));
    }

    /**
     *  Not supported; always throws a RemoteException.
     */
    public void invoke(RemoteCall remoteCall)
    throws Exception
    {
	throw new RemoteException(_messages.getString("deprecated.1"));
    }

    public boolean remoteEquals(RemoteRef remoteRef)
    {
	try
	{
	    // A reference of another type fails the cast and compares unequal.
	    JCRemoteRefImpl other = (JCRemoteRefImpl)remoteRef;
	    // Equal only when both share the same accessor instance and object ID; a_string is not
	    // compared.
	    if ((cA != other.cA) || (objID != other.objID))
		return false;
	    return true;
	}
	catch (Exception e)
	{
	    return false;
	}
    }

    /**
     *  Not supported; always throws a RemoteException.
     */
    public void done(RemoteCall remoteCall)
	throws RemoteException
    {
	throw new RemoteException(_messages.getString("deprecated.1"));
    }

    private String getDescriptor(Method method)
    {
	Class params[] = method.getParameterTypes();
	Class ret_type = method.getReturnType();

	/* first, construct the description of this method */
	StringBuffer descriptor = new StringBuffer("(");
	/* then, append the descriptor of each parameter */
	for (int i = 0; i < params.length; i++)
	{
	    String pName = params[i].getName();
	    
	    /* append the parameter type if present */
	    if ("boolean".equals(pName))
		descriptor.append("Z");
	    else if ("byte".equals(pName))
		descriptor.append("B");
	    else if ("short".equals(pName))
		descriptor.append("S");
	    else if ("int".equals(pName))
		descriptor.append("I");
	    else
		descriptor.append(pName); /* should be a Remote */
	}
	
	descriptor.append(")");
	String rName = ret_type.getName();
	
	/* do the return type */
	if ("boolean".equals(rName))
	    descriptor.append("Z");
	else if ("byte".equals(rName))
	    descriptor.append("B");
	else if ("short".equals(rName))
	    descriptor.append("S");
	else if ("int".equals(rName))
	    descriptor.append("I");
	else if ("void".equals(rName))
	    descriptor.append("V");
	else if ("[Z".equals(rName))
	    descriptor.append("[Z");
	else if ("[B".equals(rName))
	    descriptor.append("[B");
	else if ("[S".equals(rName))
	    descriptor.append("[S");
	else if ("[I".equals(rName))
	    descriptor.append("[I");
	else /* assumed to be a Remote */
	{
	    descriptor.append("L");
	    descriptor.append(rName.replace('.','/'));
	    descriptor.append(";");
	}

        return descriptor.toString();
    }
    
    /**
     * Compute the 16-bit hash corresponding to input String.
     */
    private static final short computeShortHash(String s)
    {
	short hash = 0;

	try
	{
	    /* get the 20-byte SHA message digest */
	    MessageDigest sha = MessageDigest.getInstance("SHA");
	    byte[] value = s.getBytes("UTF-8");
	    byte[] hasharray = sha.digest(value);
	    
	    /* get the two most significant bytes and store them in a 2-byte var */
	    if (hasharray.length >= 2)
		hash = (short)(hasharray[0] << 8 | (hasharray[1]&0xFF));
	    else /* default code unless SHA is faulty */
		hash = (short)0xffff;
	}
	catch (IOException ignore)
	{
	    hash = (short)0xffff;
	}
	catch (NoSuchAlgorithmException complain)
	{
	    throw new SecurityException(complain.getMessage());
	}
	return hash;
    }

    /**
     * Compute the LC byte value associated with the parameters
     * @param method The method being invoked
     * @param values The parameters in object form
     * @return An un-casted value of Lc
     */
    private static int computeLc(Method method, Object[] values)
    {
	/* Lc begins with a 2-byte objID and a 2-byte method hash */
	int Lc = 2+2;

	/* then continues with the parameter data. Here, the arrays have to be
	   tagged with their length (1) and the data to send */
	Class params[] = method.getParameterTypes();
	// Null arrays and null Remotes take one byte; any non-null Remote adds nothing here and
	// nothing in writeParams, so the two must stay in step.
	for (int i = 0; i < method.getParameterTypes().length; i++)
	{
	    String pName = params[i].getName();

	    /* do the parameter type */
	    if ("boolean".equals(pName))
		Lc++;
	    else if ("byte".equals(pName))
		Lc++;
	    else if ("short".equals(pName))
		Lc += 2;
	    else if ("int".equals(pName))
		Lc += 4;
	    else if (values[i] == null) // otherwise one of the arrays or a Remote
		Lc++;
	    else if ("[Z".equals(pName))
	    {
		Lc++; // length
		Lc += ((boolean[])values[i]).length;
	    }
	    else if ("[B".equals(pName))
	    {
		Lc++; // length
		Lc += ((byte[])values[i]).length;
	    }
	    else if ("[S".equals(pName))
	    {
		Lc++; // length
		Lc += ((short[])values[i]).length*2;
	    }
	    else if ("[I".equals(pName))
	    {
		Lc++; // length
		Lc += ((int[])values[i]).length*4;
	    }
	}
	return Lc;
    }

    /**
     * Write a boolean into a byte array
     * @param data The boolean to write in
     * @param buffer The byte array to write it into
     * @param offset where to write the boolean in the byte array
     */
    private static void writeBoolean(boolean data, byte[] buffer, int offset)
    {
	if (data)
	    buffer[offset] = (byte)1;
	else
	    buffer[offset] = (byte)0;
    }

    /**
     * Write a byte into a byte array
     * @param data The byte to write in
     * @param buffer The byte array to write it into
     * @param offset where to write the byte in the byte array
     */
    private static void writeByte(byte data, byte[] buffer, int offset)
    {
	buffer[offset] = data;
    }

    /**
     * Write a short into a byte array
     * @param data The short to write in
     * @param buffer The byte array to write it into
     * @param offset where to write the short in the byte array
     */
    private static void writeShort(short data, byte[] buffer, int offset)
    {
	buffer[offset] = (byte)(data >> 8); // MSB
	// The short cast on the index would wrap above 32767, which APDU sizes never reach.
	buffer[(short)(offset + 1)] = (byte)data; // LSB
    }

    /**
     * Write an int into a byte array
     * @param data The int to write in
     * @param buffer The byte array to write it into
     * @param offset where to write the int in the byte array
     */
    private static void writeInt(int data, byte[] buffer, int offset)
    {
	buffer[offset] = (byte)(data >> 24); // MSB
	buffer[(short)(offset + 1)] = (byte)(data >> 16); // 2nd most significant
	buffer[(short)(offset + 2)] = (byte)(data >> 8); // 2nd least significant
	buffer[(short)(offset + 3)] = (byte)data; // LSB
    }

    /**
     * Write the parameters into a byte array
     * @param method The method being invoked
     * @param values The parameters
     * @param buffer The byte array to write in
     * @param offset where to write the first parameter in the byte array
     */
    private static void writeParams(Method method, Object[] values, byte[] buffer, int offset)
    {
	Class params[] = method.getParameterTypes();
	for (int i = 0; i < method.getParameterTypes().length; i++)
	{
	    String pName = params[i].getName();

	    /* append the parameter type if present */
	    if ("boolean".equals(pName))
	    {
		boolean data = ((Boolean)values[i]).booleanValue();
		writeBoolean(data, buffer, offset);
		offset++;
	    }
	    else if ("byte".equals(pName))
	    {
		byte data = ((Byte)values[i]).byteValue();
		writeByte(data, buffer, offset);
		offset++;
	    }
	    else if ("short".equals(pName))
	    {
		short data = ((Short)values[i]).shortValue();
		writeShort(data, buffer, offset);
		offset += 2;
	    }
	    else if ("int".equals(pName))
	    {
		int data = ((Integer)values[i]).intValue();
		writeInt(data, buffer, offset);
		offset += 4;
	    }
	    else if (values[i] == null)
	    {
		// 0xFF as the length byte marks a null array or Remote.
		buffer[offset] = (byte)0xFF; // null
		offset++;
	    }
	    else if ("[Z".equals(pName)) /* boolean array */
	    {
		boolean[] data = (boolean[])values[i];
		int len = data.length;
		// The array length is sent as one byte, so arrays longer than 255 elements lose their
		// count.
		buffer[offset] = (byte)len;
		offset++;
		for (int j = 0; j < len; j++)
		{
		    writeBoolean(data[j], buffer, offset);
		    offset++;
		}
	    }
	    else if ("[B".equals(pName)) /* byte array */
	    {
		byte[] data = (byte[])values[i];
		int len = data.length;
		buffer[offset] = (byte)len;
		offset++;
		for (int j = 0; j < len; j++)
		{
		    writeByte(data[j], buffer, offset);
		    offset++;
		}
	    }
	    else if ("[S".equals(pName)) /* short array */
	    {
		short[] data = (short[])values[i];
		int len = data.length;
		buffer[offset] = (byte)len;
		offset++;
		for (int j = 0; j < len; j++)
		{
		    writeShort(data[j], buffer, offset);
		    offset += 2;
		}
	    }
	    else if ("[I".equals(pName)) /* int array */
	    {
		int[] data = (int[])values[i];
		int len = data.length;
		buffer[offset] = (byte)len;
		offset++;
		for (int j = 0; j < len; j++)
		{
		    writeInt(data[j], buffer, offset);
		    offset += 4;
		}
	    }
	}
    }

    /**
     * Return checked object from JCRMI APDU response.
     */
    private Object parseAPDU(byte[] buffer, Method method)
	throws java.lang.Exception
    {
	/* check R_APDU status status */
	int SW = ((buffer[0]&0xff)<<8)|(buffer[1]&0xFF);
	if (SW != 0x9000)
	{
	    throw new RemoteException(
	        _messages.getString("fail.1") +
		Integer.toHexString(SW&0xFFFF));
	}

	/* getting here means SW ok; the returned value follows the status word */
	int tag_offset = 2;

	/* let the factory build the returned object */
	Class ret_type = method.getReturnType();
	return factory.getObject(buffer, tag_offset, ret_type, cA);
    }
    
    public java.lang.Object invoke(java.lang.Object obj, java.lang.reflect.Method method, java.lang.Object[] params)
	throws java.io.IOException, java.rmi.RemoteException, java.lang.Throwable
    {
	// The proxy path ignores the target object and uses the same encoding as the stub path.
	return invoke(null,method, params, 0);
    }
}
