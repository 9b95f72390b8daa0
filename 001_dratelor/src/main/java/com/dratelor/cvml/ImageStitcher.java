/*
 * Declares only native methods, so all of the work is done in native code reached through JNI.
 * Several return an int code, and errorMessage turns such a code into a String.
 */
package com.dratelor.cvml;

import android.graphics.Bitmap;

public class ImageStitcher {


    public native int init(String modelPath, String software, String hardware, boolean enableUploadVideo, boolean enableWebP, int maxRecordingSecs, int planId, int stitchingMode, int compressQuality);

    public native int start(String sku, boolean wideAngle);

    public native void stop();

    public native void free();

    /**
     * Takes the frame as a raw NV21 byte array, while stitch and deleteLastImage work on Bitmaps.
     */
    public native int track(byte[] nv21Bitmap);

    public native int stitch(Bitmap bitmap, Bitmap frame);

    public native int deleteLastImage(Bitmap bitmap, Bitmap frame);

    public native int updateSensor(float[] sensor);

    public native void endRow();

    public native float[] getTrackingStatus();

    public native String errorMessage(int errorCode);

    public native String getLastImagePath();


}
