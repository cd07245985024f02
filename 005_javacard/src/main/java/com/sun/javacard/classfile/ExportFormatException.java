/*
 * Signals that export file content breaks the expected format.
 */
package com.sun.javacard.classfile;

import com.sun.javacard.converter.ConverterError;

public final class ExportFormatException extends ConverterError {
}
