/*
 * Tracks, in a weak set, each view whose texture it made, so the two of() lookups can find the
 * view behind a camera's Surface or SurfaceTexture. showPreview renders the phone's view into a
 * bitmap at most 960 pixels a side, which draw then paints over the view through its transform.
 */
package com.dratelor.stubs.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stands in for the TextureView's hardware layer on the phone: once an installed phone's view is
 * attached and laid out, it gets a SurfaceTexture and its listener hears onSurfaceTextureAvailable
 * (as after a first hardware draw); a camera preview streamed to that texture is drawn in the view
 * (so screenshots show it) and reported through onSurfaceTextureUpdated.
 */
@Implements(TextureView.class)
public class ShadowPhoneTextureView extends ShadowTextureView {

    private static final Set<ShadowPhoneTextureView> views = Collections.newSetFromMap(new WeakHashMap<>());

    @RealObject
    private TextureView view;
    private Bitmap preview;

    /** The view whose texture backs surface (a Surface made from a SurfaceTexture), or null. */
    static ShadowPhoneTextureView of(Surface surface) {
        Object name = surface == null ? null : ReflectionHelpers.getField(surface, "mName");
        for (ShadowPhoneTextureView shadow : all()) {
            SurfaceTexture texture = shadow.view.getSurfaceTexture();
            // This works because Android's Surface(SurfaceTexture) constructor stores the
            // texture's toString() as mName; here that name is the only link between a Surface and
            // its texture.
            if (texture != null && texture.toString().equals(name)) {
                return shadow;
            }
        }
        return null;
    }

    static ShadowPhoneTextureView of(SurfaceTexture texture) {
        for (ShadowPhoneTextureView shadow : all()) {
            if (texture != null && shadow.view.getSurfaceTexture() == texture) {
                return shadow;
            }
        }
        return null;
    }

    private static List<ShadowPhoneTextureView> all() {
        synchronized (views) {
            return new ArrayList<>(views);
        }
    }

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        makeTextureSoon();
    }

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        reflector(TextureViewReflector.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
        makeTextureSoon();
    }

    private void makeTextureSoon() {
        if (Phone.installed() != null && view.getSurfaceTexture() == null) {
            view.post(this::makeTexture);
        }
    }

    private void makeTexture() {
        int width = view.getWidth();
        int height = view.getHeight();
        if (view.getSurfaceTexture() != null || !view.isAttachedToWindow() || width <= 0 || height <= 0) {
            return;
        }
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(width, height);
        // The texture goes straight into mSurface with no hardware layer behind it, so
        // getSurfaceTexture returns it even though Robolectric draws in software.
        reflector(TextureViewReflector.class, view).setSurface(texture);
        synchronized (views) {
            views.add(this);
        }
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(texture, width, height);
        }
    }

    /** Shows the phone's view as a camera stream of streamSize (sensor axes) would, stretched. */
    void showPreview(Phone phone, Size streamSize) {
        int width = view.getWidth();
        int height = view.getHeight();
        SurfaceTexture texture = view.getSurfaceTexture();
        if (texture == null || width <= 0 || height <= 0) {
            return;
        }
        if (streamSize == null) {
            streamSize = new Size(height, width);
        }
        // At most 960 pixels a side; draw() stretches it over the view.
        float scale = Math.min(1f, 960f / Math.max(width, height));
        int previewWidth = Math.round(width * scale);
        int previewHeight = Math.round(height * scale);
        if (preview == null || preview.getWidth() != previewWidth || preview.getHeight() != previewHeight) {
            preview = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        }
        int uprightWidth = Math.min(streamSize.getWidth(), streamSize.getHeight());
        int uprightHeight = Math.max(streamSize.getWidth(), streamSize.getHeight());
        Matrix stretch = new Matrix();
        stretch.setScale((float) previewWidth / uprightWidth, (float) previewHeight / uprightHeight);
        phone.drawView(new Canvas(preview), streamSize.getWidth(), streamSize.getHeight(), stretch);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureUpdated(texture);
        }
        view.invalidate();
    }

    @Implementation
    protected void draw(Canvas canvas) {
        reflector(TextureViewReflector.class, view).draw(canvas);
        if (preview != null && view.getSurfaceTexture() != null) {
            int save = canvas.save();
            canvas.concat(view.getTransform(null));
            canvas.drawBitmap(preview, null, new Rect(0, 0, view.getWidth(), view.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
            canvas.restoreToCount(save);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);

        @Direct
        void draw(Canvas canvas);

        @Accessor("mSurface")
        void setSurface(SurfaceTexture surface);
    }
}
