package com.sun.javacard.util.base;

import com.sun.javacard.util.ErrorKey;
import com.sun.javacard.util.ZipUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents either folder or JAR file. If JAR file is passed this class unzips
 * it and works with it. Folder is bound to be deleted on exit of the program.
 *
 */
public class BaseFolderOrJar extends PackageItem {

	// Maps each folder unzipped from a JAR file to the path of that JAR file
	private static Hashtable<String, String> folderMappingsForJarFiles = new Hashtable<>();
	protected File folder;

	public BaseFolderOrJar(String nameAndPath) {
		folder = new File(nameAndPath);
	}

	@Override
	public void initialize() {
		// Does nothing if this item or any child already has errors.
		if (!isOk()) {
			return;
		}

		if (folder.exists() && folder.isFile()) {
			// we have JAR or ZIP file specified... we try to extract it
			File file = folder;
			// Extraction folder is named after the archive with dots turned to underscores, e.g.
			// app.jar becomes app_jar under the work folder. An existing folder is reused.
			folder = new File(BasePackager.getPackager().getWorkDir(), file.getName().replace('.', '_'));
			if (!folder.exists()) {
				if (!folder.mkdirs()) {
					addError(ErrorKey.UnableToCreateTempFolder, folder);
					return;
				}
			}

			folder.deleteOnExit();

			try {
				ZipUtils.unzip(file, folder);
			} catch (Exception e) {
				addError(ErrorKey.UnableToExtractTheFile, file, e.getLocalizedMessage());
				return;
			}

			// The map is static and shared by all instances. The key is the extraction folder, and
			// the value is the archive path followed by "!". Only successful extractions are
			// recorded.
			folderMappingsForJarFiles.put(folder.toString(), file.getAbsoluteFile().toString() + "!"); // ! mark is for
																																																	// JAR file...
		}

		// Reached both for a folder given directly and for a freshly extracted one.
		if (!folder.exists()) {
			addError(ErrorKey.DoesNotExists, folder);
			return;
		}

		if (!folder.isDirectory()) {
			addError(ErrorKey.IsNotADirectory, folder);
			return;
		}
	}

	public void setFolder(File folder) {
		this.folder = folder;
	}

	public File getFolder() {
		return folder;
	}

	@Override
	public String getItemDisplayName() {
		return "BaseFolderOrJar[" + folder + "]";
	}

	@Override
	protected void processInternal() {
	}

	public static java.util.Enumeration<String> getFolderMappingsForJarFilesKeys() {
		return folderMappingsForJarFiles.keys();
	}

	public static String getFolderMappingsForJarFilesValue(String key) {
		return folderMappingsForJarFiles.get(key);
	}
}
