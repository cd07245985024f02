/*
 * Wraps a java.util.logging Logger so tools can log INFO, WARNING and SEVERE messages by
 * resource-bundle key or by literal text. The constructor fetches or creates the named logger and
 * attaches a resource bundle when one is named. It also loads logging.properties from the class
 * path unless a config file system property is set, and reads the printCurrentClassAndMethod
 * property. That flag decides whether each level method passes stack-derived class and method
 * names or empty strings to logp.
 */
package com.sun.javacard.tools.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public final class JCToolsLogger {

  /**
   * Delegate for all output; the level methods, log, setLevel and getResourceBundle call it
   * directly.
   */
  private Logger toolsLogger = null;
  // checks if current class name and method name needs to printed
  private boolean printCurrentClassAndMethod = false;

  public static void main(String[] args) {
    JCToolsLogger logger = new JCToolsLogger("test",
        "com.sun.javacard.tools.util.message");
    logger.info("msg1");
  }

  public void setToolsLogger(Logger toolsLogger) {
    this.toolsLogger = toolsLogger;
  }

  /**
   * Setup errors of any kind are swallowed, so the flag keeps its default of false when
   * configuration cannot be read.
   */
  JCToolsLogger(String name, String msgFileName) {
    // Gets the tools logger with the given name.
    try {
      setToolsLogger(Logger.getLogger(name, msgFileName));
      // sets the message filename if resource bundle is null;
      if (msgFileName != null && toolsLogger.getResourceBundle() == null) {
        // Attaches a bundle only when the logger has none yet, so a bundle set by an earlier
        // getLogger for the same name is kept.
        toolsLogger.setResourceBundle(ResourceBundle.getBundle(msgFileName));
      }
      // reads in the logger properties values.
      LogManager mgr = LogManager.getLogManager();
      // A config file named by the system property takes precedence; without it the class-path
      // logging.properties is read, and readConfiguration then replaces the JVM-wide logging
      // setup.
      if (System.getProperty("java.util.logging.config.file") == null) {
        InputStream in = null;
        try {
          in = getClass().getClassLoader().getResourceAsStream("logging.properties");
          if (in != null) {
            mgr.readConfiguration(in);
          }
        } catch (IOException ex) {
        } finally {
          if (in != null) {
            in.close();
          }
        }
      }
      
      // Matched case-insensitively, so TRUE or True also enable it; a missing property leaves it
      // false.
      if (mgr.getProperty("printCurrentClassAndMethod") != null
          && mgr.getProperty("printCurrentClassAndMethod").equalsIgnoreCase("true"))
        printCurrentClassAndMethod = true;
    } catch (RuntimeException ex) {
      // Ignore errors and keep the default setting - NO
    } catch (Exception ex) {
    }
    return;
  }

  JCToolsLogger(String name) {
    this(name, null);
  }


  public static JCToolsLogger getLogger(String name, String msgFileName) {
    return new JCToolsLogger(name, msgFileName);
  }


  public static JCToolsLogger getLogger(String name) {
    return new JCToolsLogger(name);
  }

  /**
   * The args fill placeholders in the message or bundle text when a formatter renders the record.
   */
  public void info(String messageOrKey, Object... args) {
    if (printCurrentClassAndMethod) {
      // Element 1 of the current thread's stack trace supplies the source class and method names.
      StackTraceElement[] ste = Thread.currentThread().getStackTrace();
      toolsLogger.logp(Level.INFO, ste[1].getClassName(), ste[1].getMethodName(), messageOrKey,
              args);
    } else {
      toolsLogger.logp(Level.INFO, "", "", messageOrKey, args);
    }
  }

  public void severe(String messageOrKey, Object... args) {
    if (printCurrentClassAndMethod) {
      StackTraceElement[] ste = Thread.currentThread().getStackTrace();
      toolsLogger.logp(Level.SEVERE, ste[1].getClassName(), ste[1].getMethodName(), messageOrKey,
              args);
    } else {
      toolsLogger.logp(Level.SEVERE, "", "", messageOrKey, args);
    }
  }

  public void warning(String messageOrKey, Object... args) {
    if (printCurrentClassAndMethod) {
      StackTraceElement[] ste = Thread.currentThread().getStackTrace();
      toolsLogger.logp(Level.WARNING, ste[1].getClassName(), ste[1].getMethodName(), messageOrKey,
              args);
    } else {
      toolsLogger.logp(Level.WARNING, "", "", messageOrKey, args);
    }
  }


  public void logStackTrace(Throwable t) {
    // A throwable with no message is logged with an empty string as the message, and the throwable
    // itself is attached.
    toolsLogger.log(Level.SEVERE, (t.getMessage() == null) ? "" : t.getMessage(), t);
    return;
  }

  public void log(Level level, String key) {
      toolsLogger.log(level, key);
      return;
  }


  public void setLevel(Level newLevel) {
    toolsLogger.setLevel(newLevel);
    return;
  }

  public ResourceBundle getResourceBundle() {
      return toolsLogger.getResourceBundle();
  }

}
