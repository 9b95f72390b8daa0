/*
 * Binds a popup layout's RelativeLayout root and its two text views into final fields. Inflate
 * always builds a fresh tree and passes its root to bind. Bind resolves the two ids in order and
 * either returns a complete instance or throws a NullPointerException naming the first absent id.
 * The root is stored twice, privately for getRoot and publicly as brightnessTipsPopupLayout, and
 * both refer to one object.
 */
package com.dratelor.retail.stitch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratelor.retail.stitch.R;

/**
 * Typed references to the dratelor_popup_brightness_tips views. Fields are non-null because only
 * bind constructs it.
 */
public final class DratelorPopupBrightnessTipsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btnFlowNext;

  @NonNull
  public final TextView tipsContent;

  /**
   * Not found by id: bind copies the root itself into this field, so it is the same object
   * getRoot() returns.
   */
  @NonNull
  public final RelativeLayout brightnessTipsPopupLayout;

  private DratelorPopupBrightnessTipsBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView btnFlowNext, @NonNull TextView tipsContent,
      @NonNull RelativeLayout brightnessTipsPopupLayout) {
    this.rootView = rootView;
    this.btnFlowNext = btnFlowNext;
    this.tipsContent = tipsContent;
    this.brightnessTipsPopupLayout = brightnessTipsPopupLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DratelorPopupBrightnessTipsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached and adds the root to parent afterwards only when asked, which keeps the
   * returned root the layout's own; attachToParent true needs a non-null parent, since addView is
   * called on it directly.
   */
  @NonNull
  public static DratelorPopupBrightnessTipsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dratelor_popup_brightness_tips, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DratelorPopupBrightnessTipsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_flow_next;
      TextView btnFlowNext = ViewBindings.findChildViewById(rootView, id);
      if (btnFlowNext == null) {
        break missingId;
      }

      id = R.id.tips_content;
      TextView tipsContent = ViewBindings.findChildViewById(rootView, id);
      if (tipsContent == null) {
        break missingId;
      }

      // Cast after both child lookups have passed, so a root that is not a RelativeLayout fails
      // here with ClassCastException rather than with a missing-id message.
      RelativeLayout brightnessTipsPopupLayout = (RelativeLayout) rootView;

      return new DratelorPopupBrightnessTipsBinding((RelativeLayout) rootView, btnFlowNext,
          tipsContent, brightnessTipsPopupLayout);
    }
    // id still holds the lookup that broke out, btn_flow_next or tips_content, so the message
    // names exactly that one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
