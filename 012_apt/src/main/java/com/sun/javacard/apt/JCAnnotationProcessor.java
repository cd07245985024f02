/*
 * Annotation processor that checks every compiled type against the Java Card rules of a chosen
 * mode. On the first round it picks a scanner class by the "mode" option and builds it with
 * itself. On each round it walks the tree of every non-package root element with that scanner.
 * Scanners call error, which formats a bundle message and reports it at the offending tree's
 * source position through javac's internal log, or falls back to an element-level message.
 * currentPath and currentElement are set before each walk, so error relies on being called during
 * one.
 */
package com.sun.javacard.apt;

import com.sun.source.tree.Tree;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreeScanner;
import com.sun.source.util.Trees;
import com.sun.tools.javac.processing.JavacMessager;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.JCDiagnostic;
import com.sun.tools.javac.util.Log;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedOptions;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

/**
 * The "*" claim makes process run every round, whatever annotations the sources use.
 */
@SupportedAnnotationTypes("*")
@SupportedOptions("mode")
@SupportedSourceVersion(SourceVersion.RELEASE_6)
public class JCAnnotationProcessor extends AbstractProcessor {

  /**
   * Mode names accepted by the "mode" option; each class needs a public constructor taking the
   * processor.
   */
  static private Hashtable<String, Class<? extends JCScanner>> SCANNERS =
      new Hashtable<String, Class<? extends JCScanner>>() {
        {
          put("cjcre", CJCREScanner.class);
          put("connected", ConnectedScanner.class);
          put("classic", ClassicScanner.class);
        }
      };

  private Messager messager;
  private Trees trees;
  private Element currentElement;
  private TreePath currentPath;
  private ResourceBundle resourceBundle;
  private TreeScanner<Void, Void> scanner;

  @Override
  public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment environment) {
    // The scanner is created once, for the mode given by the "mode" option
    if (scanner == null) {
      String mode = processingEnv.getOptions().get("mode");
      if (mode == null) {
        // With no option given, connected mode is used.
        mode = "connected";
      }
      Class<? extends TreeScanner<Void, Void>> scannerClass = SCANNERS.get(mode);
      if (scannerClass == null) {
        throw new RuntimeException("Invalid mode '" + mode
            + "' specified. Validvalues are connected, classic or cjcre");
      }
      try {
        // Reflection failures, such as a missing constructor, are rethrown unchecked and stop
        // processing.
        scanner = scannerClass.getConstructor(JCAnnotationProcessor.class).newInstance(this);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    messager = processingEnv.getMessager();
    trees = Trees.instance(processingEnv);
    for (Element e : environment.getRootElements()) {
      currentElement = e;
      if (e.getKind() == ElementKind.PACKAGE) {
        continue;
      }
      currentPath = trees.getPath(e);
      // currentPath must be set before the walk, since error reads its compilation unit.
      currentPath.getLeaf().accept(scanner, null);
    }
    // Returning false leaves the annotations unclaimed for other processors.
    return false;
  }

  void error(Tree tree, String key, Object... arguments) {
    if (resourceBundle == null) {
      resourceBundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".messages");
    }
    String message = MessageFormat.format(resourceBundle.getString(key), arguments);
    JavaFileObject o;

    if (messager instanceof JavacMessager && tree instanceof JCTree) {
      try {
        // Report through javac's log so the error carries the source position
        Field logField = JavacMessager.class.getDeclaredField("log");
        logField.setAccessible(true);
        Field errorCountField = JavacMessager.class.getDeclaredField("errorCount");
        errorCountField.setAccessible(true);
        Log log = (Log) logField.get(messager);
        if (log != null) {
          // Points the log at this tree's file so the position resolves there; the finally block
          // restores the previous source.
          o = log.useSource(((JCTree.JCCompilationUnit) currentPath.getCompilationUnit()).getSourceFile());
          try {
            log.error(((JCTree) tree).pos(), new JCDiagnostic.Error("compiler", "proc.messager", message));
          } finally {
            log.useSource(o);
          }
          // The log write bypasses the messager, so its error count is raised by hand to match.
          Integer old = (Integer) errorCountField.get(messager);
          errorCountField.set(messager, old + 1);
          return;
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
    // No coordinate info
    messager.printMessage(Diagnostic.Kind.ERROR, message, currentElement);
  }
}
