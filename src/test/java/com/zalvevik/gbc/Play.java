/*
 * Runs one game for a screenshot. GL drawing is turned off, the ROM is opened with a 480×800
 * bitmap as its surface, the keys are spaced evenly over the run, and the bitmap is saved once the
 * activity is paused.
 */
package com.zalvevik.gbc;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The launcher (not part of the test run): plays the ROM named by -Drom on a phone-sized screen,
 * types the keys named by -Dkeys (Android key names, comma separated) over -Dms milliseconds and
 * writes the screen to the PNG named by -Dout.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

	@Test
	public void play() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("enableGl", false).commit();
		ActivityController<EmulatorActivity> controller = Harness.open(new File(System.getProperty("rom")));
		Bitmap screen = Harness.attachSurface(controller.get(), 480, 800);
		String keys = System.getProperty("keys", "");
		String[] names = keys.isEmpty() ? new String[0] : keys.split(",");
		// The run is cut into one more gap than there are keys. Two keys over the default 3000 ms
		// give 1000 ms before each key and 1000 ms after the last.
		long step = Long.getLong("ms", 3000) / (names.length + 1);
		for (String name : names) {
			pause(step);
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.trim());
			controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			pause(100);
			controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		pause(step);
		// the emulator stops drawing while the activity is paused
		controller.pause();
		try (FileOutputStream out = new FileOutputStream(System.getProperty("out", "screen.png"))) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		controller.get().finish();
		controller.stop().destroy();
	}

	/**
	 * Waits until the wall clock reaches the end, using Harness.waitFor to do the waiting.
	 */
	private static void pause(long ms) {
		long end = System.currentTimeMillis() + ms;
		Harness.waitFor(() -> System.currentTimeMillis() >= end);
	}
}
