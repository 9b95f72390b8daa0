/*
 * Binds a popup menu layout whose LinearLayout root holds an image view, a divider view and two
 * text views. Inflate parses the layout, adds the root to a parent itself when asked, and hands
 * the root to bind. Bind looks up the four ids in a fixed order and returns a complete instance,
 * or throws a NullPointerException naming the first id it could not find. The fields are final
 * references into one view tree.
 */
package com.dratelor.retail.stitch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratelor.retail.stitch.R;

/**
 * Typed references to the dratelor_popup_menu views. Instances exist only through bind, so no
 * field is null.
 */
public final class DratelorPopupMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed ImageView, so a view of an unrelated class under iv_triangle makes bind fail with
   * ClassCastException rather than a missing-id message.
   */
  @NonNull
  public final ImageView ivTriangle;

  /**
   * Declared as a plain View, so any widget class carrying menu_splitter_line is accepted.
   */
  @NonNull
  public final View menuSplitterLine;

  @NonNull
  public final TextView stitchingModeGuideLabel;

  @NonNull
  public final TextView tutorialsOfTaskGuide;

  private DratelorPopupMenuBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivTriangle,
      @NonNull View menuSplitterLine, @NonNull TextView stitchingModeGuideLabel,
      @NonNull TextView tutorialsOfTaskGuide) {
    this.rootView = rootView;
    this.ivTriangle = ivTriangle;
    this.menuSplitterLine = menuSplitterLine;
    this.stitchingModeGuideLabel = stitchingModeGuideLabel;
    this.tutorialsOfTaskGuide = tutorialsOfTaskGuide;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DratelorPopupMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching and then calls addView itself, so bind always receives the layout's
   * root and not parent; attachToParent true requires a non-null parent.
   */
  @NonNull
  public static DratelorPopupMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dratelor_popup_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookup order is iv_triangle, menu_splitter_line, stitching_mode_guide_label, then
   * tutorials_of_task_guide. If both labels were missing, the error would name
   * stitching_mode_guide_label, because the search stops at the first null.
   */
  @NonNull
  public static DratelorPopupMenuBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.iv_triangle;
      ImageView ivTriangle = ViewBindings.findChildViewById(rootView, id);
      if (ivTriangle == null) {
        break missingId;
      }

      id = R.id.menu_splitter_line;
      View menuSplitterLine = ViewBindings.findChildViewById(rootView, id);
      if (menuSplitterLine == null) {
        break missingId;
      }

      id = R.id.stitching_mode_guide_label;
      TextView stitchingModeGuideLabel = ViewBindings.findChildViewById(rootView, id);
      if (stitchingModeGuideLabel == null) {
        break missingId;
      }

      id = R.id.tutorials_of_task_guide;
      TextView tutorialsOfTaskGuide = ViewBindings.findChildViewById(rootView, id);
      if (tutorialsOfTaskGuide == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after every child lookup has succeeded.
      return new DratelorPopupMenuBinding((LinearLayout) rootView, ivTriangle, menuSplitterLine,
          stitchingModeGuideLabel, tutorialsOfTaskGuide);
    }
    // getResourceName converts the failing int id to a readable resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
