/*
 * Modal confirmation dialog with two button layouts: horizontal, with a positive frame and an
 * optional negative frame, and vertical, with two confirm buttons and a cancel button. Back
 * presses and outside touches do not close it; each button is wrapped in ButtonOnclickListen,
 * which runs the caller's listener and then dismisses. Setters return this so calls can chain, and
 * their order matters because setPositiveButton reads the layout mode at call time. The static
 * mContext holds the owner context of the dialog last shown until a dismiss or cancel clears it.
 */
package com.dratelor.retail.stitch.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.utils.LocalDisplay;

public class ConfirmDialog extends Dialog {
   /**
    * Shared by all instances: set in show, and cleared by dismiss or cancel on any instance.
    */
   public static Context mContext = null;

   /**
    * Starts horizontal, matching the visibilities set in the constructor.
    */
   private boolean isHorizontalMode = true;
   private View positiveFrame;
   private View negativeFrame;

   private LinearLayout btnVerticalGroupLayout;
   private LinearLayout btnHorizontalGroupLayout;
   private TextView btnConfirm1st;
   private TextView btnConfirm2nd;
   private TextView btnCancel;

   private TextView messageTV;
   private TextView txtTitle;
   private TextView positiveTV;
   private TextView negativeTV;
   private Context ownerContext;

   private View llyTitle;
   private View lineV;

   private LinearLayout btnConfirm1stWrapper;
   private LinearLayout btnConfirm2ndWrapper;
   private LinearLayout btnCancelWrapper;

   public ConfirmDialog(Context context) {
      super(context, R.style.normalDialogStyle);
      ownerContext = context;
      setCancelable(false);
      setCanceledOnTouchOutside(false);
      setContentView(R.layout.dratelor_dialog_confirm);

      btnVerticalGroupLayout = findViewById(R.id.btn_vertical_group_wrapper);
      btnHorizontalGroupLayout = findViewById(R.id.btn_horizontal_group_wrapper);
      btnConfirm1stWrapper = findViewById(R.id.btn_confirm_1st_wrapper);
      btnConfirm2ndWrapper = findViewById(R.id.btn_confirm_2nd_wrapper);
      btnCancelWrapper = findViewById(R.id.btn_cancel_wrapper);
      btnConfirm1st = findViewById(R.id.btn_confirm_1st);
      btnConfirm2nd = findViewById(R.id.btn_confirm_2nd);
      btnCancel = findViewById(R.id.btn_cancel);

      messageTV = findViewById(R.id.message);
      positiveTV = findViewById(R.id.positive);
      negativeTV = findViewById(R.id.negative);
      txtTitle = findViewById(R.id.title);
      positiveFrame = findViewById(R.id.positiveFrame);
      negativeFrame = findViewById(R.id.negativeFrame);
      llyTitle = findViewById(R.id.title_layout);
      lineV = findViewById(R.id.line);

      // Default state: no title, no negative button, and the horizontal button group shown.
      llyTitle.setVisibility(View.GONE);
      negativeFrame.setVisibility(View.GONE);
      btnHorizontalGroupLayout.setVisibility(View.VISIBLE);
      btnVerticalGroupLayout.setVisibility(View.GONE);
      resetDialogWidth();
   }

   private void resetDialogWidth() {
      View frame = findViewById(R.id.frame);
      LayoutParams params = frame.getLayoutParams();
      // Four fifths of the screen width, with the division done first: a 1080 px screen gives
      // 1080/5*4 = 864.
      params.width = LocalDisplay.getScreenWidth(getContext()) / 5 * 4;
      frame.setLayoutParams(params);
   }

   public ConfirmDialog setMode(boolean isHorizontal) {
      // Does nothing when the mode is unchanged; otherwise it swaps which button group is visible.
      if (isHorizontalMode == isHorizontal) return this;
      isHorizontalMode = isHorizontal;
      if (!isHorizontal) {
         btnVerticalGroupLayout.setVisibility(View.VISIBLE);
         btnHorizontalGroupLayout.setVisibility(View.GONE);
      }
      else {
         btnVerticalGroupLayout.setVisibility(View.GONE);
         btnHorizontalGroupLayout.setVisibility(View.VISIBLE);
      }
      return this;
   }

   public ConfirmDialog setMessage(String message) {
      messageTV.setText(message);
      return this;
   }

   public ConfirmDialog setTitle(String value) {
      txtTitle.setText(value);
      llyTitle.setVisibility(View.VISIBLE);
      return this;
   }

   public ConfirmDialog setPositiveButton(String buttonString, View.OnClickListener l) {
      // Picks the group from the current mode, so setMode(false) must come before this call for
      // the button to land in the vertical group.
      if (isHorizontalMode) {
         positiveFrame.setVisibility(View.VISIBLE);
         positiveTV.setText(buttonString);
         positiveFrame.setOnClickListener(new ButtonOnclickListen(l));
      }
      else {
         btnConfirm1stWrapper.setVisibility(View.VISIBLE);
         btnConfirm1st.setText(buttonString);
         btnConfirm1stWrapper.setOnClickListener(new ButtonOnclickListen(l));
      }
      return this;
   }

   public ConfirmDialog setPositiveButton(String buttonString, View.OnClickListener l, String buttonString2, View.OnClickListener l2) {
      // Two confirm buttons exist only in the vertical group, so this switches to it.
      setMode(false);
      btnConfirm1stWrapper.setVisibility(View.VISIBLE);
      btnConfirm1st.setText(buttonString);
      btnConfirm1stWrapper.setOnClickListener(new ButtonOnclickListen(l));
      btnConfirm2ndWrapper.setVisibility(View.VISIBLE);
      btnConfirm2nd.setText(buttonString2);
      btnConfirm2ndWrapper.setOnClickListener(new ButtonOnclickListen(l2));
      return this;
   }

   public ConfirmDialog setNegativeButton(String buttonString, View.OnClickListener l) {
      // Fills both the horizontal negative frame and the vertical cancel button, so the result
      // holds whichever mode is set before or after this call.
      lineV.setVisibility(View.VISIBLE);
      negativeFrame.setVisibility(View.VISIBLE);
      negativeTV.setText(buttonString);
      negativeFrame.setOnClickListener(new ButtonOnclickListen(l));
      btnCancel.setText(buttonString);
      btnCancelWrapper.setOnClickListener(new ButtonOnclickListen(l));
      return this;
   }

   /**
    * Hides only the horizontal negative frame.
    */
   public ConfirmDialog hideNegativeButton() {
      negativeFrame.setVisibility(View.GONE);
      return this;
   }

   @Override
   public void show() {
      super.show();
      // mContext is set only after super.show() returns.
      mContext = ownerContext;
   }

   @Override
   public void dismiss() {
      super.dismiss();
      mContext = null;
   }

   @Override
   public void cancel() {
      super.cancel();
      mContext = null;
   }

   /**
    * A null listener is allowed; the dialog is still dismissed, and always after the listener has
    * run.
    */
   public class ButtonOnclickListen implements View.OnClickListener {
      private View.OnClickListener listener;

      public ButtonOnclickListen(View.OnClickListener listener) {
         this.listener = listener;
      }

      @Override
      public void onClick(View v) {
         if (listener != null) {
            listener.onClick(v);
         }
         ConfirmDialog.this.dismiss();
      }
   }
}
