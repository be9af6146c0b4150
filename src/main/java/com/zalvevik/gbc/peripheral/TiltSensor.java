/*
 * Feeds the console a tilt value from the accelerometer while started. Each event's x and y are
 * remapped to the screen's axes for the current display rotation. They are then scaled by the
 * sensitivity, truncated and clamped to -150..150. The pair is sent only when either value differs
 * from the last one sent.
 */
package com.zalvevik.gbc.peripheral;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zalvevik.gbc.Console;

public final class TiltSensor extends Peripheral implements SensorEventListener, SensitivityListener {

    private final Console console;
    private final Sensor sensor;
    private final SensorManager sensorManager;
    private final Display display;

    private int tiltX;
    private int tiltY;
    /**
     * Equals setSensitivity(5), since 5 + 3 * 5 = 20.
     */
    private float sensitivity = 20;

    public TiltSensor(Console console, SensorManager sensorManager, WindowManager windowManager) {
        this.console = console;
        this.sensorManager = sensorManager;
        sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        display = windowManager.getDefaultDisplay();
    }

    @Override
    public void setSensitivity(int value) {
        // Linear: 0 gives 5, and each step adds 3.
        sensitivity = 5f + 3f * value;
    }

    private int clampTilt(float value) {
        // The cast truncates toward zero; at sensitivity 20, 2.5 gives 50 and 9.81 gives 196,
        // which is clamped to 150.
        int result = (int) (sensitivity * value);
        if (result < -150) {
            result = -150;
        } else if (result > 150) {
            result = 150;
        }
        return result;
    }

    @Override
    public void start() {
        // Resets the last-sent pair, so the change check starts from zero after a restart.
        tiltX = 0;
        tiltY = 0;
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //do nothing
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float tx;
        float ty;
        switch (display.getOrientation()) {
            case Surface.ROTATION_90:
                tx = -event.values[1];
                ty = -event.values[0];
                break;
            case Surface.ROTATION_180:
                tx = -event.values[0];
                ty = event.values[1];
                break;
            case Surface.ROTATION_270:
                tx = event.values[1];
                ty = event.values[0];
                break;
            default:
                tx = event.values[0];
                ty = -event.values[1];
                break;
        }

        int clampedX = clampTilt(tx);
        int clampedY = clampTilt(ty);

        // Readings that truncate to the same pair send nothing.
        if (clampedX != tiltX || clampedY != tiltY) {
            console.setTiltValue(clampedX, clampedY);
            tiltX = clampedX;
            tiltY = clampedY;
        }
    }
}
