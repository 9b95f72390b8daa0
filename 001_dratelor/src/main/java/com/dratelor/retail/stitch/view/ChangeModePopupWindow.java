/*
 * Popup that offers the stitching mode the user is not in and reports the choice. showAsDropUp
 * puts the opposite mode into typeMode1, relabels the views and shows the window just above and to
 * the left of an anchor. A click on a label passes its type to IChangeMode and dismisses the
 * popup. Only the first label is shown, since mode2 is hidden at construction.
 */
package com.dratelor.retail.stitch.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.common.StitchingMode;
import com.dratelor.retail.stitch.utils.LocalDisplay;

public class ChangeModePopupWindow extends PopupWindow {
    TextView mode1;
    TextView mode2;
    /**
     * Filled by showAsDropUp; until then both hold the int default.
     */
    int typeMode1;
    int typeMode2;

    IChangeMode iChangeMode;

    public ChangeModePopupWindow(Context context) {
        super(context);

        final View contentView = LayoutInflater.from(context).inflate(R.layout.dratelor_popup_change_mode, null);

        setContentView(contentView);

        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setOutsideTouchable(false);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mode1 = contentView.findViewById(R.id.mode1);
        mode2 = contentView.findViewById(R.id.mode2);

        // The type fields still hold their defaults here, so the labels get their real text in
        // showAsDropUp.
        showModeName(typeMode1, mode1, context);
        showModeName(typeMode2, mode2, context);
        mode2.setVisibility(View.GONE);

        mode1.setOnClickListener(v -> {
            // The listener reads typeMode1 at click time, so it reports the type set by the latest
            // showAsDropUp.
            if (iChangeMode!= null)
                iChangeMode.onChangeMode(typeMode1);
            ChangeModePopupWindow.this.dismiss();
        });

        mode2.setOnClickListener(v -> {
            if (iChangeMode!= null)
                iChangeMode.onChangeMode(typeMode2);
            ChangeModePopupWindow.this.dismiss();
        });
    }

    public void setOnClickListener(IChangeMode iChangeMode) {
        this.iChangeMode = iChangeMode;
    }

    public interface IChangeMode {
        void onChangeMode(int type);
    }

    // 1 = video mode, 2 = classic mode
    public void showModeName(int type, TextView label, Context context) {
        switch (type) {
            case StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY:
                label.setText(context.getString(R.string.btn_video_mode));
                break;
            case StitchingMode.CLASSIC_STITCHING_ONLY:
                label.setText(context.getString(R.string.btn_classic_mode));
        }
    }

    public void showAsDropUp(int mode, View anchorView) {
        // Video mode offers classic and classic offers video; any other value keeps typeMode1 from
        // the previous call.
        switch (mode) {
            case StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY:
                typeMode1 = StitchingMode.CLASSIC_STITCHING_ONLY;
                break;
            case StitchingMode.CLASSIC_STITCHING_ONLY:
                typeMode1 = StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY;
        }
        Context context = anchorView.getContext();
        showModeName(typeMode1, mode1, context);
        showModeName(typeMode2, mode2, context);
        int[] location = new int[2];
        anchorView.getLocationInWindow(location);
        // NO_GRAVITY makes x and y window coordinates, so the popup's top-left corner sits 10 dp
        // left of and 35 dp above the anchor's top-left corner.
        showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0] - LocalDisplay.dp2px(10), location[1] - LocalDisplay.dp2px(35));
    }
}
