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

        // Options are saved in a field first because processArgs relies on them to tell where an
        // option's values end.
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
        // Values keep being collected until a registered option name turns up or addValue refuses
        // one, so a single option can take several tokens.
        while (iter.hasNext()) {
            String str = (String) iter.next();
            // decrement is needed, because iterator was moved
            // to the next element
            if (options.hasOption(str) && str.startsWith("-")) {
                // Stepping back leaves the option token for the superclass to read as the next
                // option.
                iter.previous();
                break;
            }
            if (!opt.addValue(str)) {
                // A refused value is left in place so that it becomes a plain argument or belongs
                // to the next option.
                iter.previous();
                break;
            }
        }
        // The test below is being used to check if the command has an
        // optional argument or is missed.
        if ((opt.getValues() == null) && (!opt.hasOptionalArg())) {
            throw new MissingArgumentException(
                    MessageFormat.format(messages.getString("argument.missed"),
                    new Object[]{opt.getOpt(), opt.getLongOpt()}));
        }

    }
}
