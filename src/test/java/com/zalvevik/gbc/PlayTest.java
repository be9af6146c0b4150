/*
 * Covers the basic path end to end. A palette ROM's screen follows the key that reaches the game
 * as A, and the running game starts a foreground service whose notification says the app is
 * running. A file that is no ROM ends the activity with a failure toast.
 */
package com.zalvevik.gbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import gba.sgzastx.R;

@RunWith(RobolectricTestRunner.class)
public class PlayTest extends Harness {

	@Test
	public void gamePictureReachesTheScreenAndKeysReachTheGame() throws Exception {
		play(TestRoms.write("palette.gb", TestRoms.paletteOnA("PALETTE")));
		assertTrue("dark while A is up", shows(false));
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
		assertTrue("light while A is held", shows(true));
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B);
		assertTrue("dark again", shows(false));

		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(EmulatorService.class.getName(), started.getComponent().getClassName());
		// The service is built from the very intent the activity started and given a start
		// command, after which its last foreground notification is read.
		EmulatorService service = Robolectric.buildService(EmulatorService.class, started).create().startCommand(0, 1).get();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals(activity.getString(R.string.app_running),
				shadowOf(notification).getContentText().toString());
	}

	@Test
	public void aFileThatIsNoRomIsRefused() throws Exception {
		controller = open(TestRoms.write("notes.gb", "no game".getBytes()));
		// Loading the text file fails, so the activity shows the failure toast and finishes.
		assertEquals(controller.get().getString(R.string.load_rom_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
	}
}
