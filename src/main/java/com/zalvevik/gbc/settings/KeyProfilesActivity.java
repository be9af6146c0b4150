/*
 * Returns the stored key profile string, or a built-in gamepad profile of fifteen comma-separated
 * KeyEvent codes that follow the order of KeyMappingSettings.buttonMasks, so reordering it
 * reassigns buttons.
 */
package com.zalvevik.gbc.settings;

import android.content.SharedPreferences;
import android.view.KeyEvent;

/**
 * Key profiles in the format of KeyMappingSettings.parseKeyCodes.
 */
public final class KeyProfilesActivity {

	/**
	 * Gamepad keys, as the MOGA table of ControllerInput: d-pad, A = BUTTON_B, B = BUTTON_A,
	 * Select, Start, turbo A = BUTTON_Y, turbo B = BUTTON_X, quick load = L2, quick save = R2,
	 * fast forward = R1, screenshot = L1, MENU = menu.
	 */
	private static final String DEFAULT_PROFILE = KeyEvent.KEYCODE_DPAD_RIGHT + ","
	+ KeyEvent.KEYCODE_DPAD_LEFT + "," + KeyEvent.KEYCODE_DPAD_UP + ","
	+ KeyEvent.KEYCODE_DPAD_DOWN + "," + KeyEvent.KEYCODE_BUTTON_B + "," + KeyEvent.KEYCODE_BUTTON_A + ","
	+ KeyEvent.KEYCODE_BUTTON_SELECT + "," + KeyEvent.KEYCODE_BUTTON_START + ","
	+ KeyEvent.KEYCODE_BUTTON_Y + "," + KeyEvent.KEYCODE_BUTTON_X + ","
	+ KeyEvent.KEYCODE_BUTTON_L2 + "," + KeyEvent.KEYCODE_BUTTON_R2 + ","
	+ KeyEvent.KEYCODE_BUTTON_R1 + "," + KeyEvent.KEYCODE_BUTTON_L1 + "," + KeyEvent.KEYCODE_MENU;

	private KeyProfilesActivity() {
	}

	/**
	 * @return the profile stored under "keyProfile", or the default keyboard profile.
	 */
	public static String getActiveProfile(SharedPreferences preferences) {
		// The built-in profile is used only when no keyProfile is stored; a stored empty string is
		// returned as it is, and parseKeyCodes then gives all zeros.
		return preferences.getString("keyProfile", DEFAULT_PROFILE);
	}
}
