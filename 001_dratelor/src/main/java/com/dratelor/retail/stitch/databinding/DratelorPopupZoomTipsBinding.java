/*
 * Binds a tips popup with a RelativeLayout root and three text views. Inflate builds a detached
 * tree, optionally adds it to a parent, and passes the root to bind. Bind resolves three ids in
 * order and returns an instance whose fields point into that tree, or throws naming the first
 * missing id. The root is exposed twice, through getRoot and through zoomTipsPopupLayout, and both
 * are the same object.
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
 * Typed references to the dratelor_popup_zoom_tips views. Every field is non-null because
 * construction happens only in bind.
 */
public final class DratelorPopupZoomTipsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btnFlowBack;

  @NonNull
  public final TextView btnFlowGotIt;

  @NonNull
  public final TextView tipsContent;

  /**
   * Not looked up by id: bind stores the root itself here, so this field and getRoot() always
   * refer to one view.
   */
  @NonNull
  public final RelativeLayout zoomTipsPopupLayout;

  private DratelorPopupZoomTipsBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView btnFlowBack, @NonNull TextView btnFlowGotIt, @NonNull TextView tipsContent,
      @NonNull RelativeLayout zoomTipsPopupLayout) {
    this.rootView = rootView;
    this.btnFlowBack = btnFlowBack;
    this.btnFlowGotIt = btnFlowGotIt;
    this.tipsContent = tipsContent;
    this.zoomTipsPopupLayout = zoomTipsPopupLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DratelorPopupZoomTipsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false and adds the root to parent by hand when attachToParent is
   * true, so bind gets the layout's root; a null parent with attachToParent true throws at
   * addView.
   */
  @NonNull
  public static DratelorPopupZoomTipsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dratelor_popup_zoom_tips, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DratelorPopupZoomTipsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_flow_back;
      TextView btnFlowBack = ViewBindings.findChildViewById(rootView, id);
      if (btnFlowBack == null) {
        break missingId;
      }

      id = R.id.btn_flow_got_it;
      TextView btnFlowGotIt = ViewBindings.findChildViewById(rootView, id);
      if (btnFlowGotIt == null) {
        break missingId;
      }

      id = R.id.tips_content;
      TextView tipsContent = ViewBindings.findChildViewById(rootView, id);
      if (tipsContent == null) {
        break missingId;
      }

      // Cast after all three lookups pass, so a root that is not a RelativeLayout fails here with
      // ClassCastException rather than with a missing-id message.
      RelativeLayout zoomTipsPopupLayout = (RelativeLayout) rootView;

      return new DratelorPopupZoomTipsBinding((RelativeLayout) rootView, btnFlowBack, btnFlowGotIt,
          tipsContent, zoomTipsPopupLayout);
    }
    // id holds the lookup that returned null; for example a missing btn_flow_got_it reports that
    // id, and tips_content is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
