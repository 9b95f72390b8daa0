/*
 * Draws detection boxes over other content in one of three styles taken from the XML mode
 * attribute: SUPER_BOX fills one translucent rectangle enclosing all boxes, BOXES outlines each
 * box in green, and any other value, or no attributes at all, marks each box centre with a red dot
 * ringed in white. init builds only the paints the chosen style uses, and onDraw takes the branch
 * for the same mode. The two stay paired because mode is set only in init.
 */
package com.dratelor.retail.stitch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.common.DetectingStyle;

import java.util.ArrayList;
import java.util.List;

public class BoundingBoxesOverlayView extends View {
    private static final int DOT_RADIUS_DP = 15;
    private static final int STROKE_WIDTH_DP = 5;

    private static final String bgColorString = "#EA2626";
    private static final String shadowColorString = "#5658ff5c";

    private Paint strokePaint;
    private Paint fillPaint;
    private Paint paint;

    /**
     * Starts empty, so nothing is drawn before the first update.
     */
    private List<RectF> boundingBoxes = new ArrayList<>();

    private DetectingStyle mode;

    public BoundingBoxesOverlayView(Context context) {
        super(context);
        init(null);
    }

    public BoundingBoxesOverlayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // The TypedArray is recycled once the mode is read, as the framework requires.
            TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.BoundingBoxesOverlayView);
            int style = arr.getInt(R.styleable.BoundingBoxesOverlayView_mode, 0);
            mode = DetectingStyle.fromValue(style);
            arr.recycle();
        }
        if (mode != null && mode == DetectingStyle.SUPER_BOX) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor(shadowColorString));
        } else if (mode != null && mode == DetectingStyle.BOXES) {
            paint = new Paint();
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.0f);
        } else {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.parseColor(bgColorString));

            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStrokeWidth(STROKE_WIDTH_DP);
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy and schedules a redraw with
     * postInvalidate, which may be called off the UI thread; the list must not be null because
     * onDraw iterates it.
     */
    public void update(List<RectF> bboxes) {
        boundingBoxes = bboxes;
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF superBox = null;
        for (RectF box : boundingBoxes) {
            if (mode != null && mode == DetectingStyle.SUPER_BOX) {
                if (superBox == null) {
                    // superBox starts as a copy of the first RectF, so the caller's entries stay
                    // as they are. For example, (10,10,20,20) and (30,5,40,15) give (10,5,40,20).
                    superBox = new RectF(box);
                } else {
                    superBox.left = Math.min(superBox.left, box.left);
                    superBox.right = Math.max(superBox.right, box.right);
                    superBox.top = Math.min(superBox.top, box.top);
                    superBox.bottom = Math.max(superBox.bottom, box.bottom);
                }
            } else if (mode != null && mode == DetectingStyle.BOXES) {
                canvas.drawRect(box, paint);
            }
            else {
                // Dot style: for example, box (10,20,30,60) gives centre (20,40); the red fill is
                // drawn first and the white ring over it, both with radius DOT_RADIUS_DP.
                float centerX = (box.left + box.right) / 2f;
                float centerY = (box.top + box.bottom) / 2f;
                canvas.drawCircle(centerX, centerY, DOT_RADIUS_DP, fillPaint);
                canvas.drawCircle(centerX, centerY, DOT_RADIUS_DP, strokePaint);
            }
        }
        // The union is drawn once after the loop; with an empty list it stays null and nothing is
        // drawn.
        if (superBox != null) {
            canvas.drawRect(superBox, paint);
        }
    }
}
