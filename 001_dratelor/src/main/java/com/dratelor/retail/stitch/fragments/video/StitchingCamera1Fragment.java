/*
 * Drives the legacy android.hardware.Camera API for panorama capture: it sizes a TextureView to a
 * 3:4 portrait box, opens camera 0, sets focus, a 4:3 preview size, rotation and fps, and passes
 * every preview frame to mStitchingCameraThread. initCamera() can be entered from
 * initCameraView(), onSurfaceTextureAvailable() and resumeActivityCamera(). It reuses mCamera if
 * it is already open. pauseActivityCamera() and onSurfaceTextureDestroyed() release the camera and
 * null mCamera, so the next initCamera() reopens it. An exposure-compensation slider and a torch
 * toggle act on the same open camera.
 */
package com.dratelor.retail.stitch.fragments.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import com.dratelor.retail.stitch.DratelorCamera;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.StitchingCameraActivity;
import com.dratelor.retail.stitch.utils.CameraUtils;
import com.dratelor.retail.stitch.utils.LocalDisplay;

import java.io.IOException;
import java.util.List;

public class StitchingCamera1Fragment extends StitchingCameraFragment implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {

    /**
     * 相机组件
     */
    TextureView sfvCamera;
    Camera mCamera;
    Camera.CameraInfo mCameraInfo;

    /**
     * 摄像头参数
     */
    RelativeLayout.LayoutParams cameraParams = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
        super.initView();
        sfvCamera = findViewById(R.id.camera_preview);
        sfvCamera.setSurfaceTextureListener(this);
        // 先固定横竖比例
        initCameraWidthAndHeight();
        txtTorch.setOnClickListener(this::onTorchClick);
        txtEur.setOnClickListener(this::onISOClick);
    }

    /**
     * 按屏幕尺寸设置预览区域大小
     */
    public void initCameraWidthAndHeight() {
        // Integer division comes before multiplication, so 1082 wide gives 1082/3*4 = 1440. With
        // width 1080, reserved 400 and height 2340, the spare space is 2340-1440-400 = 500. That
        // is more than 400, so the top margin is 500/2+400 = 650. With height 2000 the spare space
        // is 160, which is used as the margin directly. With height 1700 the spare space is
        // negative, so the else branch gives height 1300 and width 1300/4*3 = 975.
        cameraParams = (RelativeLayout.LayoutParams) sfvCamera.getLayoutParams();
        int screenWidth = LocalDisplay.getScreenWidth(getActivity());
        int screenHeight = LocalDisplay.getScreenHeight();
        int reservedHeight = LocalDisplay.dp2px(136.0F);
        if (screenHeight
                - screenWidth / 3 * 4
                - reservedHeight
                >= 0) {
            cameraParams.height = screenWidth / 3 * 4;
            cameraParams.width = screenWidth;
            cameraParams.setMargins(0,
                    (screenHeight
                            - cameraParams.width / 3 * 4
                            - reservedHeight > reservedHeight ?
                            (screenHeight
                                    - cameraParams.width / 3 * 4
                                    - reservedHeight) / 2 + reservedHeight :
                            screenHeight
                                    - cameraParams.width / 3 * 4
                                    - reservedHeight),
                    0, 0);
        } else {
            cameraParams.height = screenHeight - reservedHeight;
            cameraParams.width = cameraParams.height / 4 * 3;
        }
        sfvCamera.setLayoutParams(cameraParams);
    }

    @Override
    public void initCameraView() {
        super.initCameraView();
        initCamera();
    }

    /**
     * 当TextureView中的SurfaceTexture创建时执行该方法
     */
    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        initCamera();
    }

    /**
     * 当TextureView中的SurfaceTexture大小变化时执行该方法
     */
    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        // Re-applies a fixed 90° orientation. It sets the picture size from
        // CameraUtils.getPreviewSize, a different helper from the getPreviewSize4B3 used in
        // initCamera, and recounts images for that size.
        if (mCamera != null) {
            mCamera.setDisplayOrientation(90);
            Camera.Parameters parameters = mCamera.getParameters();
            Camera.Size previewSize = CameraUtils.getPreviewSize(parameters.getSupportedPreviewSizes());
            parameters.setPictureSize(previewSize.width, previewSize.height);
            mCamera.setParameters(parameters);
            imageCount(previewSize.width, previewSize.height);
        }
    }

    /**
     * 当TextureView中的SurfaceTexture销毁时执行该方法
     */
    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        // Returning false tells TextureView that this listener owns the texture, which is why it
        // is released explicitly here.
        surface.release();// 释放SurfaceTexture
        if (mCamera != null) {
            //关键代码
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        return false;
    }

    /**
     * 当TextureView中的SurfaceTexture更新时执行该方法
     */
    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

    }

    /**
     * 初始化相机
     */
    public void initCamera() {
        // Bails out before touching the camera when the fragment is detached or permission is
        // missing, so mCamera may stay null.
        if (getContext() == null) {
            DratelorCamera.logger.e(StitchingCamera1Fragment.class.getName(), "Context is null!");
            return;
        }
        if (!checkPermission()) {
            return;
        }
        if (mCamera == null) {
            // Camera id 0 is used here and again for getCameraInfo and the display orientation, so
            // all three must agree.
            mCamera = Camera.open(0);
        }
        Camera.Parameters parameters = mCamera.getParameters();
        //裝置是否有攝影機對焦模式
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        // Previews SIZE
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        Camera.Size previewSize = CameraUtils.getPreviewSize4B3(previewSizes);
        // With no 4:3 preview size, failure is reported and the activity is exited; the camera
        // stays open but unconfigured.
        if (previewSize == null) {
            DratelorCamera.getInstance().onInitFailure(getString(R.string.not_support_size));
            ((StitchingCameraActivity) getActivity()).alertAndExit(getString(R.string.not_support_size));
            return;
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.set("orientation", "portrait");
        mCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, mCameraInfo);
        // setRotation uses the sensor's mounting orientation, so captured pictures are rotated to
        // match the portrait preview.
        parameters.setRotation(mCameraInfo.orientation);
        CameraUtils.setPreviewFpsRange(parameters);
        mCamera.setParameters(parameters);
        mCamera.setPreviewCallback(this);

        try {
            mCamera.setPreviewTexture(sfvCamera.getSurfaceTexture());
        } catch (IOException e) {
            e.printStackTrace();
            DratelorCamera.getInstance().onInitFailure(e.getMessage());
        }
        //算圖片張數，計算出適合拼接檔案的大小照片數量。
        imageCount(previewSize.width, previewSize.height);

        // ISO
        maxExposure = parameters.getMaxExposureCompensation();
        minExposure = parameters.getMinExposureCompensation();
        progressExposure = parameters.getExposureCompensation();
        skBarIso.setMax(maxExposure - minExposure);
        skBarIso.setProgress((minExposure < 0 ? progressExposure + Math.abs(minExposure) : progressExposure - minExposure));
        mCamera.setDisplayOrientation(CameraUtils.getCameraDisplayOrientation(getActivity(), 0));
        mCamera.startPreview();
        // Whether a game rotation vector sensor exists is passed along with panorama and preview
        // sizes, so the thread is reinitialised on each initCamera().
        if (mStitchingCameraThread != null) {
            SensorManager sensorManager = (SensorManager) (getActivity().getSystemService(Context.SENSOR_SERVICE));
            mStitchingCameraThread.init(
                    sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null, mPano.getWidth(), mPano.getHeight(), previewSize.width, previewSize.height);
        }
    }

    @Override
    public void initParam() {
        super.initParam();
        skBarIso.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Camera.Parameters param;
                if (mCamera != null) {
                    param = mCamera.getParameters();
                    // Undoes the slider offset: progress 12 with min -12 sets compensation 0.
                    param.setExposureCompensation(minExposure + progress);
                    mCamera.setParameters(param);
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
    public void resumeActivityCamera() {
        super.resumeActivityCamera();
        initCamera();
    }

    @Override
    public void pauseActivityCamera() {
        super.pauseActivityCamera();
        if (mCamera != null) {
            //关键代码
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onDestroy() {
        // The listener is detached first so the TextureView cannot call back into a fragment being
        // destroyed.
        sfvCamera.setSurfaceTextureListener(null);
        super.onDestroy();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive before the stitching thread exists are dropped.
        if (mStitchingCameraThread != null) {
            mStitchingCameraThread.updateArrayByte(data);
        }
    }

    /**
     * ISO參數調整
     *
     * @param view
     */
    public void onISOClick(View view) {
        if (llyIso.getVisibility() == View.VISIBLE) {
            llyIso.setVisibility(View.INVISIBLE);
        } else {
            llyIso.setVisibility(View.VISIBLE);
        }
        DratelorCamera.logger.i("Button_ISO", "{'isoSize':" + skBarIso.getProgress() + "}");
    }

    /**
     * 打開手電筒開關
     *
     * @param view
     */
    public void onTorchClick(View view) {
        // The flag is flipped here and then set again explicitly by enableFlash() or
        // disableFlash().
        isOpenTorch = !isOpenTorch;
        if (isOpenTorch) {
            enableFlash();
        } else {
            disableFlash();
        }
        DratelorCamera.logger.i("Button_Torch", "{'isOpenTorch': " + isOpenTorch + "}");
    }


    /**
     * 打开闪光灯
     */
    public void enableFlash() {
        try {
            isOpenTorch = true;
            // If the device has a camera flash
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                // If mCamera is null, the exception is caught and only printed, while isOpenTorch
                // keeps its new value and the button text is unchanged.
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
                txtTorch.setText(getString(R.string.btn_close_flash));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭闪光灯
     */
    public void disableFlash() {
        try {
            isOpenTorch = false;
            // On devices without a flash, only the flag changes; the camera and the button text
            // are left as they were.
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) //判断设备是否支持闪光灯
            {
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
