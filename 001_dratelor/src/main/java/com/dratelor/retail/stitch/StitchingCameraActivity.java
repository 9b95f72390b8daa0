/*
 * Runs the stitching camera screen. It reads a JSON camera configuration from the launching
 * intent, makes the window fullscreen, and shows one camera fragment in the main container,
 * choosing its concrete class from intent flags. onCreate parses the config, applies its language,
 * builds the layout and calls initFragment. Each onResume wires the toolbar's mode switch to
 * changeFragment, then either requests missing permissions or resumes the current fragment's
 * camera, which onPause pauses again. Fragments are cached per mode so switching back reuses them.
 * A permission refusal or an expired task countdown ends the activity with result code 99.
 */
package com.dratelor.retail.stitch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.PermissionChecker;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dratelor.retail.stitch.common.CameraSensorListener;
import com.dratelor.retail.stitch.common.SharedDataManager;
import com.dratelor.retail.stitch.common.StitchingMode;
import com.dratelor.retail.stitch.fragments.BaseStitchingFragment;
import com.dratelor.retail.stitch.fragments.video.StitchingCamera1Fragment;
import com.dratelor.retail.stitch.fragments.video.StitchingCamera2Fragment;
import com.dratelor.retail.stitch.fragments.video.StitchingCameraFragment;
import com.dratelor.retail.stitch.utils.CameraAdaptorSettings;
import com.dratelor.retail.stitch.utils.LanguageUtils;
import com.dratelor.retail.stitch.utils.LocalDisplay;
import com.dratelor.retail.stitch.view.AppTopBarFragment;
import com.dratelor.retail.stitch.view.ConfirmDialog;
import com.dratelor.retail.stitch.view.OnBoardingPopupWindow;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

public class StitchingCameraActivity extends AppCompatActivity implements SharedDataManager.DataObserver {

    private static final String TAG = StitchingCameraActivity.class.getName();
    /**
     * The fragment currently shown. Camera pause/resume, back presses and mode switches all go to
     * this instance, so it must be set by initFragment before onResume or onPause touch it.
     */
    BaseStitchingFragment fragment;

    /**
     * Helper function that replaces the current Fragment with another one.
     * @param fragment the new Fragment to be placed.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main, fragment);
        // Each replacement is pushed onto the back stack, so the stack grows by one entry per
        // call.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Helper function that returns the video STW fragment, creating it on first use.
     * @return cached instance of the video STW camera fragment.
     */
    private BaseStitchingFragment getFragmentVideo() {
        // Only the 4K flag picks the video implementation.
        if (fragmentVideoCached == null) {
            // A missing extra reads as false, so the Camera1-based video fragment is the default.
            boolean isDeviceSupport4KResolution = getIntent().getBooleanExtra("isDeviceSupport4KResolution", false);
            if (isDeviceSupport4KResolution) {
                fragmentVideoCached = new com.dratelor.retail.stitch.fragments.video.StitchingCamera2Fragment();
            } else {
                fragmentVideoCached = new com.dratelor.retail.stitch.fragments.video.StitchingCamera1Fragment();
            }
        }
        return fragmentVideoCached;
    }

    /**
     * Helper function that returns the classic STW fragment, creating it on first use.
     * @return cached instance of the classic STW camera fragment.
     */
    private BaseStitchingFragment getFragmentClassic() {
        if (fragmentClassicCached == null) {
            // Without the extra, the classic mode falls back to the Camera1-based fragment.
            boolean isCameraApiV2Supported = getIntent().getBooleanExtra("isCameraApiV2Supported", false);
            if (isCameraApiV2Supported) {
                fragmentClassicCached = new com.dratelor.retail.stitch.fragments.classic.StitchingCamera2Fragment();
            } else {
                fragmentClassicCached = new com.dratelor.retail.stitch.fragments.classic.StitchingCamera1Fragment();
            }
        }
        return fragmentClassicCached;
    }

    /**
     * Helper function that returns the flow STW fragment, creating it on first use.
     * @return cached instance of the flow STW camera fragment.
     */
    private BaseStitchingFragment getFragmentFlow() {
        if (fragmentFlowCached == null) {
            // The flow mode has a single Camera2-based implementation, so no intent flag is
            // consulted.
            fragmentFlowCached = new com.dratelor.retail.stitch.fragments.flow.StitchingCamera2Fragment();
        }
        return fragmentFlowCached;
    }

    /**
     * Helper function that returns the freedom fragment, creating it on first use.
     * @return cached instance of the freedom fragment.
     */
    private BaseStitchingFragment getFragmentFreedomCached() {
        if (fragmentFreedomCached == null) {
            // Picks the same two video-package classes as getFragmentVideo but caches them
            // separately, so the two getters return distinct instances.
            boolean isDeviceSupport4KResolution = getIntent().getBooleanExtra("isDeviceSupport4KResolution", false);
            if (isDeviceSupport4KResolution) {
                fragmentFreedomCached = new StitchingCamera2Fragment();
            } else {
                fragmentFreedomCached = new StitchingCamera1Fragment();
            }
        }
        return fragmentFreedomCached;
    }

    public AppTopBarFragment toolbar;

    /**
     * Popup that shows the beginner guide; the toolbar is hidden while it is shown.
     */
    public OnBoardingPopupWindow onBoardingPopupWindow;
    /**
     * mode is passed through to the popup together with the task guide path from the camera
     * config.
     */
    public void showBeginnerGuide(int mode) {
        if (onBoardingPopupWindow == null) {
            // The popup is built once and reused. Its dismiss listener brings the toolbar back and
            // tells the shared data manager that the guide was closed.
            final OnBoardingPopupWindow popupWindow = new OnBoardingPopupWindow(this);
            this.onBoardingPopupWindow = popupWindow;
            popupWindow.setOnDismiss(view -> {
                showOrHideToolbar(View.VISIBLE);
                sharedDataManager.setSharedData("Dismiss-Of-Guide");
            });
        }
        // The toolbar stays hidden until the popup's dismiss listener makes it visible again.
        showOrHideToolbar(View.GONE);
        onBoardingPopupWindow.show(mode, getWindow().getDecorView(), mCameraConfig.getTaskGuidePath());
    }

    public void changeFragment(int mode) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Read before the old fragment is removed so the new fragment inherits the same permission
        // to switch modes.
        boolean isModeSwitchAllowed = fragment.isModeSwitchAllowed;
        transaction.remove(fragment);
        transaction.commit();
        // Stored so that onResume and onAttachedToWindow can show the same mode later.
        stitchingMode = mode;

        // Only the three stitching modes are handled here. For any other value, `fragment` keeps
        // the instance just removed, and that instance is added again below.
        switch (mode) {
            case StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY:
                fragment = getFragmentVideo();
                break;
            case StitchingMode.CLASSIC_STITCHING_ONLY:
                fragment = getFragmentClassic();
                break;
            case StitchingMode.ULTIMATE_VIDEO_STITCHING_ONLY:
                fragment = getFragmentFlow();
                break;
        }
        // The mode and config are set on every switch, including on cached fragments being reused.
        fragment.setMode(mode);
        fragment.setCameraConfig(mCameraConfig, isModeSwitchAllowed);
        // A hidden toolbar is skipped here; onResume sets its checked mode again when the activity
        // comes back.
        if (toolbar != null && toolbar.isVisible()) {
            toolbar.setCheckedMode(mode, mCameraConfig.getTaskGuidePath());
            toolbar.setCurrentFragment(fragment);
        }
        replaceFragment(fragment);
    }

    BaseStitchingFragment fragmentClassicCached;
    BaseStitchingFragment fragmentVideoCached;
    BaseStitchingFragment fragmentFreedomCached;
    BaseStitchingFragment fragmentFlowCached;
    /**
     * Parsed from the intent in onCreate and never null after that, because a default CameraConfig
     * replaces a failed parse.
     */
    public CameraConfig mCameraConfig;

    public LinearLayout llChangeMode;
    /**
     * The active StitchingMode value. initFragment always overwrites the initial 0 before any use.
     */
    int stitchingMode = 0;

    /**
     * Function that enables full screen mode when the activity is launched.
     */
    private void hideSystemNavigatorBar() {
        // Android 11 and later use the insets controller, so the system bars reappear on a swipe
        // and then hide again. Older versions get the same effect from the legacy immersive-sticky
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            insetsController.hide(WindowInsetsCompat.Type.systemBars());
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        // Lets the window extend under the system bar areas on every API level.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private SharedDataManager sharedDataManager;
    /**
     * Static handle to the live instance. It is set in onCreate and cleared in onDestroy, so it is
     * null before creation and after destruction.
     */
    public static StitchingCameraActivity mActivity;
    LinearLayout llyTaskCountdown;
    TextView txtTaskCountdown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no "data" extra, the string is null and Gson returns null, which leads to the
        // default config below.
        String cameraConfigJson = getIntent().getStringExtra("data");
        Gson gson = new Gson();
        CameraConfig cameraConfig = gson.fromJson(cameraConfigJson, CameraConfig.class);
        if (cameraConfig == null) {
            cameraConfig = new CameraConfig();
        }
        // The locale is applied before super.onCreate so the resources loaded for this activity
        // use the configured language.
        LanguageUtils.updateLocale(this, cameraConfig.getLanguage());
        super.onCreate(savedInstanceState);
        mCameraConfig = cameraConfig;

        // Window features must be requested before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        sharedDataManager = SharedDataManager.getInstance();

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        hideSystemNavigatorBar();
        // Adds the layout flags to whatever hideSystemNavigatorBar already set, rather than
        // replacing them.
        this.getWindow().getDecorView().setSystemUiVisibility(this.getWindow().getDecorView().getSystemUiVisibility() |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        LocalDisplay.init(this);
        CameraAdaptorSettings.getInstance(this);

        // Published before setContentView, so code reached from the layout's fragments can already
        // use the static handle.
        mActivity = this;

        setContentView(R.layout.dratelor_activity_main);

        llyTaskCountdown = findViewById(R.id.task_countdown);
        txtTaskCountdown = findViewById(R.id.task_countdown_time);
        // The toolbar is a fragment declared in the layout. The cast assumes R.id.toolbar holds an
        // AppTopBarFragment.
        toolbar = (AppTopBarFragment) getSupportFragmentManager().findFragmentById(R.id.toolbar);

        // 处理返回键
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                DratelorCamera.logger.i(TAG, "System Back_Button clicked");
                // While the toolbar is visible, leaving goes through its exit confirmation.
                // Otherwise the activity closes at once.
                if (toolbar != null && toolbar.isVisible()) {
                    toolbar.confirmExit();
                } else {
                    finish();
                }
            }
        });

        initFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Looked up again because the fragment manager may have recreated the toolbar fragment
        // since onCreate.
        toolbar = (AppTopBarFragment) getSupportFragmentManager().findFragmentById(R.id.toolbar);
        // Mode changes picked in the toolbar are routed to changeFragment.
        if (toolbar != null) toolbar.setOnChange(this::changeFragment);
        if (toolbar != null && toolbar.isVisible()) {
            toolbar.setCheckedMode(stitchingMode, mCameraConfig.getTaskGuidePath());
        }
        // Once the permission or timeout dialog is up, later resumes neither request permissions
        // again nor restart the camera.
        if (permissionDialog != null) {
            return;
        }

        // The contains checks keep the location permissions from being appended twice, because
        // `permissions` keeps its value across resumes.
        if (mCameraConfig != null && mCameraConfig.isEnableGEOLocator()) {
            // ACCESS_FINE_LOCATION && ACCESS_COARSE_LOCATION
            ArrayList<String> perms = new ArrayList<>(Arrays.asList(permissions));
            if (!perms.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (!perms.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            permissions = perms.toArray(new String[0]);
        }

        // After the system permission prompt closes, the activity resumes again, and that pass
        // calls resumeActivityCamera once nothing is missing.
        if (isCheckPermission()) {
            requestPermissions(permissions, REQUEST_PERMISSION);
        } else {
            resumeActivityCamera();
        }
        // 在resume期间禁止屏幕锁定
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fragment != null) {
            // Null only if initFragment has not run.
            fragment.pauseActivityCamera();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Handle show first guide page
        if (mCameraConfig.isFirstUse()) {
            showBeginnerGuide(this.stitchingMode);
            mCameraConfig.setFirstUse(false);
        }

        if (toolbar != null && toolbar.isVisible()) {
            toolbar.setCurrentFragment(fragment);
        }
    }

    @Override
    public void onDestroy() {
        // Sensor listener teardown and the keep-screen-on flag reverse work done while the camera
        // was active.
        CameraSensorListener.getInstance().destroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sharedDataManager.unregisterObserver(this);
        mActivity = null;
        super.onDestroy();
    }

    @Override
    public void onDataChanged(String sharedData) {}  // 实现接口定义的方法

    @Override
    public void onBackPressed() {
        DratelorCamera.getInstance().log("onBackPressed", "onBackPressed");
        // Lets the current fragment react before the default back handling runs.
        fragment.backPressed();
        // The callback registered in onCreate asks before leaving while the toolbar shows.
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Forwards the key to the fragment and returns false without calling super, so the key
            // is reported as not handled here.
            fragment.backPressed();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 加固禁止app字体随系统字体放大
     */
    @Override
    public Resources getResources() {//禁止app字体大小跟随系统字体大小调节
        Resources resources = super.getResources();
        // The font scale is pinned to 1.0 for every package except the one compared here. The
        // config is updated only when the scale differs, for example 1.3 becomes 1.0.
        if (!this.getPackageName().equalsIgnoreCase("com.dratelor.retail.zhiwei.redreset")) {
            Configuration configuration = resources.getConfiguration();
            if (configuration.fontScale != 1.0f) {
                Configuration newConfig = new Configuration(configuration);
                newConfig.fontScale = 1.0f;
                resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
            }
        }
        return resources;
    }


    private final static int REQUEST_PERMISSION = 1;
    String[] permissions;
    ConfirmDialog permissionDialog = null;

    /**
     * The storage permissions are requested only below API 33. From Android 13 on, only CAMERA
     * starts in the list; onResume may add the location permissions to either list.
     */
    public StitchingCameraActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        // A granted request needs no action here, because the next onResume finds nothing missing
        // and resumes the camera.
        super.onRequestPermissionsResult(requestCode, perms, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                // an empty result counts as not granted
                boolean granted = false;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                    granted = true;
                }
                if (granted) {
                    // do nothing
                } else {
                    // Any denied permission, or an empty result, shows the blocking exit dialog.
                    alertAndExit(getString(R.string.not_permission));
                }
            }
            return;
        }
    }

    /**
     * Returns whether permission is granted to context. Apps targeting API 23 or higher use the
     * runtime check, lower targets go through PermissionChecker, and any exception while reading
     * package info falls back to the runtime check.
     */
    public static boolean isPermission(final Context context, String permission) {

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            assert info.applicationInfo != null;
            int targetSdkVersion = info.applicationInfo.targetSdkVersion;
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                return context.checkSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                return PermissionChecker.checkSelfPermission(context, permission)
                        == PackageManager.PERMISSION_GRANTED;
            }

        } catch (Exception e) {
            return context.checkSelfPermission(permission) ==
                    PackageManager.PERMISSION_GRANTED;
        }
    }

    public void initFragment() {
        // Example: isStitch true, device flag true and a user-selected LINE_FEED mode give the
        // video fragment. The same flags with ULTIMATE give the flow fragment. Anything else, such
        // as a missing device flag, gives classic.
        boolean isDeviceSupportVideoStitching = getIntent().getBooleanExtra("isDeviceSupportVideoStitching", false);

        // 判断初始stitching mode
        if (mCameraConfig.isStitch() && isDeviceSupportVideoStitching && (mCameraConfig.getUserSelectedStitchingMode() == StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY)) {
            stitchingMode = StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY;
            fragment = getFragmentVideo();
        } else if (mCameraConfig.isStitch() && isDeviceSupportVideoStitching && (mCameraConfig.getUserSelectedStitchingMode() == StitchingMode.ULTIMATE_VIDEO_STITCHING_ONLY)) {
            stitchingMode = StitchingMode.ULTIMATE_VIDEO_STITCHING_ONLY;
            fragment = getFragmentFlow();
        } else {
            stitchingMode = StitchingMode.CLASSIC_STITCHING_ONLY;
            fragment = getFragmentClassic();
        }

        // The mode is set before the fragment is attached by replaceFragment.
        fragment.setMode(stitchingMode);    // 将模式赋给fragment
        // When the toolbar is present, it is shown here, marked with the chosen mode and bound to
        // the fragment.
        if (toolbar != null) {
            toolbar.setCheckedMode(stitchingMode, mCameraConfig.getTaskGuidePath());
            toolbar.setCurrentFragment(fragment);
            showOrHideToolbar( View.VISIBLE );
        }
        // Switching modes is allowed only when stitching is on, the config permits choosing a
        // mode, and the device supports video stitching.
        fragment.setCameraConfig(mCameraConfig, mCameraConfig.isStitch() && mCameraConfig.isAllowSelectStitchingMode() && isDeviceSupportVideoStitching);
        replaceFragment(fragment);
    }

    public void resumeActivityCamera() {
        if (fragment != null) {
            fragment.resumeActivityCamera();
        }
    }

    public boolean isCheckPermission() {
        // true when a permission is missing or the list is empty
        boolean needRequest = true;
        // Stops at the first permission that is not granted. needRequest becomes false only if the
        // last permission checked was granted.
        for (String permission : permissions) {
            if (!isPermission(getApplicationContext(), permission)) {
                needRequest = true;
                break;
            }
            needRequest = false;
        }
        return needRequest;
    }

    public void alertAndExit(String msg) {
        // Guards against stacking dialogs. This same field also makes onResume skip the permission
        // flow.
        if (permissionDialog != null) {
            return;
        }
        DratelorCamera.getInstance().log("exit", msg);
        permissionDialog = new ConfirmDialog(this);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setMessage(msg);
        permissionDialog.setPositiveButton(getString(R.string.confirm), v -> {
            // Result code 99 tells the caller that the activity closed because permissions were
            // refused.
            setResult(99);
            finish();
        });
        permissionDialog.show();
    }

    public void showOrHideToolbar( int visibility ) {
        // Targets the toolbar's view in the layout, independent of whether the toolbar field is
        // set.
        findViewById(R.id.toolbar).setVisibility(visibility);
    }

    @SuppressLint("SetTextI18n")
    public void showHideCountDownTime(int countDownTime) {

        // countDownTime is in seconds. Any positive value keeps the countdown bar visible and
        // updates the text.
        if (countDownTime > 0) {
            llyTaskCountdown.setVisibility(View.VISIBLE);
            // Example: 125 seconds gives 2 minutes and 5 seconds, shown as "02:05". Minutes are
            // not capped, so 6000 seconds shows "100:00".
            int minutes = countDownTime / 60;
            int seconds = countDownTime % 60;

            txtTaskCountdown.setText((minutes < 10 ? "0" + minutes : minutes) + ":" + (seconds < 10 ? "0" + seconds : seconds));
        } else {
            // Zero or negative counts act only while the bar is visible. This turns the first
            // expiry into a single timeout dialog, and later calls do nothing.
            if (llyTaskCountdown.getVisibility() == View.VISIBLE) {
                Log.e("message", "task did timeout");
                // Only a cached video fragment of type StitchingCameraFragment has its stitching
                // timer cancelled.
                if (fragmentVideoCached != null && fragmentVideoCached instanceof StitchingCameraFragment) {
                    Log.i("message", "cancelVStitchingTimer");

                    ((StitchingCameraFragment) fragmentVideoCached).cancelVStitchingTimer();
                }
                // Hiding the bar first keeps repeated calls with zero from opening another dialog.
                llyTaskCountdown.setVisibility(View.GONE);

                // 创建一个 OnKeyListener
                final ConfirmDialog alertDialog = new ConfirmDialog(this);
                alertDialog.setCanceledOnTouchOutside(false);
                // Releasing the back key is consumed so the dialog can only be closed with its
                // confirm button.
                alertDialog.setOnKeyListener((dialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        return true; // 消费掉返回键事件，防止对话框关闭
                    }
                    return false; // 不消费事件，允许其他操作
                });
                alertDialog.setMessage(getString(R.string.task_countdown_end));
                alertDialog.setPositiveButton(getString(R.string.confirm), v -> {
                    alertDialog.cancel();
                    // Leaves with the same result code 99 as the permission exit.
                    setResult(99);
                    finish();
                });
                alertDialog.show();
            }
        }
    }
}
