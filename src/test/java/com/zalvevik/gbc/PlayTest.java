package com.zalvevik.gbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import gba.sgzastx.R;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	private File dir;

	@Before
	public void setUp() {
		dir = RuntimeEnvironment.getApplication().getCacheDir();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("enableGl", false).commit();
	}

	private static int brightness(Bitmap screen) {
		// the top of the video rect, clear of the keypad; pure black is the letterbox being cleared
		int pixel = screen.getPixel(screen.getWidth() / 2, 40);
		return pixel == Color.BLACK ? 128 : (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
	}

	@Test
	public void gamePictureReachesTheScreenAndKeysReachTheGame() throws Exception {
		File rom = TestRoms.write(dir, "palette.gb", TestRoms.paletteOnA("PALETTE"));
		ActivityController<EmulatorActivity> controller = Harness.open(rom);
		EmulatorActivity activity = controller.get();
		Bitmap screen = Harness.attachSurface(activity, 320, 480);
		try {
			assertTrue("dark while A is up", Harness.waitFor(() -> brightness(screen) < 64));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
			assertTrue("light while A is held", Harness.waitFor(() -> brightness(screen) > 192));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X));
			assertTrue("dark again", Harness.waitFor(() -> brightness(screen) < 64));

			Intent started = shadowOf(activity).getNextStartedService();
			assertEquals(EmulatorService.class.getName(), started.getComponent().getClassName());
			EmulatorService service = Robolectric.buildService(EmulatorService.class, started).create().startCommand(0, 1).get();
			Notification notification = shadowOf(service).getLastForegroundNotification();
			assertNotNull(notification);
			assertEquals(activity.getString(R.string.app_running),
					shadowOf(notification).getContentText().toString());
		} finally {
			Harness.close(controller);
		}
	}

	@Test
	public void aFileThatIsNoRomIsRefused() throws Exception {
		File file = TestRoms.write(dir, "notes.gb", "just some text, no game".getBytes());
		ActivityController<EmulatorActivity> controller = Harness.open(file);
		assertEquals(controller.get().getString(R.string.load_rom_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
		Harness.close(controller);
	}
}
