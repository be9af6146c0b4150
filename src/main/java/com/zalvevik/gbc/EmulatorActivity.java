/*
 * Runs a handheld-console emulator session on Android. ROM files are loaded into consoles held by
 * the shared Link singleton, and an EmulatorRunner thread renders them to a SurfaceView and plays
 * their sound through an AudioTrack. Button bits from several input sources are merged into one
 * key state. Lifecycle callbacks start and stop the runner, the peripherals and the inputs, while
 * a menu dialog built by attach and handled by onSlotSelected offers save states, fast forward,
 * screenshots, local multi-console linking and remote link sessions over Wi-Fi, Bluetooth or an
 * address beamed over NFC. Link events come back as Handler messages to handleLinkMessage, and
 * most state changes run between pauseThread and resumeThread on the runner.
 */
package com.zalvevik.gbc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevik.gbc.input.AccelerometerInput;
import com.zalvevik.gbc.input.ControllerInput;
import com.zalvevik.gbc.input.InputSource;
import com.zalvevik.gbc.input.KeyRemapper;
import com.zalvevik.gbc.input.KeyboardInput;
import com.zalvevik.gbc.input.keypad.VirtualKeypad;
import com.zalvevik.gbc.layout.LayoutContext;
import com.zalvevik.gbc.layout.LayoutImpl;
import com.zalvevik.gbc.layout.ScreenLayout;
import com.zalvevik.gbc.peripheral.CameraPreview;
import com.zalvevik.gbc.peripheral.Peripheral;
import com.zalvevik.gbc.peripheral.RumbleFeedback;
import com.zalvevik.gbc.peripheral.SensitivityListener;
import com.zalvevik.gbc.peripheral.TiltSensor;
import com.zalvevik.gbc.render.GlRenderer;
import com.zalvevik.gbc.render.Renderer;
import com.zalvevik.gbc.render.ShaderLoader;
import com.zalvevik.gbc.render.SoftwareRenderer;
import com.zalvevik.gbc.settings.EmulatorSettings;
import com.zalvevik.gbc.settings.LayoutsActivity;
import com.zalvevik.gbc.util.DeviceUtils;
import com.zalvevik.gbc.util.NfcReader;

import gba.sgzastx.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that runs the emulator, its menu and the link sessions.
 */
public class EmulatorActivity extends FragmentActivity implements StateSlotDialog.SlotPickerListener {

	/**
	 * Number of live instances of this activity in the process; it is static because the consoles
	 * in linkManager are shared. onCreate increments it and onDestroy decrements it, so a value
	 * above 1 in onCreate means another instance already holds consoles.
	 */
	private static int activeInstances;

	/**
	 * Process-wide holder of the loaded consoles and of currentConsole; every console operation
	 * here goes through it, so consoles can outlive one activity instance.
	 */
	final Link linkManager = Link.getInstance();
	/**
	 * Created lazily by ensureEmulatorThread and set to null by releaseResources, so callbacks
	 * that run after onDestroy find it null.
	 */
	private EmulatorRunner emulatorThread;
	/**
	 * Running peripherals keyed by feature name ("rumble", "tilt", "camera"); setActiveConsole
	 * empties and rebuilds the map for each newly active console.
	 */
	private final HashMap<String, Peripheral> peripherals = new HashMap<String, Peripheral>();
	private SurfaceView surfaceView;
	private AudioTrack audioTrack;
	private SharedPreferences preferences;
	/**
	 * Server socket opened ahead of an NFC beam offer; it is handed to startWifiServerLink once
	 * the beam is sent, or closed by releaseWifiServer.
	 */
	private ServerSocket wifiServerSocket;
	private KeyboardInput surfaceInput;
	private AccelerometerInput sensorInput;
	VirtualKeypad virtualKeypad;
	/**
	 * Rewrites key events before dispatch; an event mapped to null is swallowed in
	 * dispatchKeyEvent.
	 */
	private final KeyRemapper inputFilter = KeyRemapper.create();
	/**
	 * Non-null from the moment a remote link starts connecting until disconnectLink; canStartLink,
	 * the menu contents and several settings depend on it being null.
	 */
	private LinkSession linkSession;
	/**
	 * ROM name the peer asked for, kept while the user is asked to locate that game so the file
	 * returned under request code 7 can be checked against it.
	 */
	private String linkRomName;
	/**
	 * The single progress dialog for link setup; createProgressDialog replaces any earlier one,
	 * and link messages dismiss it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Keeps the neutral button of the Bluetooth server dialog in step with discoverability:
	 * disabled with a "discoverable now" label while discoverable, enabled again otherwise. It is
	 * registered in startBluetoothServer right after that dialog is created and unregistered when
	 * the dialog is dismissed.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@SuppressLint("InlinedApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(intent.getAction())) {
				int scanMode =
				intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, 0);
				Button button = progressDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				if (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					button.setText(R.string.discoverable_now);
					button.setEnabled(false);
				} else {
					button.setText(R.string.make_discoverable);
					button.setEnabled(true);
				}
			}
		}
	};
	/**
	 * Receives LinkSession events as messages; MessageHandler holds this activity only weakly.
	 */
	private final Handler handler = new MessageHandler(this);

	/**
	 * Every source whose getButtons result is ORed into the key state, so the list order has no
	 * effect on the outcome.
	 */
	private ArrayList<InputSource> inputSources = new ArrayList<InputSource>();
	private NfcReader nfcReader;

	/**
	 * Recomputes the combined buttons of all sources whenever any one changes. The low 16 bits go
	 * to the emulated console; the higher bits are activity actions, and applyButtonChanges runs
	 * only when one of those high bits flipped.
	 */
	private final InputSource.Listener inputListener = new InputSource.Listener() {
		// Last combined mask, kept to find flipped bits; for example, previous 0x10001 and current
		// 0x00001 give changed 0x10000.
		private int previousButtons;

		@Override
		public void onChanged() {
			int buttons = 0;
			for (InputSource inputSource : inputSources) {
				buttons |= inputSource.getButtons();
			}
			// XOR marks every differing bit, so both presses and releases appear in changed.
			int changed = previousButtons ^ buttons;
			previousButtons = buttons;
			// bits above the lower 16 are the special (non-console) keys
			if ((changed & ~0xffff) != 0) {
				applyButtonChanges(buttons, changed);
			}
			// Console keys are sent on every change, even when only high bits moved.
			emulatorThread.setKeys(buttons & 0xffff);
		}
	};

	/**
	 * The shared listener is set before the source joins the list, because onChanged reads the
	 * whole list.
	 */
	private void addInputSource(InputSource inputSource) {
		inputSource.setListener(inputListener);
		inputSources.add(inputSource);
	}

	/**
	 * Detached first so the source stops reporting before it leaves the list.
	 */
	private void removeInputSource(InputSource inputSource) {
		inputSource.detach();
		inputSources.remove(inputSource);
	}

	/**
	 * Acts only on high bits that are set now and just flipped, so holding a key fires its action
	 * once; for example, buttons 0x20001 with changed 0x20000 give pressedNow 0x20000, which saves
	 * slot 0.
	 */
	private void applyButtonChanges(int buttons, int changed) {
		int pressedNow = buttons & changed;
		if ((pressedNow & 0x20000) != 0) {
			saveDefaultState(linkManager.currentConsole);
		}
		if ((pressedNow & 0x10000) != 0) {
			loadDefaultState(linkManager.currentConsole);
		}
		// In hold mode the fast-forward bit toggles on both press and release, so fast forward
		// lasts while the key is held; in toggle mode only presses count. No toggle happens during
		// a link session.
		if (((fastForwardHold ? changed : pressedNow) & 0x40000) != 0 &&
		linkSession == null) {
			setFastForward(!fastForward);
		}
		if ((pressedNow & 0x80000) != 0) {
			takeScreenshot();
		}
		if ((pressedNow & 0x100000) != 0) {
			openOptionsMenu();
		}
	}

	/**
	 * Surface callbacks and the per-frame drawing hook; one instance lives as long as the
	 * activity.
	 */
	private final VideoSurface videoSurface = new VideoSurface();
	/**
	 * Mirrors the fullScreenMode preference and also gates immersive mode.
	 */
	private boolean fullScreen;
	/**
	 * Whether the current configuration is landscape.
	 */
	boolean landscape;
	/**
	 * Set once in onCreate; the camera menu item appears only when this is true and the console
	 * has the camera feature.
	 */
	private boolean cameraAvailable;
	/**
	 * Set when locating the peer's ROM failed; onResume then shows RemoteLoadDialog again once the
	 * browser activity has closed.
	 */
	private boolean locateGamePending;
	/**
	 * Each setting is applied with the runner paused, so the emulation never runs while a value is
	 * half changed.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
	new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// the emulator is paused while a setting is applied.
			emulatorThread.pauseThread();
			onPreferenceChanged(sharedPreferences, key);
			emulatorThread.resumeThread();
		}
	};
	/**
	 * Current fast-forward state; it is saved in onSaveInstanceState and restored in onCreate.
	 */
	private boolean fastForward;
	/**
	 * True when the fastForwardTrigger preference is "hold"; it changes how applyButtonChanges
	 * treats the fast-forward bit.
	 */
	private boolean fastForwardHold;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Counted before any early finish; onDestroy decrements on every path, so the count stays
		// balanced.
		activeInstances++;
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Only ACTION_VIEW launches run a game; any other intent finishes the activity at once.
		if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
			finish();
			return;
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		// start a fresh session if a different activity has one.
		if (linkManager.currentConsole != null && activeInstances > 1) {
			for (Console console : linkManager.getConsoles()) {
				console.saveBattery();
			}
			linkManager.currentConsole = null;
			linkManager.closeAllConsoles();
		}
		// Null on a first start or after the reset above; when a console already exists, as after
		// recreation, the running game is kept without reloading.
		if (linkManager.currentConsole == null) {
			Uri uri = intent.getData();
			// A missing data URI or a failed load ends the activity; loadRom has already shown a
			// toast for the failure.
			if (uri == null || !loadRom(uri.getPath())) {
				finish();
				return;
			}
			// Slot 10 is the automatic slot that onStop writes when autoSave is on.
			if (preferences.getBoolean("autoSave", false)) {
				loadSlot(linkManager.currentConsole, 10);
			}
		}
		// Needed when the console survived but this instance has no runner yet;
		// ensureEmulatorThread does nothing when one exists.
		ensureEmulatorThread();
		// Restores fast forward after recreation and applies its speed to this instance's runner.
		if (savedInstanceState != null) {
			fastForward = savedInstanceState.getBoolean("inFastForward", false);
			applyFastForwardSpeed();
		}
		landscape = DeviceUtils.isLandscape(getResources().getConfiguration());
		// The camera menu needs HONEYCOMB or later and a device camera.
		cameraAvailable =
		Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getPackageManager().hasSystemFeature(
		PackageManager.FEATURE_CAMERA);
		surfaceView = new SurfaceView(this);
		surfaceView.getHolder().addCallback(videoSurface);
		surfaceView.setKeepScreenOn(true);
		surfaceView.setFocusableInTouchMode(true);
		surfaceView.requestFocus();
		setContentView(surfaceView);
		// Keyboard input reads keys from the surface view, which requests focus just above.
		surfaceInput = new KeyboardInput(surfaceView);
		addInputSource(surfaceInput);
		// Throwable is caught, including class loading errors, so a failing controller input
		// leaves the other inputs working.
		try {
			addInputSource(new ControllerInput(this));
		} catch (Throwable t) {
			Log.d("myoldboy", "Cannot create MOGA controller: " + t.getMessage());
		}
		// Replays stored settings through onPreferenceChanged; surfaceView and the input sources
		// must exist first, since enableVKeypad attaches a keypad to the surface.
		loadPreferences();
		initNfcBeam();
	}

	@Override
	protected void onDestroy() {
		// Decremented before the checks below, so activeInstances == 0 means no other instance is
		// alive.
		activeInstances--;
		super.onDestroy();
		// Sources and peripherals are detached and released on every destroy, including recreation
		// after configuration changes.
		for (InputSource inputSource : inputSources) {
			inputSource.detach();
		}
		for (Peripheral peripheral : peripherals.values()) {
			peripheral.release();
		}
		peripherals.clear();
		// The link is closed before releaseResources shuts down the runner that the session is
		// attached to.
		disconnectLink();
		releaseResources();
		releaseWifiServer();
		// Consoles are dropped only when the activity really finishes and no other instance
		// remains; on recreation they stay in linkManager for the new instance.
		if (isFinishing() && activeInstances == 0) {
			// remove all reference to avoid leaks
			setActiveConsole(null);
			linkManager.closeAllConsoles();
		}
		if (surfaceView != null) {
			surfaceView.getHolder().removeCallback(videoSurface);
		}
		if (preferences != null) {
			preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (InputSource inputSource : inputSources) {
			// Sources reload their settings on every start, so changes made in the settings
			// screens apply on return.
			inputSource.load(preferences);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Battery saves are written here only when no other instance is alive.
		if (activeInstances == 1) {
			for (Console console : linkManager.getConsoles()) {
				console.saveBattery();
			}
		}
		// The automatic state is written only with a single console, into slot 10, which onCreate
		// reads back when autoSave is on.
		if (linkManager.getConsoles().size() == 1 &&
		preferences.getBoolean("autoSave", false)) {
			saveSlot(linkManager.currentConsole, 10);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The runner stops first, then inputs and peripherals pause; onResume undoes this in
		// reverse order.
		emulatorThread.stop();
		for (InputSource inputSource : inputSources) {
			inputSource.pause();
		}
		for (Peripheral peripheral : peripherals.values()) {
			peripheral.stop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (Peripheral peripheral : peripherals.values()) {
			peripheral.start();
		}
		for (InputSource inputSource : inputSources) {
			inputSource.resume();
		}
		// Shows the locate dialog again after the file browser returned without a matching ROM.
		if (locateGamePending) {
			locateGamePending = false;
			showDialogFragment(new RemoteLoadDialog());
		}
		// The runner starts here only when the window has focus; otherwise onWindowFocusChanged
		// starts it when focus arrives.
		if (hasWindowFocus()) {
			emulatorThread.start();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a real change between landscape and portrait recomputes the layout; other
		// configuration changes keep it.
		boolean landscape = DeviceUtils.isLandscape(newConfig);
		if (this.landscape != landscape) {
			this.landscape = landscape;
			videoSurface.refreshLayout();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("inFastForward", fastForward);
	}

	/**
	 * Passes key events through the key remapper before dispatching them.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (inputFilter != null) {
			event = inputFilter.mapEvent(event);
			if (event == null) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// no menu while the keypad is touched or while a key is mapped to the menu
				if ((virtualKeypad == null || !virtualKeypad.isTouched()) && !surfaceInput.isMenuKeyMapped()) {
					openOptionsMenu();
				}
				return true;
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_SEARCH:
				// consume these keys
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Trackball motion becomes a direction on the runner, and the event is always consumed.
		emulatorThread.setDirection(event.getX(), event.getY());
		return true;
	}

	@Override
	public void openOptionsMenu() {
		// The emulation is paused before the menu dialog appears.
		emulatorThread.pauseThread();
		showDialogFragment(StateSlotDialog.newInstance());
	}

	/**
	 * Builds the available menu options depending on current state.
	 * @param dialog the configurable dialog.
	 * @param parentMenu additional identifier for entering sub menus.
	 */
	@Override
	public void attach(StateSlotDialog dialog, int parentMenu) {
		// Submenu for remote link transports; Bluetooth entries appear only when the device has
		// Bluetooth.
		if (parentMenu == R.id.menu_link_remote) {
			dialog.addItem(R.id.menu_wifi_server, R.string.wifi_server);
			dialog.addItem(R.id.menu_wifi_client, R.string.wifi_client);
			if (DeviceUtils.hasBluetooth()) {
				dialog.addItem(R.id.menu_bluetooth_server, R.string.bluetooth_server);
				dialog.addItem(R.id.menu_bluetooth_client, R.string.bluetooth_client);
			}
		} else {
			int consoleCount = linkManager.getConsoles().size();
			boolean inRemoteSession = linkSession != null;
			if (consoleCount > 1) {
				dialog.addItem(R.id.menu_switch_console, R.string.switch_console);
			}
			// A printing height above zero means there is printed output that can be saved.
			if (linkManager.getPrintingHeight() > 0) {
				dialog.addItem(R.id.menu_save_printing, R.string.save_printing);
			}
			// Reads currentConsole, so the main menu expects an active console.
			if (cameraAvailable && linkManager.currentConsole.features.contains("camera")) {
				dialog.addItem(R.id.menu_toggle_camera,
				peripherals.containsKey("camera") ? R.string.stop_camera : R.string.start_camera);
			}
			dialog.addItem(R.id.menu_load_state, R.string.load_state);
			dialog.addItem(R.id.menu_save_state, R.string.save_state);
			// Fast forward and cheats are hidden during a remote session, in line with
			// onLinkConnected turning fast forward off and the link clearing cheats.
			if (!inRemoteSession) {
				dialog.addItem(R.id.menu_fast_forward,
				fastForward ? R.string.no_fast_forward : R.string.fast_forward);
				dialog.addItem(R.id.menu_cheats, R.string.cheats);
			}
			dialog.addItem(R.id.menu_settings, R.string.settings);
			// canStartLink requires exactly one console and no session.
			if (canStartLink()) {
				dialog.addItem(R.id.menu_link_remote, R.string.link_remote);
			}
			if (consoleCount < 4 && !inRemoteSession) {
				// up to four local consoles.
				dialog.addItem(R.id.menu_link_local, R.string.link_local);
			}
			dialog.addItem(R.id.menu_screenshot, R.string.screenshot);
			dialog.addItem(R.id.menu_reset, R.string.reset_game);
			if (inRemoteSession) {
				dialog.addItem(R.id.menu_link_disconnect, R.string.link_disconnect);
			}
			dialog.addItem(R.id.menu_close, R.string.close);
			if (consoleCount > 1) {
				dialog.addItem(R.id.menu_close_all, R.string.close_all);
			}
		}
	}

	/**
	 * Applies the result of user interaction on the menu.
	 * @param which id of selected option.
	 */
	@Override
	public void onSlotSelected(int which) {
		switch (which) {
			case R.id.menu_switch_console:
				buildSwitchDialog().show();
				break;
			case R.id.menu_save_printing:
				savePrinting();
				break;
			case R.id.menu_toggle_camera:
				if (peripherals.containsKey("camera")) {
					stopCamera();
				} else {
					startCamera();
				}
				break;
			case R.id.menu_load_state:
				openLoadState();
				break;
			case R.id.menu_save_state:
				openSaveState();
				break;
			case R.id.menu_fast_forward:
				setFastForward(!fastForward);
				break;
			case R.id.menu_cheats:
				startActivity(new Intent(this, CheatsActivity.class));
				break;
			case R.id.menu_settings:
				startActivity(new Intent(this, EmulatorSettings.class));
				break;
			case R.id.menu_link_remote:
				showDialogFragment(StateSlotDialog.newInstanceWithParent(R.id.menu_link_remote));
				break;
			case R.id.menu_wifi_server:
				startWifiServer();
				break;
			case R.id.menu_wifi_client:
				showDialogFragment(new WifiClientDialog());
				break;
			case R.id.menu_bluetooth_server:
				// When Bluetooth is off, an enable request starts and onActivityResult continues
				// under code 4 with startBluetoothServer; code 5 below continues with
				// pickBluetoothDevice.
				if (ensureBluetoothEnabled(4)) {
					startBluetoothServer();
				}
				break;
			case R.id.menu_bluetooth_client:
				if (ensureBluetoothEnabled(5)) {
					pickBluetoothDevice();
				}
				break;
			case R.id.menu_link_local:
				buildLinkDialog().show();
				break;
			case R.id.menu_screenshot:
				takeScreenshot();
				break;
			case R.id.menu_reset:
				// confirmOnClose guards both reset and close; unchecking the box in CloseRomDialog
				// turns it off.
				if (preferences.getBoolean("confirmOnClose", true)) {
					showDialogFragment(new ResetDialog());
				} else {
					resetConsole();
				}
				break;
			case R.id.menu_link_disconnect:
				disconnectLink();
				break;
			case R.id.menu_close:
				if (preferences.getBoolean("confirmOnClose", true)) {
					showDialogFragment(new CloseRomDialog());
				} else {
					closeConsole();
				}
				break;
			// Closing all consoles is always confirmed, whatever confirmOnClose says.
			case R.id.menu_close_all:
				showDialogFragment(new CloseAllDialog());
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 load-slot picker, 2 save-slot picker, 3 file browser for another local
		// console, 4 and 5 Bluetooth enabling, 6 Bluetooth device picker, 7 locating the peer's
		// ROM.
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					// A result without a slot extra loads slot 0.
					loadSlot(linkManager.currentConsole, data.getIntExtra("saveSlot", 0));
				}
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					saveSlot(linkManager.currentConsole, data.getIntExtra("saveSlot", 0));
				}
				break;
			case 3:
				if (resultCode == RESULT_OK) {
					// loadRom adds and activates a console, so the runner is paused around it.
					emulatorThread.pauseThread();
					loadRom(data.getData().getPath());
					emulatorThread.resumeThread();
				}
				break;
			case 4:
				if (resultCode == RESULT_OK) {
					startBluetoothServer();
				}
				break;
			case 5:
				if (resultCode == RESULT_OK) {
					pickBluetoothDevice();
				}
				break;
			case 6:
				if (resultCode == RESULT_OK) {
					startBluetoothClient(data.getStringExtra(BluetoothDeviceListActivity.EXTRA_ADDRESS));
				}
				break;
			case 7:
				// try to locate the game and perform the pending load.
				if (linkSession != null) {
					if (resultCode != RESULT_OK ||
					tryLinkedRom(linkRomName, data.getData().getPath()) == null) {
						locateGamePending = true;
					}
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	int[] grantResults) {
		// Code 1 is the camera permission requested in startCamera; once granted, startCamera runs
		// again and now builds the preview.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startCamera();
				}
				break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive mode is applied again each time the window regains focus.
		if (hasFocus) {
			DeviceUtils.setImmersive(surfaceView,
			fullScreen && preferences.getBoolean("fullScreenImmersive", false));
		}
		// The runner is null after releaseResources, so late focus changes are ignored.
		if (emulatorThread != null) {
			if (hasFocus) {
				emulatorThread.start();
			} else {
				emulatorThread.stop();
			}
		}
	}

	@Override
	@SuppressLint("InlinedApi")
	protected void onNewIntent(Intent intent) {
		// NFC launch: the first URI of the first NDEF message is the gblink address that
		// initNfcBeam builds on the sending device.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			Parcelable[] messages =
			intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			Uri address = nfcReader.readMessage(messages[0]).getUri(0);
			if (address != null) {
				connectWifiClient(address.getHost(), address.getPort());
			}
		} else if (intent.getData() != null) {
			File current = new File(getIntent().getData().getPath());
			File requested = new File(intent.getData().getPath());
			if (requested.compareTo(current) != 0) {
				setActiveConsole(null);
				linkManager.closeAllConsoles();
				// Stored so later launches are compared with the new path.
				setIntent(intent);
				if (!loadRom(requested.getAbsolutePath())) {
					finish();
				}
			}
		}
	}

	/**
	 * Offers a Wi-Fi link address over NFC beam and starts the server once it was sent.
	 */
	private void initNfcBeam() {
		// A null reader leaves NFC beam off.
		nfcReader = DeviceUtils.createNfcReader(this);
		if (nfcReader != null) {
			nfcReader.setBeamListener(new NfcReader.BeamListener() {
				@Override
				public NfcReader.BeamMessage onCreateMessage() {
					NfcReader.BeamMessage message = null;
					if (canStartLink()) {
						if (wifiServerSocket == null) {
							wifiServerSocket = openWifiSocket(0);
						}
						if (wifiServerSocket != null) {
							message = nfcReader.createMessage();
							message.setUri(Uri.parse(
							"gblink://" + wifiServerSocket.getInetAddress().getHostAddress() + ":" +
							wifiServerSocket.getLocalPort()));
							message.addPackage("com.zalvevik.gbc");
							message.addPackage("com.zalvevik.gbcfree");
						}
					}
					return message;
				}

				@Override
				public void onMessageSent() {
					// The sent callback is posted to the handler, which was created with this
					// activity, so the link starts on that thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// canStartLink is checked again because state may have changed between
							// offer and send; the field is cleared after the hand-over so
							// releaseWifiServer does not close a socket the session now uses.
							if (canStartLink()) {
								emulatorThread.pauseThread();
								startWifiServerLink(wifiServerSocket);
								emulatorThread.resumeThread();
								wifiServerSocket = null;
							}
						}
					});
				}
			}, this);
		}
	}

	private void releaseWifiServer() {
		if (wifiServerSocket != null) {
			try {
				wifiServerSocket.close();
			} catch (IOException e) {
			}
			wifiServerSocket = null;
		}
		nfcReader = null;
	}

	private void loadPreferences() {
		// Keys replayed at startup; keys not listed, such as soundVolume, are read when they are
		// needed.
		String[] prefKeys = {
		"maxFrameSkips", "fullScreenMode", "screenOrientation", "enableSound", "enableVKeypad",
		"motionSensitivity", "useSensor", "fastForwardTrigger"
		};
		SharedPreferences preferences = this.preferences;
		for (String key : prefKeys) {
			onPreferenceChanged(preferences, key);
		}
		DeviceUtils.setImmersive(surfaceView,
		fullScreen && preferences.getBoolean("fullScreenImmersive", false));
	}

	private void ensureEmulatorThread() {
		if (emulatorThread == null) {
			// A service is started with the runner and stopped with it in releaseResources.
			emulatorThread = new EmulatorRunner(linkManager);
			startService(new Intent(this, EmulatorService.class));
		}
	}

	private void releaseResources() {
		// release what was created so far
		if (surfaceView != null) {
			// surfaceDestroyed is called directly so the renderer is released on the runner thread
			// before the runner shuts down; it does nothing when no renderer exists.
			videoSurface.surfaceDestroyed(surfaceView.getHolder());
		}
		if (emulatorThread != null) {
			emulatorThread.shutdown();
			emulatorThread = null;
			stopService(new Intent(this, EmulatorService.class));
		}
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}

	private boolean loadRom(String file) {
		// Link.loadRom returns a ROM name or null; the autoIPS preference is passed along with the
		// path.
		String romName =
		linkManager.loadRom(file, preferences.getBoolean("autoIPS", true));
		if (romName == null) {
			Toast.makeText(this, R.string.load_rom_failed, Toast.LENGTH_LONG).show();
			return false;
		}
		// The new console is added, then attachConsole applies settings, activates it and resets
		// it.
		Console console = linkManager.addConsole(romName);
		console.setRomFile(new File(file));
		ensureEmulatorThread();
		attachConsole(console);
		return true;
	}

	/**
	 * Unload the running rom or close the application if there is none pending.
	 */
	private void closeConsole() {
		// Closing the last console closes the whole activity.
		if (linkManager.getConsoles().size() <= 1) {
			finish();
			return;
		}
		Console current = linkManager.currentConsole;
		// The console is deactivated first so its peripherals, keys and screen buffer are
		// detached, then its battery save is written, it is closed, and the first remaining
		// console becomes active.
		setActiveConsole(null);
		current.saveBattery();
		linkManager.closeConsole(current);
		setActiveConsole(linkManager.getConsoles().get(0));
	}

	/**
	 * Applies the settings to a newly loaded console, makes it active and resets it.
	 */
	void attachConsole(Console console) {
		// Settings run first so console.features holds rumble, tilt or camera before
		// setActiveConsole creates peripherals for them.
		applyConsoleSettings(console);
		setActiveConsole(console);
		console.reset(preferences.getBoolean("bootBios", false));
		// Counted after the add, so loading a second console shows a toast with the number 2.
		int nthConsole = linkManager.getConsoles().size();
		if (nthConsole > 1) {
			Toast.makeText(this, getString(R.string.console_number, nthConsole), Toast.LENGTH_SHORT)
			.show();
		}
	}

	/**
	 * Changes the active console keeping distinct layout and peripherals.
	 * @param console is the console to activate, or null for none.
	 */
	void setActiveConsole(Console console) {
		// Activating the console that is already active does nothing, so its peripherals keep
		// running.
		if (linkManager.currentConsole != console) {
			if (linkManager.currentConsole != null) {
				Console previous = linkManager.currentConsole;
				// The previous console loses its keys, screen buffer and sound so it no longer
				// reacts to input while in the background.
				previous.setKeys(0);
				previous.setScreenBuffer(null);
				previous.enableSound(false);
				for (Peripheral peripheral : peripherals.values()) {
					peripheral.stop();
					peripheral.release();
				}
				peripherals.clear();
			}
			linkManager.currentConsole = console;
			if (console != null) {
				// Sound is enabled only when a track exists; the flush drops samples queued from
				// the previous console.
				if (audioTrack != null) {
					audioTrack.flush();
					console.enableSound(true);
				}
				// createPeripheral returns null for features it does not handle, such as camera,
				// which starts only from the menu.
				for (String feature : console.features) {
					Peripheral peripheral = createPeripheral(feature, console);
					if (peripheral != null) {
						peripheral.start();
					}
				}
			}
		}
	}

	/**
	 * Listener responsible for the rendered images on the surface.
	 */
	private final class VideoSurface implements SurfaceHolder.Callback, EmulatorRunner.ThrottleListener {
		/**
		 * Set and released on the runner thread by the posted tasks and read from the UI thread in
		 * the callbacks.
		 */
		Renderer renderer;
		SurfaceHolder surfaceHolder;
		Map<String, Rect> layoutMap;
		int surfaceWidth, surfaceHeight;
		private boolean letterboxed;
		private ScreenLayout layout;

		/**
		 * Does nothing until surfaceChanged has stored a nonzero size. The video target is the
		 * whole surface when stretchToFit is on and the surface is at least as wide as tall;
		 * otherwise it is the layout's "video" rect, removed from the map so the keypad receives
		 * only its own rects. letterboxed is true when the target is narrower or shorter than the
		 * surface.
		 */
		public void refreshLayout() {
			if (surfaceWidth != 0 && surfaceHeight != 0) {
				layoutMap = layout.computeRects(surfaceWidth, surfaceHeight, landscape);
				final Rect target;
				if (surfaceWidth >= surfaceHeight &&
				preferences.getBoolean("stretchToFit", false)) {
					target = new Rect(0, 0, surfaceWidth, surfaceHeight);
				} else {
					target = layoutMap.remove("video");
				}
				letterboxed = target.width() < surfaceWidth || target.height() < surfaceHeight;
				// Size and targets are applied in a task on the runner thread, where the renderer
				// is used.
				emulatorThread.runOnThread(new Runnable() {
					@Override
					public void run() {
						renderer.setSize(surfaceWidth, surfaceHeight);
						emulatorThread.renderInto(renderer, target);
						if (virtualKeypad != null) {
							virtualKeypad.setLayout(renderer, layoutMap);
						}
					}
				});
				layoutMap = null;
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A new layout is built on every surface creation, so a changed layout preference
			// takes effect then.
			layout = createLayout();
			this.surfaceHolder = holder;
			emulatorThread.runOnThread(new Runnable() {
				@Override
				public void run() {
					// If creation fails the renderer stays null, and surfaceChanged and
					// surfaceDestroyed then skip their work.
					try {
						renderer = createRenderer(surfaceHolder);
					} catch (Throwable t) {
						t.printStackTrace();
						return;
					}
					// Registers the render config and this object as throttle listener, so
					// onThrottle is called to draw frames.
					emulatorThread.attachListeners(configureRenderer(renderer), VideoSurface.this);
					if (virtualKeypad != null) {
						virtualKeypad.onRendererCreated(renderer);
					}
				}
			});
			surfaceHolder = null;
			// The OpenGL warning appears at most once per process because glWarningShown is
			// static.
			if (!glWarningShown && renderer instanceof GlRenderer) {
				glWarningShown = true;
				if (((GlRenderer) renderer).needsWarning()) {
					showAlert(R.string.opengl_renderer_warning);
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// The size is stored only once a renderer exists.
			if (renderer != null) {
				surfaceWidth = width;
				surfaceHeight = height;
				refreshLayout();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Detach, keypad notice and release run on the runner thread; the fields are reset at
			// once so refreshLayout does nothing until the next surfaceChanged.
			if (renderer != null) {
				emulatorThread.runOnThread(new Runnable() {
					@Override
					public void run() {
						emulatorThread.detachRenderer(renderer);
						if (virtualKeypad != null) {
							virtualKeypad.onRendererDestroyed(renderer);
						}
						renderer.release();
					}
				});
				renderer = null;
				layout = null;
				surfaceWidth = surfaceHeight = 0;
			}
		}

		/**
		 * Called by the runner to draw a frame: letterbox flag, emulated picture, keypad overlay,
		 * then present, so the keypad is drawn on top of the game image.
		 */
		@Override
		public void onThrottle() {
			renderer.setLetterboxed(letterboxed);
			emulatorThread.applyTo(renderer);
			if (virtualKeypad != null) {
				virtualKeypad.draw(renderer);
			}
			renderer.present();
		}
	}

	@SuppressLint("InlinedApi")
	boolean ensureBluetoothEnabled(int requestCode) {
		// When Bluetooth is off, the system enable request starts and false is returned;
		// onActivityResult continues under the same request code.
		if (!DeviceUtils.isBluetoothEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
			return false;
		}
		return true;
	}

	@SuppressLint("InlinedApi")
	void startBluetoothServer() {
		if (!canStartLink()) {
			return;
		}
		// On IOException the session is set back to null so canStartLink allows a new attempt.
		linkSession = new LinkSession(handler);
		try {
			linkSession.startBluetoothServer();
		} catch (IOException e) {
			linkSession = null;
			return;
		}
		ProgressDialog dialog = createProgressDialog(getText(R.string.bluetooth_server),
		getText(R.string.server_listening));
		// The neutral button gets its click listener only after show(), since getButton returns
		// null before the dialog is shown; a listener set this way keeps the dialog open on click.
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getText(R.string.make_discoverable),
		(DialogInterface.OnClickListener) null);
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		registerReceiver(bluetoothReceiver, filter);
		// Dismissal unregisters the receiver, pairing with the registration above.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				unregisterReceiver(bluetoothReceiver);
			}
		});
		dialog.show();
		dialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(
		new View.OnClickListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				startActivity(intent);
			}
		});
	}

	/**
	 * The chosen device address comes back under request code 6.
	 */
	void pickBluetoothDevice() {
		startActivityForResult(new Intent(this, BluetoothDeviceListActivity.class), 6);
	}

	private void startBluetoothClient(String address) {
		if (!canStartLink()) {
			return;
		}
		linkSession = new LinkSession(handler);
		try {
			linkSession.connectBluetooth(address);
		} catch (IOException e) {
			linkSession = null;
			return;
		}
		ProgressDialog dialog =
		createProgressDialog(getText(R.string.bluetooth_client), getText(R.string.client_connecting));
		dialog.show();
	}

	void startWifiServer() {
		if (!canStartLink()) {
			return;
		}
		// The fixed port 6374 is tried first; openWifiSocket falls back to any free port.
		ServerSocket serverSocket = openWifiSocket(6374);
		if (serverSocket == null) {
			Toast.makeText(this, R.string.wifi_not_available, Toast.LENGTH_SHORT).show();
		} else {
			startWifiServerLink(serverSocket);
		}
	}

	private void startWifiServerLink(ServerSocket serverSocket) {
		linkSession = new LinkSession(handler);
		linkSession.startTcpServer(serverSocket);
		// The message shows the host and port a peer must enter.
		ProgressDialog dialog = createProgressDialog(getText(R.string.wifi_server), getString(
		R.string.wifi_server_listening, serverSocket.getInetAddress().getHostAddress(),
		serverSocket.getLocalPort()));
		dialog.show();
	}

	void connectWifiClient(String strAddress, int port) {
		if (!canStartLink()) {
			return;
		}
		InetAddress address = null;
		// Only strings NetUtils accepts as IP addresses are resolved; anything else ends with the
		// invalid-address toast.
		if (NetUtils.isIpAddress(strAddress)) {
			try {
				address = InetAddress.getByName(strAddress);
			} catch (UnknownHostException e) {
			}
		}
		if (address == null) {
			Toast.makeText(this, R.string.invalid_ip_address, Toast.LENGTH_SHORT).show();
			return;
		}
		// A port outside 1..65535, including 0 from an empty or unparsable field, becomes 6374.
		if (port <= 0 || port > 65535) {
			port = 6374;
		}
		linkSession = new LinkSession(handler);
		// Connection success or failure arrives later as message 1 or 2 on the handler.
		linkSession.connectTcp(address, port);
		ProgressDialog dialog =
		createProgressDialog(getText(R.string.wifi_client), getText(R.string.client_connecting));
		dialog.show();
	}

	private ServerSocket openWifiSocket(int port) {
		WifiManager wifiManager =
		(WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null) {
			return null;
		}
		int ipAddress = info.getIpAddress();
		if (ipAddress == 0) {
			return null;
		}
		// If getByAddress fails, localAddress stays null and the socket binds to every local
		// address.
		InetAddress localAddress = null;
		try {
			localAddress = InetAddress.getByAddress(new byte[] {
			(byte) ipAddress, (byte) (ipAddress >> 8),
			(byte) (ipAddress >> 16), (byte) (ipAddress >> 24)
			});
		} catch (UnknownHostException e) {
		}
		try {
			// Backlog of 1, as a link has a single peer.
			return new ServerSocket(port, 1, localAddress);
		} catch (IOException e) {
			try {
				// try with any free port.
				return port == 0 ? null : new ServerSocket(0, 1, localAddress);
			} catch (IOException e1) {
			}
		}
		return null;
	}

	boolean canStartLink() {
		return linkManager.getConsoles().size() == 1 && linkSession == null;
	}

	void disconnectLink() {
		if (linkSession != null) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Disconnect order: dismiss the dialog, close the session, detach it from the runner,
			// forget the requested ROM, apply the cheat setting again and rebuild the menu.
			linkSession.disconnect(linkManager);
			linkSession = null;
			emulatorThread.attachLinkSession(null);
			linkRomName = null;
			syncCheats();
			ActivityCompat.invalidateOptionsMenu(this);
		}
	}

	/**
	 * Not cancelable, so the user must either disconnect or open the browser, whose result returns
	 * under code 7.
	 */
	public static class RemoteLoadDialog extends DialogFragment
	implements DialogInterface.OnClickListener {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.link_remote)
			.setMessage(R.string.link_load_rom_message)
			.setPositiveButton(R.string.locate_game, this)
			.setNegativeButton(R.string.link_disconnect, this)
			.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			EmulatorActivity activity = (EmulatorActivity) getActivity();
			switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					activity.disconnectLink();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					activity.openRomBrowser(7, R.string.locate_game_title);
					break;
			}
		}
	}

	/**
	 * Opens the named ROM as a console at 1 on the server side and 0 on the client side, resets it
	 * without BIOS and sends the init to the peer; a failed send is ignored here. Returns null
	 * when the ROM could not be opened.
	 */
	private Console loadLinkedConsole(String romName) {
		Console console = linkManager.openConsole(romName, linkSession.isServer() ? 1 : 0);
		if (console != null) {
			console.reset(false);
			try {
				linkSession.sendInit(console);
			} catch (IOException e) {
			}
		}
		return console;
	}

	/**
	 * Loads a local file and keeps it only when its ROM name equals the peer's; a mismatch unloads
	 * it again. Returns null on a failed load or a mismatch.
	 */
	private Console tryLinkedRom(String remoteRomName, String localFileName) {
		String romName =
		linkManager.loadRom(localFileName, preferences.getBoolean("autoIPS", true));
		if (romName != null) {
			if (!romName.equals(remoteRomName)) {
				linkManager.unloadRom(romName);
			} else {
				return loadLinkedConsole(romName);
			}
		}
		return null;
	}

	/**
	 * Applies the cheat preference to all consoles when it differs from the current state.
	 */
	private void syncCheats() {
		// The current console's CheatManager is compared with the preference and, when enabling,
		// applied to every console; currentConsole must be non-null.
		CheatManager cheats = linkManager.currentConsole.getCheats();
		boolean enable = preferences.getBoolean("enableCheats", true);
		if (enable != cheats.isActive()) {
			cheats.clear();
			if (enable) {
				for (Console console : linkManager.getConsoles()) {
					cheats.apply(console);
				}
			}
		}
	}

	/**
	 * Applies settings specific to the single console.
	 */
	private void applyConsoleSettings(Console console) {
		SharedPreferences preferences = this.preferences;
		if (preferences.getBoolean("enableCheats", true)) {
			console.getCheats().apply(console);
		}
		console.setConsoleType(preferences.getString("consoleType2", "auto"));
		console.setDmgPalette(dmgPaletteIndex(preferences.getString("dmgPalette", "original")));
		if (preferences.getBoolean("bootBios", false)) {
			if (!console.loadBios(preferences.getString("gbBiosFile", null),
			preferences.getString("gbcBiosFile", null))) {
				Toast.makeText(this, R.string.load_bios_failed, Toast.LENGTH_LONG).show();
			}
		}
		// Cartridge feature bits: 1 rumble, 2 tilt, 4 camera; for example, 5 adds rumble and
		// camera.
		int cartridgeFeatures = console.getCartridgeFeatures();
		if ((cartridgeFeatures & 1) != 0) {
			console.features.add("rumble");
		}
		if ((cartridgeFeatures & 2) != 0) {
			console.features.add("tilt");
		}
		if ((cartridgeFeatures & 4) != 0) {
			console.features.add("camera");
		}
	}

	/**
	 * Maps a palette preference value to its index in the palette list.
	 */
	private int dmgPaletteIndex(String colorString) {
		// An unknown value maps to index 0, the first palette entry.
		String[] selections = getResources().getStringArray(R.array.dmg_palette_entryvalues);
		for (int i = 0; i < selections.length; i++) {
			if (selections[i].equals(colorString)) {
				return i;
			}
		}
		return 0;
	}

	private void loadStateFile(Console console, File file) {
		emulatorThread.pauseThread();
		// A nonzero result is an error code shown through savestateErrorRes. On success the state
		// is sent to the peer during a link so both sides run the same state, and queued audio is
		// flushed.
		int error = console.loadState(file.getAbsolutePath());
		if (error != 0) {
			Toast.makeText(this, savestateErrorRes(error), Toast.LENGTH_LONG).show();
		} else {
			if (linkSession != null) {
				try {
					linkSession.sendState(console.saveStateToMemory());
				} catch (IOException e) {
				}
			}
			if (audioTrack != null) {
				audioTrack.flush();
			}
		}
		emulatorThread.resumeThread();
	}

	private void saveStateFile(Console console, File file) {
		emulatorThread.pauseThread();
		String fileName = file.getAbsolutePath();
		// save a thumbnail only when the state was written.
		if (console.saveState(fileName) == 0) {
			saveBitmap(fileName + ".png");
		}
		emulatorThread.resumeThread();
	}

	private void openLoadState() {
		String romName = linkManager.currentConsole.getRomName();
		// The picker opens only when states exist, and its result returns under request code 1.
		if (SaveSlotsActivity.hasSaveStates(romName)) {
			startActivityForResult(
			new Intent(this, SaveSlotsActivity.class).putExtra("romName", romName), 1);
		} else {
			Toast.makeText(this, R.string.savestate_not_avail, Toast.LENGTH_SHORT).show();
		}
	}

	private void openSaveState() {
		String romName = linkManager.currentConsole.getRomName();
		// saveMode tells the picker to choose a slot to write; the result returns under request
		// code 2.
		startActivityForResult(
		new Intent(this, SaveSlotsActivity.class).putExtra("romName", romName).putExtra(
		"saveMode", true), 2);
	}

	/**
	 * A missing slot file is skipped without a message, as on a first autoSave launch.
	 */
	private void loadSlot(Console console, int slot) {
		File state = SaveSlotsActivity.getSlotFile(console.getRomName(), slot);
		if (state.exists()) {
			loadStateFile(console, state);
		}
	}

	private void saveSlot(Console console, int slot) {
		saveStateFile(console, SaveSlotsActivity.getSlotFile(console.getRomName(), slot));
	}

	/**
	 * Slot 0 is the quick slot used by the special save and load keys.
	 */
	private void saveDefaultState(Console console) {
		saveSlot(console, 0);
	}

	private void loadDefaultState(Console console) {
		loadSlot(console, 0);
	}

	/**
	 * Maps loadState error codes to messages; any other code gets the generic message.
	 */
	private static int savestateErrorRes(int error) {
		switch (error) {
			case -3:
				return R.string.savestate_error_version;
			case -4:
				return R.string.savestate_error_rom_mismatch;
			case -5:
				return R.string.savestate_error_use_bios;
			default:
				return R.string.savestate_error;
		}
	}

	/**
	 * Turns fast forward on or off.
	 * @param on is the new state of the toggle.
	 */
	private void setFastForward(boolean on) {
		// The speed is changed with the runner paused.
		fastForward = on;
		emulatorThread.pauseThread();
		applyFastForwardSpeed();
		emulatorThread.resumeThread();
	}

	private void applyFastForwardSpeed() {
		String speedString = preferences.getString("fastForwardSpeed", null);
		// Normal speed is 1.0; fast forward uses the parsed fastForwardSpeed preference.
		emulatorThread.setSpeed(fastForward ? EmulatorSettings.parseSpeed(speedString) : 1.0f);
	}

	/**
	 * Starts the camera peripheral, asking for the permission first when needed.
	 */
	private void startCamera() {
		// On M and later without camera permission the request is made and nothing starts;
		// onRequestPermissionsResult calls this again under code 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
		ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
		!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 1);
		} else {
			// Stored under "camera" so the menu toggle and setActiveConsole can stop and release
			// it.
			Peripheral preview = new CameraPreview(linkManager.currentConsole, getWindowManager());
			preview.start();
			peripherals.put("camera", preview);
		}
	}

	private void stopCamera() {
		// Called only from the menu toggle after containsKey("camera") was true.
		Peripheral preview = peripherals.remove("camera");
		preview.stop();
		preview.release();
	}

	private void takeScreenshot() {
		// The file name is the ROM name, an underscore and the current milliseconds; the image
		// opens in a viewer only if it was written.
		File file = screenshotFile(linkManager.currentConsole.getRomName());
		if (saveBitmap(file.getAbsolutePath())) {
			openImage(file);
		}
	}

	private void savePrinting() {
		// The bitmap is 160 pixels wide with the height of the printed output.
		Bitmap bitmap = Bitmap.createBitmap(160, linkManager.getPrintingHeight(),
		Bitmap.Config.RGB_565);
		linkManager.getPrinting(bitmap);
		File file = printingFile(linkManager.currentConsole.getRomName());
		if (writePng(file.getAbsolutePath(), bitmap)) {
			openImage(file);
		}
	}

	private boolean saveBitmap(String file) {
		return writePng(file, emulatorThread.getScreenBitmap());
	}

	/**
	 * Writes the bitmap as PNG and recycles it after compressing, so callers must not reuse it;
	 * any exception while writing or closing gives false.
	 */
	private static boolean writePng(String file, Bitmap bitmap) {
		BufferedOutputStream stream = null;
		try {
			stream = new BufferedOutputStream(new FileOutputStream(file));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			bitmap.recycle();
		} catch (Exception e) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e1) {
			}
			return false;
		}
		try {
			if (stream != null) {
				stream.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void openImage(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		// Before N a file URI is used; from N a FileProvider content URI with a read grant. A
		// scanner broadcast then makes the new file visible to media apps.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			uri = Uri.fromFile(file);
		} else {
			uri = FileProvider.getUriForFile(this,
			"com.zalvevik.fileprovider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent.setDataAndType(uri, "image/*");
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent scanner = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanner.setData(Uri.fromFile(file));
		sendBroadcast(scanner);
	}

	/**
	 * A null track turns sound off on the current console, and volume keys then control the
	 * default stream instead of music.
	 */
	private void setAudioTrack(AudioTrack audioTrack) {
		emulatorThread.setAudioTrack(audioTrack);
		setVolumeControlStream(
		audioTrack != null ? AudioManager.STREAM_MUSIC : AudioManager.USE_DEFAULT_STREAM_TYPE);
		linkManager.currentConsole.enableSound(audioTrack != null);
	}

	void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("maxFrameSkips".equals(key)) {
			// Frame skip defaults to 2.
			emulatorThread.setFrameSkip(sharedPreferences.getInt(key, 2));
		} else if ("enableSound".equals(key)) {
			boolean enableSound = sharedPreferences.getBoolean(key, true);
			// The track is created or released only on a real transition; createAudioTrack can
			// return null, and setAudioTrack then turns sound off.
			if (enableSound && audioTrack == null) {
				audioTrack = createAudioTrack(sharedPreferences);
			} else if (!enableSound && audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}
			setAudioTrack(audioTrack);
		} else if ("soundVolume".equals(key)) {
			if (audioTrack != null) {
				// Percent to gain: a setting of 75 gives 0.75.
				float soundVolume = sharedPreferences.getInt("soundVolume", 100) / 100.0f;
				DeviceUtils.setVolume(audioTrack, soundVolume);
			}
		} else if ("soundFrequency".equals(key)) {
			// A frequency change rebuilds the track only while sound is enabled.
			if (sharedPreferences.getBoolean("enableSound", true)) {
				if (audioTrack != null) {
					audioTrack.release();
				}
				audioTrack = createAudioTrack(sharedPreferences);
				setAudioTrack(audioTrack);
			}
		} else if ("useSensor".equals(key)) {
			String type = sharedPreferences.getString(key, null);
			// A missing value or "none" removes the accelerometer input; any other value adds it
			// once.
			if (type == null || type.equals("none")) {
				if (sensorInput != null) {
					removeInputSource(sensorInput);
					sensorInput = null;
				}
			} else {
				if (sensorInput == null) {
					sensorInput = new AccelerometerInput(this);
					addInputSource(sensorInput);
				}
			}
		} else if ("enableVKeypad".equals(key)) {
			boolean enable = sharedPreferences.getBoolean(key, true /* default */);
			if (!enable) {
				if (virtualKeypad != null) {
					removeInputSource(virtualKeypad);
					virtualKeypad = null;
				}
			} else {
				if (virtualKeypad == null) {
					virtualKeypad = new VirtualKeypad(surfaceView);
					addInputSource(virtualKeypad);
					// places the keypad on a surface that is already shown
					videoSurface.refreshLayout();
				}
			}
		} else if ("enableRumble".equals(key)) {
			// Rebuilds the rumble peripheral; createPeripheral releases the old one and makes a
			// new one only if enableRumble is on.
			if (linkManager.currentConsole.features.contains("rumble")) {
				createPeripheral("rumble", linkManager.currentConsole);
			}
		} else if ("motionSensitivity".equals(key)) {
			// Sensitivity defaults to 5 and goes to every peripheral that listens for it.
			for (Peripheral peripheral : peripherals.values()) {
				if (peripheral instanceof SensitivityListener) {
					((SensitivityListener) peripheral).setSensitivity(sharedPreferences.getInt(key, 5));
				}
			}
		} else if ("fullScreenMode".equals(key)) {
			boolean on = sharedPreferences.getBoolean("fullScreenMode", true);
			if (fullScreen != on) {
				fullScreen = on;
				WindowManager.LayoutParams attrs = getWindow().getAttributes();
				if (on) {
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				} else {
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				}
				getWindow().setAttributes(attrs);
			}
		} else if ("screenOrientation".equals(key) || "lockScreenOrientation".equals(key)) {
			setRequestedOrientation(requestedOrientation(sharedPreferences));
		} else if ("enableCheats".equals(key)) {
			// Cheats are left untouched while a link session exists.
			if (linkSession == null) {
				syncCheats();
			}
		} else if ("fastForwardSpeed".equals(key)) {
			if (fastForward) {
				applyFastForwardSpeed();
			}
		} else if ("fastForwardTrigger".equals(key)) {
			// take the trigger mode and release the fast forward if the new mode is "hold".
			fastForwardHold = "hold".equals(sharedPreferences.getString(key, null));
			if (fastForwardHold && fastForward) {
				setFastForward(false);
			}
		} else if ("dmgPalette".equals(key)) {
			// Every console gets the new palette, not only the active one.
			int palette = dmgPaletteIndex(sharedPreferences.getString(key, "original"));
			for (Console console : linkManager.getConsoles()) {
				console.setDmgPalette(palette);
			}
		}
	}

	/**
	 * Creates a peripheral for the console, replacing and releasing any previous one.
	 * @param feature is the cartridge feature to support.
	 * @return the created peripheral, or null if no peripheral was created.
	 */
	private Peripheral createPeripheral(String feature, Console console) {
		// Any earlier peripheral for the feature is released first. Only rumble and tilt are built
		// here; with no accelerometer, tilt shows an alert and null is returned.
		Peripheral peripheral = peripherals.remove(feature);
		if (peripheral != null) {
			peripheral.release();
			peripheral = null;
		}
		if ("rumble".equals(feature)) {
			if (preferences.getBoolean("enableRumble", true)) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				if (DeviceUtils.hasVibrator(vibrator)) {
					peripheral = new RumbleFeedback(vibrator, console, emulatorThread);
				}
			}
		} else if ("tilt".equals(feature)) {
			SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0) {
				peripheral = new TiltSensor(console, sensorManager, getWindowManager());
			} else {
				showAlert(R.string.tilt_warning);
			}
		}
		if (peripheral != null) {
			peripherals.put(feature, peripheral);
		}
		return peripheral;
	}

	Renderer createRenderer(SurfaceHolder holder) {
		// OpenGL is the default; disabling enableGl selects the software renderer.
		return preferences.getBoolean("enableGl", true) ?
		new GlRenderer(holder) : new SoftwareRenderer(holder);
	}

	Renderer.RenderConfig configureRenderer(Renderer renderer) {
		// The source image is 160 by 144 pixels, with linear filtering on by default.
		Renderer.RenderConfig config =
		renderer.createConfig(160, 144, preferences.getBoolean("linearFiltering", true));
		ShaderLoader shaderLoader = renderer.getShaderLoader();
		if (shaderLoader != null) {
			String shader = preferences.getString("shader", "none");
			if (!"none".equals(shader)) {
				try {
					// Shader assets come from a separate package; if it is not installed the
					// shader is skipped and the config is returned without it.
					Context context = createPackageContext("com.zalvevik.shaderpack", 0);
					shaderLoader.loadShader(config, shader, context.getAssets());
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return config;
	}

	private void showDialogFragment(DialogFragment dialog) {
		dialog.show(getSupportFragmentManager(), null);
	}

	@SuppressLint("InlinedApi")
	private int requestedOrientation(SharedPreferences preferences) {
		int orientation = EmulatorSettings.parseOrientation(
		preferences.getString("screenOrientation", "sensor"));
		switch (orientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				return orientation;
		}
		boolean hasSensitivityListener = false;
		for (Peripheral peripheral : peripherals.values()) {
			if (peripheral instanceof SensitivityListener) {
				hasSensitivityListener = true;
				break;
			}
		}
		if (!hasSensitivityListener ||
		!preferences.getBoolean("lockScreenOrientation", true)) {
			return orientation;
		}
		switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				// A display rotation of 180 or 270 in landscape means reverse landscape; the
				// reverse constants need GINGERBREAD, and older versions fall through to plain
				// landscape.
				switch (getWindowManager().getDefaultDisplay().getOrientation()) {
					case Surface.ROTATION_180:
					case Surface.ROTATION_270:
						// activity is rotated and the config is not updated.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
							orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
							break;
						}
					default:
						orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				switch (getWindowManager().getDefaultDisplay().getOrientation()) {
					case Surface.ROTATION_180:
					case Surface.ROTATION_270:
						// activity is rotated and the config is not updated.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
							orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
							break;
						}
					default:
						orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
				break;
		}
		return orientation;
	}

	private static AudioTrack createAudioTrack(SharedPreferences preferences) {
		// Stereo 16-bit stream at the preferred frequency, with a buffer no smaller than the
		// platform minimum or 8820 bytes.
		final int freq = EmulatorSettings.parseFrequency(
		preferences.getString("soundFrequency", null));
		int minBufferSize = AudioTrack.getMinBufferSize(freq,
		AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		minBufferSize = Math.max(minBufferSize, 8820);
		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
		freq, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT,
		minBufferSize,
		AudioTrack.MODE_STREAM);
		// A track that failed to initialize is released and null is returned, which the callers
		// treat as sound off.
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			audioTrack.release();
			audioTrack = null;
		} else {
			float volume = preferences.getInt("soundVolume", 100) / 100.0f;
			DeviceUtils.setVolume(audioTrack, volume);
		}
		return audioTrack;
	}

	/**
	 * @return the configured on-screen layout.
	 */
	ScreenLayout createLayout() {
		// Layout name taken from the preferences through LayoutsActivity.
		LayoutContext layoutContext = new LayoutContext(this);
		String layoutName = LayoutsActivity.getLayoutName(preferences);
		return new LayoutImpl(layoutName, layoutContext);
	}

	private static File screenshotFile(String romName) {
		return new File(StorageDirs.getScreenshotDir(),
		romName + "_" + System.currentTimeMillis() + ".png");
	}

	private static File printingFile(String romName) {
		return new File(StorageDirs.getPrintingDir(),
		romName + "_" + System.currentTimeMillis() + ".png");
	}

	private Dialog showAlert(int message) {
		return new AlertDialog.Builder(this)
		.setTitle(android.R.string.dialog_alert_title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}

	private Dialog buildLinkDialog() {
		ArrayAdapter<Console> adapter =
		new ArrayAdapter<Console>(this, android.R.layout.select_dialog_item, linkManager.getConsoles());
		return new AlertDialog.Builder(this).setTitle(R.string.load_rom).setAdapter(adapter,
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadRom(linkManager.getConsoles().get(which).getRomPath());
			}
		}).setNeutralButton(R.string.another_game, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openRomBrowser(3, R.string.load_rom);
			}
		}).setNegativeButton(android.R.string.cancel, null).create();
	}

	private Dialog buildSwitchDialog() {
		ArrayAdapter<Console> adapter =
		new ArrayAdapter<Console>(this, android.R.layout.select_dialog_singlechoice, linkManager.getConsoles());
		// The current console starts checked; a pick activates that console and closes the dialog.
		return new AlertDialog.Builder(this).setTitle(R.string.switch_console).setSingleChoiceItems(
		adapter, linkManager.getCurrentIndex(),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setActiveConsole(linkManager.getConsoles().get(which));
				dialog.dismiss();
			}
		}).setNegativeButton(android.R.string.cancel, null).create();
	}

	/**
	 * Link error codes: 2 incompatible protocol, 3 BIOS needed, anything else generic.
	 */
	private Dialog linkErrorDialog(int errorCode) {
		int message;
		switch (errorCode) {
			case 2:
				message = R.string.link_error_protocol_incompatible;
				break;
			case 3:
				message = R.string.link_error_use_bios;
				break;
			default:
				message = R.string.link_error_generic;
				break;
		}
		return new AlertDialog.Builder(this)
		.setTitle(R.string.connect_failed)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, null)
		.create();
	}

	/**
	 * One progress dialog at a time; the back key cannot cancel it. Its cancel button clears the
	 * field before disconnectLink, so that method does not dismiss it a second time.
	 */
	private ProgressDialog createProgressDialog(CharSequence title, CharSequence message) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		ProgressDialog dialog = new ProgressDialog(this);
		progressDialog = dialog;
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(android.R.string.cancel),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				progressDialog = null;
				disconnectLink();
			}
		});
		return dialog;
	}

	/**
	 * Forwards link messages to the activity without keeping it alive.
	 */
	private static class MessageHandler extends Handler {
		/**
		 * A weak reference lets a finished activity be collected while messages are pending;
		 * messages arriving after that are dropped.
		 */
		private final WeakReference<EmulatorActivity> activityRef;

		public MessageHandler(EmulatorActivity activity) {
			activityRef = new WeakReference<EmulatorActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			EmulatorActivity activity = activityRef.get();
			if (activity != null) {
				activity.handleLinkMessage(msg);
			}
		}
	}

	/**
	 * Ignored without a session; each message is handled with the runner paused. Codes: 1
	 * connected, 2 failed or lost, 3 send local ROM names, 4 peer's ROM names received, 5 send
	 * current state.
	 */
	void handleLinkMessage(Message msg) {
		if (linkSession != null) {
			emulatorThread.pauseThread();
			switch (msg.what) {
				case 1:
					// connected
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					onLinkConnected();
					break;
				case 2:
					// connection failed or lost
					if (progressDialog != null) {
						// An open progress dialog means the failure came during setup, so the
						// error dialog explains arg1; after a connection a toast is shown instead.
						linkErrorDialog(msg.arg1).show();
					} else {
						Toast.makeText(this, R.string.link_disconnected, Toast.LENGTH_SHORT).show();
					}
					disconnectLink();
					break;
				case 3: {
					// send the local ROM to the peer
					Console console = linkManager.currentConsole;
					// Cheats are cleared before the ROM hash and file name go to the peer.
					console.getCheats().clear();
					try {
						linkSession.sendNames(console.getRomHash(), console.getRomFile().getName());
					} catch (IOException e) {
					}
					break;
				}
				case 4: {
					// the peer's ROM name and file name
					String[] remoteNames = (String[]) msg.obj;
					// First tries the peer's ROM by name; otherwise looks for a file with the
					// peer's file name in the current ROM's folder, rejecting names that resolve
					// outside it (such as "../x.gb"); if both fail, the user is asked to locate
					// the game.
					if (loadLinkedConsole(remoteNames[0]) == null) {
						File romDir = linkManager.currentConsole.getRomFile().getParentFile();
						File localRom = new File(romDir, remoteNames[1]);
						if (!isInsideDir(localRom, romDir) ||
						tryLinkedRom(remoteNames[0], localRom.getAbsolutePath()) == null) {
							linkRomName = remoteNames[0];
							showDialogFragment(new RemoteLoadDialog());
						}
					}
					break;
				}
				case 5:
					// send the current state to the peer
					try {
						linkSession.sendState(linkManager.currentConsole.saveStateToMemory());
					} catch (IOException e) {
					}
					break;
			}
			emulatorThread.resumeThread();
		}
	}

	/**
	 * Compares canonical paths with a trailing separator added, so "/roms2/a.gb" does not count as
	 * inside "/roms". A null dir uses the current directory, and an IOException gives false.
	 */
	private static boolean isInsideDir(File file, File dir) {
		try {
			String base = (dir != null ? dir : new File("")).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void onLinkConnected() {
		// Attaching the session to the runner starts linked emulation; fast forward is turned off
		// and the menu rebuilt.
		emulatorThread.attachLinkSession(linkSession);
		if (fastForward) {
			setFastForward(false);
		}
		ActivityCompat.invalidateOptionsMenu(this);
	}

	/**
	 * The browser starts at the current ROM file and shows the ROM file filters; its result
	 * returns under the given request code.
	 */
	void openRomBrowser(int requestCode, int title) {
		Intent i = new Intent(this, FileBrowserActivity.class);
		i.putExtra("title", getString(title));
		i.putExtra("filters", getResources().getStringArray(R.array.gb_rom_filters));
		i.setData(Uri.fromFile(linkManager.currentConsole.getRomFile()));
		startActivityForResult(i, requestCode);
	}

	public static class WifiClientDialog extends DialogFragment
	implements DialogInterface.OnClickListener {
		/**
		 * Static, so the last entered address and port are prefilled in later dialogs within the
		 * process.
		 */
		private static CharSequence lastIp;
		private static CharSequence lastPort;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View dialogView =
			getActivity().getLayoutInflater().inflate(R.layout.wifi_connect, null);
			EditText portView = dialogView.findViewById(R.id.port);
			portView.setHint(getActivity().getString(R.string.port_hint, 6374));
			if (lastIp != null) {
				((TextView) dialogView.findViewById(R.id.ip_address)).setText(lastIp);
			}
			if (lastPort != null) {
				portView.setText(lastPort);
			}
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.wifi_client)
			.setView(dialogView)
			.setPositiveButton(R.string.connect, this)
			.setNegativeButton(android.R.string.cancel, null)
			.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Dialog d = (Dialog) dialog;
			lastIp = ((TextView) d.findViewById(R.id.ip_address)).getText();
			lastPort = ((TextView) d.findViewById(R.id.port)).getText();
			int port = 0;
			try {
				// An unparsable port leaves 0, which connectWifiClient replaces with 6374.
				port = Integer.parseInt(lastPort.toString());
			} catch (NumberFormatException ignored) {
			}
			((EmulatorActivity) getActivity()).connectWifiClient(lastIp.toString(), port);
		}
	}

	/**
	 * An unchecked box turns confirmation off for later closes and resets; commit writes it at
	 * once.
	 */
	void onCloseConfirmed(boolean checked) {
		if (!checked) {
			preferences.edit().putBoolean("confirmOnClose", false).commit();
		}
		closeConsole();
	}

	/**
	 * Without a link the reset may boot the BIOS; with a link it never does, and the peer is told
	 * to reset too.
	 */
	void resetConsole() {
		if (linkSession == null) {
			linkManager.currentConsole.reset(preferences.getBoolean("bootBios", false));
		} else {
			linkManager.currentConsole.reset(false);
			try {
				linkSession.sendReset();
			} catch (IOException e) {
			}
		}
	}

	public static class CloseAllDialog extends DialogFragment implements
	DialogInterface.OnClickListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.close_all)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.confirm_close_all)
			.setPositiveButton(R.string.close_all, this)
			.setNegativeButton(android.R.string.cancel, null)
			.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Finishing leads to onDestroy, which closes every console when this is the last
			// instance.
			getActivity().finish();
		}
	}

	public static class CloseRomDialog extends DialogFragment implements
	DialogInterface.OnClickListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.close)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setView(getActivity().getLayoutInflater().inflate(
			R.layout.close_rom_dialog, null))
			.setPositiveButton(R.string.close, this)
			.setNegativeButton(android.R.string.cancel, null)
			.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			boolean checked =
			((CheckBox) ((Dialog) dialog).findViewById(R.id.confirm_on_close)).isChecked();
			((EmulatorActivity) getActivity()).onCloseConfirmed(checked);
		}
	}

	public static class ResetDialog extends DialogFragment
	implements DialogInterface.OnClickListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.reset)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.confirm_reset)
			.setPositiveButton(R.string.reset, this)
			.setNegativeButton(android.R.string.cancel, null)
			.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			((EmulatorActivity) getActivity()).resetConsole();
		}
	}

	/**
	 * Static so the OpenGL warning appears once per process.
	 */
	private static boolean glWarningShown;
}
