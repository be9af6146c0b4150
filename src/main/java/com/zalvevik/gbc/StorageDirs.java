package com.zalvevik.gbc;

import android.os.Environment;

import java.io.File;

/**
 * Folders of the files the emulator writes, under "gbc" on the external storage.
 */
public final class StorageDirs {

	private static File getDir(String name) {
		File dir = new File(new File(Environment.getExternalStorageDirectory(), "gbc"), name);
		dir.mkdirs();
		return dir;
	}

	/**
	 * Battery saves, save states and cheats.
	 */
	public static File getSaveDir() {
		return getDir("saves");
	}

	public static File getScreenshotDir() {
		return getDir("screenshots");
	}

	public static File getPrintingDir() {
		return getDir("printings");
	}

	private StorageDirs() {
	}
}
