/*
 * Maps a game controller's key, joystick and state events to the same button bitmask the other
 * input sources publish. Key events go through a lazily built table from defaultKeyMap, and
 * joystick events rebuild only the four direction bits. A state event with state 1 either clears
 * everything or re-reads each listed key, depending on its action. The constructor binds the
 * controller service and registers this listener; resume(), pause() and detach() forward to the
 * controller's lifecycle calls.
 */
package com.zalvevik.gbc.input;

import android.content.Context;
import android.os.Handler;
import android.util.SparseIntArray;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

public class ControllerInput extends InputSource implements ControllerListener {

    //Pairs of controller key code and button mask
    private static final int[] defaultKeyMap = new int[]{
            android.view.KeyEvent.KEYCODE_DPAD_LEFT,     2,
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT,    1,
            android.view.KeyEvent.KEYCODE_DPAD_UP,       4,
            android.view.KeyEvent.KEYCODE_DPAD_DOWN,     8,
            android.view.KeyEvent.KEYCODE_BUTTON_SELECT, 64,
            android.view.KeyEvent.KEYCODE_BUTTON_START,  128,
            android.view.KeyEvent.KEYCODE_BUTTON_A,      32,
            android.view.KeyEvent.KEYCODE_BUTTON_B,      16,
            android.view.KeyEvent.KEYCODE_BUTTON_X,      8192,
            android.view.KeyEvent.KEYCODE_BUTTON_Y,      4096
    };

    private SparseIntArray keyMap;

    private final Controller controller;

    public ControllerInput(Context context) {
        controller = Controller.getInstance(context);
        ControllerBinder.forceBind(controller, context);
        // new Handler() ties the callbacks to the looper of the constructing thread, so this must
        // be built on a thread that has one.
        controller.setListener(this, new Handler());
    }

    @Override
    public void detach() {
        controller.exit();
    }

    @Override
    public void resume() {
        controller.onResume();
    }

    @Override
    public void pause() {
        controller.onPause();
    }

    @Override
    public void onKeyEvent(KeyEvent event) {
        // SparseIntArray.get returns 0 for unmapped codes, which is why 0 means ignore.
        int gbcButton = getKeyMap().get(event.getKeyCode());
        if (gbcButton != 0) {
            switch (event.getAction()) {
                // Down sets the mask and up clears it; other actions change nothing.
                case Controller.ACTION_DOWN:
                    buttons |= gbcButton;
                    // Unlike setButtons, this notifies even when the bit was already set, and it
                    // needs a listener to have been set.
                    listener.onChanged();
                    break;
                case Controller.ACTION_UP:
                    buttons &= ~gbcButton;
                    listener.onChanged();
                    break;
            }
        }
    }

    @Override
    public void onMotionEvent(MotionEvent event) {
        float x = event.getAxisValue(android.view.MotionEvent.AXIS_X);
        float y = event.getAxisValue(android.view.MotionEvent.AXIS_Y);
        // Keeps every bit except the low four, so buttons held on keys survive stick movement
        // while the direction bits 1, 2, 4 and 8 are recomputed.
        int gbcButtons = buttons & ~0xf;
        // A dead zone of one third on each axis: x = -0.5 sets 2, x = 0.2 sets no horizontal bit,
        // and y below -1/3 sets 4.
        if (x < -0.33333334f) {
            gbcButtons |= 2;
        } else if (x > 0.33333334f) {
            gbcButtons |= 1;
        }
        if (y < -0.33333334f) {
            gbcButtons |= 4;
        } else if (y > 0.33333334f) {
            gbcButtons |= 8;
        }
        setButtons(gbcButtons);
    }

    @Override
    public void onStateEvent(StateEvent event) {
        if (event.getState() == 1) {
            switch (event.getAction()) {
                // Action 0 drops every held button; action 1 rebuilds the mask from the keys the
                // controller reports as down.
                case 0:
                    setButtons(0);
                    break;
                case 1:
                    pollPressedKeys();
                    break;
            }
        }
    }

    private void pollPressedKeys() {
        int gbcButtons = 0;
        // Starts from zero and queries only the listed keys, so stick directions are not part of
        // the result.
        for (int i = 0; i < defaultKeyMap.length; i += 2) {
            int keyCode = defaultKeyMap[i];
            if (controller.getKeyCode(keyCode) == Controller.ACTION_DOWN) {
                gbcButtons |= defaultKeyMap[i + 1];
            }
        }
        setButtons(gbcButtons);
    }

    private SparseIntArray getKeyMap() {
        if (keyMap == null) {
            // Built once on first use; 32 is only the initial capacity.
            keyMap = new SparseIntArray(32);
            for (int i = 0; i < defaultKeyMap.length; i += 2) {
                keyMap.put(defaultKeyMap[i], defaultKeyMap[i + 1]);
            }
        }
        return keyMap;
    }
}
