/*
 * Tests parts of the camera screen one at a time under Robolectric: the shared sensor listener fed
 * with built sensor events, the camera enumerator over an installed Phone, the tip highlighter,
 * and two custom views drawn into bitmaps. The sensor tests share the CameraSensorListener from
 * getInstance; sensors() sets it up and registers a callback that records into speeds and
 * notified, and close() destroys it after each test.
 */
package com.dratelor.retail.stitch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dratelor.retail.stitch.common.AdvancedCameraEnumerator;
import com.dratelor.retail.stitch.common.CameraSensorListener;
import com.dratelor.retail.stitch.common.OnGyroSensorCallback;
import com.dratelor.retail.stitch.utils.HighlightTips;
import com.dratelor.retail.stitch.view.CustomProgressbar;
import com.dratelor.retail.stitch.view.OverlapZoneGuideView;
import com.dratelor.stubs.device.Phone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The camera screen's parts on their own: sensors, camera list, tips and drawn views. */
@RunWith(RobolectricTestRunner.class)
public class CameraPartsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every speed passed to sensorOverSpeedWarning, in order; the tests read the last one as the
     * current speed.
     */
    private final List<Float> speeds = new ArrayList<>();
    /**
     * Each notify array is cloned, so an entry keeps the values it had at that call.
     */
    private final List<float[]> notified = new ArrayList<>();

    @After
    public void close() {
        // getInstance returns the same listener to every test, so it is destroyed after each one.
        CameraSensorListener.getInstance().destroy();
    }

    private CameraSensorListener sensors() {
        CameraSensorListener listener = CameraSensorListener.getInstance();
        // The activity is set up fully before init is given it.
        listener.init(Robolectric.setupActivity(Activity.class), 45, 45);
        listener.register(new OnGyroSensorCallback() {
            @Override
            public void notify(float[] values) {
                notified.add(values.clone());
            }

            @Override
            public void sensorAngleSteepWarning(float x, float y) {
            }

            @Override
            public void sensorLensShakeWarning(double lensShakingValue) {
            }

            @Override
            public void sensorOverSpeedWarning(float speed) {
                speeds.add(speed);
            }
        });
        return listener;
    }

    /**
     * Sensor timestamps are in nanoseconds, so the tests step them by 30_000_000 for 30 ms between
     * readings.
     */
    private static SensorEvent event(int type, long timestamp, float... values) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type))
                .setTimestamp(timestamp).setValues(values).build();
    }

    @Test
    public void speedWarningsGoOnAfterAJolt() {
        CameraSensorListener listener = sensors();
        // Each reading below comes 30 ms after the last, so the four jolt readings span 0.12 s.
        long t = 0;
        // At rest, then a jolt of 20 g across one 0.12 s window, which is dropped; then still again.
        listener.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, t += 30_000_000L, 0, 0, 9.8f));
        for (int i = 0; i < 4; i++) {
            // 200 m/s² along x is about 20.4 g, against 9.8 m/s² of gravity on z at rest.
            listener.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, t += 30_000_000L, 200, 0, 9.8f));
        }
        // No warning may come out while the jolt lasts.
        assertTrue(speeds.isEmpty());
        for (int i = 0; i < 9; i++) {
            // Nine still readings cover 270 ms after the jolt.
            listener.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, t += 30_000_000L, 0, 0, 9.8f));
        }
        assertFalse(speeds.isEmpty());
        // The last speed must be within 0.1 of 0, so the jolt leaves no speed behind once the
        // phone is still.
        assertEquals(0, speeds.get(speeds.size() - 1), 0.1);
    }

    @Test
    public void aSamsungSendsTheRotationVectorAndNotTheGyroscope() {
        // The manufacturer is set before sensors() runs init.
        ShadowBuild.setManufacturer("samsung");
        CameraSensorListener listener = sensors();
        // Opens the listener to readings before any events are fed.
        listener.readyForSensorChanged();

        // With "samsung" as manufacturer, a gyroscope reading yields no notify.
        listener.onSensorChanged(event(Sensor.TYPE_GYROSCOPE, 1, 0.5f, 0.2f, 0.1f));
        assertTrue(notified.isEmpty());
        // The values x, y, z, w = 0, 0, sin 0.25, cos 0.25 form a unit quaternion turning 0.5 rad
        // about z.
        listener.onSensorChanged(event(Sensor.TYPE_ROTATION_VECTOR, 2, 0, 0, (float) Math.sin(0.25), (float) Math.cos(0.25)));
        assertEquals(1, notified.size());
        // The first value passed on is w, cos 0.25, about 0.9689.
        assertEquals(Math.cos(0.25), notified.get(0)[0], 1e-5);
    }

    @Test
    public void everyCameraIsListedWithItsSizes() throws Exception {
        // The phone is installed with a 1600 x 900 picture from Shelf.picture written into the
        // temporary folder.
        Phone.install(RuntimeEnvironment.getApplication(), Shelf.picture(folder.getRoot(), 1600, 900));
        AdvancedCameraEnumerator enumerator = new AdvancedCameraEnumerator(RuntimeEnvironment.getApplication());
        assertEquals(2, enumerator.findAvailableCameras(true).size());

        // The ultra-wide camera's spec now comes from the list cached above.
        assertNotNull(enumerator.getCameraSpec("2").previewSizes);
        assertNotNull(enumerator.getCameraSpec("2").recorderSizes);
    }

    @Test
    public void everyPhraseOfATipIsHighlighted() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        // go_back appears twice in the tip, so the check below uses lastIndexOf to reach its
        // second use.
        String goBack = activity.getString(R.string.go_back), switchMode = activity.getString(R.string.switch_mode);
        String tip = goBack + " or " + switchMode + ", then " + goBack;
        SpannableStringBuilder text = new HighlightTips(activity).buildSpan(activity, tip);

        int yellow = Color.parseColor("#FFF73F");
        for (int start : new int[]{text.toString().indexOf(goBack), text.toString().indexOf(switchMode),
                text.toString().lastIndexOf(goBack)}) {
            boolean coloured = false;
            // Spans may wrap another style, so each span's colour is read from getUnderlying.
            for (CharacterStyle span : text.getSpans(start, start + 1, CharacterStyle.class)) {
                coloured |= span.getUnderlying() instanceof ForegroundColorSpan
                        && ((ForegroundColorSpan) span.getUnderlying()).getForegroundColor() == yellow;
            }
            assertTrue("at " + start, coloured);
        }
    }

    /**
     * A view that is not in a window has no size, so it is measured with EXACTLY specs and laid
     * out before drawing.
     */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void aProgressRingWithNoMaximumStillDraws() {
        CustomProgressbar ring = new CustomProgressbar(RuntimeEnvironment.getApplication());
        // A maximum of 0 is the edge case; the test passes when drawing returns a bitmap without
        // throwing.
        ring.setMax(0);
        assertNotNull(draw(ring, 100, 100));
    }

    @Test
    @Config(qualifiers = "land")
    public void theOverlapZoneCoversThePortraitPreviewOverItsImage() {
        OverlapZoneGuideView zone = new OverlapZoneGuideView(RuntimeEnvironment.getApplication());
        // With the land qualifier the display is landscape, so taking heightPixels as width and
        // widthPixels as height gives a portrait view.
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        int height = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        zone.setImageDrawable(new ColorDrawable(Color.BLUE));
        // The zone is the preview's lower half.
        zone.setRate(10, 10);
        // The corners (0,5), (10,5), (10,10), (0,10) bound the lower half of a 10 x 10 space.
        zone.updateRect(new float[]{0, 5, 10, 5, 10, 10, 0, 10}, Color.RED);

        Bitmap screen = draw(zone, width, height);
        // A quarter of the way down lies in the upper half, where the blue image shows.
        assertEquals(Color.BLUE, screen.getPixel(width / 2, height / 4));
        // Three quarters of the way down lies inside the zone, which is filled red.
        assertEquals(Color.RED, screen.getPixel(width / 2, height * 3 / 4));
    }
}
