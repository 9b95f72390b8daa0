/*
 * Builds JSON payloads about stitching runs and their problems and hands each one, tagged with a
 * LogEvent, to DratelorCamera.getInstance().logReport(). All state is static and shared: the last
 * resolution and zoom ratio set by callers go into most payloads, and one start time, scheduler
 * and pending future track the current run. A run begins with stitchingStartCounting, which arms a
 * timeout report, and ends with stitchingCompleted or clearAll, which cancel it.
 * stitchingCompleted also measures the elapsed time and may send a long-wait report before the
 * success report. Each report method wraps its JSON building and sending in a try that discards
 * any exception.
 */
package com.dratelor.retail.stitch.utils;

import android.annotation.SuppressLint;

import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.common.LogEvent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 通过 DratelorCamera.getInstance().logReport() 上报拼接相关的日志.
 */
public class LogReporter {

    /**
     * Kept as strings so they can go into payloads as they are; resolution stays empty until
     * setResolution is called.
     */
    private static String resolution = "";
    private static String zoomRatio = "1.0";

    public static void setResolution(String resolution) {
        LogReporter.resolution = resolution;
    }

    /**
     * Stored as text, so 1.5f becomes "1.5" and is sent as a string field.
     */
    public static void setZoomRatio(float zoomRatio) {
        LogReporter.zoomRatio = String.valueOf(zoomRatio);
    }

    //当给的图片数量超过的数量值时记录
    public static int EXCESSIVE_IMAGES_THRESHOLD = 50;
    //当绘图超过指定的时间时记录
    public static int LONG_WAIT_STITCHING_THRESHOLD = 10;
    //超时定时器
    public static int STITCHING_TIMEOUT_THRESHOLD = 60;// if stitching could not complete in specified time, send to log report
    /**
     * Wall-clock millis when the current run started; the elapsed times in both the timeout report
     * and the completion report are measured from it.
     */
    private static long stitchingStartFrom = 0;
    private static ScheduledExecutorService scheduler;
    private static ScheduledFuture<?> timeoutReportFuture;


    /**
     * Cancels the pending timeout, then shuts the scheduler down so a timeout that has not yet
     * fired is never sent; the recorded start time is left as it was.
     */
    public static void clearAll() {
        if (timeoutReportFuture != null && !timeoutReportFuture.isDone()) {
            //取消定时器的任务
            timeoutReportFuture.cancel(false);
        }
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    //开始绘图，计时
    public static void stitchingStartCounting(int recording) {
        // A scheduler left over from an earlier start is shut down first; shutdownNow drops its
        // queued timeout task, so the abandoned run never reports a timeout during the new one.
        if (scheduler != null) {
            if (!scheduler.isShutdown()) {
                scheduler.shutdownNow();
            }
            scheduler = null;
        }
        stitchingStartFrom = System.currentTimeMillis();
        //new一个Executor,并指定它的超时的时间
        final ScheduledExecutorService ownScheduler = Executors.newScheduledThreadPool(1);
        scheduler = ownScheduler;
        // After STITCHING_TIMEOUT_THRESHOLD seconds (60 as initialised) the task runs on the
        // scheduler's own thread and reports the elapsed millis, about 60000, measured from the
        // shared start time.
        timeoutReportFuture = scheduler.schedule(() -> {
            //超时后推送日志
            stitchingTimeout(recording, (System.currentTimeMillis() - stitchingStartFrom));
            // Only this task's own scheduler is shut down; a newer start keeps its own.
            ownScheduler.shutdownNow();
            if (scheduler == ownScheduler) scheduler = null;
        }, STITCHING_TIMEOUT_THRESHOLD, TimeUnit.SECONDS);
    }


    public static void stitchingCompleted(int recording, int images) {
        //绘图完成后停止计时器
        if (timeoutReportFuture != null && !timeoutReportFuture.isDone()) {
            timeoutReportFuture.cancel(false);
        }
        // Shutting the scheduler down after the cancel keeps the timeout task from still firing
        // for a run that has already finished.
        if (scheduler != null) {
            if (!scheduler.isShutdown()) {
                scheduler.shutdownNow();
            }
            scheduler = null;
        }
        // Elapsed stitching time in milliseconds
        long elapsedMillis = (System.currentTimeMillis() - stitchingStartFrom);

        // The threshold is in seconds and is scaled to millis here; with the default 10, a run of
        // 12500 ms sends a long-wait report and then the success report, while 9999 ms sends only
        // the success report.
        if (elapsedMillis >= LONG_WAIT_STITCHING_THRESHOLD * 1000L) {
            //转发绘图时间过长的消息
            longWaitStitching(recording, elapsedMillis);
        }
        //调用函数回调给Log Report些日志
        try {
            // JSONObject.put declares a checked JSONException, so building and sending share one
            // try whose catch discards any failure.
            JSONObject obj = new JSONObject();
            obj.put("recording", recording);
            obj.put("images", images);
            obj.put("stitching", elapsedMillis);
            obj.put("zoomRatio", zoomRatio);
            obj.put("resolution", resolution);
            DratelorCamera.getInstance().logReport(LogEvent.ULTIMATE_STITCHING_SUCCESS, obj.toString());
        } catch (Exception e) {

        }

    }

    public static void longWaitStitching(int recording, long stitching) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("recording", recording);
            obj.put("stitching", stitching);
            obj.put("zoomRatio", zoomRatio);
            obj.put("resolution", resolution);
            DratelorCamera.getInstance().logReport(LogEvent.ULTIMATE_STITCHING_LONG_WAIT, obj.toString());
        } catch (Exception e) {

        }
    }

    /**
     * Called by the timeout task on the scheduler's thread, not on the caller's thread; stitching
     * holds the elapsed millis at the moment the timer fired.
     */
    public static void stitchingTimeout(int recording, long stitching) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("recording", recording);
            obj.put("stitching", stitching);
            obj.put("zoomRatio", zoomRatio);
            obj.put("resolution", resolution);
            DratelorCamera.getInstance().logReport(LogEvent.ULTIMATE_STITCHING_TIMEOUT, obj.toString());
        } catch (Exception e) {

        }
    }

    // No keyframe found for camera id
    public static void stitchingNoKeyframe(int recording, String camera) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("recording", recording);
            obj.put("camera", camera);
            obj.put("zoomRatio", zoomRatio);
            obj.put("resolution", resolution);
            DratelorCamera.getInstance().logReport(LogEvent.ULTIMATE_STITCHING_NO_KEYFRAME, obj.toString());
        } catch (Exception e) {

        }
    }

    // Fewer keyframes than requested images
    public static void stitchingTooFewKeyframe(int keyframe, int images, int recording, String camera) {
        // The "images" field carries the keyframe count and "stitchingMinCount" carries the images
        // argument, so the report pairs what was found with what was asked for.
        try {
            JSONObject obj = new JSONObject();
            obj.put("images", keyframe);
            obj.put("stitchingMinCount", images);
            obj.put("recording", recording);
            obj.put("camera", camera);
            obj.put("zoomRatio", zoomRatio);
            obj.put("resolution", resolution);
            DratelorCamera.getInstance().logReport(LogEvent.ULTIMATE_STITCHING_TOO_FEW_KEYFRAME, obj.toString());
        } catch (Exception e) {

        }
    }

    // Find images more than the value
    public static void stitchingExcessiveImage(int recording, int images) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("recording", recording);
            obj.put("images", images);
            obj.put("zoomRatio", zoomRatio);
            obj.put("resolution", resolution);
            DratelorCamera.getInstance().logReport(LogEvent.ULTIMATE_STITCHING_EXCESSIVE_IMAGES, obj.toString());
        } catch (Exception e) {

        }
    }

    // Found over recording
    public static void stitchingOverRecording(int recording, int threshold) {
        // Sent with the fixed reason "RECORD"; the recording argument goes out as "value" beside
        // the given threshold.
        try {
            JSONObject obj = new JSONObject();
            obj.put("reason", "RECORD");
            obj.put("threshold", threshold);
            obj.put("value", recording);
            obj.put("zoomRatio", zoomRatio);
            obj.put("resolution", resolution);
            DratelorCamera.getInstance().logReport(LogEvent.ULTIMATE_STITCHING_OVER_RECORDING, obj.toString());
        } catch (Exception e) {

        }
    }

    //传感器数据不正确的数据
    @SuppressLint("DefaultLocale")
    public static void sensorAborted(String reason, double threshold, double value) {
        // String.format uses the default locale, which the SuppressLint covers; 3.14159 becomes
        // "3.1" and is sent as a string while threshold stays a number. Unlike the other reports,
        // this one carries no zoom ratio or resolution.
        String formattedValue = String.format("%.1f", value);
        try {
            JSONObject obj = new JSONObject();
            obj.put("reason", reason);
            obj.put("threshold", threshold);
            obj.put("value", formattedValue);
            DratelorCamera.getInstance().logReport(LogEvent.ULTIMATE_STITCHING_ABORTED, obj.toString());
        } catch (Exception e) {

        }
    }

    //CVSDK Error Failed
    public static void CVSDKErrorFailed(String reason) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("reason", reason);
            obj.put("zoomRatio", zoomRatio);
            obj.put("resolution", resolution);
            DratelorCamera.getInstance().logReport(LogEvent.ULTIMATE_STITCHING_FAILED, obj.toString());
        } catch (Exception e) {

        }
    }
}
