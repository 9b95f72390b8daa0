/*
 * Bridges Java to a native stitching engine. Every working method is a native declaration, and the
 * nested data classes are plain public-field holders for the values that cross the boundary. init
 * receives the asset manager, a temp directory, camera intrinsics, angles, orientation and four
 * callback objects. processFrame takes one camera frame with its IMU readings as a FrameDataInput
 * and returns a FrameDataOutput. stopStitcher and releaseStitcher do not call native code on the
 * caller's thread; they queue it on one background thread, so a release queued after a stop runs
 * after it.
 */
package com.dratelor.cvml;

import android.content.res.AssetManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FlowStitch {

    public native int init(
            AssetManager assetManager,
            String tempDir,
            float[] cameraIntrinsics,
            float[] angles,
            int orientation,
            OnResultCallback callback,
            OnErrorCallback onErrorCallback,
            OnResetCallback onResetCallback,
            OnKeyframeCallback onKeyframeCallback
    );

    public native void enableWideAngle();

    public native void disableWideAngle();

    /**
     * Runs stopStitcher and releaseStitcher one after the other, in the order they are called.
     */
    private final ExecutorService stopper = Executors.newSingleThreadExecutor();

    /**
     * Returns immediately, so stop() may still be running when this returns.
     */
    public synchronized void stopStitcher() {
        // The method reference binds this, so the queued task calls the native stop on this same
        // object, but on the executor's thread.
        stopper.execute(this::stop);
    }

    /**
     * Runs release() after any stop() asked for before it, so the caller does not wait for the
     * release to finish.
     */
    public synchronized void releaseStitcher() {
        stopper.execute(this::release);
    }

    public native FrameDataOutput processFrame(FrameDataInput frameData);

    public native void start(float minConfidence);

    public native void stop();

    public native void reset();

    public native void release();

    public native String version();

    public native String getErrorMessage(int errno);

    public native float[] getUnitPrediction();

    public interface OnResultCallback {

        void onResult(StitchOutput output);

    }

    public interface OnErrorCallback {

        void onError(int errno);

    }

    public interface OnResetCallback {

        void onReset();

    }

    public interface OnKeyframeCallback {

        void onKeyframe(FrameDataOutput output);

    }

    public static class StitchHolder {
        /**
         * The JVM initializes this field the first time StitchHolder is used, which getInstance
         * does, so the instance is created lazily and its initializer runs once.
         */
        static FlowStitch instance = new FlowStitch();

        private StitchHolder() {
        }

    }

    public static FlowStitch getInstance() {
        return StitchHolder.instance;
    }


    public static class FrameDataInput {

        public int frameWidth;

        public int frameHeight;

        public byte[] frameBuffer;

        public int bufferFormat;

        public long frameTimestamp;

        public float[] rotationMatrix;

        public float[] intrinsicMatrix;

        public int orientation;

        public Accelerometer accelerometer;

        public Gyroscope gyroscope;

        /**
         * Kept apart from frameTimestamp, so the accelerometer and gyroscope readings can carry
         * their own time.
         */
        public long imuTimestamp;

    }

    public static class Accelerometer {

        public float x;

        public float y;

        public float z;

    }

    public static class Gyroscope {

        public float x;

        public float y;

        public float z;

    }

    public static class Unit {

        public float x;

        public float y;

        public float width;

        public float height;

    }

    public static class FrameDataOutput {

        public boolean isKeyframe;

        public int quality;

        public String localPath;

        public String compressedPath;

        public Unit[] boxData;

        int moveDirection;

    }

    public static class StitchOutput {

        public String panoPath;

        public Unit[] boxData;

        public int numImages;

        public float[] homography;

        public int panoWidth;

        public int panoHeight;

        public int featureWidth;

        public int featureHeight;

        public float score;

    }

}
