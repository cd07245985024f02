package com.sun.javacard.cli;

import com.sun.javacard.tools.util.JCToolsLogger;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * Base for one sub-command of a tool. Tool calls setResourceBundle, setup, parse and execute in
 * this order, so options must be registered in setup, before parse runs.
 */
public abstract class SubCommand {

    // Final variables
    public static final String SHORT_VERBOSE = "v";
    public static final String LONG_VERBOSE = "verbose";
    // This variables contain a reference to the resource bundle that contains some
    // information about the tool. It has to be set by the Tool class.
    protected ResourceBundle resourceBundle;
    // Logger of the tool, set by the Tool class.
    protected JCToolsLogger toolsLogger;
    // Contains the command to be processed.
    protected String name;
    // This variable contains a boolean flag that indicates whether the verbose option is present.
    protected boolean verbose;
    // This variable represents the command line as it was read from the
    // command line.
    protected CommandLine commandLine = null;
    // This variable is an array of arguments.
    protected String[] argumentsArray;
    // This variable is an array of options.
    protected Option[] optionsArray;
    // Apache variables
    protected Options options = new Options();

    /**
     * Abstract method that should be used for setting the appropriate data
     * structures and variables before running the command. This means that this
     * method should create all the <code>commandOptions</code> necessary for
     * the command.
     */
    public abstract void setup();

    /**
     * Abstract method that should be used for executing the command. All the
     * logic for the command should be implemented in this function. Basic
     * collaboration objects should be created at this point, and not before.
     * @return the exit code of the command.
     * @throws java.lang.Exception if some of the steps in command execution
     * command raise an exception.
     */
    public abstract int execute() throws Exception;

    /**
     * Abstract implementation of a sub-command for the tools suite. Each
     * sub-command should subclass this class and implement the
     * following methods:
     * <ul>
     * <li><code>setup()</code> with the appropriate options</li>
     * <li><code>execute()</code> with all the tool logic for that command</li>
     * </ul>
     * @param name represents the name of the command.
     */
    public SubCommand(String name) {
        // Every sub-command accepts the verbose flag, since it is registered before the subclass
        // setup adds its own options.
        this.name = name;
        // Add common options.
        options.addOption(new CommandOption(SHORT_VERBOSE, LONG_VERBOSE, false));
    }

    /**
     * Parses all the command line arguments received by subcommands of the
     * tools suite. If at some point the command syntax doesn't match what the command
     * is expecting an exception is thrown.
     * @param params list of command line arguments.
     * @throws java.lang.Exception This exception is thrown when the command line
     * parser finds a syntax error in the input command.
     */
    public void parse(String[] params) throws Exception {
        CommandLineParser parser = new JcBasicParser();
        // The three argument parse is the one JcBasicParser overrides with its unknown option check.
        commandLine = parser.parse(options, params, false);
        // Save options.
        optionsArray = commandLine.getOptions();
        // Save arguments.
        argumentsArray = commandLine.getArgs();
        // Verbose option
        // Search for verbose options and modify status in the tool accordingly.
        for (Option option : optionsArray) {
            // Options are matched by short name, so verbose is set whichever form, short or long,
            // was typed.
            if (option.getOpt().equals(SHORT_VERBOSE)) {
                verbose = true;
            }
        }
    }

    /**
     * Adds an option to the <code>Options</code> container used for the
     * command.
     * @param option the option to be added.
     */
    public final void addOption(Option option) {
        options.addOption(option);
    }

    /**
     * Adds an option group to the <code>Options</code> container.
     * @param optionGroup <code>OptionGroup</code> object to pass to the Apache
     * Commons CLI API.
     */
    public final void addOptionGroup(OptionGroup optionGroup) {
        options.addOptionGroup(optionGroup);
    }

    /**
     * Sets the resource bundle that contains the string resources to be used by
     * this tool.
     * @param resourceBundle the bundle to read strings from.
     */
    public final void setResourceBundle(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    /**
     * This method gets the resource string for this tool.
     * @param name name of the string to retrieve.
     * @return a string as a result of the name parameter.
     */
    public final String getResourceString(String name) {
        // Throws if setResourceBundle has not been called first or the key is absent.
        return resourceBundle.getString(name);
    }

    /**
     * This method gets the resource string for this tool. Additionally it
     * formats the resource string to be used with format. It supports
     * combinations of numbers and strings separated by comas, for example,
     * <code>a string, number and a symbol:{0},{1},{2}</code>, where the first
     * parameter could be a <code>String</code> object, the second a
     * <code>Integer</code> object and the third a <code>Character</code>.
     * @param name name of the string to retrieve and format.
     * @param args list of arguments as <code>Objects</code> that represent the
     * parameters in the resource string.
     * @return a string as a result of the name parameter.
     */
    public final String getFormattedResourceString(String name, Object... args) {
        // Arguments are placed into the {n} placeholders of the bundle pattern in the order given.
        return MessageFormat.format(resourceBundle.getString(name), args);
    }

    /**
     * This method gets the command name.
     * @return the command name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Tries to print several lines of information using the following
     * convention. Lines must appear in the resource bundle following the
     * pattern <code>(measure).number</code>, numbered from 0. The measure
     * preceding the point defines the line prefix under which the text
     * belongs, for example:
     * <ul>
     * <li>help.0=This is a line for help</li>
     * <li>help.1=This is another line for help</li>
     * <li>help.2=This is the last line for help</li>
     * <li>example.0=This is a line for example</li>
     * </ul>
     * the lines prefixed with <code>help</code> can be printed using
     * <code>printLines("help")</code> whereas the line for example can be
     * printed using <code>printLines("example")</code>. Printing stops at the
     * first missing line.
     * @param prefix the prefix for the lines to print, part of the line name.
     * Essentially it is what comes at the left of the dot in the line
     * description in the resource bundle.
     */
    public final void printLines(String prefix) {
        int i;
        String line;
        try {
            // The upper bound serves only as a guard; the loop really ends at the first missing
            // key, because the lookup throws and the method returns.
            for (i = 0; i < Integer.MAX_VALUE; i++) {
                try {
                    line = getResourceString(prefix + "." + i);
                } catch (Exception e) {
                    return;
                }
                // Trimming comes first so that one leading and one trailing quote can be removed
                // even when whitespace surrounds them; only a single quote is taken off each end.
                line = line.trim();
                // Discard quotation marks.
                if (line.startsWith("\"")) {
                    line = line.substring(1);
                }
                if (line.endsWith("\"")) {
                    line = line.substring(0, line.length() - 1);
                }
                System.out.println(line);
            }
        } catch (Exception e) { // Should never happen, but just in case...
            // Any other failure while printing is only logged, so printing never throws to the
            // caller.
            e.printStackTrace();
        }
    }

    /**
     * This method gets the options setting for this tool.
     * @return the options setting for this tool.
     */
    public Options getOptions() {
        return options;
    }

    /**
     * This method gets the command line parameters.
     * @return an array with the command line parameters.
     */
    public final String[] getArgumentsArray() {
        return argumentsArray;
    }

    public final Option[] getOptionsArray() {
        return optionsArray;
    }
}
