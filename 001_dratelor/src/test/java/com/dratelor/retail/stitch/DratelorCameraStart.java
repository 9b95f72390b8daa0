package com.dratelor.retail.stitch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.dratelor.retail.stitch.utils.CameraAdaptorSettings;
import com.dratelor.stubs.SettingsServer;
import com.dratelor.stubs.device.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK as a host app would (see README), with Robolectric as the host and the phone
 * stand-in looking at -Dpicture: HostActivity starts the camera with the config -Dconfig (JSON, or a
 * file holding it), then the camera screen runs the user actions -Dactions, separated by spaces:
 * {@code tap:<id name>}, {@code drag:<id name>:<dx>:<dy>} (pixels), {@code back},
 * {@code frames:<n>} (let the camera run n frames), {@code speed:<m/s>} (walking speed, 0 holds
 * still), {@code tilt:<pitch>:<roll>} (degrees). A tap on a disabled or hidden view is skipped, as
 * on a phone. -Dphone=legacy is an older phone (Camera1 paths), -Dlocation=<lat>,<lon> its GPS fix.
 * Prints every callback and the screen's result, and saves the screen to -Dscreen (default
 * target/dratelor-screen.png). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class DratelorCameraStart {

    @Test
    public void run() throws Exception {
        String config = System.getProperty("config", "{}");
        if (new File(config).isFile()) config = new String(Files.readAllBytes(new File(config).toPath()));
        // -Dsettings: the settings server stand-in serves that file (README). It starts before the phone,
        // which then counts its thread as the machine's and does not wait for it after each frame.
        if (System.getProperty("settings") != null) SettingsServer.start(new File(System.getProperty("settings")));
        Phone phone = Phone.install(RuntimeEnvironment.getApplication(), new File(System.getProperty("picture")), true,
                "legacy".equals(System.getProperty("phone")));
        String location = System.getProperty("location");
        if (location != null) {
            String[] latLong = location.split(",");
            phone.location(Double.parseDouble(latLong[0]), Double.parseDouble(latLong[1]));
        }
        HostActivity host = Robolectric.setupActivity(HostActivity.class);
        host.startCamera(config, 7);
        if (System.getProperty("settings") != null) {
            // The fetch lands (5 s at most) before the camera screen reads the settings.
            CameraAdaptorSettings.getInstance(host);
            File cache = new File(host.getCacheDir(), "flow_stitch_adaptor_settings_cache.json");
            for (int i = 0; i < 50 && !cache.exists(); i++) Thread.sleep(100);
        }
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        StitchingCameraActivity camera = Robolectric.buildActivity(StitchingCameraActivity.class, started.intent).setup().get();
        phone.frames(1);

        for (String action : System.getProperty("actions", "").trim().split("\\s+")) {
            if (action.isEmpty() || camera.isFinishing()) continue;
            System.out.println("action: " + action);
            String[] parts = action.split(":");
            switch (parts[0]) {
                case "tap":
                    View view = find(camera, parts[1]);
                    if (view.isShown() && view.isEnabled()) {
                        view.performClick();
                    } else {
                        System.out.println("tap skipped: " + parts[1] + " is " + (view.isShown() ? "disabled" : "hidden"));
                    }
                    break;
                case "drag":
                    drag(find(camera, parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3]));
                    break;
                case "back":
                    camera.onBackPressed();
                    break;
                case "frames":
                    phone.frames(Integer.parseInt(parts[1]));
                    break;
                case "speed":
                    phone.speed(Float.parseFloat(parts[1]));
                    break;
                case "tilt":
                    phone.tilt(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown action: " + action);
            }
            phone.frames(1);
        }

        File screen = new File(System.getProperty("screen", "target/dratelor-screen.png"));
        saveScreen(screen);
        System.out.println("screen: " + screen.getAbsolutePath());
        System.out.println("result: " + (camera.isFinishing() ? shadowOf(camera).getResultCode() : "still open")
                + " " + (shadowOf(camera).getResultIntent() == null ? null : shadowOf(camera).getResultIntent().getExtras()));
        if (camera.isFinishing()) {
            shadowOf(host).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        }
    }

    /**
     * The view with that id name in the topmost window (dialog, popup or the screen) that shows
     * one, else the topmost hidden one.
     */
    private static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View hidden = null;
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null && view.isShown()) return view;
            if (hidden == null) hidden = view;
        }
        if (hidden == null) throw new IllegalArgumentException("no view has the id " + idName);
        return hidden;
    }

    static void drag(View view, float dx, float dy) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 16 * step, MotionEvent.ACTION_MOVE,
                    x + dx * step / 10, y + dy * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 176, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws every window, bottom first, where a phone's window manager puts it: by its
     * LayoutParams' gravity and x, y on the screen (dialogs centred, popups at their anchor).
     */
    private static void saveScreen(File png) throws Exception {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View screen = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect bounds = new Rect(0, 0, screen.getWidth(), screen.getHeight());
        Rect at = new Rect();
        for (View window : windows) {
            if (window.getWidth() == 0 || !window.isShown()) continue;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            Gravity.apply(params.gravity, window.getWidth(), window.getHeight(), bounds, params.x, params.y, at,
                    window.getLayoutDirection());
            canvas.save();
            canvas.translate(at.left, at.top);
            window.draw(canvas);
            canvas.restore();
        }
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
