/*
 * Holds the one shared packaging context, created eagerly, with a temporary work folder and the
 * output file that other items read through getPackager.
 */
package com.sun.javacard.util.base;

import com.sun.javacard.util.ErrorKey;

import java.io.File;

/**
 * Singleton package item holding the working folder and the output file shared
 * by the other package items.
 *
 */
public class BasePackager extends PackageItem {

	private static BasePackager packager = new BasePackager();

	private BasePackager() {
	}

	public static BasePackager getPackager() {
		return packager;
	}

	private File workDir = null;

	private File out;

	@Override
	public String getItemDisplayName() {
		return "BasePackager";
	}

	@Override
	public void initialize() {
		createWorkDir();
	}

	@Override
	protected void processInternal() {
		throw new UnsupportedOperationException();
	}

	private void createWorkDir() {

		// The default folder lies under java.io.tmpdir with the current milliseconds in its name;
		// a folder set by setWorkDir is kept.
		if (workDir == null) {
			workDir = new File(System.getProperty("java.io.tmpdir"),
					"basepackager_temp_root_" + System.currentTimeMillis()).
					getAbsoluteFile();
		}
		// mkdirs also returns false for a folder that already exists, which is recorded as an
		// error too.
		if (!workDir.mkdirs()) {
			addError(ErrorKey.UnableToCreateWorkingFolder, workDir);
		}
	}

	public File getOut() {
		return out;
	}

	public void setOut(File out) {
		this.out = out;
	}

	public File getWorkDir() {
		return workDir;
	}

	public void setWorkDir(File workDir) {
		this.workDir = workDir;
	}
}
