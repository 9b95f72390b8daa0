/*
 * Turns a horizontal seek bar into a vertical one. Measuring passes the specs swapped and swaps
 * the result back, and layout hands the superclass the rotated size. Drawing rotates the canvas so
 * the horizontal track runs from bottom to top. Touches map Y to progress with the top as the
 * maximum and then resend the size so the superclass places the thumb again.
 */
package com.dratelor.retail.stitch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.dratelor.retail.stitch.DratelorCamera;

public class VerticalSeekBar extends AppCompatSeekBar {
    private static final String TAG = VerticalSeekBar.class.getCanonicalName();
    private boolean mIsTouching;
    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only a view taller than wide is forwarded, and with swapped sizes, so the superclass
        // lays its track along the height; other sizes are ignored.
        if (w < h) {
            super.onSizeChanged(h, w, oldh, oldw);
        }
    }

    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public void onDraw(Canvas c) {
        c.save();
        // Rotating -90 degrees and then shifting by -height maps the superclass's left-to-right
        // axis onto the view's bottom-to-top.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        if (getThumb() != null) {
            int width = getThumb().getIntrinsicWidth();
            int height = getThumb().getIntrinsicHeight();
            int top = (getWidth() - getPaddingTop() - getPaddingBottom()) / 2 - height / 2;
            // Thumb centre is the progress fraction of the padded length; with progress 25 of 100,
            // a length of 400 and a 40px thumb, left = 100 - 20 = 80.
            int left = (int) ((float) getProgress() / getMax() * (getHeight() - getPaddingRight() - getPaddingLeft())) - width / 2;
            getThumb().setBounds(left, top, left + height, top + width);
        }
        super.onDraw(c);
        c.restore();
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mIsTouching = true;
                // y = 0 gives max and y = height gives 0; with max 100, height 400 and y 100,
                // progress is 100 - 25 = 75. Values outside the range are clamped by setProgress.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                DratelorCamera.logger.i(TAG, "Vertical Seek Bar progress: " + getProgress());
                // Resending the size makes the superclass recompute its thumb and track for the
                // rotated dimensions.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            case MotionEvent.ACTION_UP:
                mIsTouching = false;
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                DratelorCamera.logger.i(TAG, "Vertical Seek Bar progress: " + getProgress());
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            // A cancelled gesture keeps the last progress.
            case MotionEvent.ACTION_CANCEL:
                mIsTouching = false;
                break;
        }
        return true;
    }
}
