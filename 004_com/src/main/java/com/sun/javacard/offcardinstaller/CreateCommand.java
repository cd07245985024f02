/*
 * Implements the create subcommand. After the shared card manager, user and password options are
 * parsed, it reads the name, applet, instance and data options, refuses any positional argument,
 * prints what it is about to do, and returns the status from TargetHelper.create.
 */
package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.CommandOption;

import java.util.Arrays;

import org.apache.commons.cli.Option;

/**
 * The sub-command <code>create</code>.
 */
public class CreateCommand extends InstallerSubCommand {

   
    private static final String NAME = "create";


    public CreateCommand() {
        super(NAME);
    }

    /**
     * setup this sub-command.
     */
    public void setup() {
        addOption(new CommandOption(Constants.SHORT_NAME, Constants.LONG_NAME));
        addOption(new CommandOption(Constants.SHORT_APPLET, Constants.LONG_APPLET));
        addOption(new CommandOption(Constants.SHORT_INSTANCE, Constants.LONG_INSTANCE));
        addOption(new CommandOption(Constants.SHORT_DATA, Constants.LONG_DATA));
    }

    public int execute() throws Exception {
        String appletName = null;
        String bundleName = null;
        String instanceName = null;
        String param = null;
        // Options are matched by short letter: -n goes to appletName, -a to bundleName, -i to
        // instanceName and -d to param. Any option left unset stays null and is passed on as null.
        for (Option option: optionsArray) {
            if (option.getOpt().equals(Constants.SHORT_NAME))
                appletName = option.getValue();
            if (option.getOpt().equals(Constants.SHORT_APPLET))
                bundleName = option.getValue();
            if (option.getOpt().equals(Constants.SHORT_INSTANCE))
                instanceName = option.getValue();
            if (option.getOpt().equals(Constants.SHORT_DATA))
                param = option.getValue();
        }
        // Every positional word is an error; for example, create -n A extra fails with
        // create.error.2 formatted with [extra].
        if (argumentsArray != null && argumentsArray.length > 0) {
            throw new Exception(getFormattedResourceString("create.error.2", Arrays.toString(argumentsArray)));
        }
        // Without -i, the message says a default instance ID is used, but the null instanceName
        // itself is still handed to create.
        if (instanceName != null) {
            System.out.println("[Creating an instance of "
                    + appletName + " with instance ID " + instanceName
                    + " on " + url + "]");
        } else {
            System.out.println("[Creating an instance of "
                    + appletName + " with default instance ID on " + url + "]");
        }
        return targetHelper.create(url, user, password, appletName,
                bundleName, instanceName, param);
    }
}
