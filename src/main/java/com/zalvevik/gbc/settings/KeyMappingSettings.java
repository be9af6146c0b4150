/*
 * Holds the button bit masks that a key profile fills in, and parses a profile string into key
 * codes matched to the masks by position.
 */
package com.zalvevik.gbc.settings;

/**
 * The buttons a key profile maps, and the profile's format: key codes separated by commas, one per
 * entry of buttonMasks, 0 for none.
 */
public final class KeyMappingSettings {

	/** Set when the key profile changed; KeyboardInput rebuilds its map and clears it. */
	public static boolean keyMapChanged;

	/**
	 * Right, Left, Up, Down, A, B, Select, Start, turbo A, turbo B, quick load, quick save,
	 * fast forward, screenshot, menu.
	 */
	public static final int[] buttonMasks = {
		0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x1000, 0x2000,
		0x10000, 0x20000, 0x40000, 0x80000, 0x100000
	};

	private KeyMappingSettings() {
	}

	/**
	 * @return one key code per entry of buttonMasks; missing or invalid entries give 0.
	 */
	public static int[] parseKeyCodes(String profile) {
		int[] codes = new int[buttonMasks.length];
		String[] fields = profile.split(",");
		// Fields beyond the mask count are ignored and missing ones stay 0; for "22, x" the result
		// is 22, then 0, with the rest 0.
		for (int i = 0; i < codes.length && i < fields.length; i++) {
			try {
				codes[i] = Integer.parseInt(fields[i].trim());
			} catch (NumberFormatException e) {
			}
		}
		return codes;
	}
}
