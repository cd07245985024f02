package com.sun.javacard.cli;

import org.apache.commons.cli.Option;

/**
 * This class represents a command option of a command line tool.
 * Note: it subclasses the class Option defined in the Apache Commons CLI
 * package.
 */
public class CommandOption extends Option {

    /**
     * Constructs an Option that takes an argument.
     *
     * @param opt The name of the option
     * @param longOpt The long name of the option.
     * @throws IllegalArgumentException if there are any non valid Option
     * characters in opt.
     */
    public CommandOption(String opt, String longOpt) throws IllegalArgumentException {
        // The description is an empty string and the option always requires an argument here.
        super(opt, longOpt, true, "");
    }

    /**
     * Constructs an Option.
     *
     * @param opt The name of the option
     * @param longOpt The long name of the option.
     * @param hasArg specifies whether the Option takes an argument or not.
     * @throws IllegalArgumentException if there are any non valid Option
     * characters in opt.
     */
    public CommandOption(String opt, String longOpt, boolean hasArg)
            throws IllegalArgumentException {
        // An empty description is passed, so help text cannot come from the option itself.
        super(opt, longOpt, hasArg, "");
    }
}
