/*
 * Adds an Ant conditional: a condition name picks one of twelve tests, and the nested then or else
 * block runs depending on the result. init registers then and else as task types so nested
 * elements of those names become ThenTask and ElseTask; addTask stores at most one of each.
 * execute normalizes the condition, expands properties in value, reads the named property, checks
 * that the inputs the chosen test needs are set, and performs one branch, running nothing when
 * that branch is absent.
 */
package com.sun.javacard.ant.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;
import org.apache.tools.ant.UnknownElement;

public class IfTask extends Task implements TaskContainer {
	/**
	 * A condition's position in this array is the opcode that execute switches on, so reordering
	 * entries changes which test runs; indexes 0-7 compare a property with value, 8-9 test only
	 * the property, 10-11 test only a file path.
	 */
	private static final String[] CONDITIONS = {
		"equals",
		"contains",
		"startswith",
		"endswith",
		"not-equals",
		"not-contains",
		"not-startswith",
		"not-endswith",
		"exists",
		"not-exists",
		"file-exists",
		"file-not-exists",
	};
	private static ArrayList<String> opcodesList = new ArrayList<String>(Arrays.asList(CONDITIONS));
	private ThenTask thenTask;
	private ElseTask elseTask;
	private String condition;
	private String name;
	private String value;
	@Override
	public void init() {
		getProject().addTaskDefinition("then", ThenTask.class);
		getProject().addTaskDefinition("else", ElseTask.class);
	}
	/**
	 * Nested elements arrive as UnknownElement; configuring one first yields the real task, and
	 * one that yields no task is skipped. Tasks other than then and else are ignored.
	 */
	public void addTask(Task task) throws BuildException {
		if (task instanceof UnknownElement) {
			((UnknownElement) task).maybeConfigure();
			task = ((UnknownElement) task).getTask();
			if (task == null) {
				return;
			}
		}

		if (task instanceof ThenTask) {
			if (thenTask != null) {
				throw new BuildException("Only one <then> is allowed");
			}
			thenTask = (ThenTask) task;
		} else if (task instanceof ElseTask) {
			if  (elseTask != null) {
				throw new BuildException("Only one <else> is allowed");
			}
			elseTask = (ElseTask) task;
		}
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getCondition() {
		return condition;
	}
	public void setCondition(String opcode) {
		this.condition = opcode;
	}
	/**
	 * Passing false configures this task's own attributes without its nested elements, which
	 * addTask configures one at a time.
	 */
	@Override
	public void maybeConfigure() throws BuildException {
		if (isInvalid()) {
			super.maybeConfigure();
		} else {
			getRuntimeConfigurableWrapper().maybeConfigure(getProject(), false);
		}
	}
	@Override
	public void execute() throws BuildException {
		// A blank or missing condition defaults to equals, and the match is case-insensitive, so
		// "Not-Contains" becomes not-contains at index 5.
		if ((condition == null) || (condition.trim().length() <= 0)) {
			condition = "equals";
		}
		condition = condition.toLowerCase(Locale.US);

		int opcodeIndex = opcodesList.indexOf(condition);
		if (opcodeIndex == -1) {
			throw new BuildException("Invalid opcode " + condition);
		}
		if (name != null) {
			name = name.trim();
			if (name.length() <= 0) {
				name = null;
			}
		}
		if (value != null) {
			value = getProject().replaceProperties(value);
		}

		// An unset property leaves pvalue null, which makes all eight comparison tests false,
		// negated ones included: with the property unset, not-equals is false and the else branch
		// runs.
		String pvalue = null;
		if (name != null) {
			pvalue = getProject().getProperty(name);
		}

		if (opcodeIndex < 8) {
			if (name == null) {
				throw new BuildException("name not set");
			}
			if (value == null) {
				throw new BuildException("value not set");
			}
		} else if ((opcodeIndex == 8) || (opcodeIndex == 9)) {
			if (name == null) {
				throw new BuildException("name not set");
			}
		} else if ((opcodeIndex == 10) || (opcodeIndex == 11)) {
			if (value == null) {
				throw new BuildException("value not set");
			}
		}

		boolean b = false;
		switch (opcodeIndex) {
			case 0 : { // equals
				b = ((pvalue != null) && (pvalue.equals(value)));
				break;
			}
			case 1 : { // contains
				// Example: a property value "abc" with value "b" at index 1 makes contains true.
				b = ((pvalue != null) && (pvalue.indexOf(value) != -1));
				break;
			}
			case 2 : { // startswith
				b = ((pvalue != null) && (pvalue.startsWith(value)));
				break;
			}
			case 3 : { // endswith
				b = ((pvalue != null) && (pvalue.endsWith(value)));
				break;
			}
			case 4 : { // not-equals
				b = ((pvalue != null) && (!pvalue.equals(value)));
				break;
			}
			case 5 : { // not-contains
				b = ((pvalue != null) && (pvalue.indexOf(value) == -1));
				break;
			}
			case 6 : { // not-startswith
				b = ((pvalue != null) && (!pvalue.startsWith(value)));
				break;
			}
			case 7 : { // not-endswith
				b = ((pvalue != null) && (!pvalue.endsWith(value)));
				break;
			}
			case 8 : { // exists
				b = (pvalue != null);
				break;
			}
			case 9 : { // not-exists
				b = (pvalue == null);
				break;
			}
			case 10 : { // file-exists
				// A relative path is resolved against the project base directory.
				b = getProject().resolveFile(value).exists();
				break;
			}
			case 11 : { // file-not-exists
				b = !getProject().resolveFile(value).exists();
				break;
			}
		}

		if (b) {
			if (thenTask  != null) {
				thenTask.perform();
			}
		} else {
			if (elseTask  != null) {
				elseTask.perform();
			}
		}
    }
}
