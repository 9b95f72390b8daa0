/*
 * Lets the user pick an image, runs the native quality evaluator on it and draws the results over
 * a copy. onCreate copies three model assets out to the cache directory and initialises the
 * evaluator, enabling image picking only on success. Tapping the image starts a picker, and
 * onActivityResult decodes a downsampled bitmap into mImg and enables the button. The button runs
 * detect, which times evaluate and passes the returned float array to visualize. visualize draws
 * boxes and lines and builds the summary text. Because the button is enabled only after a
 * successful decode, mImg is set whenever detect runs.
 */
package com.dratelor.cvml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image quality evaluation demo by JNI
 */

public class MainActivity extends Activity {
    private static final int SELECT_IMAGE = 1;

    private ImageView mImgView;
    private TextView mTv;
    private Button mBtn;

    private Bitmap mImg = null;
    private ImageQualityEvaluator mEvaluator = new ImageQualityEvaluator();
    private boolean modelInited = false;
    /**
     * Both thresholds are passed unchanged to every evaluate call and are never modified
     * afterwards.
     */
    private float allowLargeAngle = 20;
    private float minSkuSizeRatio = 0.3f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mImgView = findViewById(R.id.imageView);
        mTv = findViewById(R.id.tvResult);
        mBtn = findViewById(R.id.button);

        mImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*");
                startActivityForResult(i, SELECT_IMAGE);
            }
        });

        mBtn.setEnabled(false);
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detect();
            }
        });

        // Native code opens the models by file path, so each asset is first copied out of the APK
        // into the cache directory and its absolute path is passed.
        modelInited = mEvaluator.init(
                getAssetsCacheFile(getApplicationContext(), "yolo.mnn"),
                getAssetsCacheFile(getApplicationContext(), "yolo.json"),
                getAssetsCacheFile(getApplicationContext(), "unet.mnn")
        );
        // If init fails, picking stays disabled, so the evaluate button can never be enabled
        // without a loaded model.
        mImgView.setEnabled(modelInited);
        if (!modelInited) {
            mTv.setText("Error loading model");
        } else {
            mTv.setText("1. Touch screen to select image\n2. Push <EVALUATE> button");
        }
    }

    private void detect() {
        long startTime = System.currentTimeMillis();
        float []info = mEvaluator.evaluate(mImg, allowLargeAngle, minSkuSizeRatio);
        long endTime = System.currentTimeMillis();

        // Canvas needs a mutable bitmap. Drawing on this copy also leaves mImg unmarked, so a
        // repeated evaluation starts from the clean image.
        Bitmap rgba = mImg.copy(Bitmap.Config.ARGB_8888, true);
        String msg = visualize(rgba, info);

        mImgView.setImageBitmap(rgba);
        mTv.setText(String.format("%d ms: ", (endTime - startTime)) + msg);
    }

    /**
     * Reads the flat array as: quality code, rect count n, n records of 5 floats, line count m,
     * then m records of 5 floats (angle, x1, y1, x2, y2). Coordinates are fractions of the image
     * size. For example, n=1 and m=2 give 2+5+1+10 = 18 floats.
     */
    private String visualize(Bitmap rgba, float []info) {
        int imageQualityCode;
        int numSkuRects;
        int numSlantLines;
        int index = 0;
        float angleSpread = 0;

        Canvas canvas = new Canvas(rgba);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // Scales the line width to the image, e.g. a 1080x1920 image gets 0.003*1920 = 5.76 px
        // strokes.
        paint.setStrokeWidth((float) (0.003 * Math.max(rgba.getWidth(), rgba.getHeight())));

        imageQualityCode = (int)info[index];
        index++;
        numSkuRects = (int)info[index];
        index++;

        paint.setColor(Color.BLUE);

        // These start inverted, so with zero rects the union test below fails and ratio stays 0.
        float minLeft = rgba.getWidth();
        float maxRight = 0;
        float minTop = rgba.getHeight();
        float maxBottom = 0;

        // draw sku bounding boxes
        // sku rect: 5 values, the last four being left, top, right, bottom relative to the image size
        for (int idx = 0; idx < numSkuRects; idx++) {
            // The +0 element of each rect record is skipped; only the four edge fractions are
            // drawn.
            float left = info[index + idx*5 + 1] * rgba.getWidth();
            float top = info[index + idx*5 + 2] * rgba.getHeight();
            float right = info[index + idx*5 + 3] * rgba.getWidth();
            float bottom = info[index + idx*5 + 4] * rgba.getHeight();

            minLeft = Math.min(minLeft, left);
            maxRight = Math.max(maxRight, right);
            minTop = Math.min(minTop, top);
            maxBottom = Math.max(maxBottom, bottom);

            canvas.drawRect(left, top, right, bottom, paint);
        }

        float ratio = 0.0f;
        if (minLeft < maxRight && minTop < maxBottom) {
            paint.setColor(Color.RED);
            float foregroundWidth = maxRight - minLeft;
            float foregroundHeight = maxBottom - minTop;

            // Area of the union box over the image area. For example, a 540x960 union on a
            // 1080x1920 image gives 0.25.
            ratio = (foregroundWidth * foregroundHeight) / rgba.getWidth() / rgba.getHeight();

            canvas.drawRect(minLeft, minTop, maxRight, maxBottom, paint);
        }

        // Skips every rect record to land on the slant-line count.
        index += 5 * numSkuRects;
        numSlantLines = (int)info[index];

        paint.setColor(Color.GREEN);

        index ++;

        // These sentinels stay crossed when there are no lines, and the check after the loop
        // resets them to zero.
        float max_angle_offset = -180;
        float min_angle_offset = 180;
        for (int idx = 0; idx < numSlantLines; idx++) {
            float angle = info[index + idx*5 + 0];

            max_angle_offset = Math.max(max_angle_offset, angle);
            min_angle_offset = Math.min(min_angle_offset, angle);

            float x1 = info[index + idx*5 + 1] * rgba.getWidth();
            float y1 = info[index + idx*5 + 2] * rgba.getHeight();
            float x2 = info[index + idx*5 + 3] * rgba.getWidth();
            float y2 = info[index + idx*5 + 4] * rgba.getHeight();

            canvas.drawLine(x1, y1, x2, y2, paint);
        }

        if (max_angle_offset < min_angle_offset) {
            max_angle_offset = 0;
            min_angle_offset = 0;
        }
        angleSpread = max_angle_offset - min_angle_offset;

        String qualityString = mEvaluator.getStringOfQuality(imageQualityCode);

        // Reports the largest absolute angle and the spread. For example, angles -5 and 12 print
        // 12 and 17.
        return String.format("%d SKUs (%.2f), %d lines (%.0f, %.0f)", numSkuRects, ratio, numSlantLines,
                Math.max(Math.abs(min_angle_offset), Math.abs(max_angle_offset)), angleSpread)
                + " ==> " + qualityString;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick changes nothing, so the previous image and button state remain.
        if (resultCode == Activity.RESULT_OK && null != data) {
            // Cleared first, so a decode exception or an unexpected request code ends in the error
            // branch.
            mImg = null;
            Uri selectedImage = data.getData();
            try {
                if (requestCode == SELECT_IMAGE) {
                    mImg = decodeUri(selectedImage);
                }
            } catch (IOException e) {
            }

            if (mImg != null) {
                mImgView.setImageBitmap(mImg);
                mBtn.setText("EVALUATE");
                mTv.setText(String.format("Loaded image\nImage size = %d x %d",
                        mImg.getWidth(), mImg.getHeight()));
                mBtn.setEnabled(true);
            } else {
                mBtn.setText("Error loading image");
                mBtn.setEnabled(false);
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with a
     * power-of-two sample size.
     */
    private Bitmap decodeUri(Uri selectedImage) throws IOException {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream bounds = getContentResolver().openInputStream(selectedImage)) {
            BitmapFactory.decodeStream(bounds, null, o);
        }

        // The new size we want to scale to
        final int REQUIRED_SIZE = 1080;

        // Find the correct scale value. It should be the power of 2.
        int scale = 1;
        int dim = Math.min(o.outWidth, o.outHeight);
        // Doubles scale while halving again still keeps the shorter side at or above 1080. For
        // example, a 4000x3000 image stops at scale 2 (3000/2/2 = 750 < 1080), giving 2000x1500.
        while (dim / scale / 2 >= REQUIRED_SIZE) {
            scale *= 2;
        }

        // Decode with inSampleSize
        o.inJustDecodeBounds = false;
        o.inSampleSize = scale;
        try (InputStream picture = getContentResolver().openInputStream(selectedImage)) {
            return BitmapFactory.decodeStream(picture, null, o);
        }
    }

    /**
     * Copies the named asset into the cache directory on every call, overwriting any earlier copy.
     * It returns the absolute path, or an empty string if copying throws.
     */
    public String getAssetsCacheFile(Context context, String fileName) {
        File cacheFile = new File(context.getCacheDir(), fileName);

        try {
            InputStream inputStream = context.getAssets().open(fileName);

            try {
                FileOutputStream outputStream = new FileOutputStream(cacheFile);

                try {
                    byte[] buf = new byte[1024];
                    int len;

                    // read returns -1 at end of stream, which ends the loop; each chunk writes
                    // only the len bytes actually read.
                    while ((len = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {

            e.printStackTrace();
            return "";
        }

        return cacheFile.getAbsolutePath();

    }
}
