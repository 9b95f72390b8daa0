package com.dratelor.stubs.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for the phone's video recorder: while recording, each phone frame streamed to its
 * surface is written to the output file, as a Motion JPEG stream (one JPEG a frame, turned by the
 * orientation hint so it plays upright) at the video size. Like a phone's recorder, stop fails when
 * no frame was recorded.
 */
@Implements(MediaRecorder.class)
public class ShadowPhoneMediaRecorder extends ShadowMediaRecorder {

    private static final Map<Surface, ShadowPhoneMediaRecorder> recorders = new WeakHashMap<>();

    private int orientationHint;
    private OutputStream output;
    private int framesRecorded;
    private Bitmap frame;

    static ShadowPhoneMediaRecorder of(Surface surface) {
        synchronized (recorders) {
            return recorders.get(surface);
        }
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        orientationHint = degrees;
    }

    @Implementation
    @Override
    protected Surface getSurface() {
        Surface surface = super.getSurface();
        synchronized (recorders) {
            recorders.put(surface, this);
        }
        return surface;
    }

    @Implementation
    @Override
    protected synchronized void start() {
        super.start();
        framesRecorded = 0;
        try {
            output = new FileOutputStream(getOutputPath());
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + getOutputPath(), e);
        }
    }

    @Implementation
    @Override
    protected synchronized void stop() {
        super.stop();
        closeOutput();
        if (framesRecorded == 0) {
            throw new RuntimeException("stop failed.");
        }
    }

    @Implementation
    @Override
    protected synchronized void reset() {
        super.reset();
        closeOutput();
    }

    @Implementation
    @Override
    protected synchronized void release() {
        super.release();
        closeOutput();
    }

    private void closeOutput() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
            output = null;
        }
    }

    synchronized void deliver(Phone phone) {
        if (getState() != STATE_RECORDING || output == null) {
            return;
        }
        int width = getVideoWidth();
        int height = getVideoHeight();
        boolean turned = orientationHint % 180 != 0;
        int frameWidth = turned ? Math.min(width, height) : Math.max(width, height);
        int frameHeight = turned ? Math.max(width, height) : Math.min(width, height);
        if (frame == null || frame.getWidth() != frameWidth || frame.getHeight() != frameHeight) {
            frame = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        }
        Matrix post = null;
        if (!turned) {
            // Upright view lying on its side, as the sensor records without a hint.
            post = new Matrix();
            post.postRotate(-Phone.SENSOR_ORIENTATION);
            post.postTranslate(0, frameHeight);
        }
        phone.drawView(new Canvas(frame), width, height, post);
        frame.compress(Bitmap.CompressFormat.JPEG, 80, output);
        framesRecorded++;
    }
}
