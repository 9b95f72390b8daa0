/*
 * Robolectric tests that drive the DratelorCamera singleton through HostActivity and check what
 * leaves it: the intent that opens the camera screen, calls on the host's recording callback, and
 * files written to a temporary folder. setUp installs Phone with a generated shelf picture and
 * then creates a host activity. Each test calls start, which lets the host initialise the SDK,
 * register its callback and launch the screen. The test then reads the queued intent from the
 * shadow activity, or calls the SDK's entry points directly and compares the host's recorded
 * calls.
 */
package com.dratelor.retail.stitch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import com.dratelor.retail.stitch.common.LogEvent;
import com.dratelor.retail.stitch.utils.CameraUtils;
import com.dratelor.stubs.device.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DratelorCameraTest {
    /**
     * JUnit gives each test a new folder and deletes it afterwards, so the shelf picture and every
     * photo from one test are gone before the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HostActivity host;

    @Before
    public void setUp() throws Exception {
        // Phone is installed first, with a 1600 by 900 shelf picture, so it is in place when the
        // host activity is set up.
        Phone.install(RuntimeEnvironment.getApplication(), Shelf.picture(folder.getRoot(), 1600, 900));
        host = Robolectric.setupActivity(HostActivity.class);
    }

    /** Starts the camera screen from the host and returns the intent it sent. */
    private ShadowActivity.IntentForResult start(String config, int flag) {
        host.startCamera(config, flag);
        // getNextStartedActivityForResult takes the oldest queued start off the queue, so several
        // starts in one test each get their own intent back in order.
        return shadowOf(host).getNextStartedActivityForResult();
    }

    /**
     * Writes a 400 by 300 JPEG at quality 100. Each pixel is the given color with the low six bits
     * of its red, green and blue flipped at random.
     */
    private File photo(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A fixed seed makes two calls with the same color produce identical pixels.
        Random noise = new Random(3);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                // Noise makes the encoded size depend on the quality.
                bitmap.setPixel(x, y, color ^ (noise.nextInt() & 0x3f3f3f));
            }
        }
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    @Test
    public void startCameraStitchingSendsTheValidatedConfigAndDeviceFlags() throws Exception {
        ShadowActivity.IntentForResult started = start("{\"userSelectedStitchingMode\": 2, \"maskStyle\": 1,"
                + " \"isUseSkuSizeModel\": true, \"allowVelocity\": 3}", 42);

        // The flag handed to startCamera comes back as the request code of the started activity.
        assertEquals(42, started.requestCode);
        Intent intent = started.intent;
        assertEquals(StitchingCameraActivity.class.getName(), intent.getComponent().getClassName());
        // The validated config arrives as a JSON string in the data extra. For mode 2 this sample
        // gets isStitch false, loses the SKU-size model and has allowVelocity reset from 3 to 0,
        // while maskStyle 1 passes through.
        JSONObject data = new JSONObject(intent.getStringExtra("data"));
        assertFalse(data.getBoolean("isStitch"));
        assertFalse(data.getBoolean("isUseSkuSizeModel"));
        assertEquals(1, data.getInt("maskStyle"));
        assertEquals(0, data.getDouble("allowVelocity"), 0);
        // All three device flags are expected true, in line with the direct checks in
        // theDeviceChecksAnswerFromThePhone.
        assertTrue(intent.getBooleanExtra("isDeviceSupportVideoStitching", false));
        assertTrue(intent.getBooleanExtra("isDeviceSupport4KResolution", false));
        assertTrue(intent.getBooleanExtra("isCameraApiV2Supported", false));
    }

    @Test
    public void validateKeepsEachModeItsOwnSettings() throws Exception {
        // Video: always stitches with mask style 2 and keeps its wide angle; no models.
        JSONObject video = new JSONObject(start("{\"userSelectedStitchingMode\": 1, \"isStitch\": false,"
                + " \"maskStyle\": 3, \"isVideoWideAngle\": true, \"isUseLargeAngleModel\": true,"
                + " \"isAllowSelectStitchingMode\": true}", 1).intent.getStringExtra("data"));
        assertTrue(video.getBoolean("isStitch"));
        assertEquals(2, video.getInt("maskStyle"));
        assertTrue(video.getBoolean("isVideoWideAngle"));
        assertFalse(video.getBoolean("isUseLargeAngleModel"));
        assertTrue(video.getBoolean("isAllowSelectStitchingMode"));

        // Flow: mask style 1, no mode selection, keeps the large-angle model, velocity and upload.
        JSONObject flow = new JSONObject(start("{\"userSelectedStitchingMode\": 3, \"isUseLargeAngleModel\": true,"
                + " \"isAllowSelectStitchingMode\": true, \"allowVelocity\": 2, \"enableUploadVideo\": true,"
                + " \"isVideoWideAngle\": true}", 3).intent.getStringExtra("data"));
        assertEquals(1, flow.getInt("maskStyle"));
        assertFalse(flow.getBoolean("isAllowSelectStitchingMode"));
        assertTrue(flow.getBoolean("isUseLargeAngleModel"));
        // Flow keeps allowVelocity 2 as given, whereas classic mode in the first test turned 3
        // into 0.
        assertEquals(2, flow.getDouble("allowVelocity"), 0);
        assertTrue(flow.getBoolean("enableUploadVideo"));
        // A true isVideoWideAngle in the input comes out false for flow, yet video mode keeps it.
        assertFalse(flow.getBoolean("isVideoWideAngle"));

        // Classic single shots: mask style 0 becomes 1, and mode selection is off.
        JSONObject single = new JSONObject(start("{\"userSelectedStitchingMode\": 2, \"isStitch\": false,"
                + " \"isAllowSelectStitchingMode\": true}", 2).intent.getStringExtra("data"));
        // The input has no maskStyle, yet 1 comes back.
        assertFalse(single.getBoolean("isStitch"));
        assertEquals(1, single.getInt("maskStyle"));
        assertFalse(single.getBoolean("isAllowSelectStitchingMode"));
    }

    @Test
    public void addWatermarkMarksThePictureInPlace() throws Exception {
        File text = photo("text.jpg", Color.DKGRAY);
        File json = photo("json.jpg", Color.DKGRAY);
        // Both photos are identical, so this one decode of the unmarked text copy serves as the
        // reference for the JSON copy too.
        Bitmap before = BitmapFactory.decodeFile(text.getPath());

        // addWatermark draws into the file at the given path and returns that same path. One
        // overload takes text with a line break, the other a JSONObject.
        assertEquals(text.getPath(), DratelorCamera.addWatermark(text.getPath(), "Store 12\nAisle 3"));
        assertEquals(json.getPath(), DratelorCamera.addWatermark(json.getPath(), new JSONObject().put("store", 12)));

        for (File marked : new File[]{text, json}) {
            Bitmap after = BitmapFactory.decodeFile(marked.getPath());
            int changed = 0;
            // Only the lower-left block is compared: x 0 to 199, y 200 to 299, 20000 pixels. A
            // pixel counts when its red channel moved by more than 60 out of 255, and at least 101
            // must count.
            for (int x = 0; x < 200; x++) {
                for (int y = 200; y < 300; y++) {
                    if (Math.abs(Color.red(after.getPixel(x, y)) - Color.red(before.getPixel(x, y))) > 60) changed++;
                }
            }
            assertTrue(marked + ": " + changed, changed > 100);
        }
        // A path with no file behind it gives null, not a path.
        assertNull(DratelorCamera.addWatermark(new File(folder.getRoot(), "missing.jpg").getPath(), "x"));
    }

    @Test
    public void takenPicturesAreCompressedTaggedAndTheSourceDeleted() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.2);
        location.setLongitude(16.37);
        location.setAccuracy(5);
        // The fix is stamped with the current time and 5 m accuracy.
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) host.getSystemService(LocationManager.class);
        // Classic mode with quality 40, WebP output and geolocation on. The picture passed to
        // onTakeSinglePicture below is processed under this config.
        start("{\"userSelectedStitchingMode\": 2, \"isStitch\": false, \"compressQuality\": 40,"
                + " \"enableWebp\": true, \"enableGEOLocator\": true}", 5);
        // The SDK polls on a timer thread until it may register for location updates, GPS last.
        for (int i = 0; i < 1000
                && shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
            // Up to 1000 waits of 20 ms, about 20 s. If no GPS listener appears, the loop just
            // ends, and the EXIF checks below fail.
            Thread.sleep(20);
        }
        shadowOf(locationManager).simulateLocation(location);
        // Idling the main looper runs anything the simulated update posted there before the
        // picture is handed over.
        shadowOf(Looper.getMainLooper()).idle();

        File source = photo("shot.jpg", Color.BLUE);
        // Arguments: source path, index 1, confirmed file name and quantity "3".
        DratelorCamera.getInstance().onTakeSinglePicture(source.getPath(), 1, "confirmed.jpg", "3");

        Object[] call = host.calls("takeSinglePhotoCallback").get(0);
        // A recorded call holds its name at index 0. Index 1 is the new file's path, and indices 2
        // to 4 must echo the three values passed in.
        assertEquals(Arrays.asList(1, "confirmed.jpg", "3"), Arrays.asList(call).subList(2, 5));
        File compressed = new File((String) call[1]);
        assertFalse(source.exists());
        byte[] header = new byte[12];
        try (FileInputStream in = new FileInputStream(compressed)) {
            assertEquals(12, in.read(header));
        }
        // A WebP file is a RIFF container whose bytes 8 to 11 spell WEBP.
        assertEquals("WEBP", new String(header, 8, 4, "US-ASCII"));
        File full = photo("full.jpg", Color.BLUE);
        String fullQuality = com.dratelor.retail.stitch.utils.ImageUtils.compress(full.getPath(), 100, "webp", true);
        // A second identical blue photo, compressed by ImageUtils to WebP at quality 100, sets the
        // size the quality-40 result must come in under.
        assertTrue(compressed.length() < new File(fullQuality).length());
        double[] latLong = new ExifInterface(compressed.getPath()).getLatLong();
        assertNotNull(latLong);
        // The 1e-4 degree tolerance absorbs rounding in how EXIF stores coordinates.
        assertEquals(48.2, latLong[0], 1e-4);
        assertEquals(16.37, latLong[1], 1e-4);
    }

    @Test
    public void aStitchedPanoramaIsJpegWithoutLocationByDefault() throws Exception {
        // The config has no compressQuality, enableWebp or enableGEOLocator. The panorama is
        // expected back at its own path as a decodable image with no GPS tags.
        start("{\"userSelectedStitchingMode\": 2}", 5);
        File panorama = photo("pano.jpg", Color.GREEN);
        JSONObject info = new JSONObject().put("stitchingInfoVersion", 3);

        DratelorCamera.getInstance().onStitchingComplete(panorama.getPath(), info);

        Object[] call = host.calls("endTakePhotoCallback").get(0);
        // org.json's JSONObject does not override equals, so this checks that the very object
        // passed in reached the host.
        assertEquals(info, call[2]);
        File result = new File((String) call[1]);
        assertEquals(panorama.getPath(), result.getPath());
        assertTrue(result.exists());
        assertNotNull(BitmapFactory.decodeFile(result.getPath()));
        assertNull(new ExifInterface(result.getPath()).getLatLong());
    }

    @Test
    public void fileListsReportsAndFailuresReachTheHost() throws Exception {
        // An empty config is enough to register the host's callback, which the direct calls below
        // report to.
        start("{}", 5);
        DratelorCamera camera = DratelorCamera.getInstance();
        camera.onClear(Arrays.asList("a.jpg", "b.jpg"));
        // A list and a single name both arrive as JSON array strings; the single name becomes a
        // one-element array.
        camera.onClear("c.jpg");
        camera.onStitchingCancelled(Arrays.asList("dir1", "dir2"));
        camera.logReport(LogEvent.ULTIMATE_STITCHING_TIMEOUT, "took 12 s");
        camera.onInitFailure("no stitcher");

        List<Object[]> deleted = host.calls("delPhotoCallback");
        // Re-serialising through JSONArray.toString makes the comparison ignore formatting in the
        // delivered string.
        assertEquals(new JSONArray(Arrays.asList("a.jpg", "b.jpg")).toString(), new JSONArray((String) deleted.get(0)[1]).toString());
        assertEquals(new JSONArray(Arrays.asList("c.jpg")).toString(), new JSONArray((String) deleted.get(1)[1]).toString());
        assertEquals(new JSONArray(Arrays.asList("dir1", "dir2")).toString(),
                new JSONArray((String) host.calls("cancelTakePhotoCallback").get(0)[1]).toString());
        JSONObject report = new JSONObject((String) host.calls("logReportCallback").get(0)[1]);
        // The report is a JSON string: log_event holds the enum constant's name and log_message
        // the text.
        assertEquals("ULTIMATE_STITCHING_TIMEOUT", report.getString("log_event"));
        assertEquals("took 12 s", report.getString("log_message"));
        assertEquals("no stitcher", host.calls("initFailCallback").get(0)[1]);
    }

    @Test
    public void theDeviceChecksAnswerFromThePhone() throws Exception {
        // Camera ids come back as strings; with this Phone installed they are 0 and 2, with no 1
        // between them.
        assertArrayEquals(new String[]{"0", "2"}, DratelorCamera.getInstance().findAllAvailableCameras(host));
        assertTrue(DratelorCamera.checkIfDeviceSupportVideoStitching(host));
        assertTrue(CameraUtils.checkIfDeviceSupport4KResol(host));
        assertTrue(CameraUtils.checkIfCameraApiV2Supported(host));
    }
}
