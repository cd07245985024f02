/*
 * Extends the module setup with an APPLET-INF layer. After the base module checks, initialize adds
 * the applet.xml descriptor and the classes folder as child items. processInternal runs the base
 * copy first, then writes a canonical applet.xml into the work directory over the copied one.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.Packager;

import java.io.File;

public class ExtendedModule extends Module {

    private AppletXML appletXML = null;

    // ------------------------------ API ---------------------------

    public ExtendedModule(String in_FolderName) {
        super(in_FolderName);
    }

    @Override
    public void initialize() {
        super.initialize();

        if (!isOk())
            return;

        String APPLETINF_FOLDER = "APPLET-INF";
        File f_appletXML = new File(this.folder, APPLETINF_FOLDER + "/applet.xml");
        if (f_appletXML.exists()) {
            appletXML = new AppletXML(f_appletXML);
            addItem(appletXML);
            appletXML.initialize();
        } else {
            String fName = f_appletXML.getAbsolutePath();
            addError(ErrorKey.AppletXmlFileDoesNotExists, fName);
        }

        File classesFolder = new File(this.folder, APPLETINF_FOLDER + "/classes");
        // A missing classes folder is passed on as null rather than skipped, so a Classes item is
        // still created, added and initialized.
        if (!classesFolder.exists())
            classesFolder = null;
        classes = new Classes(classesFolder);
        addItem(classes);
        classes.initialize();
    }

    @Override
    public void processInternal() {
        super.processInternal();

        if (!isOk())
            return;

        appletXML.process();

        File dir = new File(Packager.getPackager().getWorkDir().getAbsolutePath());

        try {
            // This runs only after super.processInternal has copied the module into the work
            // directory, so the canonical file replaces the copied applet.xml.
            appletXML.saveCanonicalizedTo(new File(dir, "APPLET-INF/applet.xml"));
        } catch (Exception x) {
            x.printStackTrace();
            addError(ErrorKey.UnexpectedException, x.toString());
        }
    }

    public AppletXML getAppletXML() {
        return appletXML;
    }

}
