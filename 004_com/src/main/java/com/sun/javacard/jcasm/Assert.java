package com.sun.javacard.jcasm;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * Helper class used to check common assertions that test for valid conditions
 * during run-time. On failure it emits a stack trace to the stderr stream to
 * assist in debug and exits.
 */

public class Assert {

  /**
   * A Throwable is built here only to capture the current call stack as text. Its top frames are
   * this helper and the assertion method that called it.
   */
  private static String getStackTrace() {
    Throwable t = new Throwable();
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    PrintWriter pw = new PrintWriter(os);
    t.printStackTrace(pw);
    return os.toString();
  }    
  
  /**
   * An assertion that tests for proper preconditions to enter a method. i.e
   * when a function is about to execute and verifies the various pre-conditions
   * before continuing.
   */
  public static void PreCondition(boolean condition, String message) {
    // On failure this prints a localized message and a stack trace to stderr, then ends the JVM
    // with status 1. Control never returns to the caller.
    if (!condition) {
      Object[] arguments = { message };
      System.err.println(Msg.getMessage("assert.0", arguments));
      System.err.println(getStackTrace());
      System.exit(1);
    }
  }
  
  /**
   * Generic assertion used to test a condition.
   */
  public static void Assert(boolean condition, String message) {
    // Behaves like PreCondition; only the message key differs.
    if (!condition) {
      Object[] arguments = { message };
      System.err.println(Msg.getMessage("assert.1", arguments));
      System.err.println(getStackTrace());
      System.exit(1);
    }
  }

  /**
   * This assertion is used to check for valid state before exiting a method.
   */
  public static void PostCondition(boolean condition, String message) {
    // Behaves like PreCondition; only the message key differs.
    if (!condition) {
      Object[] arguments = { message };
      System.err.println(Msg.getMessage("assert.2", arguments));
      System.err.println(getStackTrace());
      System.exit(1);
    }
  }
}
