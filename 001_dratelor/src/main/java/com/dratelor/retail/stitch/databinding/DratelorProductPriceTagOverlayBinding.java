/*
 * Binds an overlay layout whose RelativeLayout root holds a plain view and three LinearLayout
 * sections. Inflate parses the layout, adds the root to a parent itself when asked, and passes it
 * to bind. Bind checks the four ids in order and returns an instance with every field set, or
 * throws a NullPointerException naming the first missing id. The binding only stores references
 * and does not size or position any of these views.
 */
package com.dratelor.retail.stitch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratelor.retail.stitch.R;

/**
 * Typed references to the dratelor_product_price_tag_overlay views. All fields are non-null once
 * bind returns.
 */
public final class DratelorProductPriceTagOverlayBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Declared as a plain View, so any view class under aspect_ratio_view passes bind without a
   * narrower type check.
   */
  @NonNull
  public final View aspectRatioView;

  @NonNull
  public final LinearLayout llAimPart;

  @NonNull
  public final LinearLayout llBottomPart;

  @NonNull
  public final LinearLayout llTopPart;

  private DratelorProductPriceTagOverlayBinding(@NonNull RelativeLayout rootView,
      @NonNull View aspectRatioView, @NonNull LinearLayout llAimPart,
      @NonNull LinearLayout llBottomPart, @NonNull LinearLayout llTopPart) {
    this.rootView = rootView;
    this.aspectRatioView = aspectRatioView;
    this.llAimPart = llAimPart;
    this.llBottomPart = llBottomPart;
    this.llTopPart = llTopPart;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DratelorProductPriceTagOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached so the returned view is always the layout's own root, then adds it to parent
   * when attachToParent is true; that case requires a non-null parent.
   */
  @NonNull
  public static DratelorProductPriceTagOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dratelor_product_price_tag_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DratelorProductPriceTagOverlayBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: each null lookup breaks out with id still set to the failing id, skipping the
    // constructor and reaching the throw below.
    missingId: {
      id = R.id.aspect_ratio_view;
      View aspectRatioView = ViewBindings.findChildViewById(rootView, id);
      if (aspectRatioView == null) {
        break missingId;
      }

      id = R.id.ll_aim_part;
      LinearLayout llAimPart = ViewBindings.findChildViewById(rootView, id);
      if (llAimPart == null) {
        break missingId;
      }

      id = R.id.ll_bottom_part;
      LinearLayout llBottomPart = ViewBindings.findChildViewById(rootView, id);
      if (llBottomPart == null) {
        break missingId;
      }

      id = R.id.ll_top_part;
      LinearLayout llTopPart = ViewBindings.findChildViewById(rootView, id);
      if (llTopPart == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only after all four children are found, so a missing
      // section is reported before a wrong root type would be.
      return new DratelorProductPriceTagOverlayBinding((RelativeLayout) rootView, aspectRatioView,
          llAimPart, llBottomPart, llTopPart);
    }
    // With ll_aim_part and ll_top_part both absent, the search stops at ll_aim_part, so only that
    // name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
