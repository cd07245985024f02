/*
 * Keeps one static output formatter that registration sets and the getter returns; it is null
 * until first registered.
 */
package com.sun.javacard.jcasm;

public class MaskProvider {

    public static final boolean U16_OBJECT_HEADER_FLAGS = true;

    private static ICrefOutputFormatter outputFormatter = null;

    public static void registerOutputFormatter(ICrefOutputFormatter outputFormatter) {
        // A null argument is ignored, so a registered formatter can be replaced but never cleared.
        if (outputFormatter != null) {
            MaskProvider.outputFormatter = outputFormatter;
        }
    }

    public static ICrefOutputFormatter getOutputFormatter() {
        return outputFormatter;
    }

}
