/*
 * Wraps a popup whose LinearLayout root holds two text views, resolving both by id in bind and
 * exposing them as final fields. Inflate creates the tree and optionally adds it to a parent
 * itself. It then delegates to bind, which either returns a full instance or throws naming the
 * missing id. The object keeps only these references and never changes them.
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
 * Typed references to the two mode labels in dratelor_popup_change_mode. Both are always non-null
 * once built.
 */
public final class DratelorPopupChangeModeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mode1;

  @NonNull
  public final TextView mode2;

  private DratelorPopupChangeModeBinding(@NonNull LinearLayout rootView, @NonNull TextView mode1,
      @NonNull TextView mode2) {
    this.rootView = rootView;
    this.mode1 = mode1;
    this.mode2 = mode2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DratelorPopupChangeModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true with a null parent throws NullPointerException at addView; the inflater
   * itself is never asked to attach, so the view it returns is the layout's root.
   */
  @NonNull
  public static DratelorPopupChangeModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dratelor_popup_change_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DratelorPopupChangeModeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mode1;
      TextView mode1 = ViewBindings.findChildViewById(rootView, id);
      if (mode1 == null) {
        break missingId;
      }

      id = R.id.mode2;
      TextView mode2 = ViewBindings.findChildViewById(rootView, id);
      if (mode2 == null) {
        break missingId;
      }

      // The root cast comes only after both lookups succeed, so a missing mode1 or mode2 is
      // reported before a wrong root type would be.
      return new DratelorPopupChangeModeBinding((LinearLayout) rootView, mode1, mode2);
    }
    // If mode1 is absent, id is still R.id.mode1 here and mode2 is never looked up, so only mode1
    // appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
