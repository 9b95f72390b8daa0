/*
 * Drives a Camera2 flow-stitching capture screen. It sizes a 3:4 portrait preview and opens the
 * camera through the proxy, either when the surface texture becomes available or on resume. It
 * passes each ImageReader frame to the stitching thread and maps stitcher bounding boxes onto an
 * overlay. The start and stop buttons begin and end recording and check keyframe counts; a stop
 * that passes those checks is followed by a delayed camera release. Error strings arriving through
 * onDataChanged are routed into onStitcherSDKErrCallback, which halts recording and offers redo,
 * quit or view-results dialogs. The volatile releaseRequested flag is shared by the lifecycle
 * callbacks, cancel and stop paths and onSurfaceTextureDestroyed, so a destroyed surface does not
 * trigger another release once one has been requested.
 */
package com.dratelor.retail.stitch.fragments.flow;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import com.dratelor.cvml.FlowStitch;
import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.StitchingCameraActivity;
import com.dratelor.retail.stitch.common.Camera2Proxy;
import com.dratelor.retail.stitch.common.CameraSensorListener;
import com.dratelor.retail.stitch.common.ErrorMessage;
import com.dratelor.retail.stitch.common.StitchingPhase;
import com.dratelor.retail.stitch.utils.CameraAdaptorSettings;
import com.dratelor.retail.stitch.utils.ImageUtils;
import com.dratelor.retail.stitch.utils.LocalDisplay;
import com.dratelor.retail.stitch.utils.LogReporter;
import com.dratelor.retail.stitch.view.CameraPreview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class StitchingCamera2Fragment extends StitchingCameraFragment implements TextureView.SurfaceTextureListener,
        ImageReader.OnImageAvailableListener {

    private static final String TAG = StitchingCamera2Fragment.class.getName();

    /**
     * Zoom ratios from the proxy: index 0 feeds the min-ratio button, 1 the original button and 2
     * the max button. The list stays empty until getZoomRatioSupported completes, and
     * onZoomRatioChange treats an empty list as "not ready".
     */
    private List<Float> ratioArr = new ArrayList<Float>();

    /**
     * This field shadows the superclass's mCameraView; updateBoundingBoxes reads the superclass
     * one through super.
     */
    CameraPreview mCameraView;
    /**
     * Layout params of the preview view, filled in and written back by initCameraWidthAndHeight.
     */
    RelativeLayout.LayoutParams cameraParams = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each recognised string is turned into an error code and its localized text and passed to
     * onStitcherSDKErrCallback; strings that match nothing only reach the superclass.
     */
    @Override
    public void onDataChanged(String data) {
        super.onDataChanged(data);

        // "Preview-Of-Flow" returns the screen to preview, and the camera is reopened when no
        // MediaRecorder is held.
        if(data.equals("Preview-Of-Flow")){
            onPreview();
        }

        if(data.equals("ERROR_RECORDING_EXCEED_MAX_SECS")){

            onStitcherSDKErrCallback(ErrorMessage.ERROR_RECORDING_EXCEED_MAX_SECS,getString(R.string.flow_stitching_failed_606));

            //录制时长超过最大限制
        }
        if(data.equals("ERROR_RECORDING_SENSOR_EXCEED_ANGLE")){

            onStitcherSDKErrCallback(ErrorMessage.ERROR_RECORDING_SENSOR_EXCEED_ANGLE,getString(R.string.flow_stitching_failed_angle));

            //角度偏差过大
        }

        // This string shares the angle case in onStitcherSDKErrCallback with the sensor-angle
        // error, but it shows a different message.
        if(data.equals("ERROR_IMAGE_QUALITY_LARGE_ANGLE")){

            onStitcherSDKErrCallback(ErrorMessage.ERROR_IMAGE_QUALITY_LARGE_ANGLE,getString(R.string.angle_image_message));

            //角度偏差过大
        }
        if(data.equals("ERROR_RECORDING_SENSOR_EXCEED_VELOCITY")){

            onStitcherSDKErrCallback(ErrorMessage.ERROR_RECORDING_SENSOR_EXCEED_VELOCITY,getString(R.string.flow_stitching_failed_overspeed));

            //运行速度超过最大限制
        }

        if(data.equals("ERROR_RECORDING_NO_KEYFRAME")){

            onStitcherSDKErrCallback(ErrorMessage.ERROR_RECORDING_NO_KEYFRAME,getString(R.string.flow_stitching_no_keyframe_tips));

            //录制期间没有关键帧
        }
        if(data.equals("ERROR_RECORDING_TOO_FEW_KEYFRAME")){

            onStitcherSDKErrCallback(ErrorMessage.ERROR_RECORDING_TOO_FEW_KEYFRAME,getString(R.string.flow_stitching_too_few_keyframe_tips));
            //关键帧太少
        }
    }

    /**
     * mCameraProxy is taken from the preview view only after init, so the ratio, video-cache and
     * exposure settings below must come after that call. The surface listener is registered before
     * init.
     */
    @Override
    public void initView() {
        super.initView();

        mCameraView = findViewById(R.id.camera_preview);
        mCameraView.setSurfaceTextureListener(this);
        // Sizes the view before init, so the proxy is created on a view that already has its final
        // layout params.
        initCameraWidthAndHeight();
        mCameraView.init(getActivity(), this);
        mCameraProxy = mCameraView.getCameraProxy();
        mCameraProxy.setRatio(4, 3);
        // Video caching stays on only if both the incoming setting and the device adaptor allow
        // it. The combined value later decides whether starting a recording reopens the camera and
        // starts the MediaRecorder.
        videoCachedSupported = videoCachedSupported && CameraAdaptorSettings.videoCacheSupported();
        mCameraProxy.setVideoCachedSupported(videoCachedSupported, basePath);
        mCameraProxy.setAutoExposureLocked(autoExposureLocked);

        btnTorchToggle.setOnClickListener(this::onTorchToggle);
        btnBrightnessToggle.setOnClickListener(this::onBrightnessToggle);
        btnFocal5xRatio.setOnClickListener(this::onZoomRatioChange);
        btnFocal1xRatio.setOnClickListener(this::onZoomRatioChange);
        btnFocal05xRatio.setOnClickListener(this::onZoomRatioChange);

        // Until the supported ratios arrive, only the original-ratio button shows; the callback
        // below reveals the others.
        btnFocal05xRatio.setVisibility(View.GONE);
        btnFocal5xRatio.setVisibility(View.GONE);
        btnFocal1xRatio.setVisibility(View.VISIBLE);

        LogReporter.setZoomRatio(zoomRatioSelected);

        // The callback expects at least three ratios at indices 0 to 2. Assigning the field is
        // what enables onZoomRatioChange.
        mCameraProxy.getZoomRatioSupported().thenAccept(ratioArr -> {
            DratelorCamera.logger.i(TAG, "ratioArr = " + ratioArr);
            StitchingCamera2Fragment.this.ratioArr = ratioArr;
            btnFocal05xRatioTxt.setText(String.valueOf(ratioArr.get(0)));

            String ratioTxt = String.valueOf(ratioArr.get(0));
            // Labels longer than three characters get a smaller text size, for example "0.55" from
            // 0.55f, while "0.5" keeps the default size.
            if (ratioTxt.length() > 3) {
                btnFocal05xRatioTxt.setTextSize(13.0f);
            }

            btnFocal1xRatioTxt.setText(String.valueOf(ratioArr.get(1)));
            btnFocal1xRatio.setVisibility(View.VISIBLE);

            btnFocal5xRatioTxt.setText(String.valueOf(ratioArr.get(2)));
            btnFocal5xRatio.setVisibility(View.VISIBLE);

            float ratio = ratioArr.get(0);
            // A first ratio of exactly 0 or the adaptor's ultra-zoom flag hides the min button.
            // For example, a list of [0.0, 1.0, 2.0] leaves only two zoom buttons.
            if (ratio == 0 || CameraAdaptorSettings.ultraZoomRatioNotSupported()) {
                btnFocal05xRatio.setVisibility(View.GONE);
            } else {
                btnFocal05xRatio.setVisibility(View.VISIBLE);
            }
        });
    }


    @Override
    public void initCameraView() {
        super.initCameraView();
    }

    @Override
    public void initParam() {
        super.initParam();
        // This reads the brightness range from mCameraProxy, so the proxy must already be set by
        // initView when initParam runs.
        loadUpSeekBarOfBrightness();
    }


    @Override
    public void initEvent() {
        super.initEvent();

        // The dialog offers redo, cancel and quit. Redo discards the keyframes, thumbnails, taken
        // count and stitched path and returns to preview. If no MediaRecorder is held, it reopens
        // the camera so onCameraOpened can initialise the stitching thread again.
        btnDelete.setOnClickListener((btn) -> {
            DratelorCamera.logger.i(TAG, "btnDelete, btn_delete clicked");

            String btnRedoCaption = getText(R.string.btn_redo).toString();
            String btnQuitCaption = getText(R.string.btn_quit).toString();
            String btnCancelCaption = getText(R.string.cancel).toString();

            String message = (String) getText(R.string.flow_stitching_delete_tips);
            this.dialog(message, btnRedoCaption, _btn -> {
                DratelorCamera.logger.i(TAG, "确定删除已拍任务，并重拍！");
                mStitchingCameraThread.clearAll();
                keyFrameImages = new ArrayList<>();
                keyFrameThumbImages = new ArrayList<>();
                super.takenCount = 0;
                imageStitched = "";

                flowStitchPhaseDisplay("preview");

                if (mCameraProxy.mMediaRecorder == null) {
                    DratelorCamera.logger.i(TAG, "gonna open camera with zoomRatioSelected = " + zoomRatioSelected);
                    mCameraProxy.openCamera(zoomRatioSelected).thenAccept(cameraDevice -> {
                        onCameraOpened();
                    });
                }
            }, btnCancelCaption, _btn -> {
                DratelorCamera.logger.i(TAG, "不确定");
            }, btnQuitCaption, _btn -> {
                onQuit();
            });
        });

        // Taps are ignored while a guide popup, the confirm dialog or the stitching progress
        // overlay is showing.
        btnStartRecording.setOnClickListener(_btnStartRecording -> {
            if ((zoomGuidePopupWindow != null && zoomGuidePopupWindow.isShowing()) ||
                (brightnessGuidePopupWindow != null && brightnessGuidePopupWindow.isShowing())) {
                return;
            }
            
            if ((confirmDialog != null && confirmDialog.isShowing()) || stitchingProgressBarWrapper.getVisibility() == View.VISIBLE) {
                return;
            }

            LogReporter.clearAll();

            DratelorCamera.logger.i(TAG, "btnStartRecording, btn_start_recording clicked");

            findViewById(R.id.start_recording_wrapper).setVisibility(View.GONE);
            findViewById(R.id.pause_recording_wrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.recording_timer_wrapper).setVisibility(View.VISIBLE);

            // The per-run state is reset before the isStarted check, so a tap while the thread is
            // already running still clears the frames and flags but does not start it a second
            // time.
            isTerminated = false;
            mStitchingCameraThread.clearAll();
            super.takenCount = 0;
            keyFrameImages = new ArrayList<>();
            imageStitched = "";
            isReadyForSubmit = false;
            isSubmitBtnWaitCompletable = false;

            if (mStitchingCameraThread.isStarted()) {
                return;
            }

            // With video caching on and no MediaRecorder held, the camera is reopened first and
            // recording starts only when that open completes.
            flowStitchPhaseDisplay("stitching");

            // With video caching on but no MediaRecorder present, the camera is reopened first and
            // recording starts only when that open completes. A failed open is logged and the
            // screen goes back to the preview, as recording does not start.
            if (videoCachedSupported && mCameraProxy.mMediaRecorder == null) {
                mCameraProxy.openCamera(zoomRatioSelected).thenAccept(cameraDevice -> {
                    startRecordingSequence();
                }).exceptionally(ex -> {
                    DratelorCamera.logger.i(TAG, "Error: " + ex.getMessage());
                    // The exceptionally stage may run off the main thread, so the return to
                    // preview is posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> flowStitchPhaseDisplay("preview"));
                    return null;
                });

                return;
            }

            startRecordingSequence();
        });

        // Taps are ignored within the first two seconds or when not recording; for example,
        // recordingSecsElapsed of 1 returns here. The timer is stopped before the thread and proxy
        // stop, so the elapsed count stays frozen at the value logged below.
        btnStopRecording.setOnClickListener(_btnStopRecording -> {
            if (recordingSecsElapsed < 2 || !isRecording) {
                DratelorCamera.logger.i(TAG, "btnStopRecording clicked too soon! isRecording: " + isRecording);
                return;
            }
            
            DratelorCamera.logger.i(TAG, "btnStopRecording, btn_stop_recording clicked");

            isRecording = false;

            // WAITING_FOR_CALLBACK marks that the result now comes from the stitcher callback
            // rather than from user input.
            phase = StitchingPhase.WAITING_FOR_CALLBACK;
            recordingTimerHandler.removeCallbacks(timeCounterRunnable);

            findViewById(R.id.pause_recording_wrapper).setVisibility(View.GONE);
            findViewById(R.id.start_recording_wrapper).setVisibility(View.VISIBLE);

            boundingBoxesOverlayView.setVisibility(View.GONE);

            DratelorCamera.logger.i(TAG, "video recording stopped !");
            mStitchingCameraThread.stopCameraRecording();
            mCameraProxy.stopCameraRecording();
            LogReporter.stitchingStartCounting(recordingSecsElapsed);

            // The error is not shown directly here. The string posted to shared data matches a
            // branch of onDataChanged, which turns it into the dialog.
            if(!mStitchingCameraThread.checkIfKeyFramesCaptured()) {
                LogReporter.stitchingNoKeyframe(recordingSecsElapsed, mCameraProxy.getCameraOpened());
                //错误弹窗抛出
                sharedDataManager.setSharedData("ERROR_RECORDING_NO_KEYFRAME");
                return;
            }

            // A null image list skips the count check entirely.
            if (mStitchingCameraThread.mImages != null) {
                // Too few means fewer than two images, or fewer than a positive configured
                // minimum. With a minimum of 5, three images fail; with a minimum of 0, any count
                // of two or more passes.
                if (mStitchingCameraThread.mImages.size() < 2 ||
                    (mCameraConfig.getStitchingMinCount() > 0 && mStitchingCameraThread.mImages.size() < mCameraConfig.getStitchingMinCount())) {
                    LogReporter.stitchingTooFewKeyframe(
                            mStitchingCameraThread.mImages != null ? mStitchingCameraThread.mImages.size() : 0,
                            mCameraConfig.getStitchingMinCount(),
                            recordingSecsElapsed,
                            mCameraProxy.getCameraOpened());

                    sharedDataManager.setSharedData("ERROR_RECORDING_TOO_FEW_KEYFRAME");
                    return;
                }
            }

            //提交任务前给耗时操作添加动画显示，优化用户体验；
            DratelorCamera.logger.i(TAG, "show loading and images preview ....");
            stitchingProgressBarWrapper.setVisibility(View.VISIBLE);
            stitchingProgressBar.startAnimation(mLoadingAnimation);

            // Release the camera after a short delay.
            stitchingProgressBar.postDelayed(() -> {
                if (mCameraProxy != null) {
                    releaseRequested = true;
                    mCameraProxy.release("flow.recordingStop.delayedRelease");
                }
            }, 2000L);
        });

        //亮度seekbar
        seekBarOfBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar runs from 0 to max minus min, so progress is shifted back by
                // minBrightness. With a range of [-4, 4], progress 6 gives brightness 2.
                int brightness = progress + minBrightness;
                mCameraProxy.setBrightness(brightness);
                // Every change restarts the superclass's auto-hide of the brightness bar.
                StitchingCamera2Fragment.super.hideBrightnessSeekBarIn3Secs();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The cast requires the host activity to be a StitchingCameraActivity.
        StitchingCameraActivity cameraActivity = (StitchingCameraActivity) requireActivity();
        // Cancel deletes any stitched image, releases and clears the proxy, cancels the thread and
        // then deletes the whole basePath directory.
        cameraActivity.toolbar.setOnCancel((v) -> {
            DratelorCamera.logger.i(TAG, "in onClose, imageStitched ==>" + this.imageStitched);
            if (!this.imageStitched.isEmpty()) {
                ImageUtils.delete(this.imageStitched);
            }
            if (mCameraProxy != null) {
                releaseRequested = true;
                mCameraProxy.release("flow.toolbar.onCancel");
                mCameraProxy.clearAll();
            }
            if (mStitchingCameraThread != null) {
                mStitchingCameraThread.onCancel();
            }
            ImageUtils.delete(this.basePath);
        });
    }

    /**
     * If the surface already exists, the camera reopens at once and releaseRequested is cleared.
     * Otherwise the listener is re-registered, so onSurfaceTextureAvailable opens the camera
     * later. This path does not chain onCameraOpened.
     */
    @Override
    public void resumeActivityCamera() {
        super.resumeActivityCamera();

        if (mCameraView == null) {
            return;
        }

        if (mCameraView.isAvailable()) {
            Camera2Proxy cameraProxy = mCameraProxy;
            if (cameraProxy == null) {
                return;
            }
            releaseRequested = false;
            cameraProxy.openCamera(zoomRatioSelected);
            return;
        }

        try {
            mCameraView.setSurfaceTextureListener(this);
        } catch (Exception ex) {
            DratelorCamera.logger.i(TAG, ex.getMessage());
        }
    }

    /**
     * Resets the thread's recording state and shows the preview. The camera is reopened only when
     * no MediaRecorder is held, and the thread is re-initialised through onCameraOpened.
     */
    @Override
    public void onPreview() {
        if(mStitchingCameraThread != null){
            mStitchingCameraThread.resetCameraRecording();
        }

        flowStitchPhaseDisplay("preview");
        if (mCameraProxy.mMediaRecorder == null) {
            releaseRequested = false;
            mCameraProxy.openCamera(zoomRatioSelected).thenAccept(cameraDevice -> {
                onCameraOpened();
            });
        }
    }

    /**
     * releaseRequested is set before release so the surface teardown that follows a pause does not
     * release again. Clearing isRecording makes later stop taps return early.
     */
    @Override
    public void onPause() {
        super.onPause();
        DratelorCamera.logger.i(TAG, "onPause called.");
        
        if (mCameraProxy != null) {
            releaseRequested = true;
            mCameraProxy.release("flow.fragment.onPause");
        }
        if (mStitchingCameraThread != null) {
            mStitchingCameraThread.stopCameraRecording();
        }
        
        isRecording = false;
        recordingTimerHandler.removeCallbacks(timeCounterRunnable);
    }

    /**
     * Mirrors resumeActivityCamera but passes basePath to openCamera and runs onCameraOpened once
     * the open completes.
     */
    @Override
    public void onResume() {
        super.onResume();
        DratelorCamera.logger.i(TAG, "onResume called.");
        if (mCameraProxy != null) {
            if (mCameraView.isAvailable()) {
                DratelorCamera.logger.i(TAG, "Surface is available, opening camera in onResume.");
                mCameraProxy.openCamera(zoomRatioSelected, this.basePath).thenAccept((cam) -> {
                    onCameraOpened();
                });
            } else {
                DratelorCamera.logger.i(TAG, "Surface not available, setting listener in onResume.");
                mCameraView.setSurfaceTextureListener(this);
            }
        }
    }

    /**
     * After the release, the surface and image listeners are detached so no more frames or surface
     * events reach this fragment. The stitching thread is then cancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DratelorCamera.logger.i(TAG, "onDestroy called.");
        if (mCameraProxy != null) {
            releaseRequested = true;
            mCameraProxy.release("flow.fragment.onDestroy");
        }
        mCameraView.setSurfaceTextureListener(null);
        mCameraProxy.setImageAvailableListener(null);
        if (mStitchingCameraThread != null) {
            mStitchingCameraThread.onCancel();
        }
    }

    /**
     * isInitSuccess is set even when permission is missing. In that case the stitching thread is
     * not initialised, but imageCount still receives the preview size.
     */
    private void onCameraOpened() {
        this.isInitSuccess = true;

        Size previewSize = mCameraProxy.getPreviewSize();

        if (mStitchingCameraThread != null) {
            if (checkPermission()) {
                float[] intrinsic = CameraAdaptorSettings.getIntrinsic();
                float[] coeffs = CameraAdaptorSettings.getCoeffs();
                // The thread is set up with the preview dimensions, the sensor orientation, the
                // adaptor's intrinsic and coeffs arrays and the superclass completion callback.
                mStitchingCameraThread.init(previewSize.getWidth(), previewSize.getHeight(),
                        mCameraProxy.mSensorOrientation, intrinsic, coeffs, super.onFlowStitchCompleteCallback);
            }
        }

        this.imageCount(previewSize.getWidth(), previewSize.getHeight());
    }

    /**
     * Set true just before each release this fragment issues, and cleared when
     * resumeActivityCamera or onPreview reopens the camera. Volatile makes each write visible to
     * whichever thread reads it next.
     */
    private volatile boolean releaseRequested = false;

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        DratelorCamera.logger.i(TAG, "onSurfaceTextureAvailable triggered... ");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mCameraProxy.setDisplayMetrics(displayMetrics);
        mCameraProxy.setPreviewSurface(surfaceTexture);

        if (checkPermission()) {
            mCameraProxy.openCamera(zoomRatioSelected, this.basePath).thenAccept((cam) -> {
                onCameraOpened();
            });
            return;
        }

        onCameraOpened();
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
        if (releaseRequested || (mCameraProxy != null && mCameraProxy.isReleased())) {
            DratelorCamera.logger.i(TAG, "surface.onSurfaceTextureDestroyed.SKIP(releaseRequested/isReleased)");
            return true;
        }

        if (mCameraProxy != null) {
            releaseRequested = true;
            mCameraProxy.release("flow.surface.onSurfaceTextureDestroyed");
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        if (imageReader == null) {
            return;
        }
        Image image = null;

        try {
            image = imageReader.acquireLatestImage();
        } catch (IllegalStateException e) {
            DratelorCamera.logger.i(TAG, e.getMessage());
        }

        if (image == null) {
            return;
        }

        try {
            // The field is read once into a local, so the null check and the call use the same
            // reference.
            StitchingCameraThread stitchingCameraThread = mStitchingCameraThread;
            if (stitchingCameraThread != null) {
                // The orientation is folded into 0..359: -90 gives 270, and 90 stays 90.
                stitchingCameraThread.updateFrameData(image, (mCameraProxy.mSensorOrientation + 360) % 360);
            }
        } catch (Exception e) {
            DratelorCamera.logger.i(TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            // Closing the image in finally returns its buffer to the reader even when the stitcher
            // throws; otherwise the reader would run out of images.
            image.close();
        }
    }

    /**
     * Maps the proxy's brightness range onto a 0-based seekbar, using the stored brightness for
     * the current zoom ratio. Both branches compute current minus min: a range of [-3, 3] with
     * current 1 gives max 6 and progress 4, and a range of [2, 10] with current 5 gives max 8 and
     * progress 3.
     */
    public void loadUpSeekBarOfBrightness() {
        int[] rangeOfBrightness = mCameraProxy.getRangeOfBrightness();
        minBrightness = rangeOfBrightness[0];
        maxBrightness = rangeOfBrightness[1];
        progressBrightness = mCameraProxy.getBrightness(String.valueOf(zoomRatioSelected));
        seekBarOfBrightness.setMax(maxBrightness - minBrightness);
        if (minBrightness < 0) {
            seekBarOfBrightness.setProgress(Math.abs(minBrightness) + progressBrightness);
        } else {
            seekBarOfBrightness.setProgress(progressBrightness - minBrightness);
        }
    }

    /**
     * Fixes the preview at a 3:4 portrait shape. Suppose dp2px(136) returns 408: a width of 1080
     * gives a height of 1440 and a total of 1848. On a 2400-high screen the vacant space is 552,
     * so the top margin is 408 + (552 - 408) / 2 = 480. On a 2000-high screen the vacant space is
     * 152, so the margin is 152.
     */
    public void initCameraWidthAndHeight() {
        cameraParams = (RelativeLayout.LayoutParams) mCameraView.getLayoutParams();
        int screenWidth = LocalDisplay.getScreenWidth(getActivity());
        int screenHeight = LocalDisplay.getScreenHeight();
        int toolbarBottomNavHeight = LocalDisplay.dp2px(136);
        // Integer division happens before the multiply, so a width of 1081 still yields 1440.
        int previewPageHeight = screenWidth / 3 * 4 + toolbarBottomNavHeight;
        int previewPageVacantHeight = screenHeight - previewPageHeight;
        if (previewPageVacantHeight >= 0) {
            cameraParams.height = screenWidth / 3 * 4;
            cameraParams.width = screenWidth;
            cameraParams.setMargins(0, previewPageVacantHeight > toolbarBottomNavHeight ? toolbarBottomNavHeight + (previewPageVacantHeight - toolbarBottomNavHeight) / 2 : previewPageVacantHeight, 0, 0);
        } else {
            // When even a full-width preview does not fit, the height fills the space above the
            // toolbar and the width is derived as 3/4 of it. No margin is set in this case.
            cameraParams.height = screenHeight - toolbarBottomNavHeight;
            cameraParams.width = cameraParams.height / 4 * 3;
        }
        mCameraView.setLayoutParams(cameraParams);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void updateBoundingBoxes(final FlowStitch.Unit[] rectItems, int bitmapWidth, int bitmapHeight) {
        if (!mStitchingCameraThread.isStartStitching) {
            return;
        }

        if (rectItems == null || rectItems.length == 0) {
            requireActivity().runOnUiThread(() -> {
                boundingBoxesOverlayView.setVisibility(View.GONE);
            });
            return;
        }

        Rect rectangle = new Rect();
        int previewWidth = super.mCameraView.getWidth();
        int previewHeight = super.mCameraView.getHeight();

        super.mCameraView.getDisplay().getRectSize(rectangle);
        // Half of the gap between the display height and the preview height, used as a vertical
        // offset; a 2400 display and a 1440 preview give 480.
        int statusHeight = (rectangle.bottom - previewHeight) / 2;

        List<RectF> rectItemArr = convertBoundingBoxes2PreviewCoords(Arrays.stream(rectItems).collect(Collectors.toList()), previewWidth, previewHeight, bitmapWidth, bitmapHeight, statusHeight);
        requireActivity().runOnUiThread(() -> {
            boundingBoxesOverlayView.setVisibility(View.VISIBLE);
            boundingBoxesOverlayView.update(rectItemArr);
        });
    }

    @SuppressLint("DefaultLocale")
    private List<RectF> convertBoundingBoxes2PreviewCoords(List<FlowStitch.Unit> rectItemArr, int previewWidth, int previewHeight, int bitmapWidth, int bitmapHeight, int statusHeight) {
        List<RectF> rectangles = new ArrayList<>();
        final float scaleX = (float) previewWidth / (float) bitmapWidth;
        final float scaleY = (float) previewHeight / (float) bitmapHeight;
        final float scale = Math.min(scaleX, scaleY);
        float newWidth = bitmapWidth * scale;
        float newHeight = bitmapHeight * scale;
        float dx = (previewWidth - newWidth) / 2f;
        // For a 640x480 bitmap in the same preview, the scale is 1.6875, the fitted height is 810
        // and dy is 315, which letterboxes the boxes vertically.
        float dy = (previewHeight - newHeight) / 2f;

        for (FlowStitch.Unit rItem : rectItemArr) {
            float left = rItem.x * bitmapWidth * scale + dx;
            float top = rItem.y * bitmapHeight * scale + dy + statusHeight;
            float right = (rItem.x + rItem.width) * scale * bitmapWidth + dx;
            float bottom = (rItem.y + rItem.height) * scale * bitmapHeight + dy + statusHeight;
            rectangles.add(new RectF(left, top, right, bottom));
        }

        return rectangles;
    }

    @Override
    public void onStitcherSDKErrCallback(int errCode, String errorText) {

        super.onStitcherSDKErrCallback(errCode, errorText);

        String errorCodePrefix = String.format(getText(R.string.error_code).toString(), errCode);
        String message = errorCodePrefix + errorText;

        switch (errCode) {
            // A stitch failure ends the run: the thread is stopped with the code and the proxy
            // stops recording. If no MediaRecorder is held, the camera is reopened.
            // handleStitchFailure runs whether the reopen succeeds or fails.
            case ErrorMessage.ERROR_STITCH_PROCESS_FAILED:
            case ErrorMessage.ERROR_STITCH_INVALID_PAIR:
                requireActivity().runOnUiThread(() -> {
                    isRecording = false;

                    recordingTimerHandler.removeCallbacks(timeCounterRunnable);

                    mStitchingCameraThread.stopCameraRecording(errCode);

                    LogReporter.stitchingStartCounting(recordingSecsElapsed);

                    if(mCameraProxy != null){
                        mCameraProxy.stopCameraRecording();
                    }

                    if (mCameraProxy != null && mCameraProxy.mMediaRecorder == null) {
                        mCameraProxy.openCamera(zoomRatioSelected).thenAccept(cameraDevice -> {
                            requireActivity().runOnUiThread(() -> {
                                handleStitchFailure(message);
                            });
                        }).exceptionally(ex -> {
                            DratelorCamera.logger.e(TAG, "Failed to reopen camera, Exception Caught: " + ex.getMessage());
                            requireActivity().runOnUiThread(() -> {
                                handleStitchFailure(message);
                            });
                            return null;
                        });
                    } else {
                        handleStitchFailure(message);
                    }
                });

                break;
            // These cases pause the thread with hangOn instead of stopping it, so the captured
            // frames survive. View results stops the thread and completes; isRecording is left
            // unchanged here.
            case ErrorMessage.ERROR_STITCH_EXCEED_MAX_NUM_KEYFRAMES:
            case ErrorMessage.ERROR_RECORDING_EXCEED_MAX_SECS: {
                requireActivity().runOnUiThread(() -> {
                    recordingTimerHandler.removeCallbacks(timeCounterRunnable);

                    mStitchingCameraThread.hangOn();

                    if(mCameraProxy != null){
                        mCameraProxy.stopCameraRecording();
                    }

                    flowStitchPhaseDisplay("paused");

                    String btnViewResultCaption = getString(R.string.btn_view_results);

                    String btnQuitLabel = getString(R.string.btn_quit);

                    dialog(message, btnViewResultCaption, _btn -> {
                        DratelorCamera.logger.i(TAG, "查看结果模式！");
                        mStitchingCameraThread.stopCameraRecording();
                        LogReporter.stitchingStartCounting(recordingSecsElapsed);
                        super.onComplete();
                    }, btnQuitLabel, _btn -> {
                        onQuit();
                    });
                });

            }
            break;
            // No recording teardown happens here, only the dialog, which puts quit first and redo
            // second. Redo reshoots and returns to preview.
            case ErrorMessage.ERROR_RECORDING_NO_KEYFRAME: {
                requireActivity().runOnUiThread(() -> {
                    dialog(message, getString(R.string.btn_quit), _btnQuit -> {
                        onQuit();
                    }, getString(R.string.btn_redo), _btnRedo -> {
                        onReshoot();
                        onPreview();
                    });
                });

            }
            break;
            // Sensor, keyframe-count and image-angle errors mark the run as terminated and pause
            // the thread. Redo reshoots and goes back to preview, which reopens the camera when no
            // MediaRecorder is held.
            case ErrorMessage.ERROR_RECORDING_SENSOR_EXCEED_ANGLE:
            case ErrorMessage.ERROR_RECORDING_SENSOR_EXCEED_VELOCITY:
            case ErrorMessage.ERROR_RECORDING_TOO_FEW_KEYFRAME:
            case ErrorMessage.ERROR_IMAGE_QUALITY_LARGE_ANGLE:{
                requireActivity().runOnUiThread(() -> {
                    isTerminated = true;

                    recordingTimerHandler.removeCallbacks(timeCounterRunnable);

                    mStitchingCameraThread.hangOn();

                    if(mCameraProxy != null){
                        mCameraProxy.stopCameraRecording();
                    }

                    flowStitchPhaseDisplay("paused");

                    dialog(message, getString(R.string.btn_redo), _btnRedo -> {
                        onReshoot();
                        onPreview();
                    }, getString(R.string.btn_quit), _btnQuit -> {
                        onQuit();
                    });
                });

            }break;
            default:
                break;
        }

    }

    /**
     * Drops the captured frames and the stitched path, then offers redo or quit. Unlike the delete
     * dialog, thumbnails and the taken count are not reset here.
     */
    private void handleStitchFailure(String message) {
        DratelorCamera.logger.i(TAG, "重新进入预览模式！");

        mStitchingCameraThread.clearAll();

        keyFrameImages = new ArrayList<>();

        imageStitched = "";

        flowStitchPhaseDisplay("paused");

        dialog(message, getString(R.string.btn_redo), _btnRedo -> {
            DratelorCamera.logger.i(TAG, "重新进入开始拍摄！");
            onReshoot();
            onPreview();
        }, getString(R.string.btn_quit), _btnQuit -> {
            onQuit();
        });
    }


    /**
     * Stores the current brightness as the exposure sensitivity for the selected zoom ratio and
     * resets the sensor's velocity baseline. It then starts the stitching thread and the timer,
     * and only after that the MediaRecorder.
     */
    private void startRecordingSequence() {
        CameraAdaptorSettings.updateExposureSensitivity(mCameraProxy.getBrightness(
                String.valueOf(zoomRatioSelected)), String.valueOf(zoomRatioSelected));

        CameraSensorListener.getInstance().resetInitialVelocity();

        mStitchingCameraThread.startCameraRecording(zoomRatioSelected);

        DratelorCamera.logger.i(TAG, "Button_Start Button_Start_Recording");
        super.startRecordingTimer();

        if (videoCachedSupported && mCameraProxy.mMediaRecorder != null) {
            try {
                // 开始录制
                mCameraProxy.mMediaRecorder.start();
                mCameraProxy.markMediaRecorderStarted(true);
                DratelorCamera.logger.i(TAG, "MediaRecorder started: path=" + mCameraProxy.getVideoFilePath() +
                        ", initialSize=" + mCameraProxy.getVideoFileSize());
            } catch (RuntimeException e) {
                mCameraProxy.markMediaRecorderStarted(false);
                DratelorCamera.logger.i(TAG, "MediaRecorder.start() failed: " + e.getMessage() +
                        ", path=" + mCameraProxy.getVideoFilePath());
                mCameraProxy.stopCameraRecording();
            }
        }
    }

    /**
     * Each of the three buttons sets its own background to selected or default, and the tapped one
     * sets zoomRatioSelected.
     */
    public void onZoomRatioChange(View view) {
        // Taps before the zoom-ratio list arrives do nothing.
        if (ratioArr.isEmpty() || (zoomGuidePopupWindow != null && zoomGuidePopupWindow.isShowing()) ||
            (brightnessGuidePopupWindow != null && brightnessGuidePopupWindow.isShowing())) {
            return;
        }

        // Only the index-0 ratio enables the stitcher's wide-angle mode; the other two disable it.
        if (view.getId() == R.id.btn_ratio_min_x) {
            zoomRatioSelected = ratioArr.get(0);
            btnFocal05xRatioBG.setImageResource(R.drawable.btn_focal_selected);

            // enable wide angle
            if (mStitchingCameraThread != null && mStitchingCameraThread.isInitialized()) {
                mStitcher.enableWideAngle();
            }
        } else {
            btnFocal05xRatioBG.setImageResource(R.drawable.btn_focal_default);
        }

        if (view.getId() == R.id.btn_focal_original_x) {
            zoomRatioSelected = ratioArr.get(1);
            btnFocal1xRatioBG.setImageResource(R.drawable.btn_focal_selected);

            // disable wide angle
            if (mStitchingCameraThread != null && mStitchingCameraThread.isInitialized()) {
                mStitcher.disableWideAngle();
            }
        } else {
            btnFocal1xRatioBG.setImageResource(R.drawable.btn_focal_default);
        }

        if (view.getId() == R.id.btn_focal_max_x) {
            zoomRatioSelected = ratioArr.get(2);
            btnFocal5xRatioBG.setImageResource(R.drawable.btn_focal_selected);

            // disable wide angle
            if (mStitchingCameraThread != null && mStitchingCameraThread.isInitialized()) {
                mStitcher.disableWideAngle();
            }
        } else {
            btnFocal5xRatioBG.setImageResource(R.drawable.btn_focal_default);
        }

        // Switching zoom hides the brightness bar and resets its icon.
        layoutOfBrightness.setVisibility(View.INVISIBLE);
        btnBrightnessToggle.setImageResource(R.drawable.btn_brightness);

        LogReporter.setZoomRatio(zoomRatioSelected);

        DratelorCamera.logger.i("Button_Focal", "{'zoom ratio': " + zoomRatioSelected + "}");

        // Brightness is stored per zoom ratio, so the seekbar is reloaded only after the proxy has
        // applied the new ratio.
        mCameraProxy.setZoomRatio(zoomRatioSelected).thenAccept(camera -> {
            loadUpSeekBarOfBrightness();
        });
    }

    /**
     * Flips the torch flag, applies it through the proxy and swaps the icon. Taps are ignored
     * while a guide popup is showing.
     */
    public void onTorchToggle(View view) {
        if ((zoomGuidePopupWindow != null && zoomGuidePopupWindow.isShowing()) ||
            (brightnessGuidePopupWindow != null && brightnessGuidePopupWindow.isShowing())) {
            return;
        }

        isTorchOn = !isTorchOn;
        mCameraProxy.setTorchMode(isTorchOn);

        DratelorCamera.logger.i("Button_Torch", "{'isTorchOn': " + isTorchOn + "}");
        if (isTorchOn) {
            btnTorchToggle.setImageResource(R.drawable.btn_torch_on);
        } else {
            btnTorchToggle.setImageResource(R.drawable.btn_torch_off);
        }
    }

    /**
     * Toggles the brightness bar's visibility and its icon together. Taps are ignored while a
     * guide popup is showing.
     */
    public void onBrightnessToggle(View view) {
        if ((zoomGuidePopupWindow != null && zoomGuidePopupWindow.isShowing()) ||
            (brightnessGuidePopupWindow != null && brightnessGuidePopupWindow.isShowing())) {
            return;
        }

        isBrightnessSeeking = !isBrightnessSeeking;

        if (isBrightnessSeeking) {
            layoutOfBrightness.setVisibility(View.VISIBLE);
            btnBrightnessToggle.setImageResource(R.drawable.btn_brightness_seeking);
        } else {
            layoutOfBrightness.setVisibility(View.INVISIBLE);
            btnBrightnessToggle.setImageResource(R.drawable.btn_brightness);
        }
    }
}
