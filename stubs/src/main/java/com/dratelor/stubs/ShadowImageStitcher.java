package com.dratelor.stubs;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native library "ImageStitcherJni" (com.dratelor.cvml.ImageStitcher, video mode)
 * under Robolectric. Frames are the camera's NV21 of the size given to init, shown upright by a
 * quarter turn clockwise (back camera, phone held upright). track places each frame relative to the
 * last keyframe (PanTracker); a keyframe is due on the first frame and whenever the frame overlaps
 * the last keyframe by PanTracker.KEYFRAME_OVERLAP or less. stitch keeps the frame as a keyframe,
 * saves it as a JPEG in the start directory and draws the panorama into the given bitmap (fitted,
 * centred) and the keyframe into the ROI bitmap; stop writes info.json and preview.jpg there.
 * Calls come from the worker and the main thread, so the methods that touch the state hold the lock.
 * Codes are those of ErrorMessage: 0 ok, 102 no match (tracking lost), 201, 203, 300-303, 310.
 */
// Kept out of the instrumentation of com.dratelor (robolectric.properties) so the stand-ins stay plain code.
@DoNotInstrument
@Implements(className = "com.dratelor.cvml.ImageStitcher", isInAndroidSdk = false)
public class ShadowImageStitcher {
    private static final int WARN_FAILED_TO_MATCH = 102;
    private static final int TASK_FAILED_TO_STITCH = 201;
    private static final int TASK_CANNOT_DELETE_FIRST_IMAGE = 203;
    private static final int FATAL_INVALID_DIRECTORY = 300;
    private static final int FATAL_FAIL_TO_SAVE_IMAGE = 301;
    private static final int FATAL_INVALID_PANORAMA_SIZE = 302;
    private static final int FATAL_INVALID_PREVIEW_SIZE = 303;
    private static final int FATAL_START_TASK_BEFORE_INITIALIZE_SDK = 310;
    private static final int ROTATION = 90;

    private boolean initialized;
    private int frameWidth, frameHeight;
    private File dir;
    private PanTracker tracker;
    private boolean keyframeDue;
    private int saved;
    private Bitmap lastPano, lastRoi;

    /**
     * The callers pass the panorama bitmap's width and height, then the camera preview's height and
     * width (the NV21 frames are previewWidth x previewHeight).
     */
    @Implementation
    protected synchronized int init(String modelPath, String software, String hardware, boolean run3D, boolean withGravity,
                       int panoWidth, int panoHeight, int previewHeight, int previewWidth) {
        free();
        if (panoWidth <= 0 || panoHeight <= 0) return FATAL_INVALID_PANORAMA_SIZE;
        if (previewWidth <= 0 || previewHeight <= 0) return FATAL_INVALID_PREVIEW_SIZE;
        frameWidth = previewWidth;
        frameHeight = previewHeight;
        initialized = true;
        return 0;
    }

    @Implementation
    protected synchronized int start(String directory, boolean wideAngle) {
        if (!initialized) return FATAL_START_TASK_BEFORE_INITIALIZE_SDK;
        File d = new File(directory);
        if (!d.isDirectory() && !d.mkdirs()) return FATAL_INVALID_DIRECTORY;
        dir = d;
        tracker = new PanTracker(frameWidth, frameHeight, ROTATION);
        keyframeDue = false;
        lastPano = lastRoi = null;
        return 0;
    }

    @Implementation
    protected synchronized int track(byte[] nv21) {
        if (tracker == null) return FATAL_START_TASK_BEFORE_INITIALIZE_SDK;
        if (!tracker.fits(nv21)) return FATAL_INVALID_PREVIEW_SIZE;
        keyframeDue = tracker.track(nv21) && (tracker.keyframes.isEmpty() || tracker.overlap() <= PanTracker.KEYFRAME_OVERLAP);
        return tracker.tracked ? 0 : WARN_FAILED_TO_MATCH;
    }

    /**
     * [0] 1 while tracked, [1] 0, [2] 1 when a keyframe is due, [3] progress towards the next
     * keyframe (0..1), [4, 5] frame size, [6] radius around the target, [7, 8] target centre for the
     * next keyframe, [9-16] the frame's corners, [17-24] the last keyframe's corners, [25, 26] the
     * last keyframe's centre, [27, 28] the frame's centre; all in full-size upright frame pixels.
     */
    @Implementation
    protected synchronized float[] getTrackingStatus() {
        float[] s = new float[29];
        if (tracker == null || !tracker.tracked) return s;
        float w = tracker.width, h = tracker.height;
        PanTracker.Keyframe last = tracker.lastKeyframe();
        float kx = last == null ? tracker.x : last.x, ky = last == null ? tracker.y : last.y;
        s[0] = 1;
        s[2] = keyframeDue ? 1 : 0;
        s[4] = w;
        s[5] = h;
        s[6] = 0.1f * Math.min(w, h);
        // The pan goes the way the last two keyframes went, else the way the frame has moved.
        float dx = tracker.x - kx, dy = tracker.y - ky;
        if (tracker.keyframes.size() > 1) {
            PanTracker.Keyframe before = tracker.keyframes.get(tracker.keyframes.size() - 2);
            dx = kx - before.x;
            dy = ky - before.y;
        }
        boolean across = Math.abs(dx) >= Math.abs(dy);
        float stepSize = (1 - PanTracker.KEYFRAME_OVERLAP) * (across ? w : h);
        float sign = (across ? dx : dy) < 0 ? -1 : 1;
        s[3] = last == null ? 0 : Math.min(1, (1 - tracker.overlap()) / (1 - PanTracker.KEYFRAME_OVERLAP));
        s[7] = kx + w / 2 + (last != null && across ? sign * stepSize : 0);
        s[8] = ky + h / 2 + (last != null && !across ? sign * stepSize : 0);
        corners(s, 9, tracker.x, tracker.y, w, h);
        corners(s, 17, kx, ky, w, h);
        s[25] = kx + w / 2;
        s[26] = ky + h / 2;
        s[27] = tracker.x + w / 2;
        s[28] = tracker.y + h / 2;
        return s;
    }

    @Implementation
    protected synchronized int stitch(Bitmap pano, Bitmap roi) {
        if (tracker == null || !tracker.tracked) return TASK_FAILED_TO_STITCH;
        PanTracker.Keyframe k = tracker.addKeyframe();
        File file = new File(dir, String.format("img_%03d.jpg", ++saved));
        Bitmap picture = tracker.picture(1);
        boolean ok = PanTracker.saveJpeg(picture, file, 95);
        picture.recycle();
        if (!ok) {
            tracker.keyframes.remove(k);
            return FATAL_FAIL_TO_SAVE_IMAGE;
        }
        k.path = file.getAbsolutePath();
        keyframeDue = false;
        lastPano = pano;
        lastRoi = roi;
        draw();
        return 0;
    }

    @Implementation
    protected synchronized int deleteLastImage(Bitmap pano, Bitmap roi) {
        if (tracker == null || tracker.keyframes.size() < 2) return TASK_CANNOT_DELETE_FIRST_IMAGE;
        tracker.removeLastKeyframe();
        lastPano = pano;
        lastRoi = roi;
        draw();
        return 0;
    }

    /** Ends the row: the current frame is kept as the first keyframe of the next one. */
    @Implementation
    protected synchronized void endRow() {
        if (lastPano != null) stitch(lastPano, lastRoi);
    }

    @Implementation
    protected int updateSensor(float[] sensor) {
        return 0;
    }

    @Implementation
    protected synchronized String getLastImagePath() {
        PanTracker.Keyframe k = tracker == null ? null : tracker.lastKeyframe();
        return k == null ? "" : k.path;
    }

    /** Writes info.json (the keyframes and where they sit in preview.jpg) and preview.jpg. */
    @Implementation
    protected synchronized void stop() {
        if (dir == null || tracker == null) return;
        JSONArray images = new JSONArray();
        float scale = 1f / tracker.tileStep;
        float[] b = tracker.bounds();
        try {
            for (PanTracker.Keyframe k : tracker.keyframes) {
                images.put(new JSONObject().put("path", k.path)
                        .put("x", Math.round((k.x - b[0]) * scale)).put("y", Math.round((k.y - b[1]) * scale))
                        .put("width", Math.round(tracker.width * scale)).put("height", Math.round(tracker.height * scale)));
            }
            if (!tracker.keyframes.isEmpty()) {
                Bitmap preview = tracker.panorama(scale);
                PanTracker.saveJpeg(preview, new File(dir, "preview.jpg"), 90);
                preview.recycle();
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, "info.json"))) {
                out.write(new JSONObject().put("images", images).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException ignored) {
            // A later stop writes them again.
        }
    }

    @Implementation
    protected synchronized void free() {
        initialized = false;
        tracker = null;
        dir = null;
        lastPano = lastRoi = null;
    }

    @Implementation
    protected String errorMessage(int errorCode) {
        switch (errorCode) {
            case 0:
                return null;
            case WARN_FAILED_TO_MATCH:
                return "Lost track of the scene: move back to the last picture";
            case TASK_FAILED_TO_STITCH:
                return "No tracked frame to stitch";
            case TASK_CANNOT_DELETE_FIRST_IMAGE:
                return "The first picture cannot be deleted";
            case FATAL_INVALID_DIRECTORY:
                return "Cannot create the output directory";
            case FATAL_FAIL_TO_SAVE_IMAGE:
                return "Cannot save the picture";
            case FATAL_INVALID_PANORAMA_SIZE:
                return "Invalid panorama size";
            case FATAL_INVALID_PREVIEW_SIZE:
                return "The frame does not match the preview size";
            case FATAL_START_TASK_BEFORE_INITIALIZE_SDK:
                return "Stitching started before initialisation";
            default:
                return "Stitcher error " + errorCode;
        }
    }

    private void draw() {
        if (lastPano != null) tracker.drawPanorama(lastPano);
        if (lastRoi != null) tracker.drawLastKeyframe(lastRoi);
    }

    private static void corners(float[] s, int at, float x, float y, float w, float h) {
        float[] c = {x, y, x + w, y, x + w, y + h, x, y + h};
        System.arraycopy(c, 0, s, at, c.length);
    }
}
