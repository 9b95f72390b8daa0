/*
 * Runs a camera screen for either stitched panorama shooting or single shots. It reads the camera
 * config from the launching intent's JSON and starts a StitchingCameraThread worker on its own
 * thread. Button presses set mJNIFrameUnit and then call the worker, and the worker reports back
 * through the callback methods, which post their view work to mHandler. Tilt and shake reports
 * from CameraSensorListener, together with the worker's enable flag, decide whether the take
 * button is active. When a quality model is requested, an ImageQualityEvaluator is loaded on a
 * background thread, and imageQualityEvaluate either accepts each single picture or offers an
 * ignore/redo dialog.
 */
package com.dratelor.retail.stitch.fragments.classic;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dratelor.cvml.ImageQualityEvaluator;
import com.dratelor.retail.stitch.CameraConfig;
import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.StitchingCameraActivity;
import com.dratelor.retail.stitch.common.CameraSensorListener;
import com.dratelor.retail.stitch.common.OnGyroSensorCallback;
import com.dratelor.retail.stitch.fragments.BaseStitchingFragment;
import com.dratelor.retail.stitch.utils.Assets;
import com.dratelor.retail.stitch.utils.CameraUtils;
import com.dratelor.retail.stitch.utils.HighlightTips;
import com.dratelor.retail.stitch.utils.LocalDisplay;
import com.dratelor.retail.stitch.view.ChangeModePopupWindow;
import com.dratelor.retail.stitch.view.ConfirmDialog;
import com.dratelor.retail.stitch.view.CustomProgressbar;
import com.dratelor.retail.stitch.view.OverlapZoneGuideView;
import com.dratelor.retail.stitch.view.PinchImageView;
import com.dratelor.retail.zhiwei.IMStitchGSDKLib.IMStitchGSDKLib;
import com.dratelor.retail.zhiwei.IMStitchGSDKLib.InOutPutData;
import com.dratelor.retail.zhiwei.IMStitchGSDKLib.IMStitchGSDKLibHolder;
import com.google.gson.Gson;

import java.io.File;

/**
 * Shared state lives in plain fields that the sensor callbacks, the worker callbacks and the model
 * loader thread all write. View changes are mostly routed through mHandler, which is bound to the
 * looper of the thread that created the fragment.
 */
public class StitchingCameraFragment extends BaseStitchingFragment {

    private final String TAG = StitchingCameraFragment.class.getName();
    /**
     * Created in initParam and run on a thread named StitchingCameraWorker. Its mImages list is
     * read here to decide whether finish and rollback are allowed. Set to null in onDestroyView
     * and onDestroy.
     */
    public StitchingCameraThread mStitchingCameraThread = null;
    /**
     * Holds only the most recent panorama render thread. Each take or rollback that has a frame
     * replaces it, and onDestroyView interrupts and briefly joins only this one.
     */
    private Thread imageThreadRunner = null;
    /**
     * Pending hide task from the timed showWarningTips, kept so that the next timed warning can
     * cancel it before scheduling its own.
     */
    private Runnable autoHideWarningsRunnable;
    /**
     * Set to IMAGE_INIT in initView, IMAGE_TAKE before a take, IMAGE_ROLLBACK before a rollback or
     * redo, IMAGE_FINISH on finish and in onDestroyView, and IMAGE_PREVIEW when
     * takePictureEnable(false) runs.
     */
    public int mJNIFrameUnit = StitchingCameraThread.IMAGE_INIT;
    /**
     * Views are bound in initView, so they are null until onViewCreated has run.
     */
    ImageView btnOfTakePhoto;
    ImageView btnOfFinish;
    ImageView btnOfCancel;
    ImageView btnOfRollback;
    public ImageView imgAnimGuidAbove;
    public ImageView imgAnimGuidLeft;
    public ImageView imgAnimGuid;
    public SeekBar skBarIso;
    public LinearLayout llyIso;
    RelativeLayout rlyAnimGuid;
    ImageView imgAnim;
    ImageView imgPanorama;
    PinchImageView imgBigPanorama;
    TextView txtErrHint;
    TextView txtGuidHint;
    OverlapZoneGuideView imgOverlapZone;
    View purePriceTagOverlay;
    View productPriceTagOverlay;

    View cameraStitchPreviewBg;
    public RelativeLayout stitchingProgressBarWrapper;
    public CustomProgressbar progressbar;

    Animation mTakeAnimation;
    /**
     * Filled from R.array.camera_error_hint in initParam and passed to CameraUtils.getHintError to
     * turn worker error codes into text. It stays an empty array until then.
     */
    String[] errorHints = new String[0];
    /**
     * isDirectionEnable and isJNIEnable are the two flags combined in enableOrDisablePhoto.
     * isShakeEnable is not part of that check; it only decides whether the tilt warning may be
     * shown.
     */
    boolean isDirectionEnable = true;
    boolean isJNIEnable = true;
    boolean isShakeEnable = true;
    /**
     * Reset to 0 in initParam and used only as the suffix of the output file name
     * groupId_taskId.jpg.
     */
    public int currentTaskId = 0;
    public int maxExposure;
    public int minExposure;
    public int progressExposure;
    /**
     * Output directory for rendered panoramas, set in initParam from the external files dir
     * "clo_pictures".
     */
    private String mBasePath = "";
    /**
     * Time in ms of the last hint shown. callbackJNIError always sets it, and showWarningTips sets
     * it only for non-empty text. It drives both the 1500 ms suppression in showWarningTips and
     * the delayed hide in callbackJNIError.
     */
    long lastHintTime = 0;

    /**
     * Created with the no-argument Handler constructor, so posts run on the looper of the thread
     * that built the fragment.
     */
    Handler mHandler = new Handler();

    /**
     * Created on the loader thread in loadModel. It stays null if construction throws or if no
     * model was requested.
     */
    ImageQualityEvaluator mImageQualityEvaluator = null;
    /**
     * Spinner animation shared by the model load in initParam and by each take when quality checks
     * are on.
     */
    public Animation mLoadAnimation;
    /**
     * isImageQualityEnabled is fixed in initParam. isLoadModelEnd and isInitModelSuccess are
     * written by the loadModel thread and read later by imageQualityEvaluate.
     */
    public boolean isImageQualityEnabled = false;
    public boolean isLoadModelEnd = false;
    public boolean isInitModelSuccess = false;
    public boolean isOpenTorch = false;
    /**
     * Updated on each handlerHideExposure call so that only the newest delayed check may hide the
     * ISO slider.
     */
    long lastExposureChangeTime = 0;
    /**
     * Built lazily on the first openMenu/closeMenu call and reused afterwards.
     */
    Animation openMenu;
    Animation closeMenu;
    /**
     * Shared instance from IMStitchGSDKLibHolder, read in onCreate right after the JNI library
     * load and handed to the worker in initParam.
     */
    public IMStitchGSDKLib mStitcher;

    public ImageView imgMenu;
    public ImageView imgCloseMenu;
    public LinearLayout llMenu;
    public TextView changeMode;
    public TextView txtEur;
    public TextView txtTorch;
    public View weightSpace1;

    // Shaking Threshold(Lens Amplitude Offset)
    double shakingAmpThreshold = 0.30;

    /**
     * The currently open mode popup, or null. Its dismiss listener clears the field.
     */
    ChangeModePopupWindow changeModePopupWindow;
    /**
     * Roll limit for non-stitch shooting. It is also passed to CameraSensorListener.init as the
     * roll allowance, with a pitch allowance of 0.
     */
    public float portraitMaxRoll = 45;
    /**
     * Registered with CameraSensorListener in onResume. Its angle and shake warnings drive the
     * tilt arrow, isDirectionEnable, isShakeEnable and the warning text.
     */
    OnGyroSensorCallback sensorCallback = new OnGyroSensorCallback() {

        @Override
        public void sensorAngleSteepWarning(float pitch, float roll) {

            // Stays empty while roll is acceptable, so updatePortraitHighlight hides any earlier
            // tilt hint.
            String hint = "";


            // Outside stitch mode only roll matters. Beyond portraitMaxRoll the take button is
            // disabled and a tilt arrow is shown.
            if (!mCameraConfig.isStitch()) {

                // A roll of exactly 0 counts as level. With portraitMaxRoll at 45, a roll of -30
                // passes and a roll of 50 disables the button and shows the arrow.
                if (roll == 0 || Math.abs(roll) < portraitMaxRoll) {
                    // Angle is not big
                    rlyAnimGuid.setVisibility(View.GONE);
                    isDirectionEnable = true;
                    enableOrDisablePhoto();
                } else {
                    hint = getString(R.string.angle_picture);
                    rlyAnimGuid.setVisibility(View.VISIBLE);
                    setTiltLeftRight(roll);
                    isDirectionEnable = false;
                    enableOrDisablePhoto();
                }
                updatePortraitHighlight(hint);
            } else {
                // Roll is checked before pitch, so when both exceed their limits only the
                // left/right arrow is shown. The limits are compared as absolute values, so a
                // negative allowance behaves like a positive one. For example, with allowRoll 10,
                // a roll of -12 fails.
                if (roll != 0 && Math.abs(roll) > Math.abs(mCameraConfig.getAllowRoll())) {
                    rlyAnimGuid.setVisibility(View.VISIBLE);
                    setTiltLeftRight(roll);
                    isDirectionEnable = false;
                    enableOrDisablePhoto();
                } else if (pitch != 0 && Math.abs(pitch) > Math.abs(mCameraConfig.getAllowPitch())) {
                    rlyAnimGuid.setVisibility(View.VISIBLE);
                    setTiltAboveBelow(pitch);
                    isDirectionEnable = false;
                    enableOrDisablePhoto();
                } else {
                    isDirectionEnable = true;
                    rlyAnimGuid.setVisibility(View.GONE);
                    enableOrDisablePhoto();
                }
                // The tilt warning is shown only while no shake is reported, so a shake warning is
                // not overwritten by it.
                if (isShakeEnable && !isDirectionEnable) {
                    showWarningTips(getString(R.string.angle_picture), 2500);
                }
            }
        }

        @Override
        public void sensorLensShakeWarning(double amplitude) {
            // Switches to the UI thread before it reads the config and touches any views.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Outside stitch mode shake is ignored, so isShakeEnable keeps the false value
                    // that initParam gave it.
                    if (!mCameraConfig.isStitch()) {
                        return;
                    }

                    // Worked case with the 0.30 threshold: an amplitude of 0.25 counts as steady
                    // and clears the warning, while 0.31 counts as shaking and shows shake_hint
                    // for 1.5 s.
                    isShakeEnable = amplitude <= shakingAmpThreshold;

                    enableOrDisablePhoto();
                    if (isShakeEnable) {
                        // Empty text is meant to clear the warning, but showWarningTips drops the
                        // call if any hint was shown within the last 1500 ms.
                        showWarningTips("");
                    } else {
                        showWarningTips(getString(R.string.shake_hint), 1500);
                    }
                }
            });
        }

        @Override
        public void notify(float[] values) {
        }

        @Override
        public void sensorOverSpeedWarning(float speed) {
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the stitching JNI library by name before the holder's instance is read. Repeated
        // calls with the same library name are ignored by the runtime.
        System.loadLibrary("IMStitchGSDKLibJNI");
        mStitcher = IMStitchGSDKLibHolder.lib;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initParam uses views bound in initView, such as rlyAnimGuid and the
        // progress bar, and initEvent needs imgBigPanorama.
        initView();
        initParam();
        initEvent();
        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_dratelor_classic, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 注册转感器的监听事件
        CameraSensorListener.getInstance().register(sensorCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        CameraSensorListener.getInstance().releaseSensor();
    }

    @Override
    public void onDestroyView() {
        // Dismissed first so that the popup does not outlive the views it is anchored to.
        if (this.changeModePopupWindow != null) {
            this.changeModePopupWindow.dismiss();
            this.changeModePopupWindow = null;
        }

        super.onDestroyView();
        // The frame unit is marked finished before the render thread and the worker are stopped.
        mJNIFrameUnit = StitchingCameraThread.IMAGE_FINISH;
        
        // Copied to a local so that the null check, interrupt and join all act on the same thread
        // object.
        Thread imageThread = this.imageThreadRunner;
        if (imageThread != null && imageThread.isAlive()) {
            imageThread.interrupt();
            try {
                // Waits at most 300 ms. If the thread is still running after that, the reference
                // is dropped anyway.
                imageThread.join(300);
            } catch (InterruptedException e) {
                // Restores the interrupt flag of the current thread instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        }
        this.imageThreadRunner = null;

        // Both preview views are cleared so they let go of their bitmaps.
        if (this.imgPanorama != null) {
            this.imgPanorama.setImageDrawable(null);
        }
        if (this.imgBigPanorama != null) {
            this.imgBigPanorama.setImageDrawable(null);
        }

        if (this.mStitchingCameraThread != null) {
            this.mStitchingCameraThread.destroy();
            this.mStitchingCameraThread = null;
        }
    }

    @Override
    public void onDestroy() {
        // Releases and destroys the shared sensor singleton. A later fragment sets it up again
        // through init in initParam.
        CameraSensorListener.getInstance().releaseSensor();
        CameraSensorListener.getInstance().destroy();
        
        // Same worker teardown as in onDestroyView; the null check skips it if that already ran.
        if (this.mStitchingCameraThread != null) {
            this.mStitchingCameraThread.destroy();
            this.mStitchingCameraThread = null;
        }

        this.progressbar.clearAnimation();

        // Drops every pending post on mHandler, such as hint hides and button updates, so that
        // none runs after destruction.
        this.mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void backPressed() {
        // Back only closes the enlarged panorama. When that view is not visible, this method does
        // nothing.
        if (this.imgBigPanorama.getVisibility() == View.VISIBLE) {
            // 如果全景大图是显示的，隐藏之
            this.imgBigPanorama.setVisibility(View.GONE);
            ((StitchingCameraActivity) getActivity()).showOrHideToolbar(View.VISIBLE);
        }
    }

    public void initEvent() {
        // Tapping the enlarged panorama closes it and shows the toolbar again, the same as
        // pressing back.
        this.imgBigPanorama.setOnClickListener(v -> {
            this.imgBigPanorama.setVisibility(View.GONE);
            ((StitchingCameraActivity)getActivity()).showOrHideToolbar(View.VISIBLE);
        });
    }

    /**
     * Shows or hides the mode switch together with weightSpace1.
     */
    public void enableSwitchStitchingMode(boolean enable) {
        if (enable) {
            this.changeMode.setVisibility(View.VISIBLE);
            this.weightSpace1.setVisibility(View.VISIBLE);
        } else {
            this.changeMode.setVisibility(View.GONE);
            this.weightSpace1.setVisibility(View.GONE);
        }
    }

    /**
     * 加载布局控件
     */
    public void initView() {
        // Resets the frame unit each time the view is built.
        mJNIFrameUnit = StitchingCameraThread.IMAGE_INIT;
        // The take button is looked up in the activity rather than in this fragment's view.
        this.btnOfTakePhoto = getActivity().findViewById(R.id.camera_take);
        this.btnOfFinish = findViewById(R.id.btn_camera_finish);
        this.btnOfCancel = findViewById(R.id.btn_camera_cancel);
        this.btnOfRollback = findViewById(R.id.camera_rollback);
        this.imgAnim = findViewById(R.id.camera_anim_preview);
        this.txtErrHint = findViewById(R.id.camera_photo_error);
        this.txtGuidHint = findViewById(R.id.camera_photo_guide_hint);
        this.imgPanorama = findViewById(R.id.camera_stitch_preview);
        this.imgOverlapZone = findViewById(R.id.show_overlapping_image);
        this.imgAnimGuidAbove = findViewById(R.id.camera_anim_guid_above);
        this.imgAnimGuidLeft = findViewById(R.id.camera_guid_left);
        this.imgAnimGuid = findViewById(R.id.camera_anim_guid);
        this.rlyAnimGuid = findViewById(R.id.camera_anim_guid_layout);
        this.stitchingProgressBarWrapper = findViewById(R.id.image_stitching_progress_bar_wrapper);
        this.progressbar = findViewById(R.id.image_stitching_progress_bar);
        this.imgBigPanorama = findViewById(R.id.show_big_panorama);
        this.llyIso = findViewById(R.id.seekBar_iso_layout);
        this.skBarIso = findViewById(R.id.seekBar_iso);
        this.purePriceTagOverlay = findViewById(R.id.pure_price_tag_overlay);
        this.productPriceTagOverlay = findViewById(R.id.product_price_tag_overlay);
        this.cameraStitchPreviewBg = findViewById(R.id.camera_stitch_preview_bg);

        this.imgMenu = findViewById(R.id.img_menu);
        this.imgCloseMenu = findViewById(R.id.img_close_menu);
        this.llMenu = findViewById(R.id.ll_menu);
        this.changeMode = findViewById(R.id.change_mode);
        this.txtEur = findViewById(R.id.txtEur);
        this.txtTorch = findViewById(R.id.txt_torch);
        this.weightSpace1 = findViewById(R.id.weight_space1);

        // Finish starts disabled. callbackRollback and takePictureEnable turn it back on once the
        // worker holds images.
        enableFinishButton(false);
        initAnim();


        this.btnOfRollback.setOnClickListener(this::onRollbackClicked);
        this.btnOfTakePhoto.setOnClickListener(this::onTakePhotoClicked);
        this.btnOfFinish.setOnClickListener(this::onFinishClicked);
        this.btnOfCancel.setOnClickListener(this::onCancelClicked);
        this.imgPanorama.setOnClickListener(this::onShowBig);

        this.imgCloseMenu.setOnClickListener(view -> closeMenu());
        this.imgMenu.setOnClickListener(view -> openMenu());
        this.changeMode.setOnClickListener(view -> showChangeModeMenu());

        enableSwitchStitchingMode(this.isModeSwitchAllowed);
    }

    /**
     * The label shows ▼ while the popup is open and ▲ after it is dismissed.
     */
    public void showChangeMenuName(boolean isArrowUp) {
        String classicMode = getString(R.string.btn_classic_mode);
        if (isArrowUp) {
            this.changeMode.setText(classicMode + " ▲");
        } else {
            this.changeMode.setText(classicMode + " ▼");
        }
    }

    public void showChangeModeMenu() {
        // Keeps at most one popup: any open one is dismissed before a new one is built.
        if (this.changeModePopupWindow != null) {
            this.changeModePopupWindow.dismiss();
        }
        this.changeModePopupWindow = new ChangeModePopupWindow(requireContext());
        this.changeModePopupWindow.setOnClickListener(new ChangeModePopupWindow.IChangeMode() {
            @Override
            public void onChangeMode(int mode) {
                changeFragment(mode);
            }
        });
        this.changeModePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Resets the arrow and forgets the popup, so onDestroyView has nothing left to
                // dismiss.
                showChangeMenuName(true);
                changeModePopupWindow = null;
            }
        });

        showChangeMenuName(false);
        this.changeModePopupWindow.showAsDropUp(mode, this.changeMode);
    }

    public void openMenu() {
        // The animation and its listener are created once and reused on later opens.
        if (openMenu == null) {
            openMenu = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_open_anim);
            openMenu.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The menu is made visible as the opening animation starts, so the animation
                    // can be seen.
                    llMenu.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Once open, the menu icon is hidden and the close icon takes its place.
                    imgMenu.setVisibility(View.INVISIBLE);
                    imgCloseMenu.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        llMenu.startAnimation(openMenu);
    }

    public void closeMenu() {
        if (closeMenu == null) {
            closeMenu = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_close_anim);
            closeMenu.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Once closed, the menu and the ISO slider layout are hidden and the menu icon
                    // returns.
                    imgMenu.setVisibility(View.VISIBLE);
                    imgCloseMenu.setVisibility(View.INVISIBLE);
                    llMenu.setVisibility(View.INVISIBLE);
                    llyIso.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        llMenu.startAnimation(closeMenu);
    }

    /**
     * 加载动画
     */
    public void initAnim() {
        // Loaded with the application context. It plays over imgAnim after each capture.
        this.mTakeAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.take_anim);
        this.mTakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // imgAnim is disabled while the animation runs. At the end it is hidden and its
                // drawable is dropped, so the thumbnail bitmap is released.
                imgAnim.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgAnim.setVisibility(View.GONE);
                imgAnim.setEnabled(true);
                imgAnim.setImageDrawable(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.mLoadAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        this.mLoadAnimation.setInterpolator(new LinearInterpolator());  //匀速
    }

    /**
     * 初始化参数
     */
    public void initParam() {

        // Shows a count of 0 before any capture.
        this.txtGuidHint.setText(String.format(getString(R.string.camera_hint_count), 0));

        this.errorHints = getResources().getStringArray(R.array.camera_error_hint);

        // 获取拍摄活动启动时的Intent数据信息
        this.mCameraConfig = new Gson().fromJson(
                getActivity().getIntent().getStringExtra("data"),
                CameraConfig.class
        );

        if (this.mCameraConfig == null) {
            // Set a default config
            this.mCameraConfig = new CameraConfig();

            DratelorCamera.logger.i(
                "CameraConfig",
                "Please configure parameters"
            );
            Toast.makeText(
                getActivity(),
                "Please configure parameters",
                Toast.LENGTH_SHORT
            ).show();
        }

        // Logs the effective config as JSON, whether it was parsed or is the default.
        DratelorCamera.logger.i(
            "CameraConfig",
            new Gson().toJson(this.mCameraConfig)
        );

        this.currentTaskId = 0;

        if (!this.mCameraConfig.isStitch()) {
            // Outside stitch mode the take button starts disabled. It is only enabled once a
            // sensor callback reports roll within portraitMaxRoll.
            this.rlyAnimGuid.setVisibility(View.GONE);
            this.isDirectionEnable = false;
            this.isShakeEnable = false;
        }

        // Stitch mode passes the configured pitch and roll limits. Non-stitch mode passes a pitch
        // of 0 and portraitMaxRoll.
        if (this.mCameraConfig.isStitch()) {
            CameraSensorListener.getInstance().init(
                getActivity(),
                this.mCameraConfig.getAllowPitch(), this.mCameraConfig.getAllowRoll()
            );
        } else {
            // 非同一格拍摄需要打开传感器，判断手机倾斜度，但在此不需要二者兼具
            CameraSensorListener.getInstance().init(getActivity(), 0, portraitMaxRoll);
        }

        this.mBasePath = getActivity().getExternalFilesDir("clo_pictures").getAbsolutePath();

        // Quality checks run when either the large-angle or the SKU-size model is requested.
        // loadModel then resolves only the requested model files.
        this.isImageQualityEnabled = this.mCameraConfig.isUseLargeAngleModel() || this.mCameraConfig.isUseSkuSizeModel();

        // The worker gets this fragment for its callbacks, a log file under the "logs" external
        // dir, the task and group ids, the output directory, the stitch flag and the quality flag.
        this.mStitchingCameraThread = new StitchingCameraThread(
            this, mStitcher,
            String.join(
                File.separator,
                getActivity().getExternalFilesDir("logs").getAbsolutePath(),
                "log.txt"
            ),
            currentTaskId,
            this.mCameraConfig.getGroupId(),
            mBasePath,
            this.mCameraConfig.isStitch(),
            this.isImageQualityEnabled
        );
        // The thread is attached to the worker before it starts, so the worker already holds it
        // when run begins.
        Thread cameraThread = new Thread(this.mStitchingCameraThread, "StitchingCameraWorker");
        this.mStitchingCameraThread.attachWorkerThread(cameraThread);
        cameraThread.start();

        // 白底价签样式
        if (!this.mCameraConfig.isStitch() && this.mCameraConfig.getMaskStyle() == 3) {
            this.purePriceTagOverlay.setVisibility(View.VISIBLE);
            this.cameraStitchPreviewBg.setVisibility(View.INVISIBLE);
        }

        // 对象主导价签样式
        if (!this.mCameraConfig.isStitch() && this.mCameraConfig.getMaskStyle() == 4) {
            this.productPriceTagOverlay.setVisibility(View.VISIBLE);
            this.cameraStitchPreviewBg.setVisibility(View.INVISIBLE);

            View aspectRatioView = findViewById(R.id.aspect_ratio_view);
            // Posted so that the width is read after layout, since getWidth returns 0 before then.
            aspectRatioView.post(new Runnable() {
                @Override
                public void run() {
                    int width = aspectRatioView.getWidth();
                    // width * 16 / 9
                    int height = (int) Math.ceil((double) width * 16 / 9);
                    DratelorCamera.logger.i("modelInited-started", "width = " + width + ", height = " + height);

                    ViewGroup.LayoutParams layoutParams = aspectRatioView.getLayoutParams();
                    layoutParams.height = height; // 设置为计算出的高度
                    aspectRatioView.setLayoutParams(layoutParams);
                }
            });
        }

        DratelorCamera.logger.i("modelInited-start", "isEnablePhotoType=" + this.isImageQualityEnabled + ",isModelSuccess=" + this.isInitModelSuccess);
        // The spinner is shown while the models load, and loadModel hides it through mHandler when
        // it is done.
        if (this.isImageQualityEnabled) {
            // 开启进度条
            this.stitchingProgressBarWrapper.setVisibility(View.VISIBLE);
            this.progressbar.startAnimation(mLoadAnimation);

            loadModel();
        }
    }

    public void loadModel() {
        // Runs on a new unnamed thread. Its results are left in fields that imageQualityEvaluate
        // reads on later captures.
        new Thread(() -> {
            try {
                this.mImageQualityEvaluator = new ImageQualityEvaluator();
                // Each .mnn path is resolved only when its option is on, and "" is passed
                // otherwise. The yolo.json path is passed in every case.
                this.isInitModelSuccess = this.mImageQualityEvaluator.init(this.mCameraConfig.isUseSkuSizeModel() ? Assets.getFileCached(getActivity().getApplicationContext(), "yolo.mnn") : "", Assets.getFileCached(getActivity().getApplicationContext(), "yolo.json"), this.mCameraConfig.isUseLargeAngleModel() ? Assets.getFileCached(getActivity().getApplicationContext(), "unet.mnn") : "");
            } catch (Exception ignored) {
            } finally {
                // Runs whether or not loading failed, so the spinner is hidden in every case.
                // After a failure isInitModelSuccess stays false, and captures are accepted
                // without evaluation.
                this.isLoadModelEnd = true;
                mHandler.post(() -> {
                    this.stitchingProgressBarWrapper.setVisibility(View.GONE);
                    this.progressbar.clearAnimation();
                });
                DratelorCamera.logger.i("modelInited-End", "isEnablePhotoType=" + this.isImageQualityEnabled + ",isModelSuccess=" + this.isInitModelSuccess);
            }
        }).start();
    }

    /**
     * 清除所有资料
     */
    @Override
    public void clearAll() {
        // Delegates entirely to the worker.
        mStitchingCameraThread.clearAll();
    }

    /**
     * 拍照按钮被点击
     *
     * @param view
     */
    public void onTakePhotoClicked(View view) {

        // 达到拍摄限制时给出提示
        if (this.mStitchingCameraThread.haveToStopTake(0)) {
            showStitchingLimitDialog(v -> {
            }, null);
            return;
        }

        // The frame unit becomes IMAGE_TAKE before the worker is asked to take. Zeroing
        // mMaxMoveSensor means the movement test in imageQualityEvaluate only sees movement since
        // this press.
        this.mJNIFrameUnit = StitchingCameraThread.IMAGE_TAKE;
        this.mStitchingCameraThread.takePicture();
        CameraSensorListener.getInstance().mMaxMoveSensor = 0;
        // With quality checks on, the spinner stays until dismissModelLoading hides it after
        // evaluation.
        if (this.isImageQualityEnabled) {
            // 开启进度条
            this.stitchingProgressBarWrapper.setVisibility(View.VISIBLE);
            this.progressbar.startAnimation(mLoadAnimation);
        }

        DratelorCamera.logger.i("Button_Take", "Button_Take");
    }

    /**
     * 取消按钮被点击
     *
     * @param view
     */
    public void onCancelClicked(View view) {
        // 直接关闭当前的界面
        DratelorCamera.logger.i("Button_Cancel", "Button_Cancel");
        getActivity().finish();
    }

    /**
     * Finish按钮被点击
     *
     * @param view
     */
    public void onFinishClicked(View view) {

        // Nothing happens while the worker holds no images.
        if (this.mStitchingCameraThread.mImages.isEmpty()) {
            return;
        }
        
        // 拍摄数量
        int takenCount = this.mStitchingCameraThread.mImages.size();
        // 最少拍摄数量
        int minCount = this.mCameraConfig.getStitchingMinCount();

        // Worked case: with a minimum of 3 and 2 taken, the limit dialog is shown with 0 and 3,
        // and stitching does not start.
        if (takenCount < minCount) {
            showStitchingLimitDialog(0, minCount, v -> {
            }, null);
            return;
        }

        // The worker can still demand more shots even after the minimum is met.
        if (this.mStitchingCameraThread.haveToTake()) {
            showStitchingLimitDialog(v -> {
            }, null);
            return;
        }

        // Only after every check passes does the frame unit become IMAGE_FINISH and the worker
        // finish stitching.
        this.mJNIFrameUnit = StitchingCameraThread.IMAGE_FINISH;
        this.mStitchingCameraThread.finishStitching();

        DratelorCamera.logger.i(
            "Button_Finish",
            "Button_Finish"
        );
    }

    /**
     * 撤回按钮被点击
     *
     * @param view
     */
    public void onRollbackClicked(View view) {
        this.mJNIFrameUnit = StitchingCameraThread.IMAGE_ROLLBACK;
        this.mStitchingCameraThread.rollback();

        DratelorCamera.logger.i(
            "Button_Rollback",
            "Button_Rollback"
        );

        // Rollback is disabled for 200 ms and then enabled again only if the worker still holds
        // images. With none left it stays off until takePictureEnable turns it on.
        this.btnOfRollback.setEnabled(false);
        mHandler.postDelayed(() -> {
            if (!mStitchingCameraThread.mImages.isEmpty()) {
                this.btnOfRollback.setEnabled(true);
            }
        }, 200);
    }

    /**
     * 显示大图
     *
     * @param view
     */
    public void onShowBig(View view) {
        // The toolbar is hidden while the enlarged panorama covers the screen.
        this.imgBigPanorama.setVisibility(View.VISIBLE);
        ((StitchingCameraActivity) getActivity()).showOrHideToolbar(View.GONE);
    }

    /**
     * 设置箭头
     */
    public void setTiltLeftRight(float angleX) {
        // The pitch arrow is hidden and rotationX is reset, so an earlier pitch tilt does not
        // linger. Worked case: an angleX of 20 rotates the guide 20° and shows the left arrow,
        // while -20 rotates it to 340°, which is the same as -20°, and shows the right arrow.
        this.imgAnimGuidAbove.setVisibility(View.GONE);
        this.imgAnimGuidLeft.setVisibility(View.VISIBLE);

        this.imgAnimGuid.setRotationX(0);

        if (angleX > 0) {
            this.imgAnimGuid.setRotation(angleX);
            this.imgAnimGuidLeft.setImageResource(R.mipmap.shoot_icon_direction_left);
            return;
        }

        this.imgAnimGuidLeft.setImageResource(R.mipmap.shoot_icon_direction_right);
        this.imgAnimGuid.setRotation(360 + angleX);
    }

    /**
     * 设置上倾/下倾提示
     *
     * @param angleZ
     */
    public void setTiltAboveBelow(float angleZ) {
        // Mirror of setTiltLeftRight for pitch, with the 2D rotation reset. An angleZ of 15 shows
        // the front icon with rotationX 15, while -15 shows the ground icon with rotationX 345.
        this.imgAnimGuidAbove.setVisibility(View.VISIBLE);
        this.imgAnimGuidLeft.setVisibility(View.GONE);

        this.imgAnimGuid.setRotation(0);

        if (angleZ > 0) {
            this.imgAnimGuidAbove.setImageResource(R.mipmap.shoot_icon_calibration_front);
            this.imgAnimGuid.setRotationX(angleZ);
        } else {
            this.imgAnimGuidAbove.setImageResource(R.mipmap.shoot_icon_calibration_ground);
            this.imgAnimGuid.setRotationX(360 + angleZ);
        }
    }

    /**
     * 拍摄启用禁用
     */
    public void enableOrDisablePhoto() {
        // enable is computed at call time and applied on mHandler, so callers on any thread can
        // use it. Only the direction and worker flags count here.
        boolean enable = this.isDirectionEnable && this.isJNIEnable;
        mHandler.post(() -> {
            this.btnOfTakePhoto.setEnabled(enable);
            if (enable) {
                this.btnOfTakePhoto.setImageResource(R.mipmap.camera_take_photo);
            } else {
                this.btnOfTakePhoto.setImageResource(R.mipmap.camera_disable);
            }
        });
    }

    public void updatePortraitHighlight(String hintContents) {
        // Skips work in two cases: an empty hint while the view is already hidden, and the same
        // hint already showing.
        if ((hintContents == null || hintContents.isEmpty()) && this.txtErrHint.getVisibility() == View.GONE) {
            return;
        } else if (hintContents != null && !hintContents.isEmpty() && this.txtErrHint.getVisibility() == View.VISIBLE && this.txtErrHint.getText().equals(hintContents)) {
            return;
        }

        mHandler.post(() -> {
            // An empty or null hint only hides the view.
            if (hintContents == null || hintContents.isEmpty()) {
                this.txtErrHint.setVisibility(View.GONE);
                return;
            }

            HighlightTips.getInstance((AppCompatActivity) getActivity()).setText((AppCompatActivity) getActivity(), this.txtErrHint, hintContents);
            this.txtErrHint.setVisibility(TextUtils.isEmpty(hintContents) ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * 拍摄错误回调函数
     *
     * @param errorCode 错误代码
     */
    public void callbackJNIError(int errorCode) {
        // Each error re-shows the hint, refreshes lastHintTime and schedules its own hide check.
        mHandler.post(() -> {
            // 获取错误提示
            String errHintMsg = CameraUtils.getHintError(errorCode, this.errorHints);
            // 设置错误信息
            this.txtErrHint.setText(errHintMsg);
            this.txtErrHint.setVisibility(View.VISIBLE);
            this.lastHintTime = System.currentTimeMillis();
            // Hides after 2 s unless a newer hint set lastHintTime in the meantime. The 1900 ms
            // check lets the latest hint keep its full time on screen.
            this.mHandler.postDelayed(() -> {
                // Worked case: hint A at t=0 and hint B at t=1000. A's check at 2000 sees 1000 ms
                // and keeps B. B's check at 3000 sees 2000 ms and hides it.
                if (System.currentTimeMillis() - this.lastHintTime > 1900) {
                    this.txtErrHint.setVisibility(View.GONE);
                }
            }, 2000);
        });
    }

    /**
     * Touches the view directly, so it has to be called on the UI thread.
     */
    public void clearAllErrTips() {
        if (this.txtErrHint.getVisibility() == View.GONE) {
            return;
        }
        this.txtErrHint.setVisibility(View.GONE);
    }

    public void showWarningTips(String text) {
        // Any call within 1500 ms of the last hint is dropped, including an empty text meant to
        // clear it. With a hint at t=0, a call at t=1000 is ignored and one at t=1600 goes
        // through.
        if (System.currentTimeMillis() - this.lastHintTime <= 1500) {
            return;
        }

        // Only non-empty text refreshes the timestamp, so a clearing call never delays the next
        // warning.
        if (!TextUtils.isEmpty(text)) {
            this.lastHintTime = System.currentTimeMillis();
        }

        mHandler.post(() -> {
            HighlightTips.getInstance((AppCompatActivity) getActivity()).setText((AppCompatActivity) getActivity(), this.txtErrHint, text);

            // When exactly one picture has been taken and there is no warning, the green_is_big
            // hint is shown instead of hiding the view.
            if (this.takenCount == 1 && TextUtils.isEmpty(text)) {
                HighlightTips.getInstance((AppCompatActivity) getActivity()).setText(
                    (AppCompatActivity) getActivity(),
                    this.txtErrHint,
                    getString(R.string.green_is_big)
                );
                this.txtErrHint.setVisibility(View.VISIBLE);
            } else {
                this.txtErrHint.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            }
        });
    }

    public void showWarningTips(String text, long autoHideDelayMs) {
        // Blank text or a zero delay returns before anything is shown, so this variant never
        // clears hints.
        if (text.isBlank() || autoHideDelayMs == 0) {
            return;
        }

        showWarningTips(text);

        // Only one auto-hide is pending at a time; a newer call cancels the older one.
        if (this.autoHideWarningsRunnable != null) {
            mHandler.removeCallbacks(this.autoHideWarningsRunnable);
        }

        this.autoHideWarningsRunnable = () -> {
            if (this.txtErrHint.getVisibility() == View.VISIBLE && this.txtErrHint.getText().equals(text)) {
                // Check if the previous tips is exactly what was set
                this.txtErrHint.setVisibility(View.GONE);
            }
        };
        // Scheduled even when showWarningTips dropped the text under the 1500 ms rule. In that
        // case the check above finds other text, or a hidden view, and does nothing.
        mHandler.postDelayed(this.autoHideWarningsRunnable, autoHideDelayMs);
    }

    /**
     * 效果进行实时偏移量回调
     *
     * @param outputData
     */
    public void callbackOverlapZone(InOutPutData.OutputData outputData) {
        mHandler.post(() -> {
            DratelorCamera.logger.e(TAG, "in callbackOverlapZone" + ".currentHintOverlap ==> " + outputData.currentHintOverlap);

            // The zone is drawn only when currentHintOverlap is positive. The corners are still
            // passed to the view while it is hidden.
            if (outputData.currentHintOverlap > 0) {
                this.imgOverlapZone.setVisibility(View.VISIBLE);
            } else {
                this.imgOverlapZone.setVisibility(View.GONE);
            }

            // 获取实时提示框的四个点坐标
            int p1x = outputData.currentHintP1x;
            int p1y = outputData.currentHintP1y;

            int p2x = outputData.currentHintP2x;
            int p2y = outputData.currentHintP2y;

            int p3x = outputData.currentHintP3x;
            int p3y = outputData.currentHintP3y;

            int p4x = outputData.currentHintP4x;
            int p4y = outputData.currentHintP4y;

            // The corner box is cut to 85% of its height or width on one side before drawing. The
            // hint line width and height serve as the image size.
            int[] shrunkPoints = shrinkHintPoints(new int[]{ p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y }, outputData.currentHintLinesWidth, outputData.currentHintLinesHeight, 0.85f, 0.85f);

            this
                .imgOverlapZone
                .setRate(outputData.currentHintLinesWidth, outputData.currentHintLinesHeight);
            this.imgOverlapZone.updateRect(
                new float[]{ shrunkPoints[0], shrunkPoints[1], shrunkPoints[2], shrunkPoints[3], shrunkPoints[4], shrunkPoints[5], shrunkPoints[6], shrunkPoints[7] },
                outputData.getColor()
            );
        });
    }

    /**
     * 拍照回调
     *
     * @param count         拍摄总数
     * @param isStitchImage 是否是拼图图像
     */
    public void callbackTakeImage(
        String url,
        byte[] frame,
        int frameW,
        int frameH,
        int count,
        boolean isStitchImage
    ) {
        // Called on the caller's thread before the UI post.
        spaceStatus(count);

        this.mHandler.post(() -> {
            // The update is dropped if the activity is gone or closing, since getString and the
            // views need it.
            if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                return;
            }

            // 更新图片信息
            updateImageInfo(count);

            this.txtGuidHint.setText(String.format(
                getString(R.string.camera_hint_count),
                count
            ));

            // Uses 480x640 when imgAnim has not been laid out yet.
            int w = this.imgAnim.getWidth() > 0 ? this.imgAnim.getWidth() : 480;
            int h = this.imgAnim.getHeight() > 0 ? this.imgAnim.getHeight() : 640;

            // Decoded down-sampled to about the view size. A null result keeps the previous image.
            Bitmap thumbnail = decodeSampledThumb(url, w, h);
            if (thumbnail != null) {
                this.imgAnim.setImageBitmap(thumbnail);
            }

            // Any running take animation is cleared so that it restarts for this capture.
            this.imgAnim.clearAnimation();
            this.imgAnim.setVisibility(View.VISIBLE);

            // 开始拍摄动画效果
            this.imgAnim.post(() -> {
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }
                this.imgAnim.startAnimation(this.mTakeAnimation);
            });

            // Stitch captures render the panorama from the raw frame on a separate thread. Other
            // captures show the saved file directly.
            if (isStitchImage) {
                reSizePanoramaParam(frameW, frameH);

                // Create a thread to generate stitching result
                String output = String.join(
                    File.separator,
                    this.mBasePath,
                    new StringBuilder()
                        .append(this.mCameraConfig.getGroupId())
                        .append("_")
                        .append(this.currentTaskId)
                        .append(".jpg")
                        .toString()
                );

                DratelorCamera.logger.i(TAG, "take ==> " + output);

                // The render thread gets both the small and the enlarged preview view.
                this.imageThreadRunner = new Thread(new StitchingImageThread(
                    getActivity(),
                    frame,
                    frameW,
                    frameH,
                    output,
                    new ImageView[]{ this.imgPanorama, this.imgBigPanorama }
                ));
                this.imageThreadRunner.start();
            } else {
                // Non-stitch shots are sampled to the screen size, or to 720x1280 if that size is
                // unknown. The same bitmap is used for both views.
                int vw = LocalDisplay.getScreenWidth(getActivity());
                int vh = LocalDisplay.getScreenHeight(getActivity());
                if (vw <= 0) vw = 720;
                if (vh <= 0) vh = 1280;

                Bitmap bitmap = decodeSampledThumb(url, vw, vh);
                if (bitmap != null) {
                    reSizePanoramaParam(bitmap.getWidth(), bitmap.getHeight());
                    this.imgPanorama.setImageBitmap(bitmap);
                    this.imgBigPanorama.setImageBitmap(bitmap);
                }
            }

            this.imgPanorama.setVisibility(View.VISIBLE);
        });
    }

    /**
     * 撤回回调
     *
     * @param count 撤回后拍摄总数
     * @param frame 一帧图片
     * @param w     图片宽
     * @param h     图片高
     * @param url   图片地址
     */
    public void callbackRollback(int count, byte[] frame, int w, int h, String url) {
        this.mHandler.post(() -> {

            // 更新图片信息
            updateImageInfo(count);

            // Finish is enabled only while at least one image remains after the rollback.
            enableFinishButton(count > 0);

            // There are three cases. A remaining frame re-renders the panorama. Otherwise a url is
            // loaded with Glide, bypassing memory and disk caches so the file is read fresh. With
            // neither, the preview is hidden.
            if (frame != null && frame.length > 0) {
                reSizePanoramaParam(w, h);

                // 重新创建线程生成图片
                String outputUrl = String.join(
                    File.separator,
                    this.mBasePath,
                    new StringBuilder()
                        .append(this.mCameraConfig.getGroupId())
                        .append("_")
                        .append(this.currentTaskId)
                        .append(".jpg")
                        .toString()
                );

                DratelorCamera.logger.i(TAG, "rollback ==> " + outputUrl);

                this.imageThreadRunner = new Thread(new StitchingImageThread(
                    getActivity(),
                    frame,
                    w,
                    h,
                    outputUrl,
                    new ImageView[]{ this.imgPanorama, this.imgBigPanorama }
                ));
                this.imageThreadRunner.start();
            } else if (url != null) {
                Glide.with(this).load(url).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(this.imgPanorama);
                Glide.with(this).load(url).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(this.imgBigPanorama);
            } else {
                this.imgPanorama.setVisibility(View.GONE);
            }
            this.txtGuidHint.setText(String.format(
                getString(R.string.camera_hint_count),
                count
            ));
        });
    }

    /**
     * 重新调整画板的大小和显示形态
     */
    public void reSizePanoramaParam(int w, int h) {
        // Keeps the preview height and scales the width to the image's aspect ratio, using 100dp
        // as the height when none is fixed. Worked case: a 4000x1000 image with a 300 px height
        // gives a ratio of 3.33 and a width of 1200. A width wider than the screen becomes
        // MATCH_PARENT.
        ViewGroup.LayoutParams params = this.imgPanorama.getLayoutParams();
        float imgW = w;
        float imgH = h;
        float limitHeight = params.height > 0
            ? params.height
            : LocalDisplay.floatDP2PX(100);
        float ratio = imgH / limitHeight;

        params.width = (int) (imgW / ratio);
        if (params.width > LocalDisplay.getScreenWidth(getActivity())) {
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        }

        this.imgPanorama.setLayoutParams(params);
    }


    /**
     * 主动调用是否允许拍照
     *
     * @param isEnable boolean
     */
    public void takePictureEnable(boolean isEnable) {
        // Disabling also moves the frame unit to IMAGE_PREVIEW, while enabling leaves it
        // unchanged. Finish and rollback follow the take state but stay off while the worker holds
        // no images.
        mHandler.post(() -> {
            if (!isEnable) {
                this.mJNIFrameUnit = StitchingCameraThread.IMAGE_PREVIEW;
            }
            this.isJNIEnable = isEnable;
            enableOrDisablePhoto();
            enableFinishButton(isEnable && !this.mStitchingCameraThread.mImages.isEmpty());

            this.btnOfRollback.setEnabled(isEnable && !this.mStitchingCameraThread.mImages.isEmpty());
        });
    }

    /**
     * JNI是否启用拍摄
     *
     * @param isEnable boolean
     */
    public void enableJNIPhoto(boolean isEnable) {
        // The same gate as takePictureEnable, but applied at once and without touching finish,
        // rollback or the frame unit.
        this.isJNIEnable = isEnable;
        enableOrDisablePhoto();
    }

    /**
     * Called with the saved picture's path. It runs a movement test, then the evaluator if one
     * loaded, on the calling thread. It either passes the picture on through onTakeSinglePicture
     * or shows an ignore/redo dialog, and the spinner is hidden on every path.
     */
    @SuppressLint("DefaultLocale")
    public void imageQualityEvaluate(String path, int quantity, String productImage, String extraData, int screenWidth) {
        // Movement above 0.5 since the last take press skips the model and shows the blurry dialog
        // with code 99.
        if (CameraSensorListener.getInstance().mMaxMoveSensor > 0.5) {

            dismissModelLoading();
            showDialogHintUser(
                getString(R.string.blurry_image_title),
                getString(R.string.blurry_image_message),
                99,
                path,
                quantity,
                productImage,
                extraData,
                screenWidth
            );
            return;
        }

        // Without a working evaluator, the picture is accepted unchecked.
        if (!this.isInitModelSuccess || this.mImageQualityEvaluator == null) {
            dismissModelLoading();
            DratelorCamera.getInstance().onTakeSinglePicture(path, quantity, productImage, extraData);
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(path);

        float allowLargeAngle = this.mCameraConfig.getAllowLargeAngle();
        float allowedSkuSizeRatio = this.mCameraConfig.getMinSkuSizeRatio();

        Long startTime = System.currentTimeMillis();

        DratelorCamera.logger.i(
            TAG,
            String.format(
                "Image Quality Detector Start: allowLargeAngle = %.2f, allowSkuSize = %.2f",
                allowLargeAngle, allowedSkuSizeRatio
            )
        );
        // The first element of the result is the quality code. The timing covers only this call.
        float[] result = this.mImageQualityEvaluator.evaluate(bitmap, allowLargeAngle, allowedSkuSizeRatio);
        Long endTime = System.currentTimeMillis();
        int code = (int) result[0];

        // 停止进度条
        dismissModelLoading();
        // IMAGE_QUALITY_UNKNOWN and IMAGE_QUALITY_OK are accepted. IMAGE_QUALITY_LOW_RATIO and
        // IMAGE_QUALITY_LARGE_ANGLE get their own dialogs, and any other code gets the far-away
        // dialog.
        if (code == ImageQualityEvaluator.IMAGE_QUALITY_UNKNOWN || code == ImageQualityEvaluator.IMAGE_QUALITY_OK) {
            DratelorCamera.getInstance().onTakeSinglePicture(path, quantity, productImage, extraData);
        } else if (code == ImageQualityEvaluator.IMAGE_QUALITY_LOW_RATIO) {
            // SKU size too small
            showDialogHintUser(
                getString(R.string.hint_faraway_title),
                getString(R.string.sku_size_image_message),
                code,
                path,
                quantity,
                productImage,
                extraData,
                screenWidth
            );
        } else if (code == ImageQualityEvaluator.IMAGE_QUALITY_LARGE_ANGLE) {
            // Failed with Large Angle(Sides)
            showDialogHintUser(
                getString(R.string.hint_angle_title),
                getString(R.string.angle_image_message),
                code,
                path,
                quantity,
                productImage,
                extraData,
                screenWidth
            );
        } else {
            showDialogHintUser(
                getString(R.string.faraway_image_title),
                getString(R.string.faraway_image_message),
                code,
                path,
                quantity,
                productImage,
                extraData,
                screenWidth
            );
        }

        Long elapsed = endTime - startTime;
        String qualityString = this.mImageQualityEvaluator.getStringOfQuality(code);
        DratelorCamera.logger.i(
            TAG,
            String.format(
                "Image Quality Detector Ends: Elapsed = %d ms, quality = %s",
                elapsed,
                qualityString
            )
        );

        // 回收bitmap资源
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Ignore accepts the picture as it is. Redo rolls back the last capture through the worker,
     * like the rollback button but without its 200 ms lock.
     */
    public void showDialogHintUser(String title, String message, int code, String path, int quantity, String productImage, String extraData, int screenWidth) {
        this.mHandler.post(() -> {
            ConfirmDialog dialog = new ConfirmDialog(this.getActivity());
            // The dialog cannot be dismissed by touching outside it, so one of the two buttons
            // must be chosen.
            dialog.setCanceledOnTouchOutside(false);
            if (!TextUtils.isEmpty(title)) {
                dialog.setTitle(title);
            }
            dialog.setMessage(message);
            dialog.setNegativeButton(getString(R.string.ignore), view -> {
                DratelorCamera.getInstance().onTakeSinglePicture(path, quantity, productImage, extraData);
            });
            dialog.setPositiveButton(getString(R.string.btn_redo), (view) -> {
                mJNIFrameUnit = StitchingCameraThread.IMAGE_ROLLBACK;
                mStitchingCameraThread.rollback();

                DratelorCamera.logger.i(
                    "Quality_Button_Undo",
                    ""
                );
            });

            dialog.show();
        });
    }

    public void dismissModelLoading() {
        // Posted, so the evaluator's thread or the UI thread can call it.
        mHandler.post(() -> {
            // 隐藏进度条
            this.stitchingProgressBarWrapper.setVisibility(View.GONE);
            this.progressbar.clearAnimation();
        });
    }

    public void handlerHideExposure() {
        // Each change pushes the timestamp forward, and only a task that fires 2900 ms after the
        // latest change hides the slider. Worked case: changes at 0 and 1000. The first task at
        // 3000 sees 2000 ms and keeps the slider, and the second at 4000 sees 3000 ms and hides
        // it.
        this.lastExposureChangeTime = System.currentTimeMillis();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastExposureChangeTime > 2900) {
                    llyIso.setVisibility(View.INVISIBLE);
                }
            }
        }, 3000);
    }

    public void updateImageInfo(final int takenCount) {
        // Posted even when the caller is already on the UI thread, so showFreeSpaceDialog runs one
        // message later.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showFreeSpaceDialog(takenCount);
            }
        });
    }

    private void enableFinishButton(boolean enable) {
        // Posted, so worker callbacks can call it from any thread.
        mHandler.post(() -> this.btnOfFinish.setEnabled(enable));
    }

    /**
     * Reads only the bounds first, then picks the largest power-of-two sample that keeps both
     * sides at or above the request. Worked case: a 4000x3000 file with a 480x640 request. Sample
     * 4 gives 1000x750, and sample 8 would give a height of 375, so sample 4 is used. RGB_565
     * drops alpha and uses 2 bytes per pixel.
     */
    private static Bitmap decodeSampledThumb(String path, int reqW, int reqH) {
        if (path == null || path.isEmpty()) return null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            // A missing or unreadable file yields null before any pixels are decoded.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;

            int sample = 1;
            if (reqW <= 0) reqW = 480;
            if (reqH <= 0) reqH = 640;
            while ((opts.outWidth / (sample * 2)) >= reqW && (opts.outHeight / (sample * 2)) >= reqH) {
                sample *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(path, opts);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Narrows a long to int, saturating at the int limits instead of wrapping.
     */
    private int clampToInt(long v) {
        if (v > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (v < Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return (int) v;
    }

    /**
     * Cuts one side off the corners' bounding box and keeps a ratio-sized share of its height or
     * width. Each corner is clamped to the new edge. Vertical cutting is used when the top or
     * bottom margin is at least 10% of imageH, and the side with the larger margin is cut.
     * Otherwise the cut is horizontal, on the side with the larger left/right margin. Worked case:
     * imageH 1000, y from 100 to 500, ratio 0.85. minY becomes 440, the ys span 100–440, and the
     * bottom 60 px are cut.
     */
    public int[] shrinkHintPoints(int[] pts, int imageW, int imageH, float ratioToShrinkV, float ratioToShrinkH) {
        // Input that is not 8 coordinates, or a non-positive image size, returns the same array
        // unchanged.
        if (pts == null || pts.length != 8) return pts;
        if (imageH <= 0 || imageW <= 0) return pts;

        int p1x = pts[0], p1y = pts[1], p2x = pts[2], p2y = pts[3];
        int p3x = pts[4], p3y = pts[5], p4x = pts[6], p4y = pts[7];

        int[] xs = new int[]{p1x, p2x, p3x, p4x};
        int[] ys = new int[]{p1y, p2y, p3y, p4y};
        int minX = xs[0], maxX = xs[0], minY = ys[0], maxY = ys[0];
        for (int i = 1; i < 4; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }

        // The differences are taken in long and clamped, so extreme coordinates cannot wrap.
        int rawH = clampToInt((long) maxY - minY);
        int rawW = clampToInt((long) maxX - minX);

        float h0 = rawH;
        float w0 = rawW;
        // A flat or inverted box returns the input unchanged.
        if (w0 <= 0f || h0 <= 0f) return pts;

        float topRatio = (float) minY / (float) imageH;
        float bottomRatio = (float) (imageH - maxY) / (float) imageH;

        // Shrink vertically when there is enough margin above or below, otherwise horizontally
        final float THRESH = 0.1f;
        if (Math.max(topRatio, bottomRatio) >= THRESH) {
            float base = h0 * ratioToShrinkV;
            if (topRatio > bottomRatio) {
                // A tie between the top and bottom margins falls to the else branch and cuts from
                // the bottom.
                maxY -= (int) base;
                p1y = Math.max(p1y, maxY);
                p2y = Math.max(p2y, maxY);
                p3y = Math.max(p3y, maxY);
                p4y = Math.max(p4y, maxY);
            } else {
                minY += (int) base;
                p1y = Math.min(p1y, minY);
                p2y = Math.min(p2y, minY);
                p3y = Math.min(p3y, minY);
                p4y = Math.min(p4y, minY);
            }
        } else {
            float leftRatio = (float) minX / (float) imageW;
            float rightRatio = (float) (imageW - maxX) / (float) imageW;
            float base = w0 * ratioToShrinkH;
            if (leftRatio > rightRatio) {
                maxX -= (int) base;
                p1x = Math.max(p1x, maxX);
                p2x = Math.max(p2x, maxX);
                p3x = Math.max(p3x, maxX);
                p4x = Math.max(p4x, maxX);
            } else {
                minX += (int) base;
                p1x = Math.min(p1x, minX);
                p2x = Math.min(p2x, minX);
                p3x = Math.min(p3x, minX);
                p4x = Math.min(p4x, minX);
            }
        }

        // Returns a new array, while the early exits return the caller's array.
        return new int[]{p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y};
    }
}
