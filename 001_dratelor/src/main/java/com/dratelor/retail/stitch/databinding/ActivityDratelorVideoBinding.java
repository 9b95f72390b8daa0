/*
 * Gives typed, final access to the views of one inflated activity_dratelor_video tree. Both
 * inflate overloads inflate the layout and hand its root to bind. bind runs through a fixed list
 * of child ids inside one labeled block: each step stores its id in a shared local, then searches,
 * and a null result breaks out so the code after the block can turn that id into the exception
 * message. The private constructor is reached only from the end of that block, after all 33 child
 * lookups have returned views, and it just copies them into fields.
 */
package com.dratelor.retail.stitch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratelor.cvml.Map;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.view.CameraPreview;
import com.dratelor.retail.stitch.view.CustomProgressbar;
import com.dratelor.retail.stitch.view.PinchImageView;
import com.dratelor.retail.stitch.view.StopImageView;

/**
 * Holds the views from activity_dratelor_video that are bound by id. Instances come only from
 * bind, so every field is non-null and fixed for the binding's life. If bind has no lookup for a
 * layout id, that view stays unbound. If a looked-up id is removed from the layout, bind throws.
 */
public final class ActivityDratelorVideoBinding implements ViewBinding {
  /**
   * The view passed to bind, stored after its cast to RelativeLayout. Unlike the public fields it
   * comes from no id lookup, and getRoot is the only way to reach it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout bottomControlPanelLayout;

  @NonNull
  public final ImageView btnCameraCancel;

  @NonNull
  public final AppCompatImageView btnCameraFinish;

  @NonNull
  public final ImageView cameraAnimPreview;

  @NonNull
  public final LinearLayout cameraFinishTake;

  /**
   * Typed with a project view class, so the element under camera_finish_view must be a
   * StopImageView or a subclass of it for bind to succeed.
   */
  @NonNull
  public final StopImageView cameraFinishView;

  @NonNull
  public final TextView cameraPhotoError;

  @NonNull
  public final TextView cameraPhotoErrorOrig;

  @NonNull
  public final TextView cameraPhotoGuideHint;

  /**
   * Same rule as cameraFinishView: the layout element must be a CameraPreview or a subclass of it.
   */
  @NonNull
  public final CameraPreview cameraPreview;

  @NonNull
  public final AppCompatImageView cameraRollback;

  @NonNull
  public final ImageView cameraStitchPreview;

  @NonNull
  public final LinearLayout cameraStitchPreviewBg;

  @NonNull
  public final AppCompatImageView cameraTake;

  @NonNull
  public final ImageView cameraVerticalHint;

  @NonNull
  public final TextView changeMode;

  /**
   * Map is the class from com.dratelor.cvml, not java.util.Map. The layout element under
   * guide_preview must be that view class, or its lookup in bind throws ClassCastException.
   */
  @NonNull
  public final Map guidePreview;

  /**
   * Must be a CustomProgressbar or a subclass in the layout, while its wrapper below may be any
   * RelativeLayout.
   */
  @NonNull
  public final CustomProgressbar imageStitchingProgressBar;

  @NonNull
  public final RelativeLayout imageStitchingProgressBarWrapper;

  @NonNull
  public final ImageView imgCloseMenu;

  @NonNull
  public final ImageView imgMenu;

  @NonNull
  public final ImageView imgMove;

  @NonNull
  public final LinearLayout llBtnMenu;

  @NonNull
  public final LinearLayout llMenu;

  @NonNull
  public final RelativeLayout rlPhoneTip;

  @NonNull
  public final SeekBar seekBarIso;

  @NonNull
  public final LinearLayout seekBarIsoLayout;

  /**
   * Must be a PinchImageView or a subclass in the layout for bind to accept it.
   */
  @NonNull
  public final PinchImageView showBigPanorama;

  @NonNull
  public final TextView txtEur;

  @NonNull
  public final TextView txtLineFeed;

  @NonNull
  public final TextView txtTip;

  @NonNull
  public final TextView txtTorch;

  /**
   * Typed as plain View, so any view class under weight_space1 passes; bind fails on it only when
   * the id is absent.
   */
  @NonNull
  public final View weightSpace1;

  /**
   * Called only from bind, once every lookup has returned non-null. It checks nothing and copies
   * each argument to the field of the same name. Many parameters share a type, such as the eight
   * TextViews, so swapping two of them in the call in bind would still compile and would bind the
   * wrong views without any error.
   */
  private ActivityDratelorVideoBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bottomControlPanelLayout, @NonNull ImageView btnCameraCancel,
      @NonNull AppCompatImageView btnCameraFinish, @NonNull ImageView cameraAnimPreview,
      @NonNull LinearLayout cameraFinishTake, @NonNull StopImageView cameraFinishView,
      @NonNull TextView cameraPhotoError, @NonNull TextView cameraPhotoErrorOrig,
      @NonNull TextView cameraPhotoGuideHint, @NonNull CameraPreview cameraPreview,
      @NonNull AppCompatImageView cameraRollback, @NonNull ImageView cameraStitchPreview,
      @NonNull LinearLayout cameraStitchPreviewBg, @NonNull AppCompatImageView cameraTake,
      @NonNull ImageView cameraVerticalHint, @NonNull TextView changeMode, @NonNull Map guidePreview,
      @NonNull CustomProgressbar imageStitchingProgressBar,
      @NonNull RelativeLayout imageStitchingProgressBarWrapper, @NonNull ImageView imgCloseMenu,
      @NonNull ImageView imgMenu, @NonNull ImageView imgMove, @NonNull LinearLayout llBtnMenu,
      @NonNull LinearLayout llMenu, @NonNull RelativeLayout rlPhoneTip, @NonNull SeekBar seekBarIso,
      @NonNull LinearLayout seekBarIsoLayout, @NonNull PinchImageView showBigPanorama,
      @NonNull TextView txtEur, @NonNull TextView txtLineFeed, @NonNull TextView txtTip,
      @NonNull TextView txtTorch, @NonNull View weightSpace1) {
    this.rootView = rootView;
    this.bottomControlPanelLayout = bottomControlPanelLayout;
    this.btnCameraCancel = btnCameraCancel;
    this.btnCameraFinish = btnCameraFinish;
    this.cameraAnimPreview = cameraAnimPreview;
    this.cameraFinishTake = cameraFinishTake;
    this.cameraFinishView = cameraFinishView;
    this.cameraPhotoError = cameraPhotoError;
    this.cameraPhotoErrorOrig = cameraPhotoErrorOrig;
    this.cameraPhotoGuideHint = cameraPhotoGuideHint;
    this.cameraPreview = cameraPreview;
    this.cameraRollback = cameraRollback;
    this.cameraStitchPreview = cameraStitchPreview;
    this.cameraStitchPreviewBg = cameraStitchPreviewBg;
    this.cameraTake = cameraTake;
    this.cameraVerticalHint = cameraVerticalHint;
    this.changeMode = changeMode;
    this.guidePreview = guidePreview;
    this.imageStitchingProgressBar = imageStitchingProgressBar;
    this.imageStitchingProgressBarWrapper = imageStitchingProgressBarWrapper;
    this.imgCloseMenu = imgCloseMenu;
    this.imgMenu = imgMenu;
    this.imgMove = imgMove;
    this.llBtnMenu = llBtnMenu;
    this.llMenu = llMenu;
    this.rlPhoneTip = rlPhoneTip;
    this.seekBarIso = seekBarIso;
    this.seekBarIsoLayout = seekBarIsoLayout;
    this.showBigPanorama = showBigPanorama;
    this.txtEur = txtEur;
    this.txtLineFeed = txtLineFeed;
    this.txtTip = txtTip;
    this.txtTorch = txtTorch;
    this.weightSpace1 = weightSpace1;
  }

  /**
   * Narrows the View return type declared by ViewBinding to RelativeLayout, so callers get the
   * root's own type without a cast; it returns the same object that was passed to bind.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Behaves like the three-argument form with no parent and no attaching. The root's layout_
   * attributes then have no parent to build LayoutParams from, and the caller must add the root to
   * a container itself.
   */
  @NonNull
  public static ActivityDratelorVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDratelorVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can create LayoutParams for root. Attachment is always
    // false here because inflating with true would return parent instead of the layout root, and
    // bind would then search parent's children.
    View root = inflater.inflate(R.layout.activity_dratelor_video, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it. Adding happens
    // before bind, so if bind throws, root stays attached to parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the root of activity_dratelor_video. Children are searched among its
   * descendants in the order below. The search stops at the first missing id, so only that id is
   * reported even when several are absent.
   */
  @NonNull
  public static ActivityDratelorVideoBinding bind(@NonNull View rootView) {
    // Each missing child leaves the block with its id, which is reported below.
    int id;
    // The label and the String after the block share the name missingId, which Java allows because
    // labels have their own namespace. The block ends with a return, so control reaches the code
    // after it only through a break.
    missingId: {
      // Example: if only camera_take is absent, the thirteen lookups before it succeed. id is then
      // set to R.id.camera_take, the search returns null, and the break leaves the block with that
      // id; the views found so far are dropped.
      id = R.id.bottom_control_panel_layout;
      // findChildViewById searches only below rootView, so rootView's own id never matches. If
      // rootView is not a ViewGroup, this returns null and bottom_control_panel_layout becomes the
      // reported id.
      LinearLayout bottomControlPanelLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlPanelLayout == null) {
        break missingId;
      }

      id = R.id.btn_camera_cancel;
      // The lookup is generic and takes its type from the local. A view of another class under
      // this id throws ClassCastException here rather than returning null, and the same holds for
      // each later lookup except weight_space1.
      ImageView btnCameraCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraCancel == null) {
        break missingId;
      }

      id = R.id.btn_camera_finish;
      // When an id appears more than once, the first match wins. rootView's children are taken in
      // order, and each child's whole subtree is searched before the next child.
      AppCompatImageView btnCameraFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraFinish == null) {
        break missingId;
      }

      id = R.id.camera_anim_preview;
      ImageView cameraAnimPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraAnimPreview == null) {
        break missingId;
      }

      id = R.id.camera_finish_take;
      LinearLayout cameraFinishTake = ViewBindings.findChildViewById(rootView, id);
      if (cameraFinishTake == null) {
        break missingId;
      }

      id = R.id.camera_finish_view;
      StopImageView cameraFinishView = ViewBindings.findChildViewById(rootView, id);
      if (cameraFinishView == null) {
        break missingId;
      }

      id = R.id.camera_photo_error;
      TextView cameraPhotoError = ViewBindings.findChildViewById(rootView, id);
      if (cameraPhotoError == null) {
        break missingId;
      }

      id = R.id.camera_photo_error_orig;
      TextView cameraPhotoErrorOrig = ViewBindings.findChildViewById(rootView, id);
      if (cameraPhotoErrorOrig == null) {
        break missingId;
      }

      id = R.id.camera_photo_guide_hint;
      TextView cameraPhotoGuideHint = ViewBindings.findChildViewById(rootView, id);
      if (cameraPhotoGuideHint == null) {
        break missingId;
      }

      id = R.id.camera_preview;
      CameraPreview cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.camera_rollback;
      AppCompatImageView cameraRollback = ViewBindings.findChildViewById(rootView, id);
      if (cameraRollback == null) {
        break missingId;
      }

      id = R.id.camera_stitch_preview;
      ImageView cameraStitchPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraStitchPreview == null) {
        break missingId;
      }

      id = R.id.camera_stitch_preview_bg;
      LinearLayout cameraStitchPreviewBg = ViewBindings.findChildViewById(rootView, id);
      if (cameraStitchPreviewBg == null) {
        break missingId;
      }

      id = R.id.camera_take;
      AppCompatImageView cameraTake = ViewBindings.findChildViewById(rootView, id);
      if (cameraTake == null) {
        break missingId;
      }

      id = R.id.camera_vertical_hint;
      ImageView cameraVerticalHint = ViewBindings.findChildViewById(rootView, id);
      if (cameraVerticalHint == null) {
        break missingId;
      }

      id = R.id.change_mode;
      TextView changeMode = ViewBindings.findChildViewById(rootView, id);
      if (changeMode == null) {
        break missingId;
      }

      id = R.id.guide_preview;
      Map guidePreview = ViewBindings.findChildViewById(rootView, id);
      if (guidePreview == null) {
        break missingId;
      }

      id = R.id.image_stitching_progress_bar;
      CustomProgressbar imageStitchingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (imageStitchingProgressBar == null) {
        break missingId;
      }

      id = R.id.image_stitching_progress_bar_wrapper;
      RelativeLayout imageStitchingProgressBarWrapper = ViewBindings.findChildViewById(rootView, id);
      if (imageStitchingProgressBarWrapper == null) {
        break missingId;
      }

      id = R.id.img_close_menu;
      ImageView imgCloseMenu = ViewBindings.findChildViewById(rootView, id);
      if (imgCloseMenu == null) {
        break missingId;
      }

      id = R.id.img_menu;
      ImageView imgMenu = ViewBindings.findChildViewById(rootView, id);
      if (imgMenu == null) {
        break missingId;
      }

      id = R.id.img_move;
      ImageView imgMove = ViewBindings.findChildViewById(rootView, id);
      if (imgMove == null) {
        break missingId;
      }

      id = R.id.ll_btn_menu;
      LinearLayout llBtnMenu = ViewBindings.findChildViewById(rootView, id);
      if (llBtnMenu == null) {
        break missingId;
      }

      id = R.id.ll_menu;
      LinearLayout llMenu = ViewBindings.findChildViewById(rootView, id);
      if (llMenu == null) {
        break missingId;
      }

      id = R.id.rl_phone_tip;
      RelativeLayout rlPhoneTip = ViewBindings.findChildViewById(rootView, id);
      if (rlPhoneTip == null) {
        break missingId;
      }

      id = R.id.seekBar_iso;
      SeekBar seekBarIso = ViewBindings.findChildViewById(rootView, id);
      if (seekBarIso == null) {
        break missingId;
      }

      id = R.id.seekBar_iso_layout;
      LinearLayout seekBarIsoLayout = ViewBindings.findChildViewById(rootView, id);
      if (seekBarIsoLayout == null) {
        break missingId;
      }

      id = R.id.show_big_panorama;
      PinchImageView showBigPanorama = ViewBindings.findChildViewById(rootView, id);
      if (showBigPanorama == null) {
        break missingId;
      }

      id = R.id.txtEur;
      TextView txtEur = ViewBindings.findChildViewById(rootView, id);
      if (txtEur == null) {
        break missingId;
      }

      id = R.id.txt_line_feed;
      TextView txtLineFeed = ViewBindings.findChildViewById(rootView, id);
      if (txtLineFeed == null) {
        break missingId;
      }

      id = R.id.txt_tip;
      TextView txtTip = ViewBindings.findChildViewById(rootView, id);
      if (txtTip == null) {
        break missingId;
      }

      id = R.id.txt_torch;
      TextView txtTorch = ViewBindings.findChildViewById(rootView, id);
      if (txtTorch == null) {
        break missingId;
      }

      // This is the last lookup; reaching the return below means all 33 ids were found.
      id = R.id.weight_space1;
      View weightSpace1 = ViewBindings.findChildViewById(rootView, id);
      if (weightSpace1 == null) {
        break missingId;
      }

      // The RelativeLayout cast comes only after all lookups. So a tree lacking a child reports
      // that id first, while a complete tree whose root is another class fails here with
      // ClassCastException.
      return new ActivityDratelorVideoBinding((RelativeLayout) rootView,
          bottomControlPanelLayout, btnCameraCancel, btnCameraFinish, cameraAnimPreview,
          cameraFinishTake, cameraFinishView, cameraPhotoError, cameraPhotoErrorOrig,
          cameraPhotoGuideHint, cameraPreview, cameraRollback, cameraStitchPreview,
          cameraStitchPreviewBg, cameraTake, cameraVerticalHint, changeMode, guidePreview,
          imageStitchingProgressBar, imageStitchingProgressBarWrapper, imgCloseMenu, imgMenu,
          imgMove, llBtnMenu, llMenu, rlPhoneTip, seekBarIso, seekBarIsoLayout, showBigPanorama,
          txtEur, txtLineFeed, txtTip, txtTorch, weightSpace1);
    }
    // Runs only after a break, with id holding the failed lookup's id. getResourceName gives it in
    // package:type/entry form, so the message ends with, for example, id/camera_take.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is a NullPointerException even though nothing was dereferenced, so code that
    // handles a failed bind must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
