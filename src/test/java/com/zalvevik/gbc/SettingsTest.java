/*
 * Checks that the settings screen lists every preference the emulator reads and that changes to
 * them reach a running game. It also checks that fast forward, boot ROMs, console type and IPS
 * patches take effect. Tests open generated ROMs with play or open, then read the result from
 * shows, the keypad pixel count, toasts, menu labels and EmulatorSettings' parse helpers.
 * Preferences that apply when a game opens are written through prefs() before play; the others are
 * changed while the game runs.
 */
package com.zalvevik.gbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;

import com.zalvevik.gbc.settings.EmulatorSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import gba.sgzastx.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Harness {

	/** @return the lit pixels below the picture, where the keypad is. */
	private int keypad() {
		int lit = 0;
		// Samples every 7th pixel of the 320-by-180 band from row 300 to row 479, 8229 points; for
		// example, i = 700 is x 60, row 302. Anything not pure black counts, and the tests treat
		// more than 100 as a drawn keypad.
		for (int i = 0; i < 320 * 180; i += 7) {
			lit += screen.getPixel(i % 320, 300 + i / 320) != Color.BLACK ? 1 : 0;
		}
		return lit;
	}

	@Test
	public void menuOpensTheSettingsAndTheirChangesReachTheRunningGame() throws Exception {
		play(TestRoms.write("settings.gb", TestRoms.paletteOnA("SETTINGS")));
		// The keypad count is awaited too, so the later toggles start from a visible keypad.
		assertTrue(shows(false) && waitFor(() -> keypad() > 100));
		// Calls the menu handler directly with the settings id instead of going through the
		// dialog.
		activity.onSlotSelected(R.id.menu_settings);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(EmulatorSettings.class.getName(), started.getComponent().getClassName());
		EmulatorSettings settings = Robolectric.buildActivity(EmulatorSettings.class, started).setup().get();
		// A missing key makes findPreference return null, and the assertion message names that
		// key.
		for (String key : ("autoIPS autoSave bootBios confirmOnClose enableCheats enableGl enableRumble enableSound "
				+ "enableVKeypad fullScreenImmersive fullScreenMode linearFiltering lockScreenOrientation stretchToFit "
				+ "consoleType2 dmgPalette fastForwardSpeed fastForwardTrigger gbBiosFile gbcBiosFile screenOrientation "
				+ "shader soundFrequency useSensor layoutName maxFrameSkips motionSensitivity sensorSensitivity "
				+ "soundVolume").split(" ")) {
			assertNotNull(key, settings.findPreference(key));
		}
		// defaults stored as the types the code reads
		assertEquals(2, prefs().getInt("maxFrameSkips", 0));
		assertEquals(100, prefs().getInt("soundVolume", 0));

		CheckBoxPreference sound = (CheckBoxPreference) settings.findPreference("enableSound");
		sound.setChecked(false);
		// With sound off the volume keys go back to the default stream; with sound on they drive
		// STREAM_MUSIC.
		assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, activity.getVolumeControlStream());
		sound.setChecked(true);
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		CheckBoxPreference keypad = (CheckBoxPreference) settings.findPreference("enableVKeypad");
		keypad.setChecked(false);
		// The keypad must vanish completely, a count of zero, not just fall below 100.
		assertTrue(waitFor(() -> keypad() == 0));
		keypad.setChecked(true);
		assertTrue(waitFor(() -> keypad() > 100));
		// the inverted palette's darkest shade is white
		((ListPreference) settings.findPreference("dmgPalette")).setValue("inverted");
		// A is up, so the game is still dark; a light screen proves the new palette reached it
		// without reopening.
		assertTrue(shows(true));
	}

	private boolean fastForward() {
		// The menu offers the no_fast_forward label only while fast forward runs, so its presence
		// means it is on.
		return menu().contains(activity.getString(R.string.no_fast_forward));
	}

	@Test
	public void fastForwardTogglesFromTheKeyAndTheMenuAndLastsWhileHeldInHoldMode() throws Exception {
		// R1 is fast forward in the default profile
		prefs().edit().putString("fastForwardSpeed", "8").commit();
		controller = open(TestRoms.write("slow.gb", TestRoms.rom("SLOW", 0, 0,
				0x06, 0xF0,       // ld b,240
				0x3E, 0xFF,       // ld a,$ff
				0xE0, 0x47,       // ldh ($47),a (BGP: all darkest)
				0xF0, 0x44,       // wait: ldh a,($44) (LY)
				0xFE, 0x90,       // cp 144
				0x20, 0xFA,       // jr nz,wait
				0xF0, 0x44,       // next: ldh a,($44)
				0xFE, 0x90,       // cp 144
				0x28, 0xFA,       // jr z,next
				0x05,             // dec b (a frame passed)
				0x20, 0xF1,       // jr nz,wait
				0xAF,             // xor a
				0xE0, 0x47,       // ldh ($47),a (BGP: all lightest)
				0x18, 0xFE)));    // jr $
		activity = controller.get();
		// Fast forward is switched on before timing starts, so the whole 240-frame count is
		// expected to run fast.
		press(KeyEvent.KEYCODE_BUTTON_R1);
		long start = System.currentTimeMillis();
		screen = attachSurface(activity, 320, 480);
		// 240 frames take 2 s at the default double speed
		assertTrue(shows(true) && System.currentTimeMillis() - start < 1500);
		assertTrue(fastForward());
		// A second R1 press toggles it off; the menu entry toggles it on again.
		press(KeyEvent.KEYCODE_BUTTON_R1);
		assertTrue(!fastForward());
		choose(R.string.fast_forward);
		assertTrue(fastForward());
		// taking the hold mode ends it
		prefs().edit().putString("fastForwardTrigger", "hold").commit();
		// Storing hold mode alone turns a running fast forward off, with no key event.
		assertTrue(!fastForward());
		// In hold mode it runs only between R1 down and R1 up.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1);
		assertTrue(fastForward());
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R1);
		assertTrue(!fastForward());
	}

	@Test
	public void parseHelpersGiveTheValuesAndDefaults() {
		// A missing or unparseable speed falls back to 2.0.
		assertEquals("[8.0, 2.0, 2.0]", Arrays.toString(new float[] {EmulatorSettings.parseSpeed("8"),
				EmulatorSettings.parseSpeed(null), EmulatorSettings.parseSpeed("fast")}));
		// These are ActivityInfo's SCREEN_ORIENTATION values: 1 portrait, 0 landscape, 8 reverse
		// landscape and 4 sensor, which is also the result for null.
		assertEquals("[1, 0, 8, 4, 4]", Arrays.toString(new int[] {EmulatorSettings.parseOrientation("portrait"),
				EmulatorSettings.parseOrientation("landscape"), EmulatorSettings.parseOrientation("reverse_landscape"),
				EmulatorSettings.parseOrientation("sensor"), EmulatorSettings.parseOrientation(null)}));
		// A numeric frequency string is kept as given; null or text falls back to 44100.
		assertEquals("[22050, 44100, 44100]", Arrays.toString(new int[] {EmulatorSettings.parseFrequency("22050"),
				EmulatorSettings.parseFrequency(null), EmulatorSettings.parseFrequency("loud")}));
	}

	@Test
	public void biosConsoleTypeAndIpsApplyWhenAGameOpens() throws Exception {
		// The patch decodes as offset 0x00015D, length 1, data 0, then EOF; 0x15D in paletteOnA is
		// the operand of the ld a,$ff at 0x15C.
		File file = TestRoms.write("system.gb", TestRoms.paletteOnA("SYSTEM"));
		// turns the ld a,$ff that darkens the screen into ld a,0
		File ips = TestRoms.write("system.ips", new byte[] {'P', 'A', 'T', 'C', 'H', 0, 1, 0x5D, 0, 1, 0, 'E', 'O', 'F'});
		// With autoIPS off, system.ips stays out of the first two runs; /none is a BIOS path that
		// cannot load.
		prefs().edit().putBoolean("autoIPS", false).putBoolean("bootBios", true).putString("gbBiosFile", "/none").commit();
		play(file);
		// A BIOS that fails to load only costs a toast; the game still starts without it and shows
		// its dark screen.
		assertEquals(activity.getString(R.string.load_bios_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(shows(false));
		// a boot ROM that lights the screen: ld a,$91; ldh ($40),a; xor a; ldh ($47),a; jr $
		byte[] bios = Arrays.copyOf(new byte[] {0x3E, -0x6F, -0x20, 0x40, -0x51, -0x20, 0x47, 0x18, -2}, 256);
		// copyOf pads the nine bytes to 256 with zeros; the negative literals are the same bytes
		// as signed Java values, for example -0x6F is 0x91 and -2 is 0xFE.
		prefs().edit().putString("gbBiosFile", TestRoms.write("dmg.bin", bios).getPath()).commit();
		play(file);
		// The boot ROM ends in jr $ and never reaches the game, so the light screen comes from its
		// own xor a; ldh ($47),a.
		assertTrue("booted the BIOS", shows(true));
		// Now the patch is applied on opening and the BIOS is skipped, so the game's own loop runs
		// with ld a,0.
		prefs().edit().putBoolean("autoIPS", true).putBoolean("bootBios", false).commit();
		play(file);
		assertTrue("patched", shows(true));

		// ld a,$ff leaves the flags alone, so the Z from cp $11 still decides the jr nz. Without
		// it, the jr nz skips the xor a and the palette stays $ff.
		File cgb = TestRoms.write("cgb.gb", TestRoms.rom("CGB", 0, 0,
				0xFE, 0x11,       // cp $11 (A at start: $11 on a Game Boy Color)
				0x3E, 0xFF,       // ld a,$ff
				0x20, 0x01,       // jr nz,+1
				0xAF,             // xor a
				0xE0, 0x47,       // ldh ($47),a
				0x18, 0xFE));     // jr $
		// With the stored default console type, A is not $11 at start, so the screen stays dark.
		play(cgb);
		assertTrue(shows(false));
		prefs().edit().putString("consoleType2", "gbc").commit();
		play(cgb);
		assertTrue(shows(true));

		// patchRom returns 0 on success and writes into the ROM file itself, as byte 0x15D read
		// back from disk shows.
		assertEquals(0, Link.patchRom(file.getPath(), ips.getPath()));
		assertEquals(0, Files.readAllBytes(file.toPath())[0x15D]);
		// A missing patch gives a non-zero result, and the file keeps its 0x8000 bytes.
		assertTrue(Link.patchRom(file.getPath(), "/none.ips") != 0);
		assertEquals(0x8000, file.length());
	}
}
