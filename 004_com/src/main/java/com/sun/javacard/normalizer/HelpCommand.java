/*
 * Prints help text for the normalizer tool: with no argument it prints the lines under the
 * resource key help, with a subcommand name it prints those under help.<name>, and for an unknown
 * name it writes a formatted help.error.1 message to standard error; it returns 0 in every case.
 */
package com.sun.javacard.normalizer;

import com.sun.javacard.cli.SubCommand;

import java.util.ArrayList;

public class HelpCommand extends SubCommand {
    private static final ArrayList<String> SUB_COMMANDS = new ArrayList<String>() {
        {
            add("normalize");
            add("help");
            add("copyright");
        }
    };

    public HelpCommand() {
        super("help");
    }

    @Override
    public void setup() {
    }

    @Override
    public int execute() throws Exception {
        if (argumentsArray.length <= 0) {
            printLines("help");
        } else {
            printHelpAbout(argumentsArray[0]);
        }
        return 0;
    }

    private void printHelpAbout(String subcommand){
        if (!SUB_COMMANDS.contains(subcommand)){
            System.err.println(getFormattedResourceString("help.error.1", subcommand));
        } else{
            printLines("help."+subcommand);
        }
    }

}
