package com.sun.javacard.ant.tasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 *  Validates an XML file against an schema. Both must exist.
 *
 */
public class ValidateXMLTask extends Task {

    private String condition;
    private String xmldoc;
    private String schemadoc;

    private String errorInfo;
    private String errorMessageName;
    private String resultFlagName;

    public void setErrorMessageName(String value) {
        errorMessageName = value;
    }

    public void setResultFlagName(String value) {
        resultFlagName = value;
    }

    public void setXmldoc(String xml) {
        xmldoc = xml;
    }

    public void setSchemadoc(String schema) {
        this.schemadoc = schema;
    }

     /**
     *  Perform the Ant task, throws an exception if any, check if the
     *  file is valid or not.  Then set two properties accordingly.
     */
     public void execute() throws BuildException {
        // ErrorInfo is reset to "0" on every run, before any parameter is checked.
        getProject().setProperty("ErrorInfo", "0");

	if (xmldoc == null)
		throw new BuildException("No XML document parameter");

	boolean success = XmlValidation.isValid(xmldoc, schemadoc);
	// The result flag receives "true" or "false". The error message property is set only on
	// failure, so the flag should be read first.
	getProject().setProperty(resultFlagName, "" + success);
	if (!success)
		getProject().setProperty(errorMessageName,
			XmlValidation.getErrorInfo());
	}
}
