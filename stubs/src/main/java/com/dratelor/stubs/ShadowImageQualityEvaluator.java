package com.dratelor.stubs;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native library "ImageQualityEvaluatorJni" (com.dratelor.cvml.ImageQualityEvaluator)
 * under Robolectric. No neural models: SKUs are the regions of the picture that stand out from the
 * background colour of its border, and a shelf line is the top edge of each such region.
 * Result layout: [code, nRects, (score, left, top, right, bottom)*, nLines, (angleDeg, x1, y1, x2, y2)*],
 * coordinates as fractions of the picture's width and height.
 */
@Implements(className = "com.dratelor.cvml.ImageQualityEvaluator", isInAndroidSdk = false)
public class ShadowImageQualityEvaluator {
    private static final int GRID = 64;
    private static final int MIN_CELLS = 4;
    private static final int COLOR_DISTANCE = 90;

    private boolean skuModel;
    private boolean angleModel;

    /** An empty path leaves that model off; a given one must name an existing file. */
    @Implementation
    protected boolean init(String yoloModel, String yoloConfig, String unetModel) {
        skuModel = !yoloModel.isEmpty();
        angleModel = !unetModel.isEmpty();
        return (!skuModel || (exists(yoloModel) && exists(yoloConfig))) && (!angleModel || exists(unetModel));
    }

    @Implementation
    protected float[] evaluate(Bitmap image, float allowedLargeAngle, float minSkuSizeRatio) {
        int gw = GRID;
        int gh = Math.max(1, Math.round(GRID * (float) image.getHeight() / image.getWidth()));
        int[] pixels = new int[gw * gh];
        Bitmap.createScaledBitmap(image, gw, gh, true).getPixels(pixels, 0, gw, 0, 0, gw, gh);
        boolean[] foreground = foreground(pixels, gw, gh);

        List<float[]> rects = new ArrayList<>();
        List<float[]> lines = new ArrayList<>();
        boolean[] seen = new boolean[pixels.length];
        for (int start = 0; start < pixels.length; start++) {
            if (!foreground[start] || seen[start]) continue;
            List<Integer> cells = region(foreground, seen, start, gw, gh);
            if (cells.size() < MIN_CELLS) continue;
            int left = gw, top = gh, right = 0, bottom = 0;
            for (int c : cells) {
                left = Math.min(left, c % gw);
                right = Math.max(right, c % gw + 1);
                top = Math.min(top, c / gw);
                bottom = Math.max(bottom, c / gw + 1);
            }
            float score = cells.size() / (float) ((right - left) * (bottom - top));
            rects.add(new float[]{score, left / (float) gw, top / (float) gh, right / (float) gw, bottom / (float) gh});
            float[] line = topEdge(cells, gw, gh, left, right);
            if (line != null) lines.add(line);
        }
        if (!skuModel) rects.clear();
        if (!angleModel) lines.clear();

        float minLeft = 1, minTop = 1, maxRight = 0, maxBottom = 0;
        for (float[] r : rects) {
            minLeft = Math.min(minLeft, r[1]);
            minTop = Math.min(minTop, r[2]);
            maxRight = Math.max(maxRight, r[3]);
            maxBottom = Math.max(maxBottom, r[4]);
        }
        float maxAngle = 0;
        for (float[] l : lines) maxAngle = Math.max(maxAngle, Math.abs(l[0]));

        int code = 0;
        if (skuModel && rects.isEmpty()) {
            code = -1;
        } else if (skuModel && (maxRight - minLeft) * (maxBottom - minTop) < minSkuSizeRatio) {
            code = 1;
        } else if (maxAngle > allowedLargeAngle) {
            code = 2;
        }

        float[] result = new float[3 + 5 * (rects.size() + lines.size())];
        int i = 0;
        result[i++] = code;
        result[i++] = rects.size();
        for (float[] r : rects) for (float v : r) result[i++] = v;
        result[i++] = lines.size();
        for (float[] l : lines) for (float v : l) result[i++] = v;
        return result;
    }

    private static boolean exists(String path) {
        return path != null && new File(path).isFile();
    }

    /** Cells whose colour is far from the median colour of the picture's border. */
    private static boolean[] foreground(int[] pixels, int gw, int gh) {
        List<Integer> border = new ArrayList<>();
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                if (x == 0 || y == 0 || x == gw - 1 || y == gh - 1) border.add(pixels[y * gw + x]);
            }
        }
        int[] background = new int[3];
        for (int channel = 0; channel < 3; channel++) {
            int shift = 16 - 8 * channel;
            int[] values = border.stream().mapToInt(p -> (p >> shift) & 0xff).sorted().toArray();
            background[channel] = values[values.length / 2];
        }
        boolean[] foreground = new boolean[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int distance = 0;
            for (int channel = 0; channel < 3; channel++) {
                distance += Math.abs(((pixels[i] >> (16 - 8 * channel)) & 0xff) - background[channel]);
            }
            foreground[i] = distance > COLOR_DISTANCE;
        }
        return foreground;
    }

    /** The 4-connected foreground cells around start. */
    private static List<Integer> region(boolean[] foreground, boolean[] seen, int start, int gw, int gh) {
        List<Integer> cells = new ArrayList<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(start));
        seen[start] = true;
        while (!queue.isEmpty()) {
            int c = queue.poll();
            cells.add(c);
            int x = c % gw, y = c / gw;
            int[] neighbours = {x > 0 ? c - 1 : -1, x < gw - 1 ? c + 1 : -1, y > 0 ? c - gw : -1, y < gh - 1 ? c + gw : -1};
            for (int n : neighbours) {
                if (n >= 0 && foreground[n] && !seen[n]) {
                    seen[n] = true;
                    queue.add(n);
                }
            }
        }
        return cells;
    }

    /** Least-squares line through the topmost cell of each column of a region, or null when too narrow. */
    private static float[] topEdge(List<Integer> cells, int gw, int gh, int left, int right) {
        int[] top = new int[right - left];
        Arrays.fill(top, -1);
        for (int c : cells) {
            int column = c % gw - left;
            if (top[column] < 0 || c / gw < top[column]) top[column] = c / gw;
        }
        int n = 0;
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int column = 0; column < top.length; column++) {
            if (top[column] < 0) continue;
            double x = left + column + 0.5, y = top[column] + 0.5;
            n++;
            sx += x;
            sy += y;
            sxx += x * x;
            sxy += x * y;
        }
        if (n < 3) return null;
        double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx);
        double intercept = (sy - slope * sx) / n;
        return new float[]{(float) Math.toDegrees(Math.atan(slope)),
                left / (float) gw, (float) ((slope * left + intercept) / gh),
                right / (float) gw, (float) ((slope * right + intercept) / gh)};
    }
}
