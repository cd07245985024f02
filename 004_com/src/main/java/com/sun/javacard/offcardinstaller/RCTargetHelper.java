/*
 * Sends installer commands to a target as HTTP POSTs, with every parameter carried in a request
 * header. Each public command checks its required arguments, builds a header list and calls doPost
 * with the command name; the name is appended to the root URL as the last path segment. doPost
 * sends the request, retries once with credentials on a 401, and reads the JC-Status response
 * header. handleResponse then prints the body through the message "response.<status>", and doPost
 * maps the status to 0, 4089 or 1. load alone also streams the bundle file as the request body.
 */
package com.sun.javacard.offcardinstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.Iterator;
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
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Target helper that puts all command parameters into HTTP headers rather than a multipart body.
 */
public class RCTargetHelper extends TargetHelper {

    /**
     * Installed on every POST through HttpMethodParams.RETRY_HANDLER. HttpClient consults it after
     * an I/O failure to decide whether to send the same request again.
     */
    private HttpMethodRetryHandler retryhandler = new HttpMethodRetryHandler() {

        public boolean retryMethod(final HttpMethod method,
                                   final IOException exception,
                                   int executionCount) {
            // executionCount counts attempts so far, so at most five sends are made before giving
            // up.
            if (executionCount >= 5) {
                // Do not retry if over max retry count
                return false;
            }
            // A refused connection is treated as final, because resending would hit the same
            // refusal.
            if (exception instanceof ConnectException) {
                // Connection refused
                return false;
            }
            if (exception instanceof SocketException) {
                // Connection reset
                return false;
            }
            // A server that closed the connection without a response is worth another attempt, up
            // to the five-attempt cap.
            if (exception instanceof NoHttpResponseException) {
                // Retry if the server dropped connection on us
                return true;
            }
            // If the request never fully left the client, the server cannot have acted on it, so
            // resending cannot repeat the operation.
            if (!method.isRequestSent()) {
                // Retry if the request has not been sent fully
                return true;
            }
            // otherwise do not retry
            return false;
        }

    };


    /** Creates a new instance of RCTargetHelper */
    public RCTargetHelper(ResourceBundle messages) {
        super(messages);
    }

    
    /**
     * Returns doPost's code: 0 on success, 4089 passed through, otherwise 1. The bundle name, the
     * type (-1 means unset) and an existing bundle file are required, and a failed check throws
     * before any network traffic.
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
        // The file is checked here so a missing bundle gives a message with its absolute path,
        // instead of the open failing later inside doPost.
        if (!bundle.exists()) {
            throw new Exception(getFormattedResourceString("load.error.4",
                                                           bundle.getAbsolutePath()));
        }
        // Construct the headers
        Vector headers = new Vector();
        // bundleID and type are always sent. Each of the other six headers is sent only when its
        // value is non-null, so the target sees only the fields that were given.
        headers.add(new Header("bundleID", String.valueOf(bundleName)));
        headers.add(new Header("type", Integer.toString(type)));
        if (certificate != null) {
            headers.add(new Header("certificate", certificate));
        }
        if (signature != null) {
            headers.add(new Header("signature", signature));
        }
        if (selfIdServer != null) {
            headers.add(new Header("selfIdServer", selfIdServer));
        }
        if (sslPrivKeyMod != null) {
            headers.add(new Header("sslPrivKeyMod", sslPrivKeyMod));
        }
        if (sslPrivKeyExp != null) {
            headers.add(new Header("sslPrivKeyExp", sslPrivKeyExp));
        }
        if (serverId != null) {
            headers.add(new Header("serverId", serverId));
        }
        // Perform the post
        result = doPost(url, user, password, "load", headers, bundle);
        return result;
    }


    /**
     * Only the bundle name is required; the applet ID, instance ID and install parameters each
     * become a header only when non-null, and no body is sent.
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
        // Construct the headers
        Vector headers = new Vector();
        headers.addElement(new Header("bundleID", bundleName));
        if (appletHexId != null) {
            headers.addElement(new Header("appletID", appletHexId));
        }
        if (instanceHexId != null) {
            headers.addElement(new Header("instanceID", instanceHexId));
        }
        if (installParameters != null) {
            headers.addElement(new Header("installParameters", installParameters));
        }
        // Perform the post
        result = doPost(url, user, password, "create", headers, null);
        return result;
    }


    /**
     * Deletes one instance by its ID, which travels as the single instanceID header.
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
        // Construct headers
        Vector headers = new Vector();
        headers.addElement(new Header("instanceID", appletInstanceName));
        // Perform the post
        result = doPost(url, user, password, "delete", headers, null);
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
        // Construct the headers
        Vector headers = new Vector();
        headers.addElement(new Header("bundleID", bundleName));
        // The boolean travels as the text "1" or "0", because header values are strings.
        headers.addElement(new Header("force", (force == true)? "1" : "0"));
        // Perform the post
        result = doPost(url, user, password, "unload", headers, null);
        return result;
    }


    /**
     * list has no required argument. The detailed header asks the target for sizes, and
     * handleResponse also prints the raw body for this command.
     */
    public int list(String url,
                    String user,
                    String password,
                    boolean showSize)
            throws Exception {
        int result;
        // Construct the headers
        Vector headers = new Vector();
        headers.addElement(new Header("detailed", (showSize == true)? "1" : "0"));
        // Perform the post
        result = doPost(url, user, password, "list", headers, null);
        return result;
    }


    private int doPost(String rootURL, 
                       String user,
                       String password,
                       String form,
                       Vector<Header> headers,
                       File bundle) 
            throws Exception {
        
        int statusCode = 0; 
        
        int libStatus = -1;
        int bundleStatus = -1;

        HttpClient client = new HttpClient();

        // Compute the URL and initialize the Http Method
        if (!rootURL.endsWith("/")) {
            // Without the added slash, the command name would be glued onto the last path segment
            // of the root URL.
            rootURL += "/";
        }
        String fullURL = rootURL + form;
        PostMethod post = new PostMethod(fullURL);
        Header h = null;

        // Add headers
        for (Iterator i = headers.iterator(); i.hasNext();) {
            h = (Header)i.next();
            // setRequestHeader replaces any earlier header of the same name, so a duplicate name
            // in the list keeps only its last value.
            post.setRequestHeader(h);
        }
        // Set after the command headers, so this content type always wins over any Content-Type
        // header in the list.
        post.setRequestHeader("Content-Type", "javacard/module");

        // Set custom retry handler to address failed attempts
        post.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, retryhandler);

        // Only load carries a body: the stream reads the bundle file, and the entity sends
        // whatever the stream yields.
        if (form.equals("load")) {
            // Add the Module InputStream
            InputStream instream = new FileInputStream(bundle);
            RequestEntity entity = new InputStreamRequestEntity(instream);
            post.setRequestEntity(entity);
        }
        try {
            // Execute the Http Method object
            statusCode = client.executeMethod(post);
            String errorMessage = post.getStatusText();

            // Check if the
            // user need to be authenticated
            if (statusCode == 401) {
                // The user and password are only needed once the server demands them. A 401 with
                // either one missing stops with a message instead of a second request.
                if (user == null) {
                    throw new Exception(getResourceString("installer.error.2"));
                }
                if (password == null) {
                    throw new Exception(getResourceString("installer.error.3"));
                }
                // Create the Credentials object required for the
                // Authorisation process
                Credentials usr = new UsernamePasswordCredentials(user, password);
                // AuthScope.ANY lets these credentials answer a challenge from any host, port or
                // realm.
                AuthScope scope = AuthScope.ANY;
                client.getState().setCredentials(scope, usr);
                // The same method object is executed again, now with credentials in the client
                // state. Only this second result is used from here on.
                statusCode = client.executeMethod(post);
                errorMessage = post.getStatusText();
            }

            // Handle the response: the JC-Status header holds the
            // installer status, the body holds its details
            h = post.getResponseHeader("JC-Status");
            // Without JC-Status there is no installer status to report or to map to a return code,
            // so the call fails here.
            if (h == null) {
                throw new Exception(getResourceString("installer.error.4"));
            }
            String jc_Status = h.getValue();
            // The body replaces the earlier status text. handleResponse receives the status text
            // separately, as its errorMessage argument.
            errorMessage = post.getResponseBodyAsString();

            // The error message gives the status code, the error message and
            // details(not mandatory)
            if (errorMessage == null) {
                // A missing body becomes an empty string, so the line splitting in handleResponse
                // yields zero arguments instead of failing on null.
                errorMessage = "";
            }
            // The arguments are, in order: command name, HTTP status, HTTP status text, JC-Status
            // value, and response body.
            handleResponse(form, statusCode, post.getStatusText(), jc_Status, errorMessage);
        }
        finally {
            post.releaseConnection();
        }
        // 2000 and 2010 mean success, 4089 is passed on to the caller,
        // any other status is an error
        int statusNum = Integer.parseInt(h.getValue());
        // For example, JC-Status "2010" gives 0, "4089" gives 4089, and "3000" gives 1.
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
     * Prints the outcome of one command. Only HTTP 200 and 400 carry a report to format; anything
     * else gets a generic error line. The body is split into lines that fill the placeholders of
     * the message keyed by the JC-Status value.
     */
    private void handleResponse(String form, 
                                int statusCode, 
                                String errorMessage,
                                String jc_Status, 
                                String line) {
        // For any other HTTP status, such as 500, the JC-Status and body are not printed at all.
        if (statusCode != 200 && statusCode != 400) {
            System.err.println(getResourceString("installer.error.5"));
            return;
        }

        // Both \r and \n act as separators, and runs of separators give no empty tokens. For
        // example, "a\r\n\r\n b" yields two tokens, "a" and "b" after trimming.
        StringTokenizer tokenizer = new StringTokenizer(line, "\r\n");
        String[] args = new String[tokenizer.countTokens()];
        int counter = 0;
        String token;
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken().trim();
            args[counter++] = token;
        }
        try {
            // Each body line fills {0}, {1} and so on in the message "response.<JC-Status>". For
            // example, status 2000 with body "x\r\ny" formats response.2000 with x and y.
            String response = getFormattedResourceString("response." + jc_Status, 
                                                         (Object[])args);
            System.out.println("\n\n" + response);
            // list output is the body itself, so it is printed in full after the formatted status
            // message.
            if (form.equals("list")) {
                System.out.println("\n\n" + line);
            }
        } 
        catch(Exception ex) {
            // Reached when no message exists for this status, or it cannot be formatted. The raw
            // HTTP status, status text, JC-Status and body are printed so nothing is lost.
            System.err.println(getFormattedResourceString("installer.error.6", jc_Status));
            System.out.println("HTTP Status Code: " + statusCode);
            System.out.println("    message: " + errorMessage);
            System.out.println("JC-Status: " + jc_Status);
            System.out.println("description: " + line);
        }
    }

}
