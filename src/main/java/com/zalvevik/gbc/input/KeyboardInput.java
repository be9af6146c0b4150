/*
 * Publishes button bits from key events on a view, using a key-code-to-mask table built from the
 * active key profile. The constructor installs itself as the view's key listener. It also raises
 * the shared keyMapChanged flag, so the next load() rebuilds the table; load() rebuilds only while
 * that flag is set and then lowers it.
 */
package com.zalvevik.gbc.input;

import android.content.SharedPreferences;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;

import com.zalvevik.gbc.settings.KeyMappingSettings;
import com.zalvevik.gbc.settings.KeyProfilesActivity;
import com.zalvevik.gbc.util.DeviceUtils;

public final class KeyboardInput extends InputSource implements View.OnKeyListener {

    private SparseIntArray keyMap = new SparseIntArray(32);

    private final View view;

    public KeyboardInput(View view) {
        this.view = view;
        this.view.setOnKeyListener(this);
        KeyMappingSettings.keyMapChanged = true;
    }

    //Checks the last mapped key carrying the 0x100000 flag
    public boolean isMenuKeyMapped() {
        // SparseIntArray keeps keys sorted ascending, so walking down finds the flagged entry with
        // the highest key code.
        for (int i = keyMap.size() - 1; i >= 0; i--) {
            if ((keyMap.valueAt(i) & 0x100000) != 0) {
                return keyMap.keyAt(i) != KeyEvent.KEYCODE_MENU
                        || DeviceUtils.hasMenuKey(view.getContext());
            }
        }
        return false;
    }

    @Override
    public void detach() {
        super.detach();
        view.setOnKeyListener(null);
    }

    @Override
    public void load(SharedPreferences sp) {
        if (KeyMappingSettings.keyMapChanged) {
            loadKeyMap(sp);
            KeyMappingSettings.keyMapChanged = false;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean consumed = false;
        int gbcButton = keyMap.get(keyCode);
        if (gbcButton != 0) {
            consumed = true;
            // Auto-repeat events are still consumed but change nothing, so a held key notifies
            // only once.
            if (event.getRepeatCount() == 0) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        buttons |= gbcButton;
                        listener.onChanged();
                        break;
                    case KeyEvent.ACTION_UP:
                        buttons &= ~gbcButton;
                        listener.onChanged();
                        break;
                }
            }
        } else {
            // An unmapped MENU key is consumed too, so it does not reach the view's default
            // handling.
            consumed = keyCode == KeyEvent.KEYCODE_MENU;
        }
        return consumed;
    }

    private void loadKeyMap(SharedPreferences sp) {
        int[] keyCodes = KeyMappingSettings.parseKeyCodes(KeyProfilesActivity.getActiveProfile(sp));
        int[] masks = KeyMappingSettings.buttonMasks;
        // Cleared first, so keys dropped from the profile stop mapping; masks 16 and 32 on the
        // same key code give 48.
        keyMap.clear();
        for (int i = 0; i < masks.length; i++) {
            // Several buttons may share one key code; their masks are OR'd so one key press sets
            // all of them. keyCodes needs at least as many entries as buttonMasks.
            if (keyCodes[i] != 0) { //if button is not mapped, it has value 0
                keyMap.put(keyCodes[i], keyMap.get(keyCodes[i]) | masks[i]);
            }
        }
    }
}
