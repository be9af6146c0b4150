package com.zalvevik.gbc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Opens EmulatorActivity as a VIEW intent does and gives it what the phone would: window focus and
 * a surface, here a bitmap that the software renderer draws into.
 */
public final class Harness {

	public static ActivityController<EmulatorActivity> open(File rom) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom));
		ActivityController<EmulatorActivity> controller =
				Robolectric.buildActivity(EmulatorActivity.class, intent).create();
		// an activity that finishes in onCreate goes no further, as on the phone
		return controller.get().isFinishing() ? controller
				: controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
	}

	/** Hands the activity's surface callbacks a bitmap-backed surface of the given size. */
	public static Bitmap attachSurface(EmulatorActivity activity, int width, int height) {
		SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		BitmapHolder holder = new BitmapHolder(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
		return holder.bitmap;
	}

	public static void close(ActivityController<EmulatorActivity> controller) {
		// FileProvider keeps the roots of the first external storage it saw; each test has its own
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		if (controller.get().isFinishing()) {
			controller.destroy();
			return;
		}
		controller.get().finish();
		controller.pause().stop().destroy();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/** A surface holder whose canvas draws into a bitmap. */
	static final class BitmapHolder implements SurfaceHolder {
		final Bitmap bitmap;

		BitmapHolder(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override public Canvas lockCanvas() { return new Canvas(bitmap); }
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public void unlockCanvasAndPost(Canvas canvas) { }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
		@Override public Surface getSurface() { return null; }
		@Override public boolean isCreating() { return false; }
		@Override public void addCallback(Callback callback) { }
		@Override public void removeCallback(Callback callback) { }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
	}

	private Harness() {
	}
}
