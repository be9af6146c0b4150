/*
 * Shows the preferences screen and, at creation, adds to its shader list the names of shader
 * assets found in a separately installed package. Static parsers turn stored list values into a
 * speed factor, a screen orientation and a sample rate. Each parser falls back to a default on
 * null or unparsable input.
 */
package com.zalvevik.gbc.settings;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gba.sgzastx.R;

/**
 * The settings screen. The parse methods turn its list values into what the emulator uses; their
 * fallbacks equal the defaults in res/xml/preferences.xml.
 */
public class EmulatorSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		addShaders((ListPreference) findPreference("shader"));
	}

	/**
	 * Lists each shaders/<name>.fsh of the shader pack's assets after "None" as <name>, the value
	 * that ShaderLoader reads. Without the pack the list stays as it is.
	 */
	private void addShaders(ListPreference shader) {
		// Copies are made because Arrays.asList returns fixed-size lists; the existing entries,
		// such as None, keep their positions ahead of the added shaders.
		List<CharSequence> entries = new ArrayList<>(Arrays.asList(shader.getEntries()));
		List<CharSequence> values = new ArrayList<>(Arrays.asList(shader.getEntryValues()));
		try {
			// createPackageContext throws NameNotFoundException when the package is not installed;
			// list returns the file names directly inside shaders.
			for (String file : createPackageContext("com.zalvevik.shaderpack", 0).getAssets().list("shaders")) {
				if (file.endsWith(".fsh")) {
					// Drops the four-character suffix, so crt.fsh becomes crt, which ShaderLoader
					// turns back into shaders/crt.fsh.
					String name = file.substring(0, file.length() - 4);
					entries.add(name);
					values.add(name);
				}
			}
		} catch (PackageManager.NameNotFoundException | IOException e) {
			// Returning before the setters leaves the list unchanged, even if some names were
			// already collected.
			return;
		}
		shader.setEntries(entries.toArray(new CharSequence[0]));
		shader.setEntryValues(values.toArray(new CharSequence[0]));
	}

	/**
	 * @return the fast forward speed factor of a "fastForwardSpeed" value, 2 if unset or invalid.
	 */
	public static float parseSpeed(String value) {
		if (value != null) {
			try {
				// Any float parses, including zero or negative values: "1.5" gives 1.5f, while
				// "abc" throws and falls through to 2.
				return Float.parseFloat(value);
			} catch (NumberFormatException e) {
			}
		}
		return 2.0f;
	}

	/**
	 * @return the ActivityInfo.SCREEN_ORIENTATION_* constant of a "screenOrientation" value,
	 * SCREEN_ORIENTATION_SENSOR for "sensor" and anything unknown.
	 */
	public static int parseOrientation(String value) {
		// Null is mapped to the empty string because a switch on a null String throws
		// NullPointerException; the empty string then reaches default.
		switch (value == null ? "" : value) {
			case "portrait":
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			case "landscape":
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case "reverse_landscape":
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			default:
				return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		}
	}

	/**
	 * @return the sample rate in Hz of a "soundFrequency" value, 44100 if unset or invalid.
	 */
	public static int parseFrequency(String value) {
		if (value != null) {
			try {
				// "22050" gives 22050; non-integer text such as "22050.0" throws and falls through
				// to 44100.
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
		return 44100;
	}
}
