/*
 * Rewrites letter-key events from certain attached input devices into gamepad key events. create()
 * and remap() first scan the input device names and translate only when one matches a known
 * controller; otherwise create() returns null and remap() returns the event unchanged. For a
 * letter with a table entry, the key-down is dropped and the key-up becomes a new down or up event
 * for a gamepad key. Each physical key's release therefore stands for one gamepad press or
 * release.
 */
package com.zalvevik.gbc.input;

import android.annotation.SuppressLint;
import android.view.KeyEvent;

import com.zalvevik.gbc.util.DeviceUtils;

public final class KeyRemapper {

    //Indexed by key code minus KEYCODE_A; the top byte holds the action of the new event
    @SuppressLint("InlinedApi")
    private static final int[] keyCodeMap = new int[]{
            KeyEvent.KEYCODE_DPAD_LEFT,
            0,
            KeyEvent.KEYCODE_DPAD_RIGHT    | (KeyEvent.ACTION_UP << 24),
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_UP       | (KeyEvent.ACTION_UP << 24),
            KeyEvent.KEYCODE_BUTTON_START  | (KeyEvent.ACTION_UP << 24),
            KeyEvent.KEYCODE_BUTTON_A      | (KeyEvent.ACTION_UP << 24),
            KeyEvent.KEYCODE_BUTTON_L1,
            KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_X      | (KeyEvent.ACTION_UP << 24),
            KeyEvent.KEYCODE_BUTTON_R1     | (KeyEvent.ACTION_UP << 24),
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_Y      | (KeyEvent.ACTION_UP << 24),
            KeyEvent.KEYCODE_DPAD_LEFT     | (KeyEvent.ACTION_UP << 24),
            KeyEvent.KEYCODE_BUTTON_L1     | (KeyEvent.ACTION_UP << 24),
            0,
            KeyEvent.KEYCODE_BUTTON_SELECT | (KeyEvent.ACTION_UP << 24),
            KeyEvent.KEYCODE_BUTTON_START,
            KeyEvent.KEYCODE_BUTTON_B      | (KeyEvent.ACTION_UP << 24),
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_BUTTON_SELECT,
            KeyEvent.KEYCODE_DPAD_DOWN     | (KeyEvent.ACTION_UP << 24)
    };

    public static KeyRemapper create() {
        return isSupported() ? new KeyRemapper() : null;
    }

    public static KeyEvent remap(KeyEvent src) {
        return isSupported() ? translate(src) : src;
    }

    private KeyRemapper() {
    }

    public KeyEvent mapEvent(KeyEvent src) {
        return translate(src);
    }

    private static boolean isSupported() {
        // Re-reads the device names on every call, so the answer follows devices as they attach or
        // detach.
        for (String name : DeviceUtils.getInputDeviceNames()) {
            if (isKnownController(name)) {
                return true;
            }
        }
        return false;
    }

    private static KeyEvent translate(KeyEvent src) {
        int code = src.getKeyCode();
        if (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) {
            code = keyCodeMap[code - KeyEvent.KEYCODE_A];
            if (code != 0) {
                // Null tells the caller to drop the key-down. Releasing 'D' yields ACTION_DOWN for
                // DPAD_RIGHT, since code >> 24 is 0, while releasing 'C' yields ACTION_UP for
                // DPAD_RIGHT.
                src = src.getAction() == KeyEvent.ACTION_DOWN ? null
                        : new KeyEvent(code >> 24, code & 0xffffff);
            }
        }
        return src;
    }

    private static boolean isKnownController(String inputDeviceName) {
        // The spaces around each substring mean it must stand as a separate word inside the name,
        // not at its very start or end.
        return inputDeviceName.contains(" 8-bitty ") || inputDeviceName.contains(" iCade ");
    }
}
