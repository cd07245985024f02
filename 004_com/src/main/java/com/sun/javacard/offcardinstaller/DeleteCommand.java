/*
 * Implements the delete subcommand: it reads the instance option, rejects positional arguments
 * with delete.error.2, prints the instance and the card manager URL, and returns the status of
 * TargetHelper.delete.
 */
package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.CommandOption;

import java.util.Arrays;

import org.apache.commons.cli.Option;

/**
 * The sub-command <code>delete</code>.
 */
public class DeleteCommand extends InstallerSubCommand {

   
    private static final String NAME = "delete";

    public DeleteCommand() {
        super(NAME);
    }

    /**
     * setup this sub-command.
     */
    public void setup() {
        addOption(new CommandOption(Constants.SHORT_INSTANCE,
                Constants.LONG_INSTANCE));
    }

    public int execute() throws Exception {
        String instance = null;
        for (Option option : optionsArray) {
            // Without -i, the instance stays null and is both printed and passed to delete as
            // null.
            if (option.getOpt().equals(Constants.SHORT_INSTANCE))
                instance = option.getValue();
        }
        if (argumentsArray != null && argumentsArray.length > 0) {
            throw new Exception(getFormattedResourceString("delete.error.2", Arrays.toString(argumentsArray)));
        }
        System.out.println("[Deleting an instance " + instance + " from "
                + url + "]");
        return targetHelper.delete(url, user, password, instance);
    }
}
