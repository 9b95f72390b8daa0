/*
 * Keeps a static set of the cameras between startPreview and stopPreview or release, which
 * previewing() hands out as a copy; deliver sends one frame from phone.yuv at the current preview
 * size to the preview callback, and to the TextureView holding the texture given to
 * setPreviewTexture.
 */
package com.dratelor.stubs.device;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the phone's Camera1 back camera: Robolectric's camera, whose preview callback gets
 * what the phone sees, in NV21 of the preview size, while previewing, and whose preview shows in
 * the TextureView given to setPreviewTexture. Callbacks come on the main thread, where the app
 * opens the camera.
 */
@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {

    private static final Set<ShadowPhoneCamera> previewing = new LinkedHashSet<>();

    private SurfaceTexture previewTexture;
    private boolean parametersSet;

    static synchronized List<ShadowPhoneCamera> previewing() {
        return new ArrayList<>(previewing);
    }

    static synchronized void clear() {
        previewing.clear();
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture surfaceTexture) {
        previewTexture = surfaceTexture;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!parametersSet) {
            parameters.set("preview-size-values", "1920x1080,1440x1080,1280x960,1280x720,640x480");
            parameters.set("picture-size-values", "4000x3000,3840x2160,1920x1080");
            parameters.set("focus-mode-values", "auto,continuous-video,continuous-picture");
            parametersSet = true;
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        synchronized (ShadowPhoneCamera.class) {
            previewing.add(this);
        }
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        synchronized (ShadowPhoneCamera.class) {
            previewing.remove(this);
        }
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        synchronized (ShadowPhoneCamera.class) {
            previewing.remove(this);
        }
    }

    void deliver(Phone phone) {
        Camera.Size size = getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        invokePreviewCallback(phone.yuv(width, height, width, true));
        ShadowPhoneTextureView view = ShadowPhoneTextureView.of(previewTexture);
        if (view != null) {
            view.showPreview(phone, new Size(width, height));
        }
    }
}
