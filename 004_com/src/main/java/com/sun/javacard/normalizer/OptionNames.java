package com.sun.javacard.normalizer;

/**
 * enum that provides a convenience structure for handling options
 */
public enum OptionNames {

    /**
     * Each constant must equal a long option name from Constants in upper case. Otherwise option
     * dispatch throws.
     */
    IN,
    EXPORTPATH,
    EXPORTFILE,
    OUT;
}
