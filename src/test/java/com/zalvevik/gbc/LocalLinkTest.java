/*
 * Drives the emulator activity through its local-link menu under Robolectric. It opens extra
 * consoles on the same or another ROM, switches which console is shown, lets two linked consoles
 * trade a byte over the cable, and closes consoles one at a time or all together. Each test starts
 * a game with play, then works the menus and dialogs through the inherited choose, pick, click,
 * items and menu helpers. The cable ROM writes the byte it received into the palette, so the
 * screen's shade tells which byte the shown console got.
 */
package com.zalvevik.gbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import gba.sgzastx.R;

@RunWith(RobolectricTestRunner.class)
public class LocalLinkTest extends Harness {

	/**
	 * Waits on the partner's clock with $55 in SB, or on A sends $00 with its own clock; then shows the
	 * byte received as the palette: dark while waiting, mid for $55, light for $00.
	 */
	private static byte[] cable() {
		// With A up, the wait loop only ends when a partner's clock finishes the transfer. With A
		// held, the console clocks the byte itself, so it receives the waiting partner's $55 and
		// the partner receives $00.
		return TestRoms.rom("CABLE", 0, 0,
				0x3E, 0xFF,       // ld a,$ff
				0xE0, 0x47,       // ldh ($47),a (BGP: dark)
				0x3E, 0x55,       // ld a,$55
				0xE0, 0x01,       // ldh ($01),a (SB)
				0x3E, 0x80,       // ld a,$80
				0xE0, 0x02,       // ldh ($02),a (SC: wait for the partner's clock)
				0x3E, 0x10,       // ld a,$10
				0xE0, 0x00,       // ldh ($00),a (select the buttons)
				0xF0, 0x02,       // wait: ldh a,($02)
				0x07,             // rlca (transfer running to carry)
				0x30, 0x12,       // jr nc,done
				0xF0, 0x00,       // ldh a,($00)
				0xE6, 0x01,       // and $01 (A, 0 while held)
				0x20, 0xF5,       // jr nz,wait
				0xAF,             // xor a
				0xE0, 0x01,       // ldh ($01),a (SB)
				0x3E, 0x81,       // ld a,$81
				0xE0, 0x02,       // ldh ($02),a (SC: start with the own clock)
				0xF0, 0x02,       // busy: ldh a,($02)
				0x07,             // rlca
				0x38, 0xFB,       // jr c,busy
				0xF0, 0x01,       // done: ldh a,($01) (the received byte)
				0xE0, 0x47,       // ldh ($47),a (BGP)
				0x18, 0xFE);      // jr $
	}

	/**
	 * Passes once shade() lies in the inclusive range. The tests use 0 to 60 for the dark palette,
	 * 100 to 190 for $55 and 200 to 255 for $00.
	 */
	private void waitForShade(int low, int high) {
		assertTrue(waitFor(() -> shade() >= low && shade() <= high));
	}

	/** Picks the console or ROM at the position from the list the menu item opens. */
	private void pick(int label, int position) {
		choose(label);
		pick(position);
	}

	@Test
	public void linkedConsolesTradeBytesAndSwitchingPicksWhichIsShownAndPlayed() throws Exception {
		play(TestRoms.write("cable.gb", cable()));
		waitForShade(0, 60);
		pick(R.string.link_local, 0);
		choose(R.string.link_local);
		// The list has one numbered entry per open console, counted from 1, while pick positions
		// count from 0. Picking the first entry opens a third console, as the toast's number
		// shows.
		assertEquals(Arrays.asList("1: cable.gb", "2: cable.gb"), items(dialog().getListView()));
		pick(0);
		assertEquals(activity.getString(R.string.console_number, 3), ShadowToast.getTextOfLatestToast());

		// closing the first joins the second and third by the cable and shows the second
		pick(R.string.switch_console, 0);
		choose(R.string.close);
		click(AlertDialog.BUTTON_POSITIVE);
		// Removing the first console moves the former second one to index 0 of getConsoles, and
		// that console is the one now shown.
		assertEquals(activity.linkManager.getConsoles().get(0), activity.linkManager.currentConsole);
		// A on the third console starts a transfer: it receives $55, the second console $00
		pick(R.string.switch_console, 1);
		// KEYCODE_BUTTON_B reaches the game as its A, as PlayTest shows. The key stays down until
		// the mid shade appears; by then the transfer has ended, so releasing it no longer changes
		// the palette.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
		waitForShade(100, 190);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B);
		pick(R.string.switch_console, 0);
		// Position 0 is the second console again, whose SB received the third's $00.
		waitForShade(200, 255);
		assertTrue(menu().containsAll(Arrays.asList(activity.getString(R.string.switch_console),
				activity.getString(R.string.close_all))));

		// closing the shown console leaves the third running and shown
		choose(R.string.close);
		click(AlertDialog.BUTTON_POSITIVE);
		waitForShade(100, 190);
		List<String> menu = menu();
		// With a single console left, neither entry is offered any more.
		assertFalse(menu.contains(activity.getString(R.string.switch_console))
				|| menu.contains(activity.getString(R.string.close_all)));
	}

	@Test
	public void anotherGameFromTheBrowserJoinsUpToFourConsolesAndCloseAllEnds() throws Exception {
		File games = new File(RuntimeEnvironment.getApplication().getCacheDir(), "games");
		new File(games, "saves").mkdirs();
		File first = TestRoms.write(games, "first.gb", TestRoms.paletteOnA("FIRST"));
		TestRoms.write(games, "second.GBC", TestRoms.paletteOnA("SECOND"));
		TestRoms.write(games, "notes.gb", "no game".getBytes());
		TestRoms.write(games, "readme.txt", new byte[1]);
		play(first);
		// cancelled, then a file that is no game, then a game
		String[] names = { null, "notes.gb", "second.GBC" };
		String[] toasts = { null, activity.getString(R.string.load_rom_failed),
				activity.getString(R.string.console_number, 2) };
		for (int i = 0; i < names.length; i++) {
			choose(R.string.link_local);
			click(AlertDialog.BUTTON_NEUTRAL);
			ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
			FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, request.intent).setup().get();
			assertEquals(activity.getString(R.string.load_rom), browser.getTitle());
			ListView list = browser.getListView();
			// Directories come first with a trailing slash, below the parent entry. readme.txt is
			// left out, while the upper-case .GBC name is listed.
			assertEquals(Arrays.asList("..", "saves/", "first.gb", "notes.gb", "second.GBC"), items(list));
			list.performItemClick(null, 1, 0);
			assertEquals(Arrays.asList(".."), items(list));
			list.performItemClick(null, 0, 0);
			if (names[i] == null) {
				browser.onBackPressed();
			} else {
				list.performItemClick(null, items(list).indexOf(names[i]), 0);
			}
			assertEquals(names[i] == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, shadowOf(browser).getResultCode());
			// The result is handed over between pause and resume, the order in which Android
			// delivers a result when the activity comes back to the front.
			controller.pause();
			shadowOf(activity).receiveResult(request.intent, shadowOf(browser).getResultCode(),
					shadowOf(browser).getResultIntent());
			controller.resume();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		choose(R.string.link_local);
		assertEquals(Arrays.asList("1: first.gb", "2: second.GBC"), items(dialog().getListView()));
		pick(1);
		pick(R.string.link_local, 1);
		assertEquals(activity.getString(R.string.console_number, 4), ShadowToast.getTextOfLatestToast());
		// A fourth console removes the local-link entry, so no more consoles can be opened.
		assertFalse(menu().contains(activity.getString(R.string.link_local)));
		choose(R.string.close_all);
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
