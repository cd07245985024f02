package com.sun.javacard.ant.tasks;

import org.apache.tools.ant.taskdefs.Sequential;

/**
 * The nested &lt;then&gt; of IfTask: its tasks run in order when the condition holds.
 */
public class ThenTask extends Sequential {
}
