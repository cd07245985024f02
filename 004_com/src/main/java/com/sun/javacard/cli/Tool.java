package com.sun.javacard.cli;

import com.sun.javacard.tools.util.JCToolsLogger;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * Dispatches the first command line token to a registered sub-command class and runs it with the
 * tool's resource bundle.
 */
public class Tool {

    // String constants.
    private static final String ERROR_MESSAGE_1 = "tool.error.1";
    private static final String ERROR_MESSAGE_2 = "tool.error.2";
    // Private variables.
    private Hashtable<String, Class<? extends SubCommand>> subCommandHandlers =
            new Hashtable<String, Class<? extends SubCommand>>();
    private Class<? extends SubCommand> selectedSubCommandClass = null;
    private ResourceBundle resourceBundle = null;
    // Logger of the tool, reading its keys from the tool's resource bundle; handed on to the
    // sub-command.
    protected JCToolsLogger toolsLogger;

    /**
     * Abstraction for the tools included in the tools suite. A tool must
     * register at least one sub-command and load its resource bundle.
     * @param resourceBundleName name of the resource bundle of this tool.
     */
    public Tool(String resourceBundleName) {
        // Create the resource bundle for this particular tool.
        resourceBundle = ResourceBundle.getBundle(resourceBundleName);
        toolsLogger = JCToolsLogger.getLogger(resourceBundleName, resourceBundleName);
    }

    /**
     * This method gets the resource string for this tool.
     * @param name name of the string to retrieve.
     * @return a string as a result of the name parameter.
     */
    public final String getResourceString(String name) {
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
        return MessageFormat.format(resourceBundle.getString(name), args);
    }

    /**
     * This method adds a sub-command to the tool.
     * @param name the name of the subcommand.
     * @param clz the class that handles the subcommand.
     */
    public final void registerSubCommand(String name, Class<? extends SubCommand> clz) {
        // Registering a name again replaces the earlier handler.
        subCommandHandlers.put(name, clz);
    }

    /**
     * Tries to print several lines of information using the following
     * convention. Lines must appear in the resource bundle following
     * the pattern <code>(measure).number</code>, numbered from 0. The measure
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
            // The loop ends at the first missing index, so a gap in the numbering hides all later
            // lines.
            for (i = 0; i < Integer.MAX_VALUE; i++) {
                try {
                    line = getResourceString(prefix + "." + i);
                } catch (Exception e) {
                    return;
                }
                line = line.trim();
                // Discard quotation marks.
                if (line.startsWith("\"")) {
                    line = line.substring(1);
                }
                if (line.endsWith("\"")) {
                    line = line.substring(0, line.length() - 1);
                }
                System.out.println(line);
                // Flushing after every line keeps these lines in order with whatever the
                // sub-command prints next.
                System.out.flush();
            }
        } catch (Exception e) { // Should never happen, but just in case...
            // Failures other than a missing key are reported as a corrupt properties file and
            // never propagate.
            System.err.println("messages.properties file corrupted.");
        }
    }

    /**
     * This method tries to run the tool using the parameters passed in the
     * command line. It chooses the appropriate sub-command and executes it.
     * @param args the array of parameters passed from the command line to the tool.
     * @param nologo true to avoid showing the tool header.
     * @return the exit code of the sub-command.
     * @throws Exception if the command line is invalid or the sub-command fails.
     */
    public final int runTool(String[] args, boolean nologo) throws Exception {
        return executeTool(args, nologo);
    }

    /**
     * This method tries to run the tool using the parameters passed in the
     * command line, showing the tool header. It chooses the appropriate
     * sub-command and executes it.
     * @param args the array of parameters passed from the command line to the tool.
     * @return the exit code of the sub-command.
     * @throws Exception if the command line is invalid or the sub-command fails.
     */
    public final int runTool(String[] args) throws Exception {
        return executeTool(args, false);
    }

    /**
     * This method tries to run the tool using the parameters passed in the command
     * line. It chooses the appropriate sub-command and executes it.
     * @param argsFromCmdLine the array of parameters passed from the command line to the tool.
     * @param nologo true to avoid showing the tool header.
     * @return the exit code of the sub-command.
     * @throws Exception if the command line is invalid or the sub-command fails.
     */
    private final int executeTool(String[] argsFromCmdLine, boolean nologo) throws Exception {
        String subCmdNameTypedOnCmdLine;
        // Print tool header message unless suppressed.
        if (!nologo) {
            // The header appears before any argument checks, so it shows even when the command
            // line is rejected.
            printLines("header");        //Print tools suite header
        }
        // Check the command line.
        if (argsFromCmdLine.length > 0) {
            subCmdNameTypedOnCmdLine = argsFromCmdLine[0];
        } else {
            // Calling the tool with no arguments at all is an error, since the first token must
            // name a sub-command.
            String errorMessage = getResourceString(ERROR_MESSAGE_1);
            throw new Exception(errorMessage);
        }
        // Strip the sub-command name from the command line parameters.
        String[] subCmdParametersArray = new String[argsFromCmdLine.length - 1];
        System.arraycopy(argsFromCmdLine, 1, subCmdParametersArray, 0, subCmdParametersArray.length);
        // Search for the proper sub-command in the table.
        selectedSubCommandClass = subCommandHandlers.get(subCmdNameTypedOnCmdLine);
        // The name must match a registration exactly, including case.
        if (selectedSubCommandClass == null) {
            String errorMesage =
                    getFormattedResourceString(ERROR_MESSAGE_2, subCmdNameTypedOnCmdLine);
            throw new Exception(errorMesage);
        }
        // Instantiate the appropriate sub-command and execute it.
        SubCommand selectedSubCommandObject = selectedSubCommandClass.newInstance();
        // Set the resource bundle.
        selectedSubCommandObject.setResourceBundle(resourceBundle);
        selectedSubCommandObject.toolsLogger = toolsLogger;
        // Prepare the sub-command.
        selectedSubCommandObject.setup();
        // Try to parse the command line.
        selectedSubCommandObject.parse(subCmdParametersArray);
        // Execute the sub-command. Result will contain the exit code.
        int result = selectedSubCommandObject.execute();
        // Return the execution result.
        return result;
    }
}
