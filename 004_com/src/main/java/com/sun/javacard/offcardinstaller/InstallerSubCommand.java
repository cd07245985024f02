package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.CommandOption;
import com.sun.javacard.cli.SubCommand;

import java.net.URI;
import java.util.PropertyResourceBundle;

import org.apache.commons.cli.Option;

/**
 * This abstract class represent all sub-commands used by off-card
 * installer, and provide common services to its children.
 */
public abstract class InstallerSubCommand extends SubCommand {

    /**
     * targetHelper, url, user and password are set only in parse, so execute relies on parse
     * having run first.
     */
    protected TargetHelper targetHelper;
    protected String url, user, password;

    PropertyResourceBundle targetsResource;


    /**
     * Constructor.
     *
     * @param name the name of this sub-command
     */
    public InstallerSubCommand(String name) {
        // The common -c, -u and -p options are added here for every installer subcommand.
        super(name);
        /** Disabling commons-logging output. */
        System.setProperty("org.apache.commons.logging.Log",
                "org.apache.commons.logging.impl.NoOpLog");
        addOption(new CommandOption(Constants.SHORT_CARDMANAGER,
                Constants.LONG_CARDMANAGER));
        addOption(new CommandOption(Constants.SHORT_USER,
                        Constants.LONG_USER));
        addOption(new CommandOption(Constants.SHORT_PASSWORD,
                        Constants.LONG_PASSWORD));
        
    }

    /**
     * Parsing the common arguments for all sub-commands.
     *
     * @param args  an array of command-line arguments
     * @throws java.lang.Exception
     */
    public final void parse(String[] args) throws Exception {

        // super.parse fills optionsArray, which must happen before the common options are read.
        super.parse(args);


        /** Parsing common options. */
        for (Option option : optionsArray) {
            if(option.getOpt().equals(Constants.SHORT_CARDMANAGER))
                url = option.getValue();
            if (option.getOpt().equals(Constants.SHORT_USER))
                user = option.getValue();
            if (option.getOpt().equals(Constants.SHORT_PASSWORD))
                password = option.getValue();
        }

        // The helper is created before the URL checks, so it exists even when parse throws.
        targetHelper = new RITargetHelper(resourceBundle);
        if (url == null) {
           throw new Exception(getResourceString("installer.error.1"));
        }
        URI gpurl = null;
        try {
            gpurl = new URI(url);
        } catch(IllegalArgumentException e) {
            throw new Exception(getResourceString("installer.error.1"));
        }
        // A URL without a host is rejected. For example, "localhost:8019" parses as scheme
        // "localhost" with no host.
        if (gpurl.getHost() == null) {
            throw new Exception(getResourceString("installer.error.1"));
        }
    }
}
