/*
 * Routes log messages to a StitchingCameraCallback set through init or, when none is set, to
 * android.util.Log at the matching level; with a callback the level is dropped and only the tag
 * and text are passed on.
 */
package com.dratelor.retail.stitch.utils;

import android.util.Log;

import androidx.annotation.NonNull;

import com.dratelor.retail.stitch.StitchingCameraCallback;

public class Logger {

    private StitchingCameraCallback mStitchingCameraCallback = null;

    public void init(StitchingCameraCallback stitchingCameraCallback) {
        mStitchingCameraCallback = stitchingCameraCallback;
    }

    public void v(String tag, String msg) {
        if (mStitchingCameraCallback != null) {
            mStitchingCameraCallback.logCallback(tag, msg);
        } else {
            Log.v(tag, msg);
        }
    }

    public void w(String tag, String msg) {
        if (mStitchingCameraCallback != null) {
            mStitchingCameraCallback.logCallback(tag, msg);
        } else {
            Log.w(tag, msg);
        }
    }

    public void e(String tag, String msg) {
        if (mStitchingCameraCallback != null) {
            mStitchingCameraCallback.logCallback(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }

    /**
     * The callback gets one string: the message, a tab, then the cause's message if there is a
     * cause, else the throwable's own message. The stack trace only reaches Log.e.
     */
    public void e(String tag, String msg, @NonNull Throwable throwable) {
        if (mStitchingCameraCallback != null) {
            Throwable cause = throwable.getCause();
            mStitchingCameraCallback.logCallback(tag, msg + "\t" + (cause != null ? cause.getMessage() : throwable.getMessage()));
        } else {
            Log.e(tag, msg, throwable);
        }
    }

    public void i(String tag, String msg) {
        if (mStitchingCameraCallback != null) {
            mStitchingCameraCallback.logCallback(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    /**
     * Callback output uses the literal tag "tag"; Log gets a null tag at INFO priority.
     */
    public void println(String msg) {
        if (mStitchingCameraCallback != null) {
            mStitchingCameraCallback.logCallback("tag", msg);
        } else {
            Log.println(Log.INFO, null, msg);
        }
    }
}
