/*
 * Central output and formatting helpers. Messages are looked up by tag in the MessagesBundle
 * resource bundle and may be filled in with MessageFormat. Errors and warnings go to standard
 * error with a localized prefix, and plain output goes to standard output. The error paths
 * increment CardUtils.indentWidth, which the CAP driver checks after each stage and uses as its
 * exit status, while warning increments CardUtils.errorLimit instead. The hex helpers render
 * numbers as zero-padded lowercase hex for the operand and component listings.
 */
package com.sun.javacard.jcasm;

import com.sun.javacard.jcasm.mask.Main;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Formatter {

  /**
   * Loaded once at class initialization; a missing bundle or tag makes the lookup methods throw
   * MissingResourceException.
   */
  private static ResourceBundle bundle = PropertyResourceBundle
      .getBundle("com/sun/javacard/jcasm/MessagesBundle");
  /** The platform's line separator */
  public static final String lineSeparator = System.getProperty(
      "line.separator", "\n");

  private static PrintStream out = System.out;
  private static PrintStream err = System.err;

  /**
   * Counts into CardUtils.errorLimit rather than indentWidth, so a warning alone does not stop the
   * driver's later stages.
   */
  public static void warning(String tag, Object[] args) {
    com.sun.javacard.classfile2.CardUtils.errorLimit++;
    err.print(bundle.getString("Msg.warning") + " ");
    err.println(MessageFormat.format(bundle.getString(tag), args));
  }

  public static void error(String msg) {
    com.sun.javacard.classfile2.CardUtils.indentWidth++;
    err.print(bundle.getString("Msg.error") + " ");
    err.println(msg);
  }

  /**
   * Only the exception's message is printed, not its stack trace; it counts as an error like the
   * other error paths.
   */
  public static void logException(Exception ex) {
    com.sun.javacard.classfile2.CardUtils.indentWidth++;
    err.print(bundle.getString("Msg.error") + " ");
    err.println(ex.getMessage());
  }

  public static void errorFormatted(String tag, Object[] args) {
    com.sun.javacard.classfile2.CardUtils.indentWidth++;
    err.print(bundle.getString("Msg.error") + " ");
    err.println(MessageFormat.format(bundle.getString(tag), args));
  }

  public static void println(String msg) {
    out.println(msg);
  }

  public static void printFormatted(String tag, Object[] args) {
    out.println(MessageFormat.format(bundle.getString(tag), args));
  }

  public static String getMessage(String tag) {
    return bundle.getString(tag);
  }

  public static String format(String tag, Object[] args) {
    return MessageFormat.format(bundle.getString(tag), args);
  }

  /**
   * Masks to 0..255 so negative bytes print unsigned, then pads to two digits: (byte) -1 gives
   * 0xff, and 5 gives 0x05.
   */
  public static String hexByte(byte value) {
    int v = ((int) value) & 0xFF;
    if (v > 0xF) {
      return "0x" + Integer.toHexString(v);
    }
    return "0x0" + Integer.toHexString(v);
  }

  /**
   * Pads the unsigned 16-bit value to four digits by choosing how many zeros to prefix from its
   * magnitude: 0x1a gives 0x001a, and (short) -1 gives 0xffff.
   */
  public static String hexShort(short value) {
    int v = ((int) value) & 0xFFFF;
    if (v > 0x0FFF) {
      return "0x" + Integer.toHexString(v);
    }
    if (v > 0xFF) {
      return "0x0" + Integer.toHexString(v);
    }
    if (v > 0xF) {
      return "0x00" + Integer.toHexString(v);
    }
    return "0x000" + Integer.toHexString(v);
  }

  /**
   * Pads non-negative values to eight digits the same way; negative values already get eight
   * digits from toHexString, so 255 gives 0x000000ff and -1 gives 0xffffffff.
   */
  public static String hexInt(int value) {
    if (value < 0) {
      return "0x" + Integer.toHexString(value);
    }
    if (value > 0xFFFFFF) {
      return "0x0" + Integer.toHexString(value);
    }
    if (value > 0x0FFFFF) {
      return "0x00" + Integer.toHexString(value);
    }
    if (value > 0xFFFF) {
      return "0x000" + Integer.toHexString(value);
    }
    if (value > 0x0FFF) {
      return "0x0000" + Integer.toHexString(value);
    }
    if (value > 0xFF) {
      return "0x00000" + Integer.toHexString(value);
    }
    if (value > 0xF) {
      return "0x000000" + Integer.toHexString(value);
    }
    return "0x0000000" + Integer.toHexString(value);
  }

  /**
   * Emits the low two bytes high byte first, each followed by a comma and a space, so 0x1234 gives
   * "0x12, 0x34, "; a negative value is instead printed as one plain hex number.
   */
  public static String hexTwoBytes(int value) {
    if (value < 0) {
      return "0x" + Integer.toHexString(value);
    }
    String hexoutput = hexByte((byte) (value >> 8));
    hexoutput += ", ";
    hexoutput += hexByte((byte) value);
    hexoutput += ", ";
    return hexoutput;
  }

  /**
   * Uses the same layout for the low three bytes: 0x010203 gives "0x01, 0x02, 0x03, ".
   */
  public static String hexThreeBytes(int value) {
    if (value < 0) {
      return "0x" + Integer.toHexString(value);
    }
    String hexoutput = hexByte((byte) (value >> 16));
    hexoutput += ", ";
    hexoutput += hexByte((byte) (value >> 8));
    hexoutput += ", ";
    hexoutput += hexByte((byte) value);
    hexoutput += ", ";
    return hexoutput;
  }

  /**
   * Has no negative case because all four bytes are emitted, so -1 gives four 0xff entries.
   */
  public static String hexFourBytes(int value) {
    String hexoutput = hexByte((byte) (value >> 24));
    hexoutput += ", ";
    hexoutput += hexByte((byte) (value >> 16));
    hexoutput += ", ";
    hexoutput += hexByte((byte) (value >> 8));
    hexoutput += ", ";
    hexoutput += hexByte((byte) value);
    hexoutput += ", ";
    return hexoutput;
  }

  /**
   * Width follows Main.intSupport: eight digits when it is set, otherwise the offset is cut to its
   * low 16 bits and printed with four, so 0x12345 becomes 0x2345.
   */
  public static String formatOperand(int offset) {
    String s;
    if (Main.intSupport) {
      s = hexInt(offset);
    } else {
      s = hexShort((short) offset);
    }
    return s;
  }

  public static String toHexString(byte[] bytes) {
    return toHexString(bytes, ":");
  }

  /**
   * Null or empty input gives an empty string; otherwise every byte is followed by the separator
   * and the last separator is trimmed, so {1, -1} with ":" gives 0x01:0xff.
   */
  public static String toHexString(byte[] bytes, String separator) {
    if (bytes == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      sb.append(hexByte(bytes[i]) + separator);
    }
    if (bytes.length > 0) {
      sb.setLength(sb.length() - separator.length());
    }
    return sb.toString();
  }
}
