/*
 * Looks up the three LinearLayout children of the price tag overlay layout by id and holds them,
 * with the RelativeLayout root, in final fields. Both inflate overloads build the view tree and
 * hand it to bind. bind is the single place where the children are found.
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
 * Binds the three LinearLayout children of the dratelor_pure_price_tag_overlay layout, whose root
 * is a RelativeLayout.
 */
public final class DratelorPurePriceTagOverlayBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout llAimPart;

  @NonNull
  public final LinearLayout llBottomPart;

  @NonNull
  public final LinearLayout llTopPart;

  private DratelorPurePriceTagOverlayBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout llAimPart, @NonNull LinearLayout llBottomPart,
      @NonNull LinearLayout llTopPart) {
    this.rootView = rootView;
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
  public static DratelorPurePriceTagOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DratelorPurePriceTagOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false and adds the root afterwards, so the returned view is
    // always the layout root and not the parent. The parent is still passed so the root's layout
    // params come from it.
    View root = inflater.inflate(R.layout.dratelor_pure_price_tag_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DratelorPurePriceTagOverlayBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup jump straight to the error path, with id still
    // holding the id that was not found. A binding is returned only when all three children exist.
    missingId: {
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

      // The cast expects the root to be a RelativeLayout, so any other root type throws
      // ClassCastException here.
      return new DratelorPurePriceTagOverlayBinding((RelativeLayout) rootView, llAimPart,
          llBottomPart, llTopPart);
    }
    // getResourceName turns the numeric id into its resource name, so the exception names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
