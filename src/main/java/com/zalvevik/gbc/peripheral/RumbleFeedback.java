/*
 * Drives the vibrator from the console's rumble output. Construction registers a frame listener
 * and turns rumble on, and release() undoes both. Each frame, when the console reports a pulse,
 * the pattern it fills in is played once.
 */
package com.zalvevik.gbc.peripheral;

import android.os.Vibrator;

import com.zalvevik.gbc.Console;
import com.zalvevik.gbc.EmulatorRunner;

public final class RumbleFeedback extends Peripheral implements EmulatorRunner.FrameListener {

    private final long[] rumblePattern = new long[32];

    private final Vibrator vibrator;

    private final Console console;
    private final EmulatorRunner runner;

    public RumbleFeedback(Vibrator vibrator, Console console, EmulatorRunner runner) {
        this.vibrator = vibrator;
        this.console = console;
        this.runner = runner;
        this.runner.setFrameListener(this);
        this.console.enableRumble(true);
    }

    @Override
    public void release() {
        runner.setFrameListener(null);
        console.enableRumble(false);
    }

    @Override
    public void onFrame() {
        boolean hasPulse = console.getRumblePattern(rumblePattern);
        if (hasPulse) {
            vibrator.vibrate(rumblePattern, -1);
        }
    }
}
