/*
 * Sends installer commands to a target as multipart HTTP POSTs, one form field per parameter. Each
 * public command checks its required arguments, builds an array of parts and calls doPost with the
 * command name; the name is appended to the root URL. doPost sends the request and retries once
 * with credentials on a 401. It reads the JC-Status response header and passes the result to
 * handleResponse to print, then maps the status to 0, 4089 or 1. load uploads the bundle as a file
 * part, alongside its signature and certificate.
 */
package com.sun.javacard.offcardinstaller;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Target helper that sends each command's parameters as parts of a multipart request body.
 */
public class RITargetHelper extends TargetHelper {

    /**
     * Installed on every POST through HttpMethodParams.RETRY_HANDLER. It decides whether
     * HttpClient resends a request after an I/O failure, with at most five attempts.
     */
    private HttpMethodRetryHandler retryhandler = new HttpMethodRetryHandler() {

        public boolean retryMethod(final HttpMethod method,
                                   final IOException exception,
                                   int executionCount) {
            if (executionCount >= 5) {
                // Do not retry if over max retry count
                return false;
            }
            // Refused or reset connections end the retries at once.
            if (exception instanceof ConnectException) {
                // Connection refused
                return false;
            }
            if (exception instanceof SocketException) {
                // Connection reset
                return false;
            }
            // A dropped connection with no response is retried, subject to the attempt cap above.
            if (exception instanceof NoHttpResponseException) {
                // Retry if the server dropped connection on us
                return true;
            }
            // A request that was not fully sent cannot have been acted on, so sending it again is
            // allowed.
            if (!method.isRequestSent()) {
                // Retry if the request has not been sent fully
                return true;
            }
            // otherwise do not retry
            return false;
        }

    };

    /** Creates a new instance of RITargetHelper */
    public RITargetHelper(ResourceBundle messages) {
        super(messages);
    }


    /**
     * Requires the bundle name, a type other than -1, a signature, a certificate and an existing
     * bundle file. The signature and certificate errors quote the manifest's absolute path, so
     * manifest must be given whenever either of them is missing.
     */
    public int load(String url,
                    String user,
                    String password,
                    String bundleName,
                    File bundle,
                    File manifest,
                    String certificate,
                    String signature, 
                    String selfIdServer, 
                    String sslPrivKeyMod,
                    String sslPrivKeyExp,
                    String serverId,
                    int type)
            throws Exception {
        int result;
        if (bundleName == null) {
            throw new Exception(getResourceString("load.error.1"));
        }
        if (type == -1) {
            throw new Exception(getResourceString("load.error.11"));
        }
        if (signature == null) {
            throw new Exception(getFormattedResourceString("load.error.6", 
                                                           manifest.getAbsolutePath()));
        }
        if (certificate == null) {
            throw new Exception(getFormattedResourceString("load.error.7", 
                                                           manifest.getAbsolutePath()));
        }
        if (!bundle.exists()) {
            throw new Exception(getFormattedResourceString("load.error.4", 
                                                           bundle.getAbsolutePath()));
        }
        // Compute number of parts.
        // The secondary server parts are only sent when all of them are given.
        Part[] parts = null;
        // The four server values are sent as a group. If any one is null, all four are left out
        // and the message has 5 parts instead of 9.
        if (selfIdServer != null && 
            sslPrivKeyMod != null && 
            sslPrivKeyExp != null && 
            serverId != null) {
            // Create 9 parts
            parts = new Part[9];
        }
        else {
            // Create 5 parts
            parts = new Part[5];
        }
        // Add the different Parts which constitute the
        // multipart message.
        parts[0] = new FilePart("bundleFile", bundle, "application/java-archive", null);
        parts[1] = new StringPart("bundleID", bundleName);
        parts[2] = new StringPart("signature", signature);
        parts[3] = new StringPart("certificate", certificate);
        // type is always the last part: index 4 in the short layout, index 8 in the long one.
        if (parts.length == 5) {
            parts[4] = new StringPart("type", Integer.toString(type));
        }
        else {
            parts[4] = new StringPart("selfIdServer", selfIdServer);
            parts[5] = new StringPart("sslPrivKeyMod", sslPrivKeyMod);
            parts[6] = new StringPart("sslPrivKeyExp", sslPrivKeyExp);
            parts[7] = new StringPart("serverId", serverId);
            parts[8] = new StringPart("type", Integer.toString(type));
        }
        // The parts become the multipart body of a POST to "<url>/load".
        result = doPost(url, user, password, "load", parts);
        return result;
    }


    /**
     * Checks the install parameters before building the request. Then it sends bundleID, plus each
     * of the applet ID, instance ID and install parameters that is non-null, as its own part.
     */
    public int create(String url,
                      String user,
                      String password,
                      String bundleName,
                      String appletHexId,
                      String instanceHexId,
                      String installParameters)
            throws Exception {
        int result;
        if (bundleName == null) {
            throw new Exception(getResourceString("create.error.1"));
        }
        if (installParameters != null) {
            // Hex text must come in whole bytes, so an odd length is refused. For example, "0A1"
            // has 3 characters and gets create.error.3.
            if (installParameters.length() % 2 == 1) {
                throw new Exception(getResourceString("create.error.3"));
            }
            // Each character is parsed on its own as base 16, so any non-hex character fails. For
            // example, "0G" throws create.error.4, while "0a1F" passes. An empty string passes
            // both checks and is sent as an empty part.
            for (int i = 0; i < installParameters.length(); i++) {
                try {
                    Integer.parseInt(installParameters.substring(i, i+1), 16);
                }
                catch (NumberFormatException ex) {
                    throw new Exception(getResourceString("create.error.4"));
                }
            }
        }
        
        // Compute how many parts there are
        Vector parts = new Vector();
        parts.addElement(new StringPart("bundleID", bundleName));
        if (appletHexId != null) {
            parts.addElement(new StringPart("appletID", appletHexId));
        }
        if (instanceHexId != null) {
            parts.addElement(new StringPart("instanceID", instanceHexId));
        }
        if (installParameters != null) {
            parts.addElement(new StringPart("installParameters", installParameters));
        }

        // The array is sized to the parts actually collected, from 1 up to 4.
        Part[] envelopeParts = new Part[parts.size()];
        parts.toArray(envelopeParts);
        result = doPost(url, user, password, "create", envelopeParts);
        return result;
    }


    /**
     * Sends a single instanceID part; a null name is refused before any request is made.
     */
    public int delete(String url,
                      String user,
                      String password,
                      String appletInstanceName)
            throws Exception {
        int result;
        if (appletInstanceName == null) {
            throw new Exception(getResourceString("delete.error.1"));
        }
        Part[] parts = new Part[1];
        parts[0] = new StringPart("instanceID", appletInstanceName);
        result = doPost(url, user, password, "delete", parts);
        return result;
    }


    public int unload(String url,
                      String user,
                      String password,
                      String bundleName,
                      boolean force)
            throws Exception {
        int result;
        if (bundleName == null) {
            throw new Exception(getResourceString("unload.error.1"));
        }
        Part[] parts = new Part[2];
        parts[0] = new StringPart("bundleID", bundleName);
        // force travels as "1" or "0" in its own part.
        parts[1] = new StringPart("force", (force == true)? "1" : "0");
        result = doPost(url, user, password, "unload", parts);
        return result;
    }


    /**
     * Sends one detailed part; "1" asks the target to include sizes in its listing.
     */
    public int list(String url,
                    String user,
                    String password,
                    boolean showSize)
            throws Exception {
        int result;
        Part[] parts = new Part[1];
        parts[0] = new StringPart("detailed", (showSize == true)? "1" : "0");
        result = doPost(url, user, password, "list", parts);
        return result;
    }


    /**
     * Appends form to rootURL with exactly one slash in between and posts the parts as a multipart
     * body. It retries once with credentials on a 401, prints the outcome through handleResponse,
     * and maps JC-Status to a return code. The connection is released on every path.
     */
    private int doPost(String rootURL, 
                       String user,
                       String password,
                       String form,
                       Part[] parts) 
        throws Exception {
        
        int statusCode = 0;                

        int libStatus = - 1;
        int bundleStatus = - 1;

        HttpClient client = new HttpClient();

        // Compute URL and initialize Http Method.
        if (!rootURL.endsWith("/")) {
            rootURL += "/";
        }
        String fullURL = rootURL + form;
        PostMethod post = new PostMethod(fullURL);

        // Set custom retry handler to address failed attempts
        post.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, retryhandler);
               
        // Add array of Multipart Objects
        post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
        
        // Assigned only inside the try block. Every exit from that block without a value throws,
        // so the value is always set when the status mapping after finally runs.
        String jc_Status;
        try {
            // Execute
            statusCode = client.executeMethod(post);
            String errorMessage = post.getStatusText();
        
            // Check if user need to be authenticated.
            if (statusCode == 401) {
                if (user == null) {
                    throw new Exception(getResourceString("installer.error.2"));
                }
                if (password == null) {
                    throw new Exception(getResourceString("installer.error.3"));
                }
                // Create the Credentials object required for the 
                // Authorisation process.
                Credentials usr =
                    new UsernamePasswordCredentials(user, password);
                // These credentials are offered to any host, port and realm that challenges this
                // client.
                AuthScope scope = AuthScope.ANY;
                client.getState().setCredentials(scope, usr);
                // The same PostMethod and multipart entity are executed again on the
                // now-authenticated client.
                statusCode = client.executeMethod(post);
                errorMessage = post.getStatusText();
            }
            Header h = post.getResponseHeader("JC-Status");
            // A response without JC-Status cannot be interpreted, so the command fails with
            // installer.error.4.
            if (h == null) {
                throw new Exception(getResourceString("installer.error.4"));
            }
            jc_Status = h.getValue();
            errorMessage = post.getResponseBodyAsString();
            if (errorMessage == null) {
                // A missing body becomes an empty string, so handleResponse gets zero lines
                // instead of null.
                errorMessage = "";
            }
            handleResponse(form, statusCode, post.getStatusText(), jc_Status, errorMessage);
        }
        catch(UnknownHostException Ex) {
            // An unresolvable host name in the URL is reported as the installer's own message, not
            // as the raw network exception.
            throw new Exception(getResourceString("installer.error.1"));
        }
        finally {
            post.releaseConnection();
        }

        // 2000 and 2010 mean success, 4089 is passed on to the caller,
        // any other status is an error
        int statusNum = Integer.parseInt(jc_Status);
        if (statusNum == 2000 || statusNum == 2010) {
            return 0;
        }
        else if (statusNum == 4089) {
            return statusNum;
        }
        else {
            return 1;
        }
    }


    /**
     * Prints the report for HTTP 200 or 400 by formatting the message "response.<JC-Status>". The
     * trimmed body lines fill its placeholders in order, and list also gets the raw body printed.
     */
    private void handleResponse(String form, 
                                int statusCode, 
                                String errorMessage,
                                String jc_Status, 
                                String line) {
        // Any other HTTP status gets only the generic installer.error.5 line.
        if (statusCode != 200 && statusCode != 400) {
            System.err.println(getResourceString("installer.error.5"));
            return;
        }

        // Each \r or \n splits the body, and blank lines vanish. For example, "ok\r\n\r\n12" gives
        // two arguments, "ok" and "12".
        StringTokenizer tokenizer = new StringTokenizer(line, "\r\n");
        String[] args = new String[tokenizer.countTokens()];
        int counter = 0;
        String token;
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken().trim();
            args[counter++] = token;
        }
        try {
            // If the bundle has no message for this status, or the format fails, the catch below
            // prints the raw fields instead.
            String response = getFormattedResourceString("response." + jc_Status, 
                                                         (Object[])args);
            System.out.println("\n\n" + response);
            if (form.equals("list")) {
                System.out.println("\n\n" + line);
            }
        } 
        catch(Exception ex) {
            // The fallback shows the HTTP status, the status text, JC-Status and the untouched
            // body, one per line.
            System.err.println(getFormattedResourceString("installer.error.6", 
                                                          jc_Status));
            System.out.println("HTTP Status Code: " + statusCode);
            System.out.println("    message: " + errorMessage);
            System.out.println("JC-Status: " + jc_Status);
            System.out.println("description: " + line);
        }
    }


}
