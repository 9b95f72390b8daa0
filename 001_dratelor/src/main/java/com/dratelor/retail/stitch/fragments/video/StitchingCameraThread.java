/*
 * Runs a frame-processing loop on its own thread that feeds camera frames to an ImageStitcher and
 * turns its results into UI hints, saved key frames and task callbacks. Camera callbacks store the
 * latest NV21 frame through updateImageData or updateArrayByte and wake the loop. The loop tracks
 * that frame, decides whether it is a key frame, then stitches it or ends a row and reports the
 * saved image through DratelorCamera. The loop and the UI-side callers share data, isProcessing,
 * isStartStitching and rollback, and use this object's monitor both as a lock and as the
 * wait/notify signal. init must run before startCameraTakePhoto; finishing polls info.json under
 * the base path until it lists at least as many images as were taken, then returns the preview
 * path to the calling Activity.
 */
package com.dratelor.retail.stitch.fragments.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dratelor.cvml.ImageStitcher;
import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.common.CameraSensorListener;
import com.dratelor.retail.stitch.common.Constants;
import com.dratelor.retail.stitch.common.ErrorMessage;
import com.dratelor.retail.stitch.utils.CameraUtils;
import com.dratelor.retail.stitch.view.DialogHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class StitchingCameraThread implements Runnable {

    private static final String TAG = StitchingCameraThread.class.getName();
    /**
     * Polls info.json while the stitcher finishes; setupStitchingInfoLoopCheck cancels the old one
     * and creates a new one each time.
     */
    private Timer stitchingCheckTimer;
    /**
     * Nominal polling time, grown by one tick per Timer run. It starts as null;
     * setupStitchingInfoLoopCheck calls cancelTimer first, which sets it to zero before the first
     * += unboxes it.
     */
    private Long timerLoopDurationMillis;
    /**
     * True while polling, and checkIfStitchingReady refuses a second finish while it is set.
     */
    private boolean isTimerLooping;
    StitchingCameraFragment mFragment;
    /**
     * Set by run() while a frame is being tracked and saved. Incoming frames are dropped while it
     * is true, and rollbackClick reads it to choose between deleting at once and deferring to
     * run().
     */
    Boolean isProcessing = false;
    /**
     * Latest frame in NV21 layout, handed to mStitcher.track by run(). It is also the buffer that
     * the next conversion writes into.
     */
    byte data[] = null;
    /**
     * Scratch buffer passed to and returned from the cached YUV conversion, kept between frames so
     * it can be reused.
     */
    byte rowData[] = null;
    String mBasePath, groupId;
    /**
     * Saved key-frame paths in capture order. Its size drives the image count shown, spaceStatus,
     * the stop limit and the rollback branch taken.
     */
    List<String> mImages = new ArrayList<>();
    /**
     * Gate for the whole pipeline: while false, incoming frames are dropped and run() parks in a
     * wait.
     */
    boolean isStartStitching = false;
    /**
     * Loop flag for run(); destroy() clears it to end the thread.
     */
    boolean isRunThread = true;
    int currentTaskId;
    ImageStitcher mStitcher;
    /**
     * App-side error text; while non-empty, hasFatalError reports fatal whatever errorCode holds,
     * and its text is shown instead of the code's message.
     */
    String mAppError = "";
    /**
     * Last code returned by the stitcher, read by hasFatalError, hasTaskError and hasWarning.
     * endRow does not update it.
     */
    int errorCode;
    /**
     * lineFeeding is set by lineFeed() and makes the next qualifying frame end the row instead of
     * stitching; rollback asks run() to remove the last image on its next frame.
     */
    boolean lineFeeding = false, rollback = false;

    int previewWidth, previewHeight;
    ErrorMessage mErrorMessage;

    /**
     * Set by processError when an invalid-orientation warning arrives before any image is saved.
     */
    boolean holdForSensorsUpdate = false;
    /**
     * Makes init run once per task; it is set even when init fails, and doImageFinish clears it.
     */
    boolean initSuccess = false;
    /**
     * When true, the next stitch failure gets the first-time tip and the flag is cleared.
     */
    boolean isFirstTakeError = false;
    volatile boolean isImageFinished = false; //任务结束
    /**
     * Both are volatile because the UI thread and the Timer thread read them while run() writes
     * them.
     */
    volatile boolean isTakingPicture = false; //事务过程中

    /**
     * Converts a YUV_420_888 Image into the reused NV21 buffers and wakes run(). Frames that
     * arrive before start or while a frame is being processed are dropped, not queued, so run()
     * works on the newest frame. Images with fewer than three planes are ignored.
     */
    public synchronized void updateImageData(Image image) {
        if (!isStartStitching) return;
        if (isProcessing) return;
        if ((image.getPlanes() == null) || (image.getPlanes().length < 3)) {
            return;
        }

        CameraUtils.YuvConvertResult result = CameraUtils.YUV_420_888toNV21_cached(data, rowData, image);

        // The returned arrays replace the fields so the next frame converts into them.
        data = result.data;
        rowData = result.rowData;

        notifyThread();
    }

    /**
     * The flag is cleared before the wake-up so the woken loop exits instead of waiting again.
     * mFragment becomes null, which is why run()'s finally block checks isRunThread before
     * touching the fragment.
     */
    public void destroy() {
        isRunThread = false;
        mFragment = null;
        notifyThread();
    }

    /**
     * Same gating as updateImageData, but for bytes already in the stitcher's layout; the array
     * reference is stored as given.
     */
    public synchronized void updateArrayByte(byte bytes[]) {
        if (!isStartStitching) return;
        if (isProcessing) return;
        data = bytes;
        notifyThread();
    }

    /**
     * Blocks run() until notifyThread; an interrupt or other exception is swallowed and simply
     * returns to the loop.
     */
    public void waitThread() {
        synchronized (this) {
            try {
                this.wait();
            } catch (Exception e) {
            }
        }
    }

    /**
     * notify must hold the monitor, hence the synchronized block; it wakes the single waiter,
     * run().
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
        // Each pass handles at most one frame and ends in the finally block, which waits for the
        // next wake-up; continue and return also pass through it.
        while (isRunThread) {
            try {
                //process image
                boolean isKeyFrame = false;
                // Not started: reset the guide and sleep until a frame or destroy() wakes the
                // thread.
                if (!isStartStitching) {
                    mFragment.updateJNIResult(null, false);
                    isProcessing = false;
                    waitThread();
                    continue;
                } else if (data == null) {
                    isProcessing = false;
                    continue;
                } else if (rollback && mImages.size() == 1) {
                    // The only photo goes through rollbackClick on the UI thread, now that this
                    // thread is idle.
                    rollback = false;
                    mFragment.getActivity().runOnUiThread(this::rollbackClick);
                } else if (rollback) {
                    DratelorCamera.getInstance().onClear(mStitcher.getLastImagePath());
                    errorCode = mStitcher.deleteLastImage(mFragment.mPano, mFragment.mPanoRoi);
                    mImages.remove(mImages.size() - 1);
                    mFragment.updateImageInfo(mImages.size(),
                        mFragment.spaceStatus(mImages.size()));
                    // The message from processErrorResult is null when deleteLastImage returned 0.
                    mFragment.finishTakePicture(processErrorResult());
                    rollback = false;
                } else if (haveToStopTake()) {
                    mFragment.updateJNIResult(null, false);
                } else {
                    // Set under the lock that rollbackClick takes, which then leaves the rollback
                    // to this thread.
                    synchronized (this) {
                        // Checked again under the lock because the task may have stopped after the
                        // branch was chosen.
                        if (!isStartStitching) continue;
                        isProcessing = true;
                    }

                    // When spaceStatus reports 2 for the current count, the frame is not tracked
                    // and only the count and status are pushed.
                    if (mFragment.spaceStatus(mImages.size()) == 2) {
                        mFragment.updateImageInfo(mImages.size(), 2);
                    } else {
                        errorCode = mStitcher.track(data);
                        processError();
                        // Fatal: processError has already freed the stitcher and stopped the task.
                        // finally still runs, so the thread waits once more before returning
                        // unless destroy() has run.
                        if (hasFatalError()) {
                            return;
                        }
                        // Task error: the frame is skipped and finally waits for the next one.
                        if (hasTaskError()) {
                            continue; // 无需保存，直接下一帧
                        }
                        float trackingStatus[] = mStitcher.getTrackingStatus();
                        // Index 0 and index 2 of the status decide the key frame. For example, {1,
                        // x, 1} saves at once, and {1, x, 0} saves only while a line feed is
                        // pending.
                        if ((int) trackingStatus[0] == 1 && (int) trackingStatus[2] == 1) {    //保存当前单张照片
                            isKeyFrame = true;
                        }
                        if (!isKeyFrame) {
                            if ((int) trackingStatus[0] == 1 && lineFeeding) {  // 换行
                                isKeyFrame = true;
                            }
                        }
                        // The line-feed control follows index 0 of every tracked frame.
                        updateLineFeed(trackingStatus);

                        mFragment.updateJNIResult(trackingStatus, false);
                        DratelorCamera.logger.e(TAG, "isKeyFrame = " + isKeyFrame + " and isStartStitching = " + isStartStitching);
                        // isStartStitching is read again because the UI thread may have stopped
                        // the task during tracking.
                        if (isKeyFrame && isStartStitching) {
                            isTakingPicture = true;
                            DratelorCamera.logger.e(TAG, "start");
                            // A pending line feed ends the row with endRow. errorCode still holds
                            // the track result, so the check below looks at that code.
                            if (lineFeeding) {
                                mStitcher.endRow();
                            } else {
                                DratelorCamera.logger.e(TAG, "stitching");
                                errorCode = mStitcher.stitch(mFragment.mPano, mFragment.mPanoRoi);
                            }

                            // processError() returns true when there is no error message
                            if (processError()) {
                                // startTakePicture and finishTakePicture bracket the save, and
                                // finishTakePicture gets null when errorCode is 0.
                                mFragment.startTakePicture();
                                DratelorCamera.logger.e(TAG, "mSdkError=" + errorCode);
                                //检查截图是否有错，标记单张照片失败
                                mFragment.finishTakePicture(processErrorResult());
                                DratelorCamera.logger.e(TAG, "stop");
                                mFragment.updateJNIResult(trackingStatus, true);
                                DratelorCamera.logger.i(TAG, mStitcher.getLastImagePath());

                                //sdk callback
                                if (isImageFinished) {
                                    DratelorCamera.logger.i(TAG,
                                        "imageFinished, rejected call onTakeSinglePicture(ineffective)");
                                }
                                // The JSON only carries the version, so stitchingInfo is its text
                                // unless put threw.
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("stitchingInfoVersion", 1);
                                } catch (Exception e) {
                                }
                                String lastImagePath = mStitcher.getLastImagePath();
                                // The path is added before the callback, so the count passed is
                                // the new total; the third save passes 3.
                                mImages.add(lastImagePath);
                                String stitchingInfo = "";
                                if (jsonObject.length() > 0) {
                                    stitchingInfo = jsonObject.toString();
                                }
                                DratelorCamera.logger.i(TAG,
                                    "mStitcher.getLastImagePath() = " + lastImagePath);

                                // Each saved image is reported with a fresh random UUID.
                                DratelorCamera.getInstance()
                                    .onTakeSinglePicture(lastImagePath, mImages.size(),
                                        UUID.randomUUID().toString(), stitchingInfo);


                                mFragment.updateImageInfo(mImages.size(),
                                    mFragment.spaceStatus(mImages.size()));

                                lineFeeding = false; // ready to exit lineFeedMode
                                isTakingPicture = false;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in a pass is logged and the loop goes on through finally.
                DratelorCamera.logger.e(TAG, "frame processing failed: " + e);
            } finally {
                // Resets the guide when stopped. Clearing isProcessing reopens the frame gates,
                // and no wait happens once destroy() has run. No key frame is being saved any more,
                // whatever the stitcher returned.
                if (!isStartStitching && isRunThread) mFragment.updateJNIResult(null, false);
                isProcessing = false;
                isTakingPicture = false;
                if (isRunThread) waitThread();
            }
        }

        // Frame buffers are released once the loop has ended.
        data = null;
        rowData = null;
    }

    public boolean haveToTake() {
        // The fragment decides from the current image count.
        return mFragment.haveToTake(mImages.size());
    }

    /**
     * Returns true when the fragment reports the stop condition for the current count; before the
     * task has started it also sends an error-level hint.
     */
    public boolean haveToStopTake() {
        if (mFragment.haveToStopTake(mImages.size())) {
            if (isStarted()) {
                String tip = String.format(mFragment.getString(R.string.stitching_max_count_tip), mImages.size()).replaceAll("\n", "");
            } else
                mFragment.callbackHintUser(null, Constants.LEVEL_ERROR, true);
            return true;
        }
        return false;
    }

    public boolean isStarted() {
        return isStartStitching;
    }

    public boolean withGravity() {
        // Scans every sensor for an accelerometer; init passes the result to the stitcher.
        SensorManager sensorManager = (SensorManager) mFragment.getContext().getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        boolean isExist = false;
        for (Sensor sensor : sensors) {
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    public StitchingCameraThread(StitchingCameraFragment fragment, int taskId, String groupId, String basePath,
                                 ImageStitcher stitcher) {
        mFragment = fragment;
        mBasePath = basePath;
        currentTaskId = taskId;
        this.groupId = groupId;
        mStitcher = stitcher;
        // ErrorMessage maps stitcher codes to user text and needs both the stitcher and the
        // fragment.
        mErrorMessage = new ErrorMessage(stitcher, fragment);
    }

    /**
     * Stores the preview size, then sets up the stitcher once per task. Because initSuccess is set
     * even when init fails, a later call does not retry until doImageFinish clears the flag.
     */
    public void init(boolean run3D, int panoWidth, int panoHeight, int previewWidth, int previewHeight) {
        this.previewHeight = previewHeight;
        this.previewWidth = panoWidth;

        if (mStitcher == null) return;

        if (initSuccess) return;

        mStitcher.free();
        // The preview size is passed height first.
        errorCode = mStitcher.init("", "", "", run3D, withGravity(), panoWidth, panoHeight, previewHeight, previewWidth);
        initSuccess = true;
        // Zero means success. A failure shows the SDK dialog, and a success lets the sensor
        // listener start delivering changes.
        if (errorCode != 0/*SUCCESS*/) {
            mFragment.sdkInitFailDialog();
        } else {
            CameraSensorListener.getInstance().readyForSensorChanged();
        }
    }

    public void clearAll() {
        // An empty list makes no callback.
        if (!mImages.isEmpty()) {
            DratelorCamera.getInstance().onClear(mImages);
            mImages.clear();
        }
    }

    /**
     * Removes the only image and returns the screen to its start state: stitching is stopped, the
     * line feed is disabled, and the buttons, preview and guide are reset. The list must not be
     * empty, or get(0) throws.
     */
    public void deleteFirstPhoto() {
        DratelorCamera.getInstance().onClear(mImages.get(0));
        mImages.remove(0);
        isStartStitching = false;
        stopTakePhoto();
        mFragment.enableLineFeed(false);
        mFragment.showOrHideBottomButton(2);
        mFragment.clearPreview();
        mFragment.spaceStatus(0);
        mFragment.updateJNIResult(null, false);
    }

    /**
     * Runs only when stitching is stopped. Any earlier session is stopped and the start code
     * decides the flag. For example, code 0 leaves it true, while any fatal or task code, or a
     * warning with a message, clears it.
     */
    public void startCameraTakePhoto() {
        DratelorCamera.logger.i(TAG, "startOrStopTakePhoto isStartStitching = " + isStartStitching);
        if (!isStartStitching) {
            stopTakePhoto();
            isStartStitching = true;
            errorCode = mStitcher.start(mBasePath, true);
            isStartStitching = processError();
        }
    }

    /**
     * Stops the task, then tells the fragment that taking is complete and disables the line feed.
     */
    public void stopFinishTakePhoto() {
        DratelorCamera.logger.i(TAG, "gonna stop Stitching task ...");
        isStartStitching = false;
        stopTakePhoto();
        mFragment.takeCompleted();
        mFragment.enableLineFeed(false);
    }

    /**
     * One image is removed at once on the caller's thread while run() is idle. Otherwise the
     * removal is left to run() on its next frame.
     */
    public synchronized void rollbackClick() {
        // Holding the monitor keeps run() from setting isProcessing between this check and the
        // deletion.
        if (mImages.size() == 1 && !isProcessing) {
            deleteFirstPhoto();
        } else {
            // With more images, or while a frame is being processed, run() does the removal; with
            // one image run() posts back here once it is idle.
            rollback = true;
        }
    }

    public void updateLineFeed(float trackingStatus[]) {
        // The line-feed control is enabled only when index 0 of the status is 1.
        mFragment.enableLineFeed(trackingStatus[0] == 1);
    }

    public void lineFeed() {
        // Armed here, and cleared by run() after the next key frame is saved.
        lineFeeding = true;
    }

    /**
     * Reads the whole of info.json under the base path into a String, sized by available() and
     * decoded with the platform default charset. Returns null when the file is missing or reading
     * fails.
     */
    public String loadUpCVMLStitchingInfo() {
        String stitchingInfo = null;

        FileInputStream fis = null;
        try {
            DratelorCamera.logger.i(TAG,
                "gonna load stitching info file = " + mBasePath + "/info.json" + " ");
            fis = new FileInputStream(mBasePath + "/info.json");
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes);
            //读入了bytes的数据就等于读到了文件数据。
            //把字节数据转换成字符串数据。
            stitchingInfo = new String(bytes);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        DratelorCamera.logger.i(TAG, " stitching info ===> " + stitchingInfo + " ");
        return stitchingInfo;
    }

    public boolean canTakeImage() {
        // True only before any image is saved.
        return mImages.isEmpty();
    }

    @SuppressLint("DefaultLocale")
    public void checkIfStitchingReady() {
        if (isTimerLooping || isTakingPicture) {
            DratelorCamera.logger.i(TAG, "isTimerLooping or isTakingPicture, rejected imageFinish");
            return;
        }
        String stitchingInfo = loadUpCVMLStitchingInfo();
        //任务结束，阻止其他图片回调
        isImageFinished = true;

        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Gson gson = new Gson();
        // Gson parses into a map, and a malformed file throws JsonSyntaxException out of this
        // method.
        Map<String, Object> jsonInfo = gson.fromJson(stitchingInfo == null ? "{}" : stitchingInfo, type);

        DratelorCamera.logger.i(TAG, String.format("gonna check if stitching mode finished, mImages's size = %d \n" +
            " stitchingInfo = %s ", mImages.size(), stitchingInfo));

        if (!jsonInfo.containsKey("images") ||
            mImages.size() > ((List) jsonInfo.get("images")).size()) {

            DratelorCamera.logger
                .i(TAG, "stitching jsonInfo.size ... images's size = " + mImages.size()
                    + ", stitchingInfo's size = " +
                    (jsonInfo.containsKey("images") ?
                        (((List) jsonInfo.get("images")).size())
                        : 0) + " "
                );
            DialogHelper.showLoadingDialog(mFragment.getContext(),
                mFragment.getString(R.string.wait_stitching));
            //需要开启timer
            setupStitchingInfoLoopCheck();

        } else {
            DratelorCamera.logger
                .i(TAG, "succeed in stitching jsonInfo.size ..." +
                    (((List) jsonInfo.get("images")).size()));
            // The result carries the version and the raw file text as a string.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("stitchingInfoVersion", 1);
                jsonObject.put("info", stitchingInfo);
            } catch (Exception e) {
            }

            doImageFinish(jsonObject, stitchingInfo);
        }
    }

    /**
     * Stops future ticks, zeroes the duration and clears the flag so that a new finish can start.
     */
    public void cancelTimer() {
        if (stitchingCheckTimer != null) stitchingCheckTimer.cancel();
        timerLoopDurationMillis = 0L;

        isTimerLooping = false;
    }

    private void setupStitchingInfoLoopCheck() {
        cancelTimer();
        isTimerLooping = true;
        stitchingCheckTimer = new Timer();
        // The first check runs at once and then once per tick, on the Timer's own thread.
        stitchingCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The duration counts ticks, not real elapsed time.
                timerLoopDurationMillis += Constants.V_LOOP_CHECK_TIMER_TICK_MILLIS;
                String stitchingInfo = loadUpCVMLStitchingInfo();
                Type type = new TypeToken<Map<String, Object>>() {
                }.getType();
                Gson gson = new Gson();
                Map<String, Object> jsonInfo = gson.fromJson(stitchingInfo == null ? "{}" : stitchingInfo, type);

                if (jsonInfo.containsKey("images")) {
                    DratelorCamera.logger.i(TAG, "stitch waiting after "
                        + timerLoopDurationMillis + "ms, " +
                        "imageSize ==> " + mImages.size() + ", infoJson ==> " + stitchingInfo);

                    // Same completion rule as checkIfStitchingReady: listed images must be at
                    // least as many as those taken.
                    if (mImages.size() <= ((List) jsonInfo.get("images")).size()) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("stitchingInfoVersion", 1);
                            jsonObject.put("info", stitchingInfo);
                        } catch (Exception e) {
                        }
                        DialogHelper.dismissLoading();
                        DratelorCamera.logger.i(TAG, "stitch waiting" + stitchingInfo +
                            "----Finished");
                        doImageFinish(jsonObject, stitchingInfo);
                        // cancelTimer zeroes the duration, so the timeout check below does not
                        // fire in the same tick.
                        cancelTimer();
                    }

                }

                // On timeout the dialog is closed and the user is told.
                if (timerLoopDurationMillis > Constants.V_STITCHING_TIMER_LOOP_TIMEOUT) {
                    DialogHelper.dismissLoading();
                    // The Toast is shown on the main thread, as this Timer thread has no Looper.
                    Context context = mFragment.getContext();
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(context, "拼图超时，请重试", Toast.LENGTH_SHORT).show());
                    DratelorCamera.logger.i(TAG, "CVML stitching process is timeout! images = " +
                        mImages.toString() + ", infoJson from CVML = " + stitchingInfo);
                    cancelTimer();

                    // Clearing the flag lets the user start finishing again.
                    isImageFinished = false;
                }
            }
        }, 0, Constants.V_LOOP_CHECK_TIMER_TICK_MILLIS);

    }

    /**
     * Reports preview.jpg and the info JSON to the client, returns the task id and the preview
     * path in the result Intent, then closes the Activity. When polling succeeds this runs on the
     * Timer thread; initSuccess is cleared so the next task sets the stitcher up again.
     */
    private void doImageFinish(JSONObject stitchingInfo, String stitchingInfoRAW) {
        String imagePath = mBasePath + "/preview.jpg";

        DratelorCamera.getInstance().onStitchingComplete(imagePath, stitchingInfo);

        DratelorCamera.logger.i(TAG,
            "imageFinish" + stitchingInfoRAW + ";" + mImages.toString());

        Intent intent = new Intent();
        intent.putExtra("data", currentTaskId);
        intent.putExtra("stitchingPath", imagePath);

        mFragment.getActivity().setResult(Activity.RESULT_OK, intent);
        mFragment.getActivity().finish();
        initSuccess = false;
    }

    public void stopCameraRecording() {
        DratelorCamera.logger.i(TAG, "gonna stop Stitching task ...");
        // The flag drops incoming frames at once, while the stitcher stop is posted to the main
        // thread with zero delay, so it runs after the main thread's current work.
        isStartStitching = false;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mStitcher.stop();
                stopTakePhoto();
            }
        }, 0);
    }

    public void onClose() {
        stopCameraRecording();
        // The client gets the list of images taken before it is cleared.
        DratelorCamera.getInstance().onStitchingCancelled(mImages);
        if (!mImages.isEmpty()) mImages.clear();
    }

    /**
     * Stops the stitcher and clears the guide.
     */
    private void stopTakePhoto() {
        mStitcher.stop();
        mFragment.updateJNIResult(null, false);
    }

    /**
     * Matches the eight distance and angle warnings; processError shows these only as a direction
     * guide, not as a text hint.
     */
    private boolean isActionError() {
        switch (errorCode) {
            case ErrorMessage.WARN_DISTANCE_TOO_FAR:
            case ErrorMessage.WARN_DISTANCE_TOO_CLOSE:
            case ErrorMessage.WARN_YAW_TOO_SMALL:
            case ErrorMessage.WARN_YAW_TOO_LARGE:
            case ErrorMessage.WARN_PITCH_TOO_SMALL:
            case ErrorMessage.WARN_PITCH_TOO_LARGE:
            case ErrorMessage.WARN_ROLL_TOO_SMALL:
            case ErrorMessage.WARN_ROLL_TOO_LARGE:
                DratelorCamera.logger.i(TAG, "isActionError true mSdkError" + errorCode);
                return true;
            default:
                DratelorCamera.logger.i(TAG, "isActionError false mSdkError" + errorCode);
                return false;
        }
    }

    /**
     * Sorts errorCode into fatal, task, warning or none and shows it. A fatal error frees the
     * stitcher, stops the task and shows a dialog; a task error shows a failure tip; a warning
     * updates the guide and hints unless it is an action error. Returns true only when no message
     * was found; for example, code 0 only updates the guide and returns true.
     */
    private boolean processError() {
        String message = null;
        if (hasFatalError()) {
            message = mAppError.isEmpty() ? mErrorMessage.getMessage(errorCode) : mAppError;
            mStitcher.free();
            isStartStitching = false;
            mFragment.showFatalDialogHintUser("", message);
            DratelorCamera.logger.i(TAG, "Fatal Error[" + errorCode + "]: " + message);
        } else if (hasTaskError()) {
            // 任务警告：重新开始
            message = stitchingFail();
            if (message == null) {
                message = mErrorMessage.getMessage(errorCode);
            }
            if (message != null) {
                mFragment.callbackHintUser(message, Constants.LEVEL_ERROR);
            }
            DratelorCamera.logger.i(TAG, "Task Error[" + errorCode + "]: " + message);
        } else if (hasWarning()) {
            // 单次拍照警告：继续拍照
            if (errorCode == ErrorMessage.WARN_INVALID_ORIENTATION && mImages.isEmpty()) {
                DratelorCamera.logger.i(TAG, "set holdForSensorsUpdate = true");
                holdForSensorsUpdate = true;
            }
            message = mErrorMessage.getMessage(errorCode);
            mFragment.hintGuideMoveDirection(errorCode);

            if (!isActionError() && message != null) {
                mFragment.callbackHintUser(message, Constants.LEVEL_WARNING);
            }
            DratelorCamera.logger
                .i(TAG, "SDK Warning [" + errorCode + "]: " + message);
        } else {
            mFragment.hintGuideMoveDirection(errorCode);
        }
        return message == null;
    }

    /**
     * Uses the same order as processError but makes no UI calls; only a fatal error frees the
     * stitcher. Returns null when errorCode is 0 or negative.
     */
    private String processErrorResult() {
        String message = null;
        if (hasFatalError()) {
            message = mAppError.isEmpty() ? mErrorMessage.getMessage(errorCode) : mAppError;
            mStitcher.free();
            DratelorCamera.logger.i("message", "hasFatalError msg" + message);
        } else if (hasTaskError()) {
            // 任务警告：重新开始
            message = mErrorMessage.getMessage(errorCode);
            DratelorCamera.logger.i("message", "hasTaskError msg" + message);
        } else if (hasWarning()) {
            // 单次拍照警告：继续拍照
            message = mErrorMessage.getMessage(errorCode);
        }
        return message;
    }

    /**
     * Only a failed stitch gets a tip, the first-time one at most once; any other code returns
     * null so that the caller falls back to ErrorMessage.
     */
    public String stitchingFail() {
        if (errorCode == ErrorMessage.TASK_FAILED_TO_STITCH) {
            if (isFirstTakeError) {
                isFirstTakeError = false;
                return mFragment.getString(R.string.take_error_tip_first);
            }
            return mFragment.getString(R.string.take_error_tip_more);
        }
        return null;
    }

    public boolean hasFatalError() {
        // The ranges are: 300 and above is fatal, 200 to 299 is a task error, and 1 to 199 is a
        // warning. For example, 250 is a task error, while 0 or a negative code is none of the
        // three.
        return errorCode >= 300 || !mAppError.isEmpty();
    }

    public boolean hasTaskError() {
        return !hasFatalError() && errorCode >= 200;
    }

    public boolean hasWarning() {
        return !hasFatalError() && !hasTaskError() && errorCode > 0;
    }

    /**
     * Copies the Y plane, then V, then U, back to back into data, which is allocated only when
     * null and otherwise reused. JPEG copies its single plane into a new array, and any other
     * format gives an empty array.
     */
    public byte[] YUV_420_888toNV21(Image image) {
        if (image.getFormat() == ImageFormat.YUV_420_888) {
            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
            ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

            int ySize = yBuffer.remaining();
            int uSize = uBuffer.remaining();
            int vSize = vBuffer.remaining();

            if (data == null) data = new byte[ySize + uSize + vSize];

            //U and V are swapped
            yBuffer.get(data, 0, ySize);
            vBuffer.get(data, ySize, vSize);
            uBuffer.get(data, ySize + vSize, uSize);

            return data;
        } else if (image.getFormat() == ImageFormat.JPEG) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] data = new byte[buffer.capacity()];
            buffer.get(data);
            return data;
        }
        return new byte[0];
    }

}
