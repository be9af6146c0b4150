/*
 * Stores a list preference's selected value as an int, converting on write and read, while the
 * list itself keeps working with strings.
 */
package com.zalvevik.gbc.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list of numbers stored as an int, so the emulator reads it with SharedPreferences.getInt.
 */
public class IntListPreference extends ListPreference {

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// Integer.parseInt throws on non-numeric text, so every entry value of such a list must be
		// an integer string.
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// Reads the stored int back as text, e.g. 3 becomes "3", so the list can match it to an
		// entry.
		return String.valueOf(getPersistedInt(0));
	}
}
