/*
 * Base for input sources: it holds the shared button bitmask and listener, with no-op lifecycle
 * hooks for subclasses to override.
 */
package com.zalvevik.gbc.input;

import android.content.SharedPreferences;

public class InputSource {

    public interface Listener {

        void onChanged();
    }

    protected int buttons;
    protected Listener listener;

    public final int getButtons() {
        return buttons;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void detach() {
        listener = null;
    }

    public void load(SharedPreferences sp) {
        //do nothing
    }

    public void resume() {
        //do nothing
    }

    public void pause() {
        //do nothing
    }

    /**
     * Notifies only on a real change, and needs setListener() to have been called first.
     */
    protected void setButtons(int value) {
        if (buttons != value) {
            buttons = value;
            listener.onChanged();
        }
    }
}
