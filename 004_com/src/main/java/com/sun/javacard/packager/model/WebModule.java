/*
 * A module folder containing WEB-INF: initialization loads WEB-INF/web.xml into a WebXML child
 * item and WEB-INF/classes into a Classes child. Processing validates the web.xml and writes its
 * canonicalized form into the packager work directory. Both phases run the Module base step first
 * and stop if it left the item in error.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.Packager;

import java.io.File;

public class WebModule extends Module {

    private WebXML webXML;

    public WebModule(String folderName) {
        super(folderName);
    }

    @Override
    public void initialize() {
        super.initialize();
        if (this.isOk() == false)
            return;

        String webInfDir = "WEB-INF";
        // A missing web.xml is recorded as an error and leaves webXML null.
        File webXMLFile = new File(folder, webInfDir + "/web.xml");
        if (webXMLFile.exists()) {
            webXML = new WebXML(webXMLFile);
            addItem(webXML);
            webXML.initialize();
        } else {
            String filePath = webXMLFile.getAbsolutePath();
            addError(ErrorKey.WebXmlFileDoesNotExists, filePath);
        }

        File classesFolder = new File(folder, webInfDir + "/classes");
        // A Classes item is still created when the folder is absent, but with a null folder.
        if (classesFolder.exists() == false)
            classesFolder = null;
        classes = new Classes(classesFolder);
        addItem(classes);
        classes.initialize();

        // Content in WEB-INF/lib is not used; its presence only yields a warning.
        File libFolder = new File(folder, webInfDir + "/lib");
        if (libFolder.exists()) {
            addWarning(ErrorKey.WebInfLibFolderIsIgnored,
                    libFolder.getAbsolutePath());
        }

    }

    @Override
    public void processInternal() {
        super.processInternal();
        if (this.isOk() == false)
            return;

        webXML.process();
        Packager p = Packager.getPackager();
        File workDir = new File(p.getWorkDir().getAbsolutePath());
        try {
            // Any failure while saving is reported as an UnexpectedException error and does not
            // propagate.
            webXML.saveCanonicalizedTo(new File(workDir, "WEB-INF/web.xml"));
        } catch (Exception e) {
            e.printStackTrace();
            addError(ErrorKey.UnexpectedException, e.toString());
        }
    }

    public WebXML getWebXML() {
        return webXML;
    }

}
