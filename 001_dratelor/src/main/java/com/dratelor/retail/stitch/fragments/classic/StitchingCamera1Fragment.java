/*
 * Shows a live preview through the legacy android.hardware.Camera API and hands each preview
 * frame's byte array to the stitching thread. initCamera opens and configures camera 0 when the
 * TextureView surface becomes available and again on resume. Surface destruction and
 * pauseActivityCamera both release the camera and null mCamera, so the next initCamera opens it
 * afresh. A seek bar drives exposure compensation as an offset from the camera's minimum, while
 * two buttons toggle the torch and the exposure panel's visibility.
 */
package com.dratelor.retail.stitch.fragments.classic;

import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.StitchingCameraActivity;
import com.dratelor.retail.stitch.utils.CameraUtils;

import java.io.IOException;

public class StitchingCamera1Fragment extends StitchingCameraFragment implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    TextureView sfvCamera;
    Camera mCamera;
    Camera.CameraInfo mCameraInfo;

    @Override
    public void initView() {
        super.initView();
        sfvCamera = findViewById(R.id.camera_preview);
        sfvCamera.setSurfaceTextureListener(this);
        txtTorch.setOnClickListener(this::onTorchClick);
        txtEur.setOnClickListener(this::onISOClick);
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        initCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        if (mCamera != null) {
            // Resets the display rotation to a fixed 90 degrees, while initCamera computes it from
            // the activity's rotation.
            mCamera.setDisplayOrientation(90);
            //设置宽高
            Camera.Parameters parameters = mCamera.getParameters();
            Camera.Size previewSize = CameraUtils.getPreviewSize(parameters.getSupportedPreviewSizes());
            // Picture size is matched to the preview size picked from the supported list.
            parameters.setPictureSize(previewSize.width, previewSize.height);
            mCamera.setParameters(parameters);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        // The texture is released here, and returning false tells TextureView that the caller has
        // taken care of releasing it.
        surface.release();
        if (mCamera != null) {
            // The preview callback is cleared before stopping and releasing, so no frame is
            // delivered to a released camera; nulling the field lets initCamera reopen later.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

    }

    //初始化摄像头
    public void initCamera() {
        // Bails out quietly until the fragment is attached and permission is granted; a later
        // surface or resume event calls this again.
        if (getContext() == null) {
            DratelorCamera.logger.e(StitchingCamera1Fragment.class.getName(), "Context is null!");
            return;
        }
        if (!checkPermission()) {
            return;
        }
        // A camera that is still open is reused, so repeated calls from surface availability and
        // resume don't open camera 0 twice.
        if (mCamera == null) {
            mCamera = Camera.open(0);
        }
        Camera.Parameters parameters = mCamera.getParameters();

        if (parameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // 设置最佳预览尺寸
        Camera.Size previewSize = CameraUtils.getPreviewSize(parameters.getSupportedPreviewSizes());
        // A null size means no supported preview size fits; failure is reported and the activity
        // is asked to alert and exit before anything is started.
        if (previewSize == null) {
            DratelorCamera.getInstance().onInitFailure(getString(R.string.not_support_size));
            ((StitchingCameraActivity) getActivity()).alertAndExit(
                    getString(R.string.not_support_size)
            );
            return;
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);

        //START: set portrait mode
        parameters.set("orientation", "portrait");
        mCameraInfo = new Camera.CameraInfo();
        int cameraId = 0;
        Camera.getCameraInfo(cameraId, mCameraInfo);
        // setRotation tags captured pictures with the sensor's mounting orientation of camera 0,
        // the same id that was opened.
        parameters.setRotation(mCameraInfo.orientation);
        //END: set portrait mode
        CameraUtils.setPreviewFpsRange(parameters);
        mCamera.setParameters(parameters);
        // Frames now arrive in onPreviewFrame once startPreview runs below.
        mCamera.setPreviewCallback(this);
        try {
            mCamera.setPreviewTexture(sfvCamera.getSurfaceTexture());
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the error is reported and setup carries on to start the preview.
            DratelorCamera.getInstance().onInitFailure(e.getMessage());
        }
        maxExposure = parameters.getMaxExposureCompensation();
        minExposure = parameters.getMinExposureCompensation();
        progressExposure = parameters.getExposureCompensation();

        // Both branches compute progressExposure - minExposure: for min -12, max 12, current 0 the
        // bar gets max 24 and progress 12.
        skBarIso.setMax(maxExposure - minExposure);
        skBarIso.setProgress(minExposure < 0 ? (Math.abs(minExposure) + progressExposure) : (progressExposure - minExposure));
        mCamera.setDisplayOrientation(CameraUtils.getCameraDisplayOrientation(getActivity(), 0));
        mCamera.startPreview();
        // The thread needs sensor orientation and preview dimensions to rotate raw frames.
        if (mStitchingCameraThread != null) {
            mStitchingCameraThread.setRotate(
                    mCameraInfo.orientation,
                    previewSize.width,
                    previewSize.height
            );
        }
        imageCount(previewSize.width, previewSize.height);
    }

    @Override
    public void initParam() {
        super.initParam();
        skBarIso.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mCamera != null) {
                    Camera.Parameters parameters = mCamera.getParameters();
                    // Inverse of the mapping in initCamera: progress 12 with min -12 gives
                    // compensation 0.
                    int exposure = minExposure + progress;
                    parameters.setExposureCompensation(exposure);
                    mCamera.setParameters(parameters);
                    handlerHideExposure();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    @Override
    public void onDestroy() {
        // Detaches the listener before parent teardown so late surface callbacks don't reach this
        // fragment.
        sfvCamera.setSurfaceTextureListener(null);
        super.onDestroy();
    }

    @Override
    public void resumeActivityCamera() {
        super.resumeActivityCamera();
        // Reopens the camera released by pauseActivityCamera; if the surface isn't ready yet,
        // setPreviewTexture receives the view's current texture.
        initCamera();
    }

    @Override
    public void pauseActivityCamera() {
        super.pauseActivityCamera();
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mStitchingCameraThread != null) {
            // Each frame is sent with the current mJNIFrameUnit, then the unit falls back to
            // IMAGE_PREVIEW, so any other value set elsewhere applies to exactly one frame.
            mStitchingCameraThread.updateArrayByte(
                    data,
                    mJNIFrameUnit
            );
            mJNIFrameUnit = StitchingCameraThread.IMAGE_PREVIEW;
        }
    }

    //曝光和闪光灯
    public void onISOClick(View v) {
        if (llyIso.getVisibility() == View.VISIBLE) {
            llyIso.setVisibility(View.INVISIBLE);
        } else {
            llyIso.setVisibility(View.VISIBLE);
        }
        DratelorCamera.logger.i("Button_ISO",
                "{'isoSize':" + skBarIso.getProgress() + "}");
    }

    public void onTorchClick(View v) {
        // Flips the flag; enableFlash and disableFlash also set it explicitly so they give the
        // same state when called directly.
        isOpenTorch = !isOpenTorch;
        if (isOpenTorch) {
            enableFlash();
        } else {
            disableFlash();
        }
        DratelorCamera.logger.i("Button_Torch",
                "{'isOpenTorch': " + isOpenTorch + "}");
    }

    public void enableFlash() {
        // Exceptions, such as a null mCamera after release, are caught and printed, leaving the
        // label unchanged.
        try {
            isOpenTorch = true;
            PackageManager pm = getActivity().getPackageManager();
            boolean isSupport = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            // Without a flash the flag still changes but neither the camera nor the label is
            // updated.
            if (isSupport) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
                txtTorch.setText(getString(R.string.btn_close_flash));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableFlash() {
        try {
            isOpenTorch = false;
            PackageManager pm = getActivity().getPackageManager();
            boolean isSupport = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            if (isSupport) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
                txtTorch.setText(getString(R.string.btn_open_flash));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
