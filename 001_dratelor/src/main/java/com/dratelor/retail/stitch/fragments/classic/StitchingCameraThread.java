/*
 * Runs a worker loop that turns camera frames and user commands into saved single JPEG shots and,
 * in stitching mode, into per-frame calls to a native stitcher. Camera callbacks write the newest
 * frame into mYUVBytes through updateImageData or updateArrayByte under processingLock and then
 * notify the loop. run() wakes, takes the next queued command (or falls back to preview), copies
 * the frame into yuvBytesProcessing and passes it to processKeyframe. In stitching mode the native
 * output drives overlap hints and take, rollback and finish handling; otherwise take, rollback and
 * finish are handled directly on the frame. setRotate must be called before frames are processed
 * so sizes and rotation are known, and attachWorkerThread lets destroy join the thread.
 */
package com.dratelor.retail.stitch.fragments.classic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.Image;

import androidx.annotation.NonNull;

import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.utils.CameraUtils;
import com.dratelor.retail.stitch.utils.ImageUtils;
import com.dratelor.retail.stitch.utils.JSONUtils;
import com.dratelor.retail.stitch.utils.YuvUtils;
import com.dratelor.retail.zhiwei.IMStitchGSDKLib.IMStitchGSDKLib;
import com.dratelor.retail.zhiwei.IMStitchGSDKLib.InOutPutData;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Meant to be run on its own thread; the camera, the UI buttons and the loop share state through
 * processingLock, the monitor on this object and the command queue.
 */
public class StitchingCameraThread implements Runnable {
    private static final String TAG = StitchingCameraThread.class.getCanonicalName();
    /**
     * These codes serve both as queued commands and as the isUnitImage value sent to the native
     * stitcher.
     */
    public static final int IMAGE_PREVIEW = 0; // 画面预览、处理
    public static final int IMAGE_TAKE = 1; // 产地一张单图
    public static final int IMAGE_ROLLBACK = 2; // 撤销一张单图
    public static final int IMAGE_INIT = 3; // 初始化
    public static final int IMAGE_FINISH = 4; // 结束，产出全景图
    /**
     * Format code put into inputData.bufferFormat, matching the NV21 layout that the frame
     * converters produce.
     */
    public static final int IM_BUFFER_FORMAT_YUV420_NV21 = 2;
    /**
     * Saved single-image paths in shot order; a path's position is the image index used in pair
     * JSON, bestPovIndex and fragment callbacks.
     */
    public final List<String> mImages = new ArrayList<>();
    boolean isRunning = true;
    /**
     * Takes counted by run() but not yet saved; added to mImages.size() in the limit check so
     * queued takes cannot overshoot the limit. Given back when a take is saved, rejected by the
     * native stitcher, or handled in non-stitching mode.
     */
    int photoTakingCount = 0;
    // Buffers (protected by processingLock)
    private final Object processingLock = new Object();  // Lock for buffer access
    byte[] mYUVBytes = null;  // NV21 format data from camera
    byte[] rowData = null;  // Row buffer for YUV conversion
    byte[] rotatedBytes = null;  // Rotated image buffer
    byte[] yuvBytesProcessing = null;  // Processing buffer for algorithm
    // Image metadata
    int mCurrentCallBackIndex = 0;  // Callback counter for unique filenames
    int mImageWidth = 0;  // Camera image width
    int mImageHeight = 0;  // Camera image height
    /**
     * Set in setRotate as a portrait-shaped size: the smaller camera side as width and the larger
     * as height.
     */
    int mJNIInputWidth = 0;  // Width for algorithm input
    int mJNIInputHeight = 0;  // Height for algorithm input
    String mJNILogPath = "";  // Log path
    StitchingCameraFragment mFragment;
    IMStitchGSDKLib mStitcher;
    /**
     * Orientation passed to the native stitcher and, in stitching mode, to the NV21 rotation
     * before saving.
     */
    int mRotate;
    int currentTaskId = 0;  // Task ID
    String groupId = "";  // Task group ID
    /**
     * Each entry is the mImages index a best-POV frame was saved at; the last entry is reported as
     * bestPov on finish.
     */
    List<Integer> bestPovIndex = new ArrayList<>();  // Indices of best POV frames
    boolean isStitching = true;  // Stitching mode flag
    boolean isImageQualityEnabled = false;  // Image quality detection flag
    boolean isFirstTakeError = true;  // First error flag
    /**
     * Formats the curTime stamp put into every native input.
     */
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // State flags
    private volatile boolean isImageFinished = false;  // Stitching finish flag
    /**
     * True while a callback converts or copies a frame; preview frames that arrive meanwhile are
     * dropped, while non-preview states are still taken in.
     */
    private volatile boolean isProcessing = false;  // Image processing flag
    /**
     * Action used when the queue is empty; reset to preview after every pass.
     */
    private volatile int mCurrentUnitImage = IMAGE_PREVIEW;  // Current processing state (IMAGE_PREVIEW/IMAGE_TAKE/IMAGE_ROLLBACK)

    // Lock-free command queue
    private final ConcurrentLinkedQueue<Integer> commandQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set while a take is being saved; a finish that arrives while it is set is refused.
     */
    final AtomicBoolean isTakingPicture = new AtomicBoolean(false);  // Concurrent guard flag
    private volatile Thread mWorkerThread;  // Worker thread reference
    private String mBasePath = "";  // Image save path
    /**
     * Minimum currentHintOverlap once at least one image exists; an overlap of 35, for example,
     * disables the take button and shows the overlap tip.
     */
    public final int mOverlapThreshold = 40;  // Overlap threshold
    /**
     * One entry per saved image, in step with mImages: entry 0 is an empty object and entry i
     * describes the pair (i-1, i).
     */
    public final List<JSONObject> mImagePairJsonsCached = new ArrayList<>();  // Image pair JSON cache

    /**
     * Only stores configuration; image sizes and rotation come later from setRotate.
     */
    public StitchingCameraThread(StitchingCameraFragment fragment,
                                 IMStitchGSDKLib imStitchGSDKLib,
                                 String logPath,
                                 int currentTaskId,
                                 String groupId,
                                 String basePath,
                                 boolean isStitching,
                                 boolean isImageQualityEnabled) {
        this.mFragment = fragment;
        this.mStitcher = imStitchGSDKLib;
        this.mJNILogPath = logPath;
        this.mBasePath = basePath;
        this.currentTaskId = currentTaskId;
        this.groupId = groupId;
        this.isStitching = isStitching;
        this.isImageQualityEnabled = isImageQualityEnabled;
    }

    /**
     * Must be given the thread that runs this Runnable so destroy can join and, if needed,
     * interrupt it.
     */
    public void attachWorkerThread(Thread thread) {
        this.mWorkerThread = thread;
    }

    // ===== Command Dispatchers =====

    /**
     * Take single image
     */
    public void takePicture() {
        DratelorCamera.logger.i(TAG, "in takePicture, Button_Take Clicked");
        // Drop pending preview and take commands before queueing a new take
        commandQueue.removeIf(command -> command == null || command == IMAGE_PREVIEW || command == IMAGE_TAKE);
        commandQueue.offer(IMAGE_TAKE);
        notifyThread();
    }

    /**
     * Rollback last image
     */
    public void rollback() {
        DratelorCamera.logger.i(TAG, "in rollback, Button_Rollback Clicked ");
        // Not de-duplicated, so two taps undo two images.
        commandQueue.offer(IMAGE_ROLLBACK);
        notifyThread();
    }

    /**
     * Finish stitching and generate panorama
     */
    public void finishStitching() {
        DratelorCamera.logger.i(TAG, "in finishStitching, Button_Finish Clicked");
        commandQueue.offer(IMAGE_FINISH);
        notifyThread();
    }

    @Override
    public void run() {
        // Ends once destroy clears isRunning, a finish sets isImageFinished, or there is no
        // fragment.
        while (isRunning && !isImageFinished && mFragment != null && isRunning) {

            // Every action needs frame data, so queued commands also wait here until a frame
            // arrives; the wait lasts at most 500 ms.
            if (mYUVBytes == null) {
                // Wait for data, but wake up when commands arrive
                waitThread();
                continue;
            } else {
                try {
                    // Process command queue (by dispatcher's registration order)
                    Integer command = commandQueue.poll();
                    // A queued command wins over the default state, and only one command is
                    // handled per frame.
                    int action = (command != null) ? command : mCurrentUnitImage;
                    photoTakingCount = Math.max(0, photoTakingCount);

                    // Stop taking once the maximum image count is reached
                    if (action == IMAGE_TAKE) {
                        // The count does not yet include this take. Because this continue is
                        // inside the try, the finally block still runs, so the frame is dropped
                        // and the callback index advances.
                        if (haveToStopTake(photoTakingCount)) {
                            continue;
                        }
                    }

                    // Abort: If stitching is finished, ignore any new commands
                    if (isImageFinished) {
                        continue;
                    }

                    // Keeps the take button off while the session is finishing.
                    if (action == IMAGE_FINISH || action == IMAGE_INIT) {
                        mFragment.takePictureEnable(false);
                    }
                    if (action == IMAGE_TAKE) {
                        // Reserves a slot for this take before it is saved, so the next limit
                        // check counts it.
                        photoTakingCount++;
                    }

                    // Copy data to avoid lock contention
                    synchronized (processingLock) {
                        // Also runs the finally block, so the loop waits for the next frame.
                        if (mYUVBytes == null) continue;
                        // Ensure mYUVBytes is not null within the lock, then copy it into the processing buffer
                        try {
                            // The processing buffer only grows; a larger one left from earlier is
                            // reused.
                            if (yuvBytesProcessing == null || yuvBytesProcessing.length < mYUVBytes.length) {
                                yuvBytesProcessing = new byte[mYUVBytes.length];
                            }
                            // The copy lets the camera callback overwrite mYUVBytes while the
                            // slower processing below runs outside the lock.
                            System.arraycopy(mYUVBytes, 0, yuvBytesProcessing, 0, mYUVBytes.length);
                        } catch (OutOfMemoryError e) {
                            // 内存不足时直接丢弃当前帧
                            DratelorCamera.logger.e(TAG, "OOM allocating yuvBytesProcessing, drop frame: " + e.getMessage());
                            yuvBytesProcessing = null; // 释放部分已分配的内存
                            continue;
                        }
                    }
                    // Runs outside processingLock so frame callbacks are not held up by native
                    // processing.
                    processKeyframe(action, yuvBytesProcessing);

                    // Reset current action
                    if (action != IMAGE_PREVIEW) {
                        // Re-enables taking after a non-preview action, but only when at least one
                        // image is saved.
                        if (!mImages.isEmpty() && mFragment != null) {
                            final StitchingCameraFragment fragment = mFragment;
                            if (fragment != null)
                                fragment.takePictureEnable(true);
                        }
                    }
                    mCurrentUnitImage = IMAGE_PREVIEW;
                    // 不在循环中立即清空mYUVBytes，避免阻塞相机回调
                    // mYUVBytes将在finally块或下次updateImageData时更新
                } catch (Exception e) {
                    DratelorCamera.logger.e(TAG, e.getMessage());
                } finally {
                    // 现在 mYUVBytes 已经在前面安全复制了，可以安全清空了
                    // 这样相机回调可以立即写入新数据，提高实时性
                    synchronized (processingLock) {
                        // Clearing the frame means each frame is processed at most once; the next
                        // pass waits for a fresh callback.
                        mYUVBytes = null;
                    }
                    mCurrentUnitImage = IMAGE_PREVIEW;
                    // Advances once per pass, so only the first pass sees index 0 and is sent as
                    // IMAGE_INIT; it also makes saved file names differ.
                    mCurrentCallBackIndex++;
                    if (isImageFinished) {
                        isRunning = false;
                    } // Child thread exit
                    // Skips the wait when commands are pending, so they are handled as soon as a
                    // frame is present.
                    if (isRunning && commandQueue.isEmpty()) {
                        // Sleep to save CPU, but wakeable by notify
                        waitThread();
                    }
                }
            }

        }

        // 线程退出时清理大内存 buffer，避免 OOM
        mYUVBytes = null;
        rowData = null;
        rotatedBytes = null;
        yuvBytesProcessing = null;

    }

    /**
     * Stores rotation and frame size and derives the native input size; the frame converters and
     * rotations rely on these values.
     */
    public void setRotate(int rotate, int imageWidth, int imageHeight) {

        // 分辨率变化时清空 public byte[]，防止不同尺寸数据混用
        if (this.mImageWidth != imageWidth || this.mImageHeight != imageHeight) {
            synchronized (processingLock) {
                yuvBytesProcessing = null;
                rotatedBytes = null;
                rowData = null;
                mYUVBytes = null;
            }
        }

        mRotate = rotate;
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
        // For a 1920x1080 camera frame the native input is 1080 wide and 1920 high, whatever the
        // camera's orientation.
        mJNIInputHeight = Math.max(imageHeight, imageWidth);
        mJNIInputWidth = Math.min(mImageHeight, mImageWidth);
    }

    /**
     * Converts a YUV_420_888 Image into NV21 in mYUVBytes, reusing the byte and row buffers handed
     * back by the converter.
     */
    public void updateImageData(@NonNull Image image, int state) {
        synchronized (processingLock) {
            // Drops a preview frame while another callback is converting; the image is still
            // closed so the camera can reuse it.
            if (this.isProcessing && state == IMAGE_PREVIEW) {
                image.close();
                return;
            }
            this.isProcessing = true;
        }
            try {
                synchronized (processingLock) {
                    // Conversion happens under the lock so run() never copies a half-written
                    // frame.
                    CameraUtils.YuvConvertResult yuvResult = CameraUtils.YUV_420_888toNV21_cached(mYUVBytes, rowData, image);
                    mYUVBytes = yuvResult.data;
                    rowData = yuvResult.rowData;
                }
            } catch (OutOfMemoryError e) {
                DratelorCamera.logger.e(TAG, "OOM in YUV convert, drop frame: " + e.getMessage());
                synchronized (processingLock) {
                    mYUVBytes = null;
                    this.isProcessing = false;
                }
                return;  // 跳过这一帧，不崩溃
            } catch (Exception e) {
                // Reset isProcessing in all error paths
                DratelorCamera.logger.e(TAG, "Failed to convert YUV, exception caught! ==> " + e.getMessage());
                synchronized (processingLock) {
                    this.isProcessing = false;
                }
                return;  // Exit this method
            } finally {
                // Closes the image on every path, including OOM and failed conversions.
                image.close();
            }

        // 正常完成处理，重置isProcessing标志
        synchronized (processingLock) {
            this.isProcessing = false;
        }
        // Wakes the loop only after a frame was stored successfully.
        notifyThread();
    }

    /**
     * 更新来自相机回调的字节数组数据
     */
    public void updateArrayByte(byte[] data, int state) {
        // Same hand-off as updateImageData for frames already delivered as byte arrays; a null
        // array leaves mYUVBytes as it was but still wakes the loop.
        synchronized (processingLock) {
            if (this.isProcessing && state == IMAGE_PREVIEW) {
                return;
            }
            this.isProcessing = true;

            try {
                if (data != null) {
                    try {
                        // 复用 array，避免频繁分配内存导致卡顿
                        if (mYUVBytes == null || mYUVBytes.length < data.length) {
                            mYUVBytes = new byte[data.length];
                        }
                        System.arraycopy(data, 0, mYUVBytes, 0, data.length);
                    } catch (OutOfMemoryError e) {
                        DratelorCamera.logger.e(TAG, "OOM in updateArrayByte, drop frame: " + e.getMessage());
                        mYUVBytes = null;
                    }
                }
            } finally {
                // CRITICAL: All exit paths MUST reset isProcessing to avoid deadlock
                this.isProcessing = false;
            }
        }

        notifyThread();
    }

    /**
     * Waits on this object's monitor for at most 500 ms, so the loop rechecks its exit conditions
     * even without a notify; an interrupt, as sent by destroy, only ends the wait early.
     */
    public void waitThread() {
        synchronized (this) {
            try {
                wait(500); // Wait at most 500ms
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Wakes the single worker waiting in waitThread; a notify with no one waiting is simply lost,
     * which the 500 ms wait bound covers.
     */
    public void notifyThread() {
        synchronized (this) {
            try {
                notify();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Asks the fragment using the count of saved images only.
     */
    public boolean haveToTake() {
        return mFragment != null && mFragment.haveToTake(mImages.size());
    }

    /**
     * Checks saved plus pending takes against the fragment's limit; with 9 saved and 1 pending the
     * fragment is asked about 10. Returns false when no fragment is attached.
     */
    public boolean haveToStopTake(int pendingTakes) {
        if (mFragment == null) {
            return false;
        }
        // Counts saved images plus pendingTakes pending ones against the fragment's limit.
        if (mFragment.haveToStopTake(mImages.size() + pendingTakes)) {
            String msg = String.format(mFragment.getString(R.string.stitching_max_count_tip), mImages.size()).replace("\n", "");
            return true;
        }
        return false;
    }

    /**
     * Reports the images to DratelorCamera before both lists are cleared together, keeping them in
     * step.
     */
    public void clearAll() {
        if (!mImages.isEmpty()) {
            DratelorCamera.getInstance().onClear(mImages);
            mImages.clear();
            mImagePairJsonsCached.clear();
        }
    }

    /**
     * Shutdown order matters: flags first so the loop stops, then data, then a wake-up so a
     * waiting loop sees the flags, then a bounded join.
     */
    public void destroy() {
        // 1. Signal shutdown first
        this.isRunning = false;
        this.isImageFinished = true;

        // 2. Clear command queue
        commandQueue.clear();

        // 3. Clear data with lock protection
        synchronized (processingLock) {
            this.isProcessing = false;
            bestPovIndex.clear();
            mYUVBytes = null;
            rowData = null;
            rotatedBytes = null;
            yuvBytesProcessing = null;
            mCurrentCallBackIndex = 0;
            mImages.clear();
            mImagePairJsonsCached.clear();
        }

        // 4. Wake up waiting thread so it can exit
        notifyThread();

        // 5. Interrupt thread if needed
        Thread t = mWorkerThread;
        // Skips the join when destroy runs on the worker itself, since a thread cannot join
        // itself.
        if (t != null && t.isAlive() && t != Thread.currentThread()) {
            try {
                // Waits up to 800 ms for the loop to exit, then interrupts it if it is still
                // alive.
                t.join(800);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status instead of losing it.
                Thread.currentThread().interrupt();
            }
            if (t.isAlive()) {
                t.interrupt();
            }
        }
        mWorkerThread = null;

        try {
            // Releases the shared native input and output data; any failure is ignored so shutdown
            // completes.
            InOutPutData.getInstance().clear();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reports cancellation with the current list, then clears both lists together.
     */
    public void onClose() {
        DratelorCamera.getInstance().onStitchingCancelled(mImages);
        if (!mImages.isEmpty()) {
            mImages.clear();
            mImagePairJsonsCached.clear();
        }

    }

    /**
     * Acts on a successful native result for a take, rollback, finish or other action, using the
     * frame the native call consumed.
     */
    public void processKeyFrameOfStitching(int type, InOutPutData.OutputData outputData, InOutPutData.InputData inputData) {

        if (type == IMAGE_TAKE) {
            DratelorCamera.logger.i(TAG, "[IMAGE_TAKE] stitching processKeyFrame... ");

            // Check if a picture is already being processed
            // Atomically check if isTakingPicture equals false, if so, set to true.
            if (isTakingPicture.compareAndSet(false, true) && !haveToStopTake(0)) {
                DratelorCamera.logger.i(TAG, "Atomically check if isTakingPicture equals false, if so, set to true.");
                try {
                    byte[] data = inputData.imgbuffer;

                    // 复用 rotatedBytes，避免频繁分配内存
                    if (rotatedBytes == null || rotatedBytes.length < data.length) {
                        try {
                            rotatedBytes = new byte[data.length];
                        } catch (OutOfMemoryError e) {
                            DratelorCamera.logger.e(TAG, "OOM allocating rotatedBytes(stitching): " + e.getMessage());
                            rotatedBytes = null;
                            return;  // 放弃这一张，不崩溃
                        }
                    }

                    // Record if this is the best POV frame
                    if (outputData.currentImageFrameIndex == outputData.currentBestPovFrameIndex) {
                        bestPovIndex.add(mImages.size());
                    }

                    // Rotates by mRotate and saves with the portrait-shaped native size, so the
                    // JPEG matches the rotated data.
                    YuvUtils.rotateNV21(data, mImageWidth, mImageHeight, rotatedBytes, mRotate);
                    File file = ImageUtils.save(String.join(File.separator, mBasePath, UUID.randomUUID().toString() + "_" + mCurrentCallBackIndex + ".jpg"), rotatedBytes, mJNIInputWidth, mJNIInputHeight);

                    synchronized (mImages) {
                        mImages.add(file.toString());
                        // The saved take gives back the slot run() reserved for it.
                        photoTakingCount = Math.max(0, photoTakingCount - 1);
                    }

                    if (mFragment != null)
                        mFragment.callbackTakeImage(file.toString(), outputData.currentPanoramaImage, outputData.currentPanormaImageWidth, outputData.currentPanormaImageHeight, mImages.size(), true);

                    // Drops the panorama reference once the fragment has received it.
                    outputData.currentPanoramaImage = null;

                    JSONObject pairJson = new JSONObject();
                    // From the second image on, records the pair with the previous image; the
                    // third image, for example, gets image1Index 1 and image2Index 2.
                    if ((mImages.size() > 1)) {
                        try {
                            pairJson.put("image1Index", mImages.size() - 2);
                            pairJson.put("image2Index", mImages.size() - 1);
                            pairJson.put("pixelCorrespondence", new JSONArray());
                            // The homography is serialized with Gson and parsed back as a
                            // JSONArray; a failure leaves a partly filled object.
                            pairJson.put("homography", new JSONArray(new Gson().toJson(outputData.currentHomography)));
                        } catch (Exception ignored) {
                        }
                    }
                    // Added even when empty, so the cache stays in step with mImages.
                    mImagePairJsonsCached.add(pairJson);

                    if (isImageQualityEnabled) {
                        if (mFragment != null)
                            mFragment.imageQualityEvaluate(file.getPath(), mImages.size(), UUID.randomUUID().toString(), pairJson.length() > 0 ? pairJson.toString() : "", currentTaskId);
                    } else {
                        DratelorCamera.getInstance().onTakeSinglePicture(file.getPath(), mImages.size(), UUID.randomUUID().toString(), pairJson.length() > 0 ? pairJson.toString() : "");
                    }
                } finally {
                    // Always reset the flag, even if exceptions occur
                    isTakingPicture.set(false);
                }
                inputData.imgbuffer = null;
            } else {
                DratelorCamera.logger.w(TAG, "Rejected IMAGE_TAKE because a picture is already being processed.");
                inputData.imgbuffer = null;
            }
        } else if (type == IMAGE_ROLLBACK) {
            DratelorCamera.logger.i(TAG, "[IMAGE_ROLLBACK] stitching processKeyFrame... ");

            // 确保列表与缓存始终同步移除最后一项，避免偏移
            synchronized (mImages) {
                if (!mImages.isEmpty()) {
                    int lastIndex = mImages.size() - 1;
                    DratelorCamera.getInstance().onClear(mImages.get(lastIndex));
                    mImages.remove(lastIndex);
                    mImagePairJsonsCached.remove(lastIndex);
                }
            }
            // Drops the last best-POV entry if it points at the removed image; with bestPovIndex
            // [0, 2] and a rollback from 3 to 2 images, 2 >= 2 removes the 2.
            if (!bestPovIndex.isEmpty() && bestPovIndex.get(bestPovIndex.size() - 1) >= mImages.size()) {
                bestPovIndex.remove(bestPovIndex.size() - 1);
            }
            if (mFragment != null)
                mFragment.callbackRollback(mImages.size(), outputData.currentPanoramaImage, outputData.currentPanormaImageWidth, outputData.currentPanormaImageHeight, "");
            outputData.currentPanoramaImage = null;
            inputData.imgbuffer = null;
        } else if (type == IMAGE_FINISH) {
            DratelorCamera.logger.i(TAG, "[IMAGE_FINISH] stitching processKeyFrame... ");

            // A finish that arrives during a take returns without finishing, and the command is
            // not queued again.
            if (!isTakingPicture.get()) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Uses the last recorded best-POV index, or 0 if none was recorded.
                    jsonObject.put("bestPov", bestPovIndex.size() <= 0 ? 0 : bestPovIndex.get(bestPovIndex.size() - 1));
                    // Scale that brings the native height to 320; for a height of 1920 this is
                    // about 0.1667.
                    jsonObject.put("resize", 320.0 / mJNIInputHeight);
                    jsonObject.put("retryHomo", 0);
                    // Only real pairs are sent; the empty first entry is skipped.
                    jsonObject.put("pair", buildImagePairsArray(mImagePairJsonsCached));
                } catch (Exception ignored) {
                }

                String stitchingPath = String.join(File.separator, mBasePath, groupId + "_" + currentTaskId + ".jpg");
                // Once set, the run loop stops after this pass and ignores further commands.
                isImageFinished = true;
                DratelorCamera.logger.i(TAG, "stitching path ==> " + stitchingPath);
                DratelorCamera.getInstance().onStitchingComplete(stitchingPath, jsonObject);

                // 释放可能存在的大内存对象，避免后台停留导致 OOM
                releaseLargeBuffersLocked();

                // 完成拍摄后退出当前页面
                Activity activity = mFragment != null ? mFragment.getActivity() : null;
                // Returns the task id and stitching path to the caller only if the activity is
                // still alive.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    Intent intent = new Intent();
                    intent.putExtra("data", currentTaskId);
                    intent.putExtra("stitchingPath", stitchingPath);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            } else {
                DratelorCamera.logger.i("imageFinish", "isTimerLooping or isTakingPicture, rejected imageFinish");
                return;
            }
            inputData.imgbuffer = null;
        } else {
            DratelorCamera.logger.i(TAG, "[IMAGE_OTHER] stitching processKeyFrame... " + type);
            inputData.imgbuffer = null;
        }
    }

    /**
     * Handles take, rollback and finish directly on the frame without the native stitcher; preview
     * frames never reach here.
     */
    public void processKeyFrameOfNonStitching(int type, byte[] data) {
        if (type == IMAGE_TAKE) {
            DratelorCamera.logger.i(TAG, "[IMAGE_TAKE] non stitching processKeyFrame... ");

            try {
                // Atomically check if isTakingPicture equals false, if so, set to true.
                if (!isTakingPicture.compareAndSet(false, true) || haveToStopTake(0)) {
                    DratelorCamera.logger.w(TAG, "Rejected IMAGE_TAKE because a picture is already being processed.");
                    return;
                }
                // 复用 rotatedBytes，避免频繁分配内存
                if (rotatedBytes == null || rotatedBytes.length < data.length) {
                    try {
                        rotatedBytes = new byte[data.length];
                    } catch (OutOfMemoryError e) {
                        DratelorCamera.logger.e(TAG, "OOM allocating rotatedBytes(non-stitching): " + e.getMessage());
                        rotatedBytes = null;
                        return;  // 放弃这一张，不崩溃
                    }
                }

                DratelorCamera.logger.i(TAG, "mRotate ==> " + mRotate);
                // Always rotates by 90 degrees here; mRotate is only logged above.
                YuvUtils.rotateNV21(data, mImageWidth, mImageHeight, rotatedBytes, 90);
                String imagePath = String.join(File.separator, mBasePath, UUID.randomUUID().toString() + "_" + mCurrentCallBackIndex + ".jpg");
                File file = ImageUtils.save(imagePath, rotatedBytes, mJNIInputWidth, mJNIInputHeight);

                synchronized (mImages) {
                    mImages.add(file.toString());
                }

                if (mFragment != null)
                    mFragment.callbackTakeImage(file.toString(), null, 0, 0, mImages.size(),false);

                DratelorCamera.logger.e(TAG, "trigger in processKeyFrame, isEnableDetect ==> " + isImageQualityEnabled + ", imagePath ==> " + imagePath);
                if (isImageQualityEnabled) {
                    if (mFragment != null)
                        mFragment.imageQualityEvaluate(file.getPath(), mImages.size(), UUID.randomUUID().toString(), "", currentTaskId);
                } else {
                    DratelorCamera.getInstance().onTakeSinglePicture(file.getPath(), mImages.size(), UUID.randomUUID().toString(), "");
                }
            } catch (Exception e) {
                DratelorCamera.logger.i(TAG, "in processKeyFrameOfNonStitching, Exception caught ==> " + e.getMessage());
            } finally {
                // Always reset the flag, even if exceptions occur
                isTakingPicture.set(false);
                // The take is handled within this pass, so its slot from run() is given back.
                photoTakingCount = Math.max(0, photoTakingCount - 1);
            }
        } else if (type == IMAGE_ROLLBACK) {
            DratelorCamera.logger.i(TAG, "[IMAGE_ROLLBACK] non stitching processKeyFrame... ");

            // Only mImages is trimmed here; nothing is added to the pair cache in this mode.
            synchronized (mImages) {
                if (!mImages.isEmpty()) {
                    DratelorCamera.getInstance().onClear(mImages.get(mImages.size() - 1));
                    mImages.remove(mImages.size() - 1);
                }
            }
            if (mFragment != null)
                mFragment.callbackRollback(mImages.size(), null, 0, 0, !mImages.isEmpty() ? mImages.get(mImages.size() - 1) : "");
        } else if (type == IMAGE_FINISH) {
            DratelorCamera.logger.i(TAG, "[IMAGE_FINISH] non stitching processKeyFrame... ");

            if (!isTakingPicture.get()) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // bestPovIndex is only added to in stitching mode, so this is normally 0 here.
                    jsonObject.put("bestPov", bestPovIndex.size() <= 0 ? 0 : bestPovIndex.get(bestPovIndex.size() - 1));
                    jsonObject.put("resize", 320.0 / mJNIInputHeight);
                    jsonObject.put("retryHomo", 0);
                    jsonObject.put("pair", new JSONArray());
                } catch (Exception ignored) {
                }

                // Set before reporting completion so the run loop stops after this pass.
                isImageFinished = true;
                String stitchingPath = String.join(File.separator, mBasePath, groupId + "_" + currentTaskId + ".jpg");
                DratelorCamera.logger.e(TAG, "trigger in processKeyFrame, isEnableDetect ==> " + isImageQualityEnabled + ", stitchingPath ==> " + stitchingPath);
                DratelorCamera.getInstance().onStitchingComplete(stitchingPath, jsonObject);

                // 单预览/非拼接模式完成后释放大 buffer，避免残留占用 OOM
                releaseLargeBuffersLocked();

                // 完成拍摄后退出当前页面
                Activity activity = mFragment != null ? mFragment.getActivity() : null;
                // Without a live activity there is nothing to return the result to.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("data", currentTaskId);
                intent.putExtra("stitchingPath", stitchingPath);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            } else {
                DratelorCamera.logger.i("IMAGE_FINISH", "isTimerLooping or isTakingPicture, rejected imageFinish");
            }
        }
    }

    /**
     * Sends one frame through either the direct non-stitching path or the native stitcher and
     * reacts to the result; returns at once after shutdown or without a fragment.
     */
    private void processKeyframe(int type, byte[] data) {
        if (mFragment == null || !isRunning) {
            return;
        }
        // In non-stitching mode preview frames are ignored and the take button is re-enabled after
        // every pass.
        if (!isStitching) {
            if (type == IMAGE_PREVIEW) {
                // Do nothing
            } else {
                processKeyFrameOfNonStitching(type, data);
            }
            mFragment.enableJNIPhoto(true);
            return;
        }
        // Fresh input and output objects for this frame come from the shared InOutPutData
        // instance.
        InOutPutData.InputData inputData = InOutPutData.getInstance().createInputData();
        InOutPutData.OutputData outputData = InOutPutData.getInstance().createOutputData();
        if (inputData != null) {
            inputData.orientation = mRotate;
            inputData.bufferFormat = IM_BUFFER_FORMAT_YUV420_NV21;
            inputData.bufferWidth = mJNIInputWidth;
            inputData.bufferHeight = mJNIInputHeight;
            inputData.imgbuffer = data;
            inputData.curIndexFrame = mCurrentCallBackIndex;
            // The first frame initializes the stitcher
            inputData.isUnitImage = mCurrentCallBackIndex == 0 ? IMAGE_INIT : type;
            inputData.curTime = sdf.format(new Date());
            inputData.logPath = mJNILogPath;
            inputData.curIndexUUID = mCurrentCallBackIndex + "";
        }
        if (inputData != null && inputData.isUnitImage == IMAGE_TAKE) {
            DratelorCamera.logger.i(TAG, "TakeStart: " + "mRotate ==> " + mRotate + ", mJNIInputWidth ==> " + mJNIInputWidth + ", mJNIInputHeight ==> " + mJNIInputHeight);
        }
        DratelorCamera.logger.i("JNIStart", JSONUtils.getJSONString("isUnitImage", inputData.isUnitImage));
        // A result of 0 means success; any other value is handled as an error below.
        int result = mStitcher.nativeRunInterface(inputData, outputData);
        DratelorCamera.logger.i("JNIEnd", JSONUtils.getJSONString(
                "isUnitImage", inputData.isUnitImage,
                "UUID", inputData.curIndexUUID,
                "resultInt", result,
                "BasePOV", outputData.currentBestPovFrameIndex,
                "index", outputData.currentImageFrameIndex,
                "hintStatus", outputData.currentHintStatus,
                "hintLine", outputData.isValidHintLines,
                "hintOverlap", outputData.currentHintOverlap,
                "Homography", new Gson().toJson(outputData.currentHomography)
        ));

        // Rechecks after the native call because destroy may have run meanwhile.
        if (mFragment == null || !isRunning) {
            return;
        }
        // The overlap zone is reported for every frame, including failed ones.
        mFragment.callbackOverlapZone(outputData);
        if (result != 0) {
            // A rejected take gives back its slot in photoTakingCount and shows a tip instead of
            // an error callback.
            if (outputData.isUnitImage == IMAGE_TAKE) {
                photoTakingCount = Math.max(0, photoTakingCount - 1);
                mFragment.dismissModelLoading();
                mFragment.showWarningTips(!isFirstTakeError && mFragment.isModeSwitchAllowed
                        ? mFragment.getString(R.string.take_error_tip_more)
                        : mFragment.getString(R.string.take_error_tip_first), 1500);
            } else {
                mFragment.callbackJNIError(result);
            }
            // 不设置 isTakingPicture，因为单图错误不需要阻塞后续操作
            mFragment.enableJNIPhoto(false);
            return;
        }

        // Take, rollback, finish and init results go to processKeyFrameOfStitching; init falls
        // into its last branch there.
        if (outputData.isUnitImage != IMAGE_PREVIEW) {
            // 拍摄、撤销或结束
            processKeyFrameOfStitching(outputData.isUnitImage, outputData, inputData);
        } else {
            // 预览，不拍摄
            if (outputData.currentHintStatus != 1 && (mImages.isEmpty() || outputData.isValidHintLines == 1) && (mImages.isEmpty() || outputData.currentHintOverlap >= mOverlapThreshold)) {
                mFragment.enableJNIPhoto(true);
            } else {
                mFragment.enableJNIPhoto(false);
                if (!mImages.isEmpty() && outputData.currentHintOverlap < mOverlapThreshold) {
                    mFragment.showWarningTips(mFragment.getString(R.string.hint_overlap_area), 1500);
                }
            }
        }
    }

    // 释放大块 buffer，避免结束后仍占用内存导致 OOM
    private void releaseLargeBuffersLocked() {
        synchronized (processingLock) {
            // 提前释放大数组，置空引用以便 GC
            mYUVBytes = null;
            rowData = null;
            rotatedBytes = null;
            yuvBytesProcessing = null;
        }
    }

    /**
     * Index 0 of the cache is always the empty placeholder, so it is skipped; 3 cached entries
     * give 2 pairs, and 0 or 1 give an empty array.
     */
    private JSONArray buildImagePairsArray(List<JSONObject> cached) {
        if (cached.isEmpty() || cached.size() == 1) {
            return new JSONArray();
        }
        return new JSONArray(cached.stream().skip(1).collect(Collectors.toList()));
    }

}
