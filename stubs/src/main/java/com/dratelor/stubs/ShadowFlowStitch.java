package com.dratelor.stubs;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Stand-in for the native libraries "MNN" and "FlowStitch" (com.dratelor.cvml.FlowStitch, flow mode)
 * under Robolectric. processFrame turns each NV21 frame upright by its orientation and places it
 * relative to the last keyframe (PanTracker); the first frame and every frame overlapping the last
 * keyframe by PanTracker.KEYFRAME_OVERLAP or less become keyframes, saved as a JPEG and a thumbnail
 * in tempDir and reported through onKeyframe. boxData is the last keyframe's area within the frame,
 * as fractions. stop composes the keyframes into a panorama JPEG and reports it through onResult,
 * or reports ERROR_RECORDING_NO_KEYFRAME through onError. Calls come from several threads, so every
 * method holds the instance's lock.
 */
// Kept out of the instrumentation of com.dratelor, which would drop the @ClassName annotations.
@DoNotInstrument
@Implements(className = "com.dratelor.cvml.FlowStitch", isInAndroidSdk = false)
public class ShadowFlowStitch {
    private static final String FLOW = "com.dratelor.cvml.FlowStitch$";
    private static final int BUFFER_FORMAT_NV21 = 0;
    private static final int WARN_FAILED_TO_MATCH = 102;
    private static final int FATAL_INVALID_DIRECTORY = 300;
    private static final int ERROR_IMAGE_WRONG_FORMAT = 401;
    private static final int ERROR_IMAGE_INVALID_SIZE = 403;
    private static final int ERROR_STITCH_STITCH_FAILED = 604;
    private static final int ERROR_RECORDING_NO_KEYFRAME = 1004;
    private static final int THUMB_SIZE = 320;

    private File tempDir;
    private Object onResult, onError, onKeyframe;
    private PanTracker tracker;
    private String session;
    private boolean stopped = true;

    @Implementation
    protected synchronized int init(AssetManager assetManager, String tempDir, float[] cameraIntrinsics, float[] angles,
                                    int bufferFormat,
                                    @ClassName(FLOW + "OnResultCallback") Object callback,
                                    @ClassName(FLOW + "OnErrorCallback") Object onErrorCallback,
                                    @ClassName(FLOW + "OnResetCallback") Object onResetCallback,
                                    @ClassName(FLOW + "OnKeyframeCallback") Object onKeyframeCallback) {
        File dir = new File(tempDir);
        if (!dir.isDirectory() && !dir.mkdirs()) return FATAL_INVALID_DIRECTORY;
        if (bufferFormat != BUFFER_FORMAT_NV21) return ERROR_IMAGE_WRONG_FORMAT;
        this.tempDir = dir;
        onResult = callback;
        onError = onErrorCallback;
        onKeyframe = onKeyframeCallback;
        return 0;
    }

    @Implementation
    protected synchronized void start(float minConfidence) {
        tracker = null;
        session = UUID.randomUUID().toString().substring(0, 8);
        stopped = false;
    }

    @Implementation
    protected synchronized Object processFrame(@ClassName(FLOW + "FrameDataInput") Object input) {
        if (tempDir == null || stopped) return null;
        int width = (int) PanTracker.get(input, "frameWidth");
        int height = (int) PanTracker.get(input, "frameHeight");
        int orientation = (int) PanTracker.get(input, "orientation");
        byte[] buffer = (byte[]) PanTracker.get(input, "frameBuffer");
        if ((int) PanTracker.get(input, "bufferFormat") != BUFFER_FORMAT_NV21) return error(ERROR_IMAGE_WRONG_FORMAT);
        if (tracker == null || tracker.srcWidth != width || tracker.srcHeight != height
                || tracker.rotation != (orientation % 360 + 360) % 360) {
            if (tracker != null && !tracker.keyframes.isEmpty() || width <= 0 || height <= 0) {
                return error(ERROR_IMAGE_INVALID_SIZE);
            }
            tracker = new PanTracker(width, height, orientation);
        }
        if (!tracker.fits(buffer)) return error(ERROR_IMAGE_INVALID_SIZE);

        Object output = newInstance("FrameDataOutput");
        boolean keyframe = false;
        if (!tracker.track(buffer)) {
            call(onError, WARN_FAILED_TO_MATCH);
        } else if (tracker.keyframes.isEmpty() || tracker.overlap() <= PanTracker.KEYFRAME_OVERLAP) {
            PanTracker.Keyframe k = tracker.addKeyframe();
            String name = String.format("keyframe_%s_%03d", session, tracker.keyframes.size());
            File local = new File(tempDir, name + ".jpg"), compressed = new File(tempDir, name + "_thumb.jpg");
            Bitmap picture = tracker.picture(1);
            float thumbScale = Math.min(1, THUMB_SIZE / (float) Math.max(picture.getWidth(), picture.getHeight()));
            Bitmap thumb = Bitmap.createScaledBitmap(picture, Math.round(picture.getWidth() * thumbScale),
                    Math.round(picture.getHeight() * thumbScale), true);
            keyframe = PanTracker.saveJpeg(picture, local, 95) && PanTracker.saveJpeg(thumb, compressed, 80);
            picture.recycle();
            thumb.recycle();
            if (keyframe) {
                k.path = local.getAbsolutePath();
                PanTracker.set(output, "localPath", k.path);
                PanTracker.set(output, "compressedPath", compressed.getAbsolutePath());
            } else {
                tracker.keyframes.remove(k);
                call(onError, ERROR_STITCH_STITCH_FAILED);
            }
        }
        PanTracker.set(output, "isKeyframe", keyframe);
        PanTracker.set(output, "quality", tracker.tracked ? Math.round(100 * tracker.score) : 0);
        float[] zone = tracker.keyframeInFrame();
        Object boxes = units(zone == null ? 0 : 1);
        if (zone != null) {
            Array.set(boxes, 0, unit(zone[0] / tracker.width, zone[1] / tracker.height,
                    (zone[2] - zone[0]) / tracker.width, (zone[3] - zone[1]) / tracker.height));
        }
        PanTracker.set(output, "boxData", boxes);
        if (keyframe) call(onKeyframe, output);
        return output;
    }

    @Implementation
    protected synchronized void stop() {
        if (stopped || tempDir == null) return;
        stopped = true;
        if (tracker == null || tracker.keyframes.isEmpty()) {
            call(onError, ERROR_RECORDING_NO_KEYFRAME);
            return;
        }
        float scale = 1f / tracker.tileStep;
        float[] b = tracker.bounds();
        Bitmap pano = tracker.panorama(scale);
        File file = new File(tempDir, "panorama_" + session + ".jpg");
        boolean ok = PanTracker.saveJpeg(pano, file, 90);
        int panoWidth = pano.getWidth(), panoHeight = pano.getHeight();
        pano.recycle();
        if (!ok) {
            call(onError, ERROR_STITCH_STITCH_FAILED);
            return;
        }
        int n = tracker.keyframes.size();
        Object boxes = units(n);
        float quality = 0;
        for (int i = 0; i < n; i++) {
            PanTracker.Keyframe k = tracker.keyframes.get(i);
            Array.set(boxes, i, unit((k.x - b[0]) * scale / panoWidth, (k.y - b[1]) * scale / panoHeight,
                    tracker.width * scale / panoWidth, tracker.height * scale / panoHeight));
            quality += k.score / n;
        }
        PanTracker.Keyframe first = tracker.keyframes.get(0);
        // Maps the first keyframe's full-size pixels into the panorama's.
        float[] homography = PanTracker.translation((first.x - b[0]) * scale, (first.y - b[1]) * scale);
        homography[0] = homography[4] = scale;
        Object output = newInstance("StitchOutput");
        PanTracker.set(output, "panoPath", file.getAbsolutePath());
        PanTracker.set(output, "boxData", boxes);
        PanTracker.set(output, "numImages", n);
        PanTracker.set(output, "homography", homography);
        PanTracker.set(output, "panoWidth", panoWidth);
        PanTracker.set(output, "panoHeight", panoHeight);
        PanTracker.set(output, "featureWidth", tracker.width / tracker.step);
        PanTracker.set(output, "featureHeight", tracker.height / tracker.step);
        PanTracker.set(output, "score", quality);
        call(onResult, output);
    }

    @Implementation
    protected synchronized void reset() {
        tracker = null;
        stopped = true;
    }

    @Implementation
    protected synchronized void release() {
        reset();
        tempDir = null;
        onResult = onError = onKeyframe = null;
    }

    @Implementation
    protected String version() {
        return "stand-in 1.0 (translation tracking)";
    }

    @Implementation
    protected String getErrorMessage(int errno) {
        switch (errno) {
            case WARN_FAILED_TO_MATCH:
                return "Lost track of the scene: move back to the last keyframe";
            case FATAL_INVALID_DIRECTORY:
                return "Cannot create the working directory";
            case ERROR_IMAGE_WRONG_FORMAT:
                return "Frames must be NV21";
            case ERROR_IMAGE_INVALID_SIZE:
                return "The frame does not match its size";
            case ERROR_STITCH_STITCH_FAILED:
                return "Cannot save the stitching output";
            case ERROR_RECORDING_NO_KEYFRAME:
                return "No keyframe was recorded";
            default:
                return errno == 0 ? null : "Stitcher error " + errno;
        }
    }

    private Object error(int code) {
        call(onError, code);
        return null;
    }

    private Object units(int n) {
        return Array.newInstance(type("Unit"), n);
    }

    private Object unit(float x, float y, float width, float height) {
        Object unit = newInstance("Unit");
        PanTracker.set(unit, "x", x);
        PanTracker.set(unit, "y", y);
        PanTracker.set(unit, "width", width);
        PanTracker.set(unit, "height", height);
        return unit;
    }

    private Object newInstance(String simpleName) {
        try {
            return type(simpleName).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Class<?> type(String simpleName) {
        try {
            return Class.forName(FLOW + simpleName, true, onResult.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the one method of a callback interface. */
    private static void call(Object callback, Object argument) {
        if (callback == null) return;
        for (Class<?> type : callback.getClass().getInterfaces()) {
            for (Method method : type.getMethods()) {
                if (method.getParameterCount() == 1) {
                    try {
                        method.invoke(callback, argument);
                    } catch (InvocationTargetException e) {
                        // What the callback throws reaches the caller, as it would through JNI.
                        if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                        if (e.getCause() instanceof Error) throw (Error) e.getCause();
                        throw new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    return;
                }
            }
        }
    }
}
