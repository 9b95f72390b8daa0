package com.dratelor.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared by the stand-ins for the native stitching libraries (IMStitchGSDKLibJNI, ImageStitcherJni,
 * FlowStitch): turns NV21 camera frames into upright pictures, follows the camera across the scene
 * by matching downscaled luminance between frames (a translation, found coarse-to-fine), keeps the
 * keyframes with their positions and composes the panorama by placing them there. Positions are
 * pixels of the upright full-size frame; the first frame tracked sits at (0, 0).
 */
// Kept out of the instrumentation of com.dratelor (robolectric.properties) so the stand-ins stay plain code.
@DoNotInstrument
final class PanTracker {
    /** A keyframe is due once the frame shares this fraction of its area with the last one, or less. */
    static final float KEYFRAME_OVERLAP = 0.6f;
    /** Two frames sharing less than this fraction of their area are not compared. */
    static final float MIN_SHARED = 0.2f;
    private static final int LUMA_WIDTH = 200;
    private static final int COARSE_WIDTH = 40;
    private static final int SEARCH = 6;
    private static final float MAX_COST = 0.5f;
    private static final int TILE_SIZE = 1024;

    static final class Keyframe {
        final float x, y;
        final Bitmap tile;
        final int[][] levels;
        final float score;
        int frameIndex;
        String path;

        Keyframe(float x, float y, Bitmap tile, int[][] levels, float score) {
            this.x = x;
            this.y = y;
            this.tile = tile;
            this.levels = levels;
            this.score = score;
        }
    }

    final int srcWidth, srcHeight, rotation, width, height;
    final int step, tileStep;
    final List<Keyframe> keyframes = new ArrayList<>();
    float x, y;
    boolean tracked;
    /** Match quality of the last frame, 1 for a perfect match, 0 at the acceptance limit. */
    float score;
    private byte[] frame;
    private int[][] levels, prevLevels;
    private float prevX, prevY, vx, vy;

    /** Frames are srcWidth x srcHeight NV21, turned clockwise by rotation degrees to stand upright. */
    PanTracker(int srcWidth, int srcHeight, int rotation) {
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.rotation = (rotation % 360 + 360) % 360;
        boolean turned = this.rotation % 180 != 0;
        width = turned ? srcHeight : srcWidth;
        height = turned ? srcWidth : srcHeight;
        step = Math.max(1, Math.round(width / (float) LUMA_WIDTH));
        tileStep = (Math.max(width, height) + TILE_SIZE - 1) / TILE_SIZE;
    }

    boolean fits(byte[] nv21) {
        return nv21 != null && nv21.length >= srcWidth * srcHeight * 3 / 2;
    }

    /** Places the frame relative to the last keyframe, else the last tracked frame; false when lost. */
    boolean track(byte[] nv21) {
        if (frame == null) frame = new byte[srcWidth * srcHeight * 3 / 2];
        System.arraycopy(nv21, 0, frame, 0, frame.length);
        levels = pyramid();
        Keyframe last = lastKeyframe();
        boolean wasTracked = tracked;
        float px = x + vx, py = y + vy;
        float[] at = null;
        if (prevLevels == null && last == null) {
            at = new float[]{0, 0};
            score = 1;
        }
        if (at == null && last != null) at = place(last.levels, last.x, last.y, px, py, SEARCH);
        if (at == null && prevLevels != null) at = place(prevLevels, prevX, prevY, px, py, SEARCH);
        if (at == null && last != null) at = place(last.levels, last.x, last.y, last.x, last.y, Integer.MAX_VALUE);
        tracked = at != null;
        if (tracked) {
            vx = wasTracked ? at[0] - x : 0;
            vy = wasTracked ? at[1] - y : 0;
            x = at[0];
            y = at[1];
            prevLevels = levels;
            prevX = x;
            prevY = y;
        } else {
            vx = vy = 0;
        }
        return tracked;
    }

    Keyframe lastKeyframe() {
        return keyframes.isEmpty() ? null : keyframes.get(keyframes.size() - 1);
    }

    /** Share of the frame's area that the last keyframe covers, 0 when lost or without keyframes. */
    float overlap() {
        Keyframe k = lastKeyframe();
        if (!tracked || k == null) return 0;
        return Math.max(0, width - Math.abs(x - k.x)) * Math.max(0, height - Math.abs(y - k.y)) / (width * (float) height);
    }

    /** The last keyframe's area within the current frame: left, top, right, bottom, or null. */
    float[] keyframeInFrame() {
        Keyframe k = lastKeyframe();
        if (!tracked || k == null) return null;
        float left = Math.max(0, k.x - x), top = Math.max(0, k.y - y);
        float right = Math.min(width, k.x - x + width), bottom = Math.min(height, k.y - y + height);
        return right > left && bottom > top ? new float[]{left, top, right, bottom} : null;
    }

    /** The current frame becomes a keyframe; call only after a successful track. */
    Keyframe addKeyframe() {
        Keyframe k = new Keyframe(x, y, picture(tileStep), levels, score);
        keyframes.add(k);
        return k;
    }

    Keyframe removeLastKeyframe() {
        Keyframe k = keyframes.remove(keyframes.size() - 1);
        if (k.path != null) new File(k.path).delete();
        return k;
    }

    /** The current frame upright, every sub-th pixel. */
    Bitmap picture(int sub) {
        int w = width / sub, h = height / sub;
        int[] argb = new int[w * h];
        int chroma = srcWidth * srcHeight;
        for (int oy = 0; oy < h; oy++) {
            for (int ox = 0; ox < w; ox++) {
                int i = srcIndex(ox * sub, oy * sub, srcWidth, srcHeight, rotation);
                int sx = i % srcWidth, sy = i / srcWidth;
                int c = chroma + (sy >> 1) * srcWidth + (sx & ~1);
                int lum = frame[i] & 0xff, v = (frame[c] & 0xff) - 128, u = (frame[c + 1] & 0xff) - 128;
                int r = clamp(lum + 1.402f * v), g = clamp(lum - 0.344f * u - 0.714f * v), b = clamp(lum + 1.772f * u);
                argb[oy * w + ox] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Left, top, right, bottom of all keyframes together. */
    float[] bounds() {
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Keyframe k : keyframes) {
            b[0] = Math.min(b[0], k.x);
            b[1] = Math.min(b[1], k.y);
            b[2] = Math.max(b[2], k.x + width);
            b[3] = Math.max(b[3], k.y + height);
        }
        return b;
    }

    /** The keyframe nearest the middle of the panorama. */
    Keyframe centralKeyframe() {
        float[] b = bounds();
        Keyframe best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Keyframe k : keyframes) {
            double d = Math.hypot(k.x + width / 2f - (b[0] + b[2]) / 2, k.y + height / 2f - (b[1] + b[3]) / 2);
            if (d < bestDistance) {
                bestDistance = d;
                best = k;
            }
        }
        return best;
    }

    /** The panorama at scale (1 = full size); needs at least one keyframe. */
    Bitmap panorama(float scale) {
        float[] b = bounds();
        Bitmap pano = Bitmap.createBitmap(Math.max(1, Math.round((b[2] - b[0]) * scale)),
                Math.max(1, Math.round((b[3] - b[1]) * scale)), Bitmap.Config.ARGB_8888);
        draw(new Canvas(pano), scale, -b[0] * scale, -b[1] * scale);
        return pano;
    }

    /** Clears target and draws the panorama into it, scaled to fit and centred. */
    void drawPanorama(Bitmap target) {
        target.eraseColor(0);
        if (keyframes.isEmpty()) return;
        float[] b = bounds();
        float scale = Math.min(target.getWidth() / (b[2] - b[0]), target.getHeight() / (b[3] - b[1]));
        draw(new Canvas(target), scale, (target.getWidth() - (b[2] - b[0]) * scale) / 2 - b[0] * scale,
                (target.getHeight() - (b[3] - b[1]) * scale) / 2 - b[1] * scale);
    }

    /** Clears target and draws the last keyframe into it, scaled to fit and centred. */
    void drawLastKeyframe(Bitmap target) {
        target.eraseColor(0);
        Keyframe k = lastKeyframe();
        if (k == null) return;
        float scale = Math.min(target.getWidth() / (float) width, target.getHeight() / (float) height);
        float left = (target.getWidth() - width * scale) / 2, top = (target.getHeight() - height * scale) / 2;
        new Canvas(target).drawBitmap(k.tile, null, new RectF(left, top, left + width * scale, top + height * scale),
                new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    private void draw(Canvas canvas, float scale, float dx, float dy) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (Keyframe k : keyframes) {
            float left = dx + k.x * scale, top = dy + k.y * scale;
            canvas.drawBitmap(k.tile, null, new RectF(left, top, left + width * scale, top + height * scale), paint);
        }
    }

    /** Where the current frame lies, matched against ref (at refX, refY) near (px, py); null if nowhere. */
    private float[] place(int[][] ref, float refX, float refY, float px, float py, int radius) {
        float[] m = match(ref, levels, (px - refX) / step, (py - refY) / step, radius);
        return m == null ? null : new float[]{refX + m[0] * step, refY + m[1] * step};
    }

    /** Luminance, upright, averaged over step x step blocks, less its mean; then halved down to coarse. */
    private int[][] pyramid() {
        int w = width / step, h = height / step;
        int n = 1;
        while ((w >> n) >= COARSE_WIDTH / 2 && (w >> (n - 1)) > COARSE_WIDTH) n++;
        int[][] lv = new int[n][];
        int[] base = new int[w * h];
        long sum = 0;
        for (int ly = 0; ly < h; ly++) {
            for (int lx = 0; lx < w; lx++) {
                int s = 0;
                for (int by = 0; by < step; by++) {
                    for (int bx = 0; bx < step; bx++) {
                        s += frame[srcIndex(lx * step + bx, ly * step + by, srcWidth, srcHeight, rotation)] & 0xff;
                    }
                }
                base[ly * w + lx] = s * 16 / (step * step);
                sum += base[ly * w + lx];
            }
        }
        int mean = (int) (sum / base.length);
        for (int i = 0; i < base.length; i++) base[i] -= mean;
        lv[0] = base;
        for (int l = 1; l < n; l++) {
            int pw = w >> (l - 1), cw = w >> l, ch = h >> l;
            int[] p = lv[l - 1], c = new int[cw * ch];
            for (int cy = 0; cy < ch; cy++) {
                for (int cx = 0; cx < cw; cx++) {
                    int i = 2 * cy * pw + 2 * cx;
                    c[cy * cw + cx] = (p[i] + p[i + 1] + p[i + pw] + p[i + pw + 1]) / 4;
                }
            }
            lv[l] = c;
        }
        return lv;
    }

    /** Offset of cur from ref in finest-level pixels, searched within radius coarse pixels of (gx, gy). */
    private float[] match(int[][] ref, int[][] cur, float gx, float gy, int radius) {
        int w0 = width / step, h0 = height / step;
        int top = cur.length - 1;
        int w = w0 >> top, h = h0 >> top;
        int cx = Math.round(gx / (1 << top)), cy = Math.round(gy / (1 << top));
        int rx = Math.min(radius, w + Math.abs(cx)), ry = Math.min(radius, h + Math.abs(cy));
        int bx = cx, by = cy;
        float best = Float.MAX_VALUE;
        for (int dy = cy - ry; dy <= cy + ry; dy++) {
            for (int dx = cx - rx; dx <= cx + rx; dx++) {
                float c = cost(ref[top], cur[top], w, h, dx, dy);
                if (c < best) {
                    best = c;
                    bx = dx;
                    by = dy;
                }
            }
        }
        if (best == Float.MAX_VALUE) return null;
        for (int l = top - 1; l >= 0; l--) {
            w = w0 >> l;
            h = h0 >> l;
            cx = 2 * bx;
            cy = 2 * by;
            best = Float.MAX_VALUE;
            for (int dy = cy - 2; dy <= cy + 2; dy++) {
                for (int dx = cx - 2; dx <= cx + 2; dx++) {
                    float c = cost(ref[l], cur[l], w, h, dx, dy);
                    if (c < best) {
                        best = c;
                        bx = dx;
                        by = dy;
                    }
                }
            }
        }
        long contrast = 0;
        for (int v : cur[0]) contrast += Math.abs(v);
        float limit = MAX_COST * contrast / cur[0].length;
        if (limit < 8 || best > limit) return null;
        score = 1 - best / limit;
        return new float[]{bx + vertex(cost(ref[0], cur[0], w0, h0, bx - 1, by), best, cost(ref[0], cur[0], w0, h0, bx + 1, by)),
                by + vertex(cost(ref[0], cur[0], w0, h0, bx, by - 1), best, cost(ref[0], cur[0], w0, h0, bx, by + 1))};
    }

    /** Sub-pixel position of a cost minimum from its two neighbours. */
    private static float vertex(float before, float at, float after) {
        float curvature = before - 2 * at + after;
        if (before == Float.MAX_VALUE || after == Float.MAX_VALUE || curvature <= 0) return 0;
        return Math.max(-0.5f, Math.min(0.5f, (before - after) / (2 * curvature)));
    }

    /** Mean absolute difference where cur, placed at (dx, dy) on ref, overlaps it. */
    private static float cost(int[] ref, int[] cur, int w, int h, int dx, int dy) {
        int x0 = Math.max(0, -dx), x1 = Math.min(w, w - dx), y0 = Math.max(0, -dy), y1 = Math.min(h, h - dy);
        if (x1 <= x0 || y1 <= y0 || (x1 - x0) * (y1 - y0) < MIN_SHARED * w * h) return Float.MAX_VALUE;
        long sum = 0;
        for (int yy = y0; yy < y1; yy++) {
            int c = yy * w, r = (yy + dy) * w + dx;
            for (int xx = x0; xx < x1; xx++) sum += Math.abs(cur[c + xx] - ref[r + xx]);
        }
        return sum / (float) ((x1 - x0) * (y1 - y0));
    }

    /** Index in a w x h source grid of the pixel shown at (ux, uy) once the grid is turned clockwise by rotation. */
    private static int srcIndex(int ux, int uy, int w, int h, int rotation) {
        switch (rotation) {
            case 90:
                return (h - 1 - ux) * w + uy;
            case 180:
                return (h - 1 - uy) * w + (w - 1 - ux);
            case 270:
                return ux * w + (w - 1 - uy);
            default:
                return uy * w + ux;
        }
    }

    /** Turns a width x height NV21 frame clockwise by rotation (0, 90, 180, 270) into dst. */
    static void rotateNV21(byte[] src, int width, int height, byte[] dst, int rotation) {
        rotation = (rotation % 360 + 360) % 360;
        boolean turned = rotation % 180 != 0;
        int w = turned ? height : width, h = turned ? width : height;
        for (int uy = 0; uy < h; uy++) {
            for (int ux = 0; ux < w; ux++) dst[uy * w + ux] = src[srcIndex(ux, uy, width, height, rotation)];
        }
        int chroma = width * height;
        for (int uy = 0; uy < h / 2; uy++) {
            for (int ux = 0; ux < w / 2; ux++) {
                int s = chroma + 2 * srcIndex(ux, uy, width / 2, height / 2, rotation), d = chroma + uy * w + 2 * ux;
                dst[d] = src[s];
                dst[d + 1] = src[s + 1];
            }
        }
    }

    static byte[] rgb(Bitmap bitmap) {
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] rgb = new byte[argb.length * 3];
        for (int i = 0; i < argb.length; i++) {
            rgb[3 * i] = (byte) (argb[i] >> 16);
            rgb[3 * i + 1] = (byte) (argb[i] >> 8);
            rgb[3 * i + 2] = (byte) argb[i];
        }
        return rgb;
    }

    static boolean saveJpeg(Bitmap bitmap, File file, int quality) {
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Row-major 3x3 homography of a pure translation. */
    static float[] translation(float dx, float dy) {
        return new float[]{1, 0, dx, 0, 1, dy, 0, 0, 1};
    }

    static Object get(Object target, String name) {
        try {
            return target.getClass().getField(name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            target.getClass().getField(name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) v;
    }
}
