/*
 * Shared numeric warning levels, date formats, timer durations and a mutable first-open flag.
 */
package com.dratelor.retail.stitch.common;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Constants {
    /**
     * Severity levels in increasing order, so larger means more serious.
     */
    public static final int LEVEL_DEFAULT = 0;
    public static final int LEVEL_WARNING = 1;
    public static final int LEVEL_ERROR = 2;

    public static boolean isFirstOpen = false;

    public static String LANGUAGE_SHARED_PREFERENCES_NAME = "current_language_shared_preference";

    /**
     * Locale.US keeps ASCII digits whatever the device locale. The EXIF form separates the date
     * with colons, the normal form with slashes.
     */
    public static SimpleDateFormat EXIF_DATETIME_FORMATTER = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat NORMAL_DATETIME_FORMATTER = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

    /**
     * Durations in milliseconds.
     */
    public static final Long V_LOOP_CHECK_TIMER_TICK_MILLIS = 1000L;

    public static final Long V_STITCHING_TIMER_LOOP_TIMEOUT = 10000L; // 10s

    public static final Long V_LOCATION_REQUEST_TIMER_TIMEOUT = 15000L; // 15s
}
