package com.zalvevik.gbc.input;

import android.content.Context;
import android.os.Handler;
import android.util.SparseIntArray;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

/**
 * Button input from a controller service. It uses the default key table only and never reads saved
 * profiles.
 */
public class ControllerInput extends InputSource implements ControllerListener {

    //Pairs of controller key code and button mask
    private static final int[] defaultKeyMap = new int[]{
            21,  2,
            22,  1,
            19,  4,
            20,  8,
            109, 64,
            108, 128,
            96,  32,
            97,  16,
            99,  8192,
            100, 4096
    };

    private SparseIntArray keyMap;

    private final Controller controller;

    public ControllerInput(Context context) {
        controller = Controller.getInstance(context);
        ControllerBinder.forceBind(controller, context);
        // The Handler binds to the calling thread's Looper, so the constructor needs a thread that
        // has one. Callbacks arrive there.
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
        int gbcButton = getKeyMap().get(event.getKeyCode());
        if (gbcButton != 0) {
            switch (event.getAction()) {
                // Action 0 sets the mask and action 1 clears it; other actions change nothing.
                case 0:
                    buttons |= gbcButton;
                    listener.onChanged();
                    break;
                case 1:
                    buttons &= ~gbcButton;
                    listener.onChanged();
                    break;
            }
        }
    }

    @Override
    public void onMotionEvent(MotionEvent event) {
        float x = event.getAxisValue(0);
        float y = event.getAxisValue(1);
        // Keeps every bit except the four direction masks, which are rebuilt from the stick.
        int gbcBtnMask = ~0xf;
        int gbcButtons = buttons & gbcBtnMask;
        // Dead zone of one third of the axis range on each side; opposite directions never
        // combine.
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
        // In state 1, action 0 clears every button and action 1 resyncs from the keys currently
        // held.
        if (event.getState() == 1) {
            switch (event.getAction()) {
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
        for (int i = 0; i < defaultKeyMap.length; i += 2) {
            int keyCode = defaultKeyMap[i];
            // A getKeyCode result of 0 counts as pressed.
            boolean keyPressed = controller.getKeyCode(keyCode) == 0;
            if (keyPressed) {
                gbcButtons |= defaultKeyMap[i + 1];
            }
        }
        setButtons(gbcButtons);
    }

    /**
     * Built on first use from the pairs in defaultKeyMap.
     */
    private SparseIntArray getKeyMap() {
        if (keyMap == null) {
            keyMap = new SparseIntArray(32);
            for (int i = 0; i < defaultKeyMap.length; i += 2) {
                keyMap.put(defaultKeyMap[i], defaultKeyMap[i + 1]);
            }
        }
        return keyMap;
    }
}
