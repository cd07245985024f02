/*
 * Turns a verifier exception into a readable message by walking its trace and formatting the
 * message keys it recognizes. The converter's output is searched to find the name of the method
 * involved.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.cap.ClassInfo;
import com.sun.javacard.cap.MethodInfo;
import com.sun.javacard.converter.Converter;
import com.sun.javacard.classfile.ExportLoader;

public final class ComponentFormatter extends JcasmClass {
  
  private com.sun.javacard.offcardverifier.DetailedVerifierException component;
  private Converter converter;
  
  public ComponentFormatter(com.sun.javacard.offcardverifier.DetailedVerifierException component, CapComponents container,
      ExportLoader exportMap, Converter converter) {
    super(container, exportMap);
    this.component = component;
    this.converter = converter;
  }
  
  /**
   * Finds the converted class whose token equals the exception's context token, then the method in
   * that class with the method token. Returns an empty string when either is absent.
   */
  private String lookupName() {
    int class_token = component.getContext().getToken();
    int method_token = component.getMethod().getToken();
    
    ClassInfo[] classes = converter.getConverted().getClasses();
    for (int i=0; i< classes.length; i++) {
      if (classes[i].getToken() == class_token) {
        MethodInfo[] methods = classes[i].getMethods();
        for (int j=0; j< methods.length; j++) {
          if (methods[j].getToken() == method_token) {
            return methods[j].getName();
          }
        }
      }
    }
    return "";
  }

  @Override
  public final String toString() {
    String errorMsg = "";
    // Frames are read from last to first. AbstrInterp.45 is filled with both types from the
    // exception, and MethodComponent.1 is filled with the looked-up method name; all other frames
    // add nothing.
    for (int i = component.getTrace().size() - 1; i >= 0; i--) {
      String frame = (String) component.getTrace().elementAt(i);
      if (frame.equals("AbstrInterp.45")) {
        errorMsg += Messages.formatMessageWithArgs(frame, component.getTypeA(),
            component.getTypeB());
      } else if (frame.equals("MethodComponent.1")) {
        errorMsg += Messages.formatMessageWithArg(frame, lookupName());
      }
    }
    return errorMsg;
  }
}
