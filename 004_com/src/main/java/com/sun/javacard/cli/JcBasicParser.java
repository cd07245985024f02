package com.sun.javacard.cli;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * This class is a custom command line parser for the tools suite.
 */
public class JcBasicParser extends BasicParser {
    // Resource bundle

    private static ResourceBundle messages =
            ResourceBundle.getBundle("com/sun/javacard/cli/messages");
    // Private variables

    private Options options;

    /**
     * Implementation of the parse method from the superclass. It parses the list
     * of command line arguments and flattens them. If an unknown token starting
     * with '-' is found an <code>UnrecognizedOptionException</code> exception
     * is thrown. Otherwise the command is parsed using the features of the
     * superclass. This function returns a <code>CommandLine</code> object
     * containing an array with the options and the arguments.
     * @param opts list of valid <code>Options</code>.
     * @param params command line params.
     * @param stopAtNonOption passed on to the flattening and parsing of the
     * superclass.
     * @return a <code>CommandLine</code> object containing the options and
     * arguments.
     * @throws ParseException reports an unknown token on the command line.
     */
    @Override
    public CommandLine parse(Options opts, String[] params, boolean stopAtNonOption)
            throws ParseException {
        this.options = opts;
        // Flattening only feeds the unknown option check; the superclass parse below works again
        // from the original params.
        List<String> args = Arrays.asList(flatten(options, params, stopAtNonOption));
        ListIterator li = args.listIterator();
        // Find parts that starts with '-' and aren't contained in opts.
        while (li.hasNext()) {
            String str = (String) li.next();
            // An option that is not registered is rejected before parsing starts; any registered
            // form of a name, short or long, passes this check.
            if (str.startsWith("-") && !options.hasOption(str)) {
                throw new UnrecognizedOptionException(
                        MessageFormat.format(messages.getString("option.unrecognized"), str));
            }
        }

        return super.parse(opts, params, stopAtNonOption);
    }

    /**
     * Implementation of the superclass method. Values are added to the option
     * until another known option is reached. A
     * <code>MissingArgumentException</code> exception is thrown only when no
     * value was found and the option's argument is not optional.
     * @param opt the option to collect values for.
     * @param iter iterator over the remaining command line tokens.
     * @throws ParseException if a required argument is missing.
     */
    @Override
    public void processArgs(Option opt, ListIterator iter)
            throws ParseException {
        // commons-cli no longer lets a parser add values to an Option itself, so the superclass
        // collects them, until a registered option name turns up or the option refuses a value;
        // only its missing argument message is replaced by this tool's.
        try {
            super.processArgs(opt, iter);
        } catch (MissingArgumentException e) {
            throw new MissingArgumentException(
                    MessageFormat.format(messages.getString("argument.missed"),
                    new Object[]{opt.getOpt(), opt.getLongOpt()}));
        }
    }
}
