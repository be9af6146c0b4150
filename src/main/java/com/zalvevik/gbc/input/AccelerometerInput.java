/*
 * Turns device tilt into directional button bits. A listener on the orientation sensor maps pitch
 * and roll to the screen's axes for the current display rotation. It compares each axis against a
 * threshold and publishes the bits through setButtons. load() picks the direction table and
 * threshold from preferences, and it must run before resume() registers the listener, because the
 * listener reads directions. Events are ignored until a listener is set.
 */
package com.zalvevik.gbc.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public final class AccelerometerInput extends InputSource {
    /**
     * Thresholds indexed by the sensitivity preference, so a higher index means a smaller tilt
     * triggers a direction: index 0 needs 30 and index 9 needs 1.
     */
    private static final float[] sensitivityLevels = new float[]{30.0F, 20.0F, 15.0F, 10.0F, 8.0F, 6.0F, 5.0F, 3.0F, 2.0F, 1.0F};
    /**
     * Masks for negative x, positive x, positive y and negative y, in that order; they match the
     * masks ControllerInput pairs with D-pad left, right, up and down.
     */
    private static final int[] defaultDirections = new int[]{2, 1, 4, 8};
    /**
     * Same order, but both y slots are 0, so only horizontal tilt produces input.
     */
    private static final int[] leftRightDirections = new int[]{2, 1, 0, 0};
    private int[] directions;
    private float threshold;

    private final SensorManager sensorManager;
    private final Display display;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            if (listener != null) {
                float x;
                float y;
                // For TYPE_ORIENTATION events values[1] is pitch and values[2] is roll; each case
                // maps them so x and y follow the screen's axes at that rotation.
                switch(display.getOrientation()) {
                    case Surface.ROTATION_90:
                        x = -event.values[1];
                        y = -event.values[2];
                        break;
                    case Surface.ROTATION_180:
                        x = event.values[2];
                        y = -event.values[1];
                        break;
                    case Surface.ROTATION_270:
                        x = event.values[1];
                        y = event.values[2];
                        break;
                    default:
                        x = -event.values[2];
                        y = event.values[1];
                }

                // Bits are rebuilt from zero on each event, so a direction clears once the tilt
                // falls back inside the threshold; with threshold 3, x = -4 sets 2 and x = 2 sets
                // nothing.
                int buttons = 0;
                if (x < -threshold) {
                    buttons |= directions[0];
                } else if (x > threshold) {
                    buttons |= directions[1];
                }

                if (y < -threshold) {
                    buttons |= directions[3];
                } else if (y > threshold) {
                    buttons |= directions[2];
                }

                setButtons(buttons);
            }

        }
    };

    public AccelerometerInput(Context context) {
        this.threshold = sensitivityLevels[7];
        this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        this.display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public void load(SharedPreferences sp) {
        this.directions = directionsFor(sp.getString("useSensor", null));
        // Default index 5 gives threshold 6; stored values outside 0..9 are clamped, so 12 becomes
        // 9 (threshold 1) and -1 becomes 0 (threshold 30).
        int sensorSensitivity = sp.getInt("sensorSensitivity", 5);
        if (sensorSensitivity < 0) {
            sensorSensitivity = 0;
        }

        if (sensorSensitivity >= sensitivityLevels.length) {
            sensorSensitivity = sensitivityLevels.length - 1;
        }

        this.threshold = sensitivityLevels[sensorSensitivity];
    }

    public void resume() {
        Sensor sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        this.sensorManager.registerListener(this.sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void pause() {
        this.sensorManager.unregisterListener(this.sensorListener);
    }

    private static int[] directionsFor(String orientation) {
        // Any value other than "left_right", null included, selects the four-direction table.
        return "left_right".equals(orientation) ? leftRightDirections : defaultDirections;
    }
}
