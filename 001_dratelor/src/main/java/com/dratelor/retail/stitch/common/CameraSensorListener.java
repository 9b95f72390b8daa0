/*
 * Turns device sensor events into capture guidance through one shared instance: tilt warnings from
 * gravity and magnetic readings, a shake magnitude from the gyroscope, and a rough speed estimate
 * from the accelerometer. Callers call init first to store the activity and tilt limits, then
 * register to attach a callback and subscribe to the sensors. onSensorChanged sends each event by
 * sensor type to a handler, and each handler reports through the one OnGyroSensorCallback. Once
 * readyForSensorChanged has run, it also forwards raw acceleration, a rotation matrix or a
 * quaternion through notify. releaseSensor and destroy unsubscribe and drop the callback.
 */
package com.dratelor.retail.stitch.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

public class CameraSensorListener implements SensorEventListener {
    private static final String TAG = "CameraSensorListener";
    SensorManager mSensorManager = null;
    Activity mActivity = null;
    float[] magneticFieldValues = new float[3];
    float[] accelerometerValues = new float[3];
    float[] gravityValues = new float[3];
    double mSensorValue = 0.5;
    /**
     * Largest gyroscope magnitude seen since the instance was created; onLensShakingChanged only
     * ever raises it.
     */
    public double mMaxMoveSensor = 0;
    public final float mAllowMoveValue = 0.5f; // 歪み値.
    /**
     * While false, onShootingAngleChanged uses the forward-facing rules based on 70% thresholds.
     * While true, it measures pitch against a 90-degree downward reference.
     */
    boolean isDownShot = false;
    /**
     * Tilt limits in degrees. init overwrites the default of 45.
     */
    float allowRoll = 45;
    float allowPitch = 45;
    public OnGyroSensorCallback mSensorCallback = null;
    boolean isDetectDirection = false;
    boolean sdkInitCompleted = false;
    /**
     * Result of registering the game rotation vector sensor; registerListener returns false when
     * the device lacks that sensor. It decides whether raw accelerometer values or a rotation
     * matrix are forwarded.
     */
    public boolean mWithGameRev = false;
    /**
     * Reused output buffer, so the callback receives the same array object on every event,
     * overwritten each time.
     */
    private final float[] mRotationMatrix = new float[9];
    private final float[] mAccelerometer = new float[3];
    private final float[] mRotation = new float[9];

    /**
     * Holder idiom: INSTANCE is created when Holder is first loaded, which JVM class
     * initialisation makes lazy and single.
     */
    public static class Holder {
        static final CameraSensorListener INSTANCE = new CameraSensorListener();

        private Holder() {
        }
    }

    public static CameraSensorListener getInstance() {
        return Holder.INSTANCE;
    }

    private CameraSensorListener() {
    }

    private boolean isSamsungA9Tablet() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
                && (Build.MODEL != null)
                && (Build.MODEL.equalsIgnoreCase("SM-X115")
                || Build.MODEL.equalsIgnoreCase("SM-X110")
                || Build.MODEL.equalsIgnoreCase("SM-X117")
                || Build.MODEL.equalsIgnoreCase("SM-X117U"));
    }

    /**
     * Checked in onSensorChanged to keep these models out of quaternion forwarding.
     */
    private boolean isSamsungA11Tablet() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
                && (Build.MODEL != null)
                && (Build.MODEL.equalsIgnoreCase("SM-X130")
                || Build.MODEL.equalsIgnoreCase("SM-X133")
                || Build.MODEL.equalsIgnoreCase("SM-X135G")
                || Build.MODEL.equalsIgnoreCase("SM-X135F")
                || Build.MODEL.equalsIgnoreCase("SM-X135N"));
    }

    /**
     * Builds a rotation matrix from the latest gravity and magnetic vectors and remaps X/Z for a
     * device held upright. It then takes orientation in radians and converts pitch and roll to
     * degrees, e.g. 0.5236 rad × 180 / π ≈ 30°. Exactly one warning call is made per run, and (0,
     * 0) means the angle is acceptable.
     */
    private void onShootingAngleChanged() {
        float[] R = new float[9];
        SensorManager.getRotationMatrix(R, null, gravityValues, magneticFieldValues);
        float[] outR = new float[9];
        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
        float[] values = new float[3];
        // orientationValues is replaced by a new array on every call, so it always holds the latest
        // azimuth, pitch and roll in radians.
        this.orientationValues = values;
        SensorManager.getOrientation(outR, values);

        // 左右軸で回転.
        float pitch = (float) (orientationValues[1] * 180.0f / Math.PI);
        // 前後軸で回転.
        float roll = (float) (orientationValues[2] * 180.0f / Math.PI);

        if (isDownShot) {
            // Roll beyond ±allowRoll is reported before pitch is checked.
            if ((roll < (allowRoll * -1)) || (roll > allowRoll)) {
                // ロール値.
                if (mSensorCallback != null) {
                    mSensorCallback.sensorAngleSteepWarning(0, roll);
                }
            } else {
                // Example: pitch 80 gives dPitch 10, under the 45 limit, so (0, 0) is sent. Pitch
                // 30 gives dPitch 60, which triggers a pitch warning.
                float dPitch = 90 - pitch; // 下向きは基準が90度.
                // 正面以降の参照値.
                if (dPitch > allowPitch) {
                    if (mSensorCallback != null) {
                        mSensorCallback.sensorAngleSteepWarning(pitch, 0);
                    }
                } else {
                    if (mSensorCallback != null) {
                        mSensorCallback.sensorAngleSteepWarning(0, 0);
                    }
                }
            }
        } else {
            // 前後と左右に判定を分ける.
            boolean isPitchOver = Math.abs(pitch) >= (Math.abs(allowPitch) * 0.7);
            // Warnings start at 70% of the limit, e.g. 31.5° for a limit of 45.
            boolean isRollOver = Math.abs(roll) >= (Math.abs(allowRoll) * 0.7);

            // If both axes are over, the larger magnitude wins. If the magnitudes are equal,
            // neither branch matches and (0, 0) is sent. A limit of 0 or less turns off that axis.
            if (allowRoll > 0 && isRollOver && (!isPitchOver || Math.abs(roll) > Math.abs(pitch))) {
                // ロール値.
                if (mSensorCallback != null) {
                    mSensorCallback.sensorAngleSteepWarning(0, roll);
                }
            } else if (allowPitch > 0 && isPitchOver && (!isRollOver || Math.abs(pitch) > Math.abs(roll))) {
                // ピッチ値.
                if (mSensorCallback != null) {
                    mSensorCallback.sensorAngleSteepWarning(pitch, 0);
                }
            } else {
                if (mSensorCallback != null) {
                    mSensorCallback.sensorAngleSteepWarning(0, 0);
                }
            }
        }
    }

    /**
     * Reports the Euclidean norm of the gyroscope's angular rates, e.g. (0.3, 0.4, 0) gives 0.5.
     */
    private void onLensShakingChanged(SensorEvent event) {
        float xValue = event.values[0] * event.values[0];
        float yValue = event.values[1] * event.values[1];
        float zValue = event.values[2] * event.values[2];
        double sqrtValue = Math.sqrt(xValue + yValue + zValue);
        mMaxMoveSensor = Math.max(mMaxMoveSensor, sqrtValue);
        if (mSensorCallback != null) {
            mSensorCallback.sensorLensShakeWarning(sqrtValue);
        }
    }

    /**
     * Must run before register, which reads mActivity to get the SensorManager.
     */
    public void init(Activity activity, float allowPitch, float allowRoll) {
        mActivity = activity;
        this.allowPitch = allowPitch;
        this.allowRoll = allowRoll;

        isUseSensor = !(Build.MODEL.trim().equalsIgnoreCase("SM-T225"));
    }

    /**
     * The callback is replaced on every call, but sensors are subscribed only while mSensorManager
     * is null. A repeat call only swaps the callback until releaseSensor or destroy clears the
     * manager.
     */
    public void register(OnGyroSensorCallback callback) {
        mSensorCallback = callback;
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);

            mWithGameRev = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
            }
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);

            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Replaced with a fresh array on every onShootingAngleChanged run.
     */
    float[] orientationValues = new float[3];

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            onLensShakingChanged(sensorEvent);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Low-pass smoothing with ALPHA 0.8: a previous value of 0 and a reading of 10 give
            // 2.0.
            accelerometerValues[0] = ALPHA * accelerometerValues[0] + (1 - ALPHA) * sensorEvent.values[0];
            accelerometerValues[1] = ALPHA * accelerometerValues[1] + (1 - ALPHA) * sensorEvent.values[1];
            accelerometerValues[2] = ALPHA * accelerometerValues[2] + (1 - ALPHA) * sensorEvent.values[2];

            onVelocityChanged(sensorEvent);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD || sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // Keeps a reference to the event's array rather than a copy. Until both sensors
                // have reported, the other vector is still the initial zeros.
                magneticFieldValues = sensorEvent.values;
            } else {
                gravityValues = sensorEvent.values;
            }

            onShootingAngleChanged();
        }
        // Forwarding stays off until readyForSensorChanged. Raw acceleration is sent only without
        // a game rotation vector. The 3×3 matrix is sent only on non-matching manufacturers. The
        // quaternion, written into the first four slots of mRotationMatrix, is sent on the
        // matching manufacturer, except the listed tablet models.
        if(sdkInitCompleted) {
            if (!mWithGameRev && sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Copied into a fixed buffer so the callback never holds the event's own array.
                System.arraycopy(sensorEvent.values, 0, mAccelerometer, 0, 3);
                mSensorCallback.notify(mAccelerometer);
            }
            if (!Build.MANUFACTURER.equalsIgnoreCase("samsung") && mWithGameRev && sensorEvent.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(mRotationMatrix, sensorEvent.values);
                mSensorCallback.notify(mRotationMatrix);
            }
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR && !isSamsungA11Tablet()) {
                SensorManager.getQuaternionFromVector(mRotationMatrix, sensorEvent.values);
                mSensorCallback.notify(mRotationMatrix);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    boolean isUseSensor = false;
    /**
     * Zero means no earlier accelerometer sample, so the next one only seeds gravity. Timestamps
     * are in nanoseconds.
     */
    private long lastTimestamp = 0;
    private float[] gravity = new float[3];
    private float[] linearAcceleration = new float[3];
    private float[] velocity = new float[3];
    private float[] accumulatedAcceleration = new float[3];
    private float accumulatedTime = 0f;

    private static long sampleCount = 0;
    private static final float ALPHA = 0.8f; // 低域フィルタの係数（1に近いほど平滑化する）

    /**
     * Clears all integration state. Zeroing lastTimestamp makes the next sample re-seed gravity
     * instead of integrating across the gap.
     */
    public void resetInitialVelocity() {
        // 累積値を初期化（リセット）
        accumulatedAcceleration[0] = 0f;
        accumulatedAcceleration[1] = 0f;
        accumulatedAcceleration[2] = 0f;
        accumulatedTime = 0f;
        sampleCount = 0;
        velocity[0] = 0f;
        velocity[1] = 0f;
        velocity[2] = 0f;

        // タイムスタンプをリセット
        lastTimestamp = 0;
    }

    @SuppressLint("DefaultLocale")
    private void onVelocityChanged(SensorEvent event) {
        // The first sample seeds gravity with the raw reading and integrates nothing, because
        // there is no interval yet.
        if (lastTimestamp == 0) {
            lastTimestamp = event.timestamp;
            // 初回の加速度センサーの値で重力を初期化
            gravity[0] = event.values[0];
            gravity[1] = event.values[1];
            gravity[2] = event.values[2];
            return;
        }

        // ローパスフィルタで重力を抽出（ノイズ除去）
        gravity[0] = ALPHA * gravity[0] + (1 - ALPHA) * event.values[0];
        gravity[1] = ALPHA * gravity[1] + (1 - ALPHA) * event.values[1];
        gravity[2] = ALPHA * gravity[2] + (1 - ALPHA) * event.values[2];

        // 重力を除去して、端末自身の動きによる加速度を取得
        linearAcceleration[0] = event.values[0] - gravity[0];
        linearAcceleration[1] = event.values[1] - gravity[1];
        linearAcceleration[2] = event.values[2] - gravity[2];

        // 累積値に加算
        accumulatedAcceleration[0] += linearAcceleration[0];
        accumulatedAcceleration[1] += linearAcceleration[1];
        accumulatedAcceleration[2] += linearAcceleration[2];
        sampleCount++;

        // 経過時間を積算
        float dt = (event.timestamp - lastTimestamp) / 1_000_000_000f;
        accumulatedTime += dt;

        // 一定時間（100ms経過）ごとに速度を更新・通知
        if (accumulatedTime > 0.1f) { // 1 = 1秒
            // 平均加速度を計算
            float avgAx = accumulatedAcceleration[0] / sampleCount;
            float avgAy = accumulatedAcceleration[1] / sampleCount;
            float avgAz = accumulatedAcceleration[2] / sampleCount;

            float[] avgAcceleration = new float[3];
            avgAcceleration[0] = avgAx;
            avgAcceleration[1] = avgAy;
            avgAcceleration[2] = avgAz;

            // 速度更新 v(t) = v0 + a*t
            velocity[0] += avgAcceleration[0] * accumulatedTime;
            velocity[1] += avgAcceleration[1] * accumulatedTime;
            velocity[2] += avgAcceleration[2] * accumulatedTime;

            float speed = (float) Math.sqrt(velocity[0] * velocity[0] +
                    velocity[1] * velocity[1] +
                    velocity[2] * velocity[2]);

            // An estimate of 5 or more clears all state without notifying the callback.
            if (Math.abs(speed) >= 5) {
                resetInitialVelocity();
                return;
            } else {
                // UIに通知
                OnGyroSensorCallback callback = mSensorCallback;
                if (callback != null) {
                    callback.sensorOverSpeedWarning(Math.abs(speed));
                }
                // カウントと累積値をリセット
                accumulatedAcceleration[0] = 0f;
                accumulatedAcceleration[1] = 0f;
                accumulatedAcceleration[2] = 0f;
                accumulatedTime = 0f;
                sampleCount = 0;
            }
        }
        // 現在のタイムスタンプを保存
        lastTimestamp = event.timestamp;
    }

    /**
     * Keeps mActivity, so register can subscribe again without init.
     */
    public void releaseSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
        }
        mSensorCallback = null;
    }

    /**
     * Also drops the activity, so init must run again before register.
     */
    public void destroy() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        mSensorCallback = null;
        mSensorManager = null;
        mActivity = null;
    }

    /**
     * Does nothing unless direction detection is on and a callback exists. Otherwise it turns
     * detection off and sends (0, 0) to clear any tilt warning.
     */
    public void stopDetectDirection() {
        if (mSensorCallback == null || !isDetectDirection) {
            return;
        }

        isDetectDirection = false;
        mSensorCallback.sensorAngleSteepWarning(0, 0);
    }

    /**
     * Turns on notify forwarding in onSensorChanged; this class never sets it back to false.
     */
    public void readyForSensorChanged() {
        sdkInitCompleted = true;
    }
}
