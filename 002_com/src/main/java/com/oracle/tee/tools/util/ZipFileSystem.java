/*
 * Presents a zip archive as a FileSystem whose changes stay in memory until close. The constructor
 * indexes the source entries. Reads prefer data written in this session, and each write goes to a
 * fresh in-memory buffer. close builds a whole new archive, untouched source entries first and
 * then the written ones, and only then writes it to the destination. Paths resolve against a
 * current directory and are stored without a leading slash, as zip entry names are.
 */
package com.oracle.tee.tools.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 *
 * Implementation allows to read from and write into a ZIP-file. Data to be
 * written is buffered in memory.
 */
public class ZipFileSystem implements FileSystem {

    private final File destination;
    /**
     * Buffers by entry name, in order of first write; writing a path again swaps in a new empty
     * buffer but keeps the path's place.
     */
    private final LinkedHashMap<String, ByteArrayOutputStream> written = new LinkedHashMap<>();
    /**
     * Source entries still read from the zip; openToWrite removes a path from here, so a path is
     * in at most one of the two maps.
     */
    private final LinkedHashMap<String, ZipEntry> read = new LinkedHashMap<>();
    /**
     * Holds streams opened on the zip, so close can shut them before the archive is closed.
     */
    private final Closables manager = new Closables();
    private ZipFile zip;
    private boolean verbose = false;
    private String pwd = "/";

    public ZipFileSystem(File source, File desctination) throws IOException {
        this.destination = desctination;
        if (source != null) {
            zip = new ZipFile(source);
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                read.put(entry.getName(), entry);
            }
        }
    }

    private static boolean isIn(String path, String[] prefixes) {
        // No prefixes matches every entry; otherwise this is a plain string prefix test on the
        // entry name.
        if (prefixes == null || prefixes.length == 0) return true;
        for (String current: prefixes) {
            if (path.startsWith(current)) return true;
        }
        return false;
    }

    static public void unzip(File zipFile, FileSystem fs, String... prefixes) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile);) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                String path = entry.getName();
                if (isIn(path, prefixes)) {
                    try (OutputStream out = fs.openToWrite(path);) {
                        IOUtils.copyData(zip.getInputStream(entry), out);
                    }
                }
            }
        }
    }

    public void setVerbose(boolean v) {
        verbose = v;
    }

    /**
     *
     * @param path Can be relative to the current path or absolute
     * @return InputStream for the specified path
     * @throws FileNotFoundException if there is no such path
     */
    @Override
    public InputStream openToRead(String path) throws IOException {
        path = getAbsPath(path);
        if (written.containsKey(path)) {
            // Written data comes back as a copy, so later writes to the same buffer do not show in
            // this stream.
            return new ByteArrayInputStream(written.get(path).toByteArray());
        } else if (read.containsKey(path)) {
            InputStream in = zip.getInputStream(read.get(path));
            manager.add(in);
            return in;
        } else {
            throw new FileNotFoundException(path);
        }
    }

    @Override
    public OutputStream openToWrite(String path) throws IOException {
        path = getAbsPath(path);
        ByteArrayOutputStream retVal = new ByteArrayOutputStream();
        // Dropping the source entry makes close write this path among the added entries, after all
        // untouched ones.
        read.remove(path);
        written.put(path, retVal);
        return retVal;
    }

    private String getAbsPath(String path) {
        // With pwd /META-INF/, MANIFEST.MF becomes /META-INF/MANIFEST.MF and then
        // META-INF/MANIFEST.MF; the first character is always dropped, so pwd has to start with a
        // slash.
        path = (path.startsWith("/") ? path : pwd + path);
        return path.substring(1);
    }

    @Override
    public FileType getType(String path) {
        // The path is looked up as given, without resolving against pwd, so it must already be an
        // entry name such as a/b.
        if (written.containsKey(path)) return FileType.FILE;
        ZipEntry e = read.get(path);
        if (e == null) return FileType.DOES_NOT_EXIST;
        return e.isDirectory() ? FileType.DIR : FileType.FILE;
    }

    @Override
    public String[] list(String path, Filter filter) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private void log(String msg) {
        if (verbose) System.out.println(msg);
    }

    public List<String> listAllFiles() {
        ArrayList<String> retVal = new ArrayList<>();
        // Source names come first, then written ones; directory entries, which end in a slash, are
        // included.
        retVal.addAll(read.keySet());
        retVal.addAll(written.keySet());
        return retVal;
    }
    
    @Override
    public void close() throws IOException {
        Closables cls = new Closables();
        manager.close();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(buffer);
        try {
            for (String path: read.keySet()) {
                byte[] data;
                if (written.containsKey(path)) {
                    data = written.get(path).toByteArray();
                    log("  -  Changed: " + path);
                    written.remove(path);
                } else {
                    data = IOUtils.readBytesFromStream(zip.getInputStream(read.get(path)));
                }
                addZipEntry(out, path, data);
            }
            for (String path: written.keySet()) {
                addZipEntry(out, path, written.get(path).toByteArray());
                log("  -  Added: " + path);
            }
            out.finish();
            out.close();
            // The source zip is closed and the archive fully built in memory before the
            // destination opens, so writing back over the source file works.
            if (zip != null) zip.close();
            try (FileOutputStream file = new FileOutputStream(destination)) {
                buffer.writeTo(file);
            }
        } catch (Exception e) {
            // Any failure is reported as an IOException naming the destination path.
            throw new IOException(destination.getAbsolutePath());
        } finally {
            cls.close();
            if (zip != null) zip.close();
        }
    }
    private void addZipEntry(ZipOutputStream out, String path, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(path);
        CRC32 crc = new CRC32();
        // The entry's size and CRC come from the full data and are set before it is written.
        crc.update(data, 0, data.length);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        out.write(data);
        out.closeEntry();
    }

    public Iterable<String> namesFromSource() {
        return read.keySet();
    }

    @Override
    public void switchTo(String path) {
        // A trailing slash is added so getAbsPath can append names: /a becomes /a/.
        pwd = path.endsWith("/")? path : path + "/";
    }
}
