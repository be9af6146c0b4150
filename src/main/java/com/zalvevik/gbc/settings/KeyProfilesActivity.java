package com.zalvevik.gbc.settings;

import android.content.SharedPreferences;
import android.view.KeyEvent;

/**
 * Key profiles in the format of KeyMappingSettings.parseKeyCodes.
 */
public final class KeyProfilesActivity {

	/** D-pad, X = A, Z = B, SPACE = Select, ENTER = Start, MENU = menu. */
	private static final String DEFAULT_PROFILE = KeyEvent.KEYCODE_DPAD_RIGHT + ","
	+ KeyEvent.KEYCODE_DPAD_LEFT + "," + KeyEvent.KEYCODE_DPAD_UP + ","
	+ KeyEvent.KEYCODE_DPAD_DOWN + "," + KeyEvent.KEYCODE_X + "," + KeyEvent.KEYCODE_Z + ","
	+ KeyEvent.KEYCODE_SPACE + "," + KeyEvent.KEYCODE_ENTER + ",0,0,0,0,0,0,"
	+ KeyEvent.KEYCODE_MENU;

	private KeyProfilesActivity() {
	}

	/**
	 * @return the profile stored under "keyProfile", or the default keyboard profile.
	 */
	public static String getActiveProfile(SharedPreferences preferences) {
		return preferences.getString("keyProfile", DEFAULT_PROFILE);
	}
}
