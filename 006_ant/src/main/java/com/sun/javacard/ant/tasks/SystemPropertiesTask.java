package com.sun.javacard.ant.tasks;

import java.util.Properties;

import org.apache.tools.ant.Task;

/**
 * Prints the current system properties and
 * the JC_CONNECTED_HOME environment variable.
 */
public class SystemPropertiesTask extends Task {

    public void execute() {
        // getenv returns null when the variable is unset, which prints as "null".
        String jch = System.getenv("JC_CONNECTED_HOME");
        System.out.println("JC_CONNECTED_HOME is set to " + jch);
        
        Properties p = System.getProperties();
        p.list(System.out);
    }
}
