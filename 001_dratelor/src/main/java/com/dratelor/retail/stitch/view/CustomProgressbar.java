/*
 * Draws a ring gauge: a full circle, an arc over it whose sweep follows progress over max, and
 * optionally a label with a bold whole-number percentage above it. Colors, sizes, texts, start
 * angle and max come from XML attributes in the constructor. setProgress and setMax change the
 * state later, and onDraw reads all of it, reusing one Paint for every stroke and text.
 */
package com.dratelor.retail.stitch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.dratelor.retail.stitch.R;

public class CustomProgressbar extends View {

    private Paint paint;
    private int roundColor;
    private int progressColor;
    private int textColor;
    private float textSize;
    private float numSize;
    private float roundWidth;
    private float progressWidth;
    private int max;
    private int progress = 25;
    private boolean textShow;
    private int startAngle;
    private String text;

    public CustomProgressbar(Context context) {
        this(context, null);
    }

    public CustomProgressbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomProgressbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomProgress);
        roundColor = array.getColor(R.styleable.CustomProgress_trp_roundColor, Color.RED);
        // getDimension returns the default unchanged, so this 5 and the text defaults of 11 and 14
        // are pixels, not dp.
        roundWidth = array.getDimension(R.styleable.CustomProgress_trp_roundWidth, 5);
        progressColor = array.getColor(R.styleable.CustomProgress_trp_progressColor, Color.GREEN);
        // Falls back to the ring width, so it must be read after roundWidth.
        progressWidth = array.getDimension(R.styleable.CustomProgress_trp_progressWidth, roundWidth);
        text = array.getString(R.styleable.CustomProgress_trp_text);
        textColor = array.getColor(R.styleable.CustomProgress_trp_textColor, Color.GREEN);
        textSize = array.getDimension(R.styleable.CustomProgress_trp_textSize, 11);
        numSize = array.getDimension(R.styleable.CustomProgress_trp_numSize, 14);
        max = array.getInteger(R.styleable.CustomProgress_trp_max, 100);
        // Canvas angles start at three o'clock and grow clockwise, so the default of 90 starts the
        // arc at the bottom.
        startAngle = array.getInt(R.styleable.CustomProgress_trp_startAngle, 90);
        textShow = array.getBoolean(R.styleable.CustomProgress_trp_textShow, true);
        array.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = this.getWidth() / 2;
        int centerY = this.getWidth() / 2;
        // The stroke is centered on the path, so pulling the radius in by half the ring width
        // keeps the ring inside the view's width. A width of 200 and a ring of 10 give center 100
        // and radius 95, so the stroke reaches exactly 100 from the center.
        int radius = (int) (centerX - roundWidth / 2);

        // Draw circle
        paint.setStrokeWidth(roundWidth);
        paint.setColor(roundColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(centerX, centerY, radius, paint);

        // Draw progress
        paint.setStrokeWidth(progressWidth);
        paint.setColor(progressColor);

        RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // Sweep in whole degrees. Multiplying before dividing keeps small ratios from truncating
        // to 0. For example, 25 of 100 gives 25*360/100 = 90. A max of 0 draws no arc.
        int sweepAngle = max == 0 ? 0 : progress * 360 / max;
        canvas.drawArc(oval, startAngle, sweepAngle, false, paint);

        // Draw text
        paint.setStrokeWidth(1);
        paint.setColor(textColor);
        paint.setTextSize(textSize);

        // Truncates toward zero: progress 1 of max 3 gives 33.3, shown as 33.
        int percent = (int) ((float) progress / max * 100);

        // Without a non-empty label nothing is drawn here, not even the percentage, and textShow
        // false hides both.
        if (textShow && text != null && text.length() > 0 && percent >= 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.DEFAULT);
            float textWidth = paint.measureText(text);
            float textBaselineY;
            float gap = 5;
            // With a number shown, the number's baseline sits on centerY and the label goes below
            // it. A textSize of 11 plus the gap of 5 puts the label's baseline at centerY + 16.
            // Without a number, the label alone is lowered by half its size to sit near the
            // center.
            if (numSize > 0) {
                textBaselineY = centerY + textSize + gap;
            } else {
                textBaselineY = centerY + textSize / 2;
            }
            canvas.drawText(text, centerX - textWidth / 2, textBaselineY, paint);
            if (numSize > 0) {
                paint.setTextSize(numSize);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                float percentWidth = paint.measureText(percent + "%");
                canvas.drawText(percent + "%", centerX - percentWidth / 2, centerY, paint);
            }

        }

    }

    /**
     * Negative values throw. Zero is accepted, and onDraw then draws no arc.
     */
    public synchronized void setMax(int max) {
        if (max >= 0) {
            this.max = max;
        } else {
            throw new IllegalArgumentException("max not less than 0");
        }
    }

    public synchronized int getProgress() {
        return progress;
    }

    /**
     * Values above max are stored as max, so 150 with max 100 stores 100. Negative values throw.
     * postInvalidate queues a redraw and may be called off the UI thread.
     */
    public synchronized void setProgress(int progress) {
        if (progress >= 0) {
            if (progress > max) {
                progress = max;
            }
            this.progress = progress;
            postInvalidate();
        } else {
            throw new IllegalArgumentException("progress not less than 0");
        }
    }
}
