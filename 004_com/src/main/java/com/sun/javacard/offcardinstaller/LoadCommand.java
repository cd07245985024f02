/*
 * Implements the load subcommand. It reads the type, name and signature options, loads signing and
 * server details from the properties file named by -s when that file exists, requires exactly one
 * positional argument naming the bundle, and returns the status of TargetHelper.load. Checks run
 * in that order, so a missing -s is reported before a wrong argument count.
 */
package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.CommandOption;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.cli.Option;

/**
 * The sub-command <code>load</code>.
 *
 */
public class LoadCommand extends InstallerSubCommand {

    private static final String NAME = "load";

    public LoadCommand() {
        super(NAME);
    }

    /**
     * setup this sub-command.
     */
    public void setup() {
        addOption(new CommandOption(Constants.SHORT_TYPE, Constants.LONG_TYPE));
        addOption(new CommandOption(Constants.SHORT_NAME, Constants.LONG_NAME));
        addOption(new CommandOption(Constants.SHORT_SIGNATURE,
                Constants.LONG_SIGNATURE));
    }

    public int execute() throws Exception {

        String bundleName = null;
        String userParamFilename = null;

        String signature = null;
        String certificate = null;
        String selfIdServer = null;
        String sslPrivKeyMod = null;
        String sslPrivKeyExp = null;
        String serverId = null;
        // Stays -1, and is passed on as -1, when -t is absent or its value is not one of the five
        // recognized words.
        int type = -1;
        for (Option option : optionsArray) {
            if (option.getOpt().equals(Constants.SHORT_NAME)) {
                bundleName = option.getValue();
            }
            if (option.getOpt().equals(Constants.SHORT_SIGNATURE)) {
                userParamFilename = option.getValue();
            }
            if (option.getOpt().equals(Constants.SHORT_TYPE)) {
                // Maps the type word to a number: classic-lib 0, extension-lib 1, web 10,
                // extended-applet 11, classic-applet 12; for example, -t web gives 10. Because
                // type is reset to -1 first, a repeated -t keeps only the result of the last word.
                String t = option.getValue();
                type = -1;
                if (t.equals("classic-lib")) {
                    type = 0;
                } else if (t.equals("extension-lib")) {
                    type = 1;
                } else if (t.equals("web")) {
                    type = 10;
                } else if (t.equals("extended-applet")) {
                    type = 11;
                } else if (t.equals("classic-applet")) {
                    type = 12;
                }
            }
        }
        // -s is mandatory even though its file may be absent; load.error.8 is thrown only when the
        // option itself is missing.
        if (userParamFilename == null) {
            throw new Exception(getResourceString("load.error.8"));
        }

        File userParamFile = new File(userParamFilename);
        // If the file does not exist, the six values stay null, but userParamFile is still passed
        // to load.
        if (userParamFile.exists()) {
            Properties props = new Properties();
            FileInputStream ist = null;
            try {
                ist = new FileInputStream(userParamFile);
                props.load(ist);
                certificate = props.getProperty(Constants.PROPERTY_CERTIFICATE);
                signature = props.getProperty(Constants.PROPERTY_SIGNATURE);
                selfIdServer = props.getProperty(Constants.PROPERTY_SELF_ID_SERVER);
                sslPrivKeyMod = props.getProperty(Constants.PROPERTY_SSL_PRIV_KEY_MODULUS);
                sslPrivKeyExp = props.getProperty(Constants.PROPERTY_SSL_PRIV_KEY_EXPONENT);
                serverId = props.getProperty(Constants.PROPERTY_SERVER_ID);
            } catch (Exception e) {
            } finally {
                // Closing in finally releases the stream whether or not reading the properties
                // succeeded.
                if (ist != null) {
                    ist.close();
                }
            }
        }
        // Exactly one positional argument, the bundle path, is required: none gives load.error.2,
        // and two or more give load.error.3.
        if (argumentsArray.length <= 0) {
            throw new Exception(getResourceString("load.error.2"));
        } else if (argumentsArray.length > 1) {
            throw new Exception(getResourceString("load.error.3"));
        }
        File bundle = new File(argumentsArray[0]);
        System.out.println("[Loading app bundle " + bundle + " onto " + url
                + " with name " + bundleName + "]");
        return targetHelper.load(url, user, password, bundleName, bundle, userParamFile,
                certificate, signature, selfIdServer, sslPrivKeyMod, sslPrivKeyExp, serverId, type);
    }
}
