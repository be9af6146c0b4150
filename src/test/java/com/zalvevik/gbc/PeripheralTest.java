/*
 * Checks the emulated cartridge hardware and extra input sources under Robolectric: a rumble
 * cartridge driving the vibrator, a tilt cartridge reading the accelerometer, a camera cartridge
 * taking preview frames, and the serial printer saving a PNG. It also checks keys arriving from an
 * orientation sensor, a bound controller service, a named input device and the trackball. Each
 * fake device is installed through Robolectric shadows before play, so the activity finds it while
 * starting. Each ROM turns one condition into the palette, and shows(true) and shows(false) read
 * it back as a light or a dark screen.
 */
package com.zalvevik.gbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bda.controller.Controller;
import com.bda.controller.IControllerService;
import com.bda.controller.StateEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import gba.sgzastx.R;

@RunWith(RobolectricTestRunner.class)
public class PeripheralTest extends Harness {

	/**
	 * The test application, whose system services the shadows below change.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sends one event with the given values, in the sensor's own axis order, to every listener
	 * registered on the shared sensor manager.
	 */
	private void sense(Sensor sensor, float... values) {
		shadowOf(app.getSystemService(SensorManager.class))
				.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	@Test
	public void rumbleCartridgeVibratesWithItsMotor() throws Exception {
		// sub $01 borrows only when C is 0. So sbc a,a gives $00 (lightest) while C holds $08 and
		// $FF (darkest) while it holds 0, and the palette mirrors the motor.
		play(TestRoms.write("rumble.gb", TestRoms.rom("RUMBLE", 0x1D, 2,
				0x0E, 0x08,       // ld c,$08 (motor on)
				0x79,             // loop: ld a,c
				0xEA, 0x00, 0x40, // ld ($4000),a (the motor is bit 3 of the RAM bank)
				0xD6, 0x01,       // sub $01
				0x9F,             // sbc a,a
				0xE0, 0x47,       // ldh ($47),a (BGP: lightest while on, darkest while off)
				0x11, 0x60, 0x4E, // ld de,$4E60 (8 frames of 7-cycle loops)
				0x1B,             // wait: dec de
				0x7A,             // ld a,d
				0xB3,             // or e
				0x20, 0xFB,       // jr nz,wait
				0x79,             // ld a,c
				0xEE, 0x08,       // xor $08
				0x4F,             // ld c,a (motor off, on, ...)
				0x18, 0xE9)));    // jr loop
		Vibrator vibrator = app.getSystemService(Vibrator.class);
		assertTrue(waitFor(() -> shadowOf(vibrator).getPattern() != null));
		// one frame (16.7 ms) of motor states: off, on, ...
		long[] pattern = shadowOf(vibrator).getPattern();
		// The bounds leave room for the 16.7 ms frame being rounded to whole milliseconds. The
		// pattern itself is the failure message.
		long sum = Arrays.stream(pattern).sum();
		assertTrue(Arrays.toString(pattern), pattern[1] > 0 && sum >= 16 && sum <= 18);
		// commit writes the preference at once, and the running game then stops sending
		// vibrations.
		prefs().edit().putBoolean("enableRumble", false).commit();
		long[] last = shadowOf(vibrator).getPattern();
		// Waiting through a dark, a light and a dark screen lets more than one motor toggle pass.
		// Getting the same pattern object afterwards means no new vibration was sent.
		assertTrue(shows(false) && shows(true) && shows(false));
		assertSame(last, shadowOf(vibrator).getPattern());
	}

	@Test
	public void tiltCartridgeReadsTheAccelerometer() throws Exception {
		// cp $A0 sets carry below $A0 and ccf inverts it. So sbc a,a yields $00 (lightest) for a
		// tilted reading and $FF (darkest) for a level one.
		File tilt = TestRoms.write("tilt.gb", TestRoms.rom("TILT", 0x22, 0,
				0x3E, 0x0A,       // ld a,$0A
				0xEA, 0x00, 0x00, // ld ($0000),a (enable RAM)
				0x3E, 0x40,       // ld a,$40
				0xEA, 0x00, 0x40, // ld ($4000),a (enable the sensor)
				0xFA, 0x20, 0xA0, // loop: ld a,($A020) (X low byte, $D0 when level)
				0xFE, 0xA0,       // cp $A0
				0x3F,             // ccf
				0x9F,             // sbc a,a (lightest below $A0: tilted)
				0xE0, 0x47,       // ldh ($47),a
				0x18, 0xF5));     // jr loop
		play(tilt);
		// With no accelerometer present, the game opens with a warning dialog.
		assertEquals(app.getString(R.string.tilt_warning), shadowOf(dialog()).getMessage().toString());

		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
		// The game is played again once the sensor exists. Before any event arrives, the reading
		// counts as level.
		play(tilt);
		assertTrue("level", shows(false));
		// 4 m/s2 at the default sensitivity (20 per m/s2) is 80 of 150
		sense(accelerometer, 4, 0, 9);
		assertTrue("tilted", shows(true));
		// At sensitivity 0 the same reading no longer takes the value below $A0, so the screen
		// turns dark.
		prefs().edit().putInt("motionSensitivity", 0).commit();
		sense(accelerometer, 4, 0, 9);
		assertTrue("less sensitive", shows(false));
	}

	@Test
	public void cameraCartridgeTakesThePreviewFrame() throws Exception {
		// Camera 0 gets a 176×144 preview size through a camera opened and released here, which
		// leaves the device free for the activity.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Camera device = Camera.open(0);
		shadowOf(device.getParameters()).addSupportedPreviewSize(176, 144);
		device.release();
		// add a,$ff carries for every value except 0, so sbc a,a gives $FF (darkest) unless the
		// first byte is 0. Fresh RAM therefore keeps the screen dark until a picture is taken.
		play(TestRoms.write("camera.gb", TestRoms.rom("CAMERA", 0xFC, 4,
				0xF3,             // di
				0x3E, 0x01,       // ld a,$01
				0xE0, 0xFF,       // ldh ($FF),a (IE: vblank)
				0x3E, 0x0A,       // ld a,$0A
				0xEA, 0x00, 0x00, // ld ($0000),a (enable RAM)
				0xAF,             // loop: xor a
				0xE0, 0x0F,       // ldh ($0F),a (clear IF)
				0x76,             // halt (next vblank)
				0x3E, 0x10,       // ld a,$10
				0xEA, 0x00, 0x40, // ld ($4000),a (camera registers)
				0x3E, 0x03,       // ld a,$03
				0xEA, 0x02, 0xA0, // ld ($A002),a (exposure $0300)
				0x3E, 0xC0,       // ld a,$C0
				0xEA, 0x06, 0xA0, // ld ($A006),a (first pixel black below $C0)
				0x3E, 0x01,       // ld a,$01
				0xEA, 0x00, 0xA0, // ld ($A000),a (take a picture)
				0xAF,             // xor a
				0xEA, 0x00, 0x40, // ld ($4000),a (RAM bank 0)
				0xFA, 0x00, 0xA1, // ld a,($A100) (picture's first byte; fresh RAM holds $ff)
				0xC6, 0xFF,       // add a,$ff
				0x9F,             // sbc a,a (lightest when 0: the first pixel is white)
				0xE0, 0x47,       // ldh ($47),a
				0x18, 0xDA)));    // jr loop
		assertTrue(shows(false));
		choose(R.string.start_camera);
		// Starting the camera first asks for the permission. The test grants it on the shadow and
		// reports the grant itself with request code 1.
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// the preview's camera
		Map<String, Object> peripherals = ReflectionHelpers.getField(activity, "peripherals");
		assertTrue(waitFor(() -> ReflectionHelpers.getField(peripherals.get("camera"), "camera") != null));
		Camera camera = ReflectionHelpers.getField(peripherals.get("camera"), "camera");
		// a white frame (luma 235, no chroma)
		byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
		// The buffer follows the preview's YUV layout: 176 × 144 luma bytes first, then chroma,
		// where 128 is the neutral value.
		Arrays.fill(frame, 0, 176 * 144, (byte) 235);
		Arrays.fill(frame, 176 * 144, frame.length, (byte) 128);
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(shows(true));
		choose(R.string.stop_camera);
		// Stopping the camera releases the device and puts the start entry back in the menu.
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(menu().contains(app.getString(R.string.start_camera)));
	}

	@Test
	public void printedPictureIsSavedAsPng() throws Exception {
		// The data loop sends 640 bytes. rrca moves bit 0 of E into carry, so sbc a,a alternates
		// $00 and $FF, which as two-bit tile rows gives every pixel the same colour index.
		play(TestRoms.write("printer.gb", TestRoms.rom("PRINTER", 0, 0,
				0x21, 0x81, 0x01, // ld hl,packets
				0x06, 0x06,       // ld b,6
				0xCD, 0x6D, 0x01, // call sendN (DATA header)
				0x11, 0x80, 0x02, // ld de,640
				0x7B,             // data: ld a,e
				0x0F,             // rrca
				0x9F,             // sbc a,a ($00, $ff, ...: tile rows of dark grey)
				0xCD, 0x75, 0x01, // call send
				0x1B,             // dec de
				0x7A,             // ld a,d
				0xB3,             // or e
				0x20, 0xF5,       // jr nz,data
				0x06, 0x12,       // ld b,18
				0xCD, 0x6D, 0x01, // call sendN (DATA trailer, PRINT packet)
				0x18, 0xFE,       // done: jr done
				0x2A,             // sendN: ld a,(hl+)
				0xCD, 0x75, 0x01, // call send
				0x05,             // dec b
				0x20, 0xF9,       // jr nz,sendN
				0xC9,             // ret
				0xE0, 0x01,       // send: ldh ($01),a (SB)
				0x3E, 0x81,       // ld a,$81
				0xE0, 0x02,       // ldh ($02),a (SC: start, internal clock)
				0xF0, 0x02,       // wait: ldh a,($02)
				0x87,             // add a,a (bit 7 to carry)
				0x38, 0xFB,       // jr c,wait
				0xC9,             // ret
				// packets: magic, DATA, uncompressed, 640 bytes
				0x88, 0x33, 0x04, 0x00, 0x80, 0x02,
				// checksum, keep-alive, status
				0x46, 0x3F, 0x00, 0x00,
				// magic, PRINT, 4 bytes (1 sheet, margins, palette, exposure), checksum, keep-alive, status
				0x88, 0x33, 0x02, 0x00, 0x04, 0x00, 0x01, 0x13, 0xE4, 0x40, 0x3E, 0x01, 0x00, 0x00)));
		// Waits until the link manager holds a printed picture with nonzero height.
		assertTrue(waitFor(() -> activity.linkManager.getPrintingHeight() > 0));
		choose(R.string.save_printing);
		assertEquals("image/*", shadowOf(activity).getNextStartedActivity().getType());
		File[] files = StorageDirs.getPrintingDir().listFiles();
		assertEquals(1, files.length);
		byte[] png = Files.readAllBytes(files[0].toPath());
		Bitmap printed = BitmapFactory.decodeByteArray(png, 0, png.length);
		// 640 bytes are 40 tiles of 16 bytes each; at 20 tiles across, that makes a picture 160
		// wide and 16 high.
		assertEquals(160, printed.getWidth());
		assertEquals(16, printed.getHeight());
		// $52AA splits into 5-bit red 10, 6-bit green 21 and 5-bit blue 10, which scale to 82, 85
		// and 82.
		assertEquals("dark grey, RGB565 $52AA", Color.rgb(82, 85, 82), printed.getPixel(80, 8));
	}

	@Test
	public void sensorControllerRemapAndTrackballPressKeys() throws Exception {
		prefs().edit().putString("useSensor", "up_down_left_right").commit();
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(orientation);
		shadowOf(app.getSystemService(InputManager.class))
				.addInputDevice(ShadowInputDevice.makeInputDeviceNamed("ION iCade Controller"));
		// the MOGA service, found by its action
		Controller[] moga = new Controller[1];
		// Captures the Controller that the activity registers, so the test can dispatch events
		// into it.
		IControllerService service = new IControllerService() {
			@Override public void registerController(Controller c) { moga[0] = c; }
			@Override public void unregisterController(Controller c) { }
			@Override public IBinder asBinder() { return null; }
		};
		ComponentName pivot = new ComponentName("com.bda.pivot", "com.bda.pivot.ControllerService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(pivot);
		shadowOf(app.getPackageManager()).addIntentFilterForService(pivot, new IntentFilter(IControllerService.class.getName()));
		// attachInterface makes a local lookup by that descriptor on this binder return the fake,
		// so binding to the service hands the fake over in process.
		Binder binder = new Binder();
		binder.attachInterface(service, IControllerService.class.getName());
		shadowOf(app).setComponentNameAndServiceForBindService(pivot, binder);
		byte[] rom = TestRoms.paletteOnA("KEYS");
		rom[0x151] = 0x00; // selects the directions too: light while Right or A is held
		play(TestRoms.write("keys.gb", rom));
		assertTrue(shows(false));
		// values[2] is the x axis at rotation 0; the default threshold is 6
		sense(orientation, 0, 0, -7);
		assertTrue("tilted right", shows(true));
		sense(orientation, 0, 0, -5);
		assertTrue("within the threshold", shows(false));

		assertTrue(waitFor(() -> moga[0] != null));
		moga[0].dispatchKeyEvent(new com.bda.controller.KeyEvent(Controller.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
		assertTrue("MOGA B is A", shows(true));
		// Keys held at a disconnect read as released until the controller is back, then as held
		// again, even though no up event was sent in between.
		moga[0].dispatchStateEvent(new StateEvent(1, 0));
		assertTrue("disconnected", shows(false));
		moga[0].dispatchStateEvent(new StateEvent(1, 1));
		assertTrue("reconnected with B held", shows(true));
		moga[0].dispatchKeyEvent(new com.bda.controller.KeyEvent(Controller.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
		assertTrue(shows(false));

		// iCade: D down and up is d-pad right down, C down and up is its release
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D));
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D);
		assertTrue("iCade right", shows(true));
		press(KeyEvent.KEYCODE_C);
		assertTrue(shows(false));
		// its button L is BUTTON_B down, the game's A, and V its release
		press(KeyEvent.KEYCODE_L);
		assertTrue("iCade A", shows(true));
		press(KeyEvent.KEYCODE_V);
		assertTrue(shows(false));

		// a trackball roll right holds Right for 60 frames
		activity.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 0, 0));
		assertTrue("trackball right", shows(true));
		// Once the hold runs out, Right is released without any further event.
		assertTrue(shows(false));
	}
}
