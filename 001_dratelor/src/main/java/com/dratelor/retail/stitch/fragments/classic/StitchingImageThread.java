/*
 * Turns a raw RGB panorama buffer into a Bitmap, writes it to savePath, and then has Glide load
 * that file into each given ImageView on the UI thread. run() is meant to execute off the UI
 * thread and checks isCancelled() between its costly steps. Its finally block recycles the bitmap
 * and nulls the byte array, Activity and view fields. Because of that, loadDataToView() shows the
 * file only while those fields are still set; once run() has finished, it returns early.
 */
package com.dratelor.retail.stitch.fragments.classic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dratelor.retail.stitch.utils.CameraUtils;
import com.dratelor.retail.stitch.utils.ImageUtils;

public class StitchingImageThread implements Runnable {

    Activity mActivity;
    byte[] panoramaBytes;
    int panoramaWidth, panoramaHeight;
    Bitmap mBitmap = null;
    String savePath;
    ImageView[] showViews;

    public StitchingImageThread(Activity activity, byte[] panoramaBytes, int panoramaWidth, int panoramaHeight, String savePath, ImageView... showViews) {
        this.mActivity = activity;
        this.panoramaBytes = panoramaBytes;
        this.panoramaWidth = panoramaWidth;
        this.panoramaHeight = panoramaHeight;
        this.savePath = savePath;
        this.showViews = showViews;
    }

    /**
     * Reads the interrupt flag without clearing it, so later checks in run() still see it; a null
     * Activity also counts as cancelled.
     */
    private boolean isCancelled() {
        // 检查线程中断
        if (Thread.currentThread().isInterrupted()) {
            return true;
        }
        // Copied to a local so the null and state checks all test the same reference, even if
        // run()'s finally nulls the field meanwhile.
        Activity tmpActivity = mActivity;
        // 检查Activity状态
        if (tmpActivity == null || tmpActivity.isFinishing()
                || tmpActivity.isDestroyed()
        ) {
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        // Locals are captured before the try because finally nulls the fields while the posted UI
        // lambda may run later, so the lambda must only use these copies.
        Activity tmpActivity = mActivity;
        ImageView[] tmpShowViews = showViews;
        String tmpPath = savePath;
        try {
            if (isCancelled()) {
                return;
            }
            mBitmap = CameraUtils.rgbToBitmap(panoramaBytes, panoramaWidth, panoramaHeight);
            if (isCancelled()) {
                return;
            }
            // The file must be written before the UI step, since Glide loads from tmpPath and
            // never from mBitmap.
            ImageUtils.save(mBitmap, tmpPath);
            if (isCancelled()) {
                return;
            }
            if (tmpShowViews == null || tmpShowViews.length <= 0 || tmpActivity == null) {
                return;
            }
            // Skipping the memory cache and disk cache forces Glide to re-read the file, so a
            // newer panorama saved to the same path isn't shown from an older cached result.
            tmpActivity.runOnUiThread(() -> {
                // Checked again because the Activity can finish between posting the lambda and its
                // running.
                if (!tmpActivity.isFinishing() && !tmpActivity.isDestroyed()) {
                    for (ImageView view : tmpShowViews) {
                        if (view != null) {
                            Glide.with(tmpActivity)
                                    .load(tmpPath)
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .into(view);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // 防止资源泄漏
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }
            panoramaBytes = null;
            mActivity = null;
            showViews = null;
        }
    }

    public void loadDataToView() {
        Activity tmpActivity = mActivity;
        ImageView[] tmpShowViews = showViews;
        if (tmpActivity == null || tmpActivity.isFinishing()
                || tmpActivity.isDestroyed() || tmpShowViews == null
        ) {
            return;
        }
        for (int i = 0; i < tmpShowViews.length; i++) {
            // Null views are skipped, as in run().
            if (tmpShowViews[i] == null) continue;
            Glide.with(tmpActivity)
                    .load(savePath)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(tmpShowViews[i]);
        }
    }

}
