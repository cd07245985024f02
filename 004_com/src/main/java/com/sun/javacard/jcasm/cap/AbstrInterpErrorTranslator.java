/*
 * Turns an abstract-interpretation verifier error into message text. toString walks the error's
 * keys and formats the two it recognizes. For the method message, it fills in a name found by
 * matching the error's class and method tokens against the converter's package.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.Converter;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.offcardverifier.AbstrInterpError;

public class AbstrInterpErrorTranslator extends ErrorTranslator {
    AbstrInterpError error;
    Converter converter;

    public AbstrInterpErrorTranslator(AbstrInterpError error, CapGen capgen,
            ExportFileManager emgr, Converter converter) {
        super(capgen, emgr);
        this.error = error;
        this.converter = converter;
    }

    private String getMethodName() {
        int classToken = error.getClassDesc().token();
        int methodToken = error.getDesc().token();
        // Linear scan over classes and then their methods. The first match wins, and an empty
        // string results when no class or method token matches.
        for(JcClass jcc : converter.getJcPakcage().getClasses()) {
            if (jcc.getClassToken() == classToken) {
                for(JcMethod m : jcc.getMethods()) {
                    if (m.getMethodToken() == methodToken) {
                        return m.getMethodName();
                    }
                }
            }
        }
        return "";
    }

    public String toString() {
        String s = "";
        // Keys are visited from last to first, so messages come out in the reverse of their stored
        // order. Unrecognized keys add nothing, so an error with no known key gives "".
        for (int i = error.getKeys().size()-1; i >= 0; i--) {
            String key = error.getKeys().elementAt(i);
            if (key.equals("AbstrInterp.45")) {
                s += ConverterMessages.format("AbstrInterp.45",
                                              error.getExpectedType(),
                                              error.getGotType());
            } else if (key.equals("MethodComponent.1")) {
                s += ConverterMessages.format("MethodComponent.1",
                                              getMethodName());
            }
        }
        return s;
    }
}
