/*
 * Robolectric tests that drive MainActivity as a user would: a picture is picked by tapping the
 * image area and answering its pick request through MainActivityStart.pick, then EVALUATE is
 * clicked. One test paints a synthetic shelf, saves it as a temporary PNG and checks both the
 * result text and the colours drawn on the shown bitmap. Another picks a text file and expects the
 * load to fail with the button disabled. A third checks the names of the quality codes.
 */
package com.dratelor.cvml;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new test instance per test method, so each test starts from a freshly set up
     * activity.
     */
    private final Activity activity = Robolectric.setupActivity(MainActivity.class);

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A light shelf with two red products, together 0.64 wide and 0.5 high. */
    private File shelfPicture() throws Exception {
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(240, 240, 230));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(200, 30, 30));
        // The two products are 100 and 106 pixels wide; their union runs from x 50 to 306, which
        // is 256 of 400 = 0.64, and from y 75 to 225, which is 150 of 300 = 0.5. The strip between
        // x 150 and 200 stays background.
        canvas.drawRect(50, 75, 150, 225, paint);
        canvas.drawRect(200, 75, 306, 225, paint);
        File file = folder.newFile("shelf.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void evaluatesThePickedPictureAndDrawsItsBoxes() throws Exception {
        // EVALUATE must stay disabled until a picture has loaded.
        assertFalse(activity.findViewById(R.id.button).isEnabled());
        MainActivityStart.pick(activity, shelfPicture());
        assertEquals("Loaded image\nImage size = 400 x 300", text(R.id.tvResult));
        assertTrue(activity.findViewById(R.id.button).isEnabled());

        activity.findViewById(R.id.button).performClick();

        // The pattern accepts any millisecond count and any last digit of the ratio, since both
        // may vary between runs.
        assertTrue(text(R.id.tvResult), text(R.id.tvResult)
                .matches("\\d+ ms: 2 SKUs \\(0\\.3\\d\\), 2 lines \\(0, 0\\) ==> OK"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // The blue box of the right product crosses its red left edge; the red union box's top
        // edge crosses the background between the products.
        int skuBox = shown.getPixel(200, 150);
        int unionBox = shown.getPixel(175, 75);
        assertTrue(Integer.toHexString(skuBox), Color.blue(skuBox) > Color.red(skuBox));
        assertTrue(Integer.toHexString(unionBox), Color.red(unionBox) > 2 * Color.green(unionBox));
        // Row 20 lies above every product and box, so the background colour must come back
        // unchanged there.
        assertEquals(Color.rgb(240, 240, 230), shown.getPixel(175, 20));
    }

    @Test
    public void aFileThatIsNoPictureDisablesEvaluate() throws Exception {
        File notAPicture = folder.newFile("notes.txt");
        Files.writeString(notAPicture.toPath(), "no picture here");
        MainActivityStart.pick(activity, notAPicture);
        assertEquals("Error loading image", text(R.id.button));
        assertFalse(activity.findViewById(R.id.button).isEnabled());
    }

    @Test
    public void qualityCodesReadAsTheirNames() {
        ImageQualityEvaluator evaluator = new ImageQualityEvaluator();
        assertEquals("Unknown", evaluator.getStringOfQuality(ImageQualityEvaluator.IMAGE_QUALITY_UNKNOWN));
        assertEquals("OK", evaluator.getStringOfQuality(ImageQualityEvaluator.IMAGE_QUALITY_OK));
        assertEquals("Low Foreground Ratio", evaluator.getStringOfQuality(ImageQualityEvaluator.IMAGE_QUALITY_LOW_RATIO));
        assertEquals("Large Angle", evaluator.getStringOfQuality(ImageQualityEvaluator.IMAGE_QUALITY_LARGE_ANGLE));
        // Code 7 is expected to read as the generic Unknown Error.
        assertEquals("Unknown Error", evaluator.getStringOfQuality(7));
    }
}
