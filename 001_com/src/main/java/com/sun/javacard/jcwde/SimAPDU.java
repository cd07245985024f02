package com.sun.javacard.jcwde;

import com.sun.javacard.apduio.CadEvent;
import com.sun.javacard.apduio.CadServerListener;
import com.sun.javacard.apduio.ServerT0Protocol;
import com.sun.javacard.apduio.TLP224Exception;
import com.sun.javacard.impl.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class contains the Native methods used by the JC Framework classes
 * whenever unsecure access is required.
 */

public class SimAPDU implements CadServerListener, Constants {

    private static final short BUFFER_OVERFLOW = (short)0xC001;

    private static final short READ_ERROR = (short)0xC003;

    private static final short WRITE_ERROR = (short)0xC004;

    private static final short INVALID_GET_RESPONSE = (short)0xC006;

    private static final byte ACK_NONE = 0;

    private static final byte ACK_INS = 1;

    private static final byte ACK_NOT_INS = 2;

    private static final byte GET_RESPONSE_CLA = 0;

    private static final byte GET_RESPONSE_INS = (byte)0xC0;

    private static final byte GET_RESPONSE_P1 = 0;

    private static final byte GET_RESPONSE_P2 = 0;
    
	/** True when last command returned an invalid response. */
	private static boolean invalidGetResponse = false;

    /** TCP-port -p portnumber. */
    public static int port = 0;

    /** Server connection socket. */
    public static ServerSocket srvSock = null;

    protected static ServerT0Protocol _protocol;

    protected static SimAPDU _simApdu;

    /**
     * t0RcvData clips incoming data to what fits in these 133 bytes (5 header, 128 data) from
     * dataOffset onward.
     */
    private static byte[] apduBuffer =
        new byte[133];

    private static short apduStatus = 0;

    private static byte[] command = new byte[5];

    /**
     * A power-down from the client ends the whole JVM.
     */
    public void powerDown(CadEvent termIoEvent) {
        System.out.println(Globals._messages.getString("PowerDown")); //$NON-NLS-1$
        System.exit(0);
    }

    public void powerUp(CadEvent termIoEvent) {
        // ignore
    }

    /**
     * Accepts TCP connections from the client,
     * creates the protocol,
     * sends the ATR.
     */
    static ServerT0Protocol protocol() {
        // Created on first use. That call blocks in accept until a client connects, and srvSock
        // must already be open. Later calls reuse the single connection.
        if (_protocol == null) {
            try {
                // Negotiate T=0 protocol and
                // create protocol object
                byte[] ATR = new byte[] { 
                    0x3B, (byte) 0xF0 , 0x11, 0x00, (byte) 0xFF, 0x00 };
                byte[] aTR = ATR;
                Socket sock;
                sock = srvSock.accept();
                //increase perfomance, not using Nagle's algorithm:
                sock.setTcpNoDelay(true);
                BufferedInputStream bis =
                    new BufferedInputStream(sock.getInputStream());
                BufferedOutputStream bos =
                    new BufferedOutputStream(sock.getOutputStream());
                _protocol = new ServerT0Protocol(bis, bos);
                // Create class for receiving power up and down calls
                _simApdu = new SimAPDU();
                _protocol.addCadServerListener(_simApdu);
                _protocol.sendATR(aTR);
            } catch (TLP224Exception tlpe) {
                System.err.println(tlpe);
                throw new SimulationException();
            } catch (IOException ie) {
                System.err.println(ie);
                throw new SimulationException();
            }
        }
        return _protocol;
    }

    /** 
     * Opens the server socket and returns the APDU Buffer.
     * @return the APDU byte array buffer.
     */
    public static byte[] t0InitAPDUBuffer() {
        try {
            srvSock = new ServerSocket(port);
        } catch (IOException ie) {
            System.err.println(ie);
            System.err.println(Globals._messages.getString("BadSocket")+ port); //$NON-NLS-1$
            throw new SimulationException();
        }
        return apduBuffer;
    }

    /** Receives a command APDU. This method is called
     * to transfer the CLA, INS,P1,P2 and P3
     * to the APDU object.
     * @return 0 on success, or an error code.
     */
    public static short t0RcvCommand() {
        if (protocol().t0RcvCommand(apduBuffer) != 0) {
            return READ_ERROR;
        }
        // Keeps the 5-byte header, because apduBuffer is later overwritten. command[1] (INS)
        // drives the procedure bytes and command[4] (P3) tracks the remaining length.
        System.arraycopy(apduBuffer, 0, command, 0, 5);
        return 0;
    }

    /** Receives APDU command data.
     * @param dataOffset of the receivd data
     * in the APDU buffer.
     * @return actual length of data received.
     */
    public static short t0RcvData(short dataOffset) {
        byte ack = ACK_NONE;
        // P3 is unsigned, so 0xFF means 255 bytes.
        short actual = (short) (command[4] & 0xFF);
        short spaceleft = (short) (apduBuffer.length - dataOffset);
        // If more data is expected than fits, bytes arrive one at a time with the complemented
        // INS, stopping after the first nonzero ack. For example, with offset 5 and P3 140, up to
        // 128 bytes are read.
        if (actual > spaceleft) {
            actual = spaceleft;
            while (spaceleft-- != 0) {
                if (ack != 0){
                    break;
                }
                ack = protocol().t0RcvData(apduBuffer, dataOffset++, (short) 1, (byte)(~command[1]));
            }
        } else {
            ack = protocol().t0RcvData(apduBuffer, dataOffset, actual, command[1]);
        }
        // P3 keeps the bytes still outstanding. In the example above, 140 minus 128 leaves 12. It is
        // reduced even when an ack failed.
        command[4] -= (byte) actual;
        return (ack == 0) ? actual : READ_ERROR;
    }

    /**
     * Completes the send and receive cycle
     * with the specified status word
     * indicating error.
     * @param status status word to be sent to client
     * @return 0.
     */
    public static short t0SetStatus(short status) {
    	// Only stored here; it goes to the client with the next t0SndStatusRcvCommand or
    	// t0SndGetResponse.
    	apduStatus = status;
        return 0;
    }

    /** Sends APDU command response data.
     * @param data
     * @param dataOffset
     * @param length
     * @param mode T=0 protocol transfer mode
     * @return 0 on success, or an error code.
     */
    public static short t0SndData(
        byte[] data,
        short dataOffset,
        short length,
        byte mode) {
        // Mode 0 sends without a procedure byte, 1 with INS, 2 with complemented INS. Any other
        // mode returns WRITE_ERROR and sends nothing.
        switch (mode) {
            case ACK_NONE :
                if (protocol().t0SndData(data, dataOffset, length) != 0) {
                    return WRITE_ERROR;
                }
                break;
            case ACK_INS :
                if (protocol().t0SndData(data, dataOffset, length, command[1])
                    != 0) {
                    return WRITE_ERROR;
                }
                break;
            case ACK_NOT_INS :
                if (protocol().t0SndData
                    (data, dataOffset, length, (byte)(~command[1])) != 0) {
                    return WRITE_ERROR;
                }
                break;
            default :
                return WRITE_ERROR;
        }
        return 0;
    }

    /** Sends an internally initiated "Get Response" command,
     * receives the status byte.
     * @return actual length of data received.
     */
    public static short t0SndGetResponse() {
        // The next header goes into command rather than apduBuffer, so the response data waiting
        // in the buffer stays intact.
        if (protocol().t0SndStatusRcvCommand(command, apduStatus) != 0) {
            return READ_ERROR;
        }
        if ((command[0] == GET_RESPONSE_CLA)
            && (command[1] == GET_RESPONSE_INS)
            && (command[2] == GET_RESPONSE_P1)
            && (command[3] == GET_RESPONSE_P2)) {
            // For a GET RESPONSE such as 00 C0 00 00 10, the requested length is 16.
            return (short) (command[4] & 0xFF);
        }
        // Any other command is kept in command, and the next t0SndStatusRcvCommand replays it
        // instead of reading from the client.
        invalidGetResponse = true;
        return INVALID_GET_RESPONSE;
    }

    /** Sends an internal status word
     * "Ready Indication" and waits for
     * next response/command Transfer cycle.
     * @return 0 on success, or an error code.
     */
    public static short t0SndStatusRcvCommand() {
        if (invalidGetResponse) {
        	// repeat last command after invalid response from card
        	invalidGetResponse = false;
        	// No status is sent in this branch; it already went out in t0SndGetResponse, ahead of
        	// this command.
        	System.arraycopy(command, 0, apduBuffer, 0, 5);
        } else {
	        if (protocol().t0SndStatusRcvCommand(apduBuffer, apduStatus) != 0){
	           	return READ_ERROR;
	        }
	    	System.arraycopy(apduBuffer, 0, command, 0, 5);
        }
        return 0;
    }

    /** Sends an internal wait request
     * (procedure byte 0x60) to the client.
     * @return 0 on success, or an error code.
     */
    public static short t0Wait() {
        if (protocol().t0SndData
            (apduBuffer, (short) 0, (short) 0, (byte) 0x60)
            != 0) {
            return WRITE_ERROR;
        }
        return 0;
    }
}
