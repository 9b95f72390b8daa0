/*
 * Draws a shelf scene and saves it as shelf.jpg in the given folder at JPEG quality 90. The scene
 * has a beige background, rows a quarter of the height tall each ending in a brown board, and
 * boxes of random color and size standing in each row. The fixed seed 7 makes the picture the same
 * on every run for a given size.
 */
package com.dratelor.retail.stitch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/** Test pictures: a shelf of products in rows, the same every run. */
final class Shelf {
    private Shelf() {
    }

    static File picture(File dir, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(235, 232, 225));
        Paint paint = new Paint();
        Random random = new Random(7);
        // For height 900 a row is 225 pixels and tops run 0, 225, 450, 675. A height not divisible
        // by four leaves a fifth, clipped row at the bottom.
        int rowHeight = height / 4;
        for (int top = 0; top < height; top += rowHeight) {
            paint.setColor(Color.rgb(90, 70, 50));
            // The board fills the bottom tenth of the row: for 225 that is from 202.5 to 225 below
            // the row's top.
            canvas.drawRect(0, top + rowHeight - rowHeight / 10f, width, top + rowHeight, paint);
            // The first box starts 0 to 19 pixels in and each next one 30 to 89 further. Boxes are
            // 20 to 59 wide, start 15% to 45% down the row and end at 90%, above the board.
            for (int left = random.nextInt(20); left < width; left += 30 + random.nextInt(60)) {
                paint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
                canvas.drawRect(left, top + rowHeight * (0.15f + random.nextFloat() * 0.3f),
                        left + 20 + random.nextInt(40), top + rowHeight * 0.9f, paint);
            }
        }
        File file = new File(dir, "shelf.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
