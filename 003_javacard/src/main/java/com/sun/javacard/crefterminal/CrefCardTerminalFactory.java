package com.sun.javacard.crefterminal;

import java.util.ResourceBundle;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

/**
 * The (trivial) <CODE>CardTerminalFactory</CODE> implementation
 * for the Cref card terminal implementation.
 *
 */
public class CrefCardTerminalFactory implements CardTerminalFactory {
    
    private static ResourceBundle _messages = 
	ResourceBundle.getBundle("com/sun/javacard/crefterminal/MessagesBundle");

    /**
     * Creates and registers a new card terminal with the specified
     * card terminal registry.
     *
     * @param ctr the <CODE>CardTerminalRegistry</CODE> for the factory
     *        to add new card terminals to.
     * @param terminalInfo specifies how the terminal must be initialized:
     * <OL>
     *  <LI>a name 
     *  <LI>a type specifier <I>(CREF|JCWDE)</I> and
     *  <LI>an optional address of the Cref tool; "9025" is used if absent
     * </OL>
     *
     * @exception TerminalInitException if the terminal info is incomplete
     *  or the type is not supported.
     * @exception CardTerminalException to indicate that an
     *  attempt to register this terminal with the card terminal registry
     *  failed.
     */
    public void createCardTerminals(CardTerminalRegistry ctr, String[] terminalInfo) 
	throws CardTerminalException, TerminalInitException {

	// A name and a type are required; a third entry is optional.
	if (terminalInfo.length < 2) {
	  throw new TerminalInitException(
		   _messages.getString("msg.11"));
        }

	// Only the CREF and JCWDE types are accepted, matched case-sensitively; the message names the
	// terminal.
	if ((! terminalInfo[1].equals("CREF")) && 
	    (! terminalInfo[1].equals("JCWDE")))
	    throw new TerminalInitException(
			   _messages.getString("msg.12")+terminalInfo[0]);

	String port = null;
	// Any length other than 3, including four or more entries, falls back to port 9025 and ignores
	// the extra entries.
	if (terminalInfo.length != 3)
	  port = "9025";
	else
	  port = terminalInfo[2];
	// create the terminal
	ctr.add(new CrefCardTerminal(terminalInfo[0], terminalInfo[1], port));
    }

    /**
     *  Do nothing.
     */
    public void open() throws CardTerminalException {
    }

    /**
     *  Do nothing.
     */
    public void close() throws CardTerminalException {
    }
}
