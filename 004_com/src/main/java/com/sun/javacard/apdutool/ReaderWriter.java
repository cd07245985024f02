/*
 * Executes a parsed APDU script against a card device. run pulls ScriptCommand objects from a
 * ScriptParser built over the input stream and, depending on the command type, powers the card up
 * or down, sleeps, exchanges APDUs, toggles logging, or switches between the contacted and
 * contactless clients. The contacted client is supplied by the constructor; the contactless one is
 * opened over TCP at Main's port plus one the first time it is needed, then reused. A parse,
 * transport or I/O failure powers down the contacted client and is rethrown as a
 * ReaderWriterError, which ends run.
 */
package com.sun.javacard.apdutool;

import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.apduio.CadClientInterface;
import com.sun.javacard.apduio.CadDevice;
import com.sun.javacard.apduio.CadTransportException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;

public class ReaderWriter implements Runnable {

    protected PrintWriter log;
    protected ScriptParser parser;
    protected CadClientInterface cad;
    /**
     * Null until the script first switches to contactless mode.
     */
    protected CadClientInterface contactless_cad;
    /**
     * Bytes from the latest power-up on whichever client was active; null until the first
     * power-up.
     */
    public byte[] ATR;
    protected boolean printATR = true;
    /**
     * Values of commMode that choose which client handles power and APDU commands; the constructor
     * starts in CONTACTED.
     */
    static final int CONTACTED = 100;
    static final int CONTACTLESS = 101;
    int commMode;

    /**
     * Creates the parser over is at once; logWriter may be null, in which case run writes no log
     * lines and also skips the ATR display.
     */
    public ReaderWriter(InputStream is, CadClientInterface cad, PrintWriter logWriter)
            throws IOException {
        parser = new ScriptParser(is);
        this.cad = cad;
        log = logWriter;
        commMode = CONTACTED;
        contactless_cad = null;
    }

    public void setPrintATR(boolean on) {
        printATR = on;
    }

    /**
     * Runs the script commands delivered by the parser.
     */
    public void run() {
        ScriptCommand sc;
        // Local to run, so output starts on; commands 6 and 7 toggle it.
        boolean outputOn = true;
        try {
            // Loops until the parser returns null at the end of the script, and each command's
            // type selects one case.
            while ((sc = parser.getScriptCommand()) != null) {
                switch (sc.getType()) {
                    case 1: // power up
                        if (log != null && outputOn && Main.verbose) {
                            log.println(Msg.getMessage("readerwriter.2"));
                        }
                        try {
                            if (commMode == CONTACTED) {
                                // An EOFException from power-up means the connection ended, and it
                                // stops the script with readerwriter.4.
                                ATR = cad.powerUp();//get  ATR from card
                            } else {
                                ATR = contactless_cad.powerUp();//get  ATR from card
                            }
                        } catch (EOFException e) {
                            throw new ReaderWriterError(Msg.getMessage("readerwriter.4"));
                        }

                        if (log != null && printATR && outputOn) {
                            // Each byte becomes "0xNN " (five characters), so 0x3B and 0x00 print
                            // as "0x3b 0x00 " on Msg's out stream rather than the log.
                            StringBuffer sb = new StringBuffer(4 * ATR.length);
                            for (byte b : ATR) {
                                sb.append(Msg.toHexString(b));
                                sb.append(" ");
                            }
                            String displayATR = sb.toString();
                            Msg.info("readerwriter.1", new Object[]{displayATR});
                        }
                        break;

                    case 2: // power down
                        if (log != null && outputOn && Main.verbose) {
                            log.println(Msg.getMessage("readerwriter.3"));
                        }
                        try {
                            if (commMode == CONTACTED) {
                                // Contacted power-down passes true and contactless passes false.
                                // Either way the thread then pauses 500 ms, and a failed
                                // power-down is not fatal: it is only traced in verbose mode.
                                cad.powerDown(true);
                            } else {
                                contactless_cad.powerDown(false);
                            }

                            try {
                                Thread.sleep(500); // sleep for 500ms
                            } catch (InterruptedException e) {
                                if (log != null && outputOn && Main.verbose) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            if (log != null && outputOn && Main.verbose) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case 3: // sleep
                        try {
                            // The command's data is an Integer holding milliseconds.
                            Thread.sleep(((Integer) sc.getData()).intValue());
                        } catch (InterruptedException e) {
                            if (log != null && outputOn && Main.verbose) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case 4: // exchange APDU
                        Apdu apdu = (Apdu) sc.getData();

                        // Warns when the second command byte is 0x60. A command shorter than two
                        // bytes throws ArrayIndexOutOfBoundsException, which is reported at the
                        // end as special.2.
                        if (apdu.getCommand()[1] == (byte) 0x60) {
                            Msg.warn("special.1", null);
                        }

                        if (commMode == CONTACTED) {
                            cad.exchangeApdu(apdu);
                        } else {
                            contactless_cad.exchangeApdu(apdu);
                        }

                        // Logged only after exchangeApdu returns, so a transport failure leaves
                        // this command unlogged.
                        if (log != null && outputOn) {
                            log.println(apdu);
                        }
                        break;

                    case 5:
                        if (log != null && outputOn) {
                            log.println(sc.getData());
                        }
                        break;

                    case 6: // output on
                        outputOn = true;
                        // The flag is set first, so the "OUTPUT ON;" marker is always logged when
                        // a log exists.
                        if (log != null && outputOn) {
                            log.println("OUTPUT ON;");
                        }
                        break;

                    case 7: // output off
                        // The marker is printed only if output was on, before logging stops.
                        if (log != null && outputOn) {
                            log.println("OUTPUT OFF;");
                        }
                        outputOn = false;
                        break;

                    case 8:
                        if (log != null && outputOn) {
                            log.println(Msg.getMessage("ext.1"));
                        }
                        break;

                    case 9:
                        if (log != null && outputOn) {
                            log.println(Msg.getMessage("ext.2"));
                        }
                        break;

                    case 10: // switch to contacted
                        if (log != null && outputOn && Main.verbose) {
                            log.println(Msg.getMessage("cl.1"));
                        }

                        commMode = CONTACTED;
                        break;

                    case 11: // switch to contactless
                        if (log != null && outputOn && Main.verbose) {
                            log.println(Msg.getMessage("cl.2"));
                        }

                        // The client is created only once; later switches to contactless reuse it.
                        if (contactless_cad == null) {
                            // Only the TCP transport supports contactless mode; with a serial port
                            // or PC/SC the switch fails with cl.3, handled below as an
                            // IOException.
                            if (Main.serialPortName != null) {
                                throw new IOException(Msg.getMessage("cl.3"));
                            }
                            if (Main.protocolType == -85) {
                                throw new IOException(Msg.getMessage("cl.3"));
                            }
                            Socket c;
                            try {
                                // Same host at Main.port + 1, e.g. 9026 with the default port; any
                                // connection failure becomes cl.4.
                                c = new Socket(Main.hostName, Main.port + 1);
                            } catch (Exception e) {
                                throw new IOException(Msg.getMessage("cl.4"));
                            }
                            c.setTcpNoDelay(true);
                            BufferedInputStream in = new BufferedInputStream(c.getInputStream());
                            BufferedOutputStream out = new BufferedOutputStream(c.getOutputStream());
                            contactless_cad = CadDevice.getCadClientInstance(
                                    Main.protocolType, in, out);



                        }
                        commMode = CONTACTLESS;
                        break;

                    default:
                        // An unknown command type is treated as a parse error.
                        throw new ParseException(Msg.getMessage("parser.4"));
                }
            }
        } catch (ParseException e) {
            // Each handler first tries to power down the contacted client, even if contactless
            // mode was active, and then rethrows as ReaderWriterError. Errors from that power-down
            // are at most printed in verbose mode, except the EOF case below.
            try {
                cad.powerDown(true);
            } catch (CadTransportException ce) {
                if (log != null && outputOn && Main.verbose) {
                    ce.printStackTrace();
                }
            } catch (IOException ce) {
                if (log != null && outputOn && Main.verbose) {
                    ce.printStackTrace();
                }
            }
            // The parser's message is prefixed with the ParseException bundle text.
            throw new ReaderWriterError(Msg.getMessage("ParseException") + e.getMessage());
        } catch (TokenMgrError e) {
            try {
                cad.powerDown(true);
            } catch (CadTransportException ce) {
                if (log != null && outputOn && Main.verbose) {
                    ce.printStackTrace();
                }
            } catch (IOException ce) {
            }
            throw new ReaderWriterError(e.getMessage());
        } catch (CadTransportException e) {
            try {
                cad.powerDown(true);
            } catch (CadTransportException ce) {
                if (log != null && outputOn && Main.verbose) {
                    ce.printStackTrace();
                }
            } catch (IOException ce) {
                if (log != null && outputOn && Main.verbose) {
                    ce.printStackTrace();
                }
            }
            throw new ReaderWriterError(e.getMessage());
        } catch (IOException e) {
            try {
                cad.powerDown(true);
            } catch (CadTransportException ce) {
                if (log != null && outputOn && Main.verbose) {
                    ce.printStackTrace();
                }
            } catch (EOFException exception) {
                if (log != null && outputOn && Main.verbose) {
                    throw new ReaderWriterError(Msg.getMessage("readerwriter.4"));
                }
            } catch (IOException ce) {
                if (log != null && outputOn && Main.verbose) {
                    ce.printStackTrace();
                }
            }
            throw new ReaderWriterError(e.getMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            try {
                cad.powerDown(true);
            } catch (CadTransportException ce) {
                if (log != null && outputOn && Main.verbose) {
                    ce.printStackTrace();
                }
            } catch (IOException ce) {
            }
            // Reported with the fixed special.2 text rather than the exception's message.
            throw new ReaderWriterError(Msg.getMessage("special.2"));
        }
    }
}
