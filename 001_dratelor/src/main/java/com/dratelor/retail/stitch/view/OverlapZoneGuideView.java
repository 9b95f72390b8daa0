/*
 * Draws a filled four-cornered shape over the image, mapping corner points from a source frame
 * onto a portrait screen-sized space. init records the screen's short and long sides. setRate
 * turns a frame size into the two scale factors. updateRect stores the corners and fill color and
 * asks for a redraw. onDraw scales each point and fills the closed path, and draws nothing extra
 * while no corners are set.
 */
package com.dratelor.retail.stitch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class OverlapZoneGuideView extends AppCompatImageView {
    /**
     * Four x,y corner pairs in drawing order, indices 0 to 7; the array is kept as passed, so
     * later changes by the caller show on the next draw.
     */
    float[] outputDataRect = null;
    Paint mPaint;
    /**
     * Both stay zero until setRate runs, which collapses every corner onto the origin.
     */
    float xRate = 0, yRate = 0;
    private float mAndroidPreviewImageWidth;
    private float mAndroidPreviewImageHeight;

    public OverlapZoneGuideView(Context context) {
        this(context, null);
    }

    public OverlapZoneGuideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlapZoneGuideView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Reused and reset on each draw instead of being allocated inside onDraw.
     */
    Path coverPath = new Path();

    public void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(15);
        mPaint.setAntiAlias(true);
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        // The preview is portrait: its width is the shorter side of the screen, its height the longer
        mAndroidPreviewImageWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        mAndroidPreviewImageHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public void updateRect(float[] rect, int color) {
        outputDataRect = rect;
        mPaint.setColor(color);
        invalidate();
    }

    public void setRate(float w,float h)
    {
        // Example: a 1080x2340 screen and a 720x1280 frame give xRate 1.5 and yRate 1.828125; a
        // zero w or h yields an infinite rate through float division.
        xRate = mAndroidPreviewImageWidth / w;
        yRate = mAndroidPreviewImageHeight / h;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (outputDataRect != null) {
            coverPath.reset();
            coverPath.moveTo(outputDataRect[0] * xRate, outputDataRect[1] * yRate);
            coverPath.lineTo(outputDataRect[2] * xRate, outputDataRect[3] * yRate);
            coverPath.lineTo(outputDataRect[4] * xRate, outputDataRect[5] * yRate);
            coverPath.lineTo(outputDataRect[6] * xRate, outputDataRect[7] * yRate);
            coverPath.close();
            canvas.drawPath(coverPath, mPaint);
        }
    }
}
