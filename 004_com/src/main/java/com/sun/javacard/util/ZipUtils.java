/*
 * Packs a folder tree into a ZIP archive and extracts a ZIP archive into a folder using
 * java.util.zip. zip lists the base folder's children and addToZipFile recurses through
 * subfolders, writing one entry per regular file named by its path below the base with '/'
 * separators. unzip walks every entry of an archive, creates the folders it needs and copies each
 * file's bytes out.
 */
package com.sun.javacard.util;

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

/**
 * This is utility needed for ZIP. It uses java.util.zip.* to do appropriate
 * tasks.
 *
 */
public class ZipUtils {

	/**
	 * Creates ZIP file from given baseDir. Can choose NO compression for resulting
	 * ZIP file too
	 *
	 * @param baseDir
	 * @param outFile
	 * @param compress
	 * @throws Exception
	 */
	public static void zip(File baseDir, File outFile, boolean compress) throws Exception {
		FileOutputStream fos = null;
		ZipOutputStream zipOutputStream = null;

		// Its length, with the character appended below, is the number of leading characters
		// addToZipFile cuts from each absolute path to form entry names.
		String basePath = baseDir.getAbsolutePath();
		if (!basePath.endsWith(File.pathSeparator)) {
			basePath += File.pathSeparator;
		}

		try {
			fos = new FileOutputStream(outFile);
			zipOutputStream = new ZipOutputStream(fos);
			File[] files = baseDir.listFiles();

			if (files != null) {
				for (File f : files) {
					addToZipFile(f, zipOutputStream, compress, basePath);
				}
			}

		} catch (Exception ex) {
			// Any failure is rethrown as a plain Exception carrying only the message; the finally
			// block still closes both streams.
			throw new Exception(ex.getMessage());
		} finally {
			if (zipOutputStream != null) {
				try {
					zipOutputStream.close();
				} catch (IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static void addToZipFile(File file, ZipOutputStream zipOutputStream, boolean compress, String basePath)
		throws Exception {
		if (!file.exists()) {
			return;
		}

		String name = file.getAbsolutePath();
		// we need to strip markings like C:\ /var/ ~var etc...
		name = name.substring(basePath.length());
		// ZIP entries uses "/" for separator...
		name = name.replace('\\', '/');
		ZipEntry zipEntry = null;

		// Folders add no entry of their own, only their files do, so an empty folder leaves no
		// trace in the archive.
		if (file.isDirectory()) {
			File[] files = file.listFiles();

			if (files != null) {
				for (File f : files) {
					addToZipFile(f, zipOutputStream, compress, basePath);
				}
			}
			return;
		}

		byte[] data = null;

		// read file...
		data = new byte[(int) file.length()];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			int read = fis.read(data);
			if (read != data.length) {
				throw new Exception("Reading problem for file " + file);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		zipEntry = new ZipEntry(name);
		if (compress) {
			zipEntry.setMethod(ZipEntry.DEFLATED);
		} else {
			// STORED entries need CRC, size and compressed size set before putNextEntry, because
			// ZipOutputStream writes them into the local header; for uncompressed data both sizes
			// equal the raw length.
			zipEntry.setMethod(ZipEntry.STORED);
			CRC32 crc32 = new CRC32();
			crc32.reset();
			crc32.update(data, 0, data.length);
			zipEntry.setCrc(crc32.getValue());
			zipEntry.setCompressedSize(data.length);
			zipEntry.setSize(data.length);
		}

		zipOutputStream.putNextEntry(zipEntry);
		zipOutputStream.write(data);
		zipOutputStream.closeEntry();
	}

	// extracts the given ZIP file into the destination folder
	public static void unzip(File file, File destination) throws Exception {

		if (!file.exists()) {
			throw new Exception("File " + file + "does not exists.");
		}

		try (ZipFile zipFile = new ZipFile(file)) {
			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
			File entryFile = null;
			// The trailing separator makes the prefix test below accept only paths inside the
			// folder, so a sibling such as dest2 does not pass for dest.
			String destinationPath = destination.getCanonicalPath() + File.separator;
			while (zipEntries.hasMoreElements()) {
				ZipEntry zipEntry = zipEntries.nextElement();
				final String entryName = zipEntry.getName();
				final boolean isDir = zipEntry.isDirectory();
				entryFile = new File(destination, entryName);

				// reject entries that would be written outside the destination
				if (!entryFile.getCanonicalPath().startsWith(destinationPath)) {
					throw new Exception("Entry " + entryName + " is outside of the target folder");
				}

				if (isDir) {
					if (!entryFile.exists()) {
						if (!entryFile.mkdirs()) {
							throw new Exception(entryFile.getName() + " was not created");
						}
					}
					continue;
				}

				// Parent folders are created here because an archive may list a file without a
				// separate entry for its folder.
				if (!entryFile.getParentFile().exists()) {
					if (!entryFile.getParentFile().mkdirs()) {
						throw new Exception(entryFile.getParentFile().getName() + " was not created");
					}
				}

				try (FileOutputStream fos = new FileOutputStream(entryFile)) {
					int read = 0;
					byte[] buffer = new byte[1024];
					InputStream is = zipFile.getInputStream(zipEntry);
					while ((read = is.read(buffer, 0, 1024)) > 0) {
						fos.write(buffer, 0, read);
					}
				}
			}

		}
	}

	/**
	 * Zips one fixed relative folder and extracts one fixed relative archive, printing any
	 * exception; the two calls are independent.
	 */
	public static void main(String[] args) {
		try {
			ZipUtils.zip(new File("./TestApp/valid"), new File("./ankiCompress.zip"), true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			ZipUtils.unzip(new File("./anki.zip"), new File("./ankiExplodeCompress"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
