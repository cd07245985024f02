package com.sun.javacard.ant.tasks;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Commandline;

/**
 * Deploys a CAP file: generates an APDU script with Scriptgen, wraps it in the header and footer,
 * then sends it to the card.
 */
public class DeployCapTask extends APDUToolTask {

    /** The class name for the Scriptgen tool */
    final private static String ScriptgenClassName =
	"com.sun.javacard.scriptgen.Main" ;

    final protected static String eol =
	System.getProperty("line.separator", "\n");

    final protected static String header = 
	"powerup; "+eol+
	eol+ 
	"0x00 0xA4 0x04 0x00 0x09 0xa0 0x00 0x00 0x00 0x62 0x03 0x01 0x08 0x01 0x7F;"+eol+
	"// 90 00 = SW_NO_ERROR"+eol;

    final protected static String footer = 
	eol+
	"powerdown;"+eol;
			     
    // Options
    protected String capName;

    public DeployCapTask () {
	super();
    }


    /*-[ Task Options ]----------------------------------*/
    public void setCapFile(String cf) {
	capName = cf;
    }


    /*-[ Implementation ]--------------------------------*/
    /**
     * Runs the Scriptgen tool to generate the APDU script 
     * from the CAP file. The Scriptgen class is invoked via
     * the java task.
     */
    protected void generateScriptFile() throws BuildException {

	// With no script file name set, a new temporary file receives the Scriptgen output and is then
	// rewritten in place.
	if (scriptFileName == null) {
	    try {
		File scriptFile = 
		    File.createTempFile("APDUToolScriptFile", "");
		scriptFileName = scriptFile.getAbsolutePath();
	    } catch (IOException e) {
		throw new BuildException
		    (messages.getString("deploycap.genScriptFileError"));
	    }
	}
	
	//
        // Set up arguments
	//
	clearArgs();
	// -o option
	Commandline.Argument outFileNameOption = createArg();
	// Argument order matters here: -o and its value come first, then the CAP file.
	outFileNameOption.setValue("-o");
	Commandline.Argument outFileNameArg = createArg();
	outFileNameArg.setValue(scriptFileName);
	// CAP file
	if (capName == null)
	    throw new BuildException
		(messages.getString("deploycap.noCapName"));
	Commandline.Argument capFile = createArg();
	capFile.setValue(capName);
	//
	// Execute
	//
	setClassname(ScriptgenClassName);
	setFork(true);
	// A nonzero exit of the forked Scriptgen process fails the build before the script is read.
	if (executeJava() != 0) {
	    throw new BuildException
		(messages.getString("deploycap.scriptgenError"));
	}		
    
	//
	// Modify the script file
	//
	String line = null;
	// The whole script is buffered because it is read from and written back to the same file.
	StringBuffer outputBuffer = new StringBuffer();
	// header
	outputBuffer.append(header+eol);

	// Read from the generated file, and put in buffer
	BufferedReader reader = null;
	OutputStream os = null;
	PrintWriter pw = null;
	try {
	    reader = 
		new BufferedReader(new FileReader(scriptFileName));
	    // readLine strips line terminators, so each line gets the platform eol appended again.
	    while ((line = reader.readLine()) != null) {
		outputBuffer.append(line+eol);
	    }
	    reader.close();
	    // footer
	    outputBuffer.append(footer);
	    // Write the stuff out
	    os = 
		new BufferedOutputStream(new FileOutputStream(scriptFileName));
	    pw = new PrintWriter(os);
	    pw.print(outputBuffer.toString());
	    pw.flush();
	    os.flush();
	    os.close();
	} catch (IOException ioe) {
	    throw new BuildException
		(messages.getString("deploycap.scriptFileError"));
	} finally {
	    // Closing again in finally covers the failure path; errors from close are ignored there.
	    if (reader != null) {
		try { reader.close(); } catch (IOException ioe) {}
	    }
	    if (os != null) {
		try { os.close(); } catch (IOException ioe) {}
	    }
	    if (pw != null) {
		pw.close();
	    }
	}
    }

    @Override
    public void execute() throws BuildException {
	// Disclaimer
	printDisclaimer();
	// First generate the script in the required format
	generateScriptFile();
	// The card is initialised only after the script file has been fully rewritten.
	initCard();
	// Exec with verbose output
	sendAPDUSToCard(true);
    }

}
