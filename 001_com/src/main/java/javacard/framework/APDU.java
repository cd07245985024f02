package javacard.framework;

import com.sun.javacard.impl.NativeMethods;

/**
 * The command being processed and its answer, over T=0. The header is in the buffer when process
 * is called; the command data is fetched with setIncomingAndReceive, and answer data is sent with
 * setOutgoing, setOutgoingLength and sendBytes. After a command that carried data, T=0 sends the
 * answer as 61xx and the client's GET RESPONSE fetches it.
 */
public final class APDU
{
   private static final byte STATE_INITIAL = 0;
   private static final byte STATE_INCOMING = 1;
   private static final byte STATE_OUTGOING = 2;
   private static final byte STATE_OUTGOING_LENGTH_KNOWN = 3;
   private static final byte STATE_SENDING = 4;

   /** t0SndData mode: the procedure byte is the INS. */
   private static final byte ACK_INS = 1;

   private final byte[] buffer;
   private byte state;
   /** P3 of the command as received. */
   private short p3;
   /** True once command data was received (P3 was Lc, so Le is unknown). */
   private boolean dataIn;
   /** Bytes the dispatcher already received, handed to the applet's next setIncomingAndReceive; -1 if none. */
   private short undone;
   private short le;
   /** Bytes still to send of the outgoing length. */
   private short toSend;

   APDU(byte[] buffer) {
      this.buffer = buffer;
   }

   /** Readies the APDU for a command just received into the buffer. */
   void reset() {
      state = STATE_INITIAL;
      p3 = (short)(buffer[ISO7816.OFFSET_LC] & 0xFF);
      dataIn = false;
      undone = -1;
   }

   /** Makes the received command data available again to the next setIncomingAndReceive. */
   void undoReceive(short received) {
      state = STATE_INITIAL;
      undone = received;
   }

   public byte[] getBuffer() {
      return buffer;
   }

   /** Receives the command data at OFFSET_CDATA and returns its length. */
   public short setIncomingAndReceive() throws APDUException {
      if (state != STATE_INITIAL) {
         APDUException.throwIt(APDUException.ILLEGAL_USE);
      }
      state = STATE_INCOMING;
      if (undone >= 0) {
         short received = undone;
         undone = -1;
         return received;
      }
      return receiveBytes(ISO7816.OFFSET_CDATA);
   }

   /** Receives more of the command data at bOff and returns how many bytes came. */
   public short receiveBytes(short bOff) throws APDUException {
      if (state != STATE_INCOMING) {
         APDUException.throwIt(APDUException.ILLEGAL_USE);
      }
      if (p3 == 0) {
         return 0;
      }
      short received = NativeMethods.t0RcvData(bOff);
      if (received < 0) {
         APDUException.throwIt(APDUException.IO_ERROR);
      }
      dataIn = true;
      return received;
   }

   /** Starts the answer and returns the length the client expects (256 when T=0 leaves it unknown). */
   public short setOutgoing() throws APDUException {
      if (state >= STATE_OUTGOING) {
         APDUException.throwIt(APDUException.ILLEGAL_USE);
      }
      state = STATE_OUTGOING;
      le = (dataIn || p3 == 0) ? 256 : p3;
      return le;
   }

   /** Sets the number of bytes the answer will have. */
   public void setOutgoingLength(short len) throws APDUException {
      if (state != STATE_OUTGOING) {
         APDUException.throwIt(APDUException.ILLEGAL_USE);
      }
      if (len < 0 || len > le) {
         APDUException.throwIt(APDUException.BAD_LENGTH);
      }
      state = STATE_OUTGOING_LENGTH_KNOWN;
      toSend = len;
   }

   /** Sends len bytes of the buffer from bOff as the whole answer. */
   public void setOutgoingAndSend(short bOff, short len) throws APDUException {
      setOutgoing();
      setOutgoingLength(len);
      sendBytes(bOff, len);
   }

   /** Sends len bytes of the buffer from bOff. */
   public void sendBytes(short bOff, short len) throws APDUException {
      if (state != STATE_OUTGOING_LENGTH_KNOWN && state != STATE_SENDING) {
         APDUException.throwIt(APDUException.ILLEGAL_USE);
      }
      if (len < 0 || len > toSend) {
         APDUException.throwIt(APDUException.BAD_LENGTH);
      }
      if (state == STATE_OUTGOING_LENGTH_KNOWN && dataIn) {
         // The command was an incoming one, so the client learns of the answer from 61xx and
         // fetches it with GET RESPONSE.
         NativeMethods.t0SetStatus((short)(ISO7816.SW_BYTES_REMAINING_00 | (toSend & 0xFF)));
         if (NativeMethods.t0SndGetResponse() < 0) {
            APDUException.throwIt(APDUException.NO_T0_GETRESPONSE);
         }
      }
      state = STATE_SENDING;
      if (NativeMethods.t0SndData(buffer, bOff, len, ACK_INS) != 0) {
         APDUException.throwIt(APDUException.IO_ERROR);
      }
      toSend -= len;
   }
}
