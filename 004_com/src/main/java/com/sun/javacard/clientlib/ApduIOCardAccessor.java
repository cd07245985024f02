package com.sun.javacard.clientlib;

import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.apduio.CadClientInterface;
import com.sun.javacard.apduio.CadDevice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Card accessor that exchanges APDUs with a card through the apduio
 * library, over either a TCP connection or a serial port, as configured
 * by the <code>jcclient</code> resource bundle.
 */
public class ApduIOCardAccessor implements CardAccessor {

    
    static boolean debug = false;
    
    /** property/result (message) strings. */
    private static ResourceBundle _messages = PropertyResourceBundle.getBundle("com/sun/javacard/clientlib/MessagesBundle");
    private ResourceBundle params = null;
    
    protected CadClientInterface cad;
    
    public ApduIOCardAccessor() throws Exception {
    	
        // Reads the jcclient resource bundle. Its connection key must be TCP or SERIAL, and its
        // protocol key must be T0 or T1; any other value throws.
        params = ResourceBundle.getBundle("jcclient");
        String connection = params.getString("connection");
        
        // If the protocol is TCP/IP, connect to TCP port and
        // initialize the CAD for TCP/IP transport layer
    	if( connection.equals("TCP") ){
            String hostName = params.getString("TCP_HOST");
            int portNumber = Integer.parseInt(params.getString("TCP_PORT"));
            Socket sock = new Socket(hostName, portNumber);
            // Nagle's algorithm is turned off so that each small APDU is sent at once instead of
            // being held back.
            sock.setTcpNoDelay(true);
            BufferedInputStream bin = new BufferedInputStream(sock.getInputStream());
            BufferedOutputStream bos = new BufferedOutputStream(sock.getOutputStream());
            byte protocolType = 0;
            
            if (params.getString("protocol").equals("T0")) {
                protocolType = 0;
            } else if (params.getString("protocol").equals("T1")) {
                protocolType = 1;
            } else {
            	throw new Exception(_messages.getString("error.1"));
            }
    		
            cad = CadDevice.getCadClientInstance(protocolType, bin, bos);
            
    	} else if (connection.equals("SERIAL") ){
            // If serial port, connect to comm port
            byte protocolType = 0;
            
            if (params.getString("protocol").equals("T0")) {
                protocolType = 0;
            } else if (params.getString("protocol").equals("T1")) {
                protocolType = 1;
            } else {
            	throw new Exception(_messages.getString("error.2"));
            }
            
            cad = connectToSerialPort( params.getString("SERIAL_PORT"), protocolType);
            
    	} else {
            throw new Exception(_messages.getString("error.3"));
    	}
    	
        // The card is powered up at the end of construction, so a successfully built accessor is
        // ready to exchange APDUs.
        cad.powerUp();
    }

    @Override
    public byte[] exchangeAPDU(byte[] capdu) throws IOException {
        
        try {
            Apdu apdu = cAPDUtoCrefapdu(capdu);
            
            if(debug) System.out.println(apdu);
            cad.exchangeApdu(apdu);
            byte[] buf = apdu.getResponseApduBytes();
            
            if(debug) System.out.println(apdu);
            
            // Take the last Le + 2 bytes of the response and move the
            // status word (SW1, SW2) to the front.
            int realLength = apdu.getLe()+2;
            byte[] receiveData =  new byte[realLength];
            System.arraycopy(buf,buf.length-realLength,receiveData,0,realLength);
            byte SW1 = receiveData[receiveData.length-2];
            byte SW2 = receiveData[receiveData.length-1];
            // System.arraycopy handles overlapping source and target correctly, so shifting the
            // data right by two within the same array is valid.
            System.arraycopy(receiveData,0,receiveData,2,receiveData.length-2);
            receiveData[0] = SW1;
            receiveData[1] = SW2;
            if(debug){
                for (int i=0;i < receiveData.length;i++) {
                    System.out.print(Integer.toHexString(receiveData[i] & 0xff) + " ");
                }
                System.out.println();
                System.out.println();
            }
            return receiveData;
        } catch (IOException e) {
            // IOExceptions pass through unchanged; any other exception is printed and wrapped in
            // an IOException with the same message.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e);
            throw new IOException(e.getMessage());
        }
    }
    
    
    /**
     * This closes the card.
     */
    @Override
    public void closeCard() throws Exception {
        cad.powerDown(true);
    }
    
    
    
    private static Apdu cAPDUtoCrefapdu(byte[] capduBuffer) {
        Apdu apdu = new Apdu();
        
        // check cad command type (case 1, 2, 3 or 4)
        apdu.setCase(capduBuffer);
        
        // take care of CLA INS P1 P2 fields
        System.arraycopy(capduBuffer, 0, apdu.command, 0, 4);
        
        if (capduBuffer.length == 4) { // [CLA, INS, P1, P2] case 1
            // nothing to do.
        } else if (capduBuffer.length == 5) { // [CLA, INS, P1, P2, Le] case 2S
            short Le = (short)(capduBuffer[4] & 0xFF);
            // A short Le byte of 0 means 256 bytes expected.
            if (Le == 0) Le = 256;
            apdu.setLe(Le);
            
        } else if (capduBuffer.length == 7) {            // [CLA, INS, P1, P2, 00, Le1, Le2] case 2E
            // A 7-byte command is always handled here, even if it is a short case-3 command with
            // Lc=2, as long as its fifth byte is 1 or 2.
            if (capduBuffer[4] == 0)                       // normal mode
            {
                // The extended Le is built with signed short arithmetic, so values of 0x8000 and
                // above become negative.
                apdu.setLe(makeShort(capduBuffer[5], capduBuffer[6]));
            }
            else if (capduBuffer[4] == 1)                  // trick mode
            {
                byte[] dataIn = { capduBuffer[5] };
                apdu.setDataIn(dataIn);
                apdu.setLe(capduBuffer[6] & 0xFF);
            }
            else if (capduBuffer[4] == 2)                  // trick mode
            {
                byte[] dataIn = { capduBuffer[5], capduBuffer[6] };
                apdu.setDataIn(dataIn);
            }
            
        } else if (capduBuffer.length > 5) {   // case 3 case 4 case 2E
            // [CLA, INS, P1, P2, Lc, data0, .., datan ]
            // [CLA, INS, P1, P2, Lc, data0, .., datan, Le]
            // [CLA, INS, P1, P2, 00, dataH, dataL, data..., 00]
            
            if (capduBuffer[4] == 0) // Case 3E. Data len more Than 255
            {
                // An extended Lc above 0x7FFF gives a negative size, and new byte[] then throws
                // NegativeArraySizeException.
                int dataINSize = makeShort(capduBuffer[5], capduBuffer[6]);
                byte[] dataIn = new byte[dataINSize];
                System.arraycopy(capduBuffer, 7, dataIn, 0, dataINSize);
                apdu.setDataIn(dataIn);
                
                // Layout: 7 header bytes, then the data, then a 2-byte Le. For example, 300 data
                // bytes need 309 bytes in total for Le to be read.
                if (capduBuffer.length == (dataINSize + 9)) {
                    int Le = makeShort(capduBuffer[capduBuffer.length - 2],
                            capduBuffer[capduBuffer.length - 1]);
                    apdu.setLe(Le);
                }
            }
            else {
                
                int dataINSize = capduBuffer[4] & 0xFF;
                byte[] dataIn = new byte[dataINSize];
                
                // Get data for IN
                System.arraycopy(capduBuffer, 5, dataIn, 0, dataINSize);
                apdu.setDataIn(dataIn);
                
                // Only Case 4S can have this
                if ( capduBuffer.length == (dataINSize + 6) ) {
                    int Le = (capduBuffer[capduBuffer.length - 1] & 0xFF);
                    if (Le == 0) Le = 256;
                    apdu.setLe(Le);
                }
            }
        }
        
        return apdu;
    }
    
    private static short makeShort(byte b1, byte b2) {
        // b1 is sign-extended but the cast to short drops the high bits, so the result is the
        // plain big-endian 16-bit value; for example, 0x01,0x02 gives 258.
        return (short)((b1 << 8) + (b2 & 0xFF));
    }
    
    private static String[] dig = {
        "0", "1", "2", "3", "4", "5", "6", "7",
        "8", "9", "a", "b", "c", "d", "e", "f"
    };
    
    static String getHexString(byte b) {
        // For example, 0xAB gives "a" from the high nibble and "b" from the low nibble, forming
        // "ab".
        return dig[(b & 0xFF) >> 4] + dig[b & 0xF];
    }
    
    /**
     * Opens the serial port with the given name through the Java
     * Communications API (loaded by reflection) and returns a CAD client
     * for it.
     * @param protocolType the transmission protocol type (0 for T0, 1 for T1)
     */
    private static CadClientInterface connectToSerialPort( String serialPortName , byte protocolType) throws Exception {
        // javax.comm is loaded by reflection, so the class loads without it present; its absence
        // only raises error.4 here.
        try {
            Object commPort;
            Class<?> commPortClass = Class.forName("javax.comm.CommPort");
            Class<?> commPortIdentifierClass = Class.forName("javax.comm.CommPortIdentifier");
            Method getPortIdentifier =  commPortIdentifierClass.getMethod("getPortIdentifier", new Class<?>[] { String.class } );
            Object portID = getPortIdentifier.invoke(null, new Object [] {serialPortName});
            Method portID_open = commPortIdentifierClass.getMethod("open", new Class<?>[] { String.class , Integer.TYPE });
            // Opens the port under the owner name "apdutool" with 30000 passed as the open
            // timeout.
            commPort  = portID_open.invoke( portID, new Object [] { "apdutool", 30000 } );
            Method commPortClass_getInputStream = commPortClass.getMethod("getInputStream", (Class[])null);
            Method commPortClass_getOutputStream = commPortClass.getMethod("getOutputStream", (Class[])null);
            InputStream is = (InputStream)commPortClass_getInputStream.invoke(commPort, (Object[])null);
            OutputStream os = (OutputStream)commPortClass_getOutputStream.invoke(commPort, (Object[])null);
            BufferedInputStream bin = new BufferedInputStream(is);
            BufferedOutputStream bos = new BufferedOutputStream(os);

            return CadDevice.getCadClientInstance(protocolType, bin, bos);
        } catch (ClassNotFoundException e) {
            throw new Exception(_messages.getString("error.4"));
        } catch (RuntimeException e) {
            // On any failure other than a missing class, the available ports are listed before the
            // exception is thrown.
            printNoPort();
            throw new Exception(_messages.getString("error.8"));
        } catch (Exception e) {
            printNoPort();
            throw new Exception(_messages.getString("error.8"));
        }
    }

    private static void printNoPort() throws Exception {
        System.out.println(_messages.getString("error.5"));

        // Listing is best effort: any failure simply ends the listing without being reported.
        try {
            Class<?> commPortIdentifierClass = Class.forName("javax.comm.CommPortIdentifier");
            Method getPortIdentifiers = commPortIdentifierClass.getMethod("getPortIdentifiers", (Class[])null);
            Method getName =  commPortIdentifierClass.getMethod("getName", (Class[])null);
            Enumeration<?> list = (Enumeration<?>)getPortIdentifiers.invoke((Object)null, (Object[])null);
            System.out.println(_messages.getString("error.6"));
            if (list == null || !list.hasMoreElements()) {
                System.out.println(_messages.getString("error.7"));
            } else {
                while (list.hasMoreElements()) {
                    Object port = list.nextElement();
                    System.out.println(getName.invoke(port, (Object[])null));
                }
            }
        } catch (RuntimeException e) {
            // just stop
        } catch (Exception e) {
            // just stop
        }
    }
}
