package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.SubCommand;

/**
 * The sub-command <code>copyright</code>: prints the copyright notice, in English and in French.
 */
public class CopyrightCommand extends SubCommand {

    public CopyrightCommand() {
        super(Constants.LONG_COPYRIGHT);
    }

    /**
     * The command takes no options.
     */
    public void setup() {
    }

    public int execute() throws Exception {
        System.out.println(Main.COPYRIGHT_IN_ENGLISH);
        System.out.println();
        System.out.println(Main.COPYRIGHT_IN_FRENCH);
        // 0 is the success status.
        return 0;
    }
}
