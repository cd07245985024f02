package com.sun.javacard.converter;

/**
 * Thrown when a class file uses a construct that is refused while it is read, before conversion
 * starts (e.g. a constant pool entry for dynamic calls). The cause is reported through Notifier
 * before it is thrown.
 */
public class PrecheckException extends ConverterException {
    /**
     * No message or cause is attached; the Notifier report holds the details.
     */
    public PrecheckException() {
        super();
    }
}
