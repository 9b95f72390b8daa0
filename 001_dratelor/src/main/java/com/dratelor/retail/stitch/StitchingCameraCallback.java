/*
 * Defines callback hooks for the camera flow: single-photo results, the end or cancellation of
 * taking photos, photo deletion, logging and initialization failure. Every hook is an empty method
 * except logCallback, so subclasses override only the events they need.
 */
package com.dratelor.retail.stitch;

import android.util.Log;

import org.json.JSONObject;

public abstract class StitchingCameraCallback {
    public void takeSinglePhotoCallback(String type,
                                        int status,
                                        String picture_id,
                                        String msg
    ) {}

    public void endTakePhotoCallback(String type, JSONObject photoJSONObject) {}

    public void cancelTakePhotoCallback(String type) {}

    public void delPhotoCallback(String picture_id) {}

    /**
     * By default, level is used as the Log tag and the message is logged at verbose priority.
     */
    public void logCallback(String level, String message) {
        Log.v(level, message);
    }

    public void logReportCallback(String message) {}

    public void initFailCallback(String message) {}
}
