/*
 * Shared base for the installer's target helpers. It holds the message bundle given to the
 * constructor and formats messages from it. It also declares the five commands (load, create,
 * delete, unload and list) that each helper implements as a request to the target. Both helpers
 * shown return 0 for success, pass 4089 through, and return 1 for any other installer status.
 */
package com.sun.javacard.offcardinstaller;

import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public abstract class TargetHelper {

    /**
     * Set once by the constructor and read by both message methods; every key lookup depends on
     * it.
     */
    private ResourceBundle resourceBundle = null;


    /** Creates a new instance of TargetHelper */
    public TargetHelper(ResourceBundle messages) {
        resourceBundle = messages;
    }
    
    public final String getResourceString(String key) {
        // ResourceBundle.getString throws MissingResourceException for an absent key, so a wrong
        // key surfaces as an exception.
        return resourceBundle.getString(key);
    }
    
    public final String getFormattedResourceString(String key, 
                                                   Object... args) {
        // MessageFormat replaces {0}, {1} and so on with args in order. For example, "File {0} not
        // found" with "/tmp/a.jar" gives "File /tmp/a.jar not found", and placeholders with no
        // matching argument stay as written.
        return MessageFormat.format(resourceBundle.getString(key), args);
    }
    

    public abstract int load(String url,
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
            throws Exception;


    public abstract int create(String url,
                               String user,
                               String password,
                               String bundleName,
                               String appletHexId,
                               String instanceHexId,
                               String installParameters)
            throws Exception;


    public abstract int delete(String url,
                               String user,
                               String password,
                               String appletInstanceName)
            throws Exception;


    public abstract int unload(String url,
                               String user,
                               String password,
                               String bundleName,
                               boolean force)
            throws Exception;


    public abstract int list(String url,
                             String user,
                             String password,
                             boolean showSize)
            throws Exception;

}
