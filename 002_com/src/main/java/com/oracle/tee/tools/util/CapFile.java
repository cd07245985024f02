/*
 * Opens a CAP archive as a zip file system and indexes its entries by bare file name, so a
 * component such as Header.cap can be fetched wherever the archive stores it. The file is both
 * source and destination, so closing it writes the archive back over itself.
 */
package com.oracle.tee.tools.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class CapFile extends ZipFileSystem {

    public static final String COMPONENT_HEADER          = "Header.cap";
    public static final String COMPONENT_DIRECTORY       = "Directory.cap";
    public static final String COMPONENT_IMPORT          = "Import.cap";
    public static final String COMPONENT_APPLET          = "Applet.cap";
    public static final String COMPONENT_CLASS           = "Class.cap";
    public static final String COMPONENT_METHOD          = "Method.cap";
    public static final String COMPONENT_STATIC_FIELD    = "StaticField.cap";
    public static final String COMPONENT_EXPORT          = "Export.cap";
    public static final String COMPONENT_CONSTANT_POOL   = "ConstantPool.cap";
    public static final String COMPONENT_REFERENCE_LOCATION = "RefLocation.cap";
    public static final String COMPONENT_DESCRIPTOR      = "Descriptor.cap";
    public static final String COMPONENT_DEBUG           = "Debug.cap";
    
    private final HashMap<String, String> map = new HashMap<>();
    
    public CapFile(File cap) throws IOException {
        super(cap, cap);
        for (String path: listAllFiles()) {
            if (path.endsWith("/")) continue;
            // Text after the last slash: the entry pkg/javacard/Header.cap is indexed as
            // Header.cap.
            String name = path.substring(path.lastIndexOf('/') + 1);
            // Two entries with the same bare name would be ambiguous, so construction fails and
            // reports that name.
            if (map.containsKey(name)) throw new DuplicateComponentException(name);
            map.put(name, path);
        }
    }
    
    public InputStream getComponent(String name) throws IOException {
        String path = map.get(name);
        // A missing component gives null, not an exception; stored entry names pass through
        // openToRead unchanged while the current path is /.
        return (path == null)? null : openToRead(path);
    }
    
    static public class DuplicateComponentException extends IllegalArgumentException {
        DuplicateComponentException(String message) {
            super(message);
        }
    }
    
}
