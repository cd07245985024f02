/*
 * Handles the unload command: setup declares the -n/--name and -f/--force options, and execute
 * reads the parsed values and calls unload on the target helper. execute relies on fields
 * inherited from InstallerSubCommand: the parsed options, the extra arguments, the URL, the
 * credentials and the target helper. Leftover positional arguments are rejected before any request
 * is sent.
 */
package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.CommandOption;

import java.util.Arrays;

import org.apache.commons.cli.Option;

public class UnloadCommand extends InstallerSubCommand {

    private static final String NAME = "unload";


    /** Creates a new instance of UnloadCommand */
    public UnloadCommand() {
        super(NAME);
    }


    public void setup() {
        // -n | --name
        this.addOption(new CommandOption("n", "name"));        
        // -f | --force
        this.addOption(new CommandOption("f", "force", false));        
    } 


    /**
     * Returns the helper's code: 0 on success, 4089 passed through, 1 otherwise. bundleName stays
     * null when -n is absent, and both helpers shown then throw unload.error.1.
     */
    public int execute() throws Exception {
        // -n | --name
        String bundleName = null;
        // -f | --force
        boolean force = false;

        Option option;
        for (int i = 0; i < optionsArray.length; i++) {
            option = optionsArray[i];
            if (option.getOpt().equals("n")) {
                bundleName = option.getValue();
            }
            if (option.getOpt().equals("f")) {
                // Any occurrence of -f turns forcing on; there is no way to turn it back off.
                force = true;
            }
        }        
        // Check arguments
        if (argumentsArray != null && argumentsArray.length > 0) {
            throw new Exception(getFormattedResourceString("unload.error.2", 
                                                           Arrays.toString(argumentsArray)));
        }
        // Perform the command
        System.out.println("[Unloading the bundle " + bundleName + 
                           " from " + url + "]");
        return  targetHelper.unload(url, user, password, bundleName, force);
    }

}
