/*
 * Popup menu with a mode guide entry and an optional tutorial entry, sized from its measured
 * content. A tap on either entry is passed, with that entry's TextView as the view, to the single
 * listener set through setOnClickListener, and then closes the menu. Each show call sets the
 * entries' visibility and text for the current mode, measures again, and opens the menu under the
 * anchor near its right edge.
 */
package com.dratelor.retail.stitch.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.common.StitchingMode;
import com.dratelor.retail.stitch.utils.LocalDisplay;

public class MenuPopupWindow extends PopupWindow {
    TextView stitchingModeGuideLabel;
    TextView tutorialsOfTaskTake;
    View splitterLineView;
    View.OnClickListener onClickListener;

    public MenuPopupWindow(Context context) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dratelor_popup_menu, null
        );
        //求高、宽
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        this.setContentView(contentView);
        this.setWidth(contentView.getMeasuredWidth());
        this.setHeight(contentView.getMeasuredHeight());
        this.setFocusable(true);
        // Being focusable with outside touch enabled means a tap outside the menu closes it.
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setOnDismissListener(new OnDismissListener() {
                                      @Override
                                      public void onDismiss() {

                                      }
                                  }
        );
        stitchingModeGuideLabel = contentView.findViewById(R.id.stitching_mode_guide_label);
        tutorialsOfTaskTake = contentView.findViewById(R.id.tutorials_of_task_guide);
        splitterLineView = contentView.findViewById(R.id.menu_splitter_line);

        stitchingModeGuideLabel.setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onClick(stitchingModeGuideLabel);
            }
            dismiss();
        });
        tutorialsOfTaskTake.setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onClick(tutorialsOfTaskTake);
            }
            dismiss();
        });
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void show(int mode, View parent, String taskTakingGuideUrl) {
        // The tutorial entry and its splitter line show only when a non-empty URL is given.
        int visibility = (null == taskTakingGuideUrl || taskTakingGuideUrl.isEmpty()) ? View.GONE : View.VISIBLE;
        splitterLineView.setVisibility(visibility);
        tutorialsOfTaskTake.setVisibility(visibility);
        stitchingModeGuideLabel.setVisibility(View.VISIBLE);
        // Modes not listed keep the label's previous text.
        switch (mode) {
            case StitchingMode.CLASSIC_STITCHING_ONLY:
                stitchingModeGuideLabel.setText(R.string.op_instruction_classic);
                break;

            case StitchingMode.ULTIMATE_VIDEO_STITCHING_ONLY:
                stitchingModeGuideLabel.setText(R.string.op_instruction_ultimate);
                break;
            case StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY:
                stitchingModeGuideLabel.setText(R.string.op_instruction_video);
                break;
        }
        stitchingModeGuideLabel.setSingleLine(true);
        // The popup's size was fixed in the constructor, so it is measured again to fit the new
        // single-line label.
        getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        setWidth(getContentView().getMeasuredWidth());
        setHeight(getContentView().getMeasuredHeight());
        getContentView().requestLayout();

        int menuWidth = getContentView().getMeasuredWidth();
        {
            parent.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // Places the menu's right edge 10 px past the parent's right edge. With a parent 48
            // wide and a menu 200 wide, xOffset is -142, so the menu's right edge falls at 58 from
            // the parent's left.
            int xOffset = -menuWidth + 10 + parent.getMeasuredWidth();
            // The negative y offset lifts the menu up over the bottom of the anchor.
            showAsDropDown(parent, xOffset, -LocalDisplay.dp2px(26));
        }
    }


}
