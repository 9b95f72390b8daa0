/*
 * Integer constants for the chosen stitching mode. ErrorMessage.getMessage compares the fragment's
 * mode against values 1 and 2.
 */
package com.dratelor.retail.stitch.common;

/**
 * user-specified stitching mode.
 */
public class StitchingMode {
    public static final int TUTORIALS_OF_HOW_TO_TAKE_STITCHING_TASK = 0;
    public static final int LINE_FEED_VIDEO_STITCHING_ONLY = 1;
    public static final int CLASSIC_STITCHING_ONLY = 2;
    public static final int CAN_SWITCH_BETWEEN_CLASSIC_AND_VIDEO = 3;
    public static final int ULTIMATE_VIDEO_STITCHING_ONLY = 3;


}
