package com.sun.javacard.ant.tasks;

import org.apache.tools.ant.taskdefs.Sequential;

/**
 * The nested &lt;else&gt; of IfTask: its tasks run in order when the condition does not hold.
 */
public class ElseTask extends Sequential {
}
