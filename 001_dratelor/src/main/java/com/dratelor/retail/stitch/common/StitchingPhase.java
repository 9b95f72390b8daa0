/*
 * Lists the states a stitching session can be in.
 */
package com.dratelor.retail.stitch.common;

public enum StitchingPhase {
    UNSTARTED,
    PREVIEW,
    STITCHING,
    WAITING_FOR_CALLBACK,
    CALLBACK_NOTIFIED,
    PAUSED,
    COMPLETED,
}
