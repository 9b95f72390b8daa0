/*
 * TextureView that owns the Camera2Proxy created in init and can fit itself to a width-to-height
 * ratio while measuring. init needs an Activity as its context because it casts it, and
 * getCameraProxy returns null until init has run.
 */
package com.dratelor.retail.stitch.view;

import android.app.Activity;
import android.content.Context;
import android.media.ImageReader.OnImageAvailableListener;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;

import androidx.annotation.Nullable;

import com.dratelor.retail.stitch.common.Camera2Proxy;

public class CameraPreview extends TextureView {
   private Camera2Proxy mCameraProxy;

   private int mRatioWidth = 0;
   private int mRatioHeight = 0;

   public CameraPreview(@androidx.annotation.NonNull Context context) {
      this(context, null);
   }

   public CameraPreview(@androidx.annotation.NonNull Context context, @Nullable AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public CameraPreview(@androidx.annotation.NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   public void init(Context context, OnImageAvailableListener onImageAvailableListener) {
      mCameraProxy = new Camera2Proxy((Activity) context, onImageAvailableListener);
   }

   /**
    * Writes the sizes straight into the existing layout params, which must already be set, meaning
    * the view has a parent; it leaves the ratio fields untouched.
    */
   public void setAspectRatio(int width, int height) {
      if (width < 0 || height < 0) {
         throw new IllegalArgumentException("Size cannot be negative.");
      }
      LayoutParams params = getLayoutParams();
      params.width = width;
      params.height = height;
      setLayoutParams(params);
   }
   public Camera2Proxy getCameraProxy() {
      return mCameraProxy;
   }

   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);

      // With either ratio field at zero, the view takes the size it is offered.
      if (mRatioWidth == 0 || mRatioHeight == 0) {
         setMeasuredDimension(width, height);
      }
      else {
         // Otherwise the side that would overflow is shrunk using integer maths: for ratio 4:3 and
         // an offer of 1080x1920, 1080 < 1920*4/3 = 2560, so the result is 1080x810.
         if (width < height * mRatioWidth / mRatioHeight) {
            setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
         }
         else {
            setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
         }
      }
   }
}
