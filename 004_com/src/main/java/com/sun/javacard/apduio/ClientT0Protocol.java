package com.sun.javacard.apduio;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements the client-side of the T=0 communication protocol
 * with the simulator. It uses a <code>{@link CadT0Client}</code> to
 * talk to the simulator. An application should normally construct
 * a <code>ClientT0Protocol</code> object, passing the
 * <code>CadT0Client</code>, call {@link #exchangeApdu}
 * with appropriate {@link Apdu} objects and refer to the results in 
 * the same <code>Apdu</code>.
 * <p>
 * Extended length APDUs are sent to the card wrapped in ENVELOPE commands.
 * <p>
 * @see CadClientInterface
 * @see CadT0Client
 * @see Apdu
 */
public class ClientT0Protocol extends ClientProtocol {
    private Apdu getResponseApdu;
    private static final int MAX_APDU_SIZE = 224;
    private static final int maxOutputExt = 32767;
    private static final int maxOutput = 256;
    private static final byte ENVELOPE_INS = (byte) 0xC2;

    private byte[] dataOut = new byte[maxOutputExt];
    protected boolean auto61xx;

    /**
     * construct the T=0 client protocol class associated with the
     * provided <code>CadT0Client</code>.
     */
    public ClientT0Protocol(CadT0Client cad) {
	this.cad = cad;
	getResponseApdu = new Apdu();
	auto61xx = true;
    }

    /**
     * If auto61xx is not set, <code>exchangeApdu</code> returns
     * directly after an applet's response starts with 0x61.
     * <p>
     * @param auto61xx
     *
     */
    public void setAuto61xx(boolean auto61xx) {
	this.auto61xx = auto61xx;
    }

    public boolean getAuto61xx() {
	return auto61xx;
    }

    /**
     * The <code>ClientT0Protocol</code> implementation
     *
     * exchangeApdu() transmits the
     * header, input data, expected length of the response and receives
     * the response APDU. Note that all these
     * elements are visible to the application in their natural forms.
     * The <code>ClientT0Protocol</code>
     * implementation transforms them into pure I/O data APDUs sequences
     * based on the expected T=0 protocol.
     * <p>
     * The Lc, expected response-length and resulting SW1SW2 values are
     * represented within the Apdu appropriately.
     * <p>
     * If the transport reports an error status for some step of the
     * exchange, a <code>TLP224Exception</code> is thrown.
     */
    public void exchangeApdu(Apdu apdu)
	throws IOException, TLP224Exception
    {
	int[] lengths = new int[2];
	CadT0Client cad = (CadT0Client)(this.cad);
	int status;
	int toRead, last7f;
	byte channelInfo = apdu.getChannelInfo();


	// Each case matches a value from Apdu.getCase(). Cases 1 to 4 use short framing, 5 uses an
	// extended Le, and 6 and 7 send extended data inside ENVELOPE commands. Any other value is
	// rejected by the default branch.
	switch(apdu.getCase()) {
	case 1:
	case 2:
	    apdu.dataOut = new byte[maxOutputExt];
	    lengths[0] = apdu.Le;
	    // lengths[0] carries the requested length into isoOut, and lengths[1] returns the number
	    // of bytes actually received.
	    status = cad.isoOut(apdu.command, apdu.dataOut, lengths, apdu.sw1sw2);
	    // Statuses 231 and 229 are accepted like 0. Any other status aborts the exchange.
	    if (status != 0
		&& status != 231
		&& status != 229) {
		throw new TLP224Exception(status);
	    }
	    apdu.Le = lengths[1];

	    // A SW1 of 0x61 means more data is waiting, with SW2 giving the count. Retrieval stops
	    // once the total would pass maxOutput. For example, with 200 bytes held and SW2 0x40, 200
	    // + 64 = 264 > 256, so the 61xx status is left in sw1sw2 for the caller.
	    while (auto61xx
		   && apdu.sw1sw2[0] == 0x61
		   && (apdu.Le + (apdu.sw1sw2[1] & 0xff)) <= maxOutput)
	    {
		getResponseApdu.command[0] = apdu.makeISOInterIndustryCLA(channelInfo);
		getResponseApdu.command[1] = (byte)0xc0;
		getResponseApdu.command[2] = 0;
		getResponseApdu.command[3] = 0;
		// SW2 is sent back unchanged as the Le of GET RESPONSE (INS 0xC0).
		getResponseApdu.command[4] = apdu.sw1sw2[1];
		toRead = apdu.sw1sw2[1] & 0xFF;
		// An Le byte of 0 stands for 256 bytes.
		if (toRead == 0) toRead = 256;
		lengths[0] = toRead;
		// The dataOut field is a scratch buffer shared by every GET RESPONSE. Each chunk is
		// appended to apdu.dataOut at the running Le offset.
		status = cad.isoOut(getResponseApdu.command, dataOut, lengths, apdu.sw1sw2);
		if (status != 0
		    && status != 231
		    && status != 229) {
		    throw new TLP224Exception(status);
		}
		// Stops on an empty reply so the loop cannot repeat forever on a card that keeps answering
		// 61xx with no data.
		if (lengths[1] == 0) {
		    break;
		}
		System.arraycopy(dataOut, 0, apdu.dataOut, apdu.Le, lengths[1]);
		apdu.Le += lengths[1];
	    }
	    break;
	case 3:
	    status = cad.isoIn(apdu.command, apdu.dataIn, apdu.Lc, apdu.sw1sw2);
	    if (status != 0
		&& status != 231
		&& status != 229) {
		throw new TLP224Exception(status);
	    }
	    break;
	case 4:
	    status = cad.isoIn(apdu.command, apdu.dataIn, apdu.Lc, apdu.sw1sw2);
	    if (status != 0
		&& status != 231
		&& status != 229) {
		throw new TLP224Exception(status);
	    }

	    // isoIn returns no response data, so accumulation starts from zero and only GET RESPONSE
	    // fills dataOut.
	    apdu.dataOut = new byte[maxOutputExt];
	    apdu.Le = 0;

	    while (auto61xx
		   && apdu.sw1sw2[0] == 0x61
		   && (apdu.Le + (apdu.sw1sw2[1] & 0xff)) <= maxOutput)
	    {
		getResponseApdu.command[0] = apdu.makeISOInterIndustryCLA(channelInfo);
		getResponseApdu.command[1] = (byte)0xc0;
		getResponseApdu.command[2] = 0;
		getResponseApdu.command[3] = 0;
		getResponseApdu.command[4] = apdu.sw1sw2[1];
		toRead = apdu.sw1sw2[1] & 0xFF;
		if (toRead == 0) toRead = 256;
		lengths[0] = toRead;
		status = cad.isoOut(getResponseApdu.command, dataOut, lengths, apdu.sw1sw2);
		if (status != 0
		    && status != 231
		    && status != 229) {
		    throw new TLP224Exception(status);
		}
		if (lengths[1] == 0) {
		    break;
		}
		System.arraycopy(dataOut, 0, apdu.dataOut, apdu.Le, lengths[1]);
		apdu.Le += lengths[1];
	    }
	    break;

	case 5:
	    // Le must fit the maxOutputExt-byte buffer allocated below.
	    if ((apdu.Le > maxOutputExt) || (apdu.Le < 0)) {
		throw new IllegalArgumentException();
	    }
	    apdu.dataOut = new byte[maxOutputExt];
	    lengths[0] = 0;
	    status = cad.isoOut(apdu.command, apdu.dataOut, lengths, apdu.sw1sw2);
	    if (status != 0
		    && status != 231
		    && status != 229) {
		throw new TLP224Exception(status);
	    }
	    apdu.Le = lengths[1];

	    // Same chaining as the short cases, but capped at maxOutputExt instead of maxOutput.
	    while (auto61xx
		    && apdu.sw1sw2[0] == 0x61
		    && (apdu.Le + (apdu.sw1sw2[1] & 0xff)) <= maxOutputExt) {
		getResponseApdu.command[0] = apdu.makeISOInterIndustryCLA(channelInfo);
		getResponseApdu.command[1] = ((byte) 0xc0);
		getResponseApdu.command[2] = 0;
		getResponseApdu.command[3] = 0;
		getResponseApdu.command[4] = apdu.sw1sw2[1];
		toRead = apdu.sw1sw2[1] & 0xFF;
		if (toRead == 0) toRead = 256;
		lengths[0] = toRead;
		status = cad.isoOut(getResponseApdu.command, dataOut, lengths, apdu.sw1sw2);
		if (status != 0
			&& status != 231
			&& status != 229) {
		    throw new TLP224Exception(status);
		}
		if (lengths[1] == 0) {
		    break;
		}
		System.arraycopy(dataOut, 0, apdu.dataOut, apdu.Le, lengths[1]);
		apdu.Le += lengths[1];
	    }
	    break;

	case 6:
	    Enumeration q = envelopeAPDU(apdu).elements();
	    Apdu inapdu;
	    last7f = 0;
	    // Sends the envelopes in order. Only the final one's status becomes the APDU's status,
	    // unless an earlier envelope answers with something other than 9000. In that case its
	    // status is reported and the rest are not sent.
	    while (q.hasMoreElements()) {
		inapdu = (Apdu)(q.nextElement());
		if (q.hasMoreElements()) last7f = 0; else last7f = 1;
		status = cad.isoIn(inapdu.command, inapdu.dataIn, inapdu.Lc, inapdu.sw1sw2);
		if (status != 0
		    && status != 231
		    && status != 229) {
		    throw new TLP224Exception(status);
		}

		if (last7f != 0) {
		    apdu.sw1sw2[0] = inapdu.sw1sw2[0];
		    apdu.sw1sw2[1] = inapdu.sw1sw2[1];
		} else if (inapdu.sw1sw2[0] != (byte) 0x90 || inapdu.sw1sw2[1] != 0x00) {
		    apdu.sw1sw2[0] = inapdu.sw1sw2[0];
		    apdu.sw1sw2[1] = inapdu.sw1sw2[1];
		    break;
		}
	    }
	    break;

	case 7:
	    if ((apdu.Le > maxOutputExt) || (apdu.Lc > maxOutputExt)
		    || (apdu.Le < 0) || (apdu.Lc < 0)) {
		throw new IllegalArgumentException();
	    }
	    apdu.dataOut = new byte[maxOutputExt];
	    q = envelopeAPDU(apdu).elements();
	    last7f = 0;
	    while (q.hasMoreElements()) {
		inapdu = (Apdu)(q.nextElement());
		if (q.hasMoreElements()) last7f = 0; else last7f = 1;
		status = cad.isoIn(inapdu.command, inapdu.dataIn, inapdu.Lc, inapdu.sw1sw2);
		if (status != 0
			&& status != 231
			&& status != 229) {
		    throw new TLP224Exception(status);
		}

		if (last7f != 0) {
		    apdu.sw1sw2[0] = inapdu.sw1sw2[0];
		    apdu.sw1sw2[1] = inapdu.sw1sw2[1];
		} else if (inapdu.sw1sw2[0] != (byte) 0x90	|| inapdu.sw1sw2[1] != 0x00) {
		    apdu.sw1sw2[0] = inapdu.sw1sw2[0];
		    apdu.sw1sw2[1] = inapdu.sw1sw2[1];
		    break;
		}
	    }

	    // isoIn never writes lengths in this case, so lengths[1] is still 0 and response
	    // accumulation starts empty.
	    apdu.Le = lengths[1];
	    // The response is collected only through GET RESPONSE chaining after the last envelope.
	    while (auto61xx
		    && apdu.sw1sw2[0] == 0x61
		    && ((apdu.Le + (apdu.sw1sw2[1] & 0xff)) <= maxOutputExt)) {
		getResponseApdu.command[0] = apdu.makeISOInterIndustryCLA(channelInfo);
		getResponseApdu.command[1] = ((byte) 0xc0);
		getResponseApdu.command[2] = 0;
		getResponseApdu.command[3] = 0;
		getResponseApdu.command[4] = apdu.sw1sw2[1];
		toRead = apdu.sw1sw2[1] & 0xff;
		if (toRead == 0)
		    toRead = 256;
		lengths[0] = toRead;
		status = cad.isoOut(getResponseApdu.command, dataOut, lengths, apdu.sw1sw2);
		if (status != 0
			&& status != 231
			&& status != 229) {
		    throw new TLP224Exception(status);
		}

		if (lengths[1] == 0) {
		    break;
		}
		System.arraycopy(dataOut, 0, apdu.dataOut, apdu.Le, lengths[1]);
		apdu.Le += lengths[1];
	    }
	    break;

	default:
	    // An unknown case is reported as a protocol exception rather than sent.
	    throw new TLP224Exception(0x17);
	}
    }

    /**
     * Splits an extended APDU into a sequence of ENVELOPE commands carrying
     * the header, extended Lc, data and extended Le.
     */
    private Vector<Apdu> envelopeAPDU(Apdu apdu) {

	// The envelope payload is a 7-byte header (CLA INS P1 P2, 0, Lc high, Lc low), followed by the
	// Lc data bytes and a 2-byte Le.
	byte channelInfo = apdu.getChannelInfo();
	final int hdrLen = 7;
	Vector<Apdu> elist = new Vector<Apdu>();

	// For example, Lc = 500 gives 7 + 2 + 500 = 509 bytes. These go out as envelopes of 219, 219
	// and 71 bytes.
	int totalDataLength = hdrLen + 2 + apdu.Lc;
	// This is the largest payload per ENVELOPE, so its length fits in the single P3 byte.
	int length = 219;
	int nPackets = (totalDataLength / length);

	if (nPackets * (length + 5) < totalDataLength) nPackets += 1;

	int curLength;
	int totalToSend = totalDataLength;

	int inHeader = 1;
	int nx;

	while (totalToSend > 0) {
	    if (totalToSend > length) {
	        curLength = length;
	        nx = 0;
	    } else {
	        curLength = totalToSend;
	        nx = 1;
	    }

	    Apdu papdu = new Apdu();
	    papdu.command[0] = apdu.makeISOInterIndustryCLA(channelInfo);
	    papdu.command[1] = ENVELOPE_INS;
	    papdu.command[2] = (byte) 0x00;
	    papdu.command[3] = (byte) 0x00;
	    papdu.command[4] = (byte) curLength;
	    papdu.Lc = curLength;
	    papdu.Le = 0;
	    papdu.dataIn = new byte[curLength];


	    int xp = 0;

	    // Only the first envelope carries the command header and the extended Lc.
	    if (inHeader == 1) {
	        inHeader = 0;
	        for (xp = 0; xp < 4; xp++) {
		        papdu.dataIn[xp] = apdu.command[xp];
	        }
	        papdu.dataIn[4] = 0;
	        papdu.dataIn[5] = (byte) ((apdu.Lc >> 8) & 0xff);
	        papdu.dataIn[6] = (byte) (apdu.Lc & 0xff);

	        xp = 7;
	        totalToSend -= xp;
	    }

	    // xx is the offset into apdu.dataIn of the next data byte, derived from how much of the
	    // payload is still unsent.
	    int xx = Math.min(totalDataLength - 7 - totalToSend, apdu.Lc);
	    int xe;

	    // The last envelope reserves 2 bytes for the trailing Le.
	    if (nx == 1) xe = curLength - 2 - xp;
	    else xe = curLength - xp;
	    if (xe < 0) xe = 0;

	    // The copy is clipped to the data that remains, so the rest of the envelope is left for
	    // the Le bytes.
	    if ((apdu.Lc - xx) < xe) xe = apdu.Lc - xx;
	    System.arraycopy(apdu.dataIn, xx, papdu.dataIn, xp, xe);

	    xp += xe;
	    xx += xe;
	    totalToSend -= xe;
	    // If Le straddles an envelope boundary, its high byte closes one envelope and its low byte
	    // ends the next. Otherwise both bytes go in the last envelope.
	    if (xp != 219) {
		if (totalToSend == 1 && nx == 1) {
		    papdu.dataIn[xp++] = (byte) (apdu.Le & 0xff);
		    totalToSend -= 1;
		} else if (totalToSend == 2 && nx == 0) {
		    papdu.dataIn[xp++] = (byte) ((apdu.Le >> 8) & 0xff);
		    totalToSend -= 1;
		} else {
		    if (nx == 1) {
		        papdu.dataIn[xp++] = (byte) ((apdu.Le >> 8) & 0xff);
		        papdu.dataIn[xp++] = (byte) (apdu.Le & 0xff);
		        totalToSend -= 2;
		    }
		}
	    }
	    elist.add(papdu);
	}
	return elist;
    }
}
