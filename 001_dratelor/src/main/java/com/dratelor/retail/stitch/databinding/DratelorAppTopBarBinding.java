/*
 * Binds the dratelor_app_top_bar tree, exposing five children: two image views, a LinearLayout and
 * two CheckBoxes. Both inflate overloads hand the inflated root to bind. bind records each id
 * before its lookup and leaves a labeled block at the first null, so the exception names that id.
 * The Toolbar cast and the constructor run only after all five lookups succeed.
 */
package com.dratelor.retail.stitch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratelor.retail.stitch.R;

/**
 * Binding for dratelor_app_top_bar, whose root is the AppCompat Toolbar. Every field is non-null
 * once bind returns.
 */
public final class DratelorAppTopBarBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final AppCompatImageView btnMenu;

  @NonNull
  public final LinearLayout llChangeMode;

  /**
   * bind only finds the two CheckBoxes; their checked state is whatever the layout and later code
   * set.
   */
  @NonNull
  public final CheckBox stitchingModeGuideLabel;

  @NonNull
  public final CheckBox videoModeGuideLabel;

  private DratelorAppTopBarBinding(@NonNull Toolbar rootView, @NonNull ImageView btnBack,
      @NonNull AppCompatImageView btnMenu, @NonNull LinearLayout llChangeMode,
      @NonNull CheckBox stitchingModeGuideLabel, @NonNull CheckBox videoModeGuideLabel) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnMenu = btnMenu;
    this.llChangeMode = llChangeMode;
    this.stitchingModeGuideLabel = stitchingModeGuideLabel;
    this.videoModeGuideLabel = videoModeGuideLabel;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static DratelorAppTopBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DratelorAppTopBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies LayoutParams. Attachment is left to the code below so that bind always
    // receives the Toolbar itself, not parent.
    View root = inflater.inflate(R.layout.dratelor_app_top_bar, parent, false);
    // With attachToParent true, parent must be non-null. The root is added before bind runs, so it
    // stays added if bind throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DratelorAppTopBarBinding bind(@NonNull View rootView) {
    // Each missing child leaves the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_menu;
      // btn_menu must be an AppCompatImageView or a subclass, unlike btn_back, which may be any
      // ImageView.
      AppCompatImageView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.ll_change_mode;
      LinearLayout llChangeMode = ViewBindings.findChildViewById(rootView, id);
      if (llChangeMode == null) {
        break missingId;
      }

      id = R.id.stitching_mode_guide_label;
      CheckBox stitchingModeGuideLabel = ViewBindings.findChildViewById(rootView, id);
      if (stitchingModeGuideLabel == null) {
        break missingId;
      }

      id = R.id.video_mode_guide_label;
      CheckBox videoModeGuideLabel = ViewBindings.findChildViewById(rootView, id);
      if (videoModeGuideLabel == null) {
        break missingId;
      }

      // The Toolbar cast runs last, so an absent child is reported before a root of another class.
      return new DratelorAppTopBarBinding((Toolbar) rootView, btnBack, btnMenu, llChangeMode,
          stitchingModeGuideLabel, videoModeGuideLabel);
    }
    // Example: a layout without ll_change_mode gets past btn_back and btn_menu, breaks with id set
    // to R.id.ll_change_mode, and throws with that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
