/*
 * Runs the continuous-capture stitching screen. It shows a camera preview and records while a
 * background StitchingCameraThread collects keyframes for a FlowStitch panorama. Afterwards it
 * shows the panorama, numbered keyframe thumbnails and an optional recorded video for review and
 * submission. Screen state moves through StitchingPhase values, mostly set by
 * flowStitchPhaseDisplay, and a finished result leads to a worker thread that hands each keyframe
 * to DratelorCamera.onTakeSinglePicture. Worker threads report back through the main-looper
 * mHandler and through string events on the shared SharedDataManager, which this fragment also
 * observes, and submission waits until that handover has finished. Device tilt and speed from
 * CameraSensorListener, and an optional first-keyframe angle model, can end a recording by
 * publishing error events.
 */
package com.dratelor.retail.stitch.fragments.flow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dratelor.cvml.FlowStitch;
import com.dratelor.cvml.ImageQualityEvaluator;
import com.dratelor.retail.stitch.CameraConfig;
import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.StitchingCameraActivity;
import com.dratelor.retail.stitch.common.Camera2Proxy;
import com.dratelor.retail.stitch.common.CameraSensorListener;
import com.dratelor.retail.stitch.common.Constants;
import com.dratelor.retail.stitch.common.ErrorMessage;
import com.dratelor.retail.stitch.common.OnFlowStitchCompleteCallback;
import com.dratelor.retail.stitch.common.OnGyroSensorCallback;
import com.dratelor.retail.stitch.common.SharedDataManager;
import com.dratelor.retail.stitch.common.StitchingMode;
import com.dratelor.retail.stitch.common.StitchingPhase;
import com.dratelor.retail.stitch.common.ThumbnailAdaptor;
import com.dratelor.retail.stitch.fragments.BaseStitchingFragment;
import com.dratelor.retail.stitch.utils.Assets;
import com.dratelor.retail.stitch.utils.ImageUtils;
import com.dratelor.retail.stitch.utils.JSONUtils;
import com.dratelor.retail.stitch.utils.LocalDisplay;
import com.dratelor.retail.stitch.utils.LogReporter;
import com.dratelor.retail.stitch.view.BoundingBoxesOverlayView;
import com.dratelor.retail.stitch.view.CameraPreview;
import com.dratelor.retail.stitch.view.ConfirmDialog;
import com.dratelor.retail.stitch.view.CustomProgressbar;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONObject;

/**
 * Fragment for the flow stitching mode; as a SharedDataManager.DataObserver it acts on the
 * "Dismiss-Of-Guide" and "Flow-Of-Single-Images-Completed" events and ignores other strings.
 */
public class StitchingCameraFragment extends BaseStitchingFragment implements SharedDataManager.DataObserver {

    private static final String TAG = StitchingCameraFragment.class.getCanonicalName();
    /**
     * Copied from CameraConfig.isEnableUploadVideo in onCreate.
     */
    public boolean videoCachedSupported = false;
    public boolean autoExposureLocked = true;
    // 界面布局
    public RelativeLayout stitchingProgressBarWrapper;
    public RelativeLayout imagesProcessingBarWrapper;
    public CustomProgressbar stitchingProgressBar;
    public CustomProgressbar imagesProcessingBar;
    public TextView recordingTimerTextView;
    public BoundingBoxesOverlayView boundingBoxesOverlayView;
    public CameraPreview mCameraView;
    public VideoView mVideoView;
    public ImageView btnStartRecording;
    public ImageView btnStopRecording;
    public ImageView btnVideoPlayPause;
    public ImageView videoPreviewThumbnailView;
    public ImageView btnTorchToggle;
    public ImageView btnBrightnessToggle;

    public FrameLayout btnFocal05xRatio;

    public FrameLayout btnFocal1xRatio;

    public FrameLayout btnFocal5xRatio;

    public ImageView btnFocal05xRatioBG;

    public ImageView btnFocal1xRatioBG;

    public ImageView btnFocal5xRatioBG;

    public TextView btnFocal05xRatioTxt;
    public TextView btnFocal1xRatioTxt;
    public TextView btnFocal5xRatioTxt;
    public TextView btnSubmit;
    public TextView btnDelete;
    public TextView btnVideoPreview;
    public TextView btnImagesPreview;
    public TextView txtWarningTips;
    public LinearLayout layoutOfBrightness;
    public SeekBar seekBarOfBrightness;
    public RelativeLayout videoPreviewLayout;
    public Handler recordingTimerHandler;
    public Handler seekbarTimerHandler;
    /**
     * Seconds counted by timeCounterRunnable; reset by startRecordingTimer, onReshoot and the
     * preview phase display.
     */
    public int recordingSecsElapsed = 0;
    /**
     * Recording cap taken from CameraConfig; 0 or less means no cap.
     */
    public int maxRecordingInSecs = 0;
    public boolean isRecording = false;
    public boolean isTorchOn = false;
    public boolean isBrightnessSeeking = false;
    /**
     * Time of the last brightness change, read by the delayed hide check in
     * hideBrightnessSeekBarIn3Secs.
     */
    public long lastTSOfBrightnessChanged = 0L;
    public int currentTaskId = 0;
    public int maxBrightness;
    public int minBrightness;
    public int progressBrightness;
    public PopupWindow zoomGuidePopupWindow;
    public PopupWindow brightnessGuidePopupWindow;
    /**
     * Shared event channel: this fragment publishes error and completion strings to it and
     * receives events through onDataChanged.
     */
    protected SharedDataManager sharedDataManager;
    // 预览图片
    private ImageView imageViewer;
    private ImageView imageStitchedThumbWrapper;
    private LinearLayout imagesThumbnailLayout;
    /**
     * Currently highlighted thumbnail: -1 is the panorama, 0 and up index the keyframe strip.
     */
    private int selectedPosition = -1;
    // 视频播放
    private boolean isVideoPlaying = false;
    private boolean isVideoPrepared = false;
    /**
     * Path last passed to onLoadUpVideo, reused to reload when play is tapped before preparation
     * and logged on playback errors.
     */
    private String currentVideoPath = "";
    // 处理状态标志
    protected boolean isReadyForSubmit = false;
    /**
     * Set when Submit is tapped before the handover is done, so the completion event can replay
     * the click.
     */
    protected boolean isSubmitBtnWaitCompletable = false;
    // 其他变量
    StitchingPhase phase = StitchingPhase.UNSTARTED;
    Camera2Proxy mCameraProxy;
    /**
     * Zoom factor written into each keyframe's EXIF during the handover; starts at 1.0.
     */
    float zoomRatioSelected = 1.0f;
    FlowStitch mStitcher = null;
    /**
     * Full-size keyframe paths, replaced as a whole by the stitch callback and index-aligned with
     * keyFrameThumbImages for the thumbnail strip.
     */
    public List<String> keyFrameImages = new ArrayList<>();
    public List<String> keyFrameThumbImages = new ArrayList<>();
    /**
     * Path of the stitched panorama; empty until a result arrives, which is how onComplete tells
     * whether a paused result is already stored.
     */
    public String imageStitched = "";
    public FlowStitch.StitchOutput stitchOutput = null;
    public StitchingCameraThread mStitchingCameraThread = null;
    public boolean isStitcherFailed = false;
    String[] errorHints = {};
    // 摄像头相关配置
    public CameraConfig mCameraConfig = null;
    Animation mLoadingAnimation;
    public String basePath = "";
    /**
     * Time of the last hint that carried text.
     */
    long lastHintTime = 0L;
    /**
     * Together with lastHintTime, this throttles hints. See callbackHintUser.
     */
    int lastHintLevel = 0;
    // 模型加载状态
    public boolean isLoadModelEnd = false; // model init end
    public boolean isInitModelSuccess = false; // model init result, are permit to use?
    public ImageQualityEvaluator mImageQualityEvaluator = null;
    /**
     * Counted down once when model loading ends, whatever the outcome; onFirstKeyframeSaved waits
     * on it.
     */
    private final CountDownLatch modelLoadedLatch = new CountDownLatch(1);
    /**
     * Main-looper handler that worker threads use to post UI work; its queue is emptied in
     * onDestroy.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak self-reference checked by worker threads so they stop or skip UI work once the fragment
     * is gone.
     */
    private WeakReference<StitchingCameraFragment> fragmentRef;
    private Thread imagesProcessingThread;
    private Thread largeAngleCheckThread = null;
    public boolean isTerminated = false;
    /**
     * Cleared after the first video load so the poster thumbnail is set only once.
     */
    public boolean isFirstLoadUpVideoPreview = true;
    public OnGyroSensorCallback sensorCallback = getSensorCallbackInstance();
    /**
     * Ticks once per second on recordingTimerHandler while isRecording is true, advancing
     * recordingSecsElapsed and showing it as HH:MM:SS. It reschedules itself on each tick, so
     * clearing isRecording or removing the callback ends the chain.
     */
    public Runnable timeCounterRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRecording) {
                // With maxRecordingInSecs = 60, the tick that would make 61 finds 60 >= 60,
                // publishes ERROR_RECORDING_EXCEED_MAX_SECS and returns without rescheduling, so
                // the display stays at 00:01:00.
                if (maxRecordingInSecs > 0 && recordingSecsElapsed >= maxRecordingInSecs) {
                    DratelorCamera.getInstance().log(TAG, "拍摄时长超限制！");
                    LogReporter.stitchingOverRecording(recordingSecsElapsed, maxRecordingInSecs);
                    sharedDataManager.setSharedData("ERROR_RECORDING_EXCEED_MAX_SECS");
                    return;
                }

                recordingSecsElapsed++;
                // Splits total seconds into fields, e.g. 3725 gives 3725 / 3600 = 1 hour, (3725 %
                // 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds, shown as 01:02:05.
                int hours = recordingSecsElapsed / 3600;
                int minutes = (recordingSecsElapsed % 3600) / 60;
                int seconds = recordingSecsElapsed % 60;
                String timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                recordingTimerTextView.setText(timeString);
                recordingTimerHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Receives the stitcher's output with the full-size and thumbnail keyframe paths. In both
     * accepted phases it stores them; only in WAITING_FOR_CALLBACK does it also start the
     * per-image handover thread and show the results, while in PAUSED onComplete later uses the
     * stored values.
     */
    public OnFlowStitchCompleteCallback onFlowStitchCompleteCallback = (stitchOutput, keyFrameImages, keyFrameThumbImages) -> {
        // A result arriving in any other phase, such as PREVIEW after a reset, is dropped without
        // touching state.
        if (phase != StitchingPhase.WAITING_FOR_CALLBACK && phase != StitchingPhase.PAUSED) {
            return;
        }
        // A terminated session still stores and shows its result but is not reported as a
        // completed stitch.
        if (!isTerminated) {
            LogReporter.stitchingCompleted(recordingSecsElapsed, keyFrameImages.size());
        }
        long startTime = System.currentTimeMillis();
        this.keyFrameImages = keyFrameImages;
        this.keyFrameThumbImages = keyFrameThumbImages;
        imageStitched = stitchOutput.panoPath;
        this.stitchOutput = stitchOutput;
        // 暂停状态下只保存结果，等待用户点击完成
        if (phase != StitchingPhase.WAITING_FOR_CALLBACK) {
            return;
        }
        // Interrupts a handover thread left from an earlier result before a new one is started.
        if (imagesProcessingThread != null) {
            imagesProcessingThread.interrupt();
            imagesProcessingThread = null;
        }
        // Starts the caption at image 1 of N before the worker's first progress post arrives, e.g.
        // "1 of 12" for twelve keyframes.
        String caption = String.format(getText(R.string.waiting_for_images_processing).toString(), 1, keyFrameImages.size());
        ((TextView) imagesProcessingBarWrapper.findViewById(R.id.images_processing_caption)).setText(caption);
        if (keyFrameImages.size() >= LogReporter.EXCESSIVE_IMAGES_THRESHOLD) {
            LogReporter.stitchingExcessiveImage(recordingSecsElapsed, keyFrameImages.size());
        }
        spaceStatus(keyFrameImages.size());
        // Worker that hands each keyframe to DratelorCamera in order with a 250 ms pause between
        // images, so 20 keyframes take about 5 s. It walks the callback's own keyFrameImages
        // parameter rather than the field, so a later reset of the field does not change the list
        // it reads.
        imagesProcessingThread = new Thread(() -> {
            // fragmentRef is weak, so a fragment that has already been collected ends the worker
            // before any work is done.
            if (fragmentRef.get() == null) {
                return;
            }
            int total = keyFrameImages.size();
            // The interrupt flag is tested before each image, so interrupt() from onQuit,
            // onReshoot, onDestroy or a newer callback stops the loop between images.
            for (int i = 0; i < total && !Thread.currentThread().isInterrupted(); i++) {
                int index = i + 1;
                DratelorCamera.logger.i(TAG, "Processing image: " + index);
                final int position = i;
                // Progress text is posted to the main-thread handler; each post re-reads the weak
                // reference and skips the update once the activity is gone or finishing.
                mHandler.post(() -> {
                    StitchingCameraFragment fragment = fragmentRef.get();
                    Activity activity = fragment != null ? fragment.getActivity() : null;
                    if (fragment == null || activity == null || activity.isFinishing()) {
                        return;
                    }
                    try {
                        // 每 5 张刷新一次进度文字
                        if (imagesProcessingBarWrapper.getVisibility() == View.VISIBLE && position % 5 == 0) {
                            // Positions 0, 5, 10 and so on update the text, shown 1-based, so for
                            // 12 images the caption reads 1, 6 and 11 of 12.
                            String progress = String.format(fragment.getString(R.string.waiting_for_images_processing), position + 1, total);
                            ((TextView) imagesProcessingBarWrapper.findViewById(R.id.images_processing_caption)).setText(progress);
                        }
                    } catch (Exception e) {
                        DratelorCamera.logger.e(TAG, "Error updating UI: " + e.getMessage());
                    }
                });
                // If the list holds fewer than i + 1 entries, the thread ends here without marking
                // the flow ready.
                if (keyFrameImages.size() <= i) {
                    return;
                }
                // The chosen zoom ratio is written into the image's EXIF, and the path returned by
                // embedZoomRatioInExif is the one handed on.
                String imagePath = ImageUtils.embedZoomRatioInExif(keyFrameImages.get(i), String.valueOf(zoomRatioSelected));
                JSONObject jsonObject = new JSONObject();
                String metricsJsonString = jsonObject.length() > 0 ? jsonObject.toString() : "";
                // Each image gets a 1-based index, matching its thumbnail badge, and a fresh
                // random UUID.
                DratelorCamera.getInstance().onTakeSinglePicture(
                        imagePath,
                        index,
                        UUID.randomUUID().toString(),
                        metricsJsonString
                );
                // An interrupt during the pause restores the interrupt flag and ends the thread,
                // so the completion post below is skipped and isReadyForSubmit stays false.
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    DratelorCamera.logger.i(TAG, "exception when sleep 250ms for onTakeSinglePicture");
                    return;
                }
            }
            // After the last image it sets isReadyForSubmit and publishes
            // Flow-Of-Single-Images-Completed; onDataChanged then re-clicks Submit if the user
            // pressed it while waiting.
            mHandler.post(() -> {
                StitchingCameraFragment fragment = fragmentRef.get();
                Activity activity = fragment != null ? fragment.getActivity() : null;
                if (fragment != null && activity != null && !activity.isFinishing()) {
                    isReadyForSubmit = true;
                    sharedDataManager.setSharedData("Flow-Of-Single-Images-Completed");
                }
            });
        });
        imagesProcessingThread.start();
        DratelorCamera.logger.i(TAG, "gonna show stitcher results... panoPath: " + imageStitched + "\t images: " + keyFrameImages.toString());
        // The panorama and thumbnails are shown without waiting for the handover, which keeps
        // running in the background.
        onPreviewStitchResults();
        DratelorCamera.logger.i(TAG, "in onFlowStitchCompleteCallback, onPreviewStitchResults Time consumed " + (System.currentTimeMillis() - startTime) + "ms");
    };

    /**
     * Loads the MNN and FlowStitch native libraries before FlowStitch.getInstance() so the
     * singleton's native methods can resolve. It reads CameraConfig from the activity intent's
     * "data" JSON and copies the video-upload flag and recording cap from it. The observer
     * registered here is removed in onDestroyView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentRef = new WeakReference<>(this);
        sharedDataManager = SharedDataManager.getInstance();

        System.loadLibrary("MNN");
        System.loadLibrary("FlowStitch");
        mStitcher = FlowStitch.getInstance();

        // Gson returns null for a missing extra, and the next check replaces that with a default
        // CameraConfig.
        mCameraConfig = new Gson().fromJson(getActivity().getIntent().getStringExtra("data"), CameraConfig.class);
        if (mCameraConfig == null) {
            mCameraConfig = new CameraConfig();
        }
        DratelorCamera.logger.i(TAG, new Gson().toJson(mCameraConfig));
        videoCachedSupported = mCameraConfig.isEnableUploadVideo();
        maxRecordingInSecs = mCameraConfig.getMaxRecordingSecs();
        sharedDataManager.registerObserver(this);
    }

    /**
     * initView must run first because initParam and initEvent use the views it finds. initParam
     * creates mStitchingCameraThread, which the preview phase display then queries through
     * isInitialized.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initParam();
        initEvent();
        flowStitchPhaseDisplay("preview");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_dratelor_flow, container, false);
    }

    /**
     * Events are matched by exact string, and the completion event can come from either handover
     * worker.
     */
    @Override
    public void onDataChanged(String data) {
        if (data.equals("Dismiss-Of-Guide")) {
            showBrightnessGuidePopup();
        }
        if (data.equals("Flow-Of-Single-Images-Completed")) {
            isReadyForSubmit = true;
            // Set by onSubmit when Submit was pressed before the handover finished; re-clicking
            // runs onSubmit again, now on its ready branch.
            if (isSubmitBtnWaitCompletable) {
                btnSubmit.callOnClick();
            }
        }
    }

    /**
     * Initializes the UI elements (views) by finding them by their resource IDs.
     */
    public void initView() {
        boundingBoxesOverlayView = findViewById(R.id.bounding_boxes_overlay);
        // recording panel
        videoPreviewLayout = findViewById(R.id.video_preview_layout);
        stitchingProgressBarWrapper = findViewById(R.id.image_stitching_progress_bar_wrapper);
        stitchingProgressBar = findViewById(R.id.image_stitching_progress_bar);
        imagesProcessingBarWrapper = findViewById(R.id.images_processing_wrapper);
        imagesProcessingBar = findViewById(R.id.images_processing_bar);
        recordingTimerTextView = findViewById(R.id.recording_timer_text);
        btnStartRecording = findViewById(R.id.btn_start_recording);
        btnStopRecording = findViewById(R.id.btn_stop_recording);
        btnTorchToggle =  findViewById(R.id.btn_torch_toggle);
        btnBrightnessToggle =  findViewById(R.id.btn_brightness);
        layoutOfBrightness = findViewById(R.id.seek_bar_of_brightness_layout);
        seekBarOfBrightness = findViewById(R.id.seek_bar_brightness);
        btnFocal05xRatio = findViewById(R.id.btn_ratio_min_x);
        btnFocal05xRatioBG = findViewById(R.id.btn_focal_min_x_bg);
        btnFocal05xRatioTxt = findViewById(R.id.btn_focal_min_x_txt);
        btnFocal1xRatio =  findViewById(R.id.btn_focal_original_x);
        btnFocal1xRatioBG =  findViewById(R.id.btn_focal_original_x_bg);
        btnFocal1xRatioTxt =  findViewById(R.id.btn_focal_original_x_txt);
        btnFocal5xRatio =  findViewById(R.id.btn_focal_max_x);
        btnFocal5xRatioBG =  findViewById(R.id.btn_focal_max_x_bg);
        btnFocal5xRatioTxt =  findViewById(R.id.btn_focal_max_x_txt);
        // nav button
        btnSubmit = findViewById(R.id.btn_submit);
        btnDelete = findViewById(R.id.btn_delete);
        // preview
        imageViewer = findViewById(R.id.image_view_container);
        imageStitchedThumbWrapper = findViewById(R.id.image_stitched_thumb_wrapper);
        imagesThumbnailLayout = findViewById(R.id.images_thumbnail_group);
        videoPreviewThumbnailView = findViewById(R.id.video_preview_thumbnail);
        btnVideoPreview = findViewById(R.id.btn_preview_video);
        btnVideoPlayPause = findViewById(R.id.btn_video_play_pause);
        btnImagesPreview = findViewById(R.id.btn_preview_images);


        mCameraView = findViewById(R.id.camera_preview);
        mVideoView = findViewById(R.id.video_preview_wrapper);



        txtWarningTips = findViewById(R.id.txt_warning_tips);
        // The no-argument Handler binds to the looper of the thread running initView, so timer
        // ticks run there and can update the timer text.
        recordingTimerHandler = new Handler();

        initAnim();
    }

    /**
     * Initializes the camera configuration and starts the stitching camera thread.
     */
    @SuppressLint("SimpleDateFormat")
    public void initParam() {
        errorHints = getResources().getStringArray(R.array.camera_error_hint);
        currentTaskId = 0;
        //init and reg sensor
        CameraSensorListener.getInstance().init(getActivity(), mCameraConfig.getAllowPitch(), mCameraConfig.getAllowRoll());
        // save cache
        basePath = getActivity().getExternalFilesDir("clo_pictures").getAbsolutePath() + File.separator + new SimpleDateFormat("MMdd_HHmm_ss").format(new Date());
        ImageUtils.safeWorkDirectory(basePath);
        // The stitching thread receives this fragment, the task id, group id, folder and native
        // stitcher, and runs on its own Java thread while the fragment keeps the Runnable to call
        // into it.
        mStitchingCameraThread = new StitchingCameraThread(this, currentTaskId, mCameraConfig.getGroupId(), basePath, mStitcher);
        new Thread(mStitchingCameraThread).start();
        // The first keyframe is checked for a large shooting angle (onFirstKeyframeSaved).
        if (mCameraConfig.isUseLargeAngleModel()) loadLargeAngleModel();
    }

    public void initEvent() {
        btnImagesPreview.setOnClickListener(view -> onPreviewImages());
        btnVideoPreview.setOnClickListener(view -> onPreviewVideo());
        btnVideoPlayPause.setOnClickListener(view -> onVideoPlayOrPause());
        btnSubmit.setOnClickListener(view -> onSubmit());
        btnDelete.setOnClickListener(view -> onCancel());

        // Set video completion listener
        mVideoView.setOnCompletionListener(mp -> {
            // On playback end the play icon is restored and the poster thumbnail hidden.
            DratelorCamera.logger.i(TAG, "Video playback completed");
            Glide.with(this).load(R.drawable.btn_video_play).into(btnVideoPlayPause);
            isVideoPlaying = false;
            videoPreviewThumbnailView.setVisibility(View.GONE);
        });

        // Logs file existence and size to tell a missing or empty file apart from a decoder error.
        // It then resets both flags so the next play tap reloads the file, and returns true so
        // VideoView treats the error as handled and does not show its own dialog.
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            File file = currentVideoPath != null && !currentVideoPath.isEmpty()
                    ? new File(currentVideoPath)
                    : null;
            DratelorCamera.logger.i(TAG, "Video playback error: what=" + what
                    + ", extra=" + extra
                    + ", path=" + currentVideoPath
                    + ", exists=" + (file != null && file.exists())
                    + ", size=" + (file != null && file.exists() ? file.length() : 0));
            isVideoPlaying = false;
            isVideoPrepared = false;
            Glide.with(this).load(R.drawable.btn_video_play).into(btnVideoPlayPause);
            videoPreviewThumbnailView.setVisibility(View.VISIBLE);
            return true;
        });
    }

    /**
     * One loading animation is shared by both progress spinners; the linear interpolator keeps it
     * at constant speed.
     */
    public void initAnim() {
        mLoadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        mLoadingAnimation.setInterpolator(new LinearInterpolator());
    }

    /**
     * Initialises the image quality model on a background thread; isInitModelSuccess takes the
     * init result and falls back to false on any exception. The latch is counted down in finally,
     * so onFirstKeyframeSaved stops waiting whether loading succeeds, fails or throws.
     */
    public void loadLargeAngleModel() {
        new Thread(() -> {
            try {
                isInitModelSuccess = (
                        (mImageQualityEvaluator = new ImageQualityEvaluator())
                                .init("",
                                        Assets.getFileCached(getActivity().getApplicationContext(), "yolo.json"),
                                        Assets.getFileCached(getActivity().getApplicationContext(), "unet.mnn")));
                DratelorCamera.logger.i(TAG, "Large angle model loaded, success=" + isInitModelSuccess);
            } catch (Exception e) {
                DratelorCamera.logger.e(TAG, "Failed to load large angle model: " + e.getMessage());
                isInitModelSuccess = false;
            } finally {
                modelLoadedLatch.countDown();
            }
        }).start();
    }


    /**
     * Checks one keyframe image on a worker: it waits up to 10 s for the model, evaluates the
     * image with the configured angle limit and publishes ERROR_IMAGE_QUALITY_LARGE_ANGLE when the
     * model rates it 2. Nothing is reported when the model is disabled or failed to load, or when
     * the image cannot be decoded.
     */
    @SuppressLint("DefaultLocale")
    public void onFirstKeyframeSaved(String firstKeyFrameImagePath) {
        if (!mCameraConfig.isUseLargeAngleModel()) {
            return;
        }
        largeAngleCheckThread = new Thread(() -> {
            try {
                // The boolean result of await is not used; the flag test below decides whether to
                // go on after a timeout.
                modelLoadedLatch.await(10000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }

            if (!isInitModelSuccess || mImageQualityEvaluator == null) {
                return;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(firstKeyFrameImagePath);
            if (bitmap == null) {
                DratelorCamera.logger.i(TAG, "Flow first keyframe large angle check: image decode failed, fallback to original image");
                bitmap = BitmapFactory.decodeFile(firstKeyFrameImagePath);
            }

            if (bitmap == null) {
                return;
            }

            try {
                float allowLargeAngle = mCameraConfig.getAllowLargeAngle();
                DratelorCamera.logger.i(TAG, String.format("Flow first keyframe large angle check: allowLargeAngle = %.2f", allowLargeAngle));

                long ts = System.currentTimeMillis();
                // out[0] carries the quality code; it is truncated to int and also turned into a
                // readable name for the log.
                float[] out = mImageQualityEvaluator.evaluate(bitmap, allowLargeAngle, 0);
                int quality = (int) out[0];
                DratelorCamera.logger.i(TAG, String.format("Flow first keyframe large angle check: elapsed = %d ms, quality = %s",
                        System.currentTimeMillis() - ts,
                        mImageQualityEvaluator.getStringOfQuality(quality)));
                // 2: 拍摄角度过大
                if (quality == 2) {
                    LogReporter.CVSDKErrorFailed(String.valueOf(ErrorMessage.ERROR_IMAGE_QUALITY_LARGE_ANGLE));
                    sharedDataManager.setSharedData("ERROR_IMAGE_QUALITY_LARGE_ANGLE");
                }
            } finally {
                // The bitmap is recycled even when evaluate throws, freeing its pixel memory at
                // once.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        });
        largeAngleCheckThread.start();
    }

    /**
     * Sensor callbacks are registered only while resumed; onPause releases the sensor, so tilt and
     * speed checks stop in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        CameraSensorListener.getInstance().register(sensorCallback);
    }

    /**
     * Tears down in order: sensors, the stitching thread, the native stitcher, then workers and
     * queued callbacks. isStitcherInitialized is read before the thread is destroyed and nulled
     * because afterwards there is nothing to ask, and releaseStitcher is called only for a
     * stitcher that was initialised.
     */
    @Override
    public void onDestroy() {
        CameraSensorListener.getInstance().releaseSensor();
        CameraSensorListener.getInstance().destroy();
        boolean isStitcherInitialized = mStitchingCameraThread != null && mStitchingCameraThread.isInitialized();
        if (mStitchingCameraThread != null) {
            mStitchingCameraThread.destroy();
            mStitchingCameraThread = null;
        }
        if (mStitcher != null) {
            if (isStitcherInitialized) {
                mStitcher.releaseStitcher();
            }
            mStitcher = null;
        }
        if (imagesProcessingThread != null) {
            imagesProcessingThread.interrupt();
            imagesProcessingThread = null;
        }
        if (largeAngleCheckThread != null) {
            largeAngleCheckThread.interrupt();
            largeAngleCheckThread = null;
        }
        stitchingProgressBar.clearAnimation();
        imagesProcessingBar.clearAnimation();
        // Dropping every queued main-thread and timer message keeps posted progress, completion
        // and hide runnables from touching views after destruction.
        mHandler.removeCallbacksAndMessages(null);
        recordingTimerHandler.removeCallbacksAndMessages(null);
        if (seekbarTimerHandler != null) {
            seekbarTimerHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Pausing an active video also resets the play icon and flag, so the button does not show
     * pause for a stopped player.
     */
    @Override
    public void onPause() {
        super.onPause();
        CameraSensorListener.getInstance().releaseSensor();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
            Glide.with(this).load(R.drawable.btn_video_play).into(btnVideoPlayPause);
            isVideoPlaying = false;
        }
    }

    /**
     * mVideoView is nulled after stopPlayback, which is why onPause checks it for null. The
     * SharedDataManager observer from onCreate is removed here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
        }
        sharedDataManager.unregisterObserver(this);
    }
    /**
     * Starts counting the elapsed time for recording
     */
    @SuppressLint("DefaultLocale")
    public void startRecordingTimer() {
        isRecording = true;
        recordingSecsElapsed = 0;
        // The first tick comes after one second, so the display reads 00:00:01 one second in; the
        // count is reset to 0 even if a previous session left a value.
        recordingTimerHandler.postDelayed(timeCounterRunnable, 1000);
    }

    /**
     * Runs on the UI thread. Status 1 shows a warning with the remaining capacity, status 2 an
     * error, and any other value no hint; the limit dialog is shown in every case.
     */
    public void updateImageInfo(final int count, int status) {
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // status: 1 (less space), 2 (no enough space)
                if (status == 1) {
                    // Remaining capacity is maxCount - count, e.g. maxCount 50 and count 45 fill
                    // the space_less text with 5.
                    callbackHintUser(String.format(getText(R.string.space_less).toString(), maxCount - count), Constants.LEVEL_WARNING, true);
                } else if (status == 2) {
                    callbackHintUser(getString(R.string.space_no_enough), Constants.LEVEL_ERROR, true);
                }
                showStitchingLimitDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The follow-up hint carries no text, so it does not update the throttle
                        // timestamps.
                        DratelorCamera.logger.i("StitchingCameraFragment", "have to stop take ...");
                        callbackHintUser(null, Constants.LEVEL_ERROR, true);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {}
                });
            }
        });
    }


    /**
     * Clears the stitching thread's data and, when a camera proxy exists, the proxy's too; the
     * thread must already exist here.
     */
    @Override
    public void clearAll() {
        mStitchingCameraThread.clearAll();
        if (mCameraProxy != null) mCameraProxy.clearAll();
    }

    public void updateJNIResult(float[] validStats, boolean isThumb) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {}
        });
    }
    /**
     * Hint throttle: a call passes when more than 800 ms have gone by since the last recorded hint
     * or when its level is above the last one, and only non-empty messages update lastHintTime and
     * lastHintLevel. For example, a warning at t = 0 blocks another warning at t = 500, while a
     * call at t = 500 with a higher level still passes.
     */
    public void callbackHintUser(String warningMessage, int level, boolean backgroundColor) {
        getActivity().runOnUiThread(() -> {
            if (System.currentTimeMillis() - lastHintTime > 800 || level > lastHintLevel) {
                if (!TextUtils.isEmpty(warningMessage)) {
                    lastHintTime = System.currentTimeMillis();
                    lastHintLevel = level;
                }

                if (backgroundColor) {
                    String colorString = "#AF666666";
                    switch (level) {
                        case Constants.LEVEL_WARNING:
                            colorString = "#AFffa500";
                            break;
                        case Constants.LEVEL_ERROR:
                            colorString = "#AFF53F3F";
                    }
                }
            }
        });
    }

    public void callbackHintUser(String warningMessage, int level) {
        callbackHintUser(warningMessage, level, false);
    }


    public void hintGuideMoveDirection(int relativeDirection) { }


    /**
     * Debounces hiding the brightness bar: each call stamps the time, cancels earlier pending
     * checks and schedules a single check 3 s later. For example, calls at 0 and 1000 ms leave one
     * check at about 4000 ms, which then hides the bar.
     */
    public void hideBrightnessSeekBarIn3Secs() {
        lastTSOfBrightnessChanged = System.currentTimeMillis();
        if (seekbarTimerHandler == null) {
            seekbarTimerHandler = new Handler();
        }
        seekbarTimerHandler.removeCallbacksAndMessages(null);
        seekbarTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The 2900 ms threshold sits 100 ms under the 3000 ms delay, so the check still
                // passes if the handler clock and currentTimeMillis differ slightly.
                if (System.currentTimeMillis() - lastTSOfBrightnessChanged > 2900) {
                    layoutOfBrightness.setVisibility(View.INVISIBLE);
                    btnBrightnessToggle.setImageResource(R.drawable.btn_brightness);
                }
            }
        }, 3000); // 3秒后隐藏seekBarOfBrightness
    }

    public void initCameraView() {
    }
    /**
     * Shows the dialog on the UI thread, and it cannot be closed by touching outside it. Its
     * button clears the stitching thread, releases the camera and finishes the activity, and the
     * title is set only when non-empty.
     */
    public void showFatalDialogHintUser(String title, String msg) {
        getActivity().runOnUiThread(() -> {
            ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.setCanceledOnTouchOutside(false);
            if (!TextUtils.isEmpty(title)) {
                confirmDialog.setTitle(title);
            }
            confirmDialog.setMessage(msg);
            confirmDialog.setPositiveButton(getString(R.string.confirm), view -> {
                mStitchingCameraThread.clearAll();
                if (mCameraProxy != null) mCameraProxy.release("flow.showFatalDialogHintUser.positive");
                getActivity().finish();
                DratelorCamera.logger.i("showFatalDialogHintUser", msg);
            });
            confirmDialog.show();
        });
    }

    /**
     * Offers a fallback when the SDK fails to start. Cancel releases the camera, clears the thread
     * and finishes. Confirm asks StitchingCameraActivity to switch to CLASSIC_STITCHING_ONLY and
     * does nothing under any other host activity.
     */
    public void sdkInitFailedDialog() {
        getActivity().runOnUiThread(() -> {
            String message = getString(R.string.sdk_init_fail);
            final ConfirmDialog dialog = new ConfirmDialog(getActivity());
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(message);
            dialog.setNegativeButton(getString(R.string.cancel), view -> {
                if (mCameraProxy != null) mCameraProxy.release("flow.sdkInitFailedDialog.negative");
                mStitchingCameraThread.clearAll();
                getActivity().finish();
            });
            dialog.setPositiveButton(getString(R.string.confirm), view -> {
                if (getActivity() instanceof StitchingCameraActivity) {
                    ((StitchingCameraActivity) getActivity()).changeFragment(StitchingMode.CLASSIC_STITCHING_ONLY);
                }
            });
            dialog.show();
        });
    }

    public void updateBoundingBoxes(FlowStitch.Unit[] units, int width, int height) {
    }

    /**
     * Only the process-failed and invalid-pair codes set isStitcherFailed; other codes and the
     * message are ignored here, and nothing in this class clears the flag again.
     */
    public void onStitcherSDKErrCallback(int code, String message) {
        if (code == ErrorMessage.ERROR_STITCH_PROCESS_FAILED || code == ErrorMessage.ERROR_STITCH_INVALID_PAIR) {
            isStitcherFailed = true;
        }
    }

    public void onPreview() {}

    /**
     * Stops the handover worker first so no more images reach DratelorCamera. It then resets and
     * clears the stitching thread, releases the camera and finishes the activity 350 ms later.
     */
    public void onQuit() {
        if (imagesProcessingThread != null) {
            imagesProcessingThread.interrupt();
            imagesProcessingThread = null;
        }
        mStitchingCameraThread.resetCameraRecording();
        DratelorCamera.logger.i(TAG, "退出");
        mStitchingCameraThread.clearAll();
        if (mCameraProxy != null) mCameraProxy.release("flow.onQuit");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity().finish();
            }
        }, 350);
    }

    /**
     * Returns to a fresh capture state without leaving the screen. It stops the handover worker,
     * releases the camera and clears captured data, then resets the timer, the base class's
     * takenCount and the terminated flag.
     */
    @SuppressLint("SetTextI18n")
    public void onReshoot() {
        if (imagesProcessingThread != null) {
            imagesProcessingThread.interrupt();
            imagesProcessingThread = null;
        }
        if (mCameraProxy != null) mCameraProxy.release("flow.onReshoot");
        DratelorCamera.logger.i(TAG, "重新拍摄");
        recordingSecsElapsed = 0;
        recordingTimerTextView.setText("00:00:00");
        mStitchingCameraThread.clearAll();
        takenCount = 0;
        isTerminated = false;
    }


    /**
     * Handles the end of capture. With no keyframes it asks whether to leave (release, clear,
     * finish after 350 ms) or return to preview with emptied result lists. With keyframes it
     * schedules a camera release and then either uses a result the callback already stored while
     * paused, or switches to WAITING_FOR_CALLBACK and shows the spinner so the callback runs the
     * handover when it arrives.
     */
    public void onComplete() {
        DratelorCamera.logger.i(TAG, "stitching terminated, btn_complete clicked");
        if (!mStitchingCameraThread.checkIfKeyFramesCaptured()) {
            String noText = getText(R.string.no).toString();
            String yesText = getText(R.string.yes).toString();
            dialog(getText(R.string.flow_stitching_no_keyframe_tips).toString(), yesText, v -> {
                if (mCameraProxy != null) mCameraProxy.release("flow.onComplete.noKeyframe.confirm");
                mStitchingCameraThread.clearAll();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().finish();
                    }
                }, 350);
            }, noText, v -> {
                DratelorCamera.logger.i(TAG, "重新进入预览模式！");
                mStitchingCameraThread.clearAll();
                if (imagesProcessingThread != null) {
                    imagesProcessingThread.interrupt();
                    imagesProcessingThread = null;
                }
                // reset images
                keyFrameImages = new ArrayList<>();
                keyFrameThumbImages = new ArrayList<>();
                imageStitched = "";
                // back to preview
                flowStitchPhaseDisplay("preview");
            });
        } else {
            // The camera stays held for one more second before release.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mCameraProxy != null) mCameraProxy.release("flow.onComplete.delayedRelease");
                }
            }, 1000);

            // Taken when the callback arrived while paused, stored the result and returned early,
            // so the handover and result display happen here instead. An empty imageStitched means
            // no result has arrived yet, and the else branch waits for it.
            if (phase == StitchingPhase.PAUSED && !imageStitched.isEmpty()) {
                // This runs on its own thread, so the 100 ms sleeps, about 2 s for 20 images, keep
                // the main thread free. Completion then marks the flow ready for submit, as the
                // callback's handover does.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        IntStream.range(0, keyFrameImages.size()).forEach(i -> {
                            String imagePath = keyFrameImages.get(i);
                            JSONObject jsonObject = new JSONObject();
                            String metricsJsonString = jsonObject.length() > 0 ? jsonObject.toString() : "";
                            int index = i + 1;
                            DratelorCamera.getInstance().onTakeSinglePicture(
                                    imagePath,
                                    index,
                                    UUID.randomUUID().toString(),
                                    metricsJsonString
                            );
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                DratelorCamera.logger.i(TAG, "exception when sleep 100ms for onTakeSinglePicture");
                            }
                        });
                        mHandler.post(() -> {
                            isReadyForSubmit = true;
                            sharedDataManager.setSharedData("Flow-Of-Single-Images-Completed");
                        });
                    }
                }).start();

                long startTime = System.currentTimeMillis();
                DratelorCamera.logger.i(TAG, "gonna show stitcher results... panoPath: " + imageStitched + "\t images: " + keyFrameImages.toString());
                onPreviewStitchResults();
                DratelorCamera.logger.i(TAG, "in onFlowStitchCompleteCallback, onPreviewStitchResults Time consumed " + (System.currentTimeMillis() - startTime) + "ms");
            } else {
                // With this phase set, the arriving callback runs its full path instead of only
                // storing the data.
                phase = StitchingPhase.WAITING_FOR_CALLBACK;
                DratelorCamera.logger.i(TAG, "show loading and images preview ....");
                stitchingProgressBarWrapper.setVisibility(View.VISIBLE);
                stitchingProgressBar.startAnimation(mLoadingAnimation);
            }
        }
    }

    /**
     * Switches the layout for a named phase and sets phase to match: "preview", "stitching",
     * "paused" or "completed"; any other string changes nothing. Each branch hides and shows whole
     * panels by id.
     */
    @SuppressLint("SetTextI18n")
    public void flowStitchPhaseDisplay(String content) {
        if (Objects.equals(content, "preview")) {
            phase = StitchingPhase.PREVIEW;
            txtWarningTips.setVisibility(View.GONE);
            findViewById(R.id.image_view_container).setVisibility(View.GONE);
            findViewById(R.id.image_thumbnail_layout).setVisibility(View.GONE);
            findViewById(R.id.buttons_of_navigator).setVisibility(View.GONE);
            findViewById(R.id.preview_switch_layout).setVisibility(View.GONE);
            findViewById(R.id.pause_recording_wrapper).setVisibility(View.GONE);
            stitchingProgressBarWrapper.setVisibility(View.GONE);
            stitchingProgressBar.clearAnimation();
            recordingSecsElapsed = 0;
            recordingTimerTextView.setText("00:00:00");
            findViewById(R.id.recording_timer_wrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.camera_preview).setVisibility(View.VISIBLE);
            findViewById(R.id.buttons_of_control_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_control_panel_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.start_recording_wrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            // Preview restarts at the 1x zoom button, and wide-angle mode is switched off in the
            // native stitcher only once the stitching thread reports it is initialised. The first
            // preview display in onViewCreated comes right after the thread is started, when that
            // may not yet hold.
            btnFocal1xRatioBG.setImageResource(R.drawable.btn_focal_selected);
            if (mStitchingCameraThread != null && mStitchingCameraThread.isInitialized()) {
                mStitcher.disableWideAngle();
            }
            btnFocal05xRatioBG.setImageResource(R.drawable.btn_focal_default);
            btnFocal5xRatioBG.setImageResource(R.drawable.btn_focal_default);
        } else if (Objects.equals(content, "stitching")) {
            phase = StitchingPhase.STITCHING;
            txtWarningTips.setVisibility(View.GONE);
            findViewById(R.id.start_recording_wrapper).setVisibility(View.GONE);
            findViewById(R.id.buttons_of_control_panel).setVisibility(View.GONE);
            findViewById(R.id.toolbar).setVisibility(View.GONE);
            stitchingProgressBarWrapper.setVisibility(View.GONE);
            stitchingProgressBar.clearAnimation();
            if (seekbarTimerHandler != null) {
                seekbarTimerHandler.removeCallbacksAndMessages(null);
            }
            layoutOfBrightness.setVisibility(View.INVISIBLE);
            btnBrightnessToggle.setImageResource(R.drawable.btn_brightness);
            findViewById(R.id.pause_recording_wrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.bounding_boxes_overlay).setVisibility(View.VISIBLE);
        } else if (Objects.equals(content, "paused")) {
            phase = StitchingPhase.PAUSED;
            Log.e(TAG, "capturing is terminated, and wait for restart or completed");
            // Stops the one-second timer chain; recordingSecsElapsed keeps its value, so the
            // display still shows the paused time.
            recordingTimerHandler.removeCallbacks(timeCounterRunnable);
            txtWarningTips.setVisibility(View.GONE);
            findViewById(R.id.pause_recording_wrapper).setVisibility(View.GONE);
            findViewById(R.id.buttons_of_control_panel).setVisibility(View.GONE);
            BoundingBoxesOverlayView overlayView = findViewById(R.id.bounding_boxes_overlay);
            if (overlayView != null) {
                // The overlay is emptied before it is hidden, so old boxes are gone when it is
                // shown again.
                overlayView.update(new ArrayList<>());
                overlayView.setVisibility(View.GONE);
            }
            findViewById(R.id.start_recording_wrapper).setVisibility(View.VISIBLE);
        }
        // Hides the capture panels, then returns early when no keyframes were captured, leaving
        // the toolbar and review panels as they were.
        if (Objects.equals(content, "completed")) {
            phase = StitchingPhase.COMPLETED;
            txtWarningTips.setVisibility(View.GONE);
            findViewById(R.id.recording_timer_wrapper).setVisibility(View.GONE);
            findViewById(R.id.camera_preview).setVisibility(View.GONE);
            findViewById(R.id.buttons_of_control_panel).setVisibility(View.GONE);
            findViewById(R.id.bottom_control_panel_layout).setVisibility(View.GONE);
            findViewById(R.id.start_recording_wrapper).setVisibility(View.GONE);
            if (mStitchingCameraThread == null || !mStitchingCameraThread.checkIfKeyFramesCaptured()) return;
            findViewById(R.id.toolbar).setVisibility(View.GONE);
            BoundingBoxesOverlayView overlayView = findViewById(R.id.bounding_boxes_overlay);
            if (overlayView != null) {
                overlayView.update(new ArrayList<>());
                overlayView.setVisibility(View.GONE);
            }
            findViewById(R.id.image_view_container).setVisibility(View.VISIBLE);
            findViewById(R.id.image_thumbnail_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.buttons_of_navigator).setVisibility(View.VISIBLE);
            findViewById(R.id.preview_switch_layout).setVisibility(View.VISIBLE);
        }
    }


    /**
     * First step of the guide, placed beside the brightness button. A non-null window means it is
     * already showing, so repeat calls do nothing. The window is not focusable and outside taps do
     * not dismiss it, so the user leaves through Next, which opens the zoom guide.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showBrightnessGuidePopup() {
        if (brightnessGuidePopupWindow != null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.dratelor_popup_brightness_tips, null);
        brightnessGuidePopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        brightnessGuidePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        brightnessGuidePopupWindow.setOutsideTouchable(false);
        brightnessGuidePopupWindow.setTouchable(true);

        ImageView anchorView = findViewById(R.id.btn_brightness);
        TextView btnNext = contentView.findViewById(R.id.btn_flow_next);
        TextView tipsContent = contentView.findViewById(R.id.tips_content);
        btnNext.setOnClickListener(v -> {
            if (brightnessGuidePopupWindow != null && brightnessGuidePopupWindow.isShowing()) {
                brightnessGuidePopupWindow.dismiss();
                brightnessGuidePopupWindow = null;
            }
            showZoomGuidePopup();
        });

        int[] location = new int[2];
        anchorView.getLocationInWindow(location); // 获取按钮在窗口中的位置

        // measure() above gives the popup width before it is shown. The popup's right edge lands
        // 12 px past the anchor's left edge, clamped to 0: an anchor at x = 900 and a 600 px popup
        // give x = 312. y is the anchor top less the status bar height and half the tips text
        // height.
        int xOffset = location[0] - contentView.getMeasuredWidth() + 12;
        int yOffset = location[1] - LocalDisplay.getStatusBarHeight(getContext()) - tipsContent.getHeight() / 2;

        if (xOffset < 0) {
            xOffset = 0;
        }

        View rootView = getActivity().getWindow().getDecorView();
        brightnessGuidePopupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, xOffset, yOffset);
    }

    /**
     * Second guide step, anchored to the 1x zoom button with the same offset formula. It is
     * focusable and outside-touchable, so a tap outside dismisses it, and the dismiss listener
     * nulls the field so the guide can be shown again. Back reopens the brightness step.
     */
    private void showZoomGuidePopup() {
        if (zoomGuidePopupWindow != null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.dratelor_popup_zoom_tips, null);
        zoomGuidePopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        zoomGuidePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        zoomGuidePopupWindow.setOutsideTouchable(true);
        zoomGuidePopupWindow.setTouchable(true);
        // 获取按钮视图
        FrameLayout anchorView = findViewById(R.id.btn_focal_original_x);
        TextView btnGotIt = contentView.findViewById(R.id.btn_flow_got_it);
        TextView btnBack = contentView.findViewById(R.id.btn_flow_back);
        TextView tipsContent = contentView.findViewById(R.id.tips_content);

        zoomGuidePopupWindow.setOnDismissListener(() -> {
            if (zoomGuidePopupWindow != null) {
                zoomGuidePopupWindow = null;
            }
        });
        // 设置按钮点击监听器，以便关闭窗口
        btnGotIt.setOnClickListener(v -> {
            if (zoomGuidePopupWindow != null && zoomGuidePopupWindow.isShowing()) {
                zoomGuidePopupWindow.dismiss();
                zoomGuidePopupWindow = null;
            }
        });
        btnBack.setOnClickListener(v -> {
            if (zoomGuidePopupWindow != null && zoomGuidePopupWindow.isShowing()) {
                zoomGuidePopupWindow.dismiss();
                zoomGuidePopupWindow = null;
            }
            showBrightnessGuidePopup();
        });
        // 计算 PopupWindow 的位置
        int[] location = new int[2];
        anchorView.getLocationInWindow(location); // 获取按钮在窗口中的位置

        int xOffset = location[0] - contentView.getMeasuredWidth() + 12;
        int yOffset = location[1] - LocalDisplay.getStatusBarHeight(getContext()) - tipsContent.getHeight() / 2;
        if (xOffset < 0) {
            xOffset = 0;
        }
        View rootView = getActivity().getWindow().getDecorView();
        zoomGuidePopupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, xOffset, yOffset);

    }

    /**
     * Submit works in two stages. Before the handover finishes it records the request and shows
     * the spinner, and onDataChanged clicks Submit again on completion. Once ready it builds the
     * stitching info, releases the camera, clears thumbnails, stops recording and passes the
     * panorama path and info to the stitching thread.
     */
    private void onSubmit() {
        DratelorCamera.logger.i("Button_Finish", "Button_Finish_Confirm");
        if (!isReadyForSubmit) {
            isSubmitBtnWaitCompletable = true;
            imagesProcessingBarWrapper.setVisibility(View.VISIBLE);
            imagesProcessingBar.startAnimation(mLoadingAnimation);
            DratelorCamera.logger.i(TAG, "no ready for submit yet, show loading ...");
        } else {
            imagesProcessingBarWrapper.setVisibility(View.GONE);
            imagesProcessingBar.clearAnimation();
            // Boxes the homography floats into a list; with no stitch output the list is null and
            // the info string is "{}".
            List<Float> homographyMatrix = stitchOutput == null ? null : IntStream.range(0, stitchOutput.homography.length)
                    .mapToObj(i -> stitchOutput.homography[i])
                    .collect(Collectors.toList());
            String stitchingInfoString = this.stitchOutput != null
                    ? JSONUtils.getJSONString("homography", homographyMatrix)
                    : "{}";
            // The result has the shape {"stitchingInfoVersion": 3, "info": {...}}, where info
            // holds the homography JSON from JSONUtils; if parsing throws, the message is logged
            // and the object keeps only the version.
            JSONObject info = new JSONObject();
            try {
                info.put("stitchingInfoVersion", 3);
                info.put("info", new JSONObject(stitchingInfoString));
            } catch (Exception e) {
                DratelorCamera.logger.i(TAG, e.getMessage());
            }
            if (mCameraProxy != null) {
                DratelorCamera.logger.w(TAG, "[CameraRelease] from=flow.onSubmit, finishing=" + getActivity().isFinishing() + ", changingCfg=" + getActivity().isChangingConfigurations());
                mCameraProxy.release("flow.onSubmit");
            }
            mStitchingCameraThread.clearAllThumb();
            mStitchingCameraThread.stopCameraRecording();
            mStitchingCameraThread.onStitchingComplete(imageStitched, info);
        }
    }

    /**
     * Exit goes through the activity toolbar's confirmation, so the host must be a
     * StitchingCameraActivity.
     */
    private void onCancel() {
        ((StitchingCameraActivity)requireActivity()).toolbar.confirmExit();
    }
    /**
     * Images tab: highlights its button, clears the video tab background and swaps the video
     * layout for the image viewer and thumbnail strip.
     */
    private void onPreviewImages() {
        btnImagesPreview.setBackgroundResource(R.drawable.rounded_selected_bg);
        btnVideoPreview.setBackgroundResource(0);
        imageViewer.setVisibility(View.VISIBLE);
        findViewById(R.id.image_thumbnail_layout).setVisibility(View.VISIBLE);
        videoPreviewLayout.setVisibility(View.GONE);
    }
    /**
     * Video tab: the recording is expected at basePath/video_recording.mp4. A missing or
     * zero-length file shows a dialog whose confirm switches back to the images tab. Otherwise it
     * attaches a new MediaController, uses the first keyframe as poster on the first video load,
     * and loads the file.
     */
    private void onPreviewVideo() {
        btnVideoPreview.setBackgroundResource(R.drawable.rounded_selected_bg);
        btnImagesPreview.setBackgroundResource(0);
        String videoPath = basePath + "/video_recording.mp4";
        File videoFile = new File(videoPath);
        if (!videoFile.exists() || videoFile.length() <= 0) {
            DratelorCamera.logger.i(TAG, "Video preview file is unavailable: " + videoPath
                    + ", exists=" + videoFile.exists()
                    + ", size=" + (videoFile.exists() ? videoFile.length() : 0));
            dialog(getString(R.string.video_preview_not_supported),
                    getString(R.string.confirm),
                    v -> btnImagesPreview.callOnClick(),
                    null,
                    null);
            return;
        }
        videoPreviewLayout.setVisibility(View.VISIBLE);
        imageViewer.setVisibility(View.GONE);
        findViewById(R.id.image_thumbnail_layout).setVisibility(View.GONE);
        MediaController mediaController = new MediaController(requireActivity());
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);

        if (!keyFrameImages.isEmpty() && isFirstLoadUpVideoPreview) {
            onLoadUpVideoThumbnail(keyFrameImages.get(0));
        }
        onLoadUpVideo(videoPath);
    }

    /**
     * Toggles playback. If the video is not prepared yet, a tap reloads the current path and
     * returns, so playback starts on a later tap once the prepared listener has run.
     */
    private void onVideoPlayOrPause() {
        if (isVideoPlaying) {
            mVideoView.pause();
            Glide.with(this).load(R.drawable.btn_video_play).into(btnVideoPlayPause);
            isVideoPlaying = false;
        } else {
            if (!isVideoPrepared) {
                DratelorCamera.logger.i(TAG, "Video is not prepared, reload before playback: " + currentVideoPath);
                if (currentVideoPath != null && !currentVideoPath.isEmpty()) {
                    onLoadUpVideo(currentVideoPath);
                }
                return;
            }
            mVideoView.start();
            Glide.with(this).load(R.drawable.btn_video_pause).into(btnVideoPlayPause);
            isVideoPlaying = true;
            videoPreviewThumbnailView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets both flags and the play icon first, so a missing or empty file leaves the player
     * marked unprepared. After setVideoPath it clears isFirstLoadUpVideoPreview, and the prepared
     * listener sets isVideoPrepared when the player is ready.
     */
    private void onLoadUpVideo(String path) {
        try {
            isVideoPrepared = false;
            isVideoPlaying = false;
            currentVideoPath = path;
            Glide.with(this).load(R.drawable.btn_video_play).into(btnVideoPlayPause);
            final File videoFile = new File(path);
            if(!videoFile.exists()) {
                DratelorCamera.logger.i(TAG, "Video file does not exist: " + path);
                return;
            }
            if(videoFile.length() <= 0) {
                DratelorCamera.logger.i(TAG, "Video file is empty: " + path);
                return;
            }

            mVideoView.setVideoPath(videoFile.getAbsolutePath());
            isFirstLoadUpVideoPreview = false;
            mVideoView.setOnPreparedListener(mp -> {
                DratelorCamera.logger.i(TAG, "Video prepared, duration: " + mp.getDuration()
                        + "ms, path=" + path
                        + ", size=" + videoFile.length());
                isVideoPrepared = true;
            });
        } catch (Exception e) {
            DratelorCamera.logger.i(TAG, "Failed to load video: " + e.getMessage());
            isVideoPrepared = false;
            isVideoPlaying = false;
            Glide.with(this).load(R.drawable.btn_video_play).into(btnVideoPlayPause);
            videoPreviewThumbnailView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Loads a still image as the video poster; the path given is a keyframe image, not the video,
     * and a missing file leaves the poster unchanged.
     */
    private void onLoadUpVideoThumbnail(String path) {
        try {
            File videoFile = new File(path);
            if(!videoFile.exists()) {
                DratelorCamera.logger.i(TAG, "thumbnail file does not exist: " + path);
                return;
            }
            Glide.with(this).load(path).into(videoPreviewThumbnailView);
            videoPreviewThumbnailView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            DratelorCamera.logger.i(TAG, "Failed to load thumbnail: " + e.getMessage());
        }
    }
    /**
     * Switches to the completed layout, closes the base dialog and loads the panorama into the
     * main viewer and its thumbnail. Both loads skip Glide's memory and disk caches, so a file
     * rewritten at the same path is read fresh. The keyframe strip is rebuilt in a runnable posted
     * with no delay.
     */
    private void onPreviewStitchResults() {
        long t1 = System.currentTimeMillis();
        flowStitchPhaseDisplay("completed");
        super.hideDialog();
        File file = new File(imageStitched);
        // The spinner is hidden only when the panorama has loaded. Both listener methods return
        // false, so Glide still does its default handling of setting the image or the error
        // result.
        Glide.with(this).load(file).apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
            .listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }
                @Override
                public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                    long t2 = System.currentTimeMillis();
                    DratelorCamera.logger.i(TAG, "Image loaded successfully from: " + imageStitched);
                    DratelorCamera.logger.i(TAG, "onPreviewStitchResults time consumed " + (t2 - t1) + "ms");
                    stitchingProgressBarWrapper.setVisibility(View.GONE);
                    stitchingProgressBar.clearAnimation();
                    return false;
                }
            }).into(imageViewer);
        // The panorama thumbnail starts selected, matching selectedPosition's initial -1.
        updateThumbnailBorder(imageStitchedThumbWrapper, true); // 第一张图片默认选中

        // 设置标准预览图缩略图
        Glide.with(this).load(file).apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                .transform(new RoundedCorners(LocalDisplay.dp2px(5)))
                .into(imageStitchedThumbWrapper);
        // Index -1 tells setSelectedThumbnail that the panorama is chosen.
        imageStitchedThumbWrapper.setOnClickListener(v -> onImageView(imageStitched, -1));

        // Rebuilds the strip from keyFrameThumbImages; each entry's index also points into
        // keyFrameImages when clicked, so both lists must line up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clear previous thumbnails
                imagesThumbnailLayout.removeAllViews();

                // Get the list of thumbnails
                List<ThumbnailAdaptor> thumbnails = keyFrameThumbImages.stream()
                        .map(ThumbnailAdaptor::new)
                        .collect(Collectors.toList());

                // Add thumbnails to the layout
                for (int i = 0; i < thumbnails.size(); i++) {
                    FrameLayout imageView = createIndexedImageView(
                            thumbnails.get(i).getPathOfImage(),
                            i,
                            StitchingCameraFragment.this
                    );
                    imagesThumbnailLayout.addView(imageView);
                }
            }
        }, 0);
    }

    /**
     * Builds one strip entry: a 60 x 100 dp centre-cropped, rounded thumbnail as child 0 and a
     * number badge at the top right as child 1. setSelectedThumbnail relies on the image being
     * child 0.
     */
    private FrameLayout createIndexedImageView(String path, int index, StitchingCameraFragment fragment) {
        FrameLayout frameLayout = new FrameLayout(requireContext());
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        ImageView imageView = new ImageView(requireContext());
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                LocalDisplay.dp2px(60),
                LocalDisplay.dp2px(100)
        );
        imageParams.setMargins(
                LocalDisplay.dp2px(0),
                LocalDisplay.dp2px(4),
                LocalDisplay.dp2px(5),
                LocalDisplay.dp2px(4)
        );
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setContentDescription("Thumbnail");
        imageView.setAdjustViewBounds(true);
        imageView.setPadding(
                LocalDisplay.dp2px(2),
                LocalDisplay.dp2px(2),
                LocalDisplay.dp2px(2),
                LocalDisplay.dp2px(2)
        );
        // 设置圆角背景
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT); // 背景色
        border.setStroke(LocalDisplay.dp2px(2), Color.TRANSPARENT); // 边框宽度 + 边框颜色
        border.setCornerRadius(LocalDisplay.dp2px(5)); // 圆角半径
        imageView.setBackground(border);
        Glide.with(fragment).load(path)
                .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                .transform(new RoundedCorners(LocalDisplay.dp2px(5)))
                .centerCrop()
                .into(imageView);
        // Clicking opens the full-size keyframe at the same index, not the thumbnail path.
        imageView.setOnClickListener(v -> {
            onImageView(keyFrameImages.get(index), index);
        });
        updateThumbnailBorder(imageView, false);
        TextView numberText = new TextView(requireContext());
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textParams.gravity = Gravity.TOP | Gravity.END;
        textParams.setMargins(0, 0,  LocalDisplay.dp2px(0), 0);
        numberText.setLayoutParams(textParams);
        // Badge text is index + 1, e.g. the third thumbnail (index 2) shows 3, the same number
        // passed to onTakeSinglePicture for that image.
        numberText.setText(String.valueOf(index + 1));
        numberText.setTextColor(Color.WHITE);
        numberText.setTextSize(LocalDisplay.dp2px(4));
        numberText.setGravity(Gravity.CENTER);
        numberText.setBackgroundResource(R.drawable.bg_quarter_circle_rounded);
        numberText.setTypeface(null, Typeface.BOLD);

        frameLayout.addView(imageView);
        frameLayout.addView(numberText);

        return frameLayout;
    }

    /**
     * Moves the white border between the panorama thumbnail (-1) and strip entries. Selecting the
     * current index does nothing, and an index outside the strip gets no border but is still
     * stored as selected.
     */
    @SuppressLint("SetTextI18n")
    private void setSelectedThumbnail(int selectedIdx) {
        if (selectedPosition == selectedIdx) return;

        // 取消选中之前的图片
        if (selectedPosition != -1 && selectedPosition < imagesThumbnailLayout.getChildCount()) {
            FrameLayout previousLayout = (FrameLayout) imagesThumbnailLayout.getChildAt(selectedPosition);
            ImageView previousImageView = (ImageView) previousLayout.getChildAt(0); // image on index 0
            updateThumbnailBorder(previousImageView, false);
        }
        // 取消选中初始拼接图片
        if (selectedPosition == -1) {
            updateThumbnailBorder(imageStitchedThumbWrapper, false);    //初始图片的选中状态
        }
        // 标记新图片
        if (selectedIdx != -1 && selectedIdx < imagesThumbnailLayout.getChildCount()) {
            FrameLayout currentLayout = (FrameLayout) imagesThumbnailLayout.getChildAt(selectedIdx);
            ImageView currentImageView = (ImageView) currentLayout.getChildAt(0);
            updateThumbnailBorder(currentImageView, true);
        }
        if (selectedIdx == -1) {
            updateThumbnailBorder(imageStitchedThumbWrapper, true);     // 选中初始图片
        }

        // Update the selected position
        selectedPosition = selectedIdx;
    }
    /**
     * A selected view gets a 2 dp white stroke with 5 dp corners and an unselected one a
     * transparent stroke; padding equal to the stroke keeps the image inside the border.
     */
    @SuppressLint("SetTextI18n")
    private void updateThumbnailBorder(ImageView imageView, boolean isSelected) {
        int borderWidth = LocalDisplay.dp2px(2);
        int radius = LocalDisplay.dp2px(5);
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT); 
        border.setStroke(borderWidth, (isSelected ? Color.WHITE : Color.TRANSPARENT));
        border.setCornerRadius(radius);
        imageView.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        imageView.setBackground(border);
    }

    /**
     * Builds the sensor callback. The angle and speed checks act only while not terminated and
     * while stitching runs, or before the stitching thread exists; the other two callbacks are
     * empty.
     */
    private OnGyroSensorCallback getSensorCallbackInstance() {
        return new OnGyroSensorCallback() {
            @Override
            public void notify(float[] aiResult) {
            }

            @Override
            public void sensorLensShakeWarning(double distanceStdVar) {
            }

            @SuppressLint({"DefaultLocale", "SetTextI18n"})
            @Override
            public void sensorAngleSteepWarning(float pitchAngle, float rollAngle) {
                if (isTerminated)
                    return;
                if (mStitchingCameraThread == null || mStitchingCameraThread.isStartStitching) {
                    float maxRoll = mCameraConfig.getAllowRoll();
                    float maxPitch = mCameraConfig.getAllowPitch();
                    // A zero angle or a zero limit turns a check off. The warning band runs from
                    // 70% of the limit up to just below it, and severe means above the limit. With
                    // maxRoll 20, |roll| from 14 to just under 20 warns, above 20 aborts, and
                    // exactly 20 does neither.
                    boolean isSteepRoll = rollAngle != 0 && maxRoll != 0 && Math.abs(rollAngle) < maxRoll && Math.abs(rollAngle) >= maxRoll * 0.7;
                    boolean isSevereRoll = rollAngle != 0 && maxRoll != 0 && Math.abs(rollAngle) > maxRoll;
                    boolean isSteepPitch = pitchAngle != 0 && maxPitch != 0 && Math.abs(pitchAngle) < maxPitch && Math.abs(pitchAngle) >= maxPitch * 0.7;
                    boolean isSeverePitch = pitchAngle != 0 && maxPitch != 0 && Math.abs(pitchAngle) > maxPitch;
                    // A warning on either axis comes first: if roll is in its warning band and
                    // pitch is severe, only the warning is shown. Severe roll is tested before
                    // severe pitch.
                    if (isSteepRoll || isSteepPitch) {
                        DratelorCamera.logger.i(TAG, isSteepRoll ? String.format("WARNING => roll allowed [-%.0f°, %.0f°] in degree: %.2f", maxRoll, maxRoll, rollAngle) : String.format("WARNING => pitch allowed [-%.0f°, %.0f°] in degree: %.2f", maxPitch, maxPitch, pitchAngle));
                        // Roll warnings show the horizontal tip and pitch warnings the vertical
                        // one; the tip is hidden again after 1.5 s.
                        txtWarningTips.setText(isSteepRoll ? R.string.flow_stitching_horizonal_steep_tips : R.string.flow_stitching_vertical_steep_tips);
                        txtWarningTips.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                txtWarningTips.setVisibility(View.GONE);
                            }
                        }, 1500); // 1500毫秒后执行
                    } else if (isSevereRoll) {
                        DratelorCamera.logger.i(TAG, String.format("SEVERE => roll allowed [-%.0f°, %.0f°] in degree: %.2f", maxRoll, maxRoll, rollAngle));
                        LogReporter.sensorAborted("ROLL", maxRoll, rollAngle);
                        // The event goes to observers; onDataChanged in this class does not act on
                        // it.
                        sharedDataManager.setSharedData("ERROR_RECORDING_SENSOR_EXCEED_ANGLE");
                    } else if (isSeverePitch) {
                        DratelorCamera.logger.i(TAG, String.format("SEVERE => pitch allowed [-%f°, %f°] in degree: %.2f", maxPitch, maxPitch, pitchAngle));
                        LogReporter.sensorAborted("PITCH", maxPitch, pitchAngle);
                        sharedDataManager.setSharedData("ERROR_RECORDING_SENSOR_EXCEED_ANGLE");
                    }
                }
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void sensorOverSpeedWarning(float speed) {
                // Logs during about one second in every ten: ceil(ms / 1000) % 10 is 0 only for
                // times such as 129.001 s to 130.000 s since the epoch.
                if (((long) Math.ceil(System.currentTimeMillis()/1e3)) % 10 == 0) {
                    DratelorCamera.logger.i(TAG, String.format("INFO => Speed Estimated: %.2f m/s ...", Math.abs(speed)));
                }

                // A limit of 0 or less disables the check; a speed at or above the limit aborts.
                double maxAllowedSpeed = mCameraConfig.getAllowVelocity();
                if (maxAllowedSpeed <= 0.0 || speed < maxAllowedSpeed)
                    return;
                if (isTerminated)
                    return;
                if (mStitchingCameraThread == null || mStitchingCameraThread.isStartStitching) {
                    DratelorCamera.logger.i(TAG, String.format("SEVERE => Speed Estimated: %.2f m/s, Move too fast for recording ...", Math.abs(speed)));
                    LogReporter.sensorAborted("VELOCITY", maxAllowedSpeed, speed);
                    sharedDataManager.setSharedData("ERROR_RECORDING_SENSOR_EXCEED_VELOCITY");
                }
            }
        };
    }
    /**
     * Highlights the chosen thumbnail, then loads the image uncached into the main viewer; -1
     * together with the panorama path shows the stitch result.
     */
    private void onImageView(String path, int individualIndex) {
        DratelorCamera.logger.i(TAG, "onImageView idx = " + individualIndex);
        setSelectedThumbnail(individualIndex);
        Glide.with(this).load(path).apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)).into(imageViewer);
    }
}
