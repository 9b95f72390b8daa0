/*
 * Runs a video-style stitching capture screen: it inflates the layout, builds the camera
 * configuration from the launching intent's JSON, and starts a StitchingCameraThread on a separate
 * thread that calls back into this fragment with image counts, guide data, progress and hints.
 * Those callbacks may arrive off the main thread, so each method that touches views wraps its work
 * in runOnUiThread, and every text hint passes through callbackHintUser, which keeps shared
 * throttle state. While the fragment is resumed, gyroscope readings arrive through sensorCallback:
 * raw values go to the shared native stitcher, and tilt values decide whether the take button is
 * enabled. The bottom controls move through the numbered states of showOrHideBottomButton, from
 * take, to rollback plus finish-take, to confirm. onViewCreated must run initView, initParam and
 * initEvent in that order, and onDestroy detaches callbacks, stops the worker, then stops and
 * frees the stitcher.
 */
package com.dratelor.retail.stitch.fragments.video;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dratelor.cvml.ImageStitcher;
import com.dratelor.cvml.Map;
import com.dratelor.cvml.SdkActionCallback;
import com.dratelor.cvml.StitcherHolder;
import com.dratelor.retail.stitch.CameraConfig;
import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.StitchingCameraActivity;
import com.dratelor.retail.stitch.common.CameraSensorListener;
import com.dratelor.retail.stitch.common.Constants;
import com.dratelor.retail.stitch.common.ErrorMessage;
import com.dratelor.retail.stitch.common.OnGyroSensorCallback;
import com.dratelor.retail.stitch.common.StitchingMode;
import com.dratelor.retail.stitch.fragments.BaseStitchingFragment;
import com.dratelor.retail.stitch.utils.HighlightTips;
import com.dratelor.retail.stitch.view.ChangeModePopupWindow;
import com.dratelor.retail.stitch.view.ConfirmDialog;
import com.dratelor.retail.stitch.view.CustomProgressbar;
import com.dratelor.retail.stitch.view.DialogHelper;
import com.dratelor.retail.stitch.view.PinchImageView;
import com.dratelor.retail.stitch.view.StopImageView;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 横向拍摄界面
 */

public class StitchingCameraFragment extends   BaseStitchingFragment implements SdkActionCallback {
    private static final String TAG =  StitchingCameraFragment.class.getCanonicalName();

    /**
     * Created and started in initParam and set back to null in onDestroy. Most methods dereference
     * it without a check, so they rely on initParam having already run.
     */
    public StitchingCameraThread mStitchingCameraThread = null;

    ImageView imgTake;
    ImageView imgFinish;
    ImageView imgCancel;
    ImageView imgRollback;
    public ImageView imgVerticalHint;
    public SeekBar skBarIso;
    public LinearLayout llyIso,llyBottom,llyFinishTake;
    StopImageView mFinishView;
    ImageView imgAnim;
    ImageView imgPanorama;
    PinchImageView imgBigPanorama;
    TextView txtErrHint,txtErrHintOrig,txtGuideHint;
    /**
     * Overlay view for the live guide lines and arrows. updateJNIResult and stopTask write its
     * pointData and keepSnapshot fields directly and then call invalidate to redraw.
     */
    Map guidePreview;//引导信息

    public RelativeLayout stitchingProgressBarWrapper;
    public CustomProgressbar progressbar;  /// 图像拼接进度条

    /**
     * Starts as an empty array rather than null, so it can be read safely before initParam fills
     * it from resources.
     */
    String[] errorHints = new String[]{};

    /**
     * enableOrDisablePhoto enables the take button only when both of these flags are true. The
     * sensor callback drives isDirectionEnable from the tilt checks.
     */
    boolean isDirectionEnable = true;
    boolean isJNIEnable = true;
    /**
     * Reset to 0 in initParam just before it is passed to the StitchingCameraThread constructor.
     */
    public int currentTaskId = 0;

    public int maxExposure,minExposure,progressExposure;
    /**
     * lastHintTime and lastHintLevel hold the state for the 800 ms hint throttle in
     * callbackHintUser.
     */
    long lastHintTime = 0;
    int lastHintLevel = 0;
    Animation mTakeAnimation;
    /**
     * Handler() with no looper argument binds to the looper of the thread that constructs the
     * fragment. takeCompleted posts its delayed work here, and onDestroy removes all pending
     * callbacks so that work cannot run after teardown.
     */
    Handler mHandler = new Handler();
    /**
     * Loaded in initAnim with a linear interpolator. startTakePicture runs it on the progress bar,
     * and finishTakePicture and onDestroy clear it.
     */
    public Animation mLoadAnimation;
    /**
     * In the code shown, this flag is only read by the log line at the end of initParam.
     */
    public boolean isInitModelSuccess = false;
    /// 补光灯是否打开
    public boolean isOpenTorch = false;
    public boolean isStarted = false;
    /// 上次改变曝光时间
    long lastExposureChangeTime = 0;

    /**
     * Taken from StitcherHolder in onCreate and given to the worker thread. sensorCallback feeds
     * it gyro data, and onDestroy stops it, frees it and nulls this field.
     */
    ImageStitcher mStitcher = null;
    /**
     * Allocated up front at 1000 x 1000 ARGB_8888, which is 4 bytes per pixel, or 4,000,000 bytes
     * per bitmap. finishTakePicture displays this same object in both panorama views.
     */
    public Bitmap mPano = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
    public Bitmap mPanoRoi = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);

       public RelativeLayout  rlPhoneTip;
       public ImageView imgMove;
       public TextView txtTip;
       public ImageView imgMenu;

       public ImageView  imgCloseMenu;
       public LinearLayout llMenu;
       public TextView  changeMode;
       public TextView txtEur; //曝光
       public TextView txtTorch; //开关手电筒
       public TextView txtLinefeed; //空行
       public View weightSpace1;
       /**
        * Both animations are loaded the first time the menu opens or closes and are then reused.
        * Their listeners are attached only once.
        */
       Animation openMenu;
       Animation closeMenu;

      /**
       * At most one popup exists at a time. Its dismiss listener and onDestroyView both set this
       * field back to null.
       */
      ChangeModePopupWindow changeModePopupWindow;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The native library is loaded before the stitcher instance is fetched. A missing library
        // throws UnsatisfiedLinkError here, and repeated loads of the same library in one class
        // loader do nothing.
        System.loadLibrary("ImageStitcherJni");
        mStitcher = StitcherHolder.stitcher;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters. initView must find the views first, because initParam writes to
        // txtGuideHint and starts the worker that calls back into views, and initEvent uses
        // mFinishView and imgBigPanorama.
        initView();
        initParam();
        initEvent();
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_dratelor_video, container, false);
    }


    public void initView() {

        imgTake = findViewById(R.id.camera_take);
        imgFinish = findViewById(R.id.btn_camera_finish);
        imgCancel = findViewById(R.id.btn_camera_cancel);
        imgRollback = findViewById(R.id.camera_rollback);
        imgAnim = findViewById(R.id.camera_anim_preview);
        txtErrHint = findViewById(R.id.camera_photo_error);
        txtErrHintOrig = findViewById(R.id.camera_photo_error_orig);
        txtGuideHint = findViewById(R.id.camera_photo_guide_hint);
        imgPanorama = findViewById(R.id.camera_stitch_preview);
        llyFinishTake = findViewById(R.id.camera_finish_take);
        mFinishView = findViewById(R.id.camera_finish_view);
        guidePreview = findViewById(R.id.guide_preview);
        // The overlay gets the current stitching mode and this fragment as its SDK callback.
        // onDestroy clears that callback again.
        guidePreview.setMode(mode);
        guidePreview.setSDKActionCallback(this);
        imgVerticalHint = findViewById(R.id.camera_vertical_hint);

        stitchingProgressBarWrapper = findViewById(R.id.image_stitching_progress_bar_wrapper);
        progressbar = findViewById(R.id.image_stitching_progress_bar);


        imgBigPanorama = findViewById(R.id.show_big_panorama);

        skBarIso = findViewById(R.id.seekBar_iso);
        llyIso = findViewById(R.id.seekBar_iso_layout);
        llyBottom = findViewById(R.id.bottom_control_panel_layout);

        rlPhoneTip = findViewById(R.id.rl_phone_tip);
        imgMove = findViewById(R.id.img_move);
        txtTip = findViewById(R.id.txt_tip);
        imgMenu = findViewById(R.id.img_menu);

        imgCloseMenu = findViewById(R.id.img_close_menu);
        llMenu = findViewById(R.id.ll_menu);
        changeMode = findViewById(R.id.change_mode);
        txtEur = findViewById(R.id.txtEur);
        txtTorch = findViewById(R.id.txt_torch);
        txtLinefeed = findViewById(R.id.txt_line_feed);
        weightSpace1 = findViewById(R.id.weight_space1);



        // This must come after imgAnim is found, because initAnim starts the take animation on
        // that view straight away.
        initAnim();

        imgRollback.setOnClickListener( this::onRollbackClick );
        imgTake.setOnClickListener( this::onTakeClick );
        imgFinish.setOnClickListener(this::onConfirmStitching);
        imgCancel.setOnClickListener( this::onCancelClick );
        imgPanorama.setOnClickListener( this::onShowBig );
        txtLinefeed.setOnClickListener(view -> {
            // The worker thread is created later, in initParam. This handler relies on the
            // line-feed button being tapped only after view setup has finished.
            mStitchingCameraThread.lineFeed();
        });
        imgCloseMenu.setOnClickListener(view -> {
            closeMenu();
        });

        imgMenu.setOnClickListener(view -> {
              openMenu();
        });
        changeMode.setOnClickListener(view -> {
            showChangeModeMenu();
        });
        // The mode-switch button and its spacer appear only when the base class allows switching
        // modes.
        enableChangeMode(isModeSwitchAllowed);
    }

    // 初始化各种参数
    @SuppressLint("SimpleDateFormat")
    public void initParam(){
        // The guide hint starts with a count of 0.
        txtGuideHint.setText(String.format(this.getString(R.string.camera_hint_count),0));
        errorHints = getResources().getStringArray(R.array.camera_error_hint);

        // 摄像界面自定义参数
        mCameraConfig = new Gson().fromJson(getActivity().getIntent().getStringExtra("data"), CameraConfig.class);
        // Gson returns null when the "data" extra is missing or empty, so a default CameraConfig
        // is used in that case.
        if (mCameraConfig == null) mCameraConfig = new CameraConfig();
        DratelorCamera.logger.i(TAG, "cameraConfig => " + new Gson().toJson(mCameraConfig));
        currentTaskId = 0;

        //  陀螺仪  采集
        CameraSensorListener.getInstance().init(getActivity(),mCameraConfig.getAllowPitch(),mCameraConfig.getAllowRoll());
        //  初始化结束
        String saveFolder = getActivity().getExternalFilesDir("clo_pictures")
                .getAbsolutePath()+ File.separator+new SimpleDateFormat("MMdd_HHmm_ss").format(new Date());

        // The save folder is the app's external "clo_pictures" directory plus a subfolder named
        // from the current time in the MMdd_HHmm_ss pattern. Two sessions started within the same
        // second therefore share a folder. The worker receives this fragment, so its callbacks
        // come back here from a plain background Thread.
        mStitchingCameraThread = new StitchingCameraThread(this,currentTaskId,mCameraConfig.getGroupId(),saveFolder,mStitcher);
        new Thread(mStitchingCameraThread).start();
        DratelorCamera.logger.i("modelInited-start","isUseLargeAngleModel="+mCameraConfig.isUseLargeAngleModel()+",isUseSkuSizeModel="+mCameraConfig.isUseSkuSizeModel()+",isModelSuccess="+isInitModelSuccess);
    }

    /***
     * 初始化动画
     */
    public void initAnim(){
        // The listener hides imgAnim and disables it while the take animation runs, then restores
        // it when the animation ends. The animation is started once, at setup.
        mTakeAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.take_anim);
        mTakeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                imgAnim.setEnabled(false);
                imgAnim.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgAnim.setVisibility(View.GONE);
                imgAnim.setEnabled(true);
            }
        });
        imgAnim.startAnimation(mTakeAnimation);
        mLoadAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        // A linear interpolator makes the loading spinner turn at a constant speed.
        mLoadAnimation.setInterpolator(new LinearInterpolator());     //匀速
    }

    public void clearPreview(){
        // Clears both the small preview and the full-screen preview. stopTask clears only the
        // small one.
        imgPanorama.setImageBitmap(null);
        imgBigPanorama.setImageBitmap(null);
    }



    /// if angle mode is enabled
    public void enableChangeMode(boolean enabled) {
        if (enabled) {
            // The spacer is shown and hidden together with the button, so the layout gap collapses
            // when the button is gone.
            changeMode.setVisibility(View.VISIBLE);
            weightSpace1.setVisibility(View.VISIBLE);
        } else {
            changeMode.setVisibility(View.GONE);
            weightSpace1.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetTextI18n")
    public void showChangeMenuName(boolean isArrowUp) {
        // Only LINE_FEED_VIDEO_STITCHING_ONLY is labelled as the video mode. Every other mode
        // shows the freedom-mode label. The arrow is ▼ while the popup is open and ▲ after it is
        // dismissed.
        int modeNameRes = mode == StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY ? R.string.btn_video_mode : R.string.freedom_mode;
        String name = getString(modeNameRes);
        changeMode.setText(name + (isArrowUp? " ▲" : " ▼"));
    }

    /// 选择自由模式和常规模式
    @SuppressLint("ClickableViewAccessibility")
    public void showChangeModeMenu() {
        if (changeModePopupWindow != null) {
            // Dismissing an old popup fires its dismiss listener, which sets the field to null.
            // The field is then reassigned on the next line, so only the new popup is kept.
            changeModePopupWindow.dismiss();
        }

        changeModePopupWindow = new ChangeModePopupWindow(requireContext());
        changeModePopupWindow.setOnClickListener(new ChangeModePopupWindow.IChangeMode() {
            @Override
            public void onChangeMode(int type) {
                // changeFragment belongs to the base class and receives the type the popup
                // reports.
                changeFragment(type);
            }
        });
        changeModePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showChangeMenuName(true);
                changeModePopupWindow = null;
            }
        });

        showChangeMenuName(false);

        // The popup opens above the mode button and is told the current mode.
        changeModePopupWindow.showAsDropUp(mode, this.changeMode);
    }

    public void openMenu(){
            if (openMenu == null){
                 // When the open animation starts, the menu becomes visible. When it ends, the
                 // open icon is swapped for the close icon.
                 openMenu = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_open_anim);
                openMenu.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        llMenu.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        //设置菜单不可见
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

    public void closeMenu(){



        if (closeMenu == null){
            closeMenu = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_close_anim);
            closeMenu.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // At the end of the close animation, the ISO seek bar is hidden along with the
                    // menu, so closing the menu also closes exposure adjustment.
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

    // 更新 图像信息
    public void updateImageInfo(int value, int state) {
        // Applied on the UI thread. State 1 warns with the remaining count, maxCount - value. For
        // example, if maxCount is 30 and value is 27, the message shows 3. State 2 shows the
        // no-space error. Any other state only updates mFinishView. Both hints use the banner.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFinishView.setCount(value);
                mFinishView.setStatus(state);
                switch (state) {
                    case 1:
                        callbackHintUser(String.format(getText(R.string.space_less).toString(), maxCount - value), Constants.LEVEL_WARNING, true);
                        break;
                    case 2:
                        callbackHintUser(getString(R.string.space_no_enough), Constants.LEVEL_ERROR,true);
                        break;
                }

                // Once the worker reports that capture has to stop, a limit dialog is shown. Its
                // positive action ends the capture through the no-argument finishTakePicture. Its
                // negative action does nothing.
                if (mStitchingCameraThread.haveToStopTake()) {
                    showStitchingLimitDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DratelorCamera.logger.i("StitchingCameraFragment","have to stop take ...");
                            finishTakePicture();
                            // Null text with useBanner=true hides the coloured banner.
                            callbackHintUser(null,Constants.LEVEL_ERROR,true);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                }
            }
        });

    }

    public void updateJNIResult(float[] data, boolean isReference) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //当拍照完时，不绘制实时的防线和箭头
                if (imgFinish.getVisibility() == View.VISIBLE) {
                    guidePreview.pointData = null;
                    guidePreview.keepSnapshot = false;
                    guidePreview.invalidate();
                } else {
                    guidePreview.pointData = data;
                    guidePreview.keepSnapshot = isReference;
                    guidePreview.invalidate();
                }
            }
        });
    }
    /**
     * 开始拍照之前的初始化 UI
     */
    public void startTakePicture() {
        // Shows the progress wrapper and starts the spinner. The "do not move" hint below is
        // posted separately, because callbackHintUser moves itself onto the UI thread.
        getActivity().runOnUiThread(() -> {
            stitchingProgressBarWrapper.setVisibility(View.VISIBLE);
            progressbar.startAnimation(mLoadAnimation);
        });

        callbackHintUser(this.getString(R.string.not_move), Constants.LEVEL_WARNING);
    }

    /**
     * 拍照完成，可以开始拼图
     */
    public void finishTakePicture(String text) {
        // Empty text means normal completion. Zeroing lastHintTime makes the 800 ms throttle let
        // the grey "continue" hint through, and direction detection stops. Non-empty text is shown
        // as an orange hint instead.
        if (text == null || text.isEmpty()) {
            lastHintTime = 0;
            callbackHintUser(this.getString(R.string.continue_move), Constants.LEVEL_DEFAULT);
            CameraSensorListener.getInstance().stopDetectDirection();
        } else {
            callbackHintUser(text, Constants.LEVEL_WARNING);
        }

        // Both Glide loads skip the memory and disk caches, so each call decodes the current
        // pixels of mPano rather than a stored copy. The listener returns false in both cases, so
        // Glide still puts the drawable into the view.
        getActivity().runOnUiThread(() -> {
            stitchingProgressBarWrapper.setVisibility(View.GONE);
            progressbar.clearAnimation();
            DratelorCamera.logger.i("in finishTakePicture","gonna update imgPanorama ==> " + mPano.toString());
            Glide.with(getContext()).load(mPano).apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    DratelorCamera.logger.i("====finishTakePicture", "failed to update mPano image");
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    DratelorCamera.logger.i("====finishTakePicture", "mPano changed ready for update");
                    return false;
                }
            }).into(imgPanorama);

            Glide.with(getContext()).load(mPano).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imgBigPanorama);
            // State 4 shows rollback together with the finish-take row.
            showOrHideBottomButton(4);
        });
    }

    /***
     * 完成照相，可以找到最佳的拼图开始拼图。 如果连续拍照小于 规定的数量。就问客户是要继续拍照还是拼图
     */
    @Override
    @SuppressLint("DefaultLocale")
    public boolean finishTakePicture() {
        // Too few images shows the limit dialog and returns false. For example, with a minimum of
        // 5 and 3 images captured, the dialog receives 0 and 5. The dialog's button only dismisses
        // it.
        int minCount = mCameraConfig.getStitchingMinCount();
        if( mStitchingCameraThread.mImages.size() < minCount ){
            DratelorCamera.logger.i("Button_Finish_Take",String.format("%d images required at least for video stitching",minCount));
            showStitchingLimitDialog(0, minCount, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }, null);
            return false;
        }

        // Even with enough images, the worker can still require more shots. This shows the dialog
        // and returns false.
        if (mStitchingCameraThread.haveToTake()) {
            showStitchingLimitDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }, null);
            return false;
        }

        DratelorCamera.logger.i("Button_Finish_Take", "Button_Finish_Take");
        // The method returns true only when both checks pass. The worker is stopped first, and
        // then the confirm button (state 3) is shown.
        mStitchingCameraThread.stopFinishTakePhoto();
        showOrHideBottomButton(3);
        return true;
    }

    /***
     * 确定后，开始图像拼接处理
     */
    public void onConfirmStitching(View v) {
        DratelorCamera.logger.i("Button_Finish", "Button_Finish_Confirm");
        // The stitching itself and its readiness checks are left to the worker.
        mStitchingCameraThread.checkIfStitchingReady();
    }

    /**
     * 界面的功能事件
     */
    public void initEvent() {
        mFinishView.setSDKActionCallback(this);//关联拼图状态点击事件
        // Tapping the full-screen panorama closes it and brings back the host activity's toolbar.
        // The host must be a StitchingCameraActivity for the cast to succeed.
        imgBigPanorama.setOnClickListener(v -> {
            imgBigPanorama.setVisibility(View.GONE);
            ((StitchingCameraActivity) getActivity()).showOrHideToolbar(View.VISIBLE);
        });
    }

    @Override
    public void backPressed() {
        // The only back action handled here is closing the full-screen panorama. In every other
        // case nothing happens.
        if (imgBigPanorama.getVisibility() == View.VISIBLE) {
            imgBigPanorama.setVisibility(View.GONE);
            ((StitchingCameraActivity) getActivity()).showOrHideToolbar(View.VISIBLE);
        }
    }

    @Override
    public void resumeActivityCamera() {

    }

    @Override
    public void clearAll(){
        // Delegates straight to the worker.
        mStitchingCameraThread.clearAll();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The sensor callback is registered here and onPause calls releaseSensor, so gyro data
        // reaches the stitcher only while the fragment is resumed.
        CameraSensorListener.getInstance().register(sensorCallback);
    }

    @Override
    public void onDestroyView() {
          // The popup is dismissed before the view goes away, so it does not outlive the button it
          // is anchored to.
          if (changeModePopupWindow != null) {
            changeModePopupWindow.dismiss();
            changeModePopupWindow = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        CameraSensorListener.getInstance().releaseSensor();//销毁陀螺仪
    }

    /**
     * 单击拍照
     *
     * @param v
     */
    public void onTakeClick(View v) {
        // Taps made after capture has started are ignored, so a second tap cannot start the worker
        // twice.
        if ( mStitchingCameraThread.isStarted()) {
            return;
        }
        mStitchingCameraThread.startCameraTakePhoto();
        DratelorCamera.logger.i("Button_Take", "Button_Start_Take");
    }
    /***
     * 退出当前界面
     * @param v
     */
    public void onCancelClick(View v) {
        DratelorCamera.logger.i("Button_Cancel", "Button_Cancel");
        getActivity().finish();
    }
    public void stopTask(){
        // Stops the native stitcher, then clears the guide overlay and the small preview. The
        // full-screen preview keeps its image.
        mStitcher.stop();
        guidePreview.pointData = null;
        guidePreview.keepSnapshot = false;
        guidePreview.invalidate();
        imgPanorama.setImageBitmap(null);
    }
    /**
     * 点击回滚按钮
     */
    public void onRollbackClick(View v){
        DratelorCamera.logger.i("Button_Rollback", "Button_Rollback");
        mStitchingCameraThread.rollbackClick();
    }
    /**
     * 点击拼图显示大图
     */
    public void onShowBig(View v) {
        // This is undone by tapping the image or by backPressed.
        imgBigPanorama.setVisibility(View.VISIBLE);
        ((StitchingCameraActivity) getActivity()).showOrHideToolbar(View.GONE);
    }
    /**
     * 手机左右倾斜过大时提示
     */
    public void setTiltLeftRight(float tiltY) {
        rlPhoneTip.setVisibility(View.VISIBLE);
        // Reached from the sensor callback only when the roll limit is exceeded. A positive tilt
        // picks one icon and a negative tilt the other, and both use the same text.
        if (tiltY > 0) {
            imgMove.setImageResource( R.mipmap.icon_yaw_left);
            txtTip.setText(getString(R.string.perpendicular));
        } else {
            imgMove.setImageResource( R.mipmap.icon_yaw_right);
            txtTip.setText(getString(R.string.perpendicular));
        }
    }

    /**
     * 手机前后倾斜过大时提示
     */
    public void setTiltAboveBelow(float tiltX) {
        rlPhoneTip.setVisibility(View.VISIBLE);
        // Reached only when roll is within its limit and pitch is not. The sign of tiltX chooses
        // both the icon and the text.
        if (tiltX > 0) {
            imgMove.setImageResource( R.mipmap.icon_front);
            txtTip.setText(getString(R.string.direction_after_tilt));
        } else {
            imgMove.setImageResource( R.mipmap.icon_roll_back);
            txtTip.setText(getString(R.string.direction_before_tilt));
        }
    }

    // 拍照按钮置灰或者高亮
    public void enableOrDisablePhoto() {
        // The flags are read on the calling thread and applied on the UI thread. If the caller is
        // already on the UI thread, runOnUiThread runs the block at once.
        boolean enable  = isDirectionEnable && isJNIEnable;
        getActivity().runOnUiThread(() -> {
            imgTake.setEnabled(enable);
            //设置拍照图标
            if (enable) {
                imgTake.setImageResource(R.mipmap.camera_take_photo);
            } else {
                imgTake.setImageResource(R.mipmap.camera_disable);
            }
        });
    }

    public void enableLineFeed(boolean enable){
    }

    public void callbackHintUser(String text,int level){
         // The two-argument form always uses the small hint, not the banner.
         callbackHintUser(text,level,false);
    }


    /***
     * 用于刷新提示
     * @param text  提示文字
     * @param level 提示级别：1 橙色提示，2 红色提示，其他灰色
     * @param useBanner  是否使用 新 UI显示
     */

    public void callbackHintUser(String text,int level,boolean useBanner) {
        this.getActivity().runOnUiThread(() -> {
            // Throttle: a hint is dropped if it arrives within 800 ms of the last recorded hint
            // and its level is not higher. For example, after a hint at level 2 at time 0, a
            // level-1 hint at 500 ms is dropped, a level-1 hint at 900 ms passes, and a level-3
            // hint at 500 ms passes.
            if ((System.currentTimeMillis() - lastHintTime <= 800) && level <= lastHintLevel) {
                return;
            }

            // Only non-empty text updates the throttle state. Clearing calls never extend the
            // window, but they can still be dropped by it.
            if (!TextUtils.isEmpty(text)) {
                lastHintTime = System.currentTimeMillis();
                lastHintLevel = level;
            }

            if (useBanner) {
                txtErrHint.setVisibility(View.GONE);
                int backgroundColor;

                // Warning and error levels each get their own banner colour, and every other level
                // gets the default colour. All three colours share the same partial alpha.
                switch (level){
                    case Constants.LEVEL_WARNING:
                        backgroundColor = Color.parseColor("#AFffa500");
                        break;
                    case Constants.LEVEL_ERROR:
                        backgroundColor = Color.parseColor("#AFF53F3F");
                        break;
                    default:
                        backgroundColor = Color.parseColor("#AF666666");
                        break;
                }
                txtErrHintOrig.setBackgroundColor(backgroundColor);
                // The banner appears only when there is text and the posture tip is hidden, so the
                // posture tip takes priority.
                txtErrHintOrig.setVisibility(!TextUtils.isEmpty(text) && rlPhoneTip.getVisibility() != View.VISIBLE ? View.VISIBLE:View.GONE);

                imgVerticalHint.setVisibility(View.GONE);

            } else {
                txtErrHintOrig.setVisibility(View.GONE);
                txtErrHint.setBackgroundResource(R.drawable.bg_phone_tip);

                // HighlightTips sets the text. When it returns true, the background switches to
                // the red variant.
                if ( HighlightTips.getInstance((AppCompatActivity) getActivity())
                        .setText((AppCompatActivity) getActivity(), txtErrHint, text)) {
                    txtErrHint.setBackgroundResource(R.drawable.bg_phone_red_tip);
                }
                txtErrHint.setVisibility(!TextUtils.isEmpty(text) && rlPhoneTip.getVisibility() != View.VISIBLE ? View.VISIBLE:View.GONE);
                // On this path text must not be null, because it is compared here. The vertical
                // hint image appears only when the text matches the perpendicular string, ignoring
                // case.
                imgVerticalHint.setVisibility(text.equalsIgnoreCase(getString(R.string.perpendicular)) ? View.VISIBLE: View.GONE);
            }
        });
    }

    /***
     * 提示用户移动方式
     * @param errorCode  新增 前进/回退 移动提示
     */
    public void hintGuideMoveDirection(int errorCode) {
       getActivity().runOnUiThread(()->{
                //  检测提示是否可见 最小可以为时间间隔
               boolean isTipExpired =  System.currentTimeMillis() - (rlPhoneTip.getTag()==null?0L:(Long)rlPhoneTip.getTag())>800;

                 imgVerticalHint.setVisibility(View.GONE);

              // Each known warning code sets its own icon and text, shows the posture tip, hides
              // the small hint and stamps the current time into the tag.
              switch (errorCode){
                   case ErrorMessage.WARN_YAW_TOO_SMALL:
                       {
                           imgMove.setImageResource( R.mipmap.icon_rool_left);
                           txtTip.setText(getString(R.string.pitch_right));
                           rlPhoneTip.setVisibility(View.VISIBLE);
                           txtErrHint.setVisibility(View.GONE);

                           rlPhoneTip.setTag(System.currentTimeMillis());
                       }
                   break;
                   case ErrorMessage.WARN_YAW_TOO_LARGE:
                       {
                           imgMove.setImageResource( R.mipmap.icon_roll_right);
                           txtTip.setText(getString(R.string.pitch_left));
                           rlPhoneTip.setVisibility(View.VISIBLE);
                           txtErrHint.setVisibility(View.GONE);

                           rlPhoneTip.setTag(System.currentTimeMillis());
                       }
                   break;
                   case ErrorMessage.WARN_ROLL_TOO_LARGE:
                       {
                           imgMove.setImageResource( R.mipmap.icon_yaw_left);
                           txtTip.setText(getString(R.string.perpendicular));
                           rlPhoneTip.setVisibility(View.VISIBLE);
                           txtErrHint.setVisibility(View.GONE);
                           rlPhoneTip.setTag(System.currentTimeMillis());
                          }

                   break;
                   case ErrorMessage.WARN_ROLL_TOO_SMALL:
                       {
                            imgMove.setImageResource( R.mipmap.icon_yaw_right);
                            txtTip.setText(getString(R.string.perpendicular));
                            rlPhoneTip.setVisibility(View.VISIBLE);
                            txtErrHint.setVisibility(View.GONE);

                            rlPhoneTip.setTag(System.currentTimeMillis());
                       }
                   break;

               case ErrorMessage.WARN_PITCH_TOO_LARGE:
               {
                   imgMove.setImageResource( R.mipmap.icon_roll_back);
                   txtTip.setText(getString(R.string.direction_before_tilt));
                   rlPhoneTip.setVisibility(View.VISIBLE);
                   txtErrHint.setVisibility(View.GONE);

                   rlPhoneTip.setTag(System.currentTimeMillis());
               }
               break;
               case ErrorMessage.WARN_PITCH_TOO_SMALL:
               {
                   imgMove.setImageResource( R.mipmap.icon_front);
                   txtTip.setText(getString(R.string.direction_after_tilt));
                   rlPhoneTip.setVisibility(View.VISIBLE);
                   txtErrHint.setVisibility(View.GONE);

                   rlPhoneTip.setTag(System.currentTimeMillis());
               }
               break;

               case ErrorMessage.WARN_DISTANCE_TOO_CLOSE:
               {
                   imgMove.setImageResource( R.mipmap.direction_before);
                   txtTip.setText(getString(R.string.direction_before));
                   rlPhoneTip.setVisibility(View.VISIBLE);
                   txtErrHint.setVisibility(View.GONE);

                   rlPhoneTip.setTag(System.currentTimeMillis());
               }
               break;

               case ErrorMessage.WARN_DISTANCE_TOO_FAR:{
                   imgMove.setImageResource( R.mipmap.direction_after);
                   txtTip.setText(getString(R.string.direction_after));
                   rlPhoneTip.setVisibility(View.VISIBLE);
                   txtErrHint.setVisibility(View.GONE);

                   rlPhoneTip.setTag(System.currentTimeMillis());
               }
               break;

               // Any other code hides the tip only after more than 800 ms have passed since the
               // last warning. For example, with a warning at 1000 ms, a clear code at 1500 ms
               // keeps the tip and one at 1900 ms hides it.
               default:
                   if( isTipExpired ) {rlPhoneTip.setVisibility(View.GONE);//不满足时间间隔的要求，就不再重置视图
                 }
               break;
           }

       });


   }

    /**
     * 曝光调节后延时隐藏 Seekbar
     */
    public void handlerHideExposure(){
        // Each change records its time and schedules a check 3000 ms later. The bar is hidden only
        // if more than 2900 ms have passed since the latest change. For example, with changes at 0
        // and 1000 ms, the check at 3000 ms sees 2000 ms and keeps the bar, and the check at 4000
        // ms hides it.
        lastExposureChangeTime = System.currentTimeMillis();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if( System.currentTimeMillis() - lastExposureChangeTime > 2900){
                    llyIso.setVisibility(View.INVISIBLE);
                }
            }
        }, 3000);
    }

    public void initCameraView(){

    }

    /**
     * 0 无 , 1 回滚按钮 2 拍照按钮,3完成按钮，4 回滚+结束拍照
     */
    public void showOrHideBottomButton(int state){
        // Requests that would show an already visible control return early. State 2 is also
        // skipped when the worker cannot take an image.
        if( state == 1 && imgRollback.getVisibility() == View.VISIBLE)
            return;
        if( state == 2 && (imgTake.getVisibility() == View.VISIBLE || !mStitchingCameraThread.canTakeImage()) )
            return;
        if( state == 3 && imgFinish.getVisibility() == View.VISIBLE )
            return;
        if( state == 4 && llyFinishTake.getVisibility() == View.VISIBLE )
            return;
        // Once the confirm button is visible, no state changes anything, so confirm is the final
        // state for this method.
        if( imgFinish.getVisibility() == View.VISIBLE )
            return;
        // Every control is reset, and then only the requested state's controls are shown. Rollback
        // and finish use INVISIBLE so they keep their space. State 0 or an unknown value leaves
        // just the empty panel.
        llyBottom.setVisibility(View.VISIBLE);
        imgTake.setVisibility(View.GONE);
        imgRollback.setVisibility(View.INVISIBLE);
        imgFinish.setVisibility(View.INVISIBLE);
        llyFinishTake.setVisibility(View.GONE);
        switch(state){
            case 1:
                imgRollback.setVisibility(View.VISIBLE);
                break;
            case 2:
                imgTake.setVisibility(View.VISIBLE);
                break;
            case 3:
                imgFinish.setVisibility(View.VISIBLE);
                break;
            case 4:
                imgRollback.setVisibility(View.VISIBLE);
                llyFinishTake.setVisibility(View.VISIBLE);
                break;
        }
    }

    //回调提示信息给主界面
    @Override
    public void hintCallback(String text, int level) {
        // SDK hints from the views are routed to the small-hint path.
        callbackHintUser(text,level);
    }

    /**
     * 启动或关闭结束按钮
     */
    public void enableStopButton(boolean enable){
        // enable is not read. Both values show state 4.
        showOrHideBottomButton(4);
    }

    public void showFatalDialogHintUser( String title,String message) {
        // Built on the UI thread, and touching outside does not dismiss it. A title is set only
        // when it is non-empty. Confirm finishes the activity and then logs the message.
        getActivity().runOnUiThread(()->{
            final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.setCanceledOnTouchOutside(false);
            if (!TextUtils.isEmpty(title)) {
                confirmDialog.setTitle(title);
            }

            confirmDialog.setMessage(message);
            confirmDialog.setPositiveButton(getString(R.string.confirm), view -> {
                getActivity().finish();
                DratelorCamera.logger.i("showFatalDialogHintUser", message);
            });
            confirmDialog.show();
        });

    }

    public void sdkInitFailDialog() {

         // Built on the UI thread, and touching outside does not dismiss it.
         getActivity().runOnUiThread(() -> {
            String msg = getString(R.string.sdk_init_fail);

            final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setMessage(msg);
            // Cancel closes the activity. Confirm switches to classic mode, but only when the host
            // is StitchingCameraActivity.
            confirmDialog.setNegativeButton(getString(R.string.cancel), view -> getActivity().finish());

            confirmDialog.setPositiveButton(getString(R.string.confirm), view -> {
                if (getActivity() instanceof StitchingCameraActivity) {
                    ((StitchingCameraActivity) getActivity()).changeFragment(StitchingMode.CLASSIC_STITCHING_ONLY);
                }
            });
            confirmDialog.show();
        });

    }

    public void cancelVStitchingTimer(){
        // Does nothing after onDestroy has set the worker to null. Otherwise it dismisses the
        // loading dialog and cancels the worker's timer.
        if( mStitchingCameraThread != null){
            DialogHelper.dismissLoading();
            mStitchingCameraThread.cancelTimer();
            DratelorCamera.logger.e(TAG,"stitch timer be canceled");
        }
    }




    @Override
    public void onDestroy() {
        // View callbacks are detached first and the sensors released. Then the worker is stopped,
        // and only after that is the stitcher it was given stopped and freed.
        guidePreview.setSDKActionCallback(null);
        mFinishView.setSDKActionCallback(null);
        CameraSensorListener.getInstance().releaseSensor();//销毁陀螺仪
        CameraSensorListener.getInstance().destroy();
        if (mStitchingCameraThread != null) {
            mStitchingCameraThread.cancelTimer();
            mStitchingCameraThread.destroy();
            mStitchingCameraThread = null;
        }

        if (mStitcher != null) {
            mStitcher.stop();
            mStitcher.free();
            mStitcher = null;
        }
        progressbar.clearAnimation();
        // Removes any delayed takeCompleted step so it cannot touch views after teardown.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void takeCompleted() {
        // After 200 ms, this shows the confirm button, clears the small hint with empty text at
        // error level, and clears the guide overlay. Because confirm is now visible,
        // updateJNIResult will keep discarding data.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                showOrHideBottomButton(3);
                callbackHintUser("", Constants.LEVEL_ERROR);
                updateJNIResult(null, false);
            }
        }, 200);
    }

    OnGyroSensorCallback sensorCallback = new OnGyroSensorCallback() {
        @Override
        public void notify(float[] data) {
            // Raw sensor data goes straight to the native stitcher. The shake and over-speed
            // warnings are ignored.
            mStitcher.updateSensor(data);
        }

        @Override
        public void sensorLensShakeWarning(double shakeValue) {

        }

        @Override
        public void sensorOverSpeedWarning(float speed) {

        }

        @Override
        public void sensorAngleSteepWarning(float tiltX, float tiltY) {
            getActivity().runOnUiThread(()->{

                // The tilt checks are skipped while capture is running or once confirm is shown.
                // In the confirm case the posture tip is also hidden.
                if( mStitchingCameraThread.isStarted() || imgFinish.getVisibility() == View.VISIBLE) {

                    if( imgFinish.getVisibility() == View.VISIBLE ) {
                        rlPhoneTip.setVisibility(View.GONE);
                    }
                    return;
                }
                //当角度不满足要求时，禁用拍照按钮

                if( tiltY != 0 && Math.abs(tiltY) > Math.abs(mCameraConfig.getAllowRoll())) {
                    // Roll is checked first, and pitch only if roll passes. A reading of exactly 0
                    // counts as within limits, and abs on the limit makes a negative limit act as
                    // positive. For example, with allowRoll 10, a tiltY of -12 shows the tip and
                    // disables taking.
                    setTiltLeftRight(tiltY);
                    isDirectionEnable = false;
                    enableOrDisablePhoto();
                } else if( tiltX != 0 && Math.abs(tiltX) > Math.abs(mCameraConfig.getAllowPitch())){
                    setTiltAboveBelow(tiltX);
                    isDirectionEnable = false;
                    enableOrDisablePhoto();
                } else {
                    isDirectionEnable = true;
                    rlPhoneTip.setVisibility(View.GONE);
                    enableOrDisablePhoto();
                }

                // When the direction is bad, the hint depends on the config. With mode selection
                // allowed, the grey perpendicular hint goes through the small path and also shows
                // the vertical hint image. Otherwise an orange angle hint is shown. When the
                // direction is good, the normal icon and a grey ready hint are restored only while
                // the take button is visible.
                if( !isDirectionEnable ) {
                    imgTake.setImageResource( R.mipmap.camera_disable );
                    if( mCameraConfig.isAllowSelectStitchingMode() ) {
                        hintCallback(getContext().getString(R.string.perpendicular), Constants.LEVEL_DEFAULT);
                    } else {
                        callbackHintUser( getString(R.string.angle_picture),Constants.LEVEL_WARNING);
                    }
                } else if( imgTake.getVisibility() == View.VISIBLE) {
                    imgTake.setImageResource( R.mipmap.camera_take_photo );
                    callbackHintUser(getString(R.string.hint_can_take),Constants.LEVEL_DEFAULT);
                }
                // Requests the take button. This does nothing if it is already visible, the worker
                // cannot take, or confirm is shown.
                showOrHideBottomButton( 2 );

            });
        }
    };
}
