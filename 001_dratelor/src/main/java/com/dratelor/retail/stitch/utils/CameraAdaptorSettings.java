/*
 * Gives camera tuning values for the running device: exposure time, sensitivity, intrinsic matrix,
 * distortion coefficients and feature flags. Each is looked up in an adaptor settings JSON under a
 * key built from the device brand and model. Per-camera user overrides sit in a separate JSON file
 * in the app cache dir and are checked before the adaptor table. The constructor, reached through
 * getInstance, fills every static field the getters read, so getInstance must run first. Update
 * methods change the in-memory user object and rewrite the whole file. The adaptor table comes
 * from a bundled asset, then a cached cloud copy, then an asynchronous cloud fetch.
 */
package com.dratelor.retail.stitch.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.util.Size;

import com.dratelor.retail.stitch.BuildConfig;
import com.dratelor.retail.stitch.DratelorCamera;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraAdaptorSettings {
    private static final String TAG = CameraAdaptorSettings.class.getName();

    private static final String _ADAPTOR_SETTINGS_DEFAULT_FILE_NAME = "flow_stitch_adaptor_settings_default.json";
    private static final String _ADAPTOR_SETTINGS_CACHE_FILE_NAME = "flow_stitch_adaptor_settings_cache.json";

    private static final String _ADAPTOR_SETTINGS_CLOUD_DEBUG_URL = "https://app-configs.example/app/flow_stitch_settings_android-test.json";
    private static final String _ADAPTOR_SETTINGS_CLOUD_RELEASE_URL = "https://app-configs.example/app/flow_stitch_settings_android.json";

    private static final String _USER_SETTINGS_CACHE_FILE_NAME = "flow_stitch_user_settings.json";

    /**
     * Freshness window for the cached cloud settings: 300000 ms is five minutes.
     */
    private static final long _THRESHOLD_IN_MILLI_SECS = 300000L;

    public static class Holder {
        static CameraAdaptorSettings INSTANCE;

        private Holder() {
        }
    }

    /**
     * Only the first call's activity is used; later calls return the same instance and ignore the
     * argument.
     */
    public static CameraAdaptorSettings getInstance(Activity activity) {
        if (null != Holder.INSTANCE) return Holder.INSTANCE;

        return Holder.INSTANCE = new CameraAdaptorSettings(activity);
    }

    /**
     * Kept so the update methods can build the user cache file path without a context parameter.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity mActivity;

    /**
     * True unless the device key appears in the "video_cache_not_supported" array.
     */
    public static boolean videoCacheSupported() {
        boolean notSupported = (JSONUtils.findIndexOf(JSONUtils.getJSONArray(adaptorSettings, "video_cache_not_supported"), fullDeviceModel) >= 0);
        DratelorCamera.logger.i(TAG, "does " + fullDeviceModel + " device not support video cached ? " + notSupported);
        return !notSupported;
    }

    /**
     * Returns true when the device key is absent from "ultra_zoom_ratio_supported", so a true
     * result means unsupported.
     */
    public static boolean ultraZoomRatioNotSupported() {
        boolean supported = JSONUtils.findIndexOf(JSONUtils.getJSONArray(adaptorSettings, "ultra_zoom_ratio_supported"), fullDeviceModel) >= 0;
        DratelorCamera.logger.i(TAG, "does " + fullDeviceModel + " device support ultra camera recording ? " + supported);
        return !supported;
    }

    /**
     * Lookup order is the user override "exposure_time_in_secs_<id>", then the per-model adaptor
     * value, then 5 ms. Ids starting with "0.", such as "0.5", use the ultra table instead.
     */
    public static double getExposureTime(String cameraId) {
        return JSONUtils.getJSONDouble(
                userCacheSettings,
                "exposure_time_in_secs_" + cameraId,
                cameraId.startsWith("0.")
                        ? getExposureTimeUltraFallback()
                        : getExposureTimeFallback());
    }

    public static double getExposureTimeFallback() {
        return JSONUtils.getJSONDouble(
                JSONUtils.getJSONObject(adaptorSettings, "exposure_time_in_secs"),
                fullDeviceModel,
                exposureTimeFallback);
    }

    public static double getExposureTimeUltraFallback() {
        return JSONUtils.getJSONDouble(
                JSONUtils.getJSONObject(adaptorSettings, "exposure_time_in_secs_ultra"),
                fullDeviceModel,
                exposureTimeFallback);
    }

    /**
     * Same three-level lookup as exposure time, ending at 600. updateExposureSensitivity writes
     * the override key read here.
     */
    public static int getExposureSensitivity(String cameraId) {
        return JSONUtils.getJSONInteger(
                userCacheSettings,
                "sensitivity_camera_" + cameraId,
                cameraId.startsWith("0.")
                        ? getExposureSensitivityUltraFallback()
                        : getExposureSensitivityFallback());
    }

    public static int getExposureSensitivityFallback() {
        return JSONUtils.getJSONInteger(
                JSONUtils.getJSONObject(adaptorSettings, "sensitivity"),
                fullDeviceModel,
                exposureSensitivityFallback);
    }

    public static int getExposureSensitivityUltraFallback() {
        return JSONUtils.getJSONInteger(
                JSONUtils.getJSONObject(adaptorSettings, "sensitivity_ultra"),
                fullDeviceModel,
                exposureSensitivityFallback);
    }

    /**
     * Null when the ultra zoom check reports unsupported. A model with no entry yields an empty
     * array and gets the identity fallback, as does any non-numeric element. The fallback is the
     * shared static array, so callers must not modify it.
     */
    public static float[] getIntrinsic() {
        if (CameraAdaptorSettings.ultraZoomRatioNotSupported()) return null;

        final JSONArray jsonArray = JSONUtils.getJSONArray(
                JSONUtils.getJSONObject(adaptorSettings, "intrinsic"),
                fullDeviceModel);

        if (0 == jsonArray.length()) return intrinsicFallback;

        try {
            // Copies as many values as the array holds; the length is not checked against nine.
            float[] intrinsic = new float[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                intrinsic[i] = (float) jsonArray.getDouble(i);
            }

            return intrinsic;
        } catch (JSONException e) {
            return intrinsicFallback;
        }
    }

    /**
     * Same rules as getIntrinsic, with five zeros as the fallback.
     */
    public static float[] getCoeffs() {
        if (CameraAdaptorSettings.ultraZoomRatioNotSupported()) return null;

        final JSONArray jsonArray = JSONUtils.getJSONArray(
                JSONUtils.getJSONObject(adaptorSettings, "coeffs"),
                fullDeviceModel);

        if (0 == jsonArray.length()) return coeffsFallback;

        try {
            float[] coeffs = new float[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                coeffs[i] = (float) jsonArray.getDouble(i);
            }

            return coeffs;
        } catch (JSONException e) {
            return coeffsFallback;
        }
    }

    /**
     * Synchronized on the class so concurrent updates do not interleave writes to the shared
     * object and file. JSON errors are swallowed, leaving the previous value in place.
     */
    public static synchronized void updateExposureSensitivity(int sensitivity, String cameraId) {
        // Covers the case where the user cache file could not be read at startup.
        if (null == userCacheSettings) {
            userCacheSettings = new JSONObject();
        }

        try {
            final String userCacheSettingsPath = mActivity.getApplicationContext().getCacheDir().getAbsolutePath() + "/" + _USER_SETTINGS_CACHE_FILE_NAME;
            userCacheSettings.put("sensitivity_camera_" + cameraId, sensitivity);
            JSONUtils.save(userCacheSettingsPath, userCacheSettings);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Parses the "WIDTHxHEIGHT" form written by updateVideoCacheRecordSize, e.g. "1920x1080" gives
     * Size(1920, 1080).
     */
    public static Size getVideoCacheRecordSize(String cameraId) {
        String size = JSONUtils.getJSONString(
                userCacheSettings,
                videoCacheRecordSizePrefix + cameraId);

        if (null == size || size.isEmpty() || !size.contains("x")) return null;

        try {
            final String[] parts = size.split("x");
            // "1920x" splits into one part because split drops trailing empty strings, so it
            // returns null here.
            if (2 != parts.length) return null;

            int width = Integer.parseInt(parts[0]);
            int height = Integer.parseInt(parts[1]);

            return new Size(width, height);
        } catch (Exception ignored) {
        }

        return null;
    }

    public static synchronized void updateVideoCacheRecordSize(String cameraId, Size size) {
        if (null == userCacheSettings) {
            userCacheSettings = new JSONObject();
        }

        // A null size leaves the stored value unchanged.
        if (null == size) return;

        try {
            final String userCacheSettingsPath = mActivity.getApplicationContext().getCacheDir().getAbsolutePath() + "/" + _USER_SETTINGS_CACHE_FILE_NAME;
            userCacheSettings.put(videoCacheRecordSizePrefix + cameraId, size.getWidth() + "x" + size.getHeight());
            JSONUtils.save(userCacheSettingsPath, userCacheSettings);

            DratelorCamera.logger.i(TAG, "update video cache record size: cameraId=" + cameraId + ", size=" + size);
        } catch (JSONException ignored) {
        }
    }

    /**
     * The constructor passes the fetch time in milliseconds as the version and the build hash as
     * md5. On the next start both are compared to decide whether the cached cloud settings still
     * apply.
     */
    public static synchronized void updateCloudFingerPrints(long version, String md5) {
        if (null == userCacheSettings) {
            userCacheSettings = new JSONObject();
        }

        try {
            final String userCacheSettingsPath = mActivity.getApplicationContext().getCacheDir().getAbsolutePath() + "/" + _USER_SETTINGS_CACHE_FILE_NAME;
            userCacheSettings.put("cloud_adaptor_version", version);
            userCacheSettings.put("md5", md5);
            JSONUtils.save(userCacheSettingsPath, userCacheSettings);
        } catch (JSONException ignored) {
        }
    }

    private static final double exposureTimeFallback = 5.0e-3;
    private static final int exposureSensitivityFallback = 600;
    private static final float[] intrinsicFallback = new float[]{1.f, 0.f, 0.f, 0.f, 1.f, 0.f, 0.f, 0.f, 1.f};
    private static final float[] coeffsFallback = new float[]{0.f, 0.f, 0.f, 0.f, 0.f};

    private static final String videoCacheRecordSizePrefix = "video_cache_record_size_";

    private static JSONObject adaptorSettings;
    private static JSONObject userCacheSettings;
    private static String fullDeviceModel;

    private CameraAdaptorSettings(Activity activity) {
        mActivity = activity;

        String brand = Build.BRAND;
        String model = Build.MODEL;
        // Device key, brand and model joined by one space, matched exactly against per-model
        // entries and lists.
        fullDeviceModel = brand + " " + model;

        // The bundled default is loaded first so a value exists even when no cached or cloud copy
        // does.
        adaptorSettings = JSONUtils.read(Assets.getFileCached(activity.getApplicationContext(), _ADAPTOR_SETTINGS_DEFAULT_FILE_NAME));
        // Fingerprint of the current build, used to invalidate the cached cloud settings
        final String buildHash = md5Hex(String.join("-", new String[]{
                BuildConfig.VERSION_NAME,
                String.valueOf(BuildConfig.VERSION_CODE),
                BuildConfig.BUILD_TIME,
                "examplecorp"
        }));

        final String userCacheSettingsPath = activity.getApplicationContext().getCacheDir().getAbsolutePath() + "/" + _USER_SETTINGS_CACHE_FILE_NAME;
        userCacheSettings = JSONUtils.read(userCacheSettingsPath);

        final String adaptorSettingsPath = activity.getApplicationContext().getCacheDir().getAbsolutePath() + "/" + _ADAPTOR_SETTINGS_CACHE_FILE_NAME;
        final JSONObject json = JSONUtils.read(adaptorSettingsPath);
        // Only a non-empty cached cloud copy replaces the bundled default.
        if (null != json && 0 != json.length()) {
            adaptorSettings = json;
        }

        final long currentTs = System.currentTimeMillis();
        // With no record the timestamp is 0, so the elapsed time far exceeds the window and a
        // fetch happens.
        final long cachedTs = JSONUtils.getJSONLong(userCacheSettings, "cloud_adaptor_version", 0L);
        final String md5 = JSONUtils.getJSONString(userCacheSettings, "md5");

        final String url = _ADAPTOR_SETTINGS_CLOUD_RELEASE_URL;
        // Last path segment of the URL, used only in log messages.
        final String filename = url.substring(url.lastIndexOf('/') + 1);

        DratelorCamera.logger.i(TAG, "user cache config md5: " + md5 + ", current build md5: " + buildHash);

        // Keep the cached settings while they exist, match this build and are fresh enough
        if (null != json && 0 != json.length() && md5.equalsIgnoreCase(buildHash) && currentTs - cachedTs <= _THRESHOLD_IN_MILLI_SECS) {
            // Example: cached 240000 ms ago passes the 300000 ms check and no fetch is made;
            // 360000 ms ago does not.
            return;
        }

        // The fetch is asynchronous, so the constructor returns at once. Getters serve the default
        // or cached table until the callback swaps adaptorSettings. A failed or empty response
        // only logs and keeps the current table.
        HttpUtils.fetchJsonFromCloud(url)
                .thenAccept(cloudSettings -> {
                    if (null != cloudSettings && 0 != cloudSettings.length()) {
                        DratelorCamera.logger.i(TAG, "[" + BuildConfig.BUILD_ENV.toUpperCase() + "] fetched " + filename + " from cloud successfully version: " + JSONUtils.getJSONLong(cloudSettings, "version", 0L));
                        // The fingerprint is recorded before the swap and save, so a successful
                        // fetch within five minutes on the same build skips the next fetch.
                        updateCloudFingerPrints(currentTs, buildHash);
                        adaptorSettings = cloudSettings;
                        JSONUtils.save(adaptorSettingsPath, cloudSettings);
                    }
                })
                .exceptionally(e -> {
                    DratelorCamera.logger.i(TAG, "[" + BuildConfig.BUILD_ENV.toUpperCase() + "] failed in fetch cloud settings: " + filename);
                    return null;
                });
    }

    private static String md5Hex(String str) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as a positive number, so no minus sign appears.
            BigInteger number = new BigInteger(1, hash);
            StringBuilder hexString = new StringBuilder(number.toString(16));

            // toString(16) drops leading zeros, e.g. a digest whose first byte is 0x0a gives 31
            // digits, so zeros are prefixed up to 32.
            while (hexString.length() < 32) {
                hexString.insert(0, "0");
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the input with all whitespace removed is used as the
            // fingerprint instead.
            return str.replaceAll("\\s+", "").trim();
        }
    }
}
