/*
 * Hosts a Camera2 preview sized to a 4:3 area and feeds its frames to the stitching thread. When
 * the preview surface becomes available, the camera is opened on that surface through a
 * CompletableFuture, and once it is open `onCameraOpened` starts the stitching thread with the
 * panorama and preview sizes. Each frame from the proxy's image reader goes to `onImageAvailable`,
 * which passes it to the thread and then closes it. Pausing, destroying, going back, cancelling
 * from the toolbar or losing the surface all release the camera. The shared `releaseRequested`
 * flag lets the surface-destroyed callback skip a release that already happened, and
 * `resumeActivityCamera` clears the flag when it reopens the camera.
 */
package com.dratelor.retail.stitch.fragments.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraDevice;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.StitchingCameraActivity;
import com.dratelor.retail.stitch.common.Camera2Proxy;
import com.dratelor.retail.stitch.utils.LocalDisplay;
import com.dratelor.retail.stitch.view.CameraPreview;

import java.util.concurrent.CompletableFuture;

/**
 * A Fragment that uses a {@link TextureView} to preview the Camera2 API.
 */
public class StitchingCamera2Fragment extends StitchingCameraFragment implements TextureView.SurfaceTextureListener, ImageReader.OnImageAvailableListener {
    private static final String TAG = StitchingCamera2Fragment.class.getName();

    // Camera preview view
    CameraPreview mCameraView;
    // Camera controller
    Camera2Proxy mCameraProxy;

    /**
     * Holds the preview's layout params after `initCameraWidthAndHeight` has sized and positioned
     * the preview.
     */
    RelativeLayout.LayoutParams cameraParams = null;

    // Set once a camera release has been requested, so the camera is not released twice
    private volatile boolean releaseRequested = false;

    /**
     * Runs after the camera opens, or straight away when `checkPermission` fails. In that second
     * case the thread is not initialised, but `isInitSuccess` is still set and `imageCount` still
     * runs.
     */
    private void onCameraOpened() {
        isInitSuccess = true;
        if (mStitchingCameraThread != null && checkPermission()) {
            SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            // The first flag tells the thread whether the device has a game rotation vector
            // sensor. After it come the panorama size and then the preview size the proxy chose.
            mStitchingCameraThread.init(sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null, mPano.getWidth(), mPano.getHeight(), mCameraProxy.getPreviewSize().getWidth(), mCameraProxy.getPreviewSize().getHeight());
        }
        this.imageCount(mCameraProxy.getPreviewSize().getWidth(), mCameraProxy.getPreviewSize().getHeight());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
        super.initView();
        mCameraView = findViewById(R.id.camera_preview);
        mCameraView.setSurfaceTextureListener(this);
        initCameraWidthAndHeight();
        mCameraView.init(getActivity(), this);
        // The proxy belongs to the preview view, so `mCameraView.init` must run before this. Every
        // later camera call in this fragment goes through this reference.
        mCameraProxy = mCameraView.getCameraProxy();
        // 4:3 aspect ratio
        mCameraProxy.setRatio(4, 3);
        mCameraProxy.setImageAvailableListener(this);
        txtTorch.setOnClickListener(this::onTorchClick);
        txtEur.setOnClickListener(this::onISOClick);
        ((StitchingCameraActivity) requireActivity()).toolbar.setOnCancel(v -> {
            if (mCameraProxy != null) {
                // Set before releasing so that the surface-destroyed callback, which the release
                // may trigger, does not release the camera a second time.
                releaseRequested = true;
                mCameraProxy.release("video.toolbar.onCancel");
            }
            if (mStitchingCameraThread != null) {
                mStitchingCameraThread.onClose();
            }
        });
    }

    @Override
    public void initParam() {
        super.initParam();
        // Runs after `initView`, because it needs `mCameraProxy` to exist.
        mCameraProxy.setWideAngleSupported(mCameraConfig.isVideoWideAngle());
        // Exposure
        int[] rangeOfBrightness = mCameraProxy.getRangeOfBrightness();
        // The seek bar cannot show negative values, so the exposure range is shifted to start at
        // 0.
        minExposure = rangeOfBrightness[0];
        maxExposure = rangeOfBrightness[1];
        progressExposure = mCameraProxy.getBrightness();
        skBarIso.setMax(maxExposure - minExposure);
        // Both branches come to `progress - min`. For example, with a range of [-4, 4] and a
        // brightness of 0, the bar's max is 8 and its progress is 4.
        skBarIso.setProgress(minExposure < 0 ? Math.abs(minExposure) + progressExposure : progressExposure - minExposure);
    }

    @Override
    public void initEvent() {
        super.initEvent();
        skBarIso.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Undoes the shift. Progress 4 plus a min of -4 sets the brightness to 0.
                mCameraProxy.setBrightness(progress + minExposure);
                StitchingCamera2Fragment.this.handlerHideExposure();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Sizes the preview to 4:3 at full screen width, below a strip of 136 dp. Integer division
     * runs before the multiply, so a width of 1080 gives a height of 360*4 = 1440. On a screen
     * 2340 high with a 400 px strip, 500 px is left over.
     */
    public void initCameraWidthAndHeight() {
        cameraParams = (RelativeLayout.LayoutParams) mCameraView.getLayoutParams();
        int width = LocalDisplay.getScreenWidth(getActivity());
        int height = LocalDisplay.getScreenHeight();
        int stripHeight = LocalDisplay.dp2px(136);
        // 4:3 preview height for the screen width
        int cameraHeight = width / 3 * 4;

        //total-camera-bar
        int leftoverHeight = height - cameraHeight - stripHeight;
        if (leftoverHeight >= 0) {
            cameraParams.height = cameraHeight;
            cameraParams.width = width;
            // When the leftover space is more than the strip, the gap below the strip is split in
            // half. In the example, (500-400)/2+400 = 450 is the top margin. Otherwise the whole
            // leftover becomes the top margin.
            cameraParams.setMargins(0, leftoverHeight > stripHeight ? (leftoverHeight - stripHeight) / 2 + stripHeight : leftoverHeight, 0, 0);
            guidePreview.setMapHeight(cameraParams.height + cameraParams.topMargin);
        } else {
            // The screen is too short for full width, so the height shrinks to fit above the strip
            // and the width follows at 3:4. Here the top margin is not set and keeps its current
            // value.
            cameraParams.height = height - stripHeight;
            cameraParams.width = cameraParams.height / 4 * 3;
            guidePreview.setMapHeight(cameraParams.height + cameraParams.topMargin);
        }
        mCameraView.setLayoutParams(cameraParams);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCameraProxy != null) {
            // Released on every pause. `resumeActivityCamera` opens the camera again.
            releaseRequested = true;
            mCameraProxy.release("video.fragment.onPause");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCameraProxy != null) {
            releaseRequested = true;
            mCameraProxy.release("video.fragment.onDestroy");
        }
        // Detaches the callbacks so that a destroyed fragment gets no more surface or frame
        // events.
        mCameraView.setSurfaceTextureListener(null);
        mCameraProxy.setImageAvailableListener(null);
    }

    @Override
    public void backPressed() {
        if (mCameraProxy != null) {
            releaseRequested = true;
            mCameraProxy.release("video.fragment.backPressed");
        }
        if (mStitchingCameraThread != null) {
            mStitchingCameraThread.onClose();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        // The surface must be set before `openCamera`, because the preview session draws into it.
        mCameraProxy.setPreviewSurface(surface);
        if (checkPermission()) {
            CompletableFuture<CameraDevice> future = new CompletableFuture<>();
            mCameraProxy.openCamera(future);
            // `onCameraOpened` runs on whichever thread completes the future.
            future.thenAccept((device) -> onCameraOpened());
        } else {
            onCameraOpened();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        // Release the camera only if no release was requested or done yet, to avoid a double release.
        if (!releaseRequested && (mCameraProxy == null || !mCameraProxy.isReleased())) {
            // This is the only release path that checks `releaseRequested` and `isReleased` first.
            if (mCameraProxy != null) {
                releaseRequested = true;
                mCameraProxy.release("video.surface.onSurfaceTextureDestroyed");
            }
        } else {
            DratelorCamera.logger.i(TAG, "surface.onSurfaceTextureDestroyed.SKIP(releaseRequested/isReleased)");
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        if (reader != null) {
            Image image = null;
            try {
                // `acquireLatestImage` drops older queued frames and keeps only the newest. It
                // throws IllegalStateException when the reader's image limit is already acquired,
                // and that frame is skipped.
                image = reader.acquireLatestImage();
            }catch (IllegalStateException e){
            }
            if (image == null) {
                return;
            }
            try {
                // Only hand the image to the thread if it is set.
                final StitchingCameraThread thread = mStitchingCameraThread;
                // The field is read once into a local, so the null check and the call use the same
                // thread object.
                if (thread != null) {
                    thread.updateImageData(image);
                }
            } catch (Exception e) {
            }finally {
                // Closing each acquired image in `finally` returns its buffer to the reader, even
                // when the thread throws. Without it, the reader runs out of images.
                image.close();
            }
        }
    }

    @Override
    public void resumeActivityCamera() {
        super.resumeActivityCamera();
        if (mCameraView == null) {
            return;
        }
        if (mCameraView.isAvailable()) {
            if (mCameraProxy == null) return;
            // Clears the flag so that a later surface loss can release the reopened camera.
            releaseRequested = false;
            CompletableFuture<CameraDevice> future = new CompletableFuture<>();
            mCameraProxy.openCamera(future);
            future.thenAccept((device) -> {
                DratelorCamera.logger.i(TAG, "camera opened");
            });
        } else {
            try {
                // The surface is not ready yet, so the camera is opened later, in
                // `onSurfaceTextureAvailable`.
                mCameraView.setSurfaceTextureListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void onISOClick(View view) {
        if (llyIso.getVisibility() == View.VISIBLE) {
            // INVISIBLE rather than GONE, so the layout keeps the panel's space when it is hidden.
            llyIso.setVisibility(View.INVISIBLE);
        } else {
            llyIso.setVisibility(View.VISIBLE);
        }
        DratelorCamera.logger.i("Button_ISO2", "{'isoSize':" + skBarIso.getProgress() + "}");
    }

    public void onTorchClick(View view) {
        // The flag is flipped before the proxy call and the label update, so both use the new
        // state.
        isOpenTorch = !isOpenTorch;
        mCameraProxy.setTorchMode(isOpenTorch);
        txtTorch.setText(getString(isOpenTorch ? R.string.btn_close_flash : R.string.btn_open_flash));
        DratelorCamera.logger.i("Button_Torch2", "{'isOpenTorch': " + isOpenTorch + "}");
    }

}
