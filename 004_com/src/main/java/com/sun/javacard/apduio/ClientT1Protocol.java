/*
 * Sends one command APDU to a card as a chain of blocks and builds the card's reply back into the
 * same Apdu. exchangeApdu gets the command split into pieces no longer than sizeIFSC from
 * prepareT1IBlocks and sends each piece as an I-block through CadT1Client.exchangeBlock. It moves
 * to the next piece only after the card accepts the current one. Once the last piece is accepted,
 * it asks for further card I-blocks with R-blocks until one is marked last, then joins their data.
 * The sequence bits live in fields, so they carry over between calls on one instance, and
 * blockToCard and blockFromCard are reused for every exchange.
 */
package com.sun.javacard.apduio;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class ClientT1Protocol extends ClientProtocol {

	/**
	 * numSeq is the bit for the next I-block sent and numSeqTx the bit of the block just sent.
	 * numSeqRcv is the bit of the last card I-block accepted; a card block is accepted only when
	 * its bit is the opposite, so with the starting value true the first card block must carry
	 * false.
	 */
	protected boolean numSeq = false, numSeqTx = true, numSeqRcv = true;
	protected T1Block blockToCard;
	protected T1Block blockFromCard;
	
	/**
	 * Read once from the reader at construction; it is the largest number of command bytes placed
	 * in one I-block.
	 */
	private int sizeIFSC;
	
	public ClientT1Protocol (CadT1Client cad) {
		
		this.cad = cad;
		
		sizeIFSC = cad.getMaxIFSSize();
		blockToCard = new T1Block ();
		blockFromCard = new T1Block ();
	}
	
	@Override
	public void exchangeApdu (Apdu apdu) throws IOException, T1Exception {
			
		CadT1Client cadT1;
		cadT1 = (CadT1Client) cad;
		
		boolean result;
		boolean success = false;
		boolean abortRecv = false;

			
		// Ends when the last piece is accepted or when an abort has been answered; abortRecv also
		// stops the piece loop early.
		while (!success) {
			Vector<byte[]> inBytes = prepareT1IBlocks (apdu, sizeIFSC);
			// transmission loop for send data
			Enumeration<byte[]> eIBlocks = inBytes.elements();
			while ((eIBlocks.hasMoreElements()) && (!abortRecv)) {
				boolean lastBlock;
				byte[] inData = eIBlocks.nextElement();
				// Worked out before sending, so every piece but the final one goes out marked as
				// chained.
				lastBlock = !eIBlocks.hasMoreElements();
				blockToCard.setIBlock ((byte)0, (byte)0, numSeq, lastBlock, inData, inData.length);
				boolean retransmit = true;
				while (retransmit) {
					result = cadT1.exchangeBlock (blockToCard, blockFromCard);
					if (!result) {
						// communication error
						throw new T1Exception (-126);
					}
					// numSeqTx keeps the bit of the block just sent; numSeq is toggled only once the
					// block has been accepted, so a resent block goes out with the same bit.
					numSeqTx = numSeq;
					int fromCardBlockType = blockFromCard.getBlockType();
					switch (fromCardBlockType) {
					case -128: {
						// R-block: acknowledges the sent block or asks for it again
						boolean seqBlock = blockFromCard.getSequence ();
						// Example: a piece sent with bit false is accepted by an R-block carrying
						// true. An R-block carrying false asks for the same piece again.
						if (seqBlock == !numSeqTx) {
							retransmit = false;
						} else {
							// Rebuilt with the same bit while retransmit stays true, so the
							// same data goes out again.
							blockToCard.setIBlock ((byte)0, (byte)0, numSeq, lastBlock, inData, inData.length);
						}
						break;
					}
					case -64: {
						// Check the S-block type
						byte sbType = blockFromCard.getSBlockType();
						switch (sbType) {
						case -64:
						case -63:
							throw new T1Exception (-125);
						case -62:
							// Send abort response until the card answers with the expected I-block
							boolean retransmitAbort = true;
							// Repeats the abort response until the card sends an I-block with the
							// expected bit. That block then stays in blockFromCard and is read as
							// the start of the reply after both loops end.
							while (retransmitAbort) {
								blockToCard.setSBlock((byte)0, (byte)0, -30, 0);
								result = cadT1.exchangeBlock (blockToCard, blockFromCard);
								if (!result) {
									throw new T1Exception (-126);
								}
								fromCardBlockType = blockFromCard.getBlockType ();
								if (fromCardBlockType != 0) {
									// communication error
									throw new T1Exception (-126);
								}
								boolean seqBlock = blockFromCard.getSequence ();
								if (seqBlock == !numSeqRcv) {
									numSeqRcv = seqBlock;
									retransmitAbort = false;
								}
							}
							abortRecv = true;
							retransmit = false;
							success = true;
							break;
						case -61:
							// answer the request with the value it carries
							blockToCard.setSBlock ((byte)0, (byte)0, -29, blockFromCard.getIntINF ());
							break;
						default:
							// Unknown or unexpected S-block
							throw new T1Exception (-124);
						}
						break;
					}
					case 0: {
						// I-block from the card is only expected after the last block was sent
						if (!lastBlock) {
							throw new T1Exception (-126);
						}
						boolean seqBlock = blockFromCard.getSequence ();
						// An accepted card I-block ends the send phase, and its data becomes the
						// first part of the reply. With the wrong bit, the piece is sent again.
						if (seqBlock == !numSeqRcv) {
							numSeqRcv = seqBlock;
							retransmit = false;
						} else {
							blockToCard.setIBlock ((byte)0, (byte)0, numSeq, lastBlock, inData, inData.length);
						}
						break;
					}
					default:
						// Unknown or unexpected block
						throw new T1Exception (-124);
					}
				}
				// Flipped once per accepted piece. Three pieces go out with false, true, false,
				// and the next call then starts with true.
				numSeq = !numSeq;
				if (lastBlock) success = true;
				
			}
		}
		
		// now prepare for receive data from card
        // Transfer data into apdu
        int outLength = 0;
        Vector<byte[]> outBytes = new Vector<byte[]>();
        // The INF buffer may be longer than the block, so only getLEN bytes are copied.
        byte[] outData = blockFromCard.getINFBytes();
        outLength += blockFromCard.getLEN ();
        byte[] outDataNew = new byte[outLength];
        System.arraycopy(outData, 0, outDataNew, 0, outLength);
        outBytes.add(outDataNew);

        // Each pass requests the next chained card block with an R-block carrying the opposite of
        // the last accepted bit.
        while (!blockFromCard.isLastBlock()) {
boolean retransmit = true;
        	// build R-block with sequence number of last I-block
        	blockToCard.setRBlock((byte)0, (byte)0, !numSeqRcv);
 		while (retransmit) {
                result = cadT1.exchangeBlock(blockToCard, blockFromCard);
                if (!result) {
                    throw new T1Exception (-126);
                }
                int fromCardBlockType = blockFromCard.getBlockType ();
                boolean seqBlock = blockFromCard.getSequence ();
                switch (fromCardBlockType) {
                case -128:
                    // An R-block with the bit opposite to numSeqTx is rejected. Any other R-block
                    // leaves blockToCard unchanged, so the same request goes out again.
                    if (seqBlock == !numSeqTx) {
                        throw new T1Exception(-124);
                    }
                    retransmit = true;
                    break;
                case -64:
                    // Check the S-block type
                    byte sbType = blockFromCard.getSBlockType();
                    switch (sbType) {
                    case -64:
                    case -63:
                        throw new T1Exception (-125);
                    case -62:
                        // Send abort response and return error response
                            blockToCard.setSBlock((byte)0, (byte)0, -30, 0);
                            result = cadT1.exchangeBlock(blockToCard, blockFromCard);
                            if (!result) {
                                throw new T1Exception (-126);
                            }
                            fromCardBlockType = blockFromCard.getBlockType();
                            if (fromCardBlockType != 0) {
                                // communication error
                                throw new T1Exception(-126);
                            }
                            seqBlock = blockFromCard.getSequence ();
                            if (seqBlock == !numSeqRcv) {
                                numSeqRcv = seqBlock;
                                retransmit = false;
                            } else {
                            	// the ABORT could not be answered - no retransmit !
                            	throw new T1Exception(-126);
                            }
                        break;
                    case -61:
                        // answer the request with the value it carries
                        blockToCard.setSBlock((byte)0, (byte)0, -29, blockFromCard.getIntINF());
                        break;
                    default:
                        // Unknown or unexpected S-block
                        throw new T1Exception(-124);
                    }
                    break;
                case 0:
                    // An accepted block ends this pass and its data is appended below; otherwise
                    // the same R-block is sent again.
                    if (seqBlock == !numSeqRcv) {
                        numSeqRcv = seqBlock;
                        retransmit = false;
                    } else {
                        blockToCard.setRBlock((byte)0, (byte)0, !numSeqRcv);
                    }
                    break;
                default:
                    // Unknown or unexpected block
                    throw new T1Exception(-124);
                }
            }

            // get next data block from card
                outData = blockFromCard.getINFBytes();
                outLength += blockFromCard.getLEN();
                outDataNew = new byte[blockFromCard.getLEN()];
                System.arraycopy(outData, 0, outDataNew, 0, blockFromCard.getLEN());
                outBytes.add(outDataNew);
                        
        }
        // The whole reply must hold at least the two status bytes, which are left out of dataOut.
        // Example: pieces of 10 and 5 bytes give outLength 15 and a 13-byte dataOut.
        byte[] dataOut = new byte[outLength - 2];
        int dataCtr = 0;
        Enumeration<byte[]> enumCardBlocks = outBytes.elements();
        while (enumCardBlocks.hasMoreElements()) {
                byte[] theData =  enumCardBlocks.nextElement();
                boolean lastBlock = ! enumCardBlocks.hasMoreElements();
                // The final piece gives all but its last two bytes as data and those two bytes as
                // sw1sw2. A final piece of exactly two bytes adds no data.
                if (lastBlock) {
                    if (theData.length > 2) {
                        System.arraycopy(theData, 0, dataOut, dataCtr,theData.length -2);
                    }
                    dataCtr = dataCtr + theData.length - 2;
                              
                            apdu.sw1sw2[0] = theData[theData.length -2];
                            apdu.sw1sw2[1] = theData[theData.length -1];                            
                      
                } else {
                    System.arraycopy(theData, 0, dataOut, dataCtr,theData.length);
                    dataCtr = dataCtr + theData.length;
                }
                               
        }
        if (dataCtr == 0) {
            dataOut = new byte[0];
        }
        apdu.setDataOut (dataOut, dataCtr);		
	}

	
	/**
	 * Turns the command into a list of byte arrays, one per I-block, choosing the layout from
	 * apdu.getCase(). Cases 1, 2 and 5 give a single array holding the four header bytes plus any
	 * Le bytes. Cases 3, 4, 6 and 7 split header, length bytes, dataIn and any Le over as many
	 * arrays as sizeIFSC needs. Any other case throws. Every list starts with the four bytes of
	 * apdu.command.
	 */
	private Vector<byte[]> prepareT1IBlocks (Apdu apdu, int sizeINF) throws  T1Exception {

		Vector<byte[]> inBytes = new Vector<byte[]> ();
		int dataOffset = 0;
		
		switch (apdu.getCase ()) {
        case 1: {
                byte[] apduData = new byte[4];
                System.arraycopy(apdu.command, 0, apduData, 0, 4);
                inBytes.add(apduData);
                break;
        }
        case 2: {
                byte[] apduData = new byte[5];
                System.arraycopy(apdu.command, 0, apduData, 0, 4);
                apduData[4] = (byte) apdu.Le;                                                  
                inBytes.add(apduData);
                break;
        }
        case 3: {
			// Rounds up. Example: Lc 300 with sizeIFSC 254 gives 305 bytes and two blocks: 5
			// header bytes plus 249 data bytes, then the remaining 51 data bytes.
			int numBlocks = (apdu.Lc + 5)/ sizeIFSC;
			if (numBlocks * sizeIFSC < apdu.Lc + 5) {
				numBlocks++;
			}
			int dataSize = 5 + apdu.Lc;
			int dataRemaining = dataSize;
			int countBlocks = 0;
			boolean firstBlock = true;
		
			while (countBlocks < numBlocks) {
				
				int blockSize;
				if (dataRemaining > sizeIFSC) {
					blockSize = sizeIFSC;
				} else {
					blockSize = dataRemaining;
				}
				
				int countData = 0;
				byte[] apduData = new byte[blockSize];
				if (firstBlock) {
					System.arraycopy(apdu.command, 0, apduData, 0, 4);
					apduData[4] = (byte) apdu.Lc;
					countData += 5;
					firstBlock = false;
				}                                                                       
                    // In the first block countData is 5, so only the space after the header is
                    // filled; later blocks are all data.
                    System.arraycopy(apdu.dataIn, dataOffset, apduData, countData, blockSize - countData);
                    dataOffset += blockSize - countData;
                    countData +=  blockSize - countData;
				inBytes.add(apduData);
				countBlocks++;
				dataRemaining -= blockSize;
			}
			break;
        }
        case 4: {
			// One extra byte for the trailing Le, which the last block carries in place of a data
			// byte. Example: Lc 249 with sizeIFSC 254 gives 255 bytes, so the second block holds
			// only Le.
			int numBlocks = (apdu.Lc + 6)/ sizeIFSC;
			if (numBlocks * sizeIFSC < apdu.Lc + 6) {
				numBlocks++;
			}
            int dataSize = 6 + apdu.Lc;
            int dataRemaining = dataSize;
            int countBlocks = 0;
            boolean firstBlock = true;
            boolean lastBlock = false;

            while (countBlocks < numBlocks) {
                int blockSize;
                if (dataRemaining > sizeIFSC) {
                    blockSize = sizeIFSC;
                } else {
                    blockSize = dataRemaining;
                    lastBlock = true;
                }
                    
                    int countData = 0;
                    byte[] apduData = new byte[blockSize];
                    if (firstBlock) {                        
                        System.arraycopy(apdu.command, 0, apduData, 0, 4);
                        apduData[4] = (byte) apdu.Lc;
                        countData += 5;
                        firstBlock = false;                        
                    }
                    if (!lastBlock) {
                        System.arraycopy(apdu.dataIn, dataOffset, apduData, countData, blockSize - countData);
                        dataOffset += blockSize - countData;
                        countData +=  blockSize - countData;
                    } else {
                        System.arraycopy(apdu.dataIn, dataOffset, apduData, countData, blockSize - countData - 1);
                        apduData[blockSize - 1] = (byte) apdu.Le;
                        dataOffset += blockSize - countData;
                        countData +=  blockSize - countData;                            
                    }
                inBytes.add(apduData);
                countBlocks++;
                dataRemaining -= blockSize;
            }
            break;
        }
        case 5: {
                // Four header bytes, a zero byte, then Le as two bytes with the high byte first.
                byte[] apduData = new byte[7];
                System.arraycopy(apdu.command, 0, apduData, 0, 4);
                apduData[4] = 0;
                apduData[5] = (byte) (apdu.Le >> 8);                           
                apduData[6] = (byte) apdu.Le;                                                  
                inBytes.add(apduData);
                break;
        }
        case 6: {
			// Seven bytes go before the data: the header, a zero byte and Lc as two bytes with the
			// high byte first.
			int numBlocks = (apdu.Lc + 7)/ sizeIFSC;
			if (numBlocks * sizeIFSC < apdu.Lc + 7) {
				numBlocks++;
			}
			int dataSize = 7 + apdu.Lc;
			int dataRemaining = dataSize;
			int countBlocks = 0;
			boolean firstBlock = true;
		
			while (countBlocks < numBlocks) {
				
				int blockSize;
				if (dataRemaining > sizeIFSC) {
					blockSize = sizeIFSC;
				} else {
					blockSize = dataRemaining;
				}
				
				int countData = 0;
				byte[] apduData = new byte[blockSize];
				if (firstBlock) {
					System.arraycopy(apdu.command, 0, apduData, 0, 4);
					apduData[4] = 0;
					apduData[5] = (byte) (apdu.Lc >> 8);
					apduData[6] = (byte) apdu.Lc;                                                               
					countData += 7;
					firstBlock = false;
				}

				System.arraycopy(apdu.dataIn, dataOffset, apduData, countData, blockSize - countData);
				dataOffset += blockSize - countData;
				countData +=  blockSize - countData;                            
				inBytes.add(apduData);
				countBlocks++;
				dataRemaining -= blockSize;
			}
			break;
        }

        case 7: {
			// Seven header and length bytes plus two Le bytes at the end.
			int numBlocks = (apdu.Lc + 9)/ sizeIFSC;
			if (numBlocks * sizeIFSC < apdu.Lc + 9) {
				numBlocks++;
			}
			int dataSize = 9 + apdu.Lc;
			int dataRemaining = dataSize;
			int countBlocks = 0;
			boolean firstBlock = true;
			boolean lastBlock = false;

			while (countBlocks < numBlocks) {
				
				int blockSize;
				if (dataRemaining > sizeIFSC) {
					blockSize = sizeIFSC;
				} else {
					blockSize = dataRemaining;
					lastBlock = true;
				}
				
				int countData = 0;
				byte[] apduData = new byte[blockSize];
				if (firstBlock) {                        
					System.arraycopy(apdu.command, 0, apduData, 0, 4);
					apduData[4] = 0;
					apduData[5] = (byte) (apdu.Lc >> 8);
					apduData[6] = (byte) apdu.Lc;                                                               
					countData += 7;
					firstBlock = false;                        
				}
                    if (!lastBlock) {
		        // If only one byte would be left for the last block, this block is shortened
		        // by one byte so that both Le bytes end up in the last block
		        if(dataRemaining == (blockSize + 1))
		        {
                            blockSize--;
                            // The array was made at full size with the header already written, so
                            // it is truncated rather than rebuilt. numBlocks stays right because
                            // the leftover becomes exactly the two Le bytes.
                            apduData = Arrays.copyOf(apduData, blockSize);
                            System.arraycopy(apdu.dataIn, dataOffset, apduData, countData, blockSize - countData);
                            dataOffset += blockSize - countData;
                            countData +=  blockSize - countData;
		        }
		        else
		        {
                            System.arraycopy(apdu.dataIn, dataOffset, apduData, countData, blockSize - countData);
                            dataOffset += blockSize - countData;
                            countData +=  blockSize - countData;
		        }
                    } else {
				// Example: Lc 246 with sizeIFSC 254 gives 255 bytes. The first block is shortened
				// to 253 bytes, and this last block of 2 holds only Le, so no data is copied.
				if (dataRemaining != 2) {
					System.arraycopy(apdu.dataIn, dataOffset, apduData, countData, blockSize - countData - 2);
				}
                        apduData[blockSize - 2] = (byte) (apdu.Le >> 8);
                        apduData[blockSize - 1] = (byte) apdu.Le;                            
                        dataOffset += blockSize - countData;
                        countData +=  blockSize - countData;
                    }
                inBytes.add(apduData);
                countBlocks++;
                dataRemaining -= blockSize;
            }
            break;
        }
        default:
			throw new T1Exception (-1);
			
		}
		return inBytes;
	}
	
}
