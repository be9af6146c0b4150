/*
 * Drives the emulator activity under Robolectric to check save states, quick keys, auto-save,
 * battery RAM, screenshots and the confirm dialogs. Each test opens a generated ROM with play,
 * steps it with key presses or menu choices, and reads the outcome from shows, toasts, slot files
 * and started intents. Most tests use game(), whose screen stays dark until A is held and then
 * lights. A dark screen after a load therefore proves that an earlier state came back. pickSlot
 * must come right after a choice that started SaveSlotsActivity, and slotFile follows whichever
 * ROM is open at the time.
 */
package com.zalvevik.gbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gba.sgzastx.R;

/**
 * In game(), the jr z,$15 at 0x15A jumps from 0x15C to the xor a at 0x171, so cartridge RAM that
 * already holds $42 skips the wait. The jr nz,$F4 at 0x16A goes back to the loop at 0x160 while
 * bit 0 of the joypad reads 1.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveStateTest extends Harness {

	/** Dark until A is pressed, then it writes $42 to the cartridge RAM and turns light; light at once if the RAM holds $42. */
	private static File game(String title, boolean battery) throws Exception {
		// MBC1+RAM+battery with 8 KiB, or a plain ROM where the RAM reads $ff
		return TestRoms.write(title + ".gb", TestRoms.rom(title, battery ? 0x03 : 0, battery ? 2 : 0,
				0x3E, 0x0A,       // ld a,$0a
				0xEA, 0x00, 0x00, // ld ($0000),a (enable the RAM)
				0xFA, 0x00, 0xA0, // ld a,($a000)
				0xFE, 0x42,       // cp $42
				0x28, 0x15,       // jr z,light
				0x3E, 0xFF,       // ld a,$ff
				0xE0, 0x47,       // ldh ($47),a (BGP: dark)
				0x3E, 0x10,       // loop: ld a,$10 (select the buttons)
				0xE0, 0x00,       // ldh ($00),a
				0xF0, 0x00,       // ldh a,($00)
				0xF0, 0x00,       // ldh a,($00)
				0xE6, 0x01,       // and $01 (A, 0 while held)
				0x20, 0xF4,       // jr nz,loop
				0x3E, 0x42,       // ld a,$42
				0xEA, 0x00, 0xA0, // ld ($a000),a
				0xAF,             // light: xor a
				0xE0, 0x47,       // ldh ($47),a (BGP: light)
				0x18, 0xFE));     // jr $
	}

	/**
	 * Runs after every test, passed or failed, and puts back the permanent menu key that the
	 * Back-menu test turns off.
	 */
	@After
	public void tearDown() {
		ShadowViewConfiguration.setHasPermanentMenuKey(true);
	}

	/**
	 * Holds KEYCODE_BUTTON_B down and lets it go only after shows(true) passes, so the game's
	 * polling loop sees the key held until the screen has changed.
	 */
	private void pressA() {
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
		assertTrue(shows(true));
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B);
	}

	/** Picks a slot on the SaveSlotsActivity the emulator started and hands its result back. */
	private ListView pickSlot(int slot) {
		// Takes the request the emulator made with startActivityForResult; with no such start this
		// is null and the next line fails, so each call must follow a choice that opened the slot
		// list.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Builds the slot list from the very intent of the request, so it gets whatever extras the
		// emulator put there.
		SaveSlotsActivity slots = Robolectric.buildActivity(SaveSlotsActivity.class, request.intent).setup().get();
		ListView list = slots.getListView();
		// Clicks the row labelled with the slot number; on the load list of the second test only
		// "3" is shown, so slot 3 is row 0, and a slot with no row gives -1.
		list.performItemClick(null, items(list).indexOf(String.valueOf(slot)), 0);
		// Passes the result code and intent that the slot activity set back to the emulator
		// activity under the same request intent; this is how the chosen slot reaches it.
		shadowOf(activity).receiveResult(request.intent, shadowOf(slots).getResultCode(), shadowOf(slots).getResultIntent());
		return list;
	}

	/**
	 * Resolves through the open console's ROM name, so the same slot number names a different file
	 * once another game is opened, which the broken-state checks rely on.
	 */
	private File slotFile(int slot) {
		return SaveSlotsActivity.getSlotFile(activity.linkManager.currentConsole.getRomName(), slot);
	}

	@Test
	public void backAndTheMenuKeyOfferTheItemsOfOneConsole() throws Exception {
		// a phone without a hardware menu key: Back opens the menu
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		play(game("LATCH", false));
		List<String> expected = new ArrayList<>();
		for (int label : new int[] { R.string.save_printing, R.string.load_state, R.string.save_state, R.string.fast_forward,
				R.string.cheats, R.string.settings, R.string.link_remote, R.string.link_local, R.string.screenshot,
				R.string.reset_game, R.string.close }) {
			expected.add(activity.getString(label));
		}
		if (activity.linkManager.getPrintingHeight() == 0) {
			expected.remove(0); // only after a printer cartridge printed
		}
		// Without a menu key, Back must open the full list.
		press(KeyEvent.KEYCODE_BACK);
		AlertDialog back = dialog();
		assertEquals(expected, items(back.getListView()));
		// The menu key must then open a dialog of its own, a different object from the Back one,
		// with identical items.
		press(KeyEvent.KEYCODE_MENU);
		assertTrue(dialog() != back);
		assertEquals(expected, items(dialog().getListView()));
	}

	@Test
	public void savingThenLoadingASlotBringsTheGameBackAndBadStatesAreRefused() throws Exception {
		play(game("LATCH", false));
		assertTrue(shows(false));
		// No state exists yet for LATCH, so Load only gives the not-available toast.
		choose(R.string.load_state);
		assertEquals(activity.getString(R.string.savestate_not_avail), ShadowToast.getTextOfLatestToast());

		// Saving while the screen is still dark; the save list always has nine rows, unlike the
		// load list below, which shows only filled slots.
		choose(R.string.save_state);
		assertEquals(9, pickSlot(3).getCount());
		// Lighting the game after the save means that a dark screen after loading proves slot 3
		// brought the earlier moment back.
		pressA();

		choose(R.string.load_state);
		ListView list = pickSlot(3);
		assertEquals(Arrays.asList("3"), items(list));
		// Row 0's view must carry a drawable on its left side, the saved thumbnail.
		assertNotNull("thumbnail", ((TextView) list.getAdapter().getView(0, null, list)).getCompoundDrawables()[0]);
		assertTrue(shows(false));

		// in another game: its state, a broken file, a state of a later version
		byte[] state = Files.readAllBytes(slotFile(3).toPath());
		// Slot 3's bytes are read under LATCH's name before OTHER opens; after this play, every
		// slotFile call names OTHER's files.
		play(game("OTHER", false));
		Files.write(slotFile(1).toPath(), state);
		Files.write(slotFile(2).toPath(), "no state at all".getBytes());
		// Byte 1 is changed only after slot 1 got the untouched copy, so slot 1 exercises the ROM
		// check and slot 3 the version check.
		state[1] = 0x7F;
		Files.write(slotFile(3).toPath(), state);
		// Lighting OTHER first lets each refused load be checked against a lit screen that must
		// stay as it was.
		pressA();
		// Ordered by slot and read as errors[slot - 1], so slot 2, the text file, expects
		// savestate_error.
		int[] errors = { R.string.savestate_error_rom_mismatch, R.string.savestate_error, R.string.savestate_error_version };
		for (int slot = 1; slot <= 3; slot++) {
			choose(R.string.load_state);
			pickSlot(slot);
			assertEquals(activity.getString(errors[slot - 1]), ShadowToast.getTextOfLatestToast());
			assertTrue("the game goes on as it was", shows(true));
		}
	}

	@Test
	public void quickKeysSaveAndLoadSlotZeroAndTakeAScreenshot() throws Exception {
		// the default profile: L2 quick load, R2 quick save, L1 screenshot
		play(game("LATCH", false));
		assertTrue(shows(false));
		// The quick save comes before A, so the quick load has a dark moment to return to; slot 0
		// is the file R2 writes.
		press(KeyEvent.KEYCODE_BUTTON_R2);
		assertTrue(slotFile(0).exists());
		pressA();
		press(KeyEvent.KEYCODE_BUTTON_L2);
		assertTrue(shows(false));
		press(KeyEvent.KEYCODE_BUTTON_L1);
		assertEquals(1, StorageDirs.getScreenshotDir().list().length);
	}

	@Test
	public void autoSaveKeepsTheGameAcrossClosing() throws Exception {
		// Set before play so the first session already runs with auto-save on; commit writes it at
		// once.
		prefs().edit().putBoolean("autoSave", true).commit();
		play(game("LATCH", false));
		pressA();
		// Opening LATCH again is the close and reopen; slot 10 is the expected auto-save file, and
		// a lit screen means the game came back past the A press instead of restarting dark.
		play(game("LATCH", false));
		assertTrue(slotFile(10).exists());
		assertTrue(shows(true));
	}

	@Test
	public void batteryRamSurvivesClosingAndReopening() throws Exception {
		play(game("BATTERY", true));
		assertTrue(shows(false));
		choose(R.string.save_state);
		// Slot 1 holds the moment before $42 is written, cartridge RAM included.
		pickSlot(1);
		pressA();
		// With $42 kept in the battery RAM, the reopened game skips the wait and lights at once.
		play(game("BATTERY", true));
		assertTrue(shows(true));
		// a state carries the cartridge RAM: the one from before $42 was written takes it back
		choose(R.string.load_state);
		pickSlot(1);
		// A dark screen on the next reopen shows that the battery keeps the RAM restored by the
		// load, not the $42.
		play(game("BATTERY", true));
		assertTrue(shows(false));
	}

	@Test
	public void screenshotIsAPngOfTheScreenOpenedForViewing() throws Exception {
		play(game("LATCH", false));
		assertTrue(shows(false));
		choose(R.string.screenshot);
		File[] shots = StorageDirs.getScreenshotDir().listFiles();
		assertEquals(1, shots.length);
		try (FileInputStream in = new FileInputStream(shots[0])) {
			Bitmap shot = BitmapFactory.decodeStream(in);
			// 144 rows is the Game Boy screen height, so the file holds the picture at its native
			// height.
			assertEquals(144, shot.getHeight());
			// Compares the surface pixel at (160, 40) with (80, 72), the middle of a Game Boy
			// frame, ignoring the low three bits of each colour channel; for example, 0x7F and
			// 0x78 count as equal.
			assertTrue(waitFor(() -> ((screen.getPixel(160, 40) ^ shot.getPixel(80, 72)) & 0xF8F8F8) == 0));
		}

		// The screenshot is offered to viewers through a content URI of the app's file provider.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals("com.zalvevik.fileprovider", view.getData().getAuthority());
		// A media-scan broadcast naming the same file path goes to the application context.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
		assertEquals(shots[0].getPath(), scan.getData().getPath());
	}

	@Test
	public void resetAndCloseAskFirstUnlessToldNotTo() throws Exception {
		play(game("LATCH", false));
		pressA();
		// Confirming the reset restarts LATCH, so the screen lit by A goes dark again.
		choose(R.string.reset_game);
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(shows(false));

		((CheckBox) choose(R.string.close).findViewById(R.id.confirm_on_close)).setChecked(false);
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertFalse(prefs().getBoolean("confirmOnClose", true));

		play(game("LATCH", false));
		pressA();
		// With confirmOnClose off, Reset restarts at once without a dialog, so the same setting
		// governs both actions.
		choose(R.string.reset_game);
		assertTrue(shows(false));
	}
}
