/*
 * Turns numeric status codes from the stitching pipeline into user-facing text, mostly taken from
 * the fragment's string resources. getMessage picks one of two switch tables. If the fragment's
 * mode is classic-only or line-feed-video-only and its camera config allows choosing a mode, it
 * hands off to getFreeModeMessage; otherwise it uses its own table. Codes that neither table lists
 * fall through to the stitcher's errorMessage, or to the code's decimal text when no stitcher was
 * given. The fragment is read on every call, both for strings and for the mode check.
 */
package com.dratelor.retail.stitch.common;

import com.dratelor.cvml.ImageStitcher;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.fragments.BaseStitchingFragment;

public class ErrorMessage {
    /**
     * Supplies getString plus the mode and mCameraConfig fields that getMessage reads first, so it
     * must be non-null before any lookup.
     */
    BaseStitchingFragment mFragment;
    /**
     * Optional fallback source for codes not listed in a switch; when null, the code number itself
     * is returned as text.
     */
    ImageStitcher mStitcher;

    /**
     * Codes are grouped by hundreds: 1xx warnings, 2xx task-level, 3xx fatal, then 4xx, 5xx and
     * 6xx for image, model and stitch errors. Any constant without a case below, such as 104 to
     * 112, 203 or 303, is resolved through the default branch.
     */
    public static final int WARN_INVALID_ORIENTATION = 100;
    public static final int WARN_NOT_ENOUGH_FEATURES = 101;
    public static final int WARN_FAILED_TO_MATCH = 102;
    public static final int WARN_OUTSIDE_ROI_FOR_SHOOTING = 103;
    public static final int WARN_DISTANCE_TOO_FAR = 104;
    public static final int WARN_DISTANCE_TOO_CLOSE = 105;
    public static final int WARN_MOVING_TOO_FAST = 106;
    public static final int WARN_YAW_TOO_SMALL = 107;
    public static final int WARN_YAW_TOO_LARGE = 108;
    public static final int WARN_PITCH_TOO_SMALL = 109;
    public static final int WARN_PITCH_TOO_LARGE = 110;
    public static final int WARN_ROLL_TOO_SMALL = 111;
    public static final int WARN_ROLL_TOO_LARGE = 112;
    public static final int TASK_EXCEED_MAX_IMAGE_NUMBER = 200;
    public static final int TASK_FAILED_TO_STITCH = 201;
    public static final int TASK_RESET_TRACKING  = 202;
    public static final int TASK_CANNOT_DELETE_FIRST_IMAGE = 203;
    public static final int FATAL_INVALID_DIRECTORY = 300;
    public static final int FATAL_FAIL_TO_SAVE_IMAGE = 301;
    public static final int FATAL_INVALID_PANORAMA_SIZE = 302;
    public static final int FATAL_INVALID_PREVIEW_SIZE = 303;
    public static final int FATAL_INVALID_PREVIEW_ASPECT_RATIO = 304;
    public static final int FATAL_INVALID_MODEL = 305;
    public static final int FATAL_INVALID_CONFIG = 306;
    public static final int FATAL_OUT_OF_MEMORY = 307;
    public static final int FATAL_INFER_WITH_UNINITIALIZED_MODEL = 308;
    public static final int FATAL_FAIL_TO_INFER = 309;
    public static final int FATAL_START_TASK_BEFORE_INITIALIZE_SDK = 310;
    public static final int FATAL_FAIL_TO_INIT_LOGGER = 311;
    public static final int FATAL_GYROSCOPE_NOT_FOUND = 312;
    /**
     * Each *_BASE value marks the start of its hundred-range. No switch below lists it, so it too
     * is resolved by the fallback.
     */
    public static final int ERROR_IMAGE_BASE = 400;
    public static final int ERROR_IMAGE_WRONG_FORMAT = 401;
    public static final int ERROR_IMAGE_EMPTY = 402;
    public static final int ERROR_IMAGE_INVALID_SIZE = 403;
    public static final int ERROR_IMAGE_LOW_QUALITY = 404;
    public static final int ERROR_MODEL_BASE = 500;
    public static final int ERROR_MODEL_NOT_FOUND = 501;
    public static final int ERROR_MODEL_INVALID_FORMAT = 502;
    public static final int ERROR_MODEL_INIT_FAILED = 503;
    public static final int ERROR_MODEL_PREDICT_FAILED = 504;
    public static final int ERROR_MODEL_POST_PROCESS_FAILED = 505;
    public static final int ERROR_STITCH_BASE = 600;
    public static final int ERROR_STITCH_INIT_FAILED = 601;
    public static final int ERROR_STITCH_PROCESS_FAILED = 602;
    public static final int ERROR_STITCH_INVALID_PAIR = 603;
    public static final int ERROR_STITCH_STITCH_FAILED = 604;
    public static final int ERROR_STITCH_ZERO_POV = 605;
    public static final int ERROR_STITCH_EXCEED_MAX_NUM_KEYFRAMES = 606;
    /**
     * Recording and quality codes sit above 1000, outside the hundreds grouping. Neither table
     * lists them, so their text always comes from the stitcher or is the bare number.
     */
    public static final int ERROR_RECORDING_EXCEED_MAX_SECS = 1001;
    public static final int ERROR_RECORDING_SENSOR_EXCEED_ANGLE = 1002;
    public static final int ERROR_RECORDING_SENSOR_EXCEED_VELOCITY = 1003;

    public static final int ERROR_RECORDING_NO_KEYFRAME = 1004;
    public static final int ERROR_RECORDING_TOO_FEW_KEYFRAME = 1005;
    public static final int ERROR_IMAGE_QUALITY_LARGE_ANGLE = 1006;

    /**
     * A null stitcher is accepted and only changes the fallback text. A null fragment is not
     * checked here, and getMessage would fail on its first line.
     */
    public ErrorMessage(ImageStitcher stitcher, BaseStitchingFragment fragment) {
        this.mStitcher = stitcher;
        this.mFragment = fragment;
    }


    /**
     * Table used when the user may pick the stitching mode. It differs from getMessage(): 100 and 201
     * both show stitching_fail, 103 yields null, and 602, 603 and 606 have no case here.
     */
    private String getFreeModeMessage(int errorId) {
        // This local is assigned only in the default branch; every listed case returns directly.
        String message = null;
        switch (errorId) {
            case WARN_INVALID_ORIENTATION:
                return mFragment.getString(R.string.stitching_fail);
            case WARN_NOT_ENOUGH_FEATURES:
                return mFragment.getString(R.string.missing_tips);
            case WARN_FAILED_TO_MATCH:
                return mFragment.getString(R.string.missing_tips);
            case WARN_OUTSIDE_ROI_FOR_SHOOTING:
                return null;
            case TASK_EXCEED_MAX_IMAGE_NUMBER:
                return mFragment.getString(R.string.exceed_max_image_number);
            case WARN_MOVING_TOO_FAST:
                return mFragment.getString(R.string.not_move);
            case TASK_FAILED_TO_STITCH:
                return mFragment.getString(R.string.stitching_fail);
            case TASK_RESET_TRACKING:
                return mFragment.getString(R.string.reset_tracking);
            case FATAL_INVALID_DIRECTORY:
                return mFragment.getString(R.string.invalid_directory);
            case FATAL_FAIL_TO_SAVE_IMAGE:
                return mFragment.getString(R.string.fail_to_save_image);
            case FATAL_INVALID_PANORAMA_SIZE:
                return mFragment.getString(R.string.invalid_panorama_size);
            case FATAL_INVALID_PREVIEW_ASPECT_RATIO:
                return mFragment.getString(R.string.invalid_preview_aspect_ratio);
            case FATAL_INVALID_MODEL:
                return mFragment.getString(R.string.invalid_model);
            case FATAL_INVALID_CONFIG:
                return mFragment.getString(R.string.invalid_config);
            case FATAL_OUT_OF_MEMORY:
                return mFragment.getString(R.string.out_of_memory);
            case FATAL_INFER_WITH_UNINITIALIZED_MODEL:
                return mFragment.getString(R.string.unififialized_model);
            case FATAL_FAIL_TO_INFER:
                return mFragment.getString(R.string.fail_to_infer);
            case  FATAL_START_TASK_BEFORE_INITIALIZE_SDK:
                return mFragment.getString(R.string.failed_in_sdk_initialize);
            case  FATAL_FAIL_TO_INIT_LOGGER:
                return mFragment.getString(R.string.fial_to_init_logger);
            case FATAL_GYROSCOPE_NOT_FOUND:
                return mFragment.getString(R.string.gyroscope_not_found);
            default:
                // Example: 606 is not listed in this table, so with a stitcher set the text is
                // mStitcher.errorMessage(606); without one it is "606".
                if (mStitcher != null) {
                    message = mStitcher.errorMessage(errorId);
                } else {
                    message = String.valueOf(errorId);
                }
        }

        return message;
    }

    public String getMessage(int errorId) {
        // Worked cases: mode 2 with selection allowed uses the free-mode table; mode 2 with
        // selection disallowed uses the table below; mode 0 or 3 always uses the table below,
        // whatever the config says.
        boolean useFreeModeTable = (mFragment.mode == StitchingMode.CLASSIC_STITCHING_ONLY || mFragment.mode == StitchingMode.LINE_FEED_VIDEO_STITCHING_ONLY) && mFragment.mCameraConfig.isAllowSelectStitchingMode();
        if (useFreeModeTable)  return getFreeModeMessage(errorId);

        String message = null;
        switch (errorId) {
            // Here 100 gets its own orientation text, whereas the free-mode table reports it as a
            // stitching failure.
            case WARN_INVALID_ORIENTATION:
                return mFragment.getString(R.string.invalid_orientation);
            case WARN_NOT_ENOUGH_FEATURES:
                return mFragment.getString(R.string.missing_tips);
            case WARN_FAILED_TO_MATCH:
                return mFragment.getString(R.string.missing_tips);
            case WARN_OUTSIDE_ROI_FOR_SHOOTING:
                return mFragment.getString(R.string.outside_roi_for_shooting);
            case TASK_EXCEED_MAX_IMAGE_NUMBER:
                return mFragment.getString(R.string.exceed_max_image_number);
            case WARN_MOVING_TOO_FAST:
                return mFragment.getString(R.string.not_move);
            // This 201 text differs from the stitching_fail text that the free-mode table returns
            // for the same code.
            case TASK_FAILED_TO_STITCH:
                return mFragment.getString(R.string.failed_to_stitch);
            case TASK_RESET_TRACKING:
                return mFragment.getString(R.string.reset_tracking);
            case FATAL_INVALID_DIRECTORY:
                return mFragment.getString(R.string.invalid_directory);
            case FATAL_FAIL_TO_SAVE_IMAGE:
                return mFragment.getString(R.string.fail_to_save_image);
            case FATAL_INVALID_PANORAMA_SIZE:
                return mFragment.getString(R.string.invalid_panorama_size);
            case FATAL_INVALID_PREVIEW_ASPECT_RATIO:
                return mFragment.getString(R.string.invalid_preview_aspect_ratio);
            case FATAL_INVALID_MODEL:
                return mFragment.getString(R.string.invalid_model);
            case FATAL_INVALID_CONFIG:
                return mFragment.getString(R.string.invalid_config);
            case FATAL_OUT_OF_MEMORY:
                return mFragment.getString(R.string.out_of_memory);
            case FATAL_INFER_WITH_UNINITIALIZED_MODEL:
                return mFragment.getString(R.string.unififialized_model);
            case FATAL_FAIL_TO_INFER:
                return mFragment.getString(R.string.fail_to_infer);
            case  FATAL_START_TASK_BEFORE_INITIALIZE_SDK:
                return mFragment.getString(R.string.failed_in_sdk_initialize);
            case  FATAL_FAIL_TO_INIT_LOGGER:
                return mFragment.getString(R.string.fial_to_init_logger);
            case FATAL_GYROSCOPE_NOT_FOUND:
                return mFragment.getString(R.string.gyroscope_not_found);
            // These three are the only 6xx codes with dedicated text. Others such as 601, 604 or
            // 605 fall through to the stitcher's message.
            case ERROR_STITCH_PROCESS_FAILED:
                return mFragment.getString(R.string.flow_stitching_failed_602);
            case ERROR_STITCH_INVALID_PAIR:
                return mFragment.getString(R.string.flow_stitching_failed_603);
            case ERROR_STITCH_EXCEED_MAX_NUM_KEYFRAMES:
                return mFragment.getString(R.string.flow_stitching_failed_606);
            default:
                // Same fallback as the free-mode table: stitcher text if a stitcher exists, else
                // String.valueOf, e.g. 1004 becomes "1004".
                if (mStitcher != null) {
                    message = mStitcher.errorMessage(errorId);
                } else {
                    message = String.valueOf(errorId);
                }
        }

        return message;
    }
}
