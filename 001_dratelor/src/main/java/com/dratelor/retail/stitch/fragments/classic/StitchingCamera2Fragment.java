/*
 * Shows a Camera2 preview through a CameraPreview view and its Camera2Proxy, and forwards each
 * ImageReader image to the stitching thread. Once the TextureView surface exists, the proxy
 * receives it and opens the camera asynchronously. On completion, onCameraOpened runs on the main
 * thread to size the view, pass rotation and preview size to the thread, and enable the
 * take-picture button. Cancel, pause, destroy and surface teardown all set releaseRequested before
 * releasing the proxy; onSurfaceTextureDestroyed checks the flag to skip a repeat release, and
 * resume clears it before reopening. A seek bar maps to proxy brightness and a button toggles the
 * proxy's torch.
 */
package com.dratelor.retail.stitch.fragments.classic;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.StitchingCameraActivity;
import com.dratelor.retail.stitch.common.Camera2Proxy;
import com.dratelor.retail.stitch.utils.LocalDisplay;
import com.dratelor.retail.stitch.view.CameraPreview;

import java.util.concurrent.CompletableFuture;

public class StitchingCamera2Fragment extends StitchingCameraFragment implements
        TextureView.SurfaceTextureListener, ImageReader.OnImageAvailableListener {
    static final String TAG = StitchingCamera2Fragment.class.getName();
    CameraPreview mCameraView;
    Camera2Proxy mCameraProxy;
    /**
     * volatile because it is set on the main thread and read in surface callbacks and async
     * completions.
     */
    private volatile boolean releaseRequested = false;
    /**
     * Marks initialization done, which resumeActivityCamera requires before it will reopen the
     * camera.
     */
    private void onCameraOpened() {
        isInitSuccess = true;
        int screenWidth = LocalDisplay.getScreenWidth(getActivity());
        // portrait
        mCameraView.setAspectRatio(screenWidth, screenWidth * 16 / 9);
        if (mStitchingCameraThread != null) {
            //In portrait
            mStitchingCameraThread.setRotate(
                    mCameraProxy.mSensorOrientation,
                    mCameraProxy.getPreviewSize().getWidth(),
                    mCameraProxy.getPreviewSize().getHeight()
            );
            DratelorCamera.logger.i(TAG, "now you can take photos ..." + mCameraProxy.getPreviewSize());
            // 开启拍摄按钮
            takePictureEnable(true);
        }


        // Runs whether or not the stitching thread exists, so the parent always gets the preview
        // dimensions.
        imageCount(
                mCameraProxy.getPreviewSize().getWidth(),
                mCameraProxy.getPreviewSize().getHeight()
        );
    }

    @Override
    public void initView() {
        super.initView();
        mCameraView = findViewById(R.id.camera_preview);
        mCameraView.setSurfaceTextureListener(this);
        // init must run before getCameraProxy, since the proxy is obtained from the view.
        mCameraView.init(getActivity(), this);
        mCameraProxy = mCameraView.getCameraProxy();
        mCameraProxy.setImageAvailableListener(this);

        txtTorch.setOnClickListener(this::onTorchClick);
        txtEur.setOnClickListener(this::onISOClick);
        // 禁用拍摄按钮
        takePictureEnable(false);
        // The button stays disabled until onCameraOpened or a resume completion enables it.
        DratelorCamera.logger.e(TAG, "disable button_take in initialization ....");
    }

    @Override
    public void initParam() {
        super.initParam();
        // Wide-angle support is set before brightness is read, as this comes first in the order
        // shown.
        mCameraProxy.setWideAngleSupported(mCameraConfig.isClassicWideAngle());
        // ranges[0] is the minimum and ranges[1] the maximum brightness.
        int[] ranges = mCameraProxy.getRangeOfBrightness();
        minExposure = ranges[0];
        maxExposure = ranges[1];
        progressExposure = mCameraProxy.getBrightness();

        skBarIso.setMax(maxExposure - minExposure);
        // Progress is brightness minus the minimum in both branches: range -3..3 with brightness 0
        // gives max 6 and progress 3.
        skBarIso.setProgress(minExposure < 0 ? (Math.abs(minExposure) + progressExposure) : (progressExposure - minExposure));
    }

    @Override
    public void initEvent() {
        super.initEvent();
        skBarIso.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 3 with minimum -3 maps back to brightness 0.
                int brightness = minExposure + progress;
                mCameraProxy.setBrightness(brightness);
                handlerHideExposure();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ((StitchingCameraActivity) this.requireActivity()).toolbar.setOnCancel(event -> {
            if(this.mCameraProxy != null) {
                // The flag is set before release so the surface teardown that follows skips a
                // second release.
                this.releaseRequested = true;
                this.mCameraProxy.release("classic.toolbar.onCancel");
            }
            if(this.mStitchingCameraThread != null) {
                this.mStitchingCameraThread.onClose();
            }
        });
    }

    @Override
    public void resumeActivityCamera() {
        super.resumeActivityCamera();
        if (mCameraView == null) return;
        if (mCameraView.isAvailable()) {
            // Reopening only happens after a first successful open; the initial open is driven by
            // onSurfaceTextureAvailable.
            if (mCameraProxy == null || !isInitSuccess) return;
            // 禁用拍摄按钮，等待相机就位
            takePictureEnable(false);
            // Clears the flag so a later surface destroy can release again.
            releaseRequested = false;
            CompletableFuture<CameraDevice> future = new CompletableFuture<>();
            mCameraProxy.openCamera(future);
            // Unlike the first open, this completion doesn't call imageCount or resize the view;
            // it only resends rotation and re-enables the button.
            future.thenRun(() -> {
                if (mStitchingCameraThread != null) {
                    //In portrait
                    mStitchingCameraThread.setRotate(
                            mCameraProxy.mSensorOrientation,
                            mCameraProxy.getPreviewSize().getWidth(),
                            mCameraProxy.getPreviewSize().getHeight()
                    );
                    // 开启拍摄按钮
                    takePictureEnable(true);
                }
            });
        } else {
            try {
                // Without a surface yet, reattaching the listener lets onSurfaceTextureAvailable
                // perform the open.
                mCameraView.setSurfaceTextureListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mCameraProxy != null) {
            this.releaseRequested = true;
            this.mCameraProxy.release("classic.fragment.onPause");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mCameraProxy != null) {
            this.releaseRequested = true;
            this.mCameraProxy.release("classic.fragment.onDestroy");
        }
        // Listeners are detached after release so no surface or image callback reaches the
        // destroyed fragment.
        mCameraView.setSurfaceTextureListener(null);
        mCameraProxy.setImageAvailableListener(null);
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        // The preview surface must be set on the proxy before openCamera uses it.
        mCameraProxy.setPreviewSurface(surface);
        // Without permission the camera isn't opened, yet onCameraOpened still runs its view and
        // thread setup.
        if(!checkPermission()) {
             onCameraOpened();
             return;
        }
        // 获取权限和surfaceTexture已经绘制完毕，可以开始创建Java camera2对象了
        CompletableFuture<CameraDevice> future = new CompletableFuture<>();
        mCameraProxy.openCamera(future);
        future.thenRun(() -> {
            // The completion may arrive off the main thread, so UI work is posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    onCameraOpened();
                } catch (Exception e) {
                    DratelorCamera.logger.e(TAG, "Error in onCameraOpened: " + e.getMessage());
                }
            });
        }).exceptionally(ex -> {
            new Handler(Looper.getMainLooper()).post(() -> {
                DratelorCamera.logger.e(TAG, "Failed to open camera: " + ex.getMessage());
            });
            // Returning null completes the recovery stage so the failure isn't rethrown down the
            // chain.
            return null;
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        DratelorCamera.logger.i(TAG, "in onSurfaceTextureDestroyed, gonna release camera ...");
        // Skips when a release was already requested or the proxy reports itself released,
        // avoiding a double release.
        if(this.releaseRequested
                || (this.mCameraProxy != null && this.mCameraProxy.isReleased())) {
            DratelorCamera.logger.i(TAG, "surface.onSurfaceTextureDestroyed.SKIP(releaseRequested/isReleased)");
            // Returning true lets TextureView release the SurfaceTexture itself.
            return true;
        }
        if(this.mCameraProxy != null) {
            this.releaseRequested = true;
            this.mCameraProxy.release("classic.surface.onSurfaceTextureDestroyed");
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        if (reader == null) return;

        // acquireLatestImage drops older queued images and may return null; try-with-resources
        // closes the image to free its reader buffer.
        try (Image image = reader.acquireLatestImage()) {
            // Images arriving after the proxy is released are ignored.
            if(image != null && !mCameraProxy.isReleased()) {
                if (mStitchingCameraThread != null) {
                    mStitchingCameraThread.updateImageData(
                            image,
                            mJNIFrameUnit
                    );
                    // As in the preview path, a non-preview unit applies to only one image before
                    // reverting.
                    mJNIFrameUnit = StitchingCameraThread.IMAGE_PREVIEW;
                }
            }
        } catch (Exception e) {
            // Any exception here is logged and swallowed, so one failed image doesn't stop later
            // ones.
            DratelorCamera.logger.e(TAG, e.getMessage());
        }
    }

    //曝光和闪光灯
    public void onISOClick(View v) {
        if (llyIso.getVisibility() == View.VISIBLE) {
            llyIso.setVisibility(View.INVISIBLE);
        } else {
            llyIso.setVisibility(View.VISIBLE);
        }
        DratelorCamera.logger.i("Button_ISO2",
                "{'isoSize':" + skBarIso.getProgress() + "}");
    }

    public void onTorchClick(View v) {
        isOpenTorch = !isOpenTorch;
        // The label follows the flag immediately, without waiting on any result from the proxy.
        mCameraProxy.setTorchMode(isOpenTorch);
        txtTorch.setText(getString(isOpenTorch ? R.string.btn_close_flash : R.string.btn_open_flash));
        DratelorCamera.logger.i("Button_Torch2",
                "{'isOpenTorch': " + isOpenTorch + "}");
    }
}
