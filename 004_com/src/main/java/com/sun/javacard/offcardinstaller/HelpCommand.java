/*
 * Prints help for the off-card installer: the general text under the resource key help when no
 * topic is given, and otherwise the text for the subcommand named by the first argument. It
 * returns 0 even when the topic is unknown.
 */
package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.SubCommand;

import java.util.ArrayList;

/**
 * The sub-command <code>help</code>.
 */
public class HelpCommand extends SubCommand {

    private static final String NAME = "help";
    private static final ArrayList<String> subCommands = new ArrayList<String>() {
        {
            add(Constants.LONG_LOAD);
            add(Constants.LONG_CREATE);
            add(Constants.LONG_DELETE);
            add(Constants.LONG_UNLOAD);
            add(Constants.LONG_LIST);
            add(Constants.LONG_HELP);
            add(Constants.LONG_COPYRIGHT);
        }
    };

    public HelpCommand() {
        super(NAME);
    }

    /**
     * setup this sub-command.
     */
    public void setup() {
    }

    public int execute() throws Exception {
        if (argumentsArray.length <= 0) {
            printDefaultHelp();
        } else {
            printHelpAbout(argumentsArray[0]);
        }
        return 0;
    }

    /**
     * Unknown topics print help.error.1 to standard error. The topic help maps to the same key as
     * the default text, and any other known topic maps to help.<topic>, for example help.load.
     */
    private void printHelpAbout(String subcommand){
        if (!subCommands.contains(subcommand)){
            System.err.println(getFormattedResourceString("help.error.1", subcommand));
        } else if (subcommand.equals(Constants.LONG_HELP)){
            printLines(Constants.LONG_HELP);
        } else{
            printLines(Constants.LONG_HELP+"."+subcommand);
        }
    }
    
    private void printDefaultHelp(){
        printLines(Constants.LONG_HELP);
    }
}
