package com.sun.javacard.apdutool;

/**
 * One statement of an APDU script, as ScriptParser reads it: its type (1
 * powerup, 2 powerdown, 3 delay, 4 APDU, 5 echo, 6/7 output on/off, 8/9
 * extended on/off, 10 contacted, 11 contactless) and its data (the delay in ms
 * as an Integer, the Apdu, the echo text).
 */
public class ScriptCommand {
    private final int type;
    private final Object data;

    /**
     * Nothing checks that type and data match; data is null for the types that carry none.
     */
    public ScriptCommand(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
