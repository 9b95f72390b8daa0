package com.dratelor.stubs.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the VideoView's surface on the phone, so that Android's own VideoView runs (in
 * place of Robolectric's recording VideoView): once laid out, its surface is created, and a fixed
 * size set on it relays the view out and changes the surface, as SurfaceView does; the video's
 * current frame ({@link ShadowPhoneMediaPlayer#frame()}) is drawn over the view, as the surface
 * shows it, so screenshots show the video.
 */
@Implements(VideoView.class)
public class ShadowPhoneVideoView extends ShadowSurfaceView {

    @RealObject
    private VideoView view;
    private boolean surfaceCreated;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public void setFixedSize(int width, int height) {
            view.requestLayout();
            if (surfaceCreated) {
                emitSurfaceChanged(PixelFormat.OPAQUE, width, height);
            }
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    // Named apart from ShadowView's onLayout and draw, which View's own calls reach.
    @Implementation(methodName = "onLayout")
    protected void layOut(boolean changed, int left, int top, int right, int bottom) {
        reflector(VideoViewReflector.class, view).onLayout(changed, left, top, right, bottom);
        if (!surfaceCreated && view.getWidth() > 0 && view.getHeight() > 0) {
            surfaceCreated = true;
            view.setWillNotDraw(false);
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
        }
    }

    @Implementation(methodName = "draw")
    protected void drawVideo(Canvas canvas) {
        reflector(VideoViewReflector.class, view).draw(canvas);
        MediaPlayer player = reflector(VideoViewReflector.class, view).getMediaPlayer();
        Bitmap frame = player == null ? null : ((ShadowPhoneMediaPlayer) Shadow.extract(player)).frame();
        if (frame != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, view.getWidth(), view.getHeight()), paint);
        }
    }

    @ForType(VideoView.class)
    interface VideoViewReflector {
        @Direct
        void onLayout(boolean changed, int left, int top, int right, int bottom);

        @Direct
        void draw(Canvas canvas);

        @Accessor("mMediaPlayer")
        MediaPlayer getMediaPlayer();
    }
}
