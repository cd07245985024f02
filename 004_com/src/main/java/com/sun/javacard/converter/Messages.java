package com.sun.javacard.converter;

import java.util.ResourceBundle;

/**
<p>Class to access localized resources under converter resource bundle.</p>
*/
public final class Messages {
  private static final ResourceBundle messages;

  static {
    // Loaded once when the class initializes; a missing bundle makes the class unusable.
    messages = ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");
  }

  public static String getString(String key) {
    return messages.getString(key);
  }
}
