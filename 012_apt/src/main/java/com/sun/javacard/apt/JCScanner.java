/*
 * Base for the mode scanners, holding the processor that subclasses call to report errors.
 */
package com.sun.javacard.apt;

import com.sun.source.util.TreeScanner;

public class JCScanner extends TreeScanner<Void, Void> {
  protected JCAnnotationProcessor processor;

  public JCScanner(JCAnnotationProcessor processor) {
    super();
    this.processor = processor;
  }
}
