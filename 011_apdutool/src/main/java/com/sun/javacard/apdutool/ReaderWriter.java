package com.sun.javacard.apdutool;

import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.apduio.CadClientInterface;
import com.sun.javacard.apduio.CadDevice;
import com.sun.javacard.apduio.CadTransportException;
import com.sun.javacard.apduio.T1Exception;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * <p>
 * The ReaderWriter can read from a file of type InputStream
 * which contains a set of commands and send them to the
 * card.
 * </p>
 * <p>
 * Parsing of the file is implemented by the <code>ScriptParser</code>,
 * which yields a <code>ScriptCommand</code> for each command. Each command
 * is then executed in turn.
 * </p>
 * <p>
 * The reader writer class sends the commands to a CadClientInterface instance
 * to be sent on the wire. The CadClientInterface instance is specified by the user.
 * </p>
 * <p>
 * All output is send to the printWriter specified by the user.
 * </p>
 * 
 * @see com.sun.javacard.apduio.CadClientInterface
 * @see com.sun.javacard.apdutool.ScriptCommand
 *  
 */
public class ReaderWriter implements Runnable{
  protected PrintWriter log;
  protected ScriptParser parser;
  protected CadClientInterface cad;
  protected CadClientInterface contactless_cad;
  public byte[] ATR;
  protected boolean printATR=true;
  final static int CONTACTED=100;
  final static int CONTACTLESS=101;
  int commMode;
  boolean formatOutput = false;
  
  /**
   * Creates a new ReaderWriter.
   * @param input the input from which the commands are read
   * @param cad the cad client implementation for data interchange
   * @param wr the printwriter to which all messages are sent
   * @throws IOException when the parser cannot be created on input 
   * @see CadClientInterface
   */
  public ReaderWriter(InputStream input,CadClientInterface cad,PrintWriter wr)
  throws IOException {
	parser=new ScriptParser(input);
	this.cad=cad;
	this.log=wr;
	commMode = CONTACTED;
	contactless_cad = null;
  }
  /**
   * Specifies if the ATR will be printed
   * @param pATR true if ATR has to be printed; false otherwise
   */
  public void setPrintATR(boolean pATR){
    printATR=pATR;
  }

  /**
   * Sets the format option applied to the printed apdus
   * @param fOP the format option passed on to each apdu
   * 
   */
  public void setFormatOutput(boolean fOP){
	  formatOutput = fOP;
  }
  
  /**
   * Converts a string in hexadecimal format to an 
   * array of bytes.
   * @param s the hexadecimal string 
   * @return the array of bytes encoded by this string. Returns <code>null</code>
   * if s is <code>null</code>.
   */
  public byte[] strToByte(String s) {
    if(s==null) return null;
    int arrayLen = s.length();
    byte[] command = new byte[(arrayLen/2)];

    for (int i=0, j=0; i < arrayLen; i+=2, j++) {
       command[j] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                             + Character.digit(s.charAt(i+1), 16));
    }
    return command;
  }
  
  /**
   * Executes the list of commands in the input stream
   */
  @Override
  public void run() {
	boolean output=true;
	ScriptCommand cmd;

	try {
	  while ((cmd=parser.getScriptCommand())!=null) {
	    switch (cmd.getType()) {

		  case 1: // reset
	        if ((log!=null)&&output&&Main.verbose)
	        	log.println(Msg.getMessage("readerwriter.2"));
		    try {
		    	// Connections are opened lazily on the first RESET. Contacted mode uses Main.port,
		    	// and contactless mode uses Main.port + 1 with its own CadClientInterface.
		    	if (commMode == CONTACTED) {
		    		if (cad == null) {
		    		  Socket sock=null;
		    		  try {
		        		sock=new Socket(Main.hostName,Main.port);
		    		  } catch (Exception e) {
		    			throw new IOException(Msg.getMessage("cl.4"));
		    		  }
		        	  // Disables Nagle so short APDU frames are sent at once instead of being held
		        	  // for coalescing.
		        	  sock.setTcpNoDelay(true);
		        	  BufferedInputStream bin=
		            		new BufferedInputStream(sock.getInputStream());
		        	  BufferedOutputStream bos=
		        	    	new BufferedOutputStream(sock.getOutputStream());
		        	  cad=CadDevice.getCadClientInstance(Main.protocolType,bin,bos);
		        	}
		        	ATR = cad.powerUp();
		    	} else {
		    		if (contactless_cad == null) {
		      		  // contactless mode is refused for a serial port and for protocol -85
		    		  if (Main.serialPortName != null) {
		    			throw new IOException(Msg.getMessage("cl.3"));  
		    		  }
		    		  if (Main.protocolType == -85) {
		    			throw new IOException(Msg.getMessage("cl.3"));
		    		  }
		    	      Socket sock=null;
		    	        try {
		    	        	sock=new Socket(Main.hostName,Main.port + 1);
		    	        } catch (Exception e) {
		    	        	throw new IOException(Msg.getMessage("cl.4"));
		    	        }

		        	  sock.setTcpNoDelay(true);
		        	  BufferedInputStream bin=
		            		new BufferedInputStream(sock.getInputStream());
		        	  BufferedOutputStream bos=
		        	    	new BufferedOutputStream(sock.getOutputStream());
		        	  contactless_cad=CadDevice.getCadClientInstance(Main.protocolType,bin,bos);
		    		}
		    		ATR = contactless_cad.powerUp();
		    	}
		    }
		    catch (EOFException e) {
			   throw new ReaderWriterError(Msg.getMessage("readerwriter.4"));
		    }
		    if ((log!=null)&&printATR&&output){
			  StringBuffer atrMsg=
			    new StringBuffer(4*ATR.length);
			  for (byte element : ATR) {
				  atrMsg.append(Msg.toHexString(element));
				  atrMsg.append(" ");
			  }
			  String atrMsgString = atrMsg.toString();
			  Object[] args = {atrMsgString};
			  Msg.info("readerwriter.1", args);
		    }
		    break;
		  case 2: // power down
		    if ((log!=null)&&output&&Main.verbose)
		      log.println(Msg.getMessage("readerwriter.3"));
		    try {
		    	if (commMode == CONTACTED) {
		        	cad.powerDown(true);
		    		// Only with multiple interfaces is the cad released here; otherwise
		    		// it is kept so that a later RESET command can reuse it
		        	if(Main.multipleInterfaces == true){
		        		cad = null;
		        	}
		    	} else {
		    		contactless_cad.powerDown(Main.multipleInterfaces);
		    		// Only with multiple interfaces is the contactless cad released here; otherwise
		    		// it is kept so that a later RESET command can reuse it
		        	if(Main.multipleInterfaces == true){
		        		contactless_cad = null;
		        	}		    		
		    	}
		    	try {
		    		// Waits 500 ms after power-down before the next command is sent.
		    		Thread.sleep(500);
		    	} catch (InterruptedException e) {
		    		if ((log!=null)&&output&&Main.verbose)
		    			e.printStackTrace();
		    	}
		    }
		    catch (IOException e) {
		    	if ((log!=null)&&output&&Main.verbose)
		    		e.printStackTrace();
		    }
		    break;
		  case 3: // sleep
		    try {
		      // The SLEEP data is a delay in milliseconds.
		      Thread.sleep(((Integer) cmd.getData()).intValue());
		    }
		    catch (InterruptedException e) {
		    	if ((log!=null)&&output&&Main.verbose)
		    		e.printStackTrace();
		    }
		    break;
		  case 4: // apdu
		    Apdu apdu=(Apdu) cmd.getData();
		    apdu.formatOP = formatOutput;
		    // INS 0x60 is treated as a special case and only produces a warning; the APDU is still
		    // sent.
		    if( apdu.getCommand()[1] == (byte) 0x60 ) {
		        Msg.warn("special.1",null);
		    }
		    if(commMode == CONTACTED) {
		    	// APDUs, SELECT and channel commands go to the cad of the current mode. That cad
		    	// must already exist from an earlier RESET, or this throws NullPointerException.
		    	cad.exchangeApdu(apdu);
		    } else {
		    	contactless_cad.exchangeApdu(apdu);
		    }
			if ((log!=null)&&output)
			  log.println(apdu);
	        break;
		  case 5: // comment
		    if ((log!=null)&&output)
		      log.println(cmd.getData());
		    break;
		  // The ON marker is printed after output is enabled, and the OFF marker before it is
		  // disabled, so both markers always show in the log.
		  case 6: // output on
		    output=true;
		    if ((log!=null)&&output)
		      log.println("OUTPUT ON;"); //$NON-NLS-1$
		    break;
		  case 7: // output off
			if ((log!=null)&&output)
			  log.println("OUTPUT OFF;"); //$NON-NLS-1$
		    output=false;				 
		    break;
		  // Extended-length on and off are only echoed to the log; this class changes no state for
		  // them.
		  case 8: // extended on
			if ((log!=null)&&output)
		      log.println(Msg.getMessage("ext.1")); //$NON-NLS-1$

			break;
		  case 9: // extended off
			if ((log!=null)&&output)
			  log.println(Msg.getMessage("ext.2")); //$NON-NLS-1$

		    break;
		  case 10: // contacted
			if ((log!=null)&&output&&Main.verbose)
			      log.println(Msg.getMessage("cl.1")); //$NON-NLS-1$
			commMode = CONTACTED;
		    break;
		  case 11: // contactless
			if ((log!=null)&&output&&Main.verbose)
			      log.println(Msg.getMessage("cl.2")); //$NON-NLS-1$
			commMode = CONTACTLESS;
		    break;

		  case 12: // select
			  String aid = (String) cmd.getData();
			  apdu = select(aid, null);      
			  apdu.formatOP = formatOutput;
			  
		    if(commMode == CONTACTED) {
		    	cad.exchangeApdu(apdu);
		    } else {
		    	contactless_cad.exchangeApdu(apdu);
		    }
			if ((log!=null)&&output)
			  log.println(apdu);        

			break;

		  case 13: // open logical channel
			  String channel = (String) cmd.getData(); 
			  String originChannel = (String) cmd.getSecondData();
			  apdu = openChannel(channel, originChannel);
			  apdu.formatOP = formatOutput;
			  
		    if(commMode == CONTACTED) {
		    	cad.exchangeApdu(apdu);
		    } else {
		    	contactless_cad.exchangeApdu(apdu);
		    }
			if ((log!=null)&&output)
			  log.println(apdu);
		    
		    break;

		  case 14: // close logical channel
			  channel = (String) cmd.getData();
			  originChannel = (String) cmd.getSecondData();
			  apdu = closeChannel(channel, originChannel);
			  apdu.formatOP = formatOutput;
			  
				if (commMode == CONTACTED) {
					cad.exchangeApdu(apdu);
				} else {
					contactless_cad.exchangeApdu(apdu);
				}
				if ((log != null) && output)
					log.println(apdu);
				
				break;

			case 15: { // send apdu on logical channel
				ScriptCommand apduCom = (ScriptCommand) cmd.getData();
				Apdu apduToSend = (Apdu) apduCom.getData();
				// Select APDU if it is there
				String aidStr = (String) cmd.getSecondData();
				originChannel = (String) cmd.getThirdData();
				Apdu selectApdu = null;
				// The SELECT, when given, is built for the same origin channel and is always
				// exchanged before the wrapped APDU.
				if (aidStr != null) {
					selectApdu = select(aidStr, originChannel);
					selectApdu.formatOP = formatOutput;
				}

				// The channel bits are ORed into the existing CLA, so any bits already set by the
				// script stay set alongside them.
				apduToSend.command[0] |= originChannelToByte(originChannel);
				
				apduToSend.formatOP = formatOutput;
				if (commMode == CONTACTED) {
					if (selectApdu != null)
						cad.exchangeApdu(selectApdu);
					cad.exchangeApdu(apduToSend);
				} else {
					if (selectApdu != null)
						contactless_cad.exchangeApdu(selectApdu);
					contactless_cad.exchangeApdu(apduToSend);
				}
				if ((log != null) && output) {
					if (selectApdu != null)
						log.println(selectApdu);
					log.println(apduToSend);
				}
				break;
			}
	    // An unknown command type is turned into a parse error, so it goes through the same
	    // power-down cleanup as a syntax error.
	    default:
	    	throw new ParseException(Msg.getMessage("parser.4"));
	    }
	  }
	}
	catch (ParseException e) {
	  try{
		  if(commMode == CONTACTED) {
			  	if(cad!=null)
			  		cad.powerDown(true);
		    	if(Main.multipleInterfaces == true){
		    	       cad = null;
		    	}
		    } else {
		    	if(contactless_cad!=null)
		    		contactless_cad.powerDown(Main.multipleInterfaces);
		    	if(Main.multipleInterfaces == true){
		    		contactless_cad = null;
		    	}
		    }
            
	      	try {
      			Thread.sleep(500);
      		} catch (InterruptedException ex) {
    	        if ((log!=null)&&output&&Main.verbose)
    	        	ex.printStackTrace();
      		}
      	
	  } catch (CadTransportException e1) {
		  if ((log!=null)&&output&&Main.verbose)
			  e1.printStackTrace();
	  } catch (IOException e1) {
		  if ((log!=null)&&output&&Main.verbose)
			  e1.printStackTrace();
	  }
      
      
	  throw new ReaderWriterError(e.getSyntaxMessage());
	}
	catch (TokenMgrError e) {
	  try{
			if(commMode == CONTACTED) {
				if(cad!=null)
					cad.powerDown(true);
				if(Main.multipleInterfaces == true){
					cad = null;
				}
			} else {
				if(contactless_cad!=null)
					contactless_cad.powerDown(Main.multipleInterfaces);
				if(Main.multipleInterfaces == true){
		    	       contactless_cad = null;
		    	}
		    }
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				if ((log!=null)&&output&&Main.verbose)
					ex.printStackTrace();
			}
	  } catch (CadTransportException e1) {
		  if ((log!=null)&&output&&Main.verbose)
			  e1.printStackTrace();
	  } catch (IOException e1) {
	  }
	  throw new ReaderWriterError(e.getMessage());
	}
	catch (T1Exception t) {  
	  try {
			if(commMode == CONTACTED) {
				cad.powerDown(true);
				if(Main.multipleInterfaces == true){
					cad = null;
				}
			} else {
				contactless_cad.powerDown(Main.multipleInterfaces);
				if(Main.multipleInterfaces == true){
		    	       contactless_cad = null;
				}
		    }
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				if ((log!=null)&&output&&Main.verbose)
					ex.printStackTrace();
			}
	  } catch (CadTransportException e1) {
		  if ((log!=null)&&output&&Main.verbose)
			  e1.printStackTrace();
	  } catch (IOException e1) {
		  if ((log!=null)&&output&&Main.verbose)
			  e1.printStackTrace();
	  }
	  throw new ReaderWriterError(t.getMessage());
	} 
	catch (CadTransportException e) {
	  try {
			if(commMode == CONTACTED) {
				cad.powerDown(true);
				if(Main.multipleInterfaces == true){
					cad = null;
				}
			} else {
				contactless_cad.powerDown(Main.multipleInterfaces);
				if(Main.multipleInterfaces == true){
		    	       contactless_cad = null;
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				if ((log!=null)&&output&&Main.verbose)
					ex.printStackTrace();
			}
	  } catch (CadTransportException e1) {
		  if ((log!=null)&&output&&Main.verbose)
			  e1.printStackTrace();
	  } catch (IOException e1) {
		  if ((log!=null)&&output&&Main.verbose)
			  e1.printStackTrace();
	  }
	  throw new ReaderWriterError(e.getMessage());
	} 
	catch (IOException e) {
	  try{
			if(commMode == CONTACTED) {
				// This handler can be reached during RESET, before a cad exists, so it checks for
				// null before powering down.
				if(cad!=null)
					cad.powerDown(true);  
				if(Main.multipleInterfaces == true){
					cad = null;
				}
			} else {
				if(contactless_cad!=null)
					contactless_cad.powerDown(Main.multipleInterfaces);
				if(Main.multipleInterfaces == true){					
		    	       contactless_cad = null;
		    	}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				if ((log!=null)&&output&&Main.verbose)
					ex.printStackTrace();
			}
	  } catch (CadTransportException e1) {
		  if ((log!=null)&&output&&Main.verbose)
			  e1.printStackTrace();
	  } catch (EOFException e1){
	      if ((log!=null)&&output&&Main.verbose)
	      throw new ReaderWriterError(Msg.getMessage("readerwriter.4")); 
	  } catch (IOException e1) {
		  if ((log!=null)&&output&&Main.verbose)
			  e1.printStackTrace();
	  }

	  throw new ReaderWriterError(e.getMessage());
	}  
	catch (ArrayIndexOutOfBoundsException e) {
	  try{
			if(commMode == CONTACTED) {
				cad.powerDown(true);
				if(Main.multipleInterfaces == true){
					cad = null;
				}
			} else {
				contactless_cad.powerDown(Main.multipleInterfaces);
				if(Main.multipleInterfaces == true){
		    	       contactless_cad = null;
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				if ((log!=null)&&output&&Main.verbose)
					ex.printStackTrace();
			}
	  } catch (CadTransportException e1) {
		  if ((log!=null)&&output&&Main.verbose)
			  e1.printStackTrace();
	  } catch (IOException e1) {
	  }
	  throw new ReaderWriterError(Msg.getMessage("special.2"));
	}
  }

  /**
   * Builds a SELECT by AID. The AID text is split on '/', and the tokens "aid" and "-" are
   * dropped, so "aid/A000/0001" and "A0000001" give the same bytes.
   */
  public Apdu select(String aid, String originChannel) {
	  StringTokenizer st = new StringTokenizer(aid, "/");
	  String aidHexStr = new String();
	  while (st.hasMoreTokens()) {
		  String t = st.nextToken().toLowerCase();
          if (!t.equals("aid") && !t.equals("-")) aidHexStr += t;
      }
      byte[] aidBytes = strToByte(aidHexStr);
      Apdu apdu = new Apdu();
	  //Class byte 
      apdu.command[0] = originChannelToByte(originChannel);
	  //INS byte - select instruction
	  apdu.command[1] = (byte)0xA4;
	  //P1 byte - select by AID
	  apdu.command[2] = (byte)0x04;
	  //P2 byte - first or only occurence
	  apdu.command[3] = (byte)0x00;
	  apdu.setDataIn(aidBytes, aidBytes.length);
	  // Requests up to 127 response bytes.
	  apdu.setLe(127);
	  return apdu;
  }
  
  /**
   * Builds a MANAGE CHANNEL open (INS 0x70, P1 0x00). With no channel given, P2 is 0, which asks
   * the card to choose the channel, and Le is 1 so the assigned number comes back. An explicit
   * nonzero channel uses Le 127 instead.
   */
  public Apdu openChannel(String channel, String originChannel){
	  Apdu apdu = new Apdu();
	  Integer channelNum = 0;
	  apdu.command[0] = originChannelToByte(originChannel);
	  apdu.command[1] = (byte)0x70;
	  apdu.command[2] = (byte)0x00;
	  //In case the channel number is not specified, it defaults to 0 for opening
	  apdu.command[3] = (byte)0x00;
	  apdu.setLe(1);
	  if (channel != null) {
		  //Integer.decode also accepts hex numbers starting with 0x or 0X
		  channelNum = Integer.decode(channel);
		  // Channel numbers outside 0-255 cannot fit in P2 and are rejected.
		  if (channelNum < 0 || channelNum > 255) throw new ReaderWriterError(Msg.getMessage("readerwriter.6"));
		  apdu.command[3] = channelNum.byteValue();
		  //If channel number is '00' Le stays 1
		  if (channelNum != 0) apdu.setLe(127);
	  }
	  return apdu;
  }
  
  /**
   * Builds a MANAGE CHANNEL close (P1 0x80). The channel is required here: Integer.decode throws
   * on null or on text it cannot parse.
   */
  public Apdu closeChannel(String channel, String originChannel){
	  Apdu apdu = new Apdu();
	  Integer channelNum = 0;
	  apdu.command[0] = originChannelToByte(originChannel);
	  apdu.command[1] = (byte)0x70;
	  apdu.command[2] = (byte)0x80;
	  apdu.setLe(127);
	  //Integer.decode also accepts hex numbers starting with 0x or 0X
	  channelNum = Integer.decode(channel);
	  if (channelNum < 0 || channelNum > 255) throw new ReaderWriterError(Msg.getMessage("readerwriter.6"));
	  apdu.command[3] = channelNum.byteValue();
	  return apdu;
	  
  }

  /**
   * Maps a logical channel number to its CLA channel bits. Channels 0-3 go in the low two bits as
   * is; 4-19 are stored as (n-4) in the low four bits with bit 0x40 set, e.g. channel 7 gives 0x43
   * and channel 19 gives 0x4F. Null means no channel and yields 0; values outside 0-19 raise
   * ReaderWriterError.
   */
  public byte originChannelToByte(String originChannel) {
	  if (originChannel != null) {
		  Integer originChannelNum = Integer.decode(originChannel);
		  if (originChannelNum < 0 || originChannelNum > 19) throw new ReaderWriterError(Msg.getMessage("readerwriter.5"));
		  if (originChannelNum < 4) {
			  return originChannelNum.byteValue();
		  } else {
			  byte claByte = originChannelNum.byteValue();
			  claByte -= 4;
			  claByte |= 0x40;
			  return claByte;
		  }
	  }
	  //In case the originChannel is not specified, it is ignored, thus return 0
	  return 0;
  }

}
