package com.dratelor.retail.stitch.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Build;

import androidx.exifinterface.media.ExifInterface;

import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.common.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * File helpers for the pictures the SDK hands out: saving, compressing, watermarking, EXIF tags
 * and deletion.
 */
public class ImageUtils {
    private static final String TAG = ImageUtils.class.getName();

    /**
     * Draws the text, one line per "\n", in the bottom-left corner of the picture and saves it in
     * place as JPEG. Returns the path, or null when the picture cannot be read or written.
     */
    public static String addWatermark(String path, String text) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(bitmap.getWidth() / 30f);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        Canvas canvas = new Canvas(bitmap);
        String[] lines = text.split("\n");
        float lineHeight = paint.getTextSize() * 1.2f;
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], lineHeight / 2, bitmap.getHeight() - lineHeight * (lines.length - i - 0.5f), paint);
        }
        try {
            save(bitmap, path);
            return path;
        } catch (UncheckedIOException e) {
            DratelorCamera.logger.e(TAG, "addWatermark failed: " + e.getMessage());
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * The same with one "key: value" line per entry of the object.
     */
    public static String addWatermark(String path, JSONObject watermark) {
        StringBuilder text = new StringBuilder();
        for (Iterator<String> keys = watermark.keys(); keys.hasNext(); ) {
            String key = keys.next();
            text.append(key).append(": ").append(watermark.optString(key)).append('\n');
        }
        return addWatermark(path, text.toString().trim());
    }

    /**
     * Re-encodes the picture as "jpeg" or "webp" at the given quality, in place while the format
     * keeps the file's extension; otherwise to a new file beside the source, which is left for the
     * caller to delete. The picture is not flipped whatever mirror says. Returns the output path,
     * or src when the picture cannot be read or written.
     */
    public static String compress(String src, int quality, String format, boolean mirror) {
        boolean webp = "webp".equalsIgnoreCase(format);
        int dot = src.lastIndexOf('.');
        boolean hasExtension = dot > src.lastIndexOf(File.separatorChar);
        String extension = hasExtension ? src.substring(dot + 1).toLowerCase() : "";
        boolean keepsExtension = webp ? extension.equals("webp") : extension.equals("jpg") || extension.equals("jpeg");
        String output = keepsExtension ? src : (hasExtension ? src.substring(0, dot) : src) + (webp ? ".webp" : ".jpg");
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        if (bitmap == null) return src;
        Bitmap.CompressFormat compressFormat = !webp ? Bitmap.CompressFormat.JPEG
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;
        try (FileOutputStream os = new FileOutputStream(output)) {
            bitmap.compress(compressFormat, quality, os);
            return output;
        } catch (IOException e) {
            DratelorCamera.logger.e(TAG, "compress failed: " + e.getMessage());
            return src;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Writes the location and the current time as the picture's EXIF date when enabled and a
     * location is known.
     */
    public static void embedGpsInExif(String path, boolean enabled, Location location) {
        if (!enabled || location == null) return;
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setGpsInfo(location);
            synchronized (Constants.EXIF_DATETIME_FORMATTER) {
                exif.setAttribute(ExifInterface.TAG_DATETIME, Constants.EXIF_DATETIME_FORMATTER.format(new Date()));
            }
            exif.saveAttributes();
        } catch (IOException e) {
            DratelorCamera.logger.e(TAG, "embedGpsInExif failed: " + e.getMessage());
        }
    }

    /**
     * Writes the zoom ratio, e.g. "1.5", as the EXIF digital zoom ratio in place. Returns the path.
     */
    public static String embedZoomRatioInExif(String jpeg, String ratio) {
        try {
            ExifInterface exif = new ExifInterface(jpeg);
            exif.setAttribute(ExifInterface.TAG_DIGITAL_ZOOM_RATIO, ratio);
            exif.saveAttributes();
        } catch (IOException e) {
            DratelorCamera.logger.e(TAG, "embedZoomRatioInExif failed: " + e.getMessage());
        }
        return jpeg;
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void delete(String path) {
        if (path != null) delete(new File(path));
    }

    public static void delete(List<String> paths) {
        for (String path : paths) {
            delete(path);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Saves an NV21 frame as a JPEG at path.
     */
    public static File save(String path, byte[] nv21, int w, int h) {
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int luma = nv21[y * w + x] & 0xFF;
                // V and U are shared by each 2 x 2 block, V first.
                int uv = w * h + (y / 2) * w + (x & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                pixels[y * w + x] = Color.rgb(clamp(luma + 1.402f * v), clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        try {
            return save(bitmap, path);
        } finally {
            bitmap.recycle();
        }
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Saves the bitmap as a JPEG at path.
     */
    public static File save(Bitmap bitmap, String path) {
        File file = new File(path);
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    /**
     * Creates the directory and its parents when missing.
     */
    public static void safeWorkDirectory(String dir) {
        new File(dir).mkdirs();
    }
}
