package com.sun.javacard.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Collects the warnings and errors of the package items of a tool, item by item, and prints them
 * with a one-line summary.
 */
public class Diagnostics {

  /**
   * LinkedHashMap keeps items in the order they were first reported.
   */
  private Map<String, Vector<String>> warnings = new LinkedHashMap<String, Vector<String>>();
  private Map<String, Vector<String>> errors = new LinkedHashMap<String, Vector<String>>();

  public void addWarnings(String item, Vector<String> messages) {
    add(warnings, item, messages);
  }

  public void addErrors(String item, Vector<String> messages) {
    add(errors, item, messages);
  }

  private static void add(Map<String, Vector<String>> map, String item, Vector<String> messages) {
    // A repeated report for an item adds to its messages and never replaces them.
    if (!map.containsKey(item)) {
      map.put(item, new Vector<String>());
    }
    map.get(item).addAll(messages);
  }

  /**
   * Prints each item's warnings and errors, then a line such as
   * "Packager/sign FAILED [1 errors and 0 warnings]".
   * @param status the result word
   * @param tool the tool and command name that starts the summary line
   * @param error2 the word counting errors in the summary
   * @param warning2 the word counting warnings in the summary
   * @param error1 the label in front of each error
   * @param warning1 the label in front of each warning
   */
  public void printDiagnostics(String status, String tool, String error2, String warning2,
      String error1, String warning1) {
    int errorCount = 0;
    int warningCount = 0;
    // Items with warnings come first, in their order; items with only errors follow; an item with
    // both is listed once.
    Vector<String> items = new Vector<String>(warnings.keySet());
    for (String item : errors.keySet()) {
      if (!items.contains(item)) {
        items.add(item);
      }
    }
    for (String item : items) {
      System.out.println(item + ":");
      if (warnings.containsKey(item)) {
        for (String message : warnings.get(item)) {
          System.out.println("    [" + warning1 + "] " + message.trim());
          warningCount++;
        }
      }
      if (errors.containsKey(item)) {
        for (String message : errors.get(item)) {
          System.out.println("    [ " + error1 + " ] " + message.trim());
          errorCount++;
        }
      }
    }
    // The counts are of messages, not of items.
    System.out.println(tool + " " + status + " [" + errorCount + " " + error2 + " and "
        + warningCount + " " + warning2 + "]");
  }
}
