/*
 * Receives an integer sensitivity setting; TiltSensor turns it into a scale factor.
 */
package com.zalvevik.gbc.peripheral;

public interface SensitivityListener {

    void setSensitivity(int value);
}
