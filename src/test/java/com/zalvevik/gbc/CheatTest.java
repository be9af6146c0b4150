/*
 * Tests cheats end to end through the emulator. A tiny ROM ANDs one ROM byte with one RAM byte
 * into the background palette once per frame, then resets that RAM byte to $FF, so the screen
 * turns light only while a cheat keeps one of them zero. The tests add and edit cheats through
 * CheatsActivity and EditCheatActivity and check the saved intent's type and codes. They also
 * toggle the enableCheats preference and a network link to see the patch applied and lifted,
 * reading the screen through Harness.shows.
 */
package com.zalvevik.gbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import gba.sgzastx.R;

@RunWith(RobolectricTestRunner.class)
public class CheatTest extends Harness {

	@Before
	public void setUp() {
		// Every test starts with cheats on, since several of them turn the preference off partway
		// through.
		prefs().edit().putBoolean("enableCheats", true).commit();
	}

	/** At line 10 of each frame: BGP := ROM[$0200] ($FF) AND RAM[$C000], then RAM[$C000] := $FF. Dark unless a cheat zeroes one. */
	private static File cheatRom(String title) throws Exception {
		// The loop waits for LY to reach 10, writes the palette, then waits for LY to leave 10, so
		// the palette is written exactly once per frame; resetting $C000 to $FF means a RAM cheat
		// must be reapplied every frame to keep the screen light.
		byte[] rom = TestRoms.rom(title, 0, 0,
				0xF0, 0x44,       // wait: ldh a,($44) (LY)
				0xFE, 0x0A,       // cp 10
				0x20, 0xFA,       // jr nz,wait
				0x21, 0x00, 0xC0, // ld hl,$C000
				0xFA, 0x00, 0x02, // ld a,($0200)
				0xA6,             // and (hl)
				0xE0, 0x47,       // ldh ($47),a (BGP)
				0x36, 0xFF,       // ld (hl),$FF
				0xF0, 0x44,       // leave: ldh a,($44)
				0xFE, 0x0A,       // cp 10
				0x28, 0xFA,       // jr z,leave
				0x18, 0xE7);      // jr wait
		// ROM byte $0200 holds $FF, so only a patch to it or a cheat on $C000 can zero the AND.
		rom[0x200] = (byte) 0xFF;
		return TestRoms.write(title + ".gb", rom);
	}

	/** Enters the values as EditCheatActivity's dialogs do (null intent: a new cheat) and presses back. */
	private static EditCheatActivity edit(Intent intent, String... keysAndValues) {
		EditCheatActivity edit = Robolectric.buildActivity(EditCheatActivity.class, intent).setup().get();
		// Arguments alternate key and value, so an odd count reads past the end of the array and
		// throws.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Preference pref = edit.findPreference(keysAndValues[i]);
			// The listener lets the activity check the value as its dialog would, but its result
			// is ignored, so the value is stored even when the listener rejects it.
			pref.getOnPreferenceChangeListener().onPreferenceChange(pref, keysAndValues[i + 1]);
			if (pref instanceof ListPreference) {
				((ListPreference) pref).setValue(keysAndValues[i + 1]);
			} else {
				((EditTextPreference) pref).setText(keysAndValues[i + 1]);
			}
		}
		// Back is where the editor validates its fields and either finishes with a result or stays
		// open.
		edit.onBackPressed();
		return edit;
	}

	/** The result of saving a new cheat, or null if the editor stays open. */
	private static Intent saved(String type, String code) {
		EditCheatActivity edit = edit(null, "cheatType", type, "cheatCode", code);
		// A finished editor carries the saved cheat in its result intent; one still open means the
		// code was rejected.
		return edit.isFinishing() ? shadowOf(edit).getResultIntent() : null;
	}

	@Test
	public void cheatAddedOnTheCheatsScreenChangesTheGameUntilCheatsAreOff() throws Exception {
		File rom = cheatRom("CHEATADD");
		play(rom);
		assertTrue("dark without cheats", shows(false));
		activity.onSlotSelected(R.id.menu_cheats);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CheatsActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric runs no lifecycle steps on its own, so the emulator is paused here as it
		// would be under the cheats screen.
		controller.pause();
		CheatsActivity cheats = Robolectric.buildActivity(CheatsActivity.class, started).setup().get();
		// Menu item 0 adds a cheat; the intent it starts is the request the editor's result is
		// later matched against.
		shadowOf(cheats).clickMenuItem(0);
		Intent request = shadowOf(cheats).getNextStartedActivity();
		EditCheatActivity edit = edit(request, "cheatName", "zero", "cheatCode", "c000 00");
		// Delivering the editor's result to the cheats screen adds the cheat, which the list shows
		// by its name.
		shadowOf(cheats).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("zero", cheats.getListAdapter().getItem(0).toString());
		cheats.finish();
		// Resuming and regaining focus restart emulation, now with the saved cheat applied.
		controller.resume().windowFocusChanged(true);
		assertTrue("light with the cheat", shows(true));
		// Switching the preference off must lift the cheat while the game keeps running.
		prefs().edit().putBoolean("enableCheats", false).commit();
		assertTrue("dark once cheats are off", shows(false));
		prefs().edit().putBoolean("enableCheats", true).commit();
		// kept for the ROM and applied in the next run
		play(rom);
		assertTrue("light in the next run", shows(true));
	}

	@Test
	public void gameGenieCodeIsLiftedForARemoteLinkAndWhenCheatsAreOff() throws Exception {
		play(cheatRom("CHEATGG"));
		// Port 0 takes a free loopback port with a backlog of one; this server socket acts as the
		// link peer.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			assertTrue(shows(false));
			// Saving while cheats are off and then turning them on checks that the preference
			// change alone loads and applies the stored gg code.
			prefs().edit().putBoolean("enableCheats", false).commit();
			// $0200 := $00
			CheatManager.getInstance().save(activity.linkManager.currentConsole.getRomName(),
					Arrays.asList(new CheatManager.Cheat("gg", "", new String[] { "002-00F" })));
			prefs().edit().putBoolean("enableCheats", true).commit();
			assertTrue("light with the patch", shows(true));
			// a peer answers the hello: no cheats while the link is up
			activity.connectWifiClient("127.0.0.1", server.getLocalPort());
			try (Socket peer = server.accept()) {
				byte[] hello = new byte[10];
				new DataInputStream(peer.getInputStream()).readFully(hello);
				peer.getOutputStream().write(hello);
				assertTrue("dark while linked", shows(false));
			}
			// Once the peer socket is closed, the patch must come back without any change to the
			// preference.
			assertTrue("light after the link", shows(true));
			prefs().edit().putBoolean("enableCheats", false).commit();
			assertTrue("dark once unpatched", shows(false));
		}
	}

	@Test
	public void invalidCodeKeepsTheEditorOpenWithItsDialog() {
		// "zz" is not hex, so back must leave the editor open and show the cheat_code_invalid
		// dialog.
		EditCheatActivity edit = edit(null, "cheatCode", "c0de zz");
		assertFalse(edit.isFinishing());
		AlertDialog dialog = dialog();
		assertTrue(dialog.isShowing());
		assertEquals(edit.getString(R.string.cheat_code_invalid), shadowOf(dialog).getMessage());
		// an untouched screen closes without a result
		edit = edit(null);
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
	}

	@Test
	public void autoDetectsRawGameSharkAndGameGenieCodes() {
		// Each case holds the input, the expected type and the expected codes joined by commas.
		// For example, "01ff a0c5" joins into one 8-digit gs code 01FFA0C5, "c000 3f" becomes the
		// 6-digit raw code C0003F, and gg dashes are kept.
		String[][] cases = { { "c000 3f", "raw", "C0003F" }, { "c000:3f d000ff", "raw", "C0003F,D000FF" },
				{ "01ff a0c5", "gs", "01FFA0C5" }, { "01ffa0c5", "gs", "01FFA0C5" },
				{ "abc-def-012 123-456", "gg", "ABC-DEF-012,123-456" } };
		for (String[] c : cases) {
			Intent result = saved("auto", c[0]);
			assertEquals(c[0], c[1], result.getStringExtra("cheatType"));
			assertEquals(c[0], c[2], String.join(",", result.getStringArrayExtra("cheatCode")));
		}
		// undetectable: a lone 4-character token, an odd length, blank
		assertNull(saved("auto", "c000"));
		assertNull(saved("auto", "c0003"));
		assertNull(saved("auto", "  "));
		// a chosen type is not detected again
		assertNull(saved("gs", "c000 3f"));
	}

	@Test
	public void editingACheatKeepsItsCodesAndReplacesIt() throws Exception {
		play(cheatRom("CHEATEDIT"));
		controller.pause();
		String romName = activity.linkManager.currentConsole.getRomName();
		CheatManager manager = CheatManager.getInstance();
		// Two codes show that changing only the name keeps every code and the type.
		manager.save(romName, Arrays.asList(new CheatManager.Cheat("raw", "old", new String[] { "C00000", "C00101" })));
		CheatsActivity cheats = Robolectric.buildActivity(CheatsActivity.class).setup().get();
		// Clicking row 0 opens the editor on that cheat, which shows its codes one per line.
		cheats.getListView().performItemClick(null, 0, 0);
		Intent request = shadowOf(cheats).getNextStartedActivity();
		EditCheatActivity edit = edit(request, "cheatName", "new");
		assertEquals("C00000\nC00101", ((EditTextPreference) edit.findPreference("cheatCode")).getText());
		shadowOf(cheats).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		// A single entry after the result means the edit replaced the cheat instead of adding a
		// second.
		assertEquals(1, cheats.getListAdapter().getCount());
		CheatManager.Cheat cheat = manager.load(romName).get(0);
		assertEquals("new", cheat.name);
		assertEquals("raw", cheat.type);
		assertArrayEquals(new String[] { "C00000", "C00101" }, cheat.codes);
		// Resumed so that closeGame can pause, stop and destroy the activity from the resumed
		// state.
		controller.resume();
	}
}
