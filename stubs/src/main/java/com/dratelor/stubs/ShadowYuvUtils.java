package com.dratelor.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native library "DratelorCamera" (com.dratelor.retail.stitch.utils.YuvUtils) under
 * Robolectric: only rotateNV21, the one method the SDK calls, turning an NV21 frame clockwise.
 */
// Kept out of the instrumentation of com.dratelor (robolectric.properties) so the stand-ins stay plain code.
@DoNotInstrument
@Implements(className = "com.dratelor.retail.stitch.utils.YuvUtils", isInAndroidSdk = false)
public class ShadowYuvUtils {

    @Implementation
    protected static void rotateNV21(byte[] yuv420sp, int width, int height, byte[] result, int rotate) {
        PanTracker.rotateNV21(yuv420sp, width, height, result, rotate);
    }
}
