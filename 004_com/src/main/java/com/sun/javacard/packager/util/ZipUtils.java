/*
 * Packs a directory tree into a zip archive and unpacks an archive into a directory. zip goes over
 * the top-level listing, and addToZipFile recurses, adding one entry per regular file named by its
 * path relative to the input directory. unzip checks that every entry resolves inside the output
 * directory before writing it. main runs both operations on fixed sample paths.
 */
package com.sun.javacard.packager.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static void zip(File inputDirectory, File zipFile, boolean compress) throws Exception {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;

        // addToZipFile cuts prefixDir's length off each absolute path, which leaves the name
        // relative to the input directory.
        String prefixDir = inputDirectory.getAbsolutePath();
        if (!prefixDir.endsWith(File.pathSeparator)) {
            prefixDir += File.pathSeparator;
        }


        try {

            fos = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(fos);

            File[] listing = inputDirectory.listFiles();

            for (File f : listing) {
                addToZipFile(f, zos, compress, prefixDir);
            }

        } catch (Exception e) {
            // Failures are rethrown as a plain Exception carrying only the original message.
            throw new Exception(e.getMessage());
        } finally {
            // Closing the zip stream writes the archive's central directory; errors while closing
            // are ignored.
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException ex) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    private static void addToZipFile(File f, ZipOutputStream zos, boolean compress, String prefixDir) throws Exception {

        if (f.exists() == false) {
            return;
        }

        // Zip entry names use '/', so "sub\a.txt" becomes "sub/a.txt".
        String entryName = f.getAbsolutePath().substring(prefixDir.length()).replace('\\', '/');
        if (f.isDirectory()) {
            if (!entryName.endsWith("/")) {
                entryName += "/";
            }

            // directories get no entry of their own, only their contents are added
            File[] listing = f.listFiles();

            for (File f1 : listing) {
                addToZipFile(f1, zos, compress, prefixDir);
            }

            return;
        }

        // The whole file is read into one buffer sized from its length, and a single read must
        // fill that buffer or an exception is thrown.
        byte buf[] = new byte[(int) f.length()];
        FileInputStream fis = null;

        try {

            fis = new FileInputStream(f);

            if (fis.read(buf) != buf.length) {
                throw new Exception("Reading problem for file " + f);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                }
            }
        }


        ZipEntry entry = new ZipEntry(entryName);

        // The stream needs the CRC and both sizes of a STORED entry before putNextEntry; for
        // DEFLATED entries it computes them itself.
        if (compress) { // compression

            entry.setMethod(ZipEntry.DEFLATED);
        } else { // STORED

            entry.setMethod(ZipEntry.STORED);

            CRC32 crc32 = new CRC32();

            crc32.reset();
            crc32.update(buf, 0, buf.length);

            entry.setCrc(crc32.getValue());
            // Stored data is not compressed, so the compressed size equals the size.
            entry.setCompressedSize(buf.length);
            entry.setSize(buf.length);
        }

        zos.putNextEntry(entry);

        zos.write(buf);
        zos.closeEntry();
    }

    public static void unzip(File zipFile, File outputDirectory) throws Exception {

        if (zipFile.exists() == false) {
            throw new Exception("File " + zipFile + "does not exists.");
        }

        ZipFile z = new ZipFile(zipFile);

        // The canonical form resolves ".." and links. The trailing separator keeps a sibling such
        // as "out2" from matching the base "out".
        String basePath = outputDirectory.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }

        Enumeration entries = z.entries();
        ZipEntry entry = null;

        while (entries.hasMoreElements()) {
            entry = (ZipEntry) entries.nextElement();

            String entryName = entry.getName();
            boolean isDir = entry.isDirectory();
            File newFile = new File(outputDirectory, entryName);

            String newPath = newFile.getCanonicalPath();
            // An entry that resolves outside the output directory, such as "../x.txt", stops the
            // whole unzip. The output directory itself is also accepted.
            if (!newPath.startsWith(basePath) && !(newPath + File.separator).equals(basePath)) {
                z.close();
                throw new Exception("Entry " + entryName + " is outside of " + outputDirectory);
            }

            if (isDir) {
                newFile.mkdirs();
                continue;
            }

            // The parent can be missing when the archive has no entry of its own for that
            // directory.
            if (!newFile.getParentFile().exists()) {
                newFile.getParentFile().mkdirs();
            }

            FileOutputStream fos = new FileOutputStream(newFile);
            int n = 0;
            byte[] buf = new byte[1024];
            InputStream is = z.getInputStream(entry);

            // Copies in 1024-byte chunks until read returns end of stream.
            while ((n = is.read(buf, 0, 1024)) > 0) {
                fos.write(buf, 0, n);
            }

            fos.close();
        }

        z.close();
    }

    public static void main(String args[]) {

        try {
            zip(new File("./TestApp/valid"), new File("./sampleCompress.zip"), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unzip(new File("./sample.zip"), new File("./sampleExplodeCompress"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
