/*
 * Converts YUV and RGBA frame data through native routines from the DratelorCamera library, and in
 * Java copies an android.media.Image into one packed YUV 4:2:0 byte array. getBytesFromImageAsType
 * reads plane 0 as Y, plane 1 as U and plane 2 as V, drops row padding and pixel gaps, then writes
 * the chroma after the luma in the layout picked by one of the three format constants. On any
 * exception it logs, closes the image and returns null; on success the image is left open.
 */
package com.dratelor.retail.stitch.utils;

import android.graphics.ImageFormat;
import android.media.Image;

import com.dratelor.retail.stitch.DratelorCamera;

import java.nio.ByteBuffer;

public class YuvUtils {

    static {
        // Runs once when the class is first initialised, so even the pure-Java method needs the
        // native library to load.
        System.loadLibrary("DratelorCamera");
    }

    // 输出格式
    public final static int YUV420P = 0;
    public final static int YUV420SP = 1;
    public final static int NV21 = 2;

    // RGBA转化为I420
    native public static int rgbaToI420WithStride(int oType, byte[] src, int srcStride, byte[] dst, int width, int height, int mirror, int roate, int format);

    // RGBA转化为I420
    native public static int rgbaToI420(int oType, byte[] src, byte[] dst, int width, int height);

    // RGBA转化为NV21
    native public static int rgbaToNV21(byte[] src, byte[] dst, int width, int height);

    //I420转化为RGBA
    native public static int i420ToRgba(int iType, byte[] src, int width, int height, int srcStride, byte[] dst, int mirror, int roate, int format);

    //I420转化为RGBA
    public static native int i420ToRgba(int iType, byte[] src, byte[] dst, int width, int height);

    //I420转NV21
    public static native void i420ToNV21(byte[] src, byte[] dst, int mirror, int roate, boolean isDirect);

    //NV21转I420
    public static native void nV21ToI420(byte[] src, byte[] dst, int mirror, int roate, boolean isDirect);

    //NV21缩放
    public static native void nV21Scale(byte[] src, int srcWidth, int srcHeight, byte[] dst, int ratioMode, int dstWidth, int dstHeight);

    //I420缩放
    public static native void i420Scale(byte[] src, int srcWidth, int srcHeight, byte[] dst, int ratioMode, int dstWidth, int dstHeight, boolean isDirect);

    public static native void rgbaScale(int iType, byte[] src, int srcWidth, int srcHeight, byte[] dst, int ratioMode, int dstWidth, int dstHeight);

    public static native void nV21ToI420Rotate(byte[] src, int srcWidth, int srcHeight, byte[] dst, int roate, boolean isDirect);

    public static native int argbRotate(byte[] src, byte[] dst, int srcWidth, int srcHeight, int roate);

    //将NV21 ByteBuffer 保存为输出文件
    public static native int saveNV21ByteToImage(byte[] src, byte[] dst, int width, int height);

    public static native void rotateNV21(byte[] yuv420sp, int width, int height, byte[] result, int rotate);

    /**
     * type picks the chroma layout: YUV420P puts all U then all V, YUV420SP interleaves U,V and
     * NV21 interleaves V,U. Any other value leaves the chroma half zero-filled.
     */
    public static byte[] getBytesFromImageAsType(Image image, int type) {
        try {
            //读取图片
            Image.Plane[] planes = image.getPlanes();
            //获取图片宽高
            int width = image.getWidth();
            int height = image.getHeight();
            // The output is pixelCount * 12 / 8 bytes, since YV12 has 12 bits per pixel; for
            // 640x480 that is 460800 bytes, made of 307200 bytes of Y followed by two 76800-byte
            // chroma sets.
            int pixelCount = width * height;

            //输出数据，Y分量直接写入其开头
            byte[] imgRawSrcBytes = new byte[pixelCount * ImageFormat.getBitsPerPixel(ImageFormat.YV12) / 8];
            // Write position in the output; after the Y loop it equals pixelCount, which is where
            // the chroma starts.
            int offset = 0;

            //u、v两个分量数据
            byte[] uRawSrcBytes = new byte[pixelCount / 4];
            byte[] vRawSrcBytes = new byte[pixelCount / 4];
            int uIndex = 0;
            int vIndex = 0;

            for (int i = 0; i < planes.length; i++) {
                //像素间隔
                int pixelStride = planes[i].getPixelStride();
                //每一行的字节跨度
                int rowStride = planes[i].getRowStride();
                ByteBuffer buffer = planes[i].getBuffer();
                // The whole buffer is copied out once, so the loops can index it as a plain array.
                byte[] bytes = new byte[buffer.capacity()];
                //从缓冲区中取出图片数据
                buffer.get(bytes);

                int srcIndex = 0;
                if (i == 0) {
                    // Each row copies only width bytes and then jumps a full rowStride, which
                    // skips any padding at the row ends.
                    for (int j = 0; j < height; j++) {
                        System.arraycopy(bytes, srcIndex, imgRawSrcBytes, offset, width);
                        srcIndex += rowStride;
                        offset += width;
                    }
                } else if (i == 1) {
                    for (int j = 0; j < height / 2; j++) {
                        // Takes every pixelStride-th byte, width/2 samples per row, so an
                        // interleaved plane with stride 2 yields only this plane's samples.
                        for (int k = 0; k < width / 2; k++) {
                            uRawSrcBytes[uIndex++] = bytes[srcIndex];
                            srcIndex += pixelStride;
                        }
                        // After a row, srcIndex has moved width/2 * pixelStride bytes, and adding
                        // the rest of rowStride puts it at the next row start. With width 640,
                        // stride 2 and rowStride 704, it has moved 640, adds 64 and lands on 704.
                        if (pixelStride == 2) {
                            srcIndex += rowStride - width;
                        } else if (pixelStride == 1) {
                            srcIndex += rowStride - width / 2;
                        }
                    }
                } else if (i == 2) {
                    // Same walk as the U plane, filling the V array instead.
                    for (int j = 0; j < height / 2; j++) {
                        for (int k = 0; k < width / 2; k++) {
                            vRawSrcBytes[vIndex++] = bytes[srcIndex];
                            srcIndex += pixelStride;
                        }
                        if (pixelStride == 2) {
                            srcIndex += rowStride - width;
                        } else if (pixelStride == 1) {
                            srcIndex += rowStride - width / 2;
                        }
                    }
                }
            }

            //按输出格式在Y分量之后写入u、v分量
            switch (type) {
                case YUV420P:
                    System.arraycopy(uRawSrcBytes, 0, imgRawSrcBytes, offset, uRawSrcBytes.length);
                    System.arraycopy(vRawSrcBytes, 0, imgRawSrcBytes, offset + uRawSrcBytes.length, vRawSrcBytes.length);
                    break;
                case YUV420SP:
                    // vRawSrcBytes.length equals pixelCount / 4, so the loop writes pixelCount / 2
                    // bytes and fills the buffer exactly to its end.
                    for (int i = 0; i < vRawSrcBytes.length; i++) {
                        imgRawSrcBytes[offset++] = uRawSrcBytes[i];
                        imgRawSrcBytes[offset++] = vRawSrcBytes[i];
                    }
                    break;
                case NV21:
                    for (int i = 0; i < vRawSrcBytes.length; i++) {
                        imgRawSrcBytes[offset++] = vRawSrcBytes[i];
                        imgRawSrcBytes[offset++] = uRawSrcBytes[i];
                    }
                    break;
            }

            return imgRawSrcBytes;
        } catch (Exception e) {
            DratelorCamera.logger.e(YuvUtils.class.getName(), "YUV copy failed, frame dropped: " + e);
            // Closing the image here frees it on the failure path, since the caller receives null
            // instead of data.
            if (image != null) {
                image.close();
            }

            return null;
        }
    }
}
