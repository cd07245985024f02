package com.sun.javacard.ant.tasks;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Validates an XML file against an XSD schema file. Can be run from
 * the command line through main().
 * 
 * Usage: <code>XmlValidation xmlFilePath xsdFilePath</code>
 * 
 * Exits with status 1 if the number of arguments is wrong. Otherwise
 * prints the result of the validation to standard error, including
 * the error information on failure.
 * 
 */
public class XmlValidation {

    /**
     * These fields are static, so every caller shares them. errorInfo holds only the outcome of
     * the most recent isValid call.
     */
    public static String xmldocString;

    public static String schemadocString;

    public static String usageString = "usage: XmlValidation <xmlDocument> <schemaDocument>";

    public static String successString =
	"validated \"%s\" against \"%s\" successfully!\n";

    /**
     * The third placeholder receives errorInfo. For example, it can yield "Error #Step 2:..." when
     * the schema fails to load.
     */
    public static String failureString =
	"failed validation: \"%s\" against \"%s\". Error #%s!\n";

    public static String errorInfo = null;

    /**
     * Only the exact two-argument form runs. Otherwise the usage line is printed and the JVM exits
     * with status 1. A failed validation is reported on standard error without changing the exit
     * status.
     */
    public static void main(String[] args) {

	if (args.length == 2) {
	    xmldocString = args[0];
	    schemadocString = args[1];
	} else {
	    usage(true);
	    System.exit(1);
	}

	if (isValid(xmldocString, schemadocString)) {
	    System.err.format(successString, xmldocString, schemadocString);
	} else {
	    System.err.format(failureString, xmldocString, schemadocString,
		    errorInfo);
	}
    }

    private static void usage(boolean isError) {

	if (isError) {
	    System.err.println(usageString);
	}
    }

    /**
     * Returns true if an XML file is valid according to a specified XSD schema
     * file. The error information is accessible by calling the
     * getErrorInfo() method if the function returns false.
     */
    public static boolean isValid(String xmldoc, String xsddoc) {

	// Validate this file.

	Document document = null;
	Validator validator = null;
	// Resetting here means getErrorInfo never reports a failure left over from an earlier call.
	errorInfo = null;

	// Make a document builder from its factory.

	try {

	    DocumentBuilderFactory builderFactory =
		DocumentBuilderFactory.newInstance();

	    // Ensure that the factory makes
	    // namespace-aware document builders.

	    builderFactory.setNamespaceAware(true);

	    // Do not resolve external entities.

	    builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    // External general and parameter entities are disabled and references are not expanded.
	    // The document is read using only its own content.
	    builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    builderFactory.setExpandEntityReferences(false);
	    DocumentBuilder parser = builderFactory.newDocumentBuilder();


  
	    // Parse the document. This is needed to create
	    // a DOM source object for the subsequent validation.

	    document = parser.parse(new File(xmldoc));

	    // Make a schema factory.

	    SchemaFactory factory =
		SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

	    // Make a schema object.

	    Source schemaFile = new StreamSource(new File(xsddoc));
	    Schema schema = factory.newSchema(schemaFile);

	    // Get a validator from the schema object.

	    validator = schema.newValidator();

	} catch (ParserConfigurationException e) {
	    // The "Step N:" prefix tells which stage failed: 1 parser setup, 2 XML or schema parse
	    // error, 3 I/O reading either file. Validation adds 4 and 5 below.
	    errorInfo = "Step 1:" + e.toString();
	} catch (SAXException e) {
	    errorInfo = "Step 2:" + e.toString();
	} catch (IOException e) {
	    errorInfo = "Step 3:" + e.toString();
	} finally {
	    // Any caught setup failure returns false here. Reaching validation therefore means the
	    // document and validator were both created.
	    if (errorInfo != null)
		return false;
	}

	// Check the document.

	try {
	    // The already-parsed DOM is validated, so the namespace and entity settings above decide
	    // what the schema sees.
	    validator.validate(new javax.xml.transform.dom.DOMSource(document));
	} catch (SAXException e) {
	    errorInfo = "Step 4:" + e.toString();
	} catch (IOException e) {
	    errorInfo = "Step 5:" + e.toString();
	}

	if (errorInfo != null)
	    return false;

	return true;
    }

    /**
     * Returns an empty string, never null, when the last call succeeded or no call has been made.
     */
    public static String getErrorInfo() {
	if (errorInfo == null)
	    return "";
	else
	    return errorInfo;
    }
}
