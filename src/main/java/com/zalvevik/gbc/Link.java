/*
 * Keeps one shared object that owns the list of open consoles, opening each through native code
 * and wrapping its handle in a Console. The native library is loaded when the class initializes,
 * before any native method can run. Closing a console removes it from the list, calls its own
 * close, then releases it natively.
 */
package com.zalvevik.gbc;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public final class Link {

	public List<Console> getConsoles() {
		return this.consoles;
	}

	public int getCurrentIndex() {
		// Gives -1 when currentConsole is null or not in the list.
		return this.consoles.indexOf(this.currentConsole);
	}

	public Console addConsole(final String romName) {
		// The list size is passed as the start offset, so the first console gets 0, the second 1.
		final Console console = this.openConsole(romName, this.consoles.size());
		if (console != null) {
			this.consoles.add(console);
		}
		return console;
	}

	public Console openConsole(final String romName, final int startOffset) {
		final int handle = this.nativeOpenConsole(romName, startOffset);
		// A native handle of 0 means failure; the caller then gets null and nothing is added.
		return handle == 0 ? null : new Console(handle, this);
	}

	public void closeConsole(final Console console) {
		this.consoles.remove(console);
		console.close();
		this.nativeCloseConsole(console);
	}

	public void closeAllConsoles() {
		// The list is cleared only after the loop, since removing entries during a for-each loop
		// would throw.
		for (final Console console : this.consoles) {
			console.close();
			this.nativeCloseConsole(console);
		}
		this.consoles.clear();
	}

	public static Link getInstance() {
		// Created on the first call and reused after that.
		if (instance == null) {
			instance = new Link();
		}
		return instance;
	}

	static {
		System.loadLibrary("gbc");
	}

	/**
	 * Open a native console.
	 * 
	 * @return The native handle of the console, or 0 on failure.
	 */
	private native int nativeOpenConsole(String romName, int startOffset);

	private native void nativeCloseConsole(Console console);

	public native String loadRom(String filePath, boolean autoIps);

	public native void unloadRom(String romName);

	public native void runFrame(boolean lagging);

	public native void getPrinting(Bitmap mutableBitmap);

	public native int getPrintingHeight();

	public static native int patchRom(String romPath, String patchPath);

	private static Link instance;

	private final ArrayList<Console> consoles = new ArrayList<Console>(4);

	public Console currentConsole;

	private Link() {
		// hide constructor to prevent instancing
	}
}
