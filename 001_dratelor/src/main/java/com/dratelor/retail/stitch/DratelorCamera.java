/*
 * Singleton entry point that normalizes a camera configuration, launches the stitching camera
 * screen, optionally tracks device location, and hands capture results back to a host-supplied
 * StitchingCameraCallback. The host calls init, then setStitchingCameraCallback, then
 * startCameraStitching, which runs validate, caches a parsed copy of the normalized config, starts
 * location polling when geolocation is enabled, and starts StitchingCameraActivity for a result.
 * The on* result methods read that cached config to choose compression quality, format and GPS
 * tagging, delete the uncompressed file, and forward the new path to the callback. Location state
 * is static, so all calls share one timer, listener and last fix.
 */
package com.dratelor.retail.stitch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.dratelor.retail.stitch.common.AdvancedCameraEnumerator;
import com.dratelor.retail.stitch.common.Constants;
import com.dratelor.retail.stitch.common.LogEvent;
import com.dratelor.retail.stitch.common.StitchingMode;
import com.dratelor.retail.stitch.utils.CameraUtils;
import com.dratelor.retail.stitch.utils.ImageUtils;
import com.dratelor.retail.stitch.utils.JSONUtils;
import com.dratelor.retail.stitch.utils.Logger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class DratelorCamera {
    /**
     * Shared by every method here; setStitchingCameraCallback hands it the callback through
     * logger.init.
     */
    public static Logger logger = new Logger();
    private static final String TAG = DratelorCamera.class.getName();
    private static AdvancedCameraEnumerator advancedCameraEnumerator = null;

    /**
     * Static location state shared by all calls; currentLocation is written by
     * requestCurrentLocation and by listener updates, and read when GPS data is embedded into
     * EXIF.
     */
    private static LocationManager locationManager;
    private static LocationListener locationListener;
    private static Location currentLocation;
    /**
     * Replaced by a new Timer on each setUpLocationCheckIfReadyTimer call, after the previous one
     * is cancelled.
     */
    private static Timer _LOCATION_PERMISSION_CHECK_IF_READY_TIMER = null;
    /**
     * Elapsed polling time in milliseconds, compared against
     * Constants.V_LOCATION_REQUEST_TIMER_TIMEOUT.
     */
    private static Long _LOCATION_TIMER_COUNTING = 0L;
    private static final int REQUEST_LOCATION_PERMISSION = 1001;

    private Context mContext;
    /**
     * Stays null until setStitchingCameraCallback runs; while it is null every on* method and
     * log/logReport skips the callback step.
     */
    private StitchingCameraCallback mStitchingCameraCallback = null;
    /**
     * Set by startCameraStitching; while it is null the result methods fall back to quality 100,
     * jpeg and no GPS tagging.
     */
    private CameraConfig cameraConfigCached = null;

    private DratelorCamera() {
    }

    /**
     * The JVM initializes Holder only on the first getInstance call, so the instance is created
     * lazily and exactly once without explicit locking.
     */
    public static class Holder {
        static final DratelorCamera INSTANCE = new DratelorCamera();

        private Holder() {
        }
    }

    public static DratelorCamera getInstance() {
        return Holder.INSTANCE;
    }

    public static boolean checkIfDeviceSupportVideoStitching(Activity activity) {
        return CameraUtils.checkIfDeviceSupportVideoStitching(activity);
    }

    public static String addWatermark(String savedPath, String watermark) {
        return ImageUtils.addWatermark(savedPath, watermark);
    }

    public static String addWatermark(String savedPath, JSONObject watermark) {
        return ImageUtils.addWatermark(savedPath, watermark);
    }

    /**
     * Parses the JSON with Gson and applies the same normalization as the CameraConfig overload.
     */
    private String validate(@NonNull String cameraConfigString) {
        Gson gson = new Gson();
        CameraConfig cameraConfig = gson.fromJson(cameraConfigString, CameraConfig.class);
        return validate(cameraConfig);
    }

    /**
     * Resolves conflicting flags according to the selected stitching mode, writes the results back
     * into the same CameraConfig object the caller passed, and returns that object as JSON.
     */
    private String validate(@NonNull CameraConfig cameraConfig) {
        // init data from cameraConfig
        int userSelectedStitchingMode = cameraConfig.getUserSelectedStitchingMode();
        boolean isStitch = cameraConfig.isStitch();
        boolean isAllowSelectStitchingMode = cameraConfig.isAllowSelectStitchingMode();
        int maskStyle = cameraConfig.getMaskStyle();
        boolean isUseLargeAngleModel = cameraConfig.isUseLargeAngleModel();
        boolean isUseSkuSizeModel = cameraConfig.isUseSkuSizeModel();
        boolean isClassicWideAngle = cameraConfig.isClassicWideAngle();
        boolean isVideoWideAngle = cameraConfig.isVideoWideAngle();
        boolean isEnableUploadVideo = cameraConfig.isEnableUploadVideo();
        float allowPitch = cameraConfig.getAllowPitch();
        float allowRoll = cameraConfig.getAllowRoll();
        float allowVelocity = cameraConfig.getAllowVelocity();

        // normal rules check
        if (userSelectedStitchingMode != StitchingMode.CLASSIC_STITCHING_ONLY) {
            isStitch = true;
            isClassicWideAngle = false;
            if (!(userSelectedStitchingMode == StitchingMode.ULTIMATE_VIDEO_STITCHING_ONLY)) {
                isUseLargeAngleModel = false;
            }
            isUseSkuSizeModel = false;
        }

        // Video wide angle is kept only in line-feed video mode.
        if (userSelectedStitchingMode != StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY) {
            isVideoWideAngle = false;
        }

        // The velocity limit and video upload are kept only in ultimate video mode; any other mode
        // zeroes the velocity.
        if (userSelectedStitchingMode != StitchingMode.ULTIMATE_VIDEO_STITCHING_ONLY) {
            allowVelocity = 0.0f;
            isEnableUploadVideo = false;
        }

        // Because non-classic modes were already forced to stitch, this only applies in classic
        // mode: a mask style of 0 with stitching off becomes 1.
        if (!isStitch && maskStyle == 0) {
            maskStyle = 1;
        }

        // mode 2 with mask style 1, 3 or 4: no stitching
        if ((userSelectedStitchingMode == StitchingMode.CLASSIC_STITCHING_ONLY && maskStyle == 3) ||
                (userSelectedStitchingMode == StitchingMode.CLASSIC_STITCHING_ONLY && maskStyle == 4) ||
                (userSelectedStitchingMode == StitchingMode.CLASSIC_STITCHING_ONLY && maskStyle == 1)) {
            // Example: classic mode, isStitch false, maskStyle 0 becomes maskStyle 1 above, so
            // this block switches off stitching, both models and mode selection, and the next
            // check leaves the mask at 1.
            isStitch = false;
            isUseLargeAngleModel = false;
            isUseSkuSizeModel = false;
            isAllowSelectStitchingMode = false;
        }

        if ((userSelectedStitchingMode == StitchingMode.CLASSIC_STITCHING_ONLY && isStitch) ||
                (userSelectedStitchingMode == StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY)) {
            // Example: classic mode with isStitch true and maskStyle 0 skips both checks above and
            // ends here with maskStyle 2; line-feed mode always gets 2.
            maskStyle = 2;
        }

        // Ultimate video mode overrides any earlier mask choice with 1 and disables mode
        // selection.
        if (userSelectedStitchingMode == StitchingMode.ULTIMATE_VIDEO_STITCHING_ONLY) {
            maskStyle = 1;
            isAllowSelectStitchingMode = false;
        }

        // Mode selection is never allowed with mask styles 1, 3 or 4, whatever the mode.
        if (maskStyle == 1
                || maskStyle == 3
                || maskStyle == 4) {
            isAllowSelectStitchingMode = false;
        }


        // The caller's object is mutated here, so the instance passed to startCameraStitching
        // holds the normalized values afterwards.
        cameraConfig.setUserSelectedStitchingMode(userSelectedStitchingMode);
        cameraConfig.setStitch(isStitch);
        cameraConfig.setAllowSelectStitchingMode(isAllowSelectStitchingMode);
        cameraConfig.setMaskStyle(maskStyle);
        cameraConfig.setUseLargeAngleModel(isUseLargeAngleModel);
        cameraConfig.setUseSkuSizeModel(isUseSkuSizeModel);
        cameraConfig.setClassicWideAngle(isClassicWideAngle);
        cameraConfig.setVideoWideAngle(isVideoWideAngle);
        cameraConfig.setEnableUploadVideo(isEnableUploadVideo);
        // Tolerances are stored as magnitudes, so a configured pitch of -15 becomes 15.
        cameraConfig.setAllowPitch(Math.abs(allowPitch));
        cameraConfig.setAllowRoll(Math.abs(allowRoll));
        cameraConfig.setAllowVelocity(Math.abs(allowVelocity));

        // This JSON is what the camera activity receives as its "data" extra.
        return new Gson().toJson(cameraConfig);
    }

    // region Location Handling

    public interface LocationCallback {
        void onLocationResult(Location location);
    }

    /**
     * Polls permission from time 0 at a fixed period of V_LOOP_CHECK_TIMER_TICK_MILLIS; each tick
     * calls requestCurrentLocation, so polling ends when permission is granted or after roughly
     * timeout divided by tick runs.
     */
    private static void setUpLocationCheckIfReadyTimer(Activity activity, LocationCallback callback) {
        cancelLocationCheckIfReadyTimer();
        _LOCATION_PERMISSION_CHECK_IF_READY_TIMER = new Timer();
        _LOCATION_TIMER_COUNTING = 0L;

        _LOCATION_PERMISSION_CHECK_IF_READY_TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; the counter is increased before the check, so the
                // first run already counts as one tick.
                _LOCATION_TIMER_COUNTING += Constants.V_LOOP_CHECK_TIMER_TICK_MILLIS;
                logger.i(TAG, String.format("Location Permission Timer Check .... %d", _LOCATION_TIMER_COUNTING / Constants.V_LOOP_CHECK_TIMER_TICK_MILLIS));
                requestCurrentLocation(activity, callback);
                if (_LOCATION_TIMER_COUNTING >= Constants.V_LOCATION_REQUEST_TIMER_TIMEOUT) {
                    // requestCurrentLocation also cancels this timer once permission is present,
                    // so this cancel only matters when permission never arrives.
                    cancelLocationCheckIfReadyTimer();
                    logger.i(TAG, "Location Permission Timer Check TIME OUT !!!");
                }
            }
        }, 0L, Constants.V_LOOP_CHECK_TIMER_TICK_MILLIS);
    }

    /**
     * The field keeps the cancelled Timer; a cancelled Timer cannot schedule again, which is why
     * setup always creates a new one.
     */
    private static void cancelLocationCheckIfReadyTimer() {
        if (_LOCATION_PERMISSION_CHECK_IF_READY_TIMER != null) _LOCATION_PERMISSION_CHECK_IF_READY_TIMER.cancel();
    }

    /**
     * Returns quietly while neither fine nor coarse location is granted, leaving the timer to
     * retry; once either is granted it stops polling, takes the best last-known fix and registers
     * for live updates.
     */
    private static void requestCurrentLocation(Activity activity, LocationCallback callback) {

        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            logger.i(TAG, "Location permission not Ready ....");
            return;
        }
        logger.i(TAG, "Location permission is granted !");
        cancelLocationCheckIfReadyTimer();

        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        locationManager.getProviders(true);
        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // The GPS fix wins only when it exists and beats the network fix; otherwise the network
        // fix is used, which may itself be null.
        if (gpsLocation != null && isBetterLocation(gpsLocation, networkLocation)) {
            currentLocation = gpsLocation;
        } else {
            currentLocation = networkLocation;
        }

        // The listener is built once and reused, keeping the callback from the call that created
        // it.
        if ((locationListener == null)) {
            locationListener = new LocationListener() {
                @Override
                public void onProviderEnabled(@NonNull String provider) {

                }

                @Override
                public void onProviderDisabled(@NonNull String provider) {

                }

                @Override
                public void onLocationChanged(@NonNull Location location) {
                    logger.i(TAG, "Location in Camera SDK changed  ==> " + location.toString());
                    // Delivered on the main thread because the registrations below pass the main
                    // Looper.
                    callback.onLocationResult(location);
                }
            };
        }

        try {
            logger.i(TAG, "trying to mLocationManager.requestLocationUpdates ...");
            // Clears any earlier registration of this listener before registering both providers
            // again.
            locationManager.removeUpdates(locationListener);
            // Network updates arrive at most every 3000 ms with no distance limit; GPS updates
            // have no time limit but need 5 metres of movement.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, locationListener, Looper.getMainLooper());
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 5, locationListener, Looper.getMainLooper());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        if (location == null) {
            // A new location is null, no one is better
            return false;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 60000;
        boolean isSignificantlyOlder = timeDelta < -60000;
        boolean isNewer = timeDelta > 0;

        // Check whether the new location fix is more or less accurate
        int accuracyTolerance = 5;
        float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isLessAccurate = accuracyDelta > accuracyTolerance;
        boolean isSignificantlyMoreAccurate = accuracyDelta < -accuracyTolerance;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = Objects.equals(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (location.getAccuracy() < 10) {
            // Any reading under 10 metres accuracy wins outright if its timestamp is within three
            // minutes of the other fix, newer or older.
            if (Math.abs(timeDelta) < 3 * 60000) {
                return true;
            }
        }
        if (!isNewer) {
            // An older reading wins only when it is less than a minute older and more than 5
            // metres more accurate, e.g. 30 s older with accuracy 20 versus 30 gives delta -10 and
            // returns true.
            return !isSignificantlyOlder && isSignificantlyMoreAccurate;
        }
        // For a newer reading from the same provider, accuracy within 5 metres or clearly better
        // is enough; clearly worse accuracy needs the reading to be over a minute newer.
        if (isFromSameProvider && (Math.abs(accuracyDelta) < accuracyTolerance || isSignificantlyMoreAccurate)) {
            return true;
        } else if (isFromSameProvider && isLessAccurate) {
            return isSignificantlyNewer;
        }
        // Remaining newer readings, mostly from a different provider, depend on age: under a
        // minute newer needs any accuracy gain, over a minute needs comparable or clearly better
        // accuracy.
        if (Math.abs(timeDelta) < 60000) {
            return isMoreAccurate;
        } else if (isSignificantlyNewer) {
            // Example: two minutes newer, accuracy 40 versus 38, delta 2 is within tolerance, so
            // this returns true.
            return Math.abs(accuracyDelta) < accuracyTolerance || isSignificantlyMoreAccurate;
        } else {
            return false;
        }
    }

    /**
     * Only removes the listener registration; the permission timer and currentLocation are left as
     * they are.
     */
    private void stopLocationUpdates() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    // endregion

    /**
     * SDK方法：初始化SDK
     *
     * @param context - 上下文
     */
    public void init(Context context) {
        // Keeps the application context so the long-lived singleton does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * SDK方法：初始化结果回调注入
     *
     * @param stitchingCameraCallback - 回调实现的实例对象
     */
    public void setStitchingCameraCallback(StitchingCameraCallback stitchingCameraCallback) {
        mStitchingCameraCallback = stitchingCameraCallback;
        // Must run before the logger can forward messages to the host, so call this before
        // starting the camera.
        logger.init(mStitchingCameraCallback);
        logger.i(TAG, "init Dratelor Camera SDK Version = " + BuildConfig.VERSION_NAME + "_" + BuildConfig.VERSION_CODE
                + " (" + BuildConfig.BUILD_TIME + ")");
    }

    /**
     * SDK方法：开始拍摄（单图/视频）
     *
     * @param activity   - 当前Activity
     * @param configJson - CameraConfig 配置项（Json格式）
     * @param flag       - 参数，认为是业务自定义定义的标志常量
     */
    public void startCameraStitching(Activity activity, @NonNull String configJson, int flag) {
        // Gson parses the string into a new CameraConfig, which the overload then normalizes.
        Gson gson = new Gson();
        CameraConfig cameraConfig = gson.fromJson(configJson, CameraConfig.class);
        startCameraStitching(activity, cameraConfig, flag);
    }

    /**
     * SDK方法：开始拍摄（单图/视频）
     *
     * @param activity     - 当前Activity
     * @param cameraConfig - CameraConfig 配置项
     * @param flag         - 参数，认为是业务自定义定义的标志常量
     */
    public void startCameraStitching(Activity activity, @NonNull CameraConfig cameraConfig, int flag) {

        // Logged before validate because validate rewrites this object in place.
        logger.i(TAG, "cameraConfig before ===> " + new Gson().toJson(cameraConfig));
        String cameraConfigMaintained = validate(cameraConfig);
        logger.i(TAG, "cameraConfig after ===> " + cameraConfigMaintained);
        if (!TextUtils.isEmpty(cameraConfigMaintained)) {
            boolean isDeviceSupport4KResolution = false, isCameraApiV2Supported = false;
            // If the camera query throws CameraAccessException the flag stays false and the launch
            // continues.
            try {
                // 分辨率超过4K
                isDeviceSupport4KResolution = CameraUtils.checkIfDeviceSupport4KResol(activity.getApplicationContext());
            } catch (CameraAccessException ignored) {
            }
            try {
                // 是否支持Camera Api2
                isCameraApiV2Supported = CameraUtils.checkIfCameraApiV2Supported(activity.getApplicationContext());
            } catch (CameraAccessException ignored) {
            }
            // Location
            try {
                // Re-parsing the normalized JSON gives a separate object, so the cache is
                // independent of the caller's instance.
                CameraConfig config = new Gson().fromJson(cameraConfigMaintained, CameraConfig.class);
                cameraConfigCached = config;
                if (config != null && config.isEnableGEOLocator()) {
                    // Each location update from the listener simply replaces currentLocation.
                    setUpLocationCheckIfReadyTimer(activity, location -> {
                        currentLocation = location;
                    });
                } else {
                    // With geolocation off the listener is unregistered; the stored fix remains
                    // but is not embedded, because enableGEOLocator is false.
                    stopLocationUpdates();
                }
            } catch (Exception ex) {
                logger.i(TAG, "failed in enable GEO Locator ...");
            }

            // Camera Activity
            Intent intent = new Intent(activity, StitchingCameraActivity.class);
            // The camera activity reads these extras under the keys "data",
            // "isDeviceSupportVideoStitching", "isDeviceSupport4KResolution" and
            // "isCameraApiV2Supported".
            intent.putExtra("data", cameraConfigMaintained);
            boolean supportVideoStitching = CameraUtils.checkIfDeviceSupportVideoStitching(activity);
            logger.i(TAG, "CameraUtils.checkIfDeviceSupportVideoStitching(activity) = " + supportVideoStitching);
            intent.putExtra("isDeviceSupportVideoStitching", supportVideoStitching);
            intent.putExtra("isDeviceSupport4KResolution", isDeviceSupport4KResolution);
            intent.putExtra("isCameraApiV2Supported", isCameraApiV2Supported);
            // flag is the request code, so the host's onActivityResult sees the same value.
            activity.startActivityForResult(intent, flag);
        } else {
            // sneakyThrow lets a checked Exception escape a method that declares none; the outer
            // throw only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(new Exception("CameraConfig is invalid"));
        }
    }

    /**
     * SDK方法：回传 【单拍 模式】图片的结果
     *
     * @param imagePath           待压缩的 图片文件地址
     * @param imageIndex          拍摄项下的 第几张 图片
     * @param confirmedImagePath  原始拍摄的图片
     * @param manualInputQuantity 手动输入的最新数量内容
     */
    public void onTakeSinglePicture(String imagePath, int imageIndex, String confirmedImagePath, String manualInputQuantity) {

        logger.i(TAG, String.format("in TakeSinglePicture for %s, imageIndex = %d", imagePath, imageIndex));

        if (mStitchingCameraCallback != null) {
            // Quality and format come from the cached config, falling back to 100 and jpeg before
            // any config was cached.
            int compressQuality = cameraConfigCached != null ? cameraConfigCached.getCompressQuality() : 100;
            String compressFormat = cameraConfigCached != null && (cameraConfigCached.isEnableWebp()) ? "webp" : "jpeg";
            // Compression is always requested with mirroring on.
            boolean mirror = true;
            boolean enableGEOLocator = cameraConfigCached != null && cameraConfigCached.isEnableGEOLocator();

            // 图片进行压缩
            String compressedPath = ImageUtils.compress(imagePath, compressQuality, compressFormat, mirror);

            // 图片，添加拍摄的位置信息
            ImageUtils.embedGpsInExif(compressedPath, enableGEOLocator, currentLocation);

            // 删除原始路径的图片
            if (!imagePath.equalsIgnoreCase(compressedPath)) {
                // The source file is deleted only when compression wrote to a different path,
                // compared case-insensitively; if the same path comes back, the file is kept.
                ImageUtils.delete(imagePath);
            }

            // The host receives the compressed path, while confirmedImagePath is passed through
            // unchanged.
            mStitchingCameraCallback.takeSinglePhotoCallback(compressedPath, imageIndex, confirmedImagePath, manualInputQuantity);
        }
    }

    /**
     * SDK方法：回传 取消拼接 的文件
     *
     * @param stitchingDir 取消的文件
     */
    public void onStitchingCancelled(List<String> stitchingDir) {
        logger.i(TAG, "trying to cancel stitching ==> " + stitchingDir.toString());
        if (mStitchingCameraCallback != null) {
            // The list reaches the host as a JSON array string.
            mStitchingCameraCallback.cancelTakePhotoCallback(JSONUtils.getGson().toJson(stitchingDir));
        }
    }

    /**
     * SDK方法：回传 拼接结果
     *
     * @param stitchingPath 含有拼接结果的 图片地址
     * @param stitchingInfo 拍摄的 关键帧 等信息
     */
    public void onStitchingComplete(String stitchingPath, JSONObject stitchingInfo) {
        logger.i(TAG, "stitchingPath => " + stitchingPath + ", stitchingInfo => " + stitchingInfo.toString());
        if (mStitchingCameraCallback != null) {

            int compressQuality = cameraConfigCached != null ? cameraConfigCached.getCompressQuality() : 100;
            String compressFormat = cameraConfigCached != null && (cameraConfigCached.isEnableWebp()) ? "webp" : "jpeg";
            boolean mirror = true;
            boolean enableGEOLocator = cameraConfigCached != null && cameraConfigCached.isEnableGEOLocator();

            // Same compress, tag and delete steps as for a single picture, applied to the stitched
            // image.
            String compressedPath = ImageUtils.compress(stitchingPath, compressQuality, compressFormat, mirror);
            ImageUtils.embedGpsInExif(compressedPath, enableGEOLocator, currentLocation);


            if (!stitchingPath.equalsIgnoreCase(compressedPath)) {
                ImageUtils.delete(stitchingPath);
            }

            mStitchingCameraCallback.endTakePhotoCallback(compressedPath, stitchingInfo);
        }
    }

    /**
     * SDK方法：进行回传内容，清空清理所有文件
     *
     * @param files 删除的文件
     */
    public void onClear(List<String> files) {
        logger.i(TAG, "trying to clear ==> " + files.toString());
        if (mStitchingCameraCallback != null) {
            mStitchingCameraCallback.delPhotoCallback(JSONUtils.getGson().toJson(files));
        }
    }

    /**
     * Wraps one path in a list so the host always receives a JSON array.
     */
    public void onClear(String file) {
        List<String> fileNames = new ArrayList<>();
        fileNames.add(file);
        onClear(fileNames);
    }

    /**
     * SDK方法：回传 SDK 初始化失败的情况
     *
     * @param cause - 初始化失败原因
     */
    public void onInitFailure(String cause) {
        logger.i(TAG, "init failed  ==> " + cause);
        if (mStitchingCameraCallback != null) {
            mStitchingCameraCallback.initFailCallback(cause);
        }
    }

    public void log(String tag, String msg) {
        if (mStitchingCameraCallback != null) {
            mStitchingCameraCallback.logCallback(tag, msg);
        }
        // Always written to logcat, whether or not a callback is set.
        Log.v(tag, msg);
    }

    /*
     *   SDK方法：回传 报告 信息给 业务
     * */
    public void logReport(LogEvent event, String msg) {
        // Sends {"log_event": value, "log_message": msg} as a string; any JSONException while
        // building it is swallowed and nothing is sent.
        logger.i(TAG, "trying to report " + event.getValue() + " ==> " + msg);
        try {
            if (mStitchingCameraCallback != null) {
                JSONObject report = new JSONObject();
                report.put("log_event", event.getValue());
                report.put("log_message", msg);
                mStitchingCameraCallback.logReportCallback(report.toString());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * SDK方法：查找设备可用的 Camera
     *
     * @return camera id 数组
     */
    public String[] findAllAvailableCameras(Activity activity) {
        // The enumerator is built once from the first Activity passed and reused for all later
        // calls.
        if (advancedCameraEnumerator == null) {
            advancedCameraEnumerator = new AdvancedCameraEnumerator(activity);
        }
        // Reduces each available camera entry to its cameraId string.
        return advancedCameraEnumerator.findAvailableCameras().stream().map(it -> it.cameraId).toArray(String[]::new);
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic type erasure makes this cast unchecked at runtime, so the original Throwable is
        // thrown as is, even when it is a checked exception.
        throw (T) thrown;
    }

}
