/*
 * Implements the packager's create subcommand. setup registers the accepted options. execute
 * copies each parsed option onto the shared Packager, checks that exactly one module or library
 * path was given, validates the settings, builds the package item for the chosen type, runs the
 * packager and prints a summary. It returns 0 on success and 1 on a validation failure or failed
 * run, while unknown options and a wrong argument count are thrown as exceptions.
 */
package com.sun.javacard.packager;

import com.sun.javacard.cli.CommandOption;
import com.sun.javacard.cli.SubCommand;
import com.sun.javacard.packager.model.ClassicLibrary;
import com.sun.javacard.packager.model.ClassicModule;
import com.sun.javacard.packager.model.ExtendedModule;
import com.sun.javacard.packager.model.ExtensionLibrary;
import com.sun.javacard.packager.model.ValidValues;
import com.sun.javacard.packager.model.WebModule;
import com.sun.javacard.packager.util.AIDUtils;
import com.sun.javacard.packager.util.FileUtils;

import java.io.File;
import java.util.Vector;

import org.apache.commons.cli.Option;

public class CreateCommand extends SubCommand {

    /**
     * Kept on the command rather than the packager because execute uses it only when printing and
     * summarising diagnostics.
     */
    private boolean nowarn = false;

    public CreateCommand() {
        super("create");
    }

    /**
     * execute maps each parsed option back by its upper-cased long name, so these long names must
     * match OptionNames constants; options built with false are the ones execute treats as flags,
     * reading no value.
     */
    @Override
    public void setup() {
        addOption(new CommandOption("t", "type"));
        addOption(new CommandOption("e", "exportpath"));
        addOption(new CommandOption("p", "packageaid"));
        addOption(new CommandOption("s", "sign", false));
        addOption(new CommandOption("A", "alias"));
        addOption(new CommandOption("K", "keystore"));
        addOption(new CommandOption("S", "storepass"));
        addOption(new CommandOption("P", "passkey"));
        addOption(new CommandOption("f", "force", false));
        addOption(new CommandOption("c", "compress", false));
        addOption(new CommandOption("o", "out"));
        addOption(new CommandOption("n", "nowarn", false));
        addOption(new CommandOption("k", "keep"));
    }

    @Override
    public int execute() throws Exception {

        Packager packager = Packager.getPackager();
        packager.setVerbose(verbose);

        for (Option o : optionsArray) {
            boolean success = true;
            // For example --exportpath becomes EXPORTPATH; a long name with no matching constant
            // makes valueOf throw IllegalArgumentException before the switch.
            OptionNames optionName = OptionNames.valueOf(o.getLongOpt().toUpperCase());
            switch (optionName) {
                case XTRA:
                    packager.addXtraOption(o.getValue());
                    break;
                case TYPE:
                    packager.setType(o.getValue());
                    break;
                case PACKAGEAID:
                    packager.setPackageAID(o.getValue());
                    break;
                case EXPORTPATH:
                    packager.setExportPath(o.getValue());
                    break;
                case SIGN:
                    packager.setSign(true);
                    break;
                case KEYSTORE:
                    packager.setKeystore(o.getValue());
                    break;
                case ALIAS:
                    packager.setAlias(o.getValue());
                    break;
                case STOREPASS:
                    packager.setStorepass(o.getValue());
                    break;
                case PASSKEY:
                    packager.setPasskey(o.getValue());
                    break;
                case FORCE:
                    packager.setForce(true);
                    break;
                case COMPRESS:
                    packager.setCompress(true);
                    break;
                case OUT:
                    packager.setOut(new File(o.getValue()));
                    break;
                case NOWARN:
                    nowarn = true;
                    break;
                case KEEP:
                    packager.setKeepDir(o.getValue());
                    break;
                default:
                    success = false;
                    break;
            }

            // Reached for a constant with no case above; the message lists whichever names exist,
            // e.g. "t (or) type".
            if (!success) {
                String shortOpt = o.getOpt();
                String longOpt = o.getLongOpt();
                String optionStr = "";
                if (shortOpt != null) {
                    optionStr += shortOpt;
                }
                if (shortOpt != null && longOpt != null) {
                    optionStr += " (or) ";
                }
                if (longOpt != null) {
                    optionStr += longOpt;
                }
                throw new Exception("Unknown option " + optionStr);
            }
        }

        // Exactly one positional argument, the module or library file or folder, is accepted; none
        // or several fails here.
        if (argumentsArray == null
                || argumentsArray.length != 1) {
            throw new Exception(ErrorKey.ModuleOrLibFileOrFolderNotSpecified.getMessage());
        }

        // Validation prints its own messages, so a non-zero result ends the command with status 1
        // before any packaging.
        int ret = validateCommandLine(packager);
        if (ret != 0) {
            return 1;
        }

        // getType is non-null here because validation rejects a missing type; each type string
        // selects the model built from the single path argument.
        if (packager.getType().equals("web")) {
            packager.setPackageItem(new WebModule(argumentsArray[0]));
        } else if (packager.getType().equals("classic-applet")) {
            packager.setPackageItem(new ClassicModule(argumentsArray[0]));
        } else if (packager.getType().equals("extended-applet")) {
            packager.setPackageItem(new ExtendedModule(argumentsArray[0]));
        } else if (packager.getType().equals("extension-lib")) {
            packager.setPackageItem(new ExtensionLibrary(argumentsArray[0]));
        } else if (packager.getType().equals("classic-lib")) {
            // The verifier checks the library against the export files of the API and of -e.
            ClassicLibrary library = new ClassicLibrary(argumentsArray[0]);
            Vector<File> exportFiles = new Vector<File>();
            // The API export folder under the jc.home property comes first, then the -e value,
            // which may hold several folders; with ':' as separator and -e a:b, the .exp files of
            // .../api_export_files, a and b are all listed.
            String exportPath = System.getProperty("jc.home") + "/api_export_files"
                    + (packager.getExportPath() != null ? File.pathSeparator + packager.getExportPath() : "");
            for (String folder : exportPath.split(File.pathSeparator)) {
                exportFiles.addAll(com.sun.javacard.util.FileUtils.listAllFilesInFolder(new File(folder), ".exp"));
            }
            library.setExportFiles(exportFiles);
            packager.setPackageItem(library);
        }

        // initialize runs before process, and diagnostics are printed only after both.
        packager.initialize();
        packager.process();

        packager.printDiagnostics(nowarn);

        // After packaging, delete the working/tmp directory.
        FileUtils.deleteDir(packager.getWorkDir());

        // The same result picks the success or failure text of the summary and the exit status.
        boolean result = packager.isOk(true);
        String isOk = result ? ErrorKey.SUCCESS.getMessage() : ErrorKey.FAILED.getMessage();

        if (nowarn && packager.countWarnings() > 0) {
            System.out.println(ErrorKey.noWarnMessage.getMessage());
        }
        System.out.println("Packager/create " + isOk + " [" + packager.countErrors() + " " +
                ErrorKey.Error2.getMessage() + " and " + packager.countWarnings() + " " +
                ErrorKey.Warning2.getMessage() + "]");

        return result ? 0 : 1;
    }

    /**
     * Collects every problem instead of stopping at the first, prints each trimmed message with
     * the Error1 prefix, and returns 1 if any was found, else 0.
     */
    private int validateCommandLine(Packager packag) {
        Vector<String> errorMessages = new Vector<String>();

        String type = packag.getType();
        if (type == null) {
            errorMessages.add(ErrorKey.MissingType.getMessage());
        } else if (!ValidValues.isValidAppType(type)
                && !ValidValues.isValidLibType(type)) {
            errorMessages.add(ErrorKey.InvalidModuleOrLibType.getMessage(type));
        }

        if (packag.getOut() == null) {
            errorMessages.add(ErrorKey.OutFileNotSpecified.getMessage());
        }
        // The package AID is optional, but when given any Throwable from converting it to
        // printable hex marks it invalid.
        if (packag.getPackageAID() != null) {
            try {
                AIDUtils.getAsPrintableHex(packag.getPackageAID());
            } catch (Throwable e) {
                errorMessages.add(ErrorKey.InvalidPackageAID.getMessage(packag.getPackageAID()));
            }
        }
        // Signing needs keystore, alias, key password and store password; each missing one adds
        // its own message.
        if (packag.isSign()) {
            if (packag.getKeystore() == null) {
                errorMessages.add(ErrorKey.MissingKeystore.getMessage());
            }
            if (packag.getAlias() == null) {
                errorMessages.add(ErrorKey.MissingAlias.getMessage());
            }
            if (packag.getPasskey() == null) {
                errorMessages.add(ErrorKey.MissingPassword.getMessage());
            }
            if (packag.getStorepass() == null) {
                errorMessages.add(ErrorKey.MissingStorepass.getMessage());
            }
        }

        if (!errorMessages.isEmpty()) {
            for (String s : errorMessages) {
                System.out.println("[ " + ErrorKey.Error1.getMessage() + "] " + s.trim());
            }
            return 1;
        }
        return 0;
    }

}
