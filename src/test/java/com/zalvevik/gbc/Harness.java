/*
 * Drives EmulatorActivity under Robolectric with the software renderer. open builds the activity
 * from a VIEW intent and walks it to a resumed, focused state. attachSurface gives its SurfaceView
 * callbacks a holder whose canvas draws into a bitmap. shows polls that bitmap while idling the
 * main looper until a frame of the wanted shade appears. Tests call play once per game, which
 * closes the game before it, and closeGame runs after every test. The menu helpers drop and
 * restore window focus as dialogs cover the activity and go away.
 */
package com.zalvevik.gbc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Opens EmulatorActivity as a VIEW intent does and gives it what the phone would: window focus and
 * a surface, here a bitmap that the software renderer draws into. Tests extend it to play a game.
 */
public abstract class Harness {

	/**
	 * Set by play and cleared by closeGame; activity and screen always belong to the same game.
	 */
	protected ActivityController<EmulatorActivity> controller;
	protected EmulatorActivity activity;
	protected Bitmap screen;

	public static SharedPreferences prefs() {
		// Default preferences of the Robolectric application, shared with the activity under test
		// and kept across play calls within a test.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Opens the ROM with the software renderer, which draws into the bitmap of attachSurface. */
	public static ActivityController<EmulatorActivity> open(File rom) {
		// Turning enableGl off is how the software renderer is chosen here; its canvas is what
		// attachSurface redirects into a bitmap.
		prefs().edit().putBoolean("enableGl", false).commit();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom));
		// create runs only onCreate; the rest of the lifecycle is applied only if the activity did
		// not finish there, for example on a rejected ROM.
		ActivityController<EmulatorActivity> controller =
				Robolectric.buildActivity(EmulatorActivity.class, intent).create();
		// an activity that finishes in onCreate goes no further, as on the phone
		return controller.get().isFinishing() ? controller
				: controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
	}

	/** Hands the activity's surface callbacks a bitmap-backed surface of the given size. */
	public static Bitmap attachSurface(EmulatorActivity activity, int width, int height) {
		// Assumes the content view's first child is the SurfaceView; anything else fails the cast.
		SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		BitmapHolder holder = new BitmapHolder(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		// Every callback gets the same holder, so the renderer locks canvases on this bitmap;
		// surfaceChanged reports the bitmap's own size.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
		return holder.bitmap;
	}

	public static void close(ActivityController<EmulatorActivity> controller) {
		// FileProvider keeps the roots of the first external storage it saw; each test has its own
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		// An activity that finished in onCreate was only created, so it is destroyed without being
		// paused or stopped.
		if (controller.get().isFinishing()) {
			controller.destroy();
			return;
		}
		controller.get().finish();
		controller.pause().stop().destroy();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean waitFor(BooleanSupplier condition) {
		// The limit is wall-clock time; sleeping between checks lets other threads run, and idling
		// the main looper runs posted work.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
		return true;
	}

	/** Opens the ROM on a 320x480 screen, closing the game played before. */
	protected void play(File rom) {
		closeGame();
		controller = open(rom);
		activity = controller.get();
		// Attached after open, so the renderer's first lock already lands in screen.
		screen = attachSurface(activity, 320, 480);
	}

	@After
	public void closeGame() {
		if (controller != null) {
			close(controller);
			controller = null;
		}
	}

	protected boolean key(int action, int keyCode) {
		return activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
	}

	protected void press(int keyCode) {
		key(KeyEvent.ACTION_DOWN, keyCode);
		key(KeyEvent.ACTION_UP, keyCode);
		// Idling after the release runs any main-thread work that the key events posted.
		ShadowLooper.idleMainLooper();
	}

	/** The brightness (0-255) at the top of the picture; -1 for pure black, the letterbox cleared before a frame. */
	protected int shade() {
		int pixel = screen.getPixel(screen.getWidth() / 2, 40);
		// Averages the three channels, e.g. 0xFFC0C0C0 gives 192; pure black returns -1, so a
		// cleared letterbox is never read as a dark frame.
		return pixel == Color.BLACK ? -1 : (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
	}

	/** Waits for a frame drawn from now on in the lightest (or darkest) shade. */
	protected boolean shows(boolean light) {
		// Erasing to black makes any earlier frame read -1, so only a frame drawn after this call
		// can meet the condition.
		screen.eraseColor(Color.BLACK);
		return waitFor(() -> {
			int shade = shade();
			// Light needs a shade above 192 and dark a shade from 0 to 63; -1 matches neither.
			return light ? shade > 192 : shade >= 0 && shade < 64;
		});
	}

	/** The dialog shown last. */
	protected static AlertDialog dialog() {
		// Idling first lets a dialog shown through posted work appear before the latest one is
		// fetched.
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static List<String> items(ListView list) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			items.add(String.valueOf(list.getItemAtPosition(i)));
		}
		return items;
	}

	/** The labels of the menu (StateSlotDialog), opened as the menu key does and closed again. */
	protected List<String> menu() {
		activity.openOptionsMenu();
		// Focus is dropped because the phone reports a focus loss while the menu dialog covers the
		// activity.
		controller.windowFocusChanged(false);
		List<String> items = items(dialog().getListView());
		// Fetched again after the items are read, so this dismisses the latest dialog, which is
		// the menu itself.
		dialog().dismiss();
		controller.windowFocusChanged(true);
		return items;
	}

	/** Picks the labels from the menu (it takes the window focus) and its submenu; gives the last dialog shown. */
	protected AlertDialog choose(int... labels) {
		activity.openOptionsMenu();
		controller.windowFocusChanged(false);
		AlertDialog shown = null;
		for (int label : labels) {
			// Each label is looked up by its text in the list dialog shown last, so after a
			// submenu opens the next label is found there.
			shown = pick(items(dialog().getListView()).indexOf(activity.getString(label)));
		}
		return shown;
	}

	/** Clicks an item of the list dialog shown; the window gets the focus back unless another dialog opens. */
	protected AlertDialog pick(int position) {
		dialog().getListView().performItemClick(null, position, 0);
		AlertDialog shown = dialog();
		// A latest dialog that is not showing means the click closed the list without opening
		// another, so focus returns as it would on the phone.
		if (!shown.isShowing()) {
			controller.windowFocusChanged(true);
		}
		return shown;
	}

	/** Clicks a button of the dialog shown, which gives the window focus back. */
	protected void click(int button) {
		// Takes a DialogInterface BUTTON constant such as BUTTON_POSITIVE; idling runs the click's
		// posted work before focus returns.
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		controller.windowFocusChanged(true);
	}

	/** A surface holder whose canvas draws into a bitmap. */
	static final class BitmapHolder implements SurfaceHolder {
		final Bitmap bitmap;

		BitmapHolder(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		/**
		 * Every lock returns a new canvas on the same bitmap, so drawings build up and
		 * unlockCanvasAndPost has nothing to do.
		 */
		@Override public Canvas lockCanvas() { return new Canvas(bitmap); }
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public void unlockCanvasAndPost(Canvas canvas) { }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
		/**
		 * No real Surface exists, so callers of getSurface receive null.
		 */
		@Override public Surface getSurface() { return null; }
		@Override public boolean isCreating() { return false; }
		/**
		 * Callbacks are not stored, because attachSurface calls them itself.
		 */
		@Override public void addCallback(Callback callback) { }
		@Override public void removeCallback(Callback callback) { }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
	}
}
