package com.sun.javacard.packager;

import com.sun.javacard.cli.SubCommand;

/**
 * Implements the "copyright" subcommand: prints the copyright statement.
 */
public class CopyrightCommand extends SubCommand {

    public CopyrightCommand() {
        super("copyright");
    }

    @Override
    public void setup() {
    }

    @Override
    public int execute() throws Exception {
        // Unlike the normalizer and installer commands, this one prints only the English text.
        System.out.println(Main.COPYRIGHT_IN_ENGLISH);
        return 0;
    }
}
