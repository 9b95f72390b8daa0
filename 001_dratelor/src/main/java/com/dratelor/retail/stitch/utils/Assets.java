package com.dratelor.retail.stitch.utils;

import android.content.Context;

import com.dratelor.retail.stitch.DratelorCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class for copying asset files into the cache folder.
 */
public class Assets {
    private static final String TAG = Assets.class.getName();

    /**
     * Copies an asset file into the cache folder, overwriting any existing copy.
     *
     * @param context  the application {@code Context}
     * @param fileName the asset file name
     * @return the cached file path, or an empty string on failure.
     */
    public static String getFileCached(Context context, String fileName) {
        // An existing file with the same name in the cache folder is overwritten, not appended to.
        File cachedFile = new File(context.getCacheDir(), fileName);
        try (InputStream is = context.getAssets().open(fileName);
             FileOutputStream os = new FileOutputStream(cachedFile)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            DratelorCamera.logger.e(TAG, e.toString());
            // Callers must check for the empty string. A partly written file can remain in the
            // cache after a failed copy.
            return "";
        }
        return cachedFile.getAbsolutePath();
    }
}
