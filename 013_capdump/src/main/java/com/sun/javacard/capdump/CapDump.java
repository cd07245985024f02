package com.sun.javacard.capdump;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;

// a brain-dead cap file dumper...
// reads a cap file and sends formatted output to stdout
//
public class CapDump
{
  protected static ResourceBundle _messages = ResourceBundle.getBundle (
    "com/sun/javacard/capdump/MessageBundle");

  final static String eol = System.getProperty ("line.separator", "\n");
  final static int BYTES_PER_LINE = 16;

  public static void main (String[] args)
  {
    System.err.println (_messages.getString ("banner.1"));

    if (args.length != 1)
    {
      System.err.println (_messages.getString ("usage.1"));
      System.exit (1);
    }

    try
    {
      String zipFileName = new File (args[0]).getCanonicalPath ();
      java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile (zipFileName);
      Enumeration       enumeration = zipFile.entries ();
      ZipEntry          ze;
      java.io.InputStream in;

      while (enumeration.hasMoreElements ())
      {
        ze = (ZipEntry) enumeration.nextElement ();

        // The jar manifest is not dumped.
        if (ze.getName ().equals ("META-INF/MANIFEST.MF"))
          continue;

        in = zipFile.getInputStream (ze);
        System.out.println (zipEntryString (ze, in));
      }

      zipFile.close ();
    }
    catch (java.util.zip.ZipException ex)
    {
      System.err.println (ex);
      System.exit (1);
    }
    catch (IOException ex)
    {
      ex.printStackTrace ();
      System.exit (1);
    }

    System.exit (0);
  }

  public static String zipEntryString (ZipEntry ze, java.io.InputStream in)
    throws IOException
  {
    // read data from ZipEntry
    // and format it as hex bytes.
    StringBuffer sb = new StringBuffer ();
    sb.append (ze.getName () + " :" + eol);
    byte[] buf = new byte[10240];

    int i;
    int data;
    int length;
    int byteCount = 0;

    while (true)
    {
      length = in.read (buf, 0, buf.length);

      if (length == -1)
        break;

      for (i = 0; i < length; i ++)
      {
        // Masking with 0xff turns the signed byte into 0..255, so a byte of -1 prints as "ff"
        // rather than a negative value.
        data = (buf[i] & 0xff);

        // Values below 16 get a leading zero so every byte takes three characters, e.g. 10 prints
        // as " 0a".
        if (data < 16)
          sb.append (" 0" + Integer.toHexString (data));
        else
          sb.append (" " + Integer.toHexString (data));

        byteCount ++;
        // byteCount runs across all reads, so a line always breaks after 16 bytes even when a read
        // ends mid-line.
        if (byteCount % BYTES_PER_LINE == 0)
          sb.append (eol);
      }
    }

    return sb.toString ();
  }
}
