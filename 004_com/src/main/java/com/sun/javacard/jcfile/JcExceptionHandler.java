/*
 * Holds one exception-handler entry: a start label, an end label and a handler class reference,
 * set once in the constructor and read back unchanged through the getters.
 */
package com.sun.javacard.jcfile;

import com.sun.javacard.jcfile.constants.JcConstantClassRef;

public class JcExceptionHandler {

    private int start_label;

    private int end_label;

    private JcConstantClassRef handler_class_ref;

    /**
     * Stores the arguments exactly as given, with no check on label order or on a null class
     * reference.
     */
    public JcExceptionHandler( int start_label, int end_label, JcConstantClassRef handler_class_ref ) {

        this.start_label = start_label;
        this.end_label = end_label;
        this.handler_class_ref = handler_class_ref;
    }

    public int getStartLabel() {
        return start_label;
    }

    public int getEndLabel() {
        return end_label;
    }

    public JcConstantClassRef getHandlerClassRef() {
        return handler_class_ref;
    }
}
