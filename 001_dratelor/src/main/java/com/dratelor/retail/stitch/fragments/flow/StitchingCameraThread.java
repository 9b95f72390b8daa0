package com.dratelor.retail.stitch.fragments.flow;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;

import com.dratelor.cvml.FlowStitch;
import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.common.CameraSensorListener;
import com.dratelor.retail.stitch.common.Constants;
import com.dratelor.retail.stitch.common.ErrorMessage;
import com.dratelor.retail.stitch.common.OnFlowStitchCompleteCallback;
import com.dratelor.retail.stitch.utils.CameraUtils;
import com.dratelor.retail.stitch.utils.ImageUtils;
import com.dratelor.retail.stitch.utils.LogReporter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Worker that feeds NV21 camera frames to FlowStitch one at a time, parking in waitThread between
 * frames until updateFrameData or destroy wakes it.
 */
public class StitchingCameraThread implements Runnable {
    private static final String TAG = StitchingCameraThread.class.getName();

    private static final long _THROTTLE_WINDOW_MILLI_SECS = 50L;

    /**
     * The same format code goes to init and to every frame, and must match the NV21 conversion in
     * updateFrameData.
     */
    private static final int IM_BUFFER_FORMAT_YUV420_NV21 = 0;

    /**
     * TRUE while a key-frame returned by the stitcher is being recorded
     */
    volatile boolean isTakingPicture = false;

    StitchingCameraFragment mFragment;

    /**
     * The stitching SDK instance
     */
    FlowStitch mStitcher;

    /**
     * The array of key-frame images taken from the camera sensor
     */
    List<String> mImages = new ArrayList<>();

    /**
     * The array of key-frame's thumb images taken from the camera sensor
     */
    List<String> mThumbImages = new ArrayList<>();

    /**
     * Indicates whether actually the stitching logic is run, or in other words,
     * key-frame images are captured
     */
    boolean isStartStitching = false;

    /**
     * The base path where the captured images are stored temporarily
     */
    String mBasePath;

    String groupId;

    /**
     * A task ID forwarded from the scene that starts the camera capturing
     */
    int currentTaskId;

    /**
     * A status flag to indicate whether the frame data in the buffer is being processed
     */
    Boolean isProcessing = false;

    /**
     * NV21 frame data from camera sensor
     */
    byte[] frameBytes = null;

    /**
     * The width for the picture taken from the camera sensor
     */
    int frameWidth = 0;

    /**
     * The height for the picture taken from the camera sensor
     */
    int frameHeight = 0;
    /**
     * Un-padded NV21 frame data that was cached for reuse
     */
    byte[] data = null;

    /**
     * Row padding buffers
     */
    byte[] rowData = null;

    /**
     * A flag to indicate whether the {@link Runnable} instance is still enabled
     */
    boolean isRunThread = true;

    /**
     * Possible error messages other than that indicated by {@link #mSdkError}
     */
    String mAppError = "";

    int mSdkError;

    /**
     * Preview size from the camera
     */
    int previewWidth, previewHeight;

    /**
     * The orientation of the camera in degrees
     */
    int cameraOrientation;

    /**
     * Centralized error message code enumeration and code description mapping
     */
    ErrorMessage mErrorMessage;

    boolean initSuccess = false;

    boolean isFirstTakeError = false;

    OnFlowStitchCompleteCallback onFlowStitcherCompleteCallback;

    /**
     * The constructor for a {@link StitchingCameraThread} instance
     * @param fragment the UI layer component that initiates the experience
     * @param mCurrentTaskId the task ID forwarded from the previous scene
     * @param group a group ID forwarded from the previous scene
     * @param mPath the base path where all the captured images are temporarily stored
     * @param flowStitch a stitching SDK layer instance
     */
    public StitchingCameraThread(StitchingCameraFragment fragment, int mCurrentTaskId, String group, String mPath, FlowStitch flowStitch) {
        this.mFragment = fragment;
        this.mBasePath = mPath;
        this.currentTaskId = mCurrentTaskId;
        this.groupId = group;
        this.mStitcher = flowStitch;
        mErrorMessage = new ErrorMessage(null, fragment);
    }

    public void init(int width, int height, int orientation,
                     float[] cameraIntrinsics, float[] coeffs,
                     OnFlowStitchCompleteCallback callback) {
        this.previewHeight = height;
        this.previewWidth = width;
        this.cameraOrientation = orientation;

        // Preview size and orientation are stored before the early returns, so they update even
        // when the stitcher is missing or already initialized.
        if (mStitcher == null) return;
        if (initSuccess) return;
        AssetManager assets = mFragment.requireContext().getAssets();
        mSdkError = mStitcher.init(assets, mBasePath,
                cameraIntrinsics, coeffs,
                IM_BUFFER_FORMAT_YUV420_NV21,
                onResultCallback, onErrorCallback,
                onResetCallback, onKeyframeCallback);
        // This marks that init was called, not that it succeeded; callers also check mSdkError,
        // which stays nonzero after a failed init.
        initSuccess = true;
        // The callback is only stored on the call that actually runs init.
        onFlowStitcherCompleteCallback = callback;
        DratelorCamera.logger.i(TAG, "mStitcher.init ==> " + mSdkError);
        DratelorCamera.logger.i(TAG, "mStitcher.version ==> " + mStitcher.version());

        if (mSdkError != 0) {
            mFragment.sdkInitFailedDialog();
        } else {
            CameraSensorListener.getInstance().readyForSensorChanged();
        }
    }

    /**
     * Converts a camera frame to NV21 and wakes up the processing thread
     *
     * @param image {@link Image} object in YUV_420_888 format
     * @param orientation sensor orientation in degrees (0..359); unused
     */
    public void updateFrameData(Image image, int orientation) {
        // A frame that arrives while the worker has isProcessing set is dropped rather than
        // queued, so frameBytes is not replaced in the middle of processFrame. The worker sets
        // isProcessing under the same lock.
        synchronized (this) {
            // early-return when key-frame images taking is not activated
            if (!isStartStitching) return;
            // early-return when the camera sensor's response is being processed at the moment
            if (isProcessing) return;
            // early-return when the image doesn't carry all three YUV planes
            if (image.getPlanes() == null || image.getPlanes().length < 3) {
                return;
            }

            long beforeConverting = System.currentTimeMillis();
            // The cached buffers go back into the converter and its returned arrays are kept, so
            // repeated frames of one size reuse the same arrays.
            CameraUtils.YuvConvertResult yuvResult = CameraUtils.YUV_420_888toNV21_cached(data, rowData, image);
            data = yuvResult.data;
            rowData = yuvResult.rowData;
            frameBytes = yuvResult.data;
            long afterConverting = System.currentTimeMillis();
            DratelorCamera.logger.i(TAG, "YUV_420_888toNV21_v2 consumed " + (afterConverting - beforeConverting) + " ms");
            frameWidth = image.getWidth();
            frameHeight = image.getHeight();

            LogReporter.setResolution(frameWidth + "x" + frameHeight);
        }
        // The notify happens outside the lock; if the worker is not waiting yet, the wake-up is
        // lost and the next frame triggers processing.
        notifyThread();
    }

    /**
     * Release unnecessary resources
     */
    public void destroy() {
        // isRunThread is cleared before the notify so the woken loop, and its finally block, stop
        // instead of waiting again.
        isRunThread = false;
        mFragment = null;
        if (initSuccess && mStitcher != null) {
            mStitcher.reset();
            initSuccess = false;
        }
        notifyThread();
        LogReporter.clearAll();
    }

    /**
     * A `wait` facility since we directly override {@link #run}
     */
    public void waitThread() {
        // Waits without a timeout; only notifyThread resumes it, and an interrupt is swallowed.
        synchronized (this) {
            try {
                this.wait();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A `notify` facility since directly overrides {@link #run}
     */
    public void notifyThread() {
        synchronized (this) {
            try {
                this.notify();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void run() {
        while (isRunThread) {
            try {
                if (!isStartStitching) {
                    if (mFragment != null) {
                        mFragment.updateJNIResult(null, false);
                    }
                    isProcessing = false;
                    waitThread();
                    continue;
                } else if (frameBytes == null) {
                    isProcessing = false;
                    // The continue still passes through the finally block, so the worker parks in
                    // waitThread until the next frame or destroy wakes it.
                    continue;
                }
                synchronized (this) {
                    isProcessing = true;
                }

                // skip the frame when the fragment reports space status 2
                if (mFragment != null && mFragment.spaceStatus(mImages.size()) == 2) {
                    mFragment.updateImageInfo(mImages.size(), 2);
                    continue;
                }

                // diagnostics about the health of the stitching task
                processError();
                // a fatal error ends the thread after the final wait in `finally`
                if (hasFatalError()) {
                    // Returning from inside try still runs finally, and because isRunThread is
                    // still true there, the thread parks in waitThread; the buffer cleanup after
                    // the loop is skipped on this path.
                    return;
                }

                if (hasTaskError()) {
                    continue;
                }

                // start to process frame data from the camera sensor
                // Stitcher错误下不再处理帧数据
                if (!initSuccess || mStitcher == null) {
                    DratelorCamera.logger.w(TAG, "processFrame skipped: stitcher not initialized");
                    continue;
                }
                FlowStitch.FrameDataInput frameInput = new FlowStitch.FrameDataInput();
                frameInput.frameTimestamp = System.currentTimeMillis();
                frameInput.orientation = this.cameraOrientation;
                frameInput.frameBuffer = frameBytes;
                frameInput.bufferFormat = IM_BUFFER_FORMAT_YUV420_NV21;
                // The stitcher gets the preview size from init, not the size of the converted
                // image; frameWidth and frameHeight only go to LogReporter.
                frameInput.frameWidth = this.previewWidth;
                frameInput.frameHeight = this.previewHeight;
                long sdkProcessingStartTime = System.currentTimeMillis();
                FlowStitch.FrameDataOutput frameOutput = mStitcher.processFrame(frameInput);
                long sdkProcessingEndTime = System.currentTimeMillis();
                DratelorCamera.logger.i(TAG, "Time Cost: flowStitch.processFrame time is " + (sdkProcessingEndTime - sdkProcessingStartTime) + "ms");
                if (frameOutput == null) {
                    DratelorCamera.logger.e(TAG, "flowStitch.processFrame's result is null ....");
                } else {
                    DratelorCamera.logger.i(TAG, "frameOutput.isKeyframe: " + frameOutput.isKeyframe);
                    DratelorCamera.logger.i(TAG, "frameOutput.localPath: " + frameOutput.localPath);
                    DratelorCamera.logger.i(TAG, "frameOutput.quality: " + frameOutput.quality);
                    DratelorCamera.logger.i(TAG, "frameOutput.boxData.length: " + (frameOutput.boxData == null ? 0 : frameOutput.boxData.length));
                    // width and height are swapped when the camera is rotated by 90 or 270 degrees
                    int preferredWidth = cameraOrientation == 90 || cameraOrientation == 270 ? previewHeight : previewWidth;
                    int preferredHeight = cameraOrientation == 90 || cameraOrientation == 270 ? previewWidth : previewHeight;
                    mFragment.updateBoundingBoxes(frameOutput.boxData, preferredWidth, preferredHeight);
                    if (frameOutput.isKeyframe) {
                        isTakingPicture = true;
                        DratelorCamera.logger.i(TAG, "######## onSavedKeyframe localPath = " + frameOutput.localPath + ", compressedPath = " + frameOutput.compressedPath);
                        // Both lists always grow together, so each thumb index matches its
                        // key-frame.
                        mImages.add(frameOutput.localPath);
                        mThumbImages.add(frameOutput.compressedPath);
                        isTakingPicture = false;
                        if (!isFirstKeyframeSaved) {
                            isFirstKeyframeSaved = true;
                            mFragment.onFirstKeyframeSaved(frameOutput.localPath);
                        }
                    }
                    DratelorCamera.logger.e(TAG, "result = " + frameOutput + " and isStartStitching = " + isStartStitching);
                }
            } catch (Exception error) {
                // prevent a crash if `processFrame` encounter an unknown error
                DratelorCamera.logger.e(TAG, "frame processing failed: " + error);
            } finally {
                if (!isStartStitching && isRunThread && mFragment != null) {
                    mFragment.updateJNIResult(null, false);
                }
                // isProcessing is cleared before waiting so updateFrameData accepts the next
                // frame.
                isProcessing = false;
                if (isRunThread) {
                    waitThread();
                }
            }
        }

        frameBytes = null;
        rowData = null;
    }

    /**
     * This is a flag used to indicate: whether this stitching task is `currently` running
     * in `foreground` i.e. is taking pictures
     */
    public boolean isStarted() {
        return isStartStitching;
    }

    public boolean isInitialized() {
        return initSuccess;
    }

    public void clearAll() {
        // Files and listeners are only touched when key-frames exist; isFirstKeyframeSaved is
        // reset either way.
        if (!mImages.isEmpty()) {
            ImageUtils.delete(mImages);
            ImageUtils.delete(mThumbImages);
            DratelorCamera.getInstance().onClear(mImages);
            mImages.clear();
            mThumbImages.clear();
        }
        isFirstKeyframeSaved = false;
    }

    public void clearAllThumb() {
        // mImages is checked because the thumb list only ever grows in step with it.
        if (!mImages.isEmpty()) {
            ImageUtils.delete(mThumbImages);
            mThumbImages.clear();
        }
    }

    public void startCameraRecording(float shootingElapsed) {
        DratelorCamera.logger.i(TAG, "startOrStopTakePhoto isStartStitching = " + isStartStitching + ", mStitcher.mSdkError = " + mSdkError + ", initSuccess = " + initSuccess);
        if (!initSuccess) {
            DratelorCamera.logger.w(TAG, "startCameraRecording skipped: stitcher not initialized");
            return;
        }
        // Recording cannot start while already running or once init has reported a nonzero SDK
        // code; in this class mSdkError is only assigned from init.
        if (isStartStitching || mSdkError != 0) {
            return;
        }
        stopTakePhoto();
        isStartStitching = true;

        mStitcher.start(shootingElapsed);
        // Recording stays on only when processError produced no message, so any fatal error, task
        // error or warning text switches it straight back off; with mSdkError 0 it returns true.
        isStartStitching = processError();
        DratelorCamera.logger.i(TAG, "restart = " + isStartStitching);
    }

    public void stopCameraRecording() {
        DratelorCamera.logger.i(TAG, "gonna stop Stitching task ...");
        // mark `isStartStitching` as `false` to prevent `notifyThread`
        // from waking up the waiting core
        isStartStitching = false;
        // stops the flow
        if (!initSuccess) {
            DratelorCamera.logger.w(TAG, "stopCameraRecording skipped: stitcher not initialized");
            return;
        }
        // stopStitcher runs on the main thread after the events already queued there, not on the
        // caller's thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run(){
                mStitcher.stopStitcher();
                stopTakePhoto();
            }
        }, 0); // posted to the main looper, runs after the events already queued there
    }

    public void stopCameraRecording(int errCode) {
        DratelorCamera.logger.i(TAG, "gonna stop Stitching task ...");
        // mark `isStartStitching` as `false` to prevent `notifyThread`
        // from waking up the waiting core
        isStartStitching = false;
        if (!initSuccess) {
            DratelorCamera.logger.w(TAG, "stopCameraRecording(errCode) skipped: stitcher not initialized");
            return;
        }
        // This works like stopCameraRecording() but waits 50 ms before stopping.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run(){
                mStitcher.stopStitcher();
                stopTakePhoto();
            }
        }, 50);
    }

    /**
     * Pauses frame processing by clearing `isStartStitching` without stopping the stitcher
     */
    public void hangOn() {
        DratelorCamera.logger.i(TAG, "gonna hang on Stitching task ...");
        // The stitcher keeps its state; the worker stops processing on its next iteration and
        // starting again goes through startCameraRecording.
        isStartStitching = false;
    }

    public void resetCameraRecording() {
        isStartStitching = false;
        DratelorCamera.logger.i(TAG, "gonna reset Stitching task ...");
        if (initSuccess && mStitcher != null) {
            // After reset init must be called again before recording can restart.
            mStitcher.reset();
            initSuccess = false;
        }
    }

    public boolean checkIfKeyFramesCaptured() {
        return !mImages.isEmpty();
    }

    /**
     * Reports the stitching result and finishes the hosting activity with the task ID
     * and the stitching path
     */
    public void onStitchingComplete(String stitchingPath, JSONObject result) {
        DratelorCamera.getInstance().onStitchingComplete(stitchingPath, result);
        DratelorCamera.logger.i(TAG, "imageFinish\t" + stitchingPath + ";" + mImages.toString());
        Intent intent = new Intent();
        intent.putExtra("data", currentTaskId);
        intent.putExtra("stitchingPath", stitchingPath);
        // Clearing initSuccess makes the worker skip any further frames and lets init run again.
        initSuccess = false;
        // new Handler() uses the calling thread's looper, so this must run on a thread that has
        // one; the activity finishes 350 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mFragment.getActivity().setResult(Activity.RESULT_OK, intent);
                mFragment.getActivity().finish();
            }
        }, 350);
    }

    public void onCancel() {
        stopCameraRecording();
        if (!mImages.isEmpty()) {
            clearAll();
        }
    }

    /**
     * A callback function triggered when the stitcher delivers the panorama result
     */
    final FlowStitch.OnResultCallback onResultCallback = output -> {
        DratelorCamera.logger.i(TAG, "######## onResult ...");
        DratelorCamera.logger.i(TAG, "numImages: " + output.numImages);
        DratelorCamera.logger.i(TAG, "panoPath: " + output.panoPath);
        DratelorCamera.logger.i(TAG, "panoHeight: " + output.panoHeight);
        DratelorCamera.logger.i(TAG, "panoWidth: " + output.panoWidth);
        DratelorCamera.logger.i(TAG, "featureHeight: " + output.featureHeight);
        DratelorCamera.logger.i(TAG, "featureWidth: " + output.featureWidth);
        DratelorCamera.logger.i(TAG, "score: " + output.score);
        // The result reaches the callback on the UI thread, and is dropped if the fragment or its
        // activity is gone.
        if(mFragment != null && mFragment.getActivity() != null){
            mFragment.getActivity().runOnUiThread(() -> {
                if (onFlowStitcherCompleteCallback != null) {
                    onFlowStitcherCompleteCallback.onResult(output, mImages, mThumbImages);
                }
            });
        }
    };

    int lastErrCode = 0;
    /**
     * TRUE if it's in throttling time window that will ignore
     * adjacent events within a certain interval
     */
    boolean isThrottled = false;
    /**
     * A callback function triggered when the stitching SDK reports an error;
     * the same error repeated within the throttle window is ignored.
     */
    final FlowStitch.OnErrorCallback onErrorCallback = errCode -> {
        // ignore adjacent and equivalent events within a certain time window by checking this flag
        if (isThrottled && lastErrCode == errCode) {
            return;
        } else {
            isThrottled = true;
            lastErrCode = errCode;
        }
        String message = mErrorMessage.getMessage(errCode);
        DratelorCamera.logger.i(TAG, "######## onError " + errCode + " :" + message);
        LogReporter.CVSDKErrorFailed(String.valueOf(errCode));
        mFragment.onStitcherSDKErrCallback(errCode, message);
        // The reset is posted to the main looper, so the flags clear only after the window has
        // passed and the main thread has run the task.
        new Thread(() -> {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    isThrottled = false;
                    lastErrCode = 0;
                }
            }, _THROTTLE_WINDOW_MILLI_SECS);
        }).start();
    };

    final FlowStitch.OnResetCallback onResetCallback = () -> {
        DratelorCamera.logger.i(TAG, "######## onReset and clear all images cached...");
        // New lists are assigned instead of clearing the old ones, so lists already passed to
        // onResult keep their contents; the image files are not deleted here.
        this.mImages = new ArrayList<>();
        this.mThumbImages = new ArrayList<>();
        this.isFirstKeyframeSaved = false;
    };

    boolean isFirstKeyframeSaved = false;
    // key-frames are collected from the `processFrame` output in `run`
    final FlowStitch.OnKeyframeCallback onKeyframeCallback = frameOutput -> {
    };

    public String stitchingFail() {
        // The tip only applies to code 201; after one call returns the first tip, later calls
        // return the second until isFirstTakeError is set again.
        if (mSdkError != ErrorMessage.TASK_FAILED_TO_STITCH) {
            return null;
        }
        if (isFirstTakeError) {
            isFirstTakeError = false;
            return mFragment.getString(R.string.take_error_tip_first);
        } else {
            return mFragment.getString(R.string.take_error_tip_more);
        }
    }

    /**
     * Severity comes from the SDK code: 1 to 199 is a warning, 200 to 299 a task error, and 300 or
     * more, or any app error text, is fatal. Example: 150 is a warning, 250 a task error, 300
     * fatal.
     */
    public boolean hasFatalError() {
        return mSdkError >= 300 || !mAppError.isEmpty();
    }

    public boolean hasTaskError() {
        return !hasFatalError() && (mSdkError >= 200);
    }

    public boolean hasWarning() {
        return !hasFatalError() && !hasTaskError() && (mSdkError > 0);
    }

    private void stopTakePhoto() {
        if (mFragment != null) {
            mFragment.updateJNIResult(null, false);
        }
    }

    /**
     * For these warning codes only the direction guide is shown, not a text hint.
     */
    private boolean isActionError() {
        int error = mSdkError;
        if (error == ErrorMessage.WARN_DISTANCE_TOO_FAR || error == ErrorMessage.WARN_DISTANCE_TOO_CLOSE || error == ErrorMessage.WARN_YAW_TOO_SMALL || error == ErrorMessage.WARN_YAW_TOO_LARGE || error == ErrorMessage.WARN_PITCH_TOO_SMALL || error == ErrorMessage.WARN_PITCH_TOO_LARGE || error == ErrorMessage.WARN_ROLL_TOO_SMALL || error == ErrorMessage.WARN_ROLL_TOO_LARGE) {
            DratelorCamera.logger.e(TAG, "isActionError true mSdkError" + mSdkError);
            return true;
        }
        DratelorCamera.logger.e(TAG, "isActionError false mSdkError" + mSdkError);
        return false;
    }

    /**
     * This returns true only when no message was produced. A fatal error releases the stitcher and
     * stops recording; a warning always drives the direction guide but shows text only for
     * non-action codes.
     */
    private boolean processError() {
        String msg = null;
        if (hasFatalError()) {
            msg = mAppError.isEmpty() ? mErrorMessage.getMessage(mSdkError) : mAppError;
            if (initSuccess && mStitcher != null) {
                mStitcher.release();
                initSuccess = false;
            }
            isStartStitching = false;
            mFragment.showFatalDialogHintUser("", msg);
            DratelorCamera.logger.e(TAG, "hasFatalError msg" + msg);
        } else if (hasTaskError()) {
            msg = stitchingFail();
            if (msg == null) {
                msg = mErrorMessage.getMessage(mSdkError);
            }
            if (msg != null) {
                // hint level 2: error
                mFragment.callbackHintUser(msg, Constants.LEVEL_ERROR);
            }
            DratelorCamera.logger.e(TAG, "hasTaskError msg" + msg);
        } else if (hasWarning()) {
            msg = mErrorMessage.getMessage(mSdkError);
            mFragment.hintGuideMoveDirection(mSdkError);
            if (!isActionError() && msg != null) {
                // hint level 1: warning
                mFragment.callbackHintUser(msg, Constants.LEVEL_WARNING);
            }
        } else {
            mFragment.hintGuideMoveDirection(mSdkError);
        }
        return (msg == null);
    }

    /**
     * Classifies the error like processError but without any UI call; a fatal error still releases
     * the stitcher.
     */
    private String processErrorResult() {
        String errorStr = null;
        if (hasFatalError()) {
            errorStr = mAppError.isEmpty() ? mErrorMessage.getMessage(mSdkError) : mAppError;
            if (initSuccess && mStitcher != null) {
                mStitcher.release();
                initSuccess = false;
            }
            DratelorCamera.logger.e(TAG, "hasFatalError msg" + errorStr);
        } else if (hasTaskError()) {
            errorStr = mErrorMessage.getMessage(mSdkError);
            DratelorCamera.logger.e(TAG, "hasTaskError msg" + errorStr);
        } else if (hasWarning()) {
            errorStr = mErrorMessage.getMessage(mSdkError);
        }
        return errorStr;
    }

}
