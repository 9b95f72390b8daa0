package com.dratelor.cvml;

import android.graphics.Bitmap;

public class ImageQualityEvaluator {

    /**
    * Initialize evaluator.
    * @param yoloModel path of the yolo model file
    * @param yoloConfig path of the yolo config file
    * @param unetModel path of the unet model file
    */
   public native boolean init(String yoloModel, String yoloConfig, String unetModel);

    /**
     * Evaluate image quality
     * @param image input Bitmap
     * @return Evaluation result
     */
    public native float []evaluate(Bitmap image, float allowedLargeAngle, float minSkuSizeRatio);

    public native void startStitching(Bitmap image);
    public native float []stitch(Bitmap image);

    /**
     * Quality codes that MainActivity reads from the first element of the evaluate result.
     */
    public static final int IMAGE_QUALITY_UNKNOWN = -1;
    public static final int IMAGE_QUALITY_OK = 0;
    public static final int IMAGE_QUALITY_LOW_RATIO = 1;
    public static final int IMAGE_QUALITY_LARGE_ANGLE = 2;

    static {
        // The native methods above throw UnsatisfiedLinkError unless this library is loaded, so it
        // is loaded when the class initializes.
        System.loadLibrary("ImageQualityEvaluatorJni");
    }

    /**
     * Any value other than the four codes above yields "Unknown Error", not "Unknown".
     */
    public String getStringOfQuality(int quality) {
        if (quality == IMAGE_QUALITY_UNKNOWN) {
            return "Unknown";
        } else if (quality == IMAGE_QUALITY_OK) {
            return "OK";
        } else if (quality ==  IMAGE_QUALITY_LOW_RATIO) {
            return "Low Foreground Ratio";
        } else if (quality ==  IMAGE_QUALITY_LARGE_ANGLE) {
            return "Large Angle";
        }
        return "Unknown Error";
    }
}
