/*
 * Listener for raw gyroscope readings plus steep-angle, lens-shake and over-speed warnings.
 */
package com.dratelor.retail.stitch.common;

public interface OnGyroSensorCallback {
    void notify(float[] values);

    void sensorAngleSteepWarning(float x, float y);
    void sensorLensShakeWarning(double lensShakingValue);
    void sensorOverSpeedWarning(float speed);
}
