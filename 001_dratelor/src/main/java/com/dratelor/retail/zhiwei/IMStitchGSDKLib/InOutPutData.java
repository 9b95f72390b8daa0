/*
 * The data exchanged with IMStitchGSDKLib.nativeRunInterface: Java fills InputData, the native
 * side fills OutputData.
 */
package com.dratelor.retail.zhiwei.IMStitchGSDKLib;

import android.graphics.Color;

public class InOutPutData {
    private static final InOutPutData instance = new InOutPutData();

    /**
     * The last pair handed out, kept until clear() so their buffers can be dropped.
     */
    private InputData inputData;
    private OutputData outputData;

    public static InOutPutData getInstance() {
        return instance;
    }

    /**
     * A new object on every call, because the previous one may still be read on the main thread.
     */
    public synchronized InputData createInputData() {
        return inputData = new InputData();
    }

    public synchronized OutputData createOutputData() {
        return outputData = new OutputData();
    }

    public synchronized void clear() {
        if (inputData != null) inputData.imgbuffer = null;
        if (outputData != null) outputData.currentPanoramaImage = null;
        inputData = null;
        outputData = null;
    }

    public static class InputData {
        public int orientation;
        /**
         * 2 is NV21.
         */
        public int bufferFormat;
        public int bufferWidth;
        public int bufferHeight;
        public int curIndexFrame;
        /**
         * 0 preview, 1 take, 2 rollback, 3 init, 4 finish.
         */
        public int isUnitImage;
        public byte[] imgbuffer;
        public String curTime;
        public String logPath;
        public String curIndexUUID;
    }

    public static class OutputData {
        /**
         * The input's isUnitImage, echoed back.
         */
        public int isUnitImage;
        public int currentImageFrameIndex;
        public int currentBestPovFrameIndex;
        /**
         * 1 keeps the shutter off.
         */
        public int currentHintStatus;
        public int isValidHintLines;
        /**
         * Overlap with the last image taken; a take needs 40 once images exist.
         */
        public int currentHintOverlap;
        public float[] currentHomography;
        /**
         * Corners of the overlap zone, measured in currentHintLinesWidth x currentHintLinesHeight.
         */
        public int currentHintP1x, currentHintP1y, currentHintP2x, currentHintP2y;
        public int currentHintP3x, currentHintP3y, currentHintP4x, currentHintP4y;
        public int currentHintLinesWidth;
        public int currentHintLinesHeight;
        /**
         * The panorama so far as packed RGB888.
         */
        public byte[] currentPanoramaImage;
        public int currentPanormaImageWidth;
        public int currentPanormaImageHeight;

        /**
         * Fill colour of the overlap zone: translucent green when the overlap reaches the
         * threshold of StitchingCameraThread.mOverlapThreshold (40), translucent red below it.
         */
        public int getColor() {
            return currentHintOverlap >= 40 ? Color.argb(0x80, 0x00, 0xD0, 0x54) : Color.argb(0x80, 0xE4, 0x2C, 0x26);
        }
    }
}
