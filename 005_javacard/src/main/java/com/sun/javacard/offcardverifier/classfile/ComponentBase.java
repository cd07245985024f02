package com.sun.javacard.offcardverifier.classfile;

/**
 * Base class for all components.
 * A component is a slightly higher-level version of the corresponding
 * export file structure concept. It keeps a reference to the export file
 * it belongs to.
 */
class ComponentBase {

    // Pointer to containing export file.
    ExportFile file;

    /**
     * Every component keeps its export file so it can resolve constant pool indices later.
     */
    ComponentBase(ExportFile exportFile) {
        file = exportFile;
    }

}
