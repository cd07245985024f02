/*
 * Implements the help subcommand: with no argument it prints the general help text, and with one
 * it prints that subcommand's help if it is one of the four names in SUB_COMMANDS, or an error on
 * standard error otherwise; execute always returns 0.
 */
package com.sun.javacard.packager;

import com.sun.javacard.cli.SubCommand;

import java.util.ArrayList;

public class HelpCommand extends SubCommand {

    /** Predefined strings for subcommands */

    private static final ArrayList<String> SUB_COMMANDS = new ArrayList<String>()
    {
        {
            add("create");
            add("validate");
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
        // Only the first argument is used; any further ones are ignored.
        if (argumentsArray.length <= 0) {
            printLines("help");
        } else {
            printHelpAbout(argumentsArray[0]);
        }
        return 0;
    }


    private void printHelpAbout(String name) {
        if (!SUB_COMMANDS.contains(name)) {
            System.err.println(getFormattedResourceString("help.error.1"));
        } else {
            printLines("help." + name);
        }
    }


}
