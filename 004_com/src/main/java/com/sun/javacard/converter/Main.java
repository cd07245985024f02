/*
 * Passes the command line unchanged to ConverterHarness.main.
 */
package com.sun.javacard.converter;

/**
 * Converter entry point.
 */
public class Main {
    public static void main(String[] args) {
        ConverterHarness.main(args);
    }
}
