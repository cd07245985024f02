/*
 * Implements a T=0 card device that exchanges TLP224 messages over byte streams, each byte
 * travelling as two ASCII hex digits ('0'-'9', 'A'-'F') and each message ending with 0x03.
 * Receiving decodes digits into the message buffer, then checks size, LRC, length byte and header,
 * answering bad frames with a status or error message and reading again. Sending encodes bytes the
 * same way. A flag shared by both methods demands 0x36 as the first character read, unless a send
 * came first.
 */
package com.sun.javacard.apduio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CadT0 extends CadDevice {
  private boolean first_time_receiving_by_server = true;
  public CadT0(InputStream i, OutputStream o) {
    super((byte)0, i, o);
  }

  public synchronized void receiveTLP224Message(TLP224Message msg) 
    throws IOException, TLP224Exception
    {
    int tries = 0;
    main_loop: while(true) {
      // Make sure we don't get stuck forever
      if(tries++ > 5) throw new TLP224Exception(1);
      boolean messageTooLong = false;
      boolean xmitError = false;
      byte[] msgData = msg.getData();
      int got = 0;
      /* Inner loop to receive TPDU */
      while(true) {
	int hiNibble = in.read();

	// The very first character from the client must be the power-up marker
	if (first_time_receiving_by_server)
	  {
	    if (hiNibble != 0x36)
	      {
		System.err.println (_messages.getString ("cad.3"));
		in.close ();
		Runtime.getRuntime().exit (1);
	      }
	    first_time_receiving_by_server = false;
	  }

	if(hiNibble == 0x03) break;
	if(hiNibble == -1) throw new EOFException();
	// Maps a hex digit to its value, e.g. 'A' (0x41) gives 17, minus 7 gives 10; lowercase or
	// other characters fall outside 0..15 and mark an error.
	hiNibble -= 0x30;
	if(hiNibble > 9) hiNibble -= 7;
	if((hiNibble < 0) || (hiNibble > 15)) xmitError = true;

	int lowNibble = in.read();
	if(lowNibble == 0x03) {
	  xmitError = true;
	  break;
	}
	if(lowNibble == -1) throw new EOFException();
	lowNibble -= 0x30;
	if(lowNibble > 9) lowNibble -= 7;
	if((lowNibble < 0) || (lowNibble > 15)) xmitError = true;

	if(!messageTooLong && !xmitError) {
	  try {
	    msgData[got++] = (byte)(lowNibble | (hiNibble << 4));
	  }
	  catch(ArrayIndexOutOfBoundsException e) {
	    // Reading continues to the 0x03 terminator so the next frame starts in step.
	    messageTooLong = true;
	  }
	}
      }

      if(!xmitError) {
	if(messageTooLong) {
	  if (debug) {
	    System.out.println (_messages.getString ("cad.2"));
	    System.out.flush ();
	  }
	  statusResponse(0x12);
	  continue main_loop;
	} 
	else {
	  msg.setLength(got);

	  if (debug) {
	    System.out.println ("<-- " + msg);
	    System.out.flush ();
	  }

	  if(got < 3) {
	    transmissionError();
	    continue main_loop;
	  }
	  // The last byte must be the LRC of all bytes before it.
	  if(msgData[got - 1] != (byte)msg.computeLRC(got - 1)) {
	    transmissionError();
	    continue main_loop;
	  }
	  // The second byte counts payload bytes, e.g. seven received bytes need 4.
	  if(msgData[1] != (byte)(got - 3)) {
	    transmissionError();
	    continue main_loop;
	  } 
	  if((msgData[0] != (byte)(0x60)) && (msgData[0] != (byte)(0xE0))) {
	    statusResponse(0x09);
	    continue main_loop;
	  } 
	  break main_loop;
	}   
      } 
      else {
	if (debug) {
	  System.out.println (_messages.getString ("cad.1"));
	  System.out.flush ();
	}
        transmissionError ();
      }
    }
  }

  public synchronized void sendTLP224Message(TLP224Message msg) 
    throws IOException
    {
      // After a send, a later receive skips the power-up check.
      first_time_receiving_by_server = false;
    if (debug) {
      System.out.println ("--> " + msg);
      System.out.flush ();
    }
    byte[] msgData = msg.getData();
    int nibble;
    for(int i = 0; i < msg.getLength(); i++)  {
      // The mask drops sign extension, so 0xC5 sends 'C' then '5'.
      nibble = (msgData[i] >> 4) & 0x0F;
      if(nibble < 10) nibble = nibble + 0x30;
      else nibble = nibble + 0x37;
      out.write(nibble);
      nibble = msgData[i] & 0x0F;
      if(nibble < 10) nibble = nibble + 0x30;
      else nibble = nibble + 0x37;
      out.write(nibble);
    }
    out.write(0x03);
    out.flush();
  }

  void statusResponse(int code) throws IOException {
    // Status frame: header 0x60, length 1, the code, then LRC over those three.
    TLP224Message msg = new TLP224Message(new byte[4]);
    byte[] msgData = msg.getData();
    
    msgData[0] = (byte)(0x60);
    msgData[1] = (byte)(0x01);
    msgData[2] = (byte)code;
    msgData[3] = (byte)msg.computeLRC(3);
    msg.setLength(4); 
    sendTLP224Message(msg);
  }

  private void transmissionError() throws IOException {
    // Error frame: header 0xE0, empty payload, LRC.
    TLP224Message msg = new TLP224Message(new byte[3]);
    byte[] msgData = msg.getData();
   
    msgData[0] = (byte)(0xE0);
    msgData[1] = (byte)(0x00);
    msgData[2] = (byte)msg.computeLRC(2);
    msg.setLength(3); 
    sendTLP224Message(msg);

  }
}
