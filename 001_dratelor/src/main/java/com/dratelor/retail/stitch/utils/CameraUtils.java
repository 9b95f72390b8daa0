package com.dratelor.retail.stitch.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Camera checks for the SDK entry, preview size and orientation helpers for the Camera1
 * fragments, and frame conversions for the stitching threads.
 */
public class CameraUtils {

    /**
     * The video and flow stitchers follow the phone's motion, so they need a gyroscope (see
     * ErrorMessage.FATAL_GYROSCOPE_NOT_FOUND).
     */
    public static boolean checkIfDeviceSupportVideoStitching(Activity activity) {
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    /**
     * True when a back camera offers a YUV size at least 2160 tall, the 4K height that
     * Camera2Proxy.getBestResolution looks for.
     */
    public static boolean checkIfDeviceSupport4KResol(Context context) throws CameraAccessException {
        CameraCharacteristics characteristics = getBackCamera(context);
        if (characteristics == null) return false;
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes == null) return false;
        for (Size size : sizes) {
            if (size.getHeight() >= 2160) return true;
        }
        return false;
    }

    /**
     * True when the back camera is driven by Camera2 beyond the LEGACY level, which only wraps
     * Camera1.
     */
    public static boolean checkIfCameraApiV2Supported(Context context) throws CameraAccessException {
        CameraCharacteristics characteristics = getBackCamera(context);
        if (characteristics == null) return false;
        Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        return level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
    }

    private static CameraCharacteristics getBackCamera(Context context) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) return characteristics;
        }
        return null;
    }

    public static class YuvConvertResult {
        public byte[] data;
        public byte[] rowData;
    }

    /**
     * Converts a YUV_420_888 image of any row and pixel stride to NV21 (the Y plane, then V and U
     * interleaved), width * height * 3 / 2 bytes. data and rowData are reused when large enough.
     * The image is not closed.
     */
    public static YuvConvertResult YUV_420_888toNV21_cached(byte[] data, byte[] rowData, Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        int rowSize = Math.max(planes[0].getRowStride(), Math.max(planes[1].getRowStride(), planes[2].getRowStride()));
        YuvConvertResult result = new YuvConvertResult();
        result.data = data != null && data.length >= width * height * 3 / 2 ? data : new byte[width * height * 3 / 2];
        result.rowData = rowData != null && rowData.length >= rowSize ? rowData : new byte[rowSize];
        copyPlane(planes[0], width, height, result.data, 0, 1, result.rowData);
        copyPlane(planes[2], width / 2, height / 2, result.data, width * height, 2, result.rowData);
        copyPlane(planes[1], width / 2, height / 2, result.data, width * height + 1, 2, result.rowData);
        return result;
    }

    /**
     * Copies a w x h plane into out from offset, every outStep bytes, one row at a time through
     * row. The last row of a plane may end short of its row stride.
     */
    private static void copyPlane(Image.Plane plane, int w, int h, byte[] out, int offset, int outStep, byte[] row) {
        ByteBuffer buffer = plane.getBuffer().duplicate();
        int start = buffer.position();
        int pixelStride = plane.getPixelStride();
        int rowStride = plane.getRowStride();
        int rowLength = (w - 1) * pixelStride + 1;
        for (int y = 0; y < h; y++) {
            buffer.position(start + y * rowStride);
            buffer.get(row, 0, rowLength);
            if (pixelStride == 1 && outStep == 1) {
                System.arraycopy(row, 0, out, offset + y * w, w);
                continue;
            }
            for (int x = 0; x < w; x++) {
                out[offset + (y * w + x) * outStep] = row[x * pixelStride];
            }
        }
    }

    /**
     * Packed RGB888, 3 bytes a pixel row by row, to an ARGB_8888 bitmap.
     */
    public static Bitmap rgbToBitmap(byte[] rgb, int w, int h) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | (rgb[3 * i] & 0xFF) << 16 | (rgb[3 * i + 1] & 0xFF) << 8 | (rgb[3 * i + 2] & 0xFF);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * The hint at index code of camera_error_hint, or the bare code when the array has no such
     * entry (it is empty until the fragment has loaded it).
     */
    public static String getHintError(int code, String[] hints) {
        return code >= 0 && code < hints.length ? hints[code] : String.valueOf(code);
    }

    /**
     * A 16:9 preview size, picked as Camera2Proxy.getPreviewSize does; null when there is none.
     */
    public static Camera.Size getPreviewSize(List<Camera.Size> sizes) {
        return getPreviewSize(sizes, 16, 9);
    }

    /**
     * A 4:3 preview size, picked as Camera2Proxy.getPreviewSize does; null when there is none.
     */
    public static Camera.Size getPreviewSize4B3(List<Camera.Size> sizes) {
        return getPreviewSize(sizes, 4, 3);
    }

    /**
     * Of the ratioW:ratioH sizes, the lowest one at least 2160 tall, else the tallest one.
     */
    private static Camera.Size getPreviewSize(List<Camera.Size> sizes, int ratioW, int ratioH) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (size.width * ratioH != size.height * ratioW) continue;
            if (best == null || (best.height >= 2160 ? size.height >= 2160 && size.height < best.height : size.height > best.height)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Sets the supported range with the highest frame rate, the one with the highest minimum
     * among those.
     */
    public static void setPreviewFpsRange(Camera.Parameters parameters) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) return;
        int[] range = Collections.max(ranges, Comparator.<int[]>comparingInt(r -> r[1]).thenComparingInt(r -> r[0]));
        parameters.setPreviewFpsRange(range[0], range[1]);
    }

    /**
     * The clockwise rotation that shows the camera's preview upright in the activity's current
     * display rotation.
     */
    public static int getCameraDisplayOrientation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
