/*
 * Subtype of ConverterError that adds no state; it is built bare or with a message passed up.
 */
package com.sun.javacard.exportfile;

import com.sun.javacard.converter.ConverterError;

public class ExportFileFormatError extends ConverterError {

    public ExportFileFormatError(){}

    public ExportFileFormatError(String msg) {
        super(msg);
    }
}
