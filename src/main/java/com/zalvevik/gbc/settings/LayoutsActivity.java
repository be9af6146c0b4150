/*
 * Reads the on-screen layout name from preferences, defaulting to "default" when none is stored.
 */
package com.zalvevik.gbc.settings;

import android.content.SharedPreferences;

/**
 * On-screen layouts.
 */
public final class LayoutsActivity {

	private LayoutsActivity() {
	}

	/**
	 * @return the layout name stored under "layoutName", "default" if none.
	 */
	public static String getLayoutName(SharedPreferences preferences) {
		return preferences.getString("layoutName", "default");
	}
}
