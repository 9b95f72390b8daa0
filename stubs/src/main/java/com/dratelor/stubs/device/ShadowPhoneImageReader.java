/*
 * Maps each reader's surface to its shadow, so a caller in this package can find the reader by
 * surface. deliver queues a frame under the reader's lock and returns the listener call for the
 * caller to post on handler(). Closing an acquired PhoneImage gives its slot back through
 * released().
 */
package com.dratelor.stubs.device;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for the ImageReader a camera stream fills: while its surface is a target of the
 * capture session's repeating request, each phone frame queues a YUV_420_888 Image of what the
 * phone sees (the reader's size, sensor orientation, a padded row stride and interleaved chroma
 * as on a phone) and posts onImageAvailable to the listener's handler. At most maxImages can be
 * acquired at once; queued frames beyond that are dropped, oldest first.
 */
@Implements(ImageReader.class)
public class ShadowPhoneImageReader {

    private static final Map<Surface, ShadowPhoneImageReader> readers = new WeakHashMap<>();

    @RealObject
    private ImageReader reader;
    private Surface surface;
    private final ArrayDeque<PhoneImage> queued = new ArrayDeque<>();
    private int acquired;
    private boolean closed;
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;

    static ShadowPhoneImageReader of(Surface surface) {
        synchronized (readers) {
            return readers.get(surface);
        }
    }

    @Implementation
    protected Surface getSurface() {
        synchronized (readers) {
            if (surface == null) {
                surface = new Surface();
                readers.put(surface, this);
            }
            return surface;
        }
    }

    @Implementation
    protected synchronized void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        if (listener != null) {
            Looper looper = handler != null ? handler.getLooper() : Looper.myLooper();
            if (looper == null) {
                throw new IllegalArgumentException("handler is null but the current thread is not a looper");
            }
            this.handler = new Handler(looper);
        } else {
            this.handler = null;
        }
        this.listener = listener;
    }

    @Implementation
    protected synchronized Image acquireLatestImage() {
        PhoneImage image = next();
        while (image != null && !queued.isEmpty()) {
            image.close();
            image = next();
        }
        return image;
    }

    @Implementation
    protected synchronized Image acquireNextImage() {
        return next();
    }

    private PhoneImage next() {
        if (closed) {
            throw new IllegalStateException("ImageReader is closed");
        }
        if (queued.isEmpty()) {
            return null;
        }
        if (acquired >= reader.getMaxImages()) {
            throw new IllegalStateException(String.format(
                    "maxImages (%d) has already been acquired, call #close before acquiring more.", reader.getMaxImages()));
        }
        acquired++;
        return queued.removeFirst();
    }

    @Implementation
    protected synchronized void close() {
        closed = true;
        queued.clear();
        listener = null;
        handler = null;
    }

    synchronized Handler handler() {
        return handler;
    }

    Size size() {
        return new Size(reader.getWidth(), reader.getHeight());
    }

    /** Queues a frame; returns the listener call to run on handler(), or null if none. */
    Runnable deliver(Phone phone) {
        int width = reader.getWidth();
        int height = reader.getHeight();
        // Readers of any other format, such as JPEG, get no frames here, while a camera stream on
        // a phone fills them too.
        if (reader.getImageFormat() != ImageFormat.YUV_420_888) {
            return null;
        }
        int rowStride = (width + 63) / 64 * 64;
        PhoneImage image = new PhoneImage(width, height, rowStride, phone.yuv(width, height, rowStride, false));
        synchronized (this) {
            if (closed) {
                return null;
            }
            queued.addLast(image);
            while (queued.size() + acquired > reader.getMaxImages() && !queued.isEmpty()) {
                queued.removeFirst();
            }
            ImageReader.OnImageAvailableListener target = listener;
            if (target == null) {
                return null;
            }
            return () -> target.onImageAvailable(reader);
        }
    }

    private synchronized void released() {
        acquired--;
    }

    /** A YUV_420_888 frame: a Y plane, then chroma rows holding U and V interleaved. */
    class PhoneImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp = SystemClock.elapsedRealtimeNanos();
        private final Plane[] planes;

        PhoneImage(int width, int height, int rowStride, byte[] data) {
            this.width = width;
            this.height = height;
            int chroma = rowStride * height;
            int chromaLength = rowStride * (height / 2 - 1) + width - 1;
            planes = new Plane[]{
                    new PhonePlane(ByteBuffer.wrap(data, 0, rowStride * (height - 1) + width).slice(), rowStride, 1),
                    new PhonePlane(ByteBuffer.wrap(data, chroma, chromaLength).slice(), rowStride, 2),
                    new PhonePlane(ByteBuffer.wrap(data, chroma + 1, chromaLength).slice(), rowStride, 2)};
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            throwISEIfImageIsInvalid();
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            throwISEIfImageIsInvalid();
            return width;
        }

        @Override
        public int getHeight() {
            throwISEIfImageIsInvalid();
            return height;
        }

        @Override
        public long getTimestamp() {
            throwISEIfImageIsInvalid();
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return planes.clone();
        }

        @Override
        public void close() {
            if (mIsImageValid) {
                mIsImageValid = false;
                released();
            }
        }
    }

    private static class PhonePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        PhonePlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
