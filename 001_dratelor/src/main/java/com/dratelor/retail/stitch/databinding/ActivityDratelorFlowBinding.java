/*
 * Wraps the activity_dratelor_flow layout so the views it uses are reached through typed final
 * fields instead of repeated lookups. Control runs from either inflate overload to bind, which
 * finds each required descendant of the root by ID in a fixed order and only then calls the
 * private constructor. The first lookup that comes back null stops the sequence and turns into a
 * NullPointerException naming that ID, so no binding ever holds a partial set of views. Every
 * field is assigned once in the constructor and never changed, and the view objects stay owned by
 * the layout hierarchy.
 */
package com.dratelor.retail.stitch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.view.BoundingBoxesOverlayView;
import com.dratelor.retail.stitch.view.CameraPreview;
import com.dratelor.retail.stitch.view.CustomProgressbar;
import com.dratelor.retail.stitch.view.VerticalSeekBar;

/**
 * Holds typed references to the views of the activity_dratelor_flow layout. Each public field is
 * named after its view's ID in camel case, and none is null in a constructed binding.
 */
public final class ActivityDratelorFlowBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; bind casts the view it is given to
   * RelativeLayout, so a layout whose top element is another class fails with ClassCastException
   * before any field is set.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Fields are declared in alphabetical order of their layout IDs, the same order bind checks them
   * in, so keeping the declarations, the bind steps and the constructor arguments in step is
   * simplest when a view is added or removed.
   */
  @NonNull
  public final LinearLayout bottomControlPanelLayout;

  @NonNull
  public final BoundingBoxesOverlayView boundingBoxesOverlay;

  @NonNull
  public final AppCompatImageView btnBrightness;

  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final FrameLayout btnFocalMaxX;

  @NonNull
  public final AppCompatImageView btnFocalMaxXBg;

  @NonNull
  public final TextView btnFocalMaxXTxt;

  @NonNull
  public final AppCompatImageView btnFocalMinXBg;

  @NonNull
  public final TextView btnFocalMinXTxt;

  @NonNull
  public final FrameLayout btnFocalOriginalX;

  @NonNull
  public final AppCompatImageView btnFocalOriginalXBg;

  @NonNull
  public final TextView btnFocalOriginalXTxt;

  @NonNull
  public final TextView btnPreviewImages;

  @NonNull
  public final TextView btnPreviewVideo;

  @NonNull
  public final FrameLayout btnRatioMinX;

  @NonNull
  public final AppCompatImageView btnStartRecording;

  @NonNull
  public final AppCompatImageView btnStopRecording;

  @NonNull
  public final TextView btnSubmit;

  @NonNull
  public final AppCompatImageView btnTorchToggle;

  @NonNull
  public final AppCompatImageView btnVideoPlayPause;

  @NonNull
  public final LinearLayout buttonsOfControlPanel;

  @NonNull
  public final RelativeLayout buttonsOfNavigator;

  /**
   * The declared type here is the project's own view class; if the layout declares a different
   * class under camera_preview, the assignment in bind fails with ClassCastException instead of
   * the missing-view error.
   */
  @NonNull
  public final CameraPreview cameraPreview;

  @NonNull
  public final TextView cameraRecordingTips;

  @NonNull
  public final ImageView imageStitchedThumbWrapper;

  @NonNull
  public final CustomProgressbar imageStitchingProgressBar;

  @NonNull
  public final RelativeLayout imageStitchingProgressBarWrapper;

  @NonNull
  public final LinearLayout imageThumbnailLayout;

  @NonNull
  public final ImageView imageViewContainer;

  @NonNull
  public final CustomProgressbar imagesProcessingBar;

  @NonNull
  public final TextView imagesProcessingCaption;

  @NonNull
  public final RelativeLayout imagesProcessingWrapper;

  @NonNull
  public final LinearLayout imagesThumbnailGroup;

  @NonNull
  public final LinearLayout pauseRecordingWrapper;

  @NonNull
  public final LinearLayout previewSwitchLayout;

  @NonNull
  public final TextView recordingTimerText;

  @NonNull
  public final LinearLayout recordingTimerWrapper;

  /**
   * Like the other custom view fields, this only binds when the layout declares VerticalSeekBar or
   * a subclass for seek_bar_brightness.
   */
  @NonNull
  public final VerticalSeekBar seekBarBrightness;

  @NonNull
  public final LinearLayout seekBarOfBrightnessLayout;

  @NonNull
  public final LinearLayout startRecordingWrapper;

  @NonNull
  public final TextView txtWarningTips;

  @NonNull
  public final RelativeLayout videoPreviewLayout;

  @NonNull
  public final ImageView videoPreviewThumbnail;

  @NonNull
  public final VideoView videoPreviewWrapper;

  /**
   * Private, so bind is the only way to obtain an instance, and it calls this only after every
   * lookup has returned a non-null view; that is what makes the NonNull annotations on the fields
   * hold.
   */
  private ActivityDratelorFlowBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bottomControlPanelLayout,
      @NonNull BoundingBoxesOverlayView boundingBoxesOverlay,
      @NonNull AppCompatImageView btnBrightness, @NonNull TextView btnDelete,
      @NonNull FrameLayout btnFocalMaxX, @NonNull AppCompatImageView btnFocalMaxXBg,
      @NonNull TextView btnFocalMaxXTxt, @NonNull AppCompatImageView btnFocalMinXBg,
      @NonNull TextView btnFocalMinXTxt, @NonNull FrameLayout btnFocalOriginalX,
      @NonNull AppCompatImageView btnFocalOriginalXBg, @NonNull TextView btnFocalOriginalXTxt,
      @NonNull TextView btnPreviewImages, @NonNull TextView btnPreviewVideo,
      @NonNull FrameLayout btnRatioMinX, @NonNull AppCompatImageView btnStartRecording,
      @NonNull AppCompatImageView btnStopRecording, @NonNull TextView btnSubmit,
      @NonNull AppCompatImageView btnTorchToggle, @NonNull AppCompatImageView btnVideoPlayPause,
      @NonNull LinearLayout buttonsOfControlPanel, @NonNull RelativeLayout buttonsOfNavigator,
      @NonNull CameraPreview cameraPreview, @NonNull TextView cameraRecordingTips,
      @NonNull ImageView imageStitchedThumbWrapper,
      @NonNull CustomProgressbar imageStitchingProgressBar,
      @NonNull RelativeLayout imageStitchingProgressBarWrapper,
      @NonNull LinearLayout imageThumbnailLayout, @NonNull ImageView imageViewContainer,
      @NonNull CustomProgressbar imagesProcessingBar, @NonNull TextView imagesProcessingCaption,
      @NonNull RelativeLayout imagesProcessingWrapper,
      @NonNull LinearLayout imagesThumbnailGroup, @NonNull LinearLayout pauseRecordingWrapper,
      @NonNull LinearLayout previewSwitchLayout, @NonNull TextView recordingTimerText,
      @NonNull LinearLayout recordingTimerWrapper, @NonNull VerticalSeekBar seekBarBrightness,
      @NonNull LinearLayout seekBarOfBrightnessLayout,
      @NonNull LinearLayout startRecordingWrapper, @NonNull TextView txtWarningTips,
      @NonNull RelativeLayout videoPreviewLayout, @NonNull ImageView videoPreviewThumbnail,
      @NonNull VideoView videoPreviewWrapper) {
    // The fields keep the very view objects found in the hierarchy, so changes made through them
    // show directly on screen and they live exactly as long as that hierarchy does.
    this.rootView = rootView;
    this.bottomControlPanelLayout = bottomControlPanelLayout;
    this.boundingBoxesOverlay = boundingBoxesOverlay;
    this.btnBrightness = btnBrightness;
    this.btnDelete = btnDelete;
    this.btnFocalMaxX = btnFocalMaxX;
    this.btnFocalMaxXBg = btnFocalMaxXBg;
    this.btnFocalMaxXTxt = btnFocalMaxXTxt;
    this.btnFocalMinXBg = btnFocalMinXBg;
    this.btnFocalMinXTxt = btnFocalMinXTxt;
    this.btnFocalOriginalX = btnFocalOriginalX;
    this.btnFocalOriginalXBg = btnFocalOriginalXBg;
    this.btnFocalOriginalXTxt = btnFocalOriginalXTxt;
    this.btnPreviewImages = btnPreviewImages;
    this.btnPreviewVideo = btnPreviewVideo;
    this.btnRatioMinX = btnRatioMinX;
    this.btnStartRecording = btnStartRecording;
    this.btnStopRecording = btnStopRecording;
    this.btnSubmit = btnSubmit;
    this.btnTorchToggle = btnTorchToggle;
    this.btnVideoPlayPause = btnVideoPlayPause;
    this.buttonsOfControlPanel = buttonsOfControlPanel;
    this.buttonsOfNavigator = buttonsOfNavigator;
    this.cameraPreview = cameraPreview;
    this.cameraRecordingTips = cameraRecordingTips;
    this.imageStitchedThumbWrapper = imageStitchedThumbWrapper;
    this.imageStitchingProgressBar = imageStitchingProgressBar;
    this.imageStitchingProgressBarWrapper = imageStitchingProgressBarWrapper;
    this.imageThumbnailLayout = imageThumbnailLayout;
    this.imageViewContainer = imageViewContainer;
    this.imagesProcessingBar = imagesProcessingBar;
    this.imagesProcessingCaption = imagesProcessingCaption;
    this.imagesProcessingWrapper = imagesProcessingWrapper;
    this.imagesThumbnailGroup = imagesThumbnailGroup;
    this.pauseRecordingWrapper = pauseRecordingWrapper;
    this.previewSwitchLayout = previewSwitchLayout;
    this.recordingTimerText = recordingTimerText;
    this.recordingTimerWrapper = recordingTimerWrapper;
    this.seekBarBrightness = seekBarBrightness;
    this.seekBarOfBrightnessLayout = seekBarOfBrightnessLayout;
    this.startRecordingWrapper = startRecordingWrapper;
    this.txtWarningTips = txtWarningTips;
    this.videoPreviewLayout = videoPreviewLayout;
    this.videoPreviewThumbnail = videoPreviewThumbnail;
    this.videoPreviewWrapper = videoPreviewWrapper;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the same view that was passed to bind, or the one inflate created; this is what a
    // caller adds to the screen or to a parent.
    return rootView;
  }

  @NonNull
  public static ActivityDratelorFlowBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attachment, the inflated root gets no layout parameters from a
    // container, so any layout_ attributes on the root element of the XML have nothing to apply to
    // until the caller attaches the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDratelorFlowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, because with true LayoutInflater returns the parent
    // rather than the inflated root, and bind needs the root itself. The parent, when given, is
    // still passed so the root's layout_ attributes are turned into LayoutParams that match that
    // parent.
    View root = inflater.inflate(R.layout.activity_dratelor_flow, parent, false);
    // attachToParent true requires a non-null parent; with a null parent, the addView call throws
    // NullPointerException after inflation has already happened.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is bound after being attached, so a failed lookup throws while the root is already
    // a child of parent.
    return bind(root);
  }

  @NonNull
  public static ActivityDratelorFlowBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so the first missing view can be reported by name.
    int id;
    // Labelled block: any break jumps past the return to the error path below, with id still
    // holding the ID of the lookup that failed.
    missingId: {
      id = R.id.bottom_control_panel_layout;
      // findChildViewById looks through the descendants of rootView, not rootView itself, and
      // returns null when rootView is not a ViewGroup, which makes the very first check fail. The
      // generic result is cast on assignment, so a view of the wrong class throws
      // ClassCastException here rather than breaking out.
      LinearLayout bottomControlPanelLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlPanelLayout == null) {
        break missingId;
      }

      id = R.id.bounding_boxes_overlay;
      BoundingBoxesOverlayView boundingBoxesOverlay = ViewBindings.findChildViewById(rootView, id);
      if (boundingBoxesOverlay == null) {
        break missingId;
      }

      id = R.id.btn_brightness;
      AppCompatImageView btnBrightness = ViewBindings.findChildViewById(rootView, id);
      if (btnBrightness == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_focal_max_x;
      FrameLayout btnFocalMaxX = ViewBindings.findChildViewById(rootView, id);
      if (btnFocalMaxX == null) {
        break missingId;
      }

      id = R.id.btn_focal_max_x_bg;
      AppCompatImageView btnFocalMaxXBg = ViewBindings.findChildViewById(rootView, id);
      if (btnFocalMaxXBg == null) {
        break missingId;
      }

      id = R.id.btn_focal_max_x_txt;
      TextView btnFocalMaxXTxt = ViewBindings.findChildViewById(rootView, id);
      if (btnFocalMaxXTxt == null) {
        break missingId;
      }

      id = R.id.btn_focal_min_x_bg;
      AppCompatImageView btnFocalMinXBg = ViewBindings.findChildViewById(rootView, id);
      if (btnFocalMinXBg == null) {
        break missingId;
      }

      id = R.id.btn_focal_min_x_txt;
      TextView btnFocalMinXTxt = ViewBindings.findChildViewById(rootView, id);
      if (btnFocalMinXTxt == null) {
        break missingId;
      }

      id = R.id.btn_focal_original_x;
      FrameLayout btnFocalOriginalX = ViewBindings.findChildViewById(rootView, id);
      if (btnFocalOriginalX == null) {
        break missingId;
      }

      id = R.id.btn_focal_original_x_bg;
      AppCompatImageView btnFocalOriginalXBg = ViewBindings.findChildViewById(rootView, id);
      if (btnFocalOriginalXBg == null) {
        break missingId;
      }

      id = R.id.btn_focal_original_x_txt;
      TextView btnFocalOriginalXTxt = ViewBindings.findChildViewById(rootView, id);
      if (btnFocalOriginalXTxt == null) {
        break missingId;
      }

      id = R.id.btn_preview_images;
      TextView btnPreviewImages = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewImages == null) {
        break missingId;
      }

      id = R.id.btn_preview_video;
      TextView btnPreviewVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewVideo == null) {
        break missingId;
      }

      // Each step follows the same three-part pattern: set id, look up, break on null. A new step
      // that sets its variable but forgets to update id first would cause a failure to be reported
      // under the previous view's name.
      id = R.id.btn_ratio_min_x;
      FrameLayout btnRatioMinX = ViewBindings.findChildViewById(rootView, id);
      if (btnRatioMinX == null) {
        break missingId;
      }

      id = R.id.btn_start_recording;
      AppCompatImageView btnStartRecording = ViewBindings.findChildViewById(rootView, id);
      if (btnStartRecording == null) {
        break missingId;
      }

      id = R.id.btn_stop_recording;
      AppCompatImageView btnStopRecording = ViewBindings.findChildViewById(rootView, id);
      if (btnStopRecording == null) {
        break missingId;
      }

      id = R.id.btn_submit;
      TextView btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.btn_torch_toggle;
      AppCompatImageView btnTorchToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnTorchToggle == null) {
        break missingId;
      }

      id = R.id.btn_video_play_pause;
      AppCompatImageView btnVideoPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoPlayPause == null) {
        break missingId;
      }

      id = R.id.buttons_of_control_panel;
      LinearLayout buttonsOfControlPanel = ViewBindings.findChildViewById(rootView, id);
      if (buttonsOfControlPanel == null) {
        break missingId;
      }

      id = R.id.buttons_of_navigator;
      RelativeLayout buttonsOfNavigator = ViewBindings.findChildViewById(rootView, id);
      if (buttonsOfNavigator == null) {
        break missingId;
      }

      id = R.id.camera_preview;
      CameraPreview cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.camera_recording_tips;
      TextView cameraRecordingTips = ViewBindings.findChildViewById(rootView, id);
      if (cameraRecordingTips == null) {
        break missingId;
      }

      id = R.id.image_stitched_thumb_wrapper;
      ImageView imageStitchedThumbWrapper = ViewBindings.findChildViewById(rootView, id);
      if (imageStitchedThumbWrapper == null) {
        break missingId;
      }

      id = R.id.image_stitching_progress_bar;
      CustomProgressbar imageStitchingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (imageStitchingProgressBar == null) {
        break missingId;
      }

      // Because checks run in a fixed order, only the first absent ID is ever reported; if both
      // image_stitching_progress_bar_wrapper and txt_warning_tips were absent, the message would
      // name only image_stitching_progress_bar_wrapper and the second would surface only after the
      // first is restored.
      id = R.id.image_stitching_progress_bar_wrapper;
      RelativeLayout imageStitchingProgressBarWrapper = ViewBindings.findChildViewById(rootView, id);
      if (imageStitchingProgressBarWrapper == null) {
        break missingId;
      }

      id = R.id.image_thumbnail_layout;
      LinearLayout imageThumbnailLayout = ViewBindings.findChildViewById(rootView, id);
      if (imageThumbnailLayout == null) {
        break missingId;
      }

      id = R.id.image_view_container;
      ImageView imageViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (imageViewContainer == null) {
        break missingId;
      }

      id = R.id.images_processing_bar;
      CustomProgressbar imagesProcessingBar = ViewBindings.findChildViewById(rootView, id);
      if (imagesProcessingBar == null) {
        break missingId;
      }

      id = R.id.images_processing_caption;
      TextView imagesProcessingCaption = ViewBindings.findChildViewById(rootView, id);
      if (imagesProcessingCaption == null) {
        break missingId;
      }

      id = R.id.images_processing_wrapper;
      RelativeLayout imagesProcessingWrapper = ViewBindings.findChildViewById(rootView, id);
      if (imagesProcessingWrapper == null) {
        break missingId;
      }

      id = R.id.images_thumbnail_group;
      LinearLayout imagesThumbnailGroup = ViewBindings.findChildViewById(rootView, id);
      if (imagesThumbnailGroup == null) {
        break missingId;
      }

      id = R.id.pause_recording_wrapper;
      LinearLayout pauseRecordingWrapper = ViewBindings.findChildViewById(rootView, id);
      if (pauseRecordingWrapper == null) {
        break missingId;
      }

      id = R.id.preview_switch_layout;
      LinearLayout previewSwitchLayout = ViewBindings.findChildViewById(rootView, id);
      if (previewSwitchLayout == null) {
        break missingId;
      }

      id = R.id.recording_timer_text;
      TextView recordingTimerText = ViewBindings.findChildViewById(rootView, id);
      if (recordingTimerText == null) {
        break missingId;
      }

      id = R.id.recording_timer_wrapper;
      LinearLayout recordingTimerWrapper = ViewBindings.findChildViewById(rootView, id);
      if (recordingTimerWrapper == null) {
        break missingId;
      }

      id = R.id.seek_bar_brightness;
      VerticalSeekBar seekBarBrightness = ViewBindings.findChildViewById(rootView, id);
      if (seekBarBrightness == null) {
        break missingId;
      }

      id = R.id.seek_bar_of_brightness_layout;
      LinearLayout seekBarOfBrightnessLayout = ViewBindings.findChildViewById(rootView, id);
      if (seekBarOfBrightnessLayout == null) {
        break missingId;
      }

      id = R.id.start_recording_wrapper;
      LinearLayout startRecordingWrapper = ViewBindings.findChildViewById(rootView, id);
      if (startRecordingWrapper == null) {
        break missingId;
      }

      id = R.id.txt_warning_tips;
      TextView txtWarningTips = ViewBindings.findChildViewById(rootView, id);
      if (txtWarningTips == null) {
        break missingId;
      }

      id = R.id.video_preview_layout;
      RelativeLayout videoPreviewLayout = ViewBindings.findChildViewById(rootView, id);
      if (videoPreviewLayout == null) {
        break missingId;
      }

      id = R.id.video_preview_thumbnail;
      ImageView videoPreviewThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (videoPreviewThumbnail == null) {
        break missingId;
      }

      // This is the last required view; once it is found, every local used by the constructor call
      // below has been checked for null.
      id = R.id.video_preview_wrapper;
      VideoView videoPreviewWrapper = ViewBindings.findChildViewById(rootView, id);
      if (videoPreviewWrapper == null) {
        break missingId;
      }

      // Reached only when no break ran; the cast of rootView is the one check on the root's own
      // class, and it comes after the child lookups, so a missing child is reported before a wrong
      // root type.
      return new ActivityDratelorFlowBinding((RelativeLayout) rootView, bottomControlPanelLayout,
          boundingBoxesOverlay, btnBrightness, btnDelete, btnFocalMaxX, btnFocalMaxXBg,
          btnFocalMaxXTxt, btnFocalMinXBg, btnFocalMinXTxt, btnFocalOriginalX, btnFocalOriginalXBg,
          btnFocalOriginalXTxt, btnPreviewImages, btnPreviewVideo, btnRatioMinX,
          btnStartRecording, btnStopRecording, btnSubmit, btnTorchToggle, btnVideoPlayPause,
          buttonsOfControlPanel, buttonsOfNavigator, cameraPreview, cameraRecordingTips,
          imageStitchedThumbWrapper, imageStitchingProgressBar, imageStitchingProgressBarWrapper,
          imageThumbnailLayout, imageViewContainer, imagesProcessingBar, imagesProcessingCaption,
          imagesProcessingWrapper, imagesThumbnailGroup, pauseRecordingWrapper,
          previewSwitchLayout, recordingTimerText, recordingTimerWrapper, seekBarBrightness,
          seekBarOfBrightnessLayout, startRecordingWrapper, txtWarningTips, videoPreviewLayout,
          videoPreviewThumbnail, videoPreviewWrapper);
    }
    // Runs only after a break, when id holds the failing lookup. getResourceName gives the
    // package:type/entry form, so a missing btn_submit is reported as
    // com.dratelor.retail.stitch:id/btn_submit.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown rather than a binding with null fields, so any caller that
    // gets an instance can use every field without null checks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
