/*
 * Draws a guidance overlay over the image from the float array in pointData, which callers assign
 * directly and which each onDraw reads afresh. Index 0 is a status flag and 1 picks the colour, 3
 * is an arc fraction, 4–5 give the region size, 6 gives the marker size and 7–8 give its centre.
 * Two four-corner quads follow, then a current point and an optional target point. Hints go out
 * through SdkActionCallback.
 */
package com.dratelor.cvml;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.utils.LocalDisplay;

public class Map extends AppCompatImageView {

    public final Paint strokePaint = new Paint();
    public float[] pointData;
    public SdkActionCallback callback;
    public Paint fillPaint = new Paint();
    public final float dotRadius = LocalDisplay.dp2px(8);
    public boolean keepSnapshot = false;
    public float[] snapshotPoints = null;

    public final int okColor = Color.parseColor("#FF00d054");   // rgba(0,208,84,1)
    public final int errorColor = Color.parseColor("#FFE42C26"); //rgba(228,44,38,1)
    public final int defaultColor = Color.parseColor("#FF0E6EFF"); //rgba(14,110,255,1)

    public Map(Context context) {
        super(context);
        initPaints();
    }

    public Map(Context context, AttributeSet attr) {
        super(context, attr);
        initPaints();
    }

    public Map(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        initPaints();

    }

    public void setMode(int type) {
    }

    public void setSDKActionCallback(SdkActionCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets the view's height, e.g. to the preview's bottom edge so the overlay covers it.
     */
    public void setMapHeight(int height) {
        // getLayoutParams returns null until the view has layout params, usually after it is added
        // to a parent, so call this only after that.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height;
        setLayoutParams(params);
    }

    public final void initPaints() {
        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#FF48B2FF"));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        // This width still matters on a FILL paint because onDraw passes fillPaint to drawLine for
        // the guide line.
        fillPaint.setStrokeWidth(LocalDisplay.dp2px(3));

        strokePaint.setStrokeWidth(LocalDisplay.dp2px(3));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pointData == null)
            return;

        // Any first value other than 1 ends the draw after a type-1 hint. callback must already be
        // set here, since this path calls it without the null check used further down.
        if ((int) pointData[0] != 1) {
            callback.hintCallback(getContext().getString(R.string.missing_tips), 1);
            return;
        }

        int type = (int) pointData[1];
        float range = pointData[3];

        // fit the area of pointData[4] x pointData[5], enlarged by 1.5, into the canvas
        float scale = Math.min(canvas.getWidth() / (pointData[4] * 1.5f), canvas.getHeight() / (pointData[5] * 1.5f));
        // With a 1080x1920 canvas and a 400x600 region, scale = min(1080/600, 1920/900) = 1.8. The
        // offsets dx and dy place the point (pointData[7], pointData[8]) at the canvas centre.
        float dx = 0.5f * canvas.getWidth() - scale * pointData[7];
        float dy = 0.5f * canvas.getHeight() - scale * pointData[8];

        strokePaint.setStyle(Paint.Style.STROKE);

        float markerSize = scale * pointData[6];

        // scale*pointData[7] cancels against dx, so centerX is always half the canvas width, and
        // centerY likewise half its height.
        float centerX = scale * pointData[7] + dx;
        float centerY = scale * pointData[8] + dy;

        // From index 9: track quad at 9–16, preview quad at 17–24, current point at 25–26 and the
        // optional target at 27–28. The array therefore needs at least 27 values once index 0 is
        // 1.
        int ptrId = 9;

        float[] trackPoints = new float[16];

        int k = 0;
        for (; k < 4; ++k) {
            float px = scale * pointData[ptrId++] + dx;
            float py = scale * pointData[ptrId++] + dy;
            trackPoints[4 * k + 0] = px;
            trackPoints[4 * k + 1] = py;
            // Corner k starts segment k and ends segment k-1, with corner 0 ending segment 3. This
            // yields four x0,y0,x1,y1 segments that close the quad; for example, k=1 fills slots
            // 4–5 and 2–3.
            trackPoints[4 * ((k == 0 ? 4 : k) - 1) + 2] = px;
            trackPoints[4 * ((k == 0 ? 4 : k) - 1) + 3] = py;
        }

        float[] previewPoints = new float[16];


        for (k = 0; k < 4; ++k) {
            float px = scale * pointData[ptrId++] + dx;
            float py = scale * pointData[ptrId++] + dy;
            previewPoints[4 * k + 0] = px;
            previewPoints[4 * k + 1] = py;
            previewPoints[4 * ((k == 0 ? 4 : k) - 1) + 2] = px;
            previewPoints[4 * ((k == 0 ? 4 : k) - 1) + 3] = py;
        }

        // Captures the preview quad only once, on the first draw after keepSnapshot is set while
        // snapshotPoints is still null.
        if (keepSnapshot && snapshotPoints == null)
            snapshotPoints = previewPoints;

        strokePaint.setColor(okColor);
        float px = scale * pointData[ptrId++] + dx;
        float py = scale * pointData[ptrId++] + dy;

        // ptrId is 27 here, so the target point and guide line are drawn only when pointData holds
        // at least 29 values.
        if (ptrId + 1 < pointData.length) {
            float px1 = scale * pointData[ptrId++] + dx;
            float py1 = scale * pointData[ptrId++] + dy;
            canvas.drawLine(px, py, px1, py1, fillPaint);
            canvas.drawCircle(px1, py1, dotRadius, fillPaint);

            strokePaint.setColor(fillPaint.getColor());
            if (callback != null) {
                // Both branches send the same hint. Only a mostly vertical offset also replaces
                // the snapshot with the current preview quad.
                if (Math.abs(px1 - px) > Math.abs(py1 - py))
                    callback.hintCallback(getContext().getString(R.string.hint_move_dot), 0);
                else {
                    callback.hintCallback(getContext().getString(R.string.hint_move_dot), 0);
                    if (keepSnapshot)
                        snapshotPoints = previewPoints;
                }
            }
        }

        // -- display circles
        if (range > 0.0f) {
            float left = centerX - markerSize;
            float top = centerY - markerSize;
            float right = centerX + markerSize;
            float bottom = centerY + markerSize;
            strokePaint.setColor(okColor);
            // Sweeps clockwise from the 3 o'clock position by range*360 degrees; for example,
            // range 0.25 draws a quarter arc.
            canvas.drawArc(left, top, right, bottom, 0, range * 360, false, strokePaint);

        } else {
            if (type == 0)
                strokePaint.setColor(defaultColor);
            else
                strokePaint.setColor(errorColor);
            canvas.drawCircle(centerX, centerY, markerSize, strokePaint);
        }
    }

}
