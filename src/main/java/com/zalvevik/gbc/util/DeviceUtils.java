/*
 * Gathers stateless helpers for hardware queries and settings: orientation, immersive mode,
 * Bluetooth presence and state, NFC reader creation, audio volume, vibrator presence, connected
 * input device names and the permanent menu key. In the Bluetooth, NFC and vibrator helpers, a
 * false or null answer stands for absent hardware.
 */
package com.zalvevik.gbc.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.nfc.NfcAdapter;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries and settings of the device's hardware.
 */
public final class DeviceUtils {

	private DeviceUtils() {
	}

	public static boolean isLandscape(Configuration config) {
		return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Hides the status and navigation bars in sticky immersive mode, or shows them again.
	 */
	public static void setImmersive(View view, boolean immersive) {
		// Passing 0 clears every UI visibility flag at once. The LAYOUT flags keep the content
		// laid out as if the bars were hidden, so it does not move when sticky mode briefly shows
		// them.
		view.setSystemUiVisibility(immersive ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
		| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
	}

	public static boolean hasBluetooth() {
		// getDefaultAdapter returns null on a device without Bluetooth, which is the only case
		// tested here.
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	public static boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * @return a reader on the device's NFC adapter, null if it has none.
	 */
	public static NfcReader createNfcReader(Activity activity) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		// The reader is built only around a non-null adapter, so NfcReader uses it without checks;
		// callers must handle the null.
		return adapter == null ? null : new NfcReader(adapter);
	}

	/**
	 * @param volume from 0 (silent) to 1 (full).
	 */
	public static void setVolume(AudioTrack audioTrack, float volume) {
		audioTrack.setVolume(volume);
	}

	public static boolean hasVibrator(Vibrator vibrator) {
		// A null vibrator service counts as no vibrator.
		return vibrator != null && vibrator.hasVibrator();
	}

	/**
	 * @return the names of the connected input devices.
	 */
	public static List<String> getInputDeviceNames() {
		List<String> names = new ArrayList<String>();
		// A device can disconnect between getDeviceIds and getDevice, which then returns null and
		// is skipped.
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice device = InputDevice.getDevice(id);
			if (device != null) {
				names.add(device.getName());
			}
		}
		return names;
	}

	public static boolean hasMenuKey(Context context) {
		return ViewConfiguration.get(context).hasPermanentMenuKey();
	}
}
