package com.sun.javacard.jcwde;

import com.sun.javacard.apduio.CadEvent;
import com.sun.javacard.apduio.CadServerListener;
import com.sun.javacard.apduio.ServerT0Protocol;
import com.sun.javacard.impl.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The Server - class for accessing the simulated card.
 * This class sets up the TCP/IP server for acting as a CAD.
 * It waits for a connection on the specified port and responds as a card would.
 * 
 */

public class SimAPDU implements CadServerListener, Constants
{
  private static final short BUFFER_OVERFLOW      = (short) (0xC001);
  private static final short READ_ERROR           = (short) (0xC003);
  private static final short WRITE_ERROR          = (short) (0xC004);
  private static final short INVALID_GET_RESPONSE = (short) (0xC006);

  // ordinal values of bits in Procedure Byte (last sent from CAD)

  private static final byte ACK_NONE     = (byte) 0;         // send none 
  private static final byte ACK_INS      = (byte) 1;         // send unchanged
  private static final byte ACK_NOT_INS  = (byte) 2;         // send complement

  // used when client sends GET RESPONSE in error
  private static final byte GET_RESPONSE_CLA = (byte) 0;
  private static final byte GET_RESPONSE_INS = (byte) 0xC0;
  private static final byte GET_RESPONSE_P1  = (byte) 0;
  private static final byte GET_RESPONSE_P2  = (byte) 0;
  private static boolean invalidGetResponse = false;

  /**
  * The socket port number.
  */
  
  public static int port = 0;

  /**
  * Our server socket.
  * Listen for a connection request here.
  */
  
  public static ServerSocket srvSock = null;

  protected static ServerT0Protocol _protocol = null;
  protected static SimAPDU _simApdu = null;

  // Only one set of buffers is needed 'cause we do conversational responses.
  private static byte apduBuffer[] = new byte[133];

  // Response word returned by caller (actually, by applet)
  private static short apduStatus = 0;

  // APDU command header that was last received
  private static byte command[] = new byte[5];

  /**
   * Built lazily. The first caller blocks in accept() until a CAD connects, then the ATR is sent.
   * Any failure ends in a SimulationException and leaves _protocol null, so the next call tries
   * again.
   */
  static ServerT0Protocol protocol(){
    if( _protocol  == null ){
      try{
 	byte atr[] = { (byte)0x3B,
  	               (byte)0xF0,
  		       (byte)0x11,
  		       (byte)0x00,
  		       (byte)0xFF,
  		       (byte)0x00
  	             };
 	// force to wait for a connection
 	Socket sock = srvSock.accept();
 	// Nagle's algorithm is turned off because the exchange is small, request and reply in turn,
 	// and delayed packets would stall each step.
 	sock.setTcpNoDelay( true );

 	BufferedInputStream bin = new BufferedInputStream( sock.getInputStream() );
 	BufferedOutputStream bos = new BufferedOutputStream( sock.getOutputStream() );
 	_protocol = new ServerT0Protocol( bin, bos );
 	_simApdu = new SimAPDU();
 	// The listener is registered before the ATR goes out, so power events that arrive after the
 	// ATR are delivered.
 	_protocol.addCadServerListener( _simApdu );
 	_protocol.sendATR( atr );
      }
      catch( Exception e){
      	System.err.println(e);
      	throw new SimulationException();
      }
    }
    return _protocol;
  }
        
  // for CadServerListener Interface.
  public void powerUp( CadEvent evt ){
  }

  // for CadServerListener Interface.
  public void powerDown( CadEvent evt ){
    System.out.println(Globals._messages.getString("PowerDown"));
    // A power-down from the CAD ends the whole simulator process.
    System.exit(0);
  }
 
  /**
   * Receives the command header from the terminal.
   * 
   * @return The status 0, if all went well. 
   *         Otherwise, an error code is returned.
   *         <ul><li> {@link #READ_ERROR READ_ERROR}
   *         </ul>
   */
	    
  public static short t0RcvCommand(){
    if( protocol().t0RcvCommand( apduBuffer ) != 0 )
      return READ_ERROR;
    // The first five bytes (CLA, INS, P1, P2, P3) are copied out because apduBuffer is overwritten
    // by later data transfers, while t0RcvData and t0SndData still read INS and P3 from command.
    System.arraycopy( apduBuffer, 0, command, 0, 5 );
    return 0;
  }


  /**
   * Sends the current APDU Status and receives the command header from the terminal.
   *
   * @return The status 0, if all went well. 
   *         Otherwise, an error code is returned.
   *         <ul><li> {@link #READ_ERROR READ_ERROR}
   *         </ul>
   */
  public static short t0SndStatusRcvCommand(){
    // A rejected GET RESPONSE left its header in command. It is replayed here as the next command,
    // without sending a status or reading from the terminal, and the flag is cleared so this
    // happens only once.
    if( invalidGetResponse ){
      invalidGetResponse = false;
      System.arraycopy( command, 0, apduBuffer, 0, 5 );
    } else if( protocol().t0SndStatusRcvCommand( apduBuffer , apduStatus) != 0 )
      return READ_ERROR;

    System.arraycopy( apduBuffer, 0, command, 0, 5 );
    return 0;
  }


  /**
   * Receives a data packet from the terminal.
   *
   * @param offset IN index into apduBuffer
   * @return The number of bytes read, if all went well.
   *         Otherwise, an error code is returned.
   *         <ul><li> {@link #READ_ERROR READ_ERROR}
   *         </ul>
   */
  public static short t0RcvData( short offset ){
 
    short receiveLen = 0;
    int status = 0;
    short receiveSpace = (short) (apduBuffer.length - offset);
 
    // adjust value to fit into JavaCard signed short

    receiveLen = (short) (command[4] & 0xFF); 
 
    // Lc is read unsigned from command[4], so it runs 0 to 255, while receiveSpace is the room
    // left after offset in the 133-byte buffer. With offset 5 and Lc 200, receiveSpace is 128, so
    // only 128 bytes are read.
    if (receiveLen > receiveSpace) {          // we would overflow buffer
      receiveLen = receiveSpace;              // read as much as possible
 
      // In the overflow case bytes are taken one at a time, each acknowledged with the
      // complemented INS as its procedure byte. The loop stops early on the first nonzero status.
      for ( ; receiveSpace != 0 && status == 0; receiveSpace-- )
      {
        status = protocol().t0RcvData(apduBuffer,
                              offset++,
                              (short) 1,
                              (byte) ~command[1]);
      }
    } 
    else {                                      // normal transmission
      status = protocol().t0RcvData(apduBuffer,
                offset,
                receiveLen,
                command[1]);
    }

    // command[4] keeps the count of bytes still owed by the terminal. It drops by the amount read
    // even when a read failed, so a later call asks only for what remains.
    command[4] -= receiveLen;
     
    if (status != 0) {                          // error occurred
      return READ_ERROR;
    }
 
    return receiveLen;
  }


  /**
   * Sends a data packet to the terminal.
   *
   * @param data         OUT data to send  
   * @param offset       OUT index into data
   * @param length       OUT number of data bytes to send
   * @param procByteType OUT determines how byte is transmitted
   *        <p>
   *        <ul><li><code>ACK_NONE</code> (no procedure byte),
   *        <li><code>ACK_INS</code> (direct transmission),
   *        <li><code>ACK_NOT_INS</code> (inverse transmission)
   *        </ul>
   * @return The status 0, if all went well. 
   *         Otherwise, an error code is returned.
   *         <ul><li> {@link #WRITE_ERROR WRITE_ERROR}
   *         </ul>
   */
  public static short t0SndData(byte[] data,
                            short offset,
                            short length,
                            byte procByteType)
  {
    switch (procByteType) {

      case ACK_NONE:
        if (protocol().t0SndData(data, offset, length) != 0) {
          return WRITE_ERROR;
        }
        break;

      case ACK_INS:
        if (protocol().t0SndData(data, offset, length, command[1]) != 0) {
          return WRITE_ERROR;
        }
        break;

      case ACK_NOT_INS:
        // For ACK_NOT_INS the procedure byte is the bitwise complement of INS; for INS 0xA4 that
        // gives 0x5B.
        if (protocol().t0SndData(data, offset, length, (byte) ~command[1]) != 0) {
          return WRITE_ERROR;
        }
        break;

      default:                                // unsupported option 
        return WRITE_ERROR;
    }
 
    return 0;
  }

  /**
   * Sends the current status and expects a GET RESPONSE command
   * on the given channel from the terminal.
   * <p>
   * A command that is not a GET RESPONSE, or one on another channel,
   * is rejected and kept to be handled by the next
   * {@link #t0SndStatusRcvCommand()} call.
   * 
   * @param channelId IN simulator channel ID 
   * @return The expected response length (Le), if all went well. 
   *         Otherwise, an error code is returned.
   *         <ul><li> {@link #READ_ERROR READ_ERROR}
   *             <li> {@link #INVALID_GET_RESPONSE INVALID_GET_RESPONSE}
   *         </ul>
   */
  public static short t0SndGetResponse(byte channelId){
 
    // The reply is read straight into command, not apduBuffer, so the pending header can be
    // replayed by t0SndStatusRcvCommand if it is rejected.
    if (protocol().t0SndStatusRcvCommand(command, apduStatus) != 0) {
      return READ_ERROR;
    }
    // verify it is a valid GET RESPONSE
    if (((byte) (command[0] & ~0x03) != (byte)0) ||
        command[1] != GET_RESPONSE_INS           ||
        command[2] != GET_RESPONSE_P1            ||
        command[3] != GET_RESPONSE_P2 ) 
    {
      invalidGetResponse = true;
      return INVALID_GET_RESPONSE;
    }
    else // correct channel ?
    {
      // The low two bits of CLA carry the logical channel, so only channels 0 to 3 can match here.
      if( (((byte) (command[0] & 0x03)) == channelId) )
      {
        // Le is read unsigned, giving 0 to 255.
        return (short) (command[4] & 0xFF);        // Le response
      }
      else
      {
        invalidGetResponse = true;
        return INVALID_GET_RESPONSE;
      }
    }
  }


  /**
   * Handles terminal <code>timeout</code> waiting for card to finish processing.
   *
   * @return The status 0, if all went well. 
   *         Otherwise, an error code is returned.
   *         <ul><li> {@link #WRITE_ERROR WRITE_ERROR}
   *         </ul>
   */
  public static short t0Wait(){
 
    // A zero-length send with procedure byte 0x60 asks the terminal to keep waiting without moving
    // any data.
    if (protocol().t0SndData(apduBuffer, (short) 0, (short) 0, (byte) 0x60) != 0) {
      return WRITE_ERROR;
    }
 
    return 0;
  }

  /**
   * Initialize APDU buffer used by card emulator.
   * Opens the server socket on {@link #port}; the connection from the CAD
   * is accepted on first use of the protocol.
   *
   * @return the APDU buffer   
   * @throws SimulationException (runtime exception) 
   *          if the server socket cannot be opened. 
   */
  public static byte[] t0InitAPDUBuffer(){
    try     
    { 
      // The port must be set before this call; port 0 lets the system pick a free port.
      srvSock = new ServerSocket( port );
    }
    catch(Exception iE )
    { 
      // caller will handle problems for user.
      System.err.println(iE);
      System.err.println(Globals._messages.getString("BadSocket") + port);
      throw new SimulationException();
    }
    return apduBuffer;
  } 
 

  /**
   * Sets the status of processing to be sent by applet to CAD.
   *
   * @param sw1Sw2 IN the two status bytes
   * @return The status 0, if all went well. 
   *         An error code is never returned.
   */
  public static short t0SetStatus(short sw1Sw2){
    apduStatus = sw1Sw2;
    return 0;
  }

}
