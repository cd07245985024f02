package com.sun.javacard;

import java.util.ResourceBundle;

public class ToolsVersion {

    /**
     * Loaded once when the class initializes; if the bundle is missing, getBundle throws
     * MissingResourceException and the class fails to initialize.
     */
    protected static final ResourceBundle messages =
            ResourceBundle.getBundle("com/sun/javacard/toolsversion");

    /**
     * Codes run from 1 to 9 and are the values getToolName switches on.
     */
    public static final int CONVERTER   = 1;
    public static final int VERIFIER    = 2;
    public static final int SCRIPTGEN   = 3;
    public static final int MASKGEN     = 4;
    public static final int EXP2TEXT    = 5;
    public static final int APDUTOOL    = 6;
    public static final int CAPDUMP     = 7;
    public static final int CAPGEN      = 8;
    public static final int JCWDE       = 9;
   

    public static String getCopyrightBanner(){
        return "    Copyright (c) 1998, 2024, Example Corp and/or its affiliates. All rights reserved.\n    \n    ";
    }

    /**
     * The argument is ignored, so every tool gets the same suffix; its leading space lets it
     * follow a tool name directly.
     */
    public static String getVersion(int tool){
        return " [v3.2.0]";
    }

    public static String getToolName(int tool) {
        switch(tool) {
            case CONVERTER:
                return "Converter";
            case VERIFIER:
                return "Verifier";
            case SCRIPTGEN:
                return "ScriptGen";
            case MASKGEN:
                return "MaskGen";
            case EXP2TEXT:
                return "Exp2Text";
            case APDUTOOL:
                return "ApduTool";
            case CAPDUMP:
                return "CapDump";
            case CAPGEN:
                return "CapGen";
            case JCWDE:
                return "JCWDE";
            // Any code outside 1 to 9, such as 0 or 10, yields an empty name rather than an error.
            default:
                return "";
        }
    }

    
}
