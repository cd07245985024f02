/*
 * Dumps every entry of the zip archive named on the command line, except META-INF/MANIFEST.MF, to
 * standard output as hex bytes. main opens the archive and hands each entry with its stream to
 * zipEntryString, which writes the entry name and then the bytes sixteen to a line. Failures are
 * counted and reported in the exit message on standard error.
 */
package com.sun.javacard.capdump;

import com.sun.javacard.ToolsVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class CapDump {
  protected static final ResourceBundle _messages = ResourceBundle.getBundle("com/sun/javacard/capdump/MessagesBundle");

  final static String eol = System.getProperty("line.separator", "\n");
  final static int BYTES_PER_LINE = 16;

  public static void main(String args[]) {

    System.err.println(ToolsVersion.getToolName(7) +
                       ToolsVersion.getVersion(7));
    System.err.println(ToolsVersion.getCopyrightBanner());

    int errors = 0;

    // Exactly one argument is required; otherwise usage is printed and the exit message reports
    // one error.
    if (args.length != 1) {
      System.err.println(_messages.getString("usage.1"));
      errors++;
      System.err.println(MessageFormat.format(_messages.getString("exit.1"), new Object[] {errors}));
      return;
    }
    try (ZipFile zipFile = new ZipFile(new File(args[0]).getCanonicalPath())) {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry ze = entries.nextElement();
        if (ze.getName().equals("META-INF/MANIFEST.MF") == true) {
          continue;
        }
        InputStream in = zipFile.getInputStream(ze);
        System.out.println(zipEntryString(ze, in));
      }
      zipFile.close();
    } catch (ZipException e) {
      errors++;
      System.err.println(e);
    } catch (IOException e) {
      errors++;
      e.printStackTrace();
    }
    System.err.println(MessageFormat.format(_messages.getString("exit.1"), new Object[] {errors}));
  }

  public static String zipEntryString(ZipEntry ze, InputStream in) throws IOException {
    StringBuffer sb = new StringBuffer();
    sb.append(ze.getName() + " :" + eol);
    byte[] buf = new byte[10 * 1024];
    int byteCount = 0;
    while (true) {
      int length = in.read(buf, 0, buf.length);
      if (length == -1) {
        break;
      }
      for (int i = 0; i < length; i++) {
        // Masking turns the signed byte into 0..255, so -1 prints as "ff".
        int data = buf[i] & 0x000000FF;
        // toHexString gives no leading zero, so 10 becomes "a" and is padded to " 0a".
        if (data < 0x10) {
          sb.append(" 0" + Integer.toHexString(data));
        } else {
          sb.append(" " + Integer.toHexString(data));
        }
        byteCount++;
        // byteCount runs across all reads, so line breaks do not depend on buffer boundaries.
        if ((byteCount % BYTES_PER_LINE) == 0) {
          sb.append(eol);
        }
      }
    }
    return sb.toString();
  }
}
