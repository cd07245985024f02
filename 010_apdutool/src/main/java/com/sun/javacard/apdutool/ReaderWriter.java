/*
 * Drives one card session: ScriptParser yields commands in order, and each is carried out against
 * a CadClient built on the reader's streams, with results written to the log. Power-up stores the
 * answer-to-reset in ATR, each APDU is exchanged and then printed, and OUTPUT ON/OFF switch
 * logging for the commands that follow. Parse, token, protocol and I/O failures power the card
 * down and are rethrown as ReaderWriterError.
 */
package com.sun.javacard.apdutool;

import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.apduio.CadClient;
import com.sun.javacard.apduio.TLP224Exception;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

/**
 * This class reads APDUs to exchange from a script file and sends them 
 * to the reader.
 * 
 */
public class ReaderWriter implements Runnable {

    protected PrintWriter log;
    protected ScriptParser parser;
    protected CadClient cad;
    /**
     * Holds the answer-to-reset bytes from the latest power-up command; it is null until one runs.
     */
    public byte[] ATR;

    protected boolean printATR = true;

    public ReaderWriter(InputStream input, BufferedInputStream bin,
            BufferedOutputStream bos, PrintWriter log) throws IOException {
        this.log = log;
        parser = new ScriptParser(input);
        cad = new CadClient(bin, bos);
    }

    public void setPrintATR(boolean pATR) {
        printATR = pATR;
    }

    public void run() {
        // Local to run, so every run starts with output enabled.
        boolean output = true;
        try {
            while (true) {
                ScriptCommand scriptCommand;
                scriptCommand = parser.getScriptCommand();
                // A null command marks the end of the input and ends the session without powering
                // down.
                if (scriptCommand == null)
                    break;
                switch (scriptCommand.getType()) {
                case 1: // power up
                    ATR = cad.powerUp();
                    if (log != null & printATR & output) {
                        // Each byte takes four characters, as in "0x0a " (two hex digits, the
                        // prefix and a space), so the buffer fits without growing.
                        StringBuffer atrMsg = new StringBuffer(
                                4 * ATR.length);
                        for (int i = 0; i < ATR.length; i++) {
                            atrMsg.append(Msg.toHexString(ATR[i]));
                            atrMsg.append(" ");
                        }
                        String atrMsgString = atrMsg.toString();
                        Object[] args = { atrMsgString };
                        Msg.info("readerwriter.1", args);
                    }
                    break;

                case 2: // power down
                    try {
                        // A failed power-down is ignored so the script can continue.
                        cad.powerDown();
                    } catch (IOException e) {
                    }
                    break;

                case 3: // wait
                    try {
                        // The command data holds the pause in milliseconds; an interruption only
                        // ends the pause early.
                        Thread.sleep(((Integer) scriptCommand.getData())
                                .intValue());
                    } catch (InterruptedException e) {
                    }
                    break;

                case 4: // APDU exchange
                    Apdu apdu = (Apdu) scriptCommand.getData();
                    cad.exchangeApdu(apdu);
                    if (log != null && output)
                        log.println(apdu);
                    break;

                case 5: // echo the command's data
                    if (log != null && output)
                        log.println(scriptCommand.getData());
                    break;

                case 6: // output on
                    // Output is enabled before logging, and disabled only after logging below, so
                    // both OUTPUT ON and OUTPUT OFF show in the log.
                    output = true;
                    if (log != null && output)
                        log.println("OUTPUT ON;");
                    break;

                case 7: // output off
                    if (log != null && output)
                        log.println("OUTPUT OFF;");
                    output = false;
                    break;

                default:
                    // An unknown command type is treated as a parse error, so it gets the same
                    // power-down and wrapping as a malformed script.
                    throw new ParseException(Msg.getMessage("parser.4"));
                }
            }
        } catch (ParseException e) {
            try {
                // Power-down failures are swallowed so that the original error is the one
                // reported.
                cad.powerDown();
            } catch (TLP224Exception e1) {
            } catch (IOException e1) {
            }
            throw new ReaderWriterError(Msg.getMessage("ParseException")
                    + e.getMessage());
        } catch (TokenMgrError e) {
            try {
                cad.powerDown();
            } catch (TLP224Exception e1) {
            } catch (IOException e1) {
            }
            throw new ReaderWriterError(e.getMessage());
        } catch (TLP224Exception e) {
            try {
                cad.powerDown();
            } catch (TLP224Exception e1) {
            } catch (IOException e1) {
            }
            throw new ReaderWriterError(e.getMessage());
        } catch (IOException e) {
            try {
                cad.powerDown();
            } catch (TLP224Exception e1) {
            } catch (IOException e1) {
            }
            throw new ReaderWriterError(e.getMessage());
        }
    }
}
