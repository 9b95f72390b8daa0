/*
 * Binds the activity_dratelor_classic layout to typed fields: inflate builds the view tree, then
 * bind looks up a fixed list of ids beneath the root and hands every view it finds to the private
 * constructor. Two of the ids mark nested layouts, and each is wrapped in its own binding class
 * during the same pass. The first id with no matching view ends the pass and raises an exception
 * naming that resource, so a binding either has every field set or is never created. All fields
 * are final and assigned once, so callers can read them at any time after construction without
 * null checks.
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

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.view.CameraPreview;
import com.dratelor.retail.stitch.view.CustomProgressbar;
import com.dratelor.retail.stitch.view.OverlapZoneGuideView;
import com.dratelor.retail.stitch.view.PinchImageView;

/**
 * Holds direct references to the views of the activity_dratelor_classic layout so callers avoid
 * repeated id lookups. Instances come only from inflate or bind.
 */
public final class ActivityDratelorClassicBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to RelativeLayout; getRoot returns it unchanged, so for inflate
   * it is the newly inflated layout root.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public field holds the view found under the matching id in bind, typed as that id's
   * lookup was typed, so callers need no casts.
   */
  @NonNull
  public final LinearLayout bottomControlPanelLayout;

  @NonNull
  public final ImageView btnCameraCancel;

  @NonNull
  public final AppCompatImageView btnCameraFinish;

  @NonNull
  public final AppCompatImageView cameraAnimGuid;

  @NonNull
  public final ImageView cameraAnimGuidAbove;

  @NonNull
  public final AppCompatImageView cameraAnimGuidBg;

  @NonNull
  public final RelativeLayout cameraAnimGuidLayout;

  @NonNull
  public final ImageView cameraAnimPreview;

  @NonNull
  public final ImageView cameraGuidLeft;

  @NonNull
  public final TextView cameraPhotoError;

  @NonNull
  public final TextView cameraPhotoGuideHint;

  /**
   * Typed as the custom CameraPreview, so bind's lookup fails with a ClassCastException if the
   * view under camera_preview is any other class.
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
  public final TextView changeMode;

  @NonNull
  public final CustomProgressbar imageStitchingProgressBar;

  @NonNull
  public final RelativeLayout imageStitchingProgressBarWrapper;

  @NonNull
  public final ImageView imgCloseMenu;

  @NonNull
  public final ImageView imgIso;

  @NonNull
  public final ImageView imgMenu;

  @NonNull
  public final ImageView imgTorch;

  @NonNull
  public final LinearLayout llBtnMenu;

  @NonNull
  public final LinearLayout llMenu;

  /**
   * Holds a binding object rather than a view: the included layout's own views are reached through
   * this binding's fields, built by its bind on the view under product_price_tag_overlay.
   */
  @NonNull
  public final DratelorProductPriceTagOverlayBinding productPriceTagOverlay;

  /**
   * Same arrangement as productPriceTagOverlay, built from the view found under
   * pure_price_tag_overlay.
   */
  @NonNull
  public final DratelorPurePriceTagOverlayBinding purePriceTagOverlay;

  @NonNull
  public final SeekBar seekBarIso;

  @NonNull
  public final LinearLayout seekBarIsoLayout;

  @NonNull
  public final PinchImageView showBigPanorama;

  @NonNull
  public final OverlapZoneGuideView showOverlappingImage;

  @NonNull
  public final TextView txtEur;

  @NonNull
  public final TextView txtTorch;

  /**
   * Kept as a plain View, so only View methods are available on it without a cast; bind checks
   * only that it exists.
   */
  @NonNull
  public final View weightSpace1;

  /**
   * Private, so only bind can call it, and it does so only after every lookup has returned a
   * non-null view; the constructor itself checks nothing and just stores each argument.
   */
  private ActivityDratelorClassicBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bottomControlPanelLayout, @NonNull ImageView btnCameraCancel,
      @NonNull AppCompatImageView btnCameraFinish, @NonNull AppCompatImageView cameraAnimGuid,
      @NonNull ImageView cameraAnimGuidAbove, @NonNull AppCompatImageView cameraAnimGuidBg,
      @NonNull RelativeLayout cameraAnimGuidLayout, @NonNull ImageView cameraAnimPreview,
      @NonNull ImageView cameraGuidLeft, @NonNull TextView cameraPhotoError,
      @NonNull TextView cameraPhotoGuideHint, @NonNull CameraPreview cameraPreview,
      @NonNull AppCompatImageView cameraRollback, @NonNull ImageView cameraStitchPreview,
      @NonNull LinearLayout cameraStitchPreviewBg, @NonNull AppCompatImageView cameraTake,
      @NonNull TextView changeMode, @NonNull CustomProgressbar imageStitchingProgressBar,
      @NonNull RelativeLayout imageStitchingProgressBarWrapper, @NonNull ImageView imgCloseMenu,
      @NonNull ImageView imgIso, @NonNull ImageView imgMenu, @NonNull ImageView imgTorch,
      @NonNull LinearLayout llBtnMenu, @NonNull LinearLayout llMenu,
      @NonNull DratelorProductPriceTagOverlayBinding productPriceTagOverlay,
      @NonNull DratelorPurePriceTagOverlayBinding purePriceTagOverlay,
      @NonNull SeekBar seekBarIso, @NonNull LinearLayout seekBarIsoLayout,
      @NonNull PinchImageView showBigPanorama,
      @NonNull OverlapZoneGuideView showOverlappingImage, @NonNull TextView txtEur,
      @NonNull TextView txtTorch, @NonNull View weightSpace1) {
    // Plain field stores with no dependence on one another, so their order has no effect.
    this.rootView = rootView;
    this.bottomControlPanelLayout = bottomControlPanelLayout;
    this.btnCameraCancel = btnCameraCancel;
    this.btnCameraFinish = btnCameraFinish;
    this.cameraAnimGuid = cameraAnimGuid;
    this.cameraAnimGuidAbove = cameraAnimGuidAbove;
    this.cameraAnimGuidBg = cameraAnimGuidBg;
    this.cameraAnimGuidLayout = cameraAnimGuidLayout;
    this.cameraAnimPreview = cameraAnimPreview;
    this.cameraGuidLeft = cameraGuidLeft;
    this.cameraPhotoError = cameraPhotoError;
    this.cameraPhotoGuideHint = cameraPhotoGuideHint;
    this.cameraPreview = cameraPreview;
    this.cameraRollback = cameraRollback;
    this.cameraStitchPreview = cameraStitchPreview;
    this.cameraStitchPreviewBg = cameraStitchPreviewBg;
    this.cameraTake = cameraTake;
    this.changeMode = changeMode;
    this.imageStitchingProgressBar = imageStitchingProgressBar;
    this.imageStitchingProgressBarWrapper = imageStitchingProgressBarWrapper;
    this.imgCloseMenu = imgCloseMenu;
    this.imgIso = imgIso;
    this.imgMenu = imgMenu;
    this.imgTorch = imgTorch;
    this.llBtnMenu = llBtnMenu;
    this.llMenu = llMenu;
    this.productPriceTagOverlay = productPriceTagOverlay;
    this.purePriceTagOverlay = purePriceTagOverlay;
    this.seekBarIso = seekBarIso;
    this.seekBarIsoLayout = seekBarIsoLayout;
    this.showBigPanorama = showBigPanorama;
    this.showOverlappingImage = showOverlappingImage;
    this.txtEur = txtEur;
    this.txtTorch = txtTorch;
    this.weightSpace1 = weightSpace1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the stored root rather than searching again, so repeated calls give the same object.
    return rootView;
  }

  @NonNull
  public static ActivityDratelorClassicBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build layout params from, so the root keeps
    // none from a parent and is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDratelorClassicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false. A non-null parent is still used to build the
    // root's layout params, and this way the inflater returns the layout root itself rather than
    // the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.activity_dratelor_classic, parent, false);
    // Attaching is done by hand after inflating; a caller passing true must also pass a non-null
    // parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookups and the check for missing views all happen in bind, so inflated and existing
    // views go through the same path.
    return bind(root);
  }

  /**
   * Also usable on a view tree inflated elsewhere, such as one set as an activity's content view;
   * rootView must be a RelativeLayout that holds every id listed below.
   */
  @NonNull
  public static ActivityDratelorClassicBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Labeled block: any break jumps past the return to the error path, and id still holds the id
    // that failed. For example, if camera_preview is absent, the eleven lookups before it succeed,
    // id is left as R.id.camera_preview, and the exception names that resource.
    missingId: {
      id = R.id.bottom_control_panel_layout;
      // findChildViewById returns null when no matching view is found, which is what each null
      // check relies on. Its result is assigned to the declared type here, so a view of an
      // unexpected class fails at the assignment with a ClassCastException instead.
      LinearLayout bottomControlPanelLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlPanelLayout == null) {
        break missingId;
      }

      id = R.id.btn_camera_cancel;
      ImageView btnCameraCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraCancel == null) {
        break missingId;
      }

      id = R.id.btn_camera_finish;
      AppCompatImageView btnCameraFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraFinish == null) {
        break missingId;
      }

      id = R.id.camera_anim_guid;
      AppCompatImageView cameraAnimGuid = ViewBindings.findChildViewById(rootView, id);
      if (cameraAnimGuid == null) {
        break missingId;
      }

      id = R.id.camera_anim_guid_above;
      ImageView cameraAnimGuidAbove = ViewBindings.findChildViewById(rootView, id);
      if (cameraAnimGuidAbove == null) {
        break missingId;
      }

      id = R.id.camera_anim_guid_bg;
      AppCompatImageView cameraAnimGuidBg = ViewBindings.findChildViewById(rootView, id);
      if (cameraAnimGuidBg == null) {
        break missingId;
      }

      id = R.id.camera_anim_guid_layout;
      RelativeLayout cameraAnimGuidLayout = ViewBindings.findChildViewById(rootView, id);
      if (cameraAnimGuidLayout == null) {
        break missingId;
      }

      id = R.id.camera_anim_preview;
      ImageView cameraAnimPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraAnimPreview == null) {
        break missingId;
      }

      id = R.id.camera_guid_left;
      ImageView cameraGuidLeft = ViewBindings.findChildViewById(rootView, id);
      if (cameraGuidLeft == null) {
        break missingId;
      }

      id = R.id.camera_photo_error;
      TextView cameraPhotoError = ViewBindings.findChildViewById(rootView, id);
      if (cameraPhotoError == null) {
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

      id = R.id.change_mode;
      TextView changeMode = ViewBindings.findChildViewById(rootView, id);
      if (changeMode == null) {
        break missingId;
      }

      id = R.id.image_stitching_progress_bar;
      // Same pattern as every lookup: set id first, then look up, so a null result leaves the
      // failing id in place for the message.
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

      id = R.id.img_iso;
      ImageView imgIso = ViewBindings.findChildViewById(rootView, id);
      if (imgIso == null) {
        break missingId;
      }

      id = R.id.img_menu;
      ImageView imgMenu = ViewBindings.findChildViewById(rootView, id);
      if (imgMenu == null) {
        break missingId;
      }

      id = R.id.img_torch;
      ImageView imgTorch = ViewBindings.findChildViewById(rootView, id);
      if (imgTorch == null) {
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

      id = R.id.product_price_tag_overlay;
      // Looked up as a plain View because the id marks an included layout; only its presence is
      // checked before it is wrapped.
      View productPriceTagOverlay = ViewBindings.findChildViewById(rootView, id);
      if (productPriceTagOverlay == null) {
        break missingId;
      }
      // The nested binding is built right away, before the remaining lookups; if a later id turns
      // out missing, this object is just dropped when bind throws.
      DratelorProductPriceTagOverlayBinding productPriceTagOverlayBinding = DratelorProductPriceTagOverlayBinding.bind(productPriceTagOverlay);

      id = R.id.pure_price_tag_overlay;
      View purePriceTagOverlay = ViewBindings.findChildViewById(rootView, id);
      if (purePriceTagOverlay == null) {
        break missingId;
      }
      // Wraps the second included layout the same way, again before the remaining lookups run.
      DratelorPurePriceTagOverlayBinding purePriceTagOverlayBinding = DratelorPurePriceTagOverlayBinding.bind(purePriceTagOverlay);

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

      id = R.id.show_overlapping_image;
      OverlapZoneGuideView showOverlappingImage = ViewBindings.findChildViewById(rootView, id);
      if (showOverlappingImage == null) {
        break missingId;
      }

      id = R.id.txtEur;
      TextView txtEur = ViewBindings.findChildViewById(rootView, id);
      if (txtEur == null) {
        break missingId;
      }

      id = R.id.txt_torch;
      TextView txtTorch = ViewBindings.findChildViewById(rootView, id);
      if (txtTorch == null) {
        break missingId;
      }

      // Final lookup; once it passes, every local variable in this block is non-null, which the
      // constructor call depends on.
      id = R.id.weight_space1;
      View weightSpace1 = ViewBindings.findChildViewById(rootView, id);
      if (weightSpace1 == null) {
        break missingId;
      }

      // The cast fixes the root type the class exposes: a root that is not a RelativeLayout fails
      // here with a ClassCastException even when every id was found.
      return new ActivityDratelorClassicBinding((RelativeLayout) rootView,
          bottomControlPanelLayout, btnCameraCancel, btnCameraFinish, cameraAnimGuid,
          cameraAnimGuidAbove, cameraAnimGuidBg, cameraAnimGuidLayout, cameraAnimPreview,
          cameraGuidLeft, cameraPhotoError, cameraPhotoGuideHint, cameraPreview, cameraRollback,
          cameraStitchPreview, cameraStitchPreviewBg, cameraTake, changeMode,
          imageStitchingProgressBar, imageStitchingProgressBarWrapper, imgCloseMenu, imgIso, imgMenu,
          imgTorch, llBtnMenu, llMenu, productPriceTagOverlayBinding, purePriceTagOverlayBinding,
          seekBarIso, seekBarIsoLayout, showBigPanorama, showOverlappingImage, txtEur, txtTorch,
          weightSpace1);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name, so the message shows a readable resource name rather than an
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers see a NullPointerException for a missing view, with the resource name appended to a
    // fixed prefix by concat.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
