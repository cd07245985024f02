/*
 * Reports Java Card language restrictions while walking a source tree: each double or float
 * literal, each double or float type keyword, and the strictfp modifier produces an error through
 * the processor, keyed to a message in its resource bundle.
 */
package com.sun.javacard.apt;

import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.ModifiersTree;
import com.sun.source.tree.PrimitiveTypeTree;

import javax.lang.model.element.Modifier;

public class CJCREScanner extends JCScanner {
  public CJCREScanner(JCAnnotationProcessor processor) {
    super(processor);
  }

  @Override
  public Void visitLiteral(LiteralTree tree, Void v) {
    switch (tree.getKind()) {
    case DOUBLE_LITERAL:
      // The literal's value is passed as the message argument so the error can show it.
      processor.error(tree, "jcapt.doubleLiteral", tree.getValue());
      break;
    case FLOAT_LITERAL:
      processor.error(tree, "jcapt.floatLiteral", tree.getValue());
      break;
    }
    return null;
  }

  @Override
  public Void visitModifiers(ModifiersTree tree, Void v) {
    if (tree.getFlags().contains(Modifier.STRICTFP)) {
      processor.error(tree, "jcapt.strictfpKeyword");
    }
    return null;
  }

  @Override
  public Void visitPrimitiveType(PrimitiveTypeTree tree, Void v) {
    switch (tree.getPrimitiveTypeKind()) {
    case DOUBLE:
      processor.error(tree, "jcapt.doubleKeyword");
      break;
    case FLOAT:
      processor.error(tree, "jcapt.floatKeyword");
      break;
    }
    return null;
  }
}
