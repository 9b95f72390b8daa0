package com.dratelor.stubs;

import android.graphics.Bitmap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native library "IMStitchGSDKLibJNI" (IMStitchGSDKLib, classic mode) under
 * Robolectric. Each call gets the latest NV21 frame, turns it upright by the given orientation and
 * places it relative to the last shot (PanTracker). isUnitImage: 3 starts over, 0 only reports, 1
 * keeps the frame as a shot and returns the panorama so far, 2 drops the last shot and returns the
 * panorama without it, 4 ends. Every call reports the last shot's area within the frame (the hint
 * quad, in bufferWidth x bufferHeight pixels), the share of the frame it covers in percent, and
 * status 1 (shutter off) while a shot exists and the frame is lost or has hardly moved from it.
 * Returns 0, ERROR_NO_MATCH when a shot can't be placed against the previous one, or ERROR_BAD_FRAME
 * when the buffer is not NV21 of the given size.
 */
// Kept out of the instrumentation of com.dratelor, which would drop the @ClassName annotations.
@DoNotInstrument
@Implements(className = "com.dratelor.retail.zhiwei.IMStitchGSDKLib.IMStitchGSDKLib", isInAndroidSdk = false)
public class ShadowIMStitchGSDKLib {
    private static final String DATA = "com.dratelor.retail.zhiwei.IMStitchGSDKLib.InOutPutData$";
    private static final int IMAGE_TAKE = 1;
    private static final int IMAGE_ROLLBACK = 2;
    private static final int IMAGE_INIT = 3;
    private static final int IMAGE_FINISH = 4;
    private static final int BUFFER_FORMAT_NV21 = 2;
    public static final int ERROR_NO_MATCH = 1;
    public static final int ERROR_BAD_FRAME = 2;
    /** Above this overlap the phone has hardly moved since the last shot. */
    private static final float MAX_OVERLAP = 0.9f;

    private PanTracker tracker;

    @Implementation
    protected int nativeRunInterface(@ClassName(DATA + "InputData") Object input, @ClassName(DATA + "OutputData") Object output) {
        int type = (int) PanTracker.get(input, "isUnitImage");
        int frameIndex = (int) PanTracker.get(input, "curIndexFrame");
        PanTracker.set(output, "isUnitImage", type);
        PanTracker.set(output, "currentImageFrameIndex", frameIndex);
        if (type == IMAGE_FINISH) return 0;

        int width = (int) PanTracker.get(input, "bufferWidth");
        int height = (int) PanTracker.get(input, "bufferHeight");
        int orientation = (int) PanTracker.get(input, "orientation");
        byte[] buffer = (byte[]) PanTracker.get(input, "imgbuffer");
        // The buffer is the camera frame before the turn to bufferWidth x bufferHeight.
        boolean turned = orientation % 180 != 0;
        int srcWidth = turned ? height : width, srcHeight = turned ? width : height;
        if (type == IMAGE_INIT || tracker == null || tracker.srcWidth != srcWidth || tracker.srcHeight != srcHeight
                || tracker.rotation != (orientation % 360 + 360) % 360) {
            tracker = new PanTracker(srcWidth, srcHeight, orientation);
        }
        if ((int) PanTracker.get(input, "bufferFormat") != BUFFER_FORMAT_NV21 || width <= 0 || height <= 0 || !tracker.fits(buffer)) {
            return ERROR_BAD_FRAME;
        }

        tracker.track(buffer);
        PanTracker.Keyframe last = tracker.lastKeyframe();
        // Full-size pixels of the upright frames: the new shot relative to the one before it after
        // a take, else the frame relative to the last shot.
        float[] homography = last == null || !tracker.tracked
                ? PanTracker.translation(0, 0) : PanTracker.translation(tracker.x - last.x, tracker.y - last.y);
        int result = 0;
        if (type == IMAGE_TAKE) {
            if (!tracker.tracked || (last != null && tracker.overlap() < PanTracker.MIN_SHARED)) {
                result = ERROR_NO_MATCH;
            } else {
                tracker.addKeyframe().frameIndex = frameIndex;
                putPanorama(output);
            }
        } else if (type == IMAGE_ROLLBACK && last != null) {
            tracker.removeLastKeyframe();
            putPanorama(output);
        }
        PanTracker.set(output, "currentHomography", homography);
        putHints(output);
        return result;
    }

    private void putPanorama(Object output) {
        if (tracker.keyframes.isEmpty()) return;
        Bitmap pano = tracker.panorama(1f / tracker.tileStep);
        PanTracker.set(output, "currentPanoramaImage", PanTracker.rgb(pano));
        PanTracker.set(output, "currentPanormaImageWidth", pano.getWidth());
        PanTracker.set(output, "currentPanormaImageHeight", pano.getHeight());
        pano.recycle();
    }

    private void putHints(Object output) {
        PanTracker.Keyframe last = tracker.lastKeyframe();
        PanTracker.Keyframe central = tracker.centralKeyframe();
        float[] zone = tracker.keyframeInFrame();
        float overlap = tracker.overlap();
        PanTracker.set(output, "currentBestPovFrameIndex", central == null ? -1 : central.frameIndex);
        PanTracker.set(output, "currentHintStatus", last != null && (!tracker.tracked || overlap > MAX_OVERLAP) ? 1 : 0);
        PanTracker.set(output, "currentHintOverlap", Math.round(100 * overlap));
        PanTracker.set(output, "isValidHintLines", zone == null ? 0 : 1);
        PanTracker.set(output, "currentHintLinesWidth", tracker.width);
        PanTracker.set(output, "currentHintLinesHeight", tracker.height);
        if (zone == null) zone = new float[4];
        int[] corners = {(int) zone[0], (int) zone[1], (int) zone[2], (int) zone[1], (int) zone[2], (int) zone[3], (int) zone[0], (int) zone[3]};
        String[] names = {"currentHintP1x", "currentHintP1y", "currentHintP2x", "currentHintP2y",
                "currentHintP3x", "currentHintP3y", "currentHintP4x", "currentHintP4y"};
        for (int i = 0; i < names.length; i++) PanTracker.set(output, names[i], corners[i]);
    }
}
