package com.zalvevik.gbc;

import com.zalvevik.gbc.peripheral.CameraPreview;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * One emulated console. The native side keeps the core; handle is its place in the native table.
 */
public final class Console {

	public final Set<String> features = new HashSet<String>();

	private final int handle;
	private final Link link;
	private File romFile;

	public Console(int handle, Link link) {
		this.handle = handle;
		this.link = link;
	}

	public void close() {
		setCamera(null);
	}

	public void setRomFile(File romFile) {
		this.romFile = romFile;
		loadBattery(batteryFile().getAbsolutePath());
	}

	public File getRomFile() {
		return romFile;
	}

	public String getRomPath() {
		return romFile.getAbsolutePath();
	}

	/**
	 * The ROM's 32-character hash, sent to a linked peer to find the same game.
	 */
	public String getRomHash() {
		return getRomName();
	}

	public CheatManager getCheats() {
		return CheatManager.getInstance();
	}

	/**
	 * Writes the cartridge RAM of a console that was opened from a ROM file.
	 */
	public void saveBattery() {
		if (romFile != null) {
			saveBattery(batteryFile().getAbsolutePath());
		}
	}

	private File batteryFile() {
		return new File(StorageDirs.getSaveDir(), getRomName() + ".sav");
	}

	@Override
	public String toString() {
		return (link.getConsoles().indexOf(this) + 1) + ": " + (romFile != null ? romFile.getName() : getRomName());
	}

	public native String getRomName();

	public native void setScreenBuffer(ByteBuffer buffer);

	public native void setKeys(int keys);

	public native int getAudioSamples(short[] buffer, int sampleRate);

	public native void enableSound(boolean enable);

	public native void reset(boolean bootBios);

	public native int loadState(String path);

	public native int saveState(String path);

	public native int loadStateFromMemory(byte[] state);

	public native byte[] saveStateToMemory();

	private native void loadBattery(String path);

	private native void saveBattery(String path);

	public native void setConsoleType(String type);

	public native void setDmgPalette(int palette);

	public native boolean loadBios(String gbBiosPath, String gbcBiosPath);

	public native int getCartridgeFeatures();

	public native void enableRumble(boolean enable);

	public native boolean getRumblePattern(long[] pattern);

	public native void setTiltValue(int x, int y);

	public native void setCamera(CameraPreview camera);

	native void addCheat(String code);

	native void clearCheats();
}
