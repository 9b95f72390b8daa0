/*
 * Wraps one inflated dialog layout tree in an object whose public fields point straight at its
 * child views. Both inflate overloads parse the layout and pass the resulting root to bind. Bind
 * looks up each required id in a fixed order and either builds the instance or throws, naming the
 * first id it could not find. The root is held twice, as the private rootView returned by getRoot
 * and as the public frame field, so both refer to the same LinearLayout. Instances hold no other
 * state and their fields are final.
 */
package com.dratelor.retail.stitch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratelor.retail.stitch.R;

/**
 * Holds typed references to the views of the dratelor_dialog_confirm layout. Instances come only
 * from bind, so every field is non-null once an instance exists.
 */
public final class DratelorDialogConfirmBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; bind stores the very same LinearLayout object in
   * frame.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final LinearLayout btnCancelWrapper;

  @NonNull
  public final TextView btnConfirm1st;

  @NonNull
  public final LinearLayout btnConfirm1stWrapper;

  @NonNull
  public final TextView btnConfirm2nd;

  @NonNull
  public final LinearLayout btnConfirm2ndWrapper;

  @NonNull
  public final LinearLayout btnHorizontalGroupWrapper;

  @NonNull
  public final LinearLayout btnVerticalGroupWrapper;

  /**
   * Not found by id: bind casts the root view itself into this field, so frame and getRoot() are
   * the same object for every instance.
   */
  @NonNull
  public final LinearLayout frame;

  /**
   * Declared as a plain View, so whatever view class carries this id is accepted without a
   * narrower type check.
   */
  @NonNull
  public final View line;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView negative;

  @NonNull
  public final LinearLayout negativeFrame;

  @NonNull
  public final TextView positive;

  @NonNull
  public final LinearLayout positiveFrame;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout titleLayout;

  /**
   * Private, so bind is the one place an instance is created; it stores the references as given
   * without checking them, relying on bind having already rejected every null.
   */
  private DratelorDialogConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCancel, @NonNull LinearLayout btnCancelWrapper,
      @NonNull TextView btnConfirm1st, @NonNull LinearLayout btnConfirm1stWrapper,
      @NonNull TextView btnConfirm2nd, @NonNull LinearLayout btnConfirm2ndWrapper,
      @NonNull LinearLayout btnHorizontalGroupWrapper,
      @NonNull LinearLayout btnVerticalGroupWrapper, @NonNull LinearLayout frame, @NonNull View line,
      @NonNull TextView message, @NonNull TextView negative,
      @NonNull LinearLayout negativeFrame, @NonNull TextView positive,
      @NonNull LinearLayout positiveFrame, @NonNull TextView title,
      @NonNull LinearLayout titleLayout) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnCancelWrapper = btnCancelWrapper;
    this.btnConfirm1st = btnConfirm1st;
    this.btnConfirm1stWrapper = btnConfirm1stWrapper;
    this.btnConfirm2nd = btnConfirm2nd;
    this.btnConfirm2ndWrapper = btnConfirm2ndWrapper;
    this.btnHorizontalGroupWrapper = btnHorizontalGroupWrapper;
    this.btnVerticalGroupWrapper = btnVerticalGroupWrapper;
    this.frame = frame;
    this.line = line;
    this.message = message;
    this.negative = negative;
    this.negativeFrame = negativeFrame;
    this.positive = positive;
    this.positiveFrame = positiveFrame;
    this.title = title;
    this.titleLayout = titleLayout;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers can use layout-specific
   * methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflater has no container to build layout params for, so the root's own
   * layout attributes are not turned into params until the view is added somewhere.
   */
  @NonNull
  public static DratelorDialogConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false even when attachToParent is true, then adds the root by hand;
   * this keeps the returned view the layout's own root rather than parent, which bind needs.
   * attachToParent true requires a non-null parent, because addView is called on it directly.
   */
  @NonNull
  public static DratelorDialogConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here, even though nothing is attached yet, lets the inflater create layout
    // params that match the parent's type.
    View root = inflater.inflate(R.layout.dratelor_dialog_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Walks the required ids in declaration order and keeps the current one in id, so a failed
   * lookup can report it. For example, if btn_cancel and message were both absent, the break
   * happens at btn_cancel and only that name reaches the exception. Each result goes into a typed
   * local, so a view of another class under an id fails with ClassCastException rather than
   * through the missing-id path.
   */
  @NonNull
  public static DratelorDialogConfirmBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: any break skips the constructor call and falls through to the throw below;
    // reaching the return means every lookup found a view.
    missingId: {
      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_cancel_wrapper;
      LinearLayout btnCancelWrapper = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelWrapper == null) {
        break missingId;
      }

      id = R.id.btn_confirm_1st;
      TextView btnConfirm1st = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm1st == null) {
        break missingId;
      }

      id = R.id.btn_confirm_1st_wrapper;
      LinearLayout btnConfirm1stWrapper = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm1stWrapper == null) {
        break missingId;
      }

      id = R.id.btn_confirm_2nd;
      TextView btnConfirm2nd = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm2nd == null) {
        break missingId;
      }

      id = R.id.btn_confirm_2nd_wrapper;
      LinearLayout btnConfirm2ndWrapper = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm2ndWrapper == null) {
        break missingId;
      }

      id = R.id.btn_horizontal_group_wrapper;
      LinearLayout btnHorizontalGroupWrapper = ViewBindings.findChildViewById(rootView, id);
      if (btnHorizontalGroupWrapper == null) {
        break missingId;
      }

      id = R.id.btn_vertical_group_wrapper;
      LinearLayout btnVerticalGroupWrapper = ViewBindings.findChildViewById(rootView, id);
      if (btnVerticalGroupWrapper == null) {
        break missingId;
      }

      // The root is cast here, between lookups, so a root that is not a LinearLayout raises
      // ClassCastException at this point even if later ids such as line are also missing.
      LinearLayout frame = (LinearLayout) rootView;

      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.negative;
      TextView negative = ViewBindings.findChildViewById(rootView, id);
      if (negative == null) {
        break missingId;
      }

      id = R.id.negativeFrame;
      LinearLayout negativeFrame = ViewBindings.findChildViewById(rootView, id);
      if (negativeFrame == null) {
        break missingId;
      }

      id = R.id.positive;
      TextView positive = ViewBindings.findChildViewById(rootView, id);
      if (positive == null) {
        break missingId;
      }

      id = R.id.positiveFrame;
      LinearLayout positiveFrame = ViewBindings.findChildViewById(rootView, id);
      if (positiveFrame == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title_layout;
      LinearLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      // rootView is cast again for the private field; it is the same object already stored in
      // frame.
      return new DratelorDialogConfirmBinding((LinearLayout) rootView, btnCancel, btnCancelWrapper,
          btnConfirm1st, btnConfirm1stWrapper, btnConfirm2nd, btnConfirm2ndWrapper,
          btnHorizontalGroupWrapper, btnVerticalGroupWrapper, frame, line, message, negative,
          negativeFrame, positive, positiveFrame, title, titleLayout);
    }
    // getResourceName turns the failing int id into its package:type/entry name, so the message
    // identifies the view instead of showing a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as an unchecked NullPointerException, so nothing forces callers to
    // handle it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
