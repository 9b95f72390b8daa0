package com.dratelor.cvml;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the demo with Robolectric as its host (see README): picks the picture given by
 * -Dpicture (playing the gallery's part), taps EVALUATE (skipped, as on a phone, while the button
 * is disabled), prints the result and saves the screen to -Dscreen (default
 * target/cvml-screen.png). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStart {

    @Test
    public void run() throws Exception {
        File picture = new File(System.getProperty("picture"));
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        pick(activity, picture);
        tap(activity.findViewById(R.id.button), "button");

        System.out.println("tvResult: " + ((TextView) activity.findViewById(R.id.tvResult)).getText());
        System.out.println("button: " + ((TextView) activity.findViewById(R.id.button)).getText());
        File screen = new File(System.getProperty("screen", "target/cvml-screen.png"));
        saveScreen(activity, screen);
        System.out.println("screen: " + screen.getAbsolutePath());
    }

    /** Taps the view as a user would: a disabled or hidden view does nothing. */
    private static boolean tap(View view, String name) {
        if (view.isShown() && view.isEnabled()) {
            return view.performClick();
        }
        System.out.println("tap skipped: " + name + " is " + (view.isShown() ? "disabled" : "hidden"));
        return false;
    }

    /** Taps the picture area and answers the ACTION_PICK it sends with the given file. */
    static void pick(Activity activity, File picture) {
        if (!tap(activity.findViewById(R.id.imageView), "imageView")) {
            return;
        }
        ShadowActivity shadow = shadowOf(activity);
        Intent pickIntent = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    static void saveScreen(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
