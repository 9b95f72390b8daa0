/*
 * Drives an Android Camera2 camera for one activity. It opens a chosen camera and runs a repeating
 * preview request that feeds a display Surface, a YUV_420_888 ImageReader and, when video caching
 * applies, a MediaRecorder surface; zoom, torch and exposure are changed on that same request. The
 * constructor caches the camera with ID 0 on its own thread and then completes isReadyFuture,
 * while a full enumeration may run on backgroundExecutor and count down
 * proxyLoadHiddenCameraLatch. openCamera(float) waits for isReadyFuture and maps the zoom ratio to
 * a camera ID through the table getZoomRatioSupported builds; openCamera(CompletableFuture) then
 * picks sizes, prepares the ImageReader and opens the device, onOpened builds the session, and
 * onConfigured starts the preview and completes the pending future. The surface, listener, display
 * and video settings must be set before the open they should affect, and release tears everything
 * down once, guarded by mIsReleased.
 */
package com.dratelor.retail.stitch.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.utils.CameraAdaptorSettings;
import com.dratelor.retail.stitch.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A proxy class to interact with the Camera2 API. This class encapsulates the complexity of
 * camera operations, including opening/closing the camera, managing capture sessions,
 * and setting parameters like zoom and exposure. It also handles background processing
 * using a dedicated thread and manages preview frame acquisition through an {@link ImageReader}.
 */
public class Camera2Proxy {

    /**
     * Logger tag for this class.
     */
    private static final String TAG = Camera2Proxy.class.getName();

    /**
     * Static mapping of device display rotation to Camera2 sensor orientation for standard (0, 90, 180, 270) degree rotations.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        // Only the four Surface rotation constants are keys here; SparseIntArray.get returns 0 for
        // any other key, and onConfigured adds the looked-up value to the sensor orientation.
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Read from SENSOR_ORIENTATION each time openCamera picks a device and 0 until then; it feeds
     * both the JPEG orientation in onConfigured and the recorder's orientation hint.
     */
    public int mSensorOrientation = 0;

    private Activity mActivity;

    /**
     * Camera2 IDs are strings, so this int is turned into one with Integer.toString for framework
     * calls and set back with Integer.parseInt; 0 is the starting camera the constructor
     * enumerates.
     */
    private int mCameraId = 0;

    /**
     * Fetched from the activity on first use by openCamera, setPreviewSurface and
     * getZoomRatioSupported; it is null until one of them has run.
     */
    private CameraManager mCameraManager;

    /**
     * Set by onOpened and cleared by releaseCamera; openCamera compares its ID with mCameraId to
     * decide whether a new open is needed.
     */
    private CameraDevice mCameraDevice;

    /**
     * Starts at 1280x720 and is replaced by getPreviewSize during openCamera and
     * setPreviewSurface; the ImageReader and the SurfaceTexture buffer are both sized from it so
     * their frames match.
     */
    private Size mPreviewSize = new Size(1280, 720);


    /**
     * Assigned only in onConfigured, so it stays null while a session is still being configured;
     * the zoom, torch and brightness setters need it.
     */
    private CameraCaptureSession mCaptureSession;

    /**
     * Rebuilt from TEMPLATE_PREVIEW in each createPreviewSession, so zoom, torch, exposure and
     * brightness changes accumulate on it only until the next session; each setter resubmits it as
     * the repeating request.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;

    /**
     * Read only by getOptimalPreviewSize, which returns null while this is unset.
     */
    private DisplayMetrics mDisplayMetrics;

    /**
     * OPENING is set just before CameraManager.openCamera and makes further open requests wait;
     * onOpened and onConfigured set READY, and errors, disconnects and failed opens set CLOSED,
     * which openCamera treats like READY.
     */
    private CameraState currentState = CameraState.READY;

    /**
     * Pairs of camera ID and zoom ratio built by getZoomRatioSupported; getCameraIdForZoomRatio
     * matches ratios by exact equality and answers "0" while this is empty.
     */
    private List<Pair<String, Float>> mZoomRatioSupported = new ArrayList<>();

    /**
     * Per-camera specifications looked up by cameraId; the constructor's thread sets it to the one
     * starting camera, and a full enumeration replaces it with every camera the enumerator finds.
     */
    private List<CameraSpecification> mAvailableCameras = new ArrayList<>();

    /**
     * Characteristics keyed by camera ID string, so lookups avoid repeated CameraManager queries;
     * a full enumeration swaps in the enumerator's own map.
     */
    private Map<String, CameraCharacteristics> mCameraCharacteristicsCached = new HashMap<>();

    /**
     * Created in onOpened only when video caching and multi-surface support are both on;
     * stopCameraRecording releases it and sets it back to null.
     */
    public MediaRecorder mMediaRecorder;

    /**
     * The open request currently waiting for a session: onConfigured completes it, the state
     * callbacks and a failed repeating request fail it, release cancels it, and
     * openCamera(CompletableFuture) replaces it.
     */
    private CompletableFuture<CameraDevice> cameraOpenedFuture = null;

    /**
     * Recomputed on each real open by isMultipleSurfaceSupported for the chosen preview and record
     * sizes; onOpened creates a recorder only when it is true.
     */
    private Boolean mSupportsMultipleSurfaces = false;

    /**
     * Closed and cleared by stopCameraRecording.
     */
    private ParcelFileDescriptor mParcelFileDescriptor;
    /**
     * Input surface of mMediaRecorder; when present, createPreviewSession adds it as a third
     * output so the recorder is fed by the same repeating request as the preview.
     */
    private Surface mRecorderSurface;

    /**
     * Chosen by getRecordSize during openCamera, then overwritten by setupMediaRecorder with the
     * candidate whose prepare succeeded; a finished non-empty recording stores it per camera in
     * CameraAdaptorSettings.
     */
    private Size mRecordSize = new Size(1280, 720);
    /**
     * Supported recording surface sizes reported by the current HAL.
     */
    private Size[] mRecorderSizes = new Size[0];

    /**
     * Directory for the recording file; while it is null or empty, setupMediaRecorder returns null
     * and the file helpers do nothing.
     */
    private String basePath;

    /**
     * Set from outside through markMediaRecorderStarted; stopCameraRecording needs it true before
     * it stores the record size.
     */
    private boolean mMediaRecorderStarted = false;

    /**
     * Handler for the device, session and ImageReader callbacks; startBackgroundThread recreates
     * it along with the thread.
     */
    private Handler mBackgroundHandler;

    /**
     * Restarted on every real open so the new device's callbacks run on a fresh looper;
     * stopBackgroundThread nulls it together with the handler.
     */
    private HandlerThread mBackgroundThread;

    /**
     * A CountDownLatch used to synchronize the initialization of the Camera2Proxy.
     * It ensures that asynchronous camera enumeration and caching is complete before proceeding.
     * It is counted down once the initial enumeration has finished, whether it succeeded or not.
     */
    private final CountDownLatch proxyInitializedLatch = new CountDownLatch(1);


    /**
     * A CountDownLatch used to synchronize the initialization of the camera devices hidden (non standard lens)
     */
    private final CountDownLatch proxyLoadHiddenCameraLatch = new CountDownLatch(1);

    /**
     * Wraps the SurfaceTexture given to setPreviewSurface; createPreviewSession reads it when it
     * builds a session, so a surface set later is used only by the next session.
     */
    private Surface mPreviewSurface;

    /**
     * YUV_420_888 reader holding at most three images; openCamera recreates it when the preview
     * size changes, and release closes it.
     */
    private ImageReader mPreviewImageReader;

    /**
     * The listener openCamera binds to the preview ImageReader on mBackgroundHandler.
     */
    private ImageReader.OnImageAvailableListener mOnPreviewImageAvailableListener;

    /**
     * Width and height parts of the aspect ratio getBestResolution accepts; 16:9 by default and
     * changed through setRatio.
     */
    private int ratioWidth = 16;

    private int ratioHeight = 9;

    /**
     * Flag indicating if the device supports a wide-angle camera.
     */
    private boolean wideAngleSupported = false;

    /**
     * Stores the ID of the camera with the widest field of view.
     */
    private String mWidestAngleCameraId = "";

    /**
     * Flag indicating if video caching is supported and enabled.
     */
    private boolean videoCachedSupported = false;

    /**
     * Flag indicating if auto-exposure is locked or running in the continuous mode.
     */
    private boolean autoExposureLocked = false;

    /**
     * Completed by the constructor's thread once the starting camera is cached, or failed with its
     * exception; release cancels it while pending, and openCamera(float) and setWideAngleSupported
     * defer their work until it is done.
     */
    private final CompletableFuture<Void> isReadyFuture = new CompletableFuture<>();

    /**
     * A flag to indicate whether the camera has been released.
     */
    private volatile boolean mIsReleased = false;

    /**
     * A dedicated single-thread executor for background tasks.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();


    /**
     * Counts the reopens that createPreviewSession started after a CameraAccessException and that
     * then completed; nothing here resets it.
     */
    private int reopenCount = 0;


    /**
     * Flag to indicate whether to load all cameras.
     */
    private boolean shouldLoadAllHiddenCameras = false;

    /**
     * Callback for Camera2 API state changes.
     */
    private final CameraDevice.StateCallback mCameraStateCallback = new CameraDevice.StateCallback() {
        // Runs on mBackgroundHandler. The recorder is prepared before the session is built so that
        // its surface is among the session's outputs; when setupMediaRecorder returns null, the
        // session holds only the preview and frame surfaces.
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            DratelorCamera.logger.i(TAG, "Camera " + camera.getId() + " opened ...");
            mCameraDevice = camera;

            // Initialize MediaRecorder here if supported, as it's part of the session creation.
            if (videoCachedSupported && mSupportsMultipleSurfaces) {
                mMediaRecorder = setupMediaRecorder();
                mRecorderSurface = (mMediaRecorder != null) ? mMediaRecorder.getSurface() : null;
            }
            currentState = CameraState.READY;
            mIsReleased = false; // Mark as not released upon successful opening.
            // createPreviewSession needs mPreviewImageReader, which openCamera creates before it
            // asks the framework to open the device.
            createPreviewSession(false);
            DratelorCamera.logger.i(TAG, "open camera with videoCachedSupported = " + videoCachedSupported);
            // cameraOpenedFuture completes in onConfigured, once the session exists.
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            DratelorCamera.logger.i(TAG, "onDisconnected");
            currentState = CameraState.CLOSED;
            release("Camera2Proxy.StateCallback.onDisconnected");
            // release cancels and clears a pending open itself unless the proxy was already
            // released, in which case it returns early; this branch then fails the future instead.
            if (cameraOpenedFuture != null && !cameraOpenedFuture.isDone()) {
                cameraOpenedFuture.completeExceptionally(new RuntimeException("Camera disconnected"));
                cameraOpenedFuture = null;
            }
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            DratelorCamera.logger.i(TAG, "Camera Open failed, error: " + error);
            currentState = CameraState.CLOSED;
            release("Camera2Proxy.StateCallback.onError");
            if (cameraOpenedFuture != null && !cameraOpenedFuture.isDone()) {
                // error is the integer code the framework passes to onError.
                String errorMsg = String.format("Camera error: %s", error);
                cameraOpenedFuture.completeExceptionally(new RuntimeException(errorMsg));
                cameraOpenedFuture = null;
            }
        }
    };

    /**
     * Callbacks for different states of a {@link CameraCaptureSession}.
     */
    private final CameraCaptureSession.StateCallback mSessionStateCallback = new CameraCaptureSession.StateCallback() {

        final boolean captureSessionClosed = false;

        @SuppressLint("DefaultLocale")
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // release may run while the session is still configuring; releaseCamera could not have
            // seen this session, so it is closed here instead of stored.
            if (mIsReleased || mCameraDevice == null) {
                DratelorCamera.logger.w(TAG, "Camera was released before session configuration completed, closing session.");
                try {
                    session.close();
                } catch (Exception e) {
                    DratelorCamera.logger.w(TAG, "Error closing session after release: " + e.getMessage());
                }
                return;
            }

            DratelorCamera.logger.i(TAG, "CameraCaptureSession of Camera " + mCameraDevice.getId() + " created successfully ...");
            currentState = CameraState.READY;
            mCaptureSession = session;

            if (autoExposureLocked) {
                Optional<CameraSpecification> cameraOption = mAvailableCameras.stream().filter(v -> v.cameraId.equals(mCameraDevice.getId())).findFirst();
                if (cameraOption.isPresent()) {
                    // Sends one frame with AE on before locking the exposure, then applies the fixed exposure settings.
                    CameraSpecification camera = cameraOption.get();
                    DratelorCamera.logger.i(TAG, "autoExposureLocked is enabled, camera #" + mCameraDevice.getId() + " autoExposureLockSupported = " + camera.autoExposureLockSupported);
                    if (camera.autoExposureLockSupported) {
                        try {
                            // capture sends a single request, not a repeating one; if it fails,
                            // the builder is still switched to AE OFF with the AE lock raised.
                            setCaptureControlAEMode(mPreviewRequestBuilder, CaptureRequest.CONTROL_AE_MODE_ON);
                            mCaptureSession.capture(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
                            DratelorCamera.logger.i(TAG, "Sent AE_ON reset frame to force HAL AE pipeline initialization");
                        } catch (CameraAccessException e) {
                            DratelorCamera.logger.w(TAG, "Failed to send AE reset frame: " + e.getMessage());
                        }
                        setCaptureControlAEMode(mPreviewRequestBuilder, CaptureRequest.CONTROL_AE_MODE_OFF);
                    }
                    // The exposure values for zoom "1.0" are applied whenever the camera's
                    // specification is found, even when AE lock is unsupported. getExposureTime is
                    // in seconds and is scaled by 1e9 to the nanoseconds SENSOR_EXPOSURE_TIME
                    // takes: 0.01 s becomes 10,000,000 ns.
                    double exposureTime = CameraAdaptorSettings.getExposureTime("1.0");
                    int exposureSensitivity = CameraAdaptorSettings.getExposureSensitivity("1.0");
                    DratelorCamera.logger.i(TAG, String.format("init camera zoomRatio: %s, sensitivity (%d) and exposureTime (%d)", "1.0", exposureSensitivity, (long) (exposureTime * 1000.0 * 1000.0 * 1000.0)));
                    mPreviewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long) (exposureTime * 1E3 * 1000 * 1000));
                    mPreviewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, exposureSensitivity);
                }
            }

            // Continuous-picture autofocus and JPEG quality 80 stay on every request built from
            // this builder from here on.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            mPreviewRequestBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 80);

            int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
            // Worked example with a sensor orientation of 90: ROTATION_0 maps to 90 and gives (90
            // + 90 + 270) % 360 = 90, while ROTATION_90 maps to 0 and gives (0 + 90 + 270) % 360 =
            // 0.
            int orientation = (ORIENTATIONS.get(rotation) + mSensorOrientation + 270) % 360;

            DratelorCamera.logger.i(TAG, "ORIENTATIONS.get(rotation) ==> " + ORIENTATIONS.get(rotation) + "\t orientation ==> " + orientation + "\t rotation ==> " + rotation + "\t mSensorOrientation ==> " + mSensorOrientation);

            mPreviewRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, orientation);
            final CaptureRequest request = mPreviewRequestBuilder.build();
            try {
                // The repeating request has no capture callback; when it cannot start, the pending
                // open is failed and cleared and the method returns before the completion below.
                mCaptureSession.setRepeatingRequest(request, null, mBackgroundHandler);
            } catch (CameraAccessException e) {
                DratelorCamera.logger.e(TAG, "Failed to set repeating request: " + e.getMessage());
                if (cameraOpenedFuture != null && !cameraOpenedFuture.isDone()) {
                    cameraOpenedFuture.completeExceptionally(new RuntimeException("Failed to start preview: " + e.getMessage()));
                    cameraOpenedFuture = null;
                }
                return;
            } catch (IllegalStateException e) {
                DratelorCamera.logger.e(TAG, "Capture session is in invalid state: " + e.getMessage());
                if (cameraOpenedFuture != null && !cameraOpenedFuture.isDone()) {
                    cameraOpenedFuture.completeExceptionally(new RuntimeException("Capture session invalid: " + e.getMessage()));
                    cameraOpenedFuture = null;
                }
                return;
            }

            // release can run on another thread between storing the session and this point; it
            // then cancels the pending open, so the future is not completed with a closed device.
            if (mIsReleased || mCameraDevice == null) {
                DratelorCamera.logger.w(TAG, "Camera was released during session configuration, aborting.");
                return;
            }
            DratelorCamera.logger.i(TAG, "#2 trying to inform cameraOpenedFuture ...");
            // The open completes here, so its callers find the session in place.
            if (cameraOpenedFuture != null && !cameraOpenedFuture.isDone()) {
                cameraOpenedFuture.complete(mCameraDevice);
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            // The failed future stays stored in cameraOpenedFuture, and currentState and
            // mCaptureSession are not changed here.
            DratelorCamera.logger.e(TAG, "ConfigureFailed. session: mCaptureSession");
            if (cameraOpenedFuture != null && !cameraOpenedFuture.isDone()) {
                cameraOpenedFuture.completeExceptionally(new RuntimeException("Capture session configuration failed"));
            }
        }

        @Override
        public void onClosed(@NonNull CameraCaptureSession session) {
            DratelorCamera.logger.i(TAG, "CameraCaptureSession onClosed");
        }
    };

    /**
     * Constructs a new Camera2Proxy instance.
     * This constructor asynchronously enumerates and caches available camera characteristics in the background.
     *
     * @param activity                        The current {@link Activity}.
     * @param onPreviewImageAvailableListener Listener for new preview frames from the {@link ImageReader}. Must not be null.
     * @throws IllegalArgumentException if the listener is null.
     */
    public Camera2Proxy(Activity activity, ImageReader.OnImageAvailableListener onPreviewImageAvailableListener) {

        this.mActivity = activity;
        // A null listener is rejected before any background work starts.
        if (onPreviewImageAvailableListener != null) {
            mOnPreviewImageAvailableListener = onPreviewImageAvailableListener;
        } else {
            throw new IllegalArgumentException("OnImageAvailableListener cannot be null.");
        }

        // wideAngleSupported still holds its initial false here, so only the ultra-zoom setting
        // decides. setWideAngleSupported can raise the flag later and then starts the full
        // enumeration.
        this.shouldLoadAllHiddenCameras = !CameraAdaptorSettings.ultraZoomRatioNotSupported() || wideAngleSupported;
        // One enumerator serves both the starting-camera thread and the full enumeration, and the
        // two can run at the same time.
        final AdvancedCameraEnumerator enumerator = new AdvancedCameraEnumerator(activity);
        Thread initThread = new Thread(() -> {
            try {
                if (mIsReleased) return;

                // Enumerates the current camera first and caches its characteristics.
                String cameraId = String.valueOf(this.mCameraId);
                // mCameraId still holds 0 here, because setWideAngleSupported changes it only
                // after isReadyFuture completes; a null specification leaves mAvailableCameras as
                // it was.
                CameraSpecification specification = enumerator.getCameraSpec(cameraId);
                if (specification != null) {
                    this.mAvailableCameras = List.of(specification);
                }
                if (enumerator.getCharacteristicsCached().isEmpty()) {
                    this.mCameraCharacteristicsCached.put(cameraId, enumerator.getCharacteristicsCached(cameraId));
                }
                DratelorCamera.logger.i(TAG, "Camera " + cameraId + " enumeration and caching completed.");
                if (!mIsReleased) {
                    // After release, the future is left in the cancelled state that release gave
                    // it.
                    isReadyFuture.complete(null);
                }
            } catch (Exception e) {
                if (!mIsReleased) {
                    isReadyFuture.completeExceptionally(e);
                }
            } finally {
                // Counted down in finally, so getCameraOpened, setBrightness and the other waiters
                // resume even when enumeration failed or the proxy was released.
                proxyInitializedLatch.countDown();
            }
        });

        // The enumeration runs on its own thread so the constructor returns at once.
        initThread.start();

        //init hidden camera if needed
        if (shouldLoadAllHiddenCameras) {
            loadUpAllCamerasInBackground(enumerator);
        }
    }

    /**
     * Runs on the single-thread backgroundExecutor, so it queues behind any getZoomRatioSupported
     * task submitted earlier. A failure is swallowed and leaves mAvailableCameras and the cache as
     * they were, but the latch is still counted down; a second call counts down a latch already at
     * zero, which has no effect.
     */
    private void loadUpAllCamerasInBackground(AdvancedCameraEnumerator enumerator) {
        backgroundExecutor.execute(() -> {
            try {
                if(mIsReleased) {
                    return;
                }
                // 載入所有的攝影機
                mAvailableCameras = enumerator.findAvailableCameras();
                // The map is replaced rather than merged, so entries cached here earlier survive
                // only if the enumerator also holds them.
                mCameraCharacteristicsCached = enumerator.getCharacteristicsCached();
                DratelorCamera.logger.i(TAG, "Camera enumeration and caching all completed.");

            } catch (Exception e) {
            } finally {
                proxyLoadHiddenCameraLatch.countDown();
            }
        });
    }

    /**
     * A size saved by an earlier successful recording wins while the current list still contains
     * it; otherwise the recorder sizes go through the same rule getPreviewSize applies to preview
     * sizes.
     */
    private Size getRecordSize(String cameraId, Size[] recorderSizes) {
        Size cachedRecordSize = CameraAdaptorSettings.getVideoCacheRecordSize(cameraId);
        if (cachedRecordSize != null && containsSize(recorderSizes, cachedRecordSize)) {
            DratelorCamera.logger.i(TAG, "RecordSize from local cache: " + cachedRecordSize + ", cameraId=" + cameraId);
            return cachedRecordSize;
        }
        if (cachedRecordSize != null) {
            DratelorCamera.logger.i(TAG, "RecordSize local cache ignored because unsupported: " + cachedRecordSize + ", cameraId=" + cameraId);
        }
        Size defaultRecordSize = getPreviewSize(recorderSizes);
        DratelorCamera.logger.i(TAG, "RecordSize default selected: " + defaultRecordSize + ", cameraId=" + cameraId);
        return defaultRecordSize;
    }

    /**
     * Compares width and height directly; a null array or null target gives false, and null
     * entries are skipped.
     */
    private boolean containsSize(Size[] sizes, Size targetSize) {
        if (sizes == null || targetSize == null) {
            return false;
        }
        for (Size size : sizes) {
            if (size != null && size.getWidth() == targetSize.getWidth() && size.getHeight() == targetSize.getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order of preference: the cached size, exact 1920x1080, the best size within 1920x1080, exact
     * 1280x720, the best within 1280x720, then 720x480, keeping only supported sizes and no
     * duplicates. Example: supported {1920x1080, 1280x720, 640x480} with cached 1280x720 gives
     * [1280x720, 1920x1080].
     */
    private List<Size> getRecordSizeCandidates(Size cachedRecordSize) {
        List<Size> candidates = new ArrayList<>();
        appendRecordSizeCandidate(candidates, cachedRecordSize);
        appendRecordSizeCandidate(candidates, new Size(1920, 1080));
        appendBestRecordSizeCandidate(candidates, 1920, 1080);
        appendRecordSizeCandidate(candidates, new Size(1280, 720));
        appendBestRecordSizeCandidate(candidates, 1280, 720);
        appendRecordSizeCandidate(candidates, new Size(720, 480));
        return candidates;
    }

    /**
     * Support is checked against mRecorderSizes, so openCamera must already have set that array
     * for the current camera.
     */
    private void appendRecordSizeCandidate(List<Size> candidates, Size candidate) {
        if (candidate == null || !containsSize(mRecorderSizes, candidate)) {
            return;
        }
        for (Size existing : candidates) {
            if (existing.getWidth() == candidate.getWidth() && existing.getHeight() == candidate.getHeight()) {
                return;
            }
        }
        candidates.add(candidate);
    }

    /**
     * Adds nothing when no recorder sizes are known; otherwise at most one size is appended,
     * subject to the same support and duplicate checks.
     */
    private void appendBestRecordSizeCandidate(List<Size> candidates, int maxWidth, int maxHeight) {
        if (mRecorderSizes == null || mRecorderSizes.length == 0) {
            return;
        }
        Size bestCandidate = null;
        double bestScore = Double.MAX_VALUE;
        double targetRatio = 16.0 / 9.0;
        for (Size size : mRecorderSizes) {
            if (size == null || size.getWidth() > maxWidth || size.getHeight() > maxHeight) {
                continue;
            }
            double ratioDiff = Math.abs((double) size.getWidth() / (double) size.getHeight() - targetRatio);
            // The ratio term is scaled by 1e7 so any aspect mismatch outweighs area, and the
            // second term is the pixels missing from the cap. Within 1920x1080, 1920x1080 scores
            // 0, 1280x720 scores 1,152,000 and 1440x1080 about 4.96 million, so a 16:9 size wins
            // even when smaller; ties keep the earlier size.
            double score = ratioDiff * 1e7 + (maxWidth * maxHeight - size.getWidth() * size.getHeight());
            if (score < bestScore) {
                bestScore = score;
                bestCandidate = size;
            }
        }
        appendRecordSizeCandidate(candidates, bestCandidate);
    }


    /**
     * Sets the auto exposure mode; AE is locked when the mode is OFF and unlocked when it is ON.
     */
    private void setCaptureControlAEMode(final CaptureRequest.Builder builder, int mode) {
        // Any mode other than ON or OFF leaves the builder unchanged; a failure while setting the
        // lock key is logged and the mode is still set.
        if (mode != CaptureRequest.CONTROL_AE_MODE_ON
                && mode != CaptureRequest.CONTROL_AE_MODE_OFF)
            return;
        try {
            if (mode == CaptureRequest.CONTROL_AE_MODE_OFF) {
                builder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.TRUE);
            } else {
                builder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.FALSE);
            }
        } catch (Exception e) {
            DratelorCamera.logger.e(TAG, "in setCaptureControlAEMode exception caught ==> " + e.getMessage());
        }
        builder.set(CaptureRequest.CONTROL_AE_MODE, mode);
    }

    /**
     * Selects a preview size from a list of supported sizes.
     * It picks the first size no larger than 1920x1080 whose aspect ratio is close to the screen's.
     *
     * @param sizes      List of supported preview sizes.
     * @param isVertical Whether the orientation is vertical.
     * @return The selected preview size, or null if no display metrics are set.
     */
    private Size getOptimalPreviewSize(Size[] sizes, boolean isVertical) {
        // Example: a 1080x2340 portrait screen has a ratio of about 0.46, and no landscape size
        // lies within 0.1 of it, so the fallback sizes[0] is taken; the array must then be
        // non-empty.
        if (mDisplayMetrics == null) return null;
        float screenRatio = (float) mDisplayMetrics.widthPixels / mDisplayMetrics.heightPixels;

        Size bestSize = null;

        for (Size size : sizes) {
            float sizeRatio = (float) size.getWidth() / size.getHeight();

            // Accept the first size matching the screen ratio within 1920x1080.
            if (Math.abs(sizeRatio - screenRatio) < 0.1 && size.getWidth() <= 1920 && size.getHeight() <= 1080) {
                bestSize = size;
                break;
            }
        }

        // Fallback to the first size if none matches
        if (bestSize == null) {
            bestSize = sizes[0];
        }

        return bestSize;
    }

    /**
     * Returns null when no size has exactly the ratioWidth:ratioHeight shape on the requested side
     * of 2160, which lets getPreviewSize move on to its next fallback.
     */
    private Size getBestResolution(Size[] sizes, boolean isVertical) {
        Size bestSize = null;
        int targetHeight = 2160; // 4K height

        int minDiff = Integer.MAX_VALUE;

        for (Size size : sizes) {
            int height = size.getHeight();
            // Uses integer division, with ratioWidth:ratioHeight defaulting to 16:9. 1920x1080
            // gives 1920 / 16 * 9 = 1080 and passes. 1440x1080 gives 810 and 1366x768 gives 765, so
            // both are skipped.
            if (size.getWidth() / ratioWidth * ratioHeight != height) {
                continue; // Skip sizes not matching ratioWidth:ratioHeight
            }

            // With isVertical true, heights of at least 2160 are kept and the one closest to 2160,
            // the smallest such, wins; with false, heights below 2160 are kept and the tallest
            // wins. Example with false and {1920x1080, 1280x720}: the diffs are 1080 and 1440, so
            // 1920x1080 is chosen. Ties keep the earlier size.
            if ((isVertical && height >= targetHeight) || (!isVertical && height < targetHeight)) {
                int diff = Math.abs(height - targetHeight);
                if (diff < minDiff) {
                    minDiff = diff;
                    bestSize = size;
                }
            }
        }
        return bestSize;
    }

    /**
     * Synchronized on the same monitor as release. Each step has its own try, so a failure while
     * stopping or aborting captures still lets the session and then the device close; the fields
     * are nulled, so a second call does nothing.
     */
    private synchronized void releaseCamera() {
        try {
            if (mCaptureSession != null) {
                try {
                    mCaptureSession.stopRepeating();
                } catch (CameraAccessException e) {
                    DratelorCamera.logger.w(TAG, "Error stopping repeating requests: " + e.getMessage());
                } catch (IllegalStateException e) {
                    DratelorCamera.logger.w(TAG, "Capture session already stopped: " + e.getMessage());
                }

                try {
                    mCaptureSession.abortCaptures();
                } catch (CameraAccessException e) {
                    DratelorCamera.logger.w(TAG, "Error aborting captures: " + e.getMessage());
                } catch (IllegalStateException e) {
                    DratelorCamera.logger.w(TAG, "Capture session already closed: " + e.getMessage());
                }

                try {
                    mCaptureSession.close();
                } catch (Exception e) {
                    DratelorCamera.logger.w(TAG, "Error closing capture session: " + e.getMessage());
                }
                mCaptureSession = null;
            }

            if (mCameraDevice != null) {
                try {
                    mCameraDevice.close();
                } catch (Exception e) {
                    DratelorCamera.logger.w(TAG, "Error closing camera device: " + e.getMessage());
                }
                mCameraDevice = null;
            }
            DratelorCamera.logger.i(TAG, "#####releaseCamera- - - -  #################");
        } catch (Exception e) {
            DratelorCamera.logger.e(TAG, "Exception while releasing camera: " + e.getMessage());
        }
    }

    /**
     * Creates only what is missing; after stopBackgroundThread both are null, so a fresh thread
     * and handler are made.
     */
    private void startBackgroundThread() {
        if (mBackgroundThread == null) {
            DratelorCamera.logger.i(TAG, "startBackgroundThread");
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
        }
        if (mBackgroundHandler == null) {
            DratelorCamera.logger.i(TAG, "startBackgroundHandler");
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
    }

    private void stopBackgroundThread() {
        DratelorCamera.logger.i(TAG, "stopBackgroundThread");
        if (mBackgroundThread == null) {
            return;
        }
        // quitSafely lets messages that are already due run and then ends the loop, but it does
        // not wait for the thread to finish.
        mBackgroundThread.quitSafely();
        mBackgroundThread = null;
        mBackgroundHandler = null;
    }

    /**
     * Reads the characteristics straight from mCameraManager, so an open must have set it. From
     * API 30 the ratio is clamped to CONTROL_ZOOM_RATIO_RANGE: with [0.6, 10], 0.5 becomes 0.6 and
     * 15 becomes 10. Older releases use a crop region without clamping. Every failure is only
     * logged.
     */
    private void updateCaptureSessionWithZoomRatio(float desiredRatio) {
        try {
            CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(Integer.toString(mCameraId));
            Rect sensorRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Range<Float> zoomRatioRange = Objects.requireNonNull(cameraCharacteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE));
                Float min = zoomRatioRange.getLower();
                Float max = zoomRatioRange.getUpper();
                float ratio = Math.min(Math.max(min, desiredRatio), max);
                DratelorCamera.logger.i(TAG, "zoomRatio:" + desiredRatio + ", Zoom Range allowed [" + min + " , " + max + "]\t ratio: " + ratio);
                setZoomRatioUsingZoomControl(ratio);
            }
            else {
                assert sensorRect != null;
                setZoomUsingCropRegion(sensorRect, desiredRatio);
            }
        } catch (Exception e) {
            DratelorCamera.logger.i(TAG, "exception caught! ==> " + e.getMessage());
        }
    }

    private String getCameraIdForZoomRatio(float zoomRatio) {
        String defaultCameraId = "0";
        if (mZoomRatioSupported.isEmpty()) {
            return defaultCameraId;
        }
        // Float.equals matches exact values only, and the first matching pair wins. Example: with
        // [("2", 0.6), ("0", 1.0), ("0", 2.0)], 0.6 gives "2", while 1.5 falls back to "0".
        return mZoomRatioSupported.stream()
                .filter(pair -> pair.second.equals(zoomRatio))
                .findFirst()
                .map(pair -> pair.first)
                .orElse(defaultCameraId);
    }

    /**
     * Iterates through all available cameras to find the one with the widest field of view.
     * It uses the first available focal length as an indicator of the widest lens.
     * The result is cached for future use.
     *
     * @return The ID of the widest-angle camera.
     */
    @SuppressLint("DefaultLocale")
    private String findWidestAngleCamera() throws CameraAccessException {
        // Return cached result if available
        if (!mWidestAngleCameraId.isEmpty()) {
            // A cached ID skips the scan; the scan itself may block in getAvailableCameras until
            // the full enumeration finishes.
            return mWidestAngleCameraId;
        }

        String widestAngleCameraId = null;
        float minFocalLength = Float.MAX_VALUE;
        String[] availableCameras = getAvailableCameras();
        for (String cameraId : availableCameras) {
            CameraCharacteristics characteristics = mCameraCharacteristicsCached.containsKey(cameraId)
                    ? mCameraCharacteristicsCached.get(cameraId) : mCameraManager.getCameraCharacteristics(cameraId);
            mCameraCharacteristicsCached.put(cameraId, characteristics);

            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // Only back and external cameras compete; because the comparison is strict, equal
            // focal lengths keep the earlier ID.
            if (lensFacing != null && (lensFacing == CameraCharacteristics.LENS_FACING_BACK || lensFacing == CameraCharacteristics.LENS_FACING_EXTERNAL)) {
                float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                if (focalLengths != null && focalLengths.length > 0) {
                    float currentMin = focalLengths[0];
                    DratelorCamera.logger.i(TAG, String.format("Camera Id: %s, Focal Length: %f, Facing: %d", cameraId, currentMin, lensFacing));

                    if (currentMin < minFocalLength) {
                        minFocalLength = currentMin;
                        widestAngleCameraId = cameraId;
                    }
                }
            }
        }

        // Stays null when no back or external camera reports focal lengths.
        mWidestAngleCameraId = widestAngleCameraId;
        return widestAngleCameraId;
    }

    /**
     * Sets the ratio on the shared builder and resubmits it with no callback or handler; only
     * CameraAccessException is caught here, and updateCaptureSessionWithZoomRatio catches the
     * rest.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    private void setZoomRatioUsingZoomControl(float zoomRatio) {
        try {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio);
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            DratelorCamera.logger.i(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    private void setZoomUsingCropRegion(Rect sensorRect, float zoomRatio) {
        try {
            // The crop is centred on the active array's own width and height. Example: a 4000x3000
            // array at ratio 2 gives a 2000x1500 crop, Rect(1000, 750, 3000, 2250).
            int centerX = sensorRect.width() / 2;
            int centerY = sensorRect.height() / 2;
            int cropWidth = (int) (sensorRect.width() / zoomRatio);
            int cropHeight = (int) (sensorRect.height() / zoomRatio);
            Rect zoomRect = new Rect(
                    centerX - cropWidth / 2,
                    centerY - cropHeight / 2,
                    centerX + cropWidth / 2,
                    centerY + cropHeight / 2);

            mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            DratelorCamera.logger.i(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Checks if the specified camera supports both the preview size and the recording size
     * as output sizes.
     *
     * @param cameraManager  Camera manager instance.
     * @param cameraId       The ID of the camera to check.
     * @param previewSize The size of the preview surface.
     * @param recordingSize  The size of the recording surface.
     * @return True if multiple surfaces are supported.
     */
    private static boolean isMultipleSurfaceSupported(CameraManager cameraManager, String cameraId, Size previewSize, Size recordingSize) {
        // Preview support is checked against the SurfaceTexture output list and recording support
        // against the MediaRecorder list, where Size.equals compares width and height.
        // BURST_CAPTURE is only logged and does not change the result.
        try {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                DratelorCamera.logger.e(TAG, "StreamConfigurationMap is null");
                return false;
            }

            // Check if the resolution config is valid
            Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
            Size[] recordingSizes = map.getOutputSizes(MediaRecorder.class);

            boolean isPreviewSupported = Arrays.asList(previewSizes).contains(previewSize);
            boolean isRecordingSupported = Arrays.asList(recordingSizes).contains(recordingSize);

            if (!isPreviewSupported || !isRecordingSupported) {
                DratelorCamera.logger.e(TAG, "Preview size " + previewSize + " or recording size " + recordingSize + " not supported");
                return false;
            }

            // Logs whether the camera supports the BURST_CAPTURE capability
            int[] capabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            if (capabilities != null) {
                boolean supportsBurst = Arrays.stream(capabilities).anyMatch(c -> c == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE);
                DratelorCamera.logger.i(TAG, "Supports BURST_CAPTURE: " + supportsBurst);
            }

            return true;
        } catch (CameraAccessException e) {
            DratelorCamera.logger.e(TAG, "Error checking multiple surface support: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the list of available camera IDs. When all hidden cameras are loaded,
     * monochrome cameras are excluded.
     *
     * @return An array of camera ID strings.
     */
    private String[] getAvailableCameras() {
        // When the full enumeration applies, this blocks until it finishes and drops monochrome
        // cameras, and an interruption is logged and gives an empty array. Otherwise the
        // framework's ID list is returned, or an empty array on failure.
        if (this.shouldLoadAllHiddenCameras) {
            try {
                DratelorCamera.logger.i(TAG, "in proxyLoadHiddenCameraLatch.await() ...");
                // 等待 proxyLoadHiddenCameraLatch 先完全執行完
                proxyLoadHiddenCameraLatch.await();
                return mAvailableCameras.stream()
                        .filter(s -> s.monochrome == 0)
                        .map(s -> s.cameraId)
                        .toArray(String[]::new);
            } catch (Exception e) {
                DratelorCamera.logger.e(TAG, e.getMessage());
            }
        } else {
            try {
                return mCameraManager.getCameraIdList();
            } catch (Exception e) {
                return new String[]{};
            }
        }
        return new String[]{};
    }

    /**
     * Opens the camera with a specified zoom ratio and base path for file storage.
     */
    @SuppressLint("MissingPermission")
    public CompletableFuture<CameraDevice> openCamera(float zoomRatio, String basePath) {
        // A null or empty basePath keeps the one set earlier.
        if (basePath != null && !basePath.isEmpty()) {
            this.basePath = basePath;
        }
        return openCamera(zoomRatio);
    }

    /**
     * Opens the camera with a specified zoom ratio.
     */
    @SuppressLint("MissingPermission")
    public CompletableFuture<CameraDevice> openCamera(float zoomRatio) {
        final CompletableFuture<CameraDevice> future = new CompletableFuture<>();

        // thenRun runs on the thread that completes isReadyFuture, or at once on the caller's
        // thread if it is already complete. A failed or cancelled isReadyFuture, as after release,
        // reaches the returned future through exceptionally.
        isReadyFuture.thenRun(() -> {
                    DratelorCamera.logger.i(TAG, "in isReadyFuture.thenRun() ==> gonna open camera with zoom ratio " + zoomRatio + " ...");
                    String targetId = getCameraIdForZoomRatio(zoomRatio);
                    if (targetId == null) {
                        future.completeExceptionally(new IllegalStateException("Could not determine a valid camera ID for the given zoom ratio."));
                        return;
                    }
                    // Integer.parseInt throws for a non-numeric ID, and an exception thrown inside
                    // thenRun also reaches the returned future through exceptionally.
                    this.mCameraId = Integer.parseInt(targetId);
                    openCamera(future);
                })
                .exceptionally(e -> {
                    future.completeExceptionally(e);
                    return null;
                });

        return future;
    }

    /**
     * Opens the camera and internal logic to handle the {@link CompletableFuture}.
     */
    @SuppressLint("MissingPermission")
    public void openCamera(CompletableFuture<CameraDevice> future) {
        // A newer request replaces any pending one here. The state callbacks complete only the
        // future stored at that moment, and a replaced request completes along with it.
        final CompletableFuture<CameraDevice> replaced = this.cameraOpenedFuture;
        this.cameraOpenedFuture = future;
        if (replaced != null && replaced != future) {
            future.whenComplete((device, ex) -> {
                if (ex != null) {
                    replaced.completeExceptionally(ex);
                } else {
                    replaced.complete(device);
                }
            });
        }

        // Fast path: the requested camera is already open and the state is READY, so no new open
        // starts.
        if (currentState == CameraState.READY && mCameraDevice != null && Integer.toString(mCameraId).equals(mCameraDevice.getId())) {
            DratelorCamera.logger.i(TAG, "Camera is already open with the correct ID. Completing future.");
            future.complete(mCameraDevice);
            return;
        }

        // The stored future is completed or failed by the callbacks of the open already in flight,
        // together with any request it replaced.
        if (currentState == CameraState.OPENING) {
            DratelorCamera.logger.i(TAG, "Camera is already opening. The new request will be fulfilled upon completion.");
            return;
        }

        // The rest runs on CompletableFuture's default async executor, so the caller is not
        // blocked by the widest-angle search or by characteristics queries.
        CompletableFuture.runAsync(() -> {
            try {
                // The widest-angle lookup may wait for the full enumeration; its failures are
                // ignored because nothing below uses its result.
                if (this.mWidestAngleCameraId == null || this.mWidestAngleCameraId.isEmpty()) {
                    findWidestAngleCamera();
                }
            } catch (Exception e) {
            }

            // CLOSED (after an error or a disconnect) opens again like READY.
            if (currentState == CameraState.OPENING) {
                // Re-checked on the async thread because another request may have started opening
                // in the meantime.
                return;
            }

            // the requested camera is already open
            if (mCameraDevice != null && mCameraId == Integer.parseInt(mCameraDevice.getId())) {
                // The device for mCameraId is already open, so the future completes without a new
                // open.
                future.complete(mCameraDevice);
                return;
            }
            // reset background thread
            if (mBackgroundThread != null) {
                // A fresh background thread is made for each real open.
                stopBackgroundThread();
            }

            try {
                // The old session and device are closed first so that the camera is free for the
                // open below.
                releaseCamera(); // Clean up previous camera resources

                DratelorCamera.logger.i(TAG, "gonna open cameraId " + mCameraId);
                currentState = CameraState.OPENING;
                startBackgroundThread();

                if (mCameraManager == null) {
                    mCameraManager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
                }

                if (mCameraDevice != null) {
                    mCameraDevice.close();
                    mCameraDevice = null;
                }

                String curCameraId = Integer.toString(mCameraId);
                // Characteristics come from the cache when present and are stored back, so a later
                // open skips the query.
                CameraCharacteristics characteristics = mCameraCharacteristicsCached.containsKey(curCameraId) ?
                        mCameraCharacteristicsCached.get(curCameraId) : mCameraManager.getCameraCharacteristics(curCameraId);
                mCameraCharacteristicsCached.put(curCameraId, characteristics);

                CameraSpecification specification = this.mAvailableCameras.stream().filter(s -> s.cameraId.equals(curCameraId)).findFirst().orElse(null);
                // Sizes come from the specification when it has them; otherwise they are queried
                // from the stream configuration map and written back to the specification for the
                // next open.
                if (specification == null || specification.previewSizes == null) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                    DratelorCamera.logger.i(TAG, "PreviewSize: " + mPreviewSize + "\t Supported preview sizes: " + Arrays.toString(sizes));
                    mPreviewSize = getPreviewSize(sizes);
                    Size[] recordSizes = map.getOutputSizes(MediaRecorder.class);
                    DratelorCamera.logger.i(TAG, "RecordSize: " + mRecordSize + "\t Supported recording sizes: " + Arrays.toString(recordSizes));
                    this.mRecorderSizes = recordSizes;
                    mRecordSize = getRecordSize(curCameraId, recordSizes);
                    if (specification != null) {
                        specification.previewSizes = sizes;
                        specification.recorderSizes = recordSizes;
                        int index = this.mAvailableCameras.indexOf(specification);
                        if (index != -1) {
                            this.mAvailableCameras.set(index, specification);
                        }
                    }
                } else {
                    mPreviewSize = getPreviewSize(specification.previewSizes);
                    DratelorCamera.logger.i(TAG, "PreviewSize: " + mPreviewSize + ", Supported preview sizes: " + Arrays.toString(specification.previewSizes));
                    this.mRecorderSizes = specification.recorderSizes;
                    mRecordSize = getRecordSize(curCameraId, specification.recorderSizes);
                    DratelorCamera.logger.i(TAG, "RecordSize: " + mRecordSize + ", Supported recording sizes: " + Arrays.toString(specification.recorderSizes));
                }

                // onOpened creates the recorder only when this check passes for the sizes just
                // chosen.
                this.mSupportsMultipleSurfaces = isMultipleSurfaceSupported(mCameraManager, curCameraId, mPreviewSize, mRecordSize);
                DratelorCamera.logger.i(TAG, "Multiple surfaces supported: " + mSupportsMultipleSurfaces);

                mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                // Ensure the ImageReader is created with the current mPreviewSize.
                if (mPreviewImageReader == null
                        || (mPreviewImageReader.getWidth() != mPreviewSize.getWidth()
                        || mPreviewImageReader.getHeight() != mPreviewSize.getHeight())) {
                    // The reader is reused when its size already matches mPreviewSize; the
                    // listener is rebound either way.
                    if (mPreviewImageReader != null) {
                        mPreviewImageReader.close();
                    }
                    DratelorCamera.logger.i(TAG, "Creating new ImageReader for size: " + mPreviewSize);
                    mPreviewImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888, 3);
                } else {
                    DratelorCamera.logger.i(TAG, "Reusing existing ImageReader.");
                }
                mPreviewImageReader.setOnImageAvailableListener(mOnPreviewImageAvailableListener, mBackgroundHandler);

                // Results arrive in mCameraStateCallback on mBackgroundHandler; the future is
                // completed later, in onConfigured.
                mCameraManager.openCamera(Integer.toString(mCameraId), mCameraStateCallback, mBackgroundHandler);

                DratelorCamera.logger.i(TAG, "Open Camera DONE!");
            } catch (CameraAccessException e) {
                DratelorCamera.logger.i(TAG, "in openCamera, exception caught ==> " + e.getMessage());
                currentState = CameraState.CLOSED;

                // On devices whose Build.MANUFACTURER matches the name checked here and that
                // report MAX_CAMERAS_IN_USE, a full release is posted to the main thread in
                // addition to failing the future.
                if (e.getReason() == CameraAccessException.MAX_CAMERAS_IN_USE
                        && Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
                    DratelorCamera.logger.w(TAG, "Vivo device camera is stuck. Posting release() to main thread.");
                    new Handler(Looper.getMainLooper()).post(() -> release("openCamera.CameraAccessException.MAX_CAMERAS_IN_USE"));
                }

                future.completeExceptionally(e);
            } catch (IllegalArgumentException e) {
                DratelorCamera.logger.i(TAG, "in openCamera, exception caught ==> " + e.getMessage());
                currentState = CameraState.CLOSED;
                future.completeExceptionally(e);
            }
        });
    }

    public boolean isReleased() {
        return mIsReleased;
    }

    /**
     * The preview size is recomputed from the current camera's YUV sizes so the SurfaceTexture
     * buffer matches the ImageReader; a failure keeps the previous mPreviewSize. The old Surface
     * is released and replaced, and a running session keeps the surface it was built with until
     * createPreviewSession runs again.
     */
    public void setPreviewSurface(SurfaceTexture surface) {
        try {
            if (mCameraManager == null) {
                mCameraManager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
            }
            CameraCharacteristics characteristics = mCameraCharacteristicsCached.containsKey(Integer.toString(mCameraId)) ?
                    mCameraCharacteristicsCached.get(Integer.toString(mCameraId)) : mCameraManager.getCameraCharacteristics(Integer.toString(mCameraId));
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
            mPreviewSize = getPreviewSize(sizes);
        } catch (Exception e) {
        }
        surface.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        if (mPreviewSurface != null) mPreviewSurface.release();
        mPreviewSurface = new Surface(surface);
    }

    /**
     * Takes effect at the next size selection, when getBestResolution tests sizes against this
     * ratio.
     */
    public void setRatio(int ratioWidth, int ratioHeight) {
        this.ratioWidth = ratioWidth;
        this.ratioHeight = ratioHeight;
    }

    public void setWideAngleSupported(boolean wideAngleSupported) {
        this.wideAngleSupported = wideAngleSupported;
        // Raising the flag starts the full enumeration, which getAvailableCameras then waits for.
        if (wideAngleSupported && !this.shouldLoadAllHiddenCameras) {
            loadUpAllCamerasInBackground(new AdvancedCameraEnumerator(mActivity));
        }
        this.shouldLoadAllHiddenCameras = this.shouldLoadAllHiddenCameras || wideAngleSupported;
        // Runs after the initial enumeration, and with wide angle on after the full one. With
        // wide angle on, the smallest positive minimum focal length wins; otherwise it falls back
        // to the first back camera, then to id 0.
        this.isReadyFuture.thenRun(() -> {
            // Runs on the thread that completes isReadyFuture, or on the caller's thread when it
            // is already complete; with wide angle on, it then blocks that thread on the
            // full-enumeration latch.
            if (mIsReleased) return;
            if (this.wideAngleSupported) {
                try {
                    proxyLoadHiddenCameraLatch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            Optional<CameraSpecification> defaultCameraOptional = mAvailableCameras.stream()
                    .filter(s -> s.lensFacing == CameraMetadata.LENS_FACING_BACK)
                    .findFirst();

            // Example: minimum focal lengths of 4.7 for camera 0, 2.2 for camera 2 and 0 for
            // camera 3 select camera 2, and camera 3 is skipped because it reports none.
            if (this.wideAngleSupported) {
                // Filter out cameras with no focal length info and find the one with the minimum focal length.
                this.mCameraId = mAvailableCameras.stream()
                        .filter(s -> s.minFocalLenSupported > 0.0)
                        .min(Comparator.comparing(s -> s.minFocalLenSupported))
                        .map(s -> Integer.parseInt(s.cameraId))
                        .orElse(defaultCameraOptional.map(s -> Integer.parseInt(s.cameraId)).orElse(0));
            } else {
                this.mCameraId = defaultCameraOptional.map(s -> Integer.parseInt(s.cameraId)).orElse(0);
            }
            DratelorCamera.logger.i(TAG, "Camera ID set to: " + this.mCameraId + " (wide angle: " + wideAngleSupported + ")");
        });
    }

    /**
     * Both values are read when a camera opens: onOpened checks the flag and setupMediaRecorder
     * uses the path.
     */
    public void setVideoCachedSupported(boolean isEnabled, String basePath) {
        this.videoCachedSupported = isEnabled;
        this.basePath = basePath;
    }

    /**
     * Read in onConfigured and by the torch, brightness and zoom methods; a change reaches the
     * camera only through their next request.
     */
    public void setAutoExposureLocked(boolean autoExposureLocked) {
        this.autoExposureLocked = autoExposureLocked;
    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        this.mDisplayMetrics = displayMetrics;
    }

    /**
     * Bound to the ImageReader only in openCamera, so the new listener applies from the next open.
     */
    public void setImageAvailableListener(ImageReader.OnImageAvailableListener listener) {
        this.mOnPreviewImageAvailableListener = listener;
    }

    public void setTorchMode(boolean enable) {
        try {
            // Forces AE mode ON, which also drops the AE lock, unless exposure is locked; any
            // failure, including a session that does not exist yet, is only logged.
            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, enable ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            if (!autoExposureLocked) {
                setCaptureControlAEMode(mPreviewRequestBuilder, CaptureRequest.CONTROL_AE_MODE_ON);
            }
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
        } catch (Exception e) {
            DratelorCamera.logger.i(TAG, e.getMessage());
        }
    }

    @SuppressLint("DefaultLocale")
    public void setBrightness(final double value) {
        // Does nothing until a session exists. It waits for the starting enumeration, then looks
        // up the current camera's specification, and a missing one throws and is logged. With AE
        // locked and supported the value is a sensor sensitivity; otherwise it is an AE
        // compensation step count. The cast truncates, so 2.7 becomes 2.
        if (mPreviewRequestBuilder != null && mCaptureSession != null) {
            try {
                this.proxyInitializedLatch.await();
                CameraSpecification specification = this.mAvailableCameras.stream().filter(s -> s.cameraId.equals(String.valueOf(this.mCameraId))).collect(Collectors.toList()).get(0);
                if (autoExposureLocked && specification.autoExposureLockSupported) {
                    DratelorCamera.logger.i(TAG, String.format("SENSOR_SENSITIVITY ==> %f for brightness ", value));
                    mPreviewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, (int) value);
                } else {
                    DratelorCamera.logger.i(TAG, String.format("AE_EXPOSURE_COMPENSATION ==> %f for brightness", value));
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) value);
                }
                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
            } catch (Exception e) {
                DratelorCamera.logger.i(TAG, e.getMessage());
            }
        }
    }

    /**
     * Set zoom ratio and wait until the camera is ready.
     *
     * @param desiredZoomRatio The desired zoom ratio.
     * @return A CompletableFuture indicating when the camera is ready with the new zoom ratio.
     */
    @SuppressLint("DefaultLocale")
    public CompletableFuture<CameraDevice> setZoomRatio(float desiredZoomRatio) {
        // When the ratio maps to the open camera, only the zoom and exposure change on the current
        // session; otherwise the camera is reopened through openCamera(float) and the same
        // settings follow once it is ready. Exposure time and sensitivity come from
        // CameraAdaptorSettings, keyed by the ratio's string form such as "2.0".
        String targetId = getCameraIdForZoomRatio(desiredZoomRatio);
        final CompletableFuture<CameraDevice> readyFuture = new CompletableFuture<>();
        String curCameraId = String.valueOf(this.mCameraId);
        String zoomRatioStr = String.valueOf(desiredZoomRatio);
        if (targetId != null && targetId.equals(curCameraId)) {
            // we update the zoom ratio only
            updateCaptureSessionWithZoomRatio(desiredZoomRatio);
            // Runs on CompletableFuture's default executor, so setBrightness's wait on the init
            // latch does not block the caller.
            CompletableFuture.runAsync(() -> {
                if (autoExposureLocked) {
                    double exposureTime = CameraAdaptorSettings.getExposureTime(zoomRatioStr);
                    DratelorCamera.logger.i(TAG, String.format("SENSOR_EXPOSURE_TIME ==> %f secs for zoomRatio %s", exposureTime, desiredZoomRatio));
                    mPreviewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long) (exposureTime * 1E3 * 1000 * 1000));
                }
                setBrightness(CameraAdaptorSettings.getExposureSensitivity(zoomRatioStr));
                readyFuture.complete(mCameraDevice);
            }).exceptionally(e -> {
                DratelorCamera.logger.i(TAG, "Error: " + e.getMessage());
                readyFuture.completeExceptionally(e);
                return null;
            });
        } else {
            DratelorCamera.logger.i(TAG, "in setZoomRatio, gonna switch camera from " + mCameraId + " to " + targetId);
            // Runs after onConfigured completes the open, so the new session exists when zoom and
            // exposure are applied.
            openCamera(desiredZoomRatio).thenAccept(camera -> {
                updateCaptureSessionWithZoomRatio(desiredZoomRatio);
                if (autoExposureLocked) {
                    double exposureTime = CameraAdaptorSettings.getExposureTime(zoomRatioStr);
                    DratelorCamera.logger.i(TAG, String.format("SENSOR_EXPOSURE_TIME ==> %f secs for zoomRatio %s", exposureTime, desiredZoomRatio));
                    mPreviewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long) (exposureTime * 1E3 * 1000 * 1000));
                }
                setBrightness(CameraAdaptorSettings.getExposureSensitivity(zoomRatioStr));
                readyFuture.complete(mCameraDevice);
            }).exceptionally(e -> {
                DratelorCamera.logger.i(TAG, "Error: " + e.getMessage());
                readyFuture.completeExceptionally(e);
                return null;
            });
        }
        return readyFuture;
    }

    public String getCameraOpened() {
        try {
            // Blocks the caller until the starting enumeration ends; returns null when no device
            // is open or the wait is interrupted.
            this.proxyInitializedLatch.await();
            if (mCameraDevice == null) {
                return null;
            }
            return mCameraDevice.getId();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tries a ratioWidth:ratioHeight size at least 2160 tall, then the tallest one below 2160,
     * then the first supported size. Example with 16:9 and {3840x2160, 1920x1080}: 3840x2160 is
     * chosen. The array must be non-empty.
     */
    public Size getPreviewSize(Size[] supportedSizes) {
        Size bestSize = getBestResolution(supportedSizes, true);
        if (bestSize == null) {
            bestSize = getBestResolution(supportedSizes, false);
        }
        if (bestSize == null) {
            bestSize = supportedSizes[0];
        }
        return bestSize;
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    /**
     * Runs on backgroundExecutor. From API 30, the back or external camera with the lowest
     * CONTROL_ZOOM_RATIO_RANGE lower bound becomes the ultra-wide entry, ties going to the later
     * ID, and camera "0" serves the 1.0 and tele entries. Example: camera 0 at 1.0 and camera 2 at
     * 0.6 give [("2", 0.6), ("0", 1.0), ("0", 2.0)]. The future completes even after a failure,
     * and then with an empty list.
     */
    public CompletableFuture<List<Float>> getZoomRatioSupported() {
        final CompletableFuture<List<Float>> futureZoomRatios = new CompletableFuture<>();
        backgroundExecutor.execute(() -> {
            DratelorCamera.logger.i(TAG, "in getZoomRatioSupported ...");
            String cameraId = null;
            float ratio = Float.MAX_VALUE;
            float teleRatio = 2.0f;
            List<Pair<String, Float>> ret = new ArrayList<>();
            List<Float> ratios = new ArrayList<>();
            try {
                if (mCameraManager == null) {
                    mCameraManager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
                }
                String[] availableCameras = getAvailableCameras();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    for (String id : availableCameras) {
                        CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
                        Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        if (lensFacing != null && (lensFacing == CameraMetadata.LENS_FACING_BACK || lensFacing == CameraMetadata.LENS_FACING_EXTERNAL)) {
                            mCameraCharacteristicsCached.put(id, characteristics);
                            Range<Float> range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                            DratelorCamera.logger.i(TAG, "====> range " + range);
                            float zoomRatio = Objects.requireNonNull(range).getLower();
                            if (zoomRatio <= ratio) {
                                ratio = zoomRatio;
                                cameraId = id;
                            }
                        }
                    }
                } else {
                    // Before API 30 the table is fixed: camera "0" with 0.5 for ultra-wide and 3.0
                    // for tele.
                    cameraId = "0";
                    ratio = 0.5f;
                    teleRatio = 3.0f;
                }
                // A lowest bound above 1.0, or no qualifying camera, which leaves ratio at
                // Float.MAX_VALUE, adds nothing; a bound of exactly 1.0 is recorded as an
                // ultra-wide ratio of 0.0.
                if (ratio <= 1.0f) {
                    float ultraWideRatio;
                    float wideRatio = 1.0f;
                    if(ratio < 1.0f) {
                        ultraWideRatio = ratio;
                    } else {
                        ultraWideRatio = 0.0f;
                    }
                    ret.add(new Pair<>(cameraId, ultraWideRatio));
                    ret.add(new Pair<>("0", wideRatio));
                    ret.add(new Pair<>("0", teleRatio));
                    Collections.addAll(ratios, ultraWideRatio, wideRatio, teleRatio);
                }
            } catch (Exception e) {
                e.printStackTrace();
                DratelorCamera.logger.i(TAG, "exception caught! ==> " + e.getMessage());
            }
            // Replaced whole even when empty, which makes getCameraIdForZoomRatio fall back to
            // "0".
            this.mZoomRatioSupported = ret;
            DratelorCamera.logger.i(TAG, "zoom ratio supported: " + mZoomRatioSupported);
            futureZoomRatios.complete(ratios);
        });
        return futureZoomRatios;
    }

    /**
     * Returns [0, 0] when anything fails. It waits for the starting enumeration and reports the AE
     * compensation range, or the sensor sensitivity range when AE is locked and the camera
     * supports the lock, matching what setBrightness writes.
     */
    public int[] getRangeOfBrightness() {
        int[] ret = new int[2];
        ret[0] = 0;
        ret[1] = 0;
        try {
            this.proxyInitializedLatch.await();

            CameraManager cameraManager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
            //get CameraCharacteristics
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(Integer.toString(mCameraId));
            Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

            //get camera specification
            CameraSpecification specification = this.mAvailableCameras.stream().filter(s -> s.cameraId.equals(String.valueOf(mCameraId))).collect(Collectors.toList()).get(0);

            if (autoExposureLocked && specification.autoExposureLockSupported) {
                range = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            }
            assert range != null;
            ret[0] = range.getLower();
            ret[1] = range.getUpper();
        } catch (Exception e) {
            DratelorCamera.logger.i(TAG, e.getMessage());
        }
        return ret;
    }

    public int getBrightness() {
        // Reads back whichever key setBrightness writes in the current mode. When the builder
        // holds no value for it, unboxing the null throws; that is caught, and the fallback below
        // is returned.
        if (mPreviewRequestBuilder != null) {
            try {
                this.proxyInitializedLatch.await();
                CameraSpecification specification = this.mAvailableCameras.stream().filter(s -> s.cameraId.equals(String.valueOf(this.mCameraId))).collect(Collectors.toList()).get(0);
                if (autoExposureLocked && specification.autoExposureLockSupported) {
                    return mPreviewRequestBuilder.get(CaptureRequest.SENSOR_SENSITIVITY);
                } else {
                    return mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
                }
            } catch (Exception e) {
                DratelorCamera.logger.i(TAG, e.getMessage());
            }
        }
        // Fallback: the sensitivity configured for zoom "1.0" when AE is locked, otherwise a
        // compensation of 0.
        return autoExposureLocked ? CameraAdaptorSettings.getExposureSensitivity("1.0") : 0;
    }

    /**
     * Same as getBrightness() except that the fallback sensitivity is looked up for the given zoom
     * ratio string.
     */
    public int getBrightness(String zoomRatio) {
        if (mPreviewRequestBuilder != null) {
            try {
                this.proxyInitializedLatch.await();
                CameraSpecification specification = this.mAvailableCameras.stream().filter(s -> s.cameraId.equals(String.valueOf(this.mCameraId))).collect(Collectors.toList()).get(0);
                if (autoExposureLocked && specification.autoExposureLockSupported) {
                    return mPreviewRequestBuilder.get(CaptureRequest.SENSOR_SENSITIVITY);
                } else {
                    return mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
                }
            } catch (Exception e) {
                DratelorCamera.logger.i(TAG, e.getMessage());
            }
        }
        return autoExposureLocked ? CameraAdaptorSettings.getExposureSensitivity(zoomRatio) : 0;
    }

    /**
     * Deletes the recording file when a base path is set.
     */
    public void clearAll() {
        if (basePath != null && !basePath.isEmpty()) {
            ImageUtils.delete(getVideoFilePath());
        } else {
            DratelorCamera.logger.i(TAG, "base path for video recorder is empty ...");
        }
    }

    /**
     * The recording goes to a fixed file name inside basePath, so each setupMediaRecorder attempt
     * replaces the previous recording; an empty string means no path is set.
     */
    public String getVideoFilePath() {
        return (basePath == null || basePath.isEmpty()) ? "" : (basePath + "/video_recording.mp4");
    }

    /**
     * Returns the current on-disk size of the recording file.
     *
     * @return File size in bytes, or 0 if the file does not exist or the
     *         path has not been set.
     */
    public long getVideoFileSize() {
        String path = getVideoFilePath();
        if (path.isEmpty()) {
            return 0;
        }
        File f = new File(path);
        return f.exists() ? f.length() : 0;
    }

    /**
     * This class does not call start on the recorder, so the caller reports it here.
     */
    public void markMediaRecorderStarted(boolean started) {
        this.mMediaRecorderStarted = started;
    }

    /**
     * Stop media recording.
     */
    public void stopCameraRecording() {
        // The started flag is captured before the finally below clears it, for the checks made
        // after the recorder is gone.
        boolean wasMediaRecorderStarted = mMediaRecorderStarted;
        boolean mediaRecorderStopped = false;
        if (this.mMediaRecorder != null) {
            try {
                this.mMediaRecorder.setOnErrorListener(null);
                this.mMediaRecorder.setOnInfoListener(null);
                this.mMediaRecorder.setPreviewDisplay(null);
                // A RuntimeException from stop or reset leaves mediaRecorderStopped false, which
                // keeps the record size from being stored; the recorder is released either way.
                this.mMediaRecorder.stop();
                this.mMediaRecorder.reset();
                mediaRecorderStopped = true;
            } catch (final RuntimeException e) {
                DratelorCamera.logger.i(TAG, "mMediaRecorder.stop() failed" + e.getMessage());
            } finally {
                this.mMediaRecorder.release();
                this.mMediaRecorder = null;
                mMediaRecorderStarted = false;
            }
        }
        // Nulling the surface keeps the next createPreviewSession from adding a released surface.
        if (this.mRecorderSurface != null) {
            this.mRecorderSurface.release();
            this.mRecorderSurface = null;
        }
        if (this.mParcelFileDescriptor != null) {
            try {
                this.mParcelFileDescriptor.close();
            } catch (final IOException e) {
                DratelorCamera.logger.i(TAG, "mParcelFileDescriptor.close() failed" + e.getMessage());
            } finally {
                this.mParcelFileDescriptor = null;
            }
        }

        // An empty recording file is deleted; otherwise its state is logged.
        String videoFilePath = getVideoFilePath();
        if (!videoFilePath.isEmpty()) {
            File videoFile = new File(videoFilePath);
            if (videoFile.exists() && videoFile.length() <= 0) {
                DratelorCamera.logger.i(TAG, "video recording file is empty after stop, delete it:"
                        + " path=" + videoFilePath
                        + ", recorderStarted=" + wasMediaRecorderStarted
                        + ", recordSize=" + mRecordSize
                        + ", supportsMultipleSurfaces=" + mSupportsMultipleSurfaces);
                ImageUtils.delete(videoFilePath);
            } else {
                DratelorCamera.logger.i(TAG, "video recording file after stop:"
                        + " path=" + videoFilePath
                        + ", exists=" + videoFile.exists()
                        + ", size=" + (videoFile.exists() ? videoFile.length() : 0)
                        + ", recorderStarted=" + wasMediaRecorderStarted
                        + ", recorderStopped=" + mediaRecorderStopped);
                if (wasMediaRecorderStarted && mediaRecorderStopped && videoFile.exists() && videoFile.length() > 0) {
                    // This recordSize has produced a non-empty file for the current cameraId.
                    // It will be the preferred recorder size for later preview requests.
                    CameraAdaptorSettings.updateVideoCacheRecordSize(String.valueOf(mCameraId), mRecordSize);
                }
            }
        }
    }

    /**
     * Releases all camera resources.
     */
    public synchronized void release() {
        release("this::release()");
    }

    /**
     * Releases all camera resources, logging the given reason.
     */
    public synchronized void release(String reason) {
        DratelorCamera.logger.i(TAG, "Release camera " + (mCameraDevice != null ? mCameraDevice.getId() : null) + ", reason=" + reason);
        // mIsReleased makes repeated calls return at once; onOpened clears it, so a proxy reopened
        // after release can be released again.
        if (mIsReleased) {
            return;
        }
        mIsReleased = true;

        // Cancelling lets waiters on either future stop instead of blocking; a cancelled
        // isReadyFuture makes later openCamera(float) calls fail at once.
        if (!isReadyFuture.isDone()) {
            isReadyFuture.cancel(true);
        }

        if (cameraOpenedFuture != null && !cameraOpenedFuture.isDone()) {
            cameraOpenedFuture.cancel(true);
            cameraOpenedFuture = null;
        }

        DratelorCamera.logger.i(TAG, "Releasing all camera resources.");
        // Stop and release all resources in the correct order.
        stopCameraRecording();
        // Recording is stopped before releaseCamera closes the session that targets the recorder's
        // surface.
        releaseCamera();

        if (mPreviewImageReader != null) {
            mPreviewImageReader.close();
            mPreviewImageReader = null;
        }

        // The background thread is stopped last, after the session, device and reader that deliver
        // callbacks on it are closed.
        stopBackgroundThread();
        DratelorCamera.logger.i(TAG, "#####release---- #################  ");
    }

    /**
     * Creates a preview camera session.
     */
    public void createPreviewSession(boolean recreate) {
        // Needs an open device and mPreviewImageReader. Each non-null surface among preview, frame
        // reader and recorder is both a session output and a target of the request, so the
        // repeating request feeds them all. The outcome arrives in mSessionStateCallback on
        // mBackgroundHandler.
        DratelorCamera.logger.i(TAG, "trying to create captureSession for camera " + mCameraDevice.getId());
        try {
            // Close the old session before creating a new one.
            if (mCaptureSession != null) {
                // Unlike in releaseCamera, a failure in these calls skips the remaining steps and
                // lands in the catches below.
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
                mCaptureSession.close();
                mCaptureSession = null;
            }

            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            Surface previewSurface = mPreviewSurface;
            Surface frameSurface = mPreviewImageReader.getSurface();
            Surface recordingSurface = mRecorderSurface;
            List<Surface> surfaceList = Stream.of(previewSurface, frameSurface, recordingSurface)
                    .filter(Objects::nonNull).collect(Collectors.toList());

            surfaceList.forEach(s -> mPreviewRequestBuilder.addTarget(s));
            mCameraDevice.createCaptureSession(surfaceList, mSessionStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            DratelorCamera.logger.i(TAG, "in createPreviewSession exception caught! =>" + e.getMessage());
            // One reopen is attempted after a CameraAccessException. reopenCount is bumped only
            // when that reopen completes; after that, failures are only logged.
            if (reopenCount < 1) {
                // release marks the proxy released and closes everything; onOpened of the new open
                // clears that flag again.
                release("createPreviewSession.CameraAccessException");
                CompletableFuture<CameraDevice> reOpenCompletableFuture = new CompletableFuture<>();
                openCamera(reOpenCompletableFuture);
                reOpenCompletableFuture.thenAccept(cameraDevice -> reopenCount++);
            }
        } catch (Exception e) {
            DratelorCamera.logger.i(TAG, e.getMessage());
        }
    }

    public MediaRecorder setupMediaRecorder() {
        DratelorCamera.logger.i(TAG, "in setupMediaRecorder, basePath = " + this.basePath);
        // Returns null without a base path, and onOpened then leaves the recorder surface null.
        if (this.basePath == null || this.basePath.isEmpty()) {
            DratelorCamera.logger.i(TAG, "base path for video recorder is empty ...");
            return null;
        }

        List<Size> candidates = getRecordSizeCandidates(mRecordSize);
        if (candidates.isEmpty()) {
            DratelorCamera.logger.i(TAG, "no supported record size candidates for media recorder ...");
            return null;
        }

        // Each candidate gets a fresh recorder. The first whose prepare succeeds is returned and
        // becomes mRecordSize, and a failed recorder is released before the next size is tried;
        // null means every candidate failed.
        for (Size recordingSize : candidates) {
            MediaRecorder recorder = new MediaRecorder();
            try {
                if (recordingSize.getWidth() != mRecordSize.getWidth() || recordingSize.getHeight() != mRecordSize.getHeight()) {
                    DratelorCamera.logger.i(TAG, "RecordSize fallback retry: " + recordingSize);
                }
                String videoFilePath = getVideoFilePath();
                // The old file is deleted so that each attempt starts with a new output file.
                ImageUtils.delete(videoFilePath);
                File videoFile =  new File(videoFilePath);
                // MediaRecorder needs this order: video source before output format, then encoder
                // and output file after the format, with sizes and rates set before prepare.
                recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                recorder.setOutputFile(videoFile.getAbsolutePath());
                // The raw sensor orientation is used as the playback rotation hint, without the
                // display rotation.
                recorder.setOrientationHint(mSensorOrientation);
                recorder.setVideoSize(recordingSize.getWidth(), recordingSize.getHeight());

                int frameRate = 30;

                try {
                    CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(String.valueOf(mCameraId));
                    StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        long minFrameDuration = map.getOutputMinFrameDuration(MediaRecorder.class, recordingSize);
                        if (minFrameDuration > 0) {
                            // The frame rate is capped at 30 and lowered to what the minimum frame
                            // duration allows: 50,000,000 ns gives 1,000,000,000 / 50,000,000 = 20
                            // fps, while 33,333,333 ns gives 30 and leaves it unchanged.
                            long calculatedRate = 1000000000L / minFrameDuration;
                            if (calculatedRate < frameRate) {
                                frameRate = (int) calculatedRate;
                                DratelorCamera.logger.i(TAG, "Adjusted frame rate to " + frameRate + "fps for " + recordingSize);
                            }
                        }
                    }
                } catch (CameraAccessException e) {
                    DratelorCamera.logger.i(TAG, "Failed to verify frame rate: " + e.getMessage());
                }
                recorder.setVideoFrameRate(frameRate);

                // 12 Mbit/s for widths of 1920 and up, 8 Mbit/s below that.
                int bitRate = 8_000_000;
                if (recordingSize.getWidth() >= 1920) {
                    bitRate = 12_000_000;
                }
                recorder.setVideoEncodingBitRate(bitRate);

                DratelorCamera.logger.i(TAG, "prepare media recorder: path=" + videoFilePath
                        + ", recordSize=" + recordingSize
                        + ", frameRate=" + frameRate
                        + ", bitrate=" + bitRate
                        + ", orientation=" + mSensorOrientation);
                recorder.prepare();
                mRecordSize = recordingSize;
                return recorder;
            } catch (Exception e) {
                DratelorCamera.logger.i(TAG, "in setupMediaRecorder, exception caught with recordSize=" + recordingSize + " ==> " + e.getMessage() + "\t stack trace ==>" + Arrays.toString(Arrays.stream(e.getStackTrace()).toArray()));
                try {
                    recorder.release();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }
}
