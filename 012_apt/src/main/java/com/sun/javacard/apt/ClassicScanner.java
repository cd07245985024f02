/*
 * Classic mode reuses the connected-mode checks unchanged and adds no rules of its own.
 */
package com.sun.javacard.apt;

public class ClassicScanner extends ConnectedScanner {
  public ClassicScanner(JCAnnotationProcessor processor) {
    super(processor);
  }
}
