/*
 * Implements the list subcommand: it reads the optional detailed switch, rejects positional
 * arguments with list.error.1, and returns the status of TargetHelper.list for the card manager
 * URL.
 */
package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.CommandOption;

import java.util.Arrays;

import org.apache.commons.cli.Option;

/**
 * The sub-command <code>list</code>.
 */
public class ListCommand extends InstallerSubCommand {

    
    private static final String NAME = "list";


    public ListCommand() {
        super(NAME);
    }

    /**
     * setup this sub-command.
     */
    public void setup() {
        addOption(new CommandOption(Constants.SHORT_DETAILED, Constants.LONG_DETAILED, false));
    }

    public int execute() throws Exception {
        boolean detailed = false;
        // Only the presence of -d matters; no value is read from it, so detailed is true whenever
        // the option appears.
        for (Option option: optionsArray) {
            if (option.getOpt().equals(Constants.SHORT_DETAILED))
                detailed = true;
        }

        if (argumentsArray != null && argumentsArray.length > 0) {
            throw new Exception(getFormattedResourceString("list.error.1", Arrays.toString(argumentsArray)));
        }

        System.out.println("[Listing applications and instances from " + url + "]");
        return targetHelper.list(url, user, password, detailed);
    }
}
