/*
 * String constants: three single words, then input, export path, export file and output options,
 * each given as a one-letter form and a longer form.
 */
package com.sun.javacard.normalizer;

/**
 * interface that stores some constants
 */
public interface Constants {
    public String NORMALIZE = "normalize";
    public String HELP = "help";
    public String COPYRIGHT = "copyright";
    /**
     * Each short form is followed by its long form.
     */
    public String SHORT_IN = "i";
    public String LONG_IN = "in";
    public String SHORT_EXPORTPATH = "p";
    public String LONG_EXPORTPATH = "exportpath";
    public String SHORT_EXPORTFILE = "f";
    public String LONG_EXPORTFILE = "exportfile";
    public String SHORT_OUT = "o";
    public String LONG_OUT = "out";
 
    
}
