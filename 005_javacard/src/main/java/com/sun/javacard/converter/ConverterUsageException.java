/*
 * A ConverterException subtype adding nothing, so handlers of ConverterException catch it too.
 */
package com.sun.javacard.converter;

public final class ConverterUsageException extends ConverterException 
{}
