/*
 * Extends the CJCRE checks with a ban on the native modifier.
 */
package com.sun.javacard.apt;

import com.sun.source.tree.ModifiersTree;

import javax.lang.model.element.Modifier;

public class ConnectedScanner extends CJCREScanner {
  public ConnectedScanner(JCAnnotationProcessor processor) {
    super(processor);
  }

  @Override
  public Void visitModifiers(ModifiersTree tree, Void v) {
    // Keeps the inherited strictfp check, so a modifier list with both strictfp and native gets
    // both errors.
    super.visitModifiers(tree, v);
    if (tree.getFlags().contains(Modifier.NATIVE)) {
      processor.error(tree, "jcapt.nativeKeyword");
    }
    return null;
  }
}
