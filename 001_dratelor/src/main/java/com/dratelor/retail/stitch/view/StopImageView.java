/*
 * A slide-to-stop control: a rounded track with a round knob that the user drags to the right, and
 * releasing it near the end asks the SDK callback to finish taking pictures. setStatus picks the
 * track, knob and text colors by memory level through refreshPaint. setCount draws a number
 * centred on the knob. The touch listener only records the finger's x and snaps it back to 0 when
 * needed, and onDraw turns that value into a knob position clamped between a resting point and the
 * track's end, taking its sizes from the layout params on each draw.
 */
package com.dratelor.retail.stitch.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.dratelor.cvml.SdkActionCallback;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.utils.LocalDisplay;

public class StopImageView extends AppCompatImageView {
    /**
     * Memory levels accepted by setStatus; each selects its own pair of track and text colors.
     */
    public static final int MEMORY_SUFFICIENT = 0;
    public static final int MEMORY_LESS = 1;
    public static final int MEMORY_INSUFFICIENT = 2;
    /**
     * Last touch x in view pixels; 0 puts the knob at its resting position, because onDraw never
     * draws it left of that point.
     */
    private float moveToX = 0;
    int width = 0;
    /**
     * Default sizes used only until onDraw reads the layout params.
     */
    int height = LocalDisplay.dp2px(50f);
    int circleRadius = 10;
    Paint mPaint = null;
    Paint mtxtPaint = null;
    SdkActionCallback mSDKActionCallback = null;
    int count = 0;
    int status = MEMORY_SUFFICIENT;
    float distance;
    boolean showArrow = true;

    public StopImageView(@NonNull Context context) {
        super(context);
        init();
    }

    public StopImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StopImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A status outside the three constants matches no case, so both paints keep their previous
     * colors.
     */
    private void refreshPaint() {
        switch (status) {
            case MEMORY_SUFFICIENT:
                mPaint.setColor(Color.WHITE);
                mtxtPaint.setColor(Color.parseColor("#48b2ef"));
                break;
            case MEMORY_LESS:
                mPaint.setColor(Color.parseColor("#FFB433"));
                mtxtPaint.setColor(Color.WHITE);
                break;
            case MEMORY_INSUFFICIENT:
                mPaint.setColor(Color.parseColor("#e42c26"));
                mtxtPaint.setColor(Color.WHITE);
                break;
        }
    }

    private Bitmap arrowBitmap;
    private int arrowBitWidth;
    private int arrowBitHeight;
    private Rect arrowSrcRect;
    private RectF arrowDesRect;

    /**
     * Only the arrow's pixel size is read here; onDraw uses it for both the source rectangle and
     * the size of the destination.
     */
    private void initBitmap() {
        BitmapDrawable arrowButton = (BitmapDrawable) getResources().getDrawable(R.mipmap.ic_button_arrow);
        arrowBitmap = arrowButton.getBitmap();
        arrowBitWidth = arrowBitmap.getWidth();
        arrowBitHeight = arrowBitmap.getHeight();
    }

    public void setSDKActionCallback(SdkActionCallback callback) {
        mSDKActionCallback = callback;
    }

    public void setCount(int count) {
        this.count = count;
        Paint.FontMetrics fm = mtxtPaint.getFontMetrics();
        // Offset from a circle's centre down to the text baseline that centres the digits
        // vertically: with top -30 and bottom 8, it is 38/2 - 8 = 11, so the baseline falls 11px
        // below centre.
        distance = (fm.bottom - fm.top) / 2 - fm.bottom;
        invalidate();
    }

    public void setStatus(int status) {
        this.status = status;
        refreshPaint();
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void init() {
        initBitmap();
        // Half the screen width, used as the track end by the touch check until onDraw replaces it
        // from the layout params.
        width=LocalDisplay.getScreenWidth(getContext())/2;
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);//抗锯齿
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(LocalDisplay.dp2px(2f));

        mtxtPaint = new Paint();
        mtxtPaint.setColor(Color.BLUE);
        mtxtPaint.setAntiAlias(true);//抗锯齿
        mtxtPaint.setStyle(Paint.Style.FILL);
        mtxtPaint.setStrokeWidth(LocalDisplay.dp2px(15f));
        mtxtPaint.setTextSize(LocalDisplay.dp2px(25f));
        mtxtPaint.setTextAlign(Paint.Align.CENTER);

        // Releasing the knob near the right end finishes taking pictures; otherwise it snaps back
        this.setOnTouchListener((View v, MotionEvent event) -> {
            moveToX = event.getX();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The knob counts as at the end when the finger lifts within circleRadius plus 3dp
                // of the track's right edge; with width 500, radius 60 and 3dp = 9px, that means x
                // >= 431.
                if (moveToX >= width - circleRadius - LocalDisplay.dp2px(3f)) {
                    if (mSDKActionCallback != null) {
                        // A false return snaps the knob back, while true leaves it at the end;
                        // with no callback set, the knob also stays at the end.
                        if (!mSDKActionCallback.finishTakePicture()) {
                            moveToX = 0;
                        }
                    }
                } else {
                    moveToX = 0;
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A parent took the drag over; the knob snaps back.
                moveToX = 0;
            }
            invalidate();
            // Consuming every event keeps the MOVE and UP events of the drag arriving here.
            return true;
        });

    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ViewGroup.LayoutParams params = getLayoutParams();

        if (null != params) {
            // The layout params are used directly as pixel sizes: the track is inset 2dp on the
            // right and 7dp at the bottom, and starts 3dp in from the top-left.
            width = params.width - LocalDisplay.dp2px(2f);
            height = params.height - LocalDisplay.dp2px(7f);
            // The knob leaves 5dp above and below; a 150px track height with 10dp = 30px gives a
            // radius of 60.
            circleRadius = (height - LocalDisplay.dp2px(10f)) / 2;
        }

        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(
                new RectF(LocalDisplay.dp2px(3f), LocalDisplay.dp2px(3f), width, height),
                height, height, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        // Resting centre is half the view height minus 1.5dp. A touch beyond the right limit pins
        // the knob there, a touch between rest and the limit follows the finger, and anything left
        // of rest keeps it at rest.
        float cx = params.height / 2 - LocalDisplay.dp2px(1.5f);

        if (moveToX >= (width - params.height / 2) + LocalDisplay.dp2px(4.5f)) {
            cx = (width - params.height / 2) + LocalDisplay.dp2px(4.5f);
        } else if (moveToX > cx) {
            cx = moveToX;
        }
        float cy = params.height / 2 - LocalDisplay.dp2px(1.5f);

        canvas.drawCircle(cx, cy, circleRadius, mPaint);

        if (showArrow) {
            if (arrowSrcRect == null) {
                arrowSrcRect = new Rect(0, 0, arrowBitWidth, arrowBitHeight);
            }
            // The arrow is placed once, centred in the gap between the knob's first-drawn position
            // and the track end, and stays there when the knob moves.
            if (arrowDesRect == null) {
                float halfGap = (width - cx - circleRadius) / 2;
                arrowDesRect = new RectF(cx + circleRadius + halfGap - arrowBitWidth / 2, cy - arrowBitHeight / 2, cx + circleRadius + halfGap - arrowBitWidth / 2 + arrowBitWidth, cy + arrowBitHeight / 2);
            }
            canvas.drawBitmap(arrowBitmap, arrowSrcRect, arrowDesRect, mPaint);
        }
        // A count of 0 hides the number.
        if (count != 0) {
            RectF rect = new RectF(cx - circleRadius, cy - circleRadius, cx + circleRadius, cy + circleRadius);
            float textBottom = rect.centerY() + distance;
            canvas.drawText(count + "", rect.centerX(), textBottom, mtxtPaint);
        }
    }
}
