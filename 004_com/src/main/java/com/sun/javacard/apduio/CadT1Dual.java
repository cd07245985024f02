package com.sun.javacard.apduio;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

/* Implementation of T=1 dual interface  */
public class CadT1Dual {

    private static final boolean DEBUG = false;
    private static final boolean IDEBUG = false;
    private static final boolean PROTDEBUG = false;

    private static int INTERFACE_CONTACTED = 0;
    private static int INTERFACE_CONTACTLESS = 1;

    byte [] sendBuffer = new byte [40];
    byte [] recvBuffer = new byte [40];

    protected static final int MAX_IFS_SIZE = 32;

    private static final byte BLOCKPROTOCOL_POWERUP = (byte) 0xF0;
    private static final byte BLOCKPROTOCOL_POWERDOWN = (byte) 0xE0;
    private static final byte BLOCKPROTOCOL_COMMAND = (byte) 0x80;

    private static final int BLOCKPROTOCOL_OFFSET_OPCODE = 0;
    private static final int BLOCKPROTOCOL_OFFSET_LENGTH = 1; // 2 bytes
    private static final int BLOCKPROTOCOL_OFFSET_MESSAGE = 3;
    // LRC not included
    private static final int BLOCKPROTOCOL_HEADER_SIZE = 3; 
    // including LRC
    private static final int BLOCKPROTOCOL_OVERHEAD_SIZE = 4; 

    OutputStream contacted_out;
    OutputStream contactless_out;
    OutputStream out;

    ServerT1Data contacted_state = new ServerT1Data();
    ServerT1Data contactless_state = new ServerT1Data();
    ServerT1Data current_interface_state = contacted_state;

    private byte[] contacted_atr;
    private byte[] contactless_atr;

    T1BlockReader contacted_input_channel;
    T1BlockReader contactless_input_channel;
    T1BlockReader current_input_channel;

    private static final byte T1_EVENT_NONE = 0x00;
    private static final byte T1_EVENT_POWERUP = 0x01;
    private static final byte T1_EVENT_POWERDOWN = 0x02;
    private static final byte T1_EVENT_POWERRESET = 0x03;

    private byte secondaryInterfaceEvent = T1_EVENT_NONE;

    private boolean waitingForTheFirstBlock = true;

    public void setContactedATR (byte[] contacted_atr) {
        this.contacted_atr = Arrays.copyOf(contacted_atr, contacted_atr.length);
    }

    public void setContactlessATR (byte[] contactless_atr) {
        this.contactless_atr = Arrays.copyOf(contactless_atr, contactless_atr.length);
    }

    /**
     * This reads and clears the value, so each event is reported once. A second call returns
     * T1_EVENT_NONE until a new power event arrives.
     */
    public byte getSecondaryInterfaceEvent () {
        byte result = secondaryInterfaceEvent;
        secondaryInterfaceEvent = T1_EVENT_NONE;
        return result;
    }

    private void switchToContacted() {
        out = contacted_out;
        current_interface_state = contacted_state;
        current_input_channel = contacted_input_channel;
    }

    /**
     * Selecting an interface swaps three things together: the output stream, the protocol state
     * and the input reader. They must always change as a set.
     */
    private void switchToContactless() {
        if (contactless_out != null &&
                out == contacted_out) {
            out = contactless_out;
            current_interface_state = contactless_state;
            current_input_channel = contactless_input_channel;
        }
    }

    /**
     * The contacted interface is reported whenever no contactless stream is active, including
     * before any socket is set.
     */
    public synchronized byte getActiveInterface() {
        if (out != null && out == contactless_out) {
            return (byte) INTERFACE_CONTACTLESS;
        }
        return (byte) INTERFACE_CONTACTED;
    }

    /**
     * If the socket streams fail, the exception is only printed. out and current_input_channel may
     * then stay null.
     */
    public CadT1Dual (Socket contactedSocket) {
        super();
        try {
            contacted_input_channel = new T1BlockReader(contactedSocket);
            current_input_channel = contacted_input_channel;
            out = contacted_out = contactedSocket.getOutputStream();
        } catch (Exception e) {
            e.printStackTrace(); 
        }
    }

    public synchronized void setContactlessSocket(Socket contactlessSocket) {
        try {
            contactless_input_channel = new T1BlockReader(contactlessSocket);
            contactless_out = contactlessSocket.getOutputStream();
        } catch (Exception e) {
            e.printStackTrace(); 
        }
    }

    private synchronized void sendBlockProtocolMessage(int msgLen)
            throws IOException, T1Exception {
        out.write(sendBuffer, 0, msgLen);
        out.flush();
    }

    /**
     * Reads one block-protocol message into recvBuffer. Power-down and power-up messages are
     * handled here and the loop goes on reading, so callers only ever see a command message. A
     * return of -1 from the reader is passed through unchanged and skips the length check below.
     */
    private synchronized int receiveBlockProtocolMessage(boolean switchInterface)
            throws IOException, T1Exception {
        int recvLen = 0;
        while (true) {
            recvLen = 0;

            // It can be after power up, power reset or a switch - 
            // try to read the block from the contactless interface first
            if (waitingForTheFirstBlock || switchInterface) {
                do {
                    // This only switches when a contactless socket exists and the contacted one is
                    // active. Otherwise the current interface stays as it is.
                    switchToContactless();
                    recvLen = current_input_channel.readT1Block(
                                    recvBuffer, true /* nonblocking */);
                    if (recvLen != 0) {
                        break;
                    }
                    switchToContacted();
                    recvLen = current_input_channel.readT1Block(
                                    recvBuffer, true /* nonblocking */);
                } while (recvLen == 0);
            } else {
                do {
                    recvLen = current_input_channel.readT1Block(
                                    recvBuffer, false /* blocking */);
                } while (recvLen == 0);
            }

            // Power events change protocol state and may answer with an ATR, but they never
            // complete the caller's exchange. For that reason the loop reads again.
            if (recvLen == -1) {
                return recvLen;
            }
            if (recvBuffer[0] == BLOCKPROTOCOL_POWERDOWN) {
                powerDown ();
                continue;
            }
            if (recvBuffer[0] == BLOCKPROTOCOL_POWERUP) {
                powerUpAndSendATR();
                continue;
            }
            break;
        }
        if (recvBuffer[0] != BLOCKPROTOCOL_COMMAND) {
            throw new T1Exception(-126);
        }
        // A valid message holds at least the 3-byte header and the LRC byte, and it must fit in
        // the 40-byte receive buffer. Values from 4 to 40 are accepted.
        if (recvLen != -1 &&
                (recvLen < BLOCKPROTOCOL_OVERHEAD_SIZE || recvLen > recvBuffer.length)) {
            throw new T1Exception(-126);
        }
        // From now on reads block on the chosen interface, unless the caller asks for a switch.
        waitingForTheFirstBlock = false;
        return recvLen;
    }

    /* Sends a T=1 block wrapped in a block protocol command message and
       reads the reply into blockFrom. */
    private synchronized boolean exchangeBlock(T1Block blockTo, T1Block blockFrom, 
            boolean switchInterface)
            throws IOException, T1Exception {
        byte[] blockData = blockTo.toByteArray();
        int blockLen = blockData.length;
        sendBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] = BLOCKPROTOCOL_COMMAND;
        sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH] = (byte)(blockLen>>8);
        sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH+1] = (byte)blockLen;
        System.arraycopy(blockData, 0, 
                sendBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE, blockLen);
        sendBuffer[blockLen+BLOCKPROTOCOL_OFFSET_MESSAGE] = 
                computeLRC(sendBuffer, 0, blockLen+BLOCKPROTOCOL_OFFSET_MESSAGE);
        sendBlockProtocolMessage(blockLen+BLOCKPROTOCOL_OVERHEAD_SIZE);
        // The reply comes from whichever interface receiveBlockProtocolMessage settles on. This
        // may differ from the interface that was written to when switchInterface is true.
        blockLen = receiveBlockProtocolMessage(switchInterface);
        if (blockLen == -1) {
            return false;
        }
        // The payload starts after the 3-byte header, and the trailing LRC is excluded. A 9-byte
        // message therefore yields 5 block bytes.
        blockFrom.readBlockInstance(recvBuffer, BLOCKPROTOCOL_HEADER_SIZE, 
                    blockLen-BLOCKPROTOCOL_OVERHEAD_SIZE);

        return true;
    }

    public synchronized boolean receiveBlock(T1Block blockFrom, boolean switchInterface)
            throws IOException, T1Exception {
        // This reads without sending anything first. It is used when the terminal speaks first,
        // for example for the first block after power-up.
        int blockLen = receiveBlockProtocolMessage(switchInterface);
        if (blockLen == -1) {
            return false;
        }
        blockFrom.readBlockInstance(recvBuffer, BLOCKPROTOCOL_HEADER_SIZE, 
                    blockLen-BLOCKPROTOCOL_OVERHEAD_SIZE);
        return true;
    }

    /**
     * The ATR is framed exactly like a command message, but no reply is awaited. ATR data longer
     * than 36 bytes does not fit in sendBuffer.
     */
    private boolean sendATR(byte[] atrData) throws IOException, T1Exception {
        int blockLen = atrData.length;
        sendBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] = BLOCKPROTOCOL_COMMAND;
        sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH] = (byte)(blockLen>>8);
        sendBuffer[BLOCKPROTOCOL_OFFSET_LENGTH+1] = (byte)blockLen;
        System.arraycopy(atrData, 0, 
                sendBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE, blockLen);
        sendBuffer[blockLen+BLOCKPROTOCOL_OFFSET_MESSAGE] = 
                computeLRC(sendBuffer, 0, blockLen+BLOCKPROTOCOL_OFFSET_MESSAGE);
        sendBlockProtocolMessage(blockLen+BLOCKPROTOCOL_OVERHEAD_SIZE);

        return true;
    }

    public int getMaxIFSSize() {
        return MAX_IFS_SIZE;
    }

    /**
     * The LRC is the XOR of every byte in the range. With len 0 it returns 0. The receiving side
     * can check a frame by XOR-ing all of its bytes, LRC included, and expecting 0.
     */
    private static byte computeLRC(byte[] buffer, int offset, int len) {
        int i;
        byte lrcVal = (byte)0;

        for (i=0; i<len; i++) {
            lrcVal ^= buffer[offset+i];
        }
        return lrcVal;
    }

    /* Begin Public API */

    public boolean t1Wait() throws T1Exception {
        return t1Wait(current_interface_state);
    }

    public boolean t1Abort() throws T1Exception {
        return t1Abort(current_interface_state);
    }

    public boolean t1LastBlockReceived() {
        return current_interface_state.lastBlockFlag;
    }

    Vector<CadServerListener> listeners = new Vector<CadServerListener>();
    
    public void addCadServerListener (CadServerListener listener) {
        listeners.addElement(listener);
    }

    private void notifyPowerDown() {
        // Listeners are notified from a copy, so a listener that adds listeners during the
        // callback does not affect this pass.
        Vector<CadServerListener> v = (Vector<CadServerListener>)listeners.clone();
        for(int i = 0; i < v.size(); i++){
            v.elementAt(i).powerDown(new CadEvent(current_interface_state));
        }
    }

    /*
    Discards the pending I-block data and extracts the Le value from
    any bytes received beyond the expected number.
    */
    public static void discardIncomingGetLe(CadT1Dual cadObj,
                                short[] LEN, short numBytesExpected, short numBytesReceived){

        ServerT1Data std = cadObj.current_interface_state;
        byte[] data = std.nextIBlock.getINFBytes();
        int dataLen = std.nextIBlock.getLEN() - std.nextBlockDataOffset;
        LEN[0] = (short) dataLen;

        if(std.nextIBlock.isLastBlock()){
            std.lastBlockFlag = true;
        }else{
            std.lastBlockFlag = false;
        }

        numBytesReceived += dataLen;
        short diff = (short) (numBytesExpected - numBytesReceived); 
        short leOffset = 0;
        if(diff < 0){
            // data is larger than expected
            if(diff == -1){
                leOffset = (short) (std.nextBlockDataOffset + dataLen - 1);
                LEN[1] = (short) (data[leOffset] & 0xFF);
            }
            // we need only the last two bytes of the data
            else if(dataLen >= 2){
                leOffset = (short) (std.nextBlockDataOffset + dataLen - 2);
                LEN[1] = (short) (data[leOffset] << 8);
                LEN[1] += (short) (data[(short)(leOffset+1)] & 0xFF);
            }
            else{
                // Le is split across blocks: combine with the byte already stored
                leOffset = (short) (std.nextBlockDataOffset + dataLen - 1);
                // With only one byte in this block, the byte saved in LEN[1] by an earlier call is
                // taken as the high byte of Le.
                LEN[1] <<= 8;
                LEN[1] += (short) (data[leOffset] & 0xFF);
            }
        }

        // In every case the pending block is consumed, so the next receive asks the terminal for a
        // new one.
        std.nextIBlock = null;
        std.nextBlockDataOffset = 0;
    }

    /* copies the pending I-block data into bufferINF, as much as fits
     */
    public static void placeDataInBuffer(CadT1Dual cadObj, byte[] bufferINF,
                                        short[] LEN, short offset, short buffSize){
        ServerT1Data std = cadObj.current_interface_state;
        byte[] data = std.nextIBlock.getINFBytes();
        int dataLen = std.nextIBlock.getLEN() - std.nextBlockDataOffset;

        // When the block does not fit, only buffSize-offset bytes are copied and the block stays
        // pending with an advanced offset. The next call continues from there. For example, 20
        // bytes with offset 10 and size 16 copies 6 bytes and leaves 14.
        if(dataLen+offset > buffSize){
            // if not enough space to store it. only partial data.
            int maxSize = buffSize-offset;
            System.arraycopy(data, std.nextBlockDataOffset, bufferINF, offset, maxSize);
            LEN[0] = (short) maxSize;
            std.nextBlockDataOffset += maxSize;
            // The last-block flag is only raised once the final bytes of a last block have been
            // handed out.
            std.lastBlockFlag = false;
        }else{
            System.arraycopy(data, std.nextBlockDataOffset, bufferINF, offset, dataLen);
            LEN[0] = (short) dataLen;
            if(std.nextIBlock.isLastBlock()){
                std.lastBlockFlag = true;
            }else{
                std.lastBlockFlag = false;
            }
            std.nextIBlock = null;
            std.nextBlockDataOffset = 0;
        }
    }

    /* sends back stuff according to what an S block says
     * assumed that the S block is in the blockIncoming
     */
    private short t1ReplySBlock(ServerT1Data std, boolean[] retransmit)
    throws T1Exception, IOException {
        byte sbType = std.blockIncoming.getSBlockType();
        switch(sbType){
        // Only the abort request gets an answer. Resync, IFS and WTX requests from the terminal
        // end the exchange with an exception.
        case (byte)0xC0: // Resync Request
        case (byte)0xC1: // IFS Request
            throw new T1Exception(-125);
        case (byte)0xC2: { // ABORT Request
            boolean result;
            boolean seqBlock;
            boolean retransmitSBlock = true;
            while(retransmitSBlock){
                // send the abort response
                std.blockOutgoing.setSBlock(t1GetNAD(), (byte)0,
                (byte) 0xE2, 0 /*int argument!*/ );
                // exchange it
                result = exchangeBlock(std.blockOutgoing, std.blockIncoming,
                                    false /* switchInterface */);
                // handle the returned answer
                if(result==false){
                    notifyPowerDown ();
                }
                int incomingBlockType = std.blockIncoming.getBlockType();
                if(incomingBlockType==0){ // I block
                    seqBlock = std.blockIncoming.getSequence();
                    // An I-block carrying the already received sequence number is a repeat, and it
                    // is treated as an error here.
                    if(seqBlock == std.numSeqRcv){
                        throw new T1Exception(-126);
                    }else{
                        // got data, store it as the next I block
                        std.numSeqRcv = seqBlock;
                        std.nextIBlock = std.blockIncoming;
                        retransmit[0] = false;
                        retransmitSBlock = false;
                        continue;
                    }
                }else if(incomingBlockType==-128){ // r block
                    seqBlock = std.blockIncoming.getSequence();
                    // An R-block naming a sequence other than the last sent one asks for
                    // retransmission. The outer loop learns of this through retransmit[0].
                    if(seqBlock != std.numSeqTx){
                        // request the CAD to retransmit
                        retransmit[0] = true;
                        // continue looping round
                        continue;
                    }else{
                        // signal a comms failure
                        throw new T1Exception(-124);
                    }
                }else{
                    // any other block, including an S block, is a failure
                    throw new T1Exception(-126);
                }
            }
            // in all cases it is ok if we manage to send it. (except for comms failure)
            return 0;
        }
        case (byte)0xC3: // WTX Request
            throw new T1Exception(-124);
        default:
            throw new T1Exception(-124);
        }
    }

    /* sends out an I block built from buffer and handles the answer;
    a received I block is stored in nextIBlock
    */
    public short t1SndBlockRcvAck( byte[] buffer, int dataOffset, int dataLength, boolean isLastBlock, 
        boolean switchInterface )
    throws T1Exception {
        try{
            boolean result;
            boolean retransmit = true;
            // Each pass rebuilds the I-block with the current numSeq. A resend therefore restores
            // numSeq first, because the code after the exchange toggles it.
            while(retransmit){
                // send next block
                current_interface_state.blockOutgoing.setIBlock(t1GetNAD(), (byte)0, 
                                    current_interface_state.numSeq, isLastBlock, 
                buffer, dataOffset, dataLength );
                T1Block input = new T1Block();
                result = exchangeBlock(
                        current_interface_state.blockOutgoing,
                        input,
                        switchInterface );
                // A fresh T1Block is used for every reply, so a block stored in nextIBlock is
                // never overwritten by the next exchange.
                current_interface_state.blockIncoming = input;
                // handle the returned answer
                if(result==false){
                    notifyPowerDown ();
                }

                // clear protocol state at ANY feed of data
                if(current_interface_state.recvFirstBlock){
                    // power down, power up then we clear state on first block
                    current_interface_state.resetProtocol();
                    current_interface_state.recvFirstBlock = false;
                }else{
                    // in all other cases just change the sequence numbers to what they should be
                    current_interface_state.numSeqTx = current_interface_state.numSeq;
                    current_interface_state.numSeq = !current_interface_state.numSeq;
                }

                int incomingBlockType = current_interface_state.blockIncoming.getBlockType();
                switch(incomingBlockType){
                case -128:{ // Begin R Block received
                    boolean seqBlock = current_interface_state.blockIncoming.getSequence();
                    // For a last block, an R-block with the sent sequence number asks for a
                    // resend. Any other sequence number is an error.
                    if(isLastBlock){
                        if(seqBlock != current_interface_state.numSeqTx){
                            throw new T1Exception(-126);
                        }else{
                            // resend the last block
                            current_interface_state.numSeq = !current_interface_state.numSeq;
                            retransmit = true;
                            continue;
                        }
                    }else{ // TX and one more block remaining
                        // For a chained block, an R-block naming the other sequence number
                        // acknowledges this block and lets the caller send the next one.
                        if(seqBlock != current_interface_state.numSeqTx){ // acknowledged, get the next block
                            retransmit = false;
                            // fall out of the loop
                            continue;
                        }else{
                            // resend this block
                            current_interface_state.numSeq = !current_interface_state.numSeq;
                            retransmit= true;
                        }
                    }
                    continue;
                }// end if R block received
                case -64:{ // Begin S Block received
                    boolean bRetransmit[] = new boolean[1];
                    bRetransmit[0] = retransmit;
                    short sresult = t1ReplySBlock(current_interface_state, bRetransmit);
                    retransmit = bRetransmit[0];
                    if(sresult!=0) return sresult;
                    else continue;
                }// end if S block received
                case 0:{ // Begin I Block received
                    // An I-block is only a valid answer to the last block of a chain. A new
                    // sequence number carries the response, and a repeated one causes the last
                    // block to be sent again.
                    if(isLastBlock){
                        boolean seqBlock = current_interface_state.blockIncoming.getSequence();
                        if(seqBlock != current_interface_state.numSeqRcv){
                            // this is the response data block. we got it. 
                            // store and complete receive.
                            current_interface_state.numSeqRcv = seqBlock; // save received block sequence number
                            current_interface_state.nextIBlock = current_interface_state.blockIncoming;
                            retransmit = false;
                            current_interface_state.lastBlockFlag = false;
                            continue;
                        }else{
                            // we got a duplicate block
                            current_interface_state.numSeq = !current_interface_state.numSeq; // invert our numseq
                            // retransmission continues
                            retransmit = true;
                        }
                    }else{
                        throw new T1Exception(-124); // unexpected before the last block
                    }
                    continue;
                }// end if I block received
                }// end switch
                // unknown block type
                throw new T1Exception(-126);
            }

            return 0;
        }catch(IOException ie){
            throw new T1Exception(-126);
        }// end try
    }

    /* states:
     * - first time - do first receive and store into nextIBlock
     * - from the second time - request the next block with an R block
     */
    public short t1RcvBlock(byte[] bufferINF, short[] LEN, short offset, short buffSize)
    throws T1Exception {
        try{
            // a block is already pending
            if(current_interface_state.nextIBlock != null)
                return 0;
            boolean retransmit = true;
            while(retransmit){
                // The first block after power-up is simply read. Later blocks are requested with
                // an R-block that names the next expected sequence number.
                if(current_interface_state.recvFirstBlock){
                    T1Block input = new T1Block();
                    boolean result = receiveBlock(input, false);
                    current_interface_state.blockIncoming = input;
                    if(result==false){
                        notifyPowerDown ();
                    }
                    int inBlockType = current_interface_state.blockIncoming.getBlockType();

                    switch(inBlockType){
                    case 0: { // I block
                        boolean seqBlock= current_interface_state.blockIncoming.getSequence();
                        // This is always true here because of the enclosing check. The reset
                        // therefore happens before the sequence comparison.
                        if(current_interface_state.recvFirstBlock){
                            // powerup, powerdown.set to defaults.
                            current_interface_state.resetProtocol();
                            current_interface_state.recvFirstBlock = false;
                        }
                        if(seqBlock != current_interface_state.numSeqRcv){
                            current_interface_state.numSeqRcv = seqBlock;
                            // store next IBlock
                            current_interface_state.nextIBlock = current_interface_state.blockIncoming;
                            current_interface_state.nextBlockDataOffset = 0;
                            //has data - begin to process it - falls out of loop
                            retransmit = false;
                            continue;
                        }else{ // ask for the next block once more
                            retransmit = true;
                            continue;
                        }
                    }// end if I block received
                    case -64: {
                        throw new T1Exception(-126); // unexpected S block
                    }// end if s block received
                    case -128: {
                        throw new T1Exception(-126); // unexpected R block
                    }// end if r block received
                    }//end switch
                    throw new T1Exception(-126);
                }else{
                    // request the next block
                    current_interface_state.blockOutgoing.setRBlock(t1GetNAD(), (byte)0, 
                        !current_interface_state.numSeqRcv);
                    boolean result = exchangeBlock(current_interface_state.blockOutgoing, 
                        current_interface_state.blockIncoming, false);
                    if(result==false){
                        notifyPowerDown ();
                    }
                    // handle the returned answer
                    int inBlockType = current_interface_state.blockIncoming.getBlockType();

                    switch(inBlockType){
                    case 0:{
                        // handle i block received
                        boolean seqBlock = current_interface_state.blockIncoming.getSequence();
                        if(seqBlock != current_interface_state.numSeqRcv){
                            current_interface_state.numSeqRcv = seqBlock;
                            // store next IBlock
                            current_interface_state.nextIBlock = current_interface_state.blockIncoming;
                            current_interface_state.nextBlockDataOffset = 0;
                            retransmit = false;
                            // fall out of the loop - go ahead and take the data!
                            continue;
                        }else{ // ask for the next block once more
                            retransmit = true;
                            continue;
                        }
                    }// end if i block received
                    case -64:{
                        // handle the S block received
                        boolean bRetransmit[] = new boolean[1];
                        bRetransmit[0] = retransmit;
                        short sresult = t1ReplySBlock(current_interface_state, bRetransmit);
                        retransmit = bRetransmit[0];
                        if(sresult!=0) return sresult;
                        else continue;
                    }// end if S block received
                    // An R-block sent in reply to this request causes the request to be sent
                    // again.
                    case -128:{
                        // ask for the block once more
                        retransmit = true;
                        continue;
                    }// end if r block received
                    }// end switch received block
                }
                throw new T1Exception(-126);
            }// end while
            return 0;
        }catch(IOException ei){
            throw new T1Exception(-126);
        }
    }

    /* sends an abort request and waits for the abort response;
     * on success the pending receive state is cleared
     */
    private boolean t1Abort(ServerT1Data std)
        throws T1Exception{
        try{
            boolean result;
            boolean retransmit = true;
            while(retransmit){
                // send the abort request
                current_interface_state.blockOutgoing.setSBlock(
                                t1GetNAD(), (byte)0, (byte)0xC2, 0 /*int argument*/ );
                // receive the response
                result = exchangeBlock(current_interface_state.blockOutgoing, 
                    current_interface_state.blockIncoming,
                    false /* switchInterface */);
                // handle the returned answer
                if(result==false){
                    notifyPowerDown ();
                }
                int incomingBlockType = current_interface_state.blockIncoming.getBlockType();
                if(incomingBlockType==-128){ // r block
                    boolean seqBlock = current_interface_state.blockIncoming.getSequence();
                    // An R-block that repeats the last sent sequence number is rejected. Any other
                    // number causes the abort request to be sent again.
                    if(seqBlock == current_interface_state.numSeqTx){
                        throw new T1Exception(-126);
                    }else{
                        // send the request again
                        retransmit = true;
                        continue;
                    }
                }else 
                if(incomingBlockType==-64){ // s block
                    byte sbType = current_interface_state.blockIncoming.getSBlockType();
                    // On an abort response all pending receive data is dropped, so the next
                    // receive starts fresh.
                    if(sbType==(byte)0xE2){ // abort response received
                        std.lastBlockFlag = false;
                        std.nextIBlock = null;
                        std.nextBlockDataOffset = 0;
                        return true;
                    }else{
                        // error, received a non-abort block? 
                        throw new T1Exception(-126);
                    }
                }else if(incomingBlockType==0){ // I block
                    // an I block is not a valid answer to abort
                    throw new T1Exception(-126);
                }else{
                    throw new T1Exception(-126);
                }
            }
            return false;
        }catch(IOException ie){
            throw new T1Exception(-126);
        }// end try
    }

    /* sends a waiting time extension request and waits for its response
     * reset is not handled here.
     */
    private boolean t1Wait(ServerT1Data std)
    throws T1Exception{
        try{
            boolean result;int incomingBlockType;
            boolean retransmit = true;
            while(retransmit){
                // send the wait request
                std.blockOutgoing.setSBlock(
                                t1GetNAD(), (byte)0, (byte)0xC3, 0 /*int argument*/ );
                // exchange it
                result = exchangeBlock(std.blockOutgoing, std.blockIncoming,
                        false /* switchInterface */);
                // handle the returned answer
                if(result==false){
                    notifyPowerDown ();
                }
                incomingBlockType = std.blockIncoming.getBlockType();
                if(incomingBlockType==-128){ // r block
                    boolean seqBlock = std.blockIncoming.getSequence();
                    // The rules for R-blocks follow t1Abort. Only a WTX response ends the exchange
                    // successfully.
                    if(seqBlock == std.numSeqTx){
                        throw new T1Exception(-126);
                    }else{
                        // send the request again
                        retransmit = true;
                        continue;
                    }
                }else 
                if(incomingBlockType==-64){ // s block
                    byte sbType = std.blockIncoming.getSBlockType();
                    if(sbType==(byte)0xE3){ // wait response received
                        return true;
                    }else{
                        // error, received a non-wait block? 
                        throw new T1Exception(-126);
                    }
                }else if(incomingBlockType==0){ // I block
                    // an I block is not a valid answer to wait
                    throw new T1Exception(-126);
                }else{          
                    throw new T1Exception(-126);
                }
            }
            return false;
        }catch(IOException ie){
            throw new T1Exception(-126);
        }// end try
    }

    /////////////////////////////////////////////////////////////////////////////
    // SERVER SIDE PROTOCOL OVER!!

    /************************************************************
    TERMINAL CONSTANTS LIST
    0x00/NAD, 0x20/IFSC, 0x20/IFSD
    ************************************************************/

    public static byte t1GetNAD() {
        return 0;       // CAD cannot asign addresses
    }

    /* the INF field size is 32 */
    public short t1GetIFSC() {
        return MAX_IFS_SIZE;
    }

    public short t1GetIFSD() {
        return MAX_IFS_SIZE;
    }

    /**
     * The protocol state is reset before the ATR is sent. On the contactless interface, a power-up
     * that follows a power-down is reported as a reset, and an unread reset is not downgraded to a
     * plain power-up.
     */
    private void powerUpAndSendATR() throws T1Exception, IOException {
        current_interface_state.resetProtocol();

        if (getActiveInterface() == INTERFACE_CONTACTLESS) {
            sendATR(contactless_atr);
            if (secondaryInterfaceEvent == T1_EVENT_POWERDOWN) {
                secondaryInterfaceEvent = T1_EVENT_POWERRESET;
            } else if (secondaryInterfaceEvent != T1_EVENT_POWERRESET) {
                secondaryInterfaceEvent = T1_EVENT_POWERUP;
            }
        } else {
            sendATR(contacted_atr);
        }
    }

    /**
     * Listeners are only told of a contacted power-down. A contactless power-down is reported only
     * through the secondary event.
     */
    private void powerDown () {
        current_interface_state.resetProtocol();

        if (getActiveInterface() == INTERFACE_CONTACTED) {
            notifyPowerDown ();
        } else {
            secondaryInterfaceEvent = T1_EVENT_POWERDOWN;
        }
    }
}
