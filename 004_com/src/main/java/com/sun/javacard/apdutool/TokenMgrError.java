package com.sun.javacard.apdutool;

/**
 * A character or string in the script that makes no token; the message names the line.
 */
public class TokenMgrError extends Error {

    /**
     * An Error, so it passes through getScriptCommand's IOException catch untouched.
     */
    public TokenMgrError(String message) {
        super(message);
    }
}
