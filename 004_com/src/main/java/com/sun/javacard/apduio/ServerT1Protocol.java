package com.sun.javacard.apduio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This Class implements the Javacard T1 transport protocol 
 * server side. It uses the 
 * <code>java.io.InputStream</code> passed in the constructor 
 * to read incoming PDUs and the <code>java.io.OutputStream</code> 
 * to send PDUs back to the terminal.
 */
public class ServerT1Protocol {
    /**
     * The lower layer that sends and receives data.
     */
    CadT1 cad;

    /**
     * Listeners for CadServer events.
     */
    private Vector<CadServerListener> listeners = new Vector<CadServerListener>();

    /**
     * Last used sequence numbers.
     * false means the last block had the sequence number 0.
     */
    protected boolean numSeq = false, numSeqTx = true, numSeqRcv = true;

    /**
     * next incoming block to process.
     */
    protected T1Block nextIBlock = null;

    /**
     * Offset into the data buffer associated with the next incoming block.
     */
    protected int nextBlockDataOffset = 0;

    /**
     * Outgoing T=1 block.
     */
    protected T1Block blockOutgoing;
    
    /**
     * Incoming T=1 block.
     */
    protected T1Block blockIncoming;

    /**
     * lastBlockFlag received
     */
    protected boolean lastBlockFlag = false;

    /**
     * IFSD size.
     */
    private int sizeIFSD;
    /**
     * IFSC size.
     */
    private int sizeIFSC;

    /**
     * Flag indicating if the first block is still to be received.
     */
    private boolean recvFirstBlock = true;

    /**
     * Creates a instance of the t1 transport protocol
     * with user specified streams.
     * @param in is the <code>java.io.InputStream</code>
     * @param out os the <code>java.io.OutputStream</code>
     */
    public ServerT1Protocol(InputStream in, OutputStream out) {
        cad = new CadT1(in, out);
        sizeIFSC = 32;
        sizeIFSD = 32;        
        blockOutgoing = new T1Block();
        blockIncoming = new T1Block();
    }

    /**
     * Adds an Listener to this ServerT1Protocol
     * to listen for events such as powerdown
     * @param listener CadServerListener
     */
    public void addCadServerListener(CadServerListener listener) {
        listeners.addElement(listener);
    }

     /**     
     * remove an Listener of this ServerT1Protocol
     * listening events such as powerdown
     * @param listener CadServerListener
     */
    public void removeCadServerListener(CadServerListener listener) {
        listeners.removeElement(listener);
    }
    /**
     * Notify all listeners of powerdown.
     * Called from ServerT1Protocol
     */
    private void notifyPowerDown() {
        final Vector<CadServerListener> v = (Vector<CadServerListener>)listeners.clone();
        for (int i = 0; i < v.size(); i++) {
            v.elementAt(i).powerDown(new CadEvent(this));
        }
    }

    /**
     * Places data from the current incoming block in the provided buffer.
     * If the remaining data does not fit, only the part that fits is copied
     * and the rest is kept for the next call.
     * @param bufferINF
     * @param LEN   length
     * @param offset
     * @param buffSize
     */
    private void placeDataInBuffer(byte[] bufferINF, short[] LEN, short offset, short buffSize) {
        // Called only while nextIBlock is non-null; data still pending in it starts at
        // nextBlockDataOffset.
        byte[] data = nextIBlock.getINFBytes();
        int dataLen = nextIBlock.getLEN() - nextBlockDataOffset;
        // When the pending data does not fit between offset and buffSize, only buffSize - offset
        // bytes are copied. For example LEN 50, offset 10 and buffSize 32 copy 22 bytes and leave
        // 28 for the next call.
        if (dataLen + (int) offset > (int) buffSize) {
            int maxSize = buffSize - offset;
            System.arraycopy(data, nextBlockDataOffset, bufferINF,
                        (int) offset, maxSize);
            LEN[0] = (short) maxSize;
            nextBlockDataOffset += maxSize;
            // The block is only partly consumed, so the caller must not treat it as the last block
            // yet.
            lastBlockFlag = false;
        } else {
            System.arraycopy(data, nextBlockDataOffset, bufferINF, (int) offset, dataLen);
            LEN[0] = (short) dataLen;
            if (nextIBlock.isLastBlock())
                lastBlockFlag = true;
            else {
                lastBlockFlag = false;
            }
            // Clearing nextIBlock makes the next t1RcvBlock call fetch a fresh block from the link
            // instead of reading this one again.
            nextIBlock = null;
            nextBlockDataOffset = 0;
        }
    }

    /**
     * Processes a S(-Block) received from the card.
     * @param retransmit if a retransmission was requested
     * @return 0 for OK.
     * @throws T1Exception if unexpected incoming block
            is received
     * @throws IOException if an I/0 error occurs
     */
    private short t1ReplySBlock(boolean[] retransmit) throws T1Exception, IOException { 
        // The answer to the S block depends on its type. Types -64 and -63 raise -125, type -62 is
        // answered in a loop, and every other type raises -124.
        byte sbType = blockIncoming.getSBlockType();
        switch (sbType) {
            case -64:
            case -63:
                    throw new T1Exception(-125);
            case -62:
                // answer with the response block until an I block or
                // a valid R block is received
                boolean retransmitSBlock=true;
                while (retransmitSBlock) {
                    blockOutgoing.setSBlock((byte) 0, (byte) 0,
                            (byte) -30, (byte) 0);
                    
                    boolean result = cad.exchangeBlock(blockOutgoing,blockIncoming);
                    // A failed exchange only notifies the listeners. The loop then goes on to read
                    // blockIncoming anyway.
                    if(!result)
                        notifyPowerDown();
                    int incomingBlockType = blockIncoming.getBlockType(); 
                    switch (incomingBlockType) {
                        case 0:
                            boolean seqBlock = blockIncoming.getSequence();
                            if (seqBlock != numSeqRcv) {
                                numSeqRcv = seqBlock;
                                nextIBlock = blockIncoming;
                                retransmit[0] =false;
                                retransmitSBlock=false;
                                break;
                            } 
                            throw new T1Exception(-126);
                        case -128:
                            boolean seqBlock1 = blockIncoming.getSequence();
                            // An R block that carries the last sent sequence number raises -124
                            // here.
                            if (seqBlock1 == numSeqTx) {
                                throw new T1Exception(-124);
                            }
                            // ask for a retransmission
                            retransmit[0] =true;
                            retransmitSBlock=false;
                            break;
                        default:
                            throw new T1Exception(-126);                            
                    }
                }
                    
                return 0;
                
            case -61:
                throw new T1Exception(-124);
                
            default:
                throw new T1Exception(-124);
        }
    }

    /**
     * Sends a block with outgoing data, and waits for an acknowledge.
     * Whenever a S request block is received, the t1ReplySBlock() method is called.
     * @param buffer Data to send.
     * @param dataOffset Offset in buffer to the data.
     * @param dataLength Numbher of bytes to be sent.
     * @param isLastBlock
     * @return 0 for OK.
     * @throws T1Exception
     */
    public short t1SndBlockRcvAck(byte[] buffer,
            int dataOffset, int dataLength, boolean isLastBlock)
            throws T1Exception {
        try {
            // Ask to retransmit in case of invalid incoming blocks
            boolean retransmit = true;
            
            while (retransmit) {
                // The block is rebuilt on each pass so that a retransmission uses the current
                // numSeq, which the branches below may have flipped back.
                blockOutgoing.setIBlock((byte) 0, (byte) 0, numSeq, isLastBlock, buffer, dataOffset, dataLength);                
                boolean result = cad.exchangeBlock(blockOutgoing,blockIncoming);
                if(!result)
                    notifyPowerDown();
                
                // numSeqTx records the sequence number of the block just sent, and numSeq is
                // toggled ready for the next block. Every retransmission path below flips numSeq
                // back, so the resent block keeps the same number.
                numSeqTx = numSeq;
                numSeq = !numSeq;
                int incomingBlockType = blockIncoming.getBlockType(); 
                switch (incomingBlockType) {
                    case -128:
                        // R block: acknowledgement of the sent block
                        if (!isLastBlock) {
                            boolean seqBlock = blockIncoming.getSequence();
                            if (seqBlock != numSeqTx) {
                                retransmit = false;
                            } else {
                                numSeq = !numSeq;
                                retransmit = true;
                            }
                            break;
                        }
                        boolean seqBlock = blockIncoming.getSequence();
                        if (seqBlock != numSeqTx) {
                            throw new T1Exception(-126);
                        }
                        
                        // resend the last block with the same sequence number
                        numSeq = !numSeq;
                        retransmit = true;
                        break;
                        
                    case -64:
                        boolean[] bRetransmit = new boolean[1];
                        bRetransmit[0] = retransmit;
                        short sresult = t1ReplySBlock(bRetransmit);
                        if (sresult != 0)
                            return sresult;
                        retransmit = bRetransmit[0];
                        break;

                    case 0:
                        if (!isLastBlock)
                            throw new T1Exception(-124);
                        
                        // I block: the answer of the card
                        boolean seqBlock1 = blockIncoming.getSequence();
                        if (seqBlock1 == numSeqRcv) {
                            retransmit = true;                            
                            numSeq = !numSeq; // Since we are requesting a
                            // retransmission.
                        } else {
                            retransmit = false;
                            numSeqRcv = seqBlock1;
                            nextIBlock = blockIncoming;
                            // The answer's own last-block flag is applied only when t1RcvBlock
                            // places the data.
                            lastBlockFlag = false;  // Need continuation
                        }
                        break;
                    default:
                        throw new T1Exception(-126);                            
                }
            }
            return 0;
        } catch(IOException ie){
            throw new T1Exception(-126);
        }        
    }

    /**
     * Receive a T=1 block.
     * @param bufferINF Buffer to place the data.
     * @param LEN Number of bytes in this buffer.
     * @param offset Offset where to put the data in this buffer.
     * @param buffSize The maximum buffer size.
     * @return 0 for OK.
     * @throws T1Exception
     */
    public short t1RcvBlock(byte[] bufferINF,
            short[] LEN, short offset, short buffSize)
            throws T1Exception {
        try {
            // nextIBlock is changed only when an I block is received.
            if (nextIBlock != null) {
                placeDataInBuffer(bufferINF, LEN, offset, buffSize);
                return 0;
            }   
            
            // Request a retransmission in case of invalid incoming block.
            boolean retransmit = true;
            while (retransmit) {
                // The first block of a session is read without sending anything. Every later block
                // is requested by sending an R block that acknowledges the last received sequence.
                if (recvFirstBlock) {
                    boolean result = cad.receiveBlock(blockIncoming);
                    if (!result)
                        notifyPowerDown();
                    // This is cleared before the type check, so even a rejected first block
                    // switches later calls to the R block exchange.
                    recvFirstBlock = false;
                    // the first block must be an I block
                    if (blockIncoming.getBlockType() != 0)
                        throw new T1Exception(-126);
                } else {
                        // Send a acknowledge block (R block) - nextIBlock = null
                        blockOutgoing.setRBlock((byte) 0, (byte) 0, !numSeqRcv);                        
                        boolean result = cad.exchangeBlock(blockOutgoing,blockIncoming);                                             
                        if(!result)
                            notifyPowerDown();
                }                
                int inBlockType = blockIncoming.getBlockType();
                switch (inBlockType) {
                    case 0:
                        boolean seqBlock = blockIncoming.getSequence();
                        // A new sequence number marks fresh data. The same number means a repeat,
                        // which is requested again without changing numSeqRcv.
                        if (seqBlock != numSeqRcv) {
                            numSeqRcv = seqBlock;
                            nextIBlock = blockIncoming;
                            // The offset is reset so the new block is read from its start.
                            nextBlockDataOffset = 0;
                            retransmit = false;
                            break;
                       }
                       //dont change seqNum, retransmit because rcv block wrong
                       retransmit = true;
                       break;
                    case -64:
                        boolean[] bRetransmit = new boolean[1];
                        bRetransmit[0] = retransmit;
                        short sresult = t1ReplySBlock(bRetransmit);
                        if (sresult != 0)
                           return sresult;
                        retransmit = bRetransmit[0];
                        break;
                    case -128:
                    	// handle rcv of an R block
                    	retransmit = true;
                        break;
                    default:
                        throw new T1Exception(-126);                     
                } // switch
            } // while loop
            placeDataInBuffer(bufferINF, LEN, offset, buffSize);
        return 0;
        } catch(IOException ei) {
            throw new T1Exception(-126);
        }
    }

    /**
     * Sends a Abort request to the card.
     * @return T/F whether the command was ok'ed
     * @throws T1Exception if an unexpected incoming block received
     *         or an I/O error occurs
     */
    public boolean t1Abort() throws T1Exception {
        try {        
            // retransmission request
            boolean retransmit = true;
            while (retransmit) {
                // The request is rebuilt and resent on each pass until the card answers with an S
                // block of type -30.
                blockOutgoing.setSBlock((byte) 0, (byte) 0,
                        (byte) -62, (byte) 0);
                boolean result = cad.exchangeBlock(blockOutgoing,blockIncoming);
                if(!result)
                    notifyPowerDown();
                int incomingBlockType = blockIncoming.getBlockType();
                switch (incomingBlockType) {
                    case -128:
                        boolean seqBlock = blockIncoming.getSequence();
                        // An R block with a sequence other than numSeqTx only repeats the request.
                        // One that matches numSeqTx is an error.
                        if (seqBlock != numSeqTx) { // ask for retransmission
                            retransmit = true;
                            break;
                        } 
                        throw new T1Exception(-126);
                    case -64:
                        byte sbType = blockIncoming.getSBlockType();
                        switch (sbType) {
                            case -30:
                                return true;
                            default:
                                throw new T1Exception(-126);
                        }
                    case 0:
                        throw new T1Exception(-126);
                    default:
                        throw new T1Exception(-126);
                }
            }
            // Unreachable in practice. The loop leaves only by returning true or by throwing.
            return false;
        } catch(IOException ie){
            throw new T1Exception(-126);
        }
    }

    /**
     * send wait to the card
     * @return true
     * @throws T1Exception
     */
    public boolean t1Wait() throws T1Exception {
        try {
            // retransmission request
            boolean retransmit = true;
            while (retransmit) {
                // This works the same as t1Abort, but with S block type -61, and it expects an
                // answer of type -29.
                blockOutgoing.setSBlock((byte) 0, (byte) 0, (byte) -61, (byte) 0);
                boolean result = cad.exchangeBlock(blockOutgoing,blockIncoming);    
                if(!result)
                    notifyPowerDown();
                int incomingBlockType = blockIncoming.getBlockType();
                switch (incomingBlockType) {
                    case -128:
                        boolean seqBlock = blockIncoming.getSequence();
                        if (seqBlock != numSeqTx) { // ask for retransmission
                            retransmit =true;
                            break;
                        } 
                        throw new T1Exception(-126);
                    case -64:
                        byte sbType = blockIncoming.getSBlockType();
                        switch (sbType) {
                            case -29:
                                return true;
                            default:
                                throw new T1Exception(-126);
                        }                        
                    case 0:
                        throw new T1Exception(-126);
                    default:
                        throw new T1Exception(-126);
                }
            }
        // Unreachable in practice. The loop leaves only by returning true or by throwing.
        return false;
        } catch(IOException ie) {
            throw new T1Exception(-126);
        }
    }

    /**
     * Defined method. Doing nothing.
     * @return 0 always.
     */
    public byte t1GetNAD() {
        return 0x00;
    }

    /**
     * Returns the negociated IFSC size.
     * @return IFSC size.
     */
    public short t1GetIFSC() {
        // This returns the value set in the constructor. Nothing in this class changes it.
        return (short) sizeIFSC;
    }

    public short t1GetIFSD() {
        return (short) sizeIFSD;
    }

    /**
     * Returns whether the last block was received or not
     * @return a boolean indicating if the last block
     * was received or not.
     */
    public boolean t1LastBlockReceived() {
        return lastBlockFlag;
    }

    /**
     * Send an ATR to the terminal.
     * First wait until a power up signal is received from
     * terminal and then send the ATR.
     * This method is a blocking method.
     * @param atr The atr.
     * @throws IOException
     * @throws T1Exception
     */
    public void sendATR(byte[] atr)
			throws IOException, T1Exception
	{
		// Cold card case: just wait for the reader to power up
		boolean receivePowerUp = false;
		while (!receivePowerUp) {
			// A false return just polls again, so this blocks until a power up signal arrives.
			receivePowerUp = cad.receivePowerUp();
		}
		// send the ATR to the reader
        cad.sendATR(atr);		
	}
}
