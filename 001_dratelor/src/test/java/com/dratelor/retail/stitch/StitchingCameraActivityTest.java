/*
 * Robolectric tests that run StitchingCameraActivity end to end in its classic, video and flow
 * modes. Each test installs Phone with a shelf picture and lets HostActivity launch the screen
 * with a config. The activity is then built from the intent the host sent. Tests tap buttons and
 * advance the phone by frames; where the SDK works on its own threads they use within10s, which
 * adds real sleeps. They check the host's recorded calls, the activity result, the dialogs shown
 * and the pictures written. close tears the screen down after each test, and newProcess clears the
 * process-wide settings where a test needs a fresh fetch.
 */
package com.dratelor.retail.stitch;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.dratelor.retail.stitch.common.Camera2Proxy;
import com.dratelor.retail.stitch.utils.CameraAdaptorSettings;
import com.dratelor.retail.stitch.view.CameraPreview;
import com.dratelor.retail.stitch.view.OnBoardingPopupWindow;
import com.dratelor.stubs.SettingsServer;
import com.dratelor.stubs.device.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StitchingCameraActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HostActivity host;
    private ShadowActivity.IntentForResult started;
    private Phone phone;
    /**
     * Null until a test opens a screen, which close relies on.
     */
    private ActivityController<StitchingCameraActivity> screen;
    private StitchingCameraActivity camera;

    /** Starts the camera screen from the host, as the SDK's user would. */
    private void open(String config, boolean permissionsGranted) throws Exception {
        open(config, permissionsGranted, false);
    }

    private void open(String config, boolean permissionsGranted, boolean legacyPhone) throws Exception {
        // The returned phone is what tests drive with frames and tilt. permissionsGranted false
        // leads to a permission request, and legacyPhone true puts Camera1 fragments on screen.
        phone = Phone.install(RuntimeEnvironment.getApplication(), Shelf.picture(folder.getRoot(), 1600, 900),
                permissionsGranted, legacyPhone);
        host = Robolectric.setupActivity(HostActivity.class);
        // Request code 9; the refused-permissions test hands the result back under this start.
        host.startCamera(config, 9);
        started = shadowOf(host).getNextStartedActivityForResult();
        open(started.intent);
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // once this returns.
        screen = Robolectric.buildActivity(StitchingCameraActivity.class, intent).setup();
        camera = screen.get();
    }

    /** The screen goes as it would on a phone, so the SDK's singletons let go of it. */
    @After
    public void close() {
        if (screen != null) {
            // Skipped when no test opened a screen.
            screen.pause().stop().destroy();
        }
    }

    private void tap(int id) {
        // performClick runs the click listener at once on the test thread.
        camera.findViewById(id).performClick();
    }

    private Bitmap picture(Object path) {
        return BitmapFactory.decodeFile((String) path);
    }

    /** Width over height: a panorama of shots side by side is wider than each shot. */
    private float aspect(Object path) {
        Bitmap bitmap = picture(path);
        // A 1600 by 900 picture gives about 1.78.
        return bitmap.getWidth() / (float) bitmap.getHeight();
    }

    @Test
    public void classicStitchesTheShotsIntoOnePanorama() throws Exception {
        open("{\"userSelectedStitchingMode\": 2}", true);
        phone.frames(10);
        tap(R.id.camera_take);
        phone.frames(30);
        tap(R.id.camera_take);
        phone.frames(30);
        tap(R.id.camera_take);
        phone.frames(5);
        // Rollback after the third shot leaves two shots for the panorama.
        tap(R.id.camera_rollback);
        phone.frames(5);
        tap(R.id.btn_camera_finish);
        phone.frames(20);

        // UNDO names the shot the host was given; the panorama is delivered under the result's path.
        List<Object[]> shots = host.calls("takeSinglePhotoCallback");
        // Rollback does not withdraw an earlier takeSinglePhotoCallback, so all three shots stay
        // reported.
        assertEquals(3, shots.size());
        assertEquals(shots.get(2)[1], new JSONArray((String) host.calls("delPhotoCallback").get(0)[1]).getString(0));
        assertTrue(new File((String) shots.get(0)[1]).exists());
        Object[] end = host.calls("endTakePhotoCallback").get(0);
        // The same path also goes back in the result intent's stitchingPath extra.
        assertEquals(end[1], shadowOf(camera).getResultIntent().getStringExtra("stitchingPath"));
        assertTrue(new File((String) end[1]).exists());
        JSONArray homography = ((JSONObject) end[2]).getJSONArray("pair").getJSONObject(0).getJSONArray("homography");
        assertTrue(homography.toString(), homography.getDouble(2) > 100);
        // A single shot handed back unchanged would give a ratio of 1 and fail the 1.2 margin.
        assertTrue(aspect(end[1]) > aspect(shots.get(0)[1]) * 1.2);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }

    /** Video mode: start, walk along the shelf, slide to finish. */
    private void recordVideo() {
        phone.frames(10);
        tap(R.id.camera_take);
        phone.frames(80);
        // Drags the finish view with offsets 400 and 0; the confirm button is tapped separately in
        // recordVideoAndFinish.
        DratelorCameraStart.drag(camera.findViewById(R.id.camera_finish_view), 400, 0);
        phone.frames(20);
    }

    /** Video mode: record, then confirm. */
    private void recordVideoAndFinish() {
        recordVideo();
        tap(R.id.btn_camera_finish);
        phone.frames(40);
    }

    /** Runs frames, with real time for the SDK's own threads, until done holds (10 s at most). */
    private boolean within10s(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of a 100 ms sleep and one frame, about 10 s.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            phone.frames(1);
        }
        // The final check means a condition met on the last round still counts.
        return done.getAsBoolean();
    }

    @Test
    public void videoKeepsKeyframesWhileWalkingAndFinishesWithAPreview() throws Exception {
        open("{\"userSelectedStitchingMode\": 1}", true);
        recordVideoAndFinish();

        assertTrue(host.calls("takeSinglePhotoCallback").size() >= 2);
        Object[] end = host.calls("endTakePhotoCallback").get(0);
        assertNotNull(picture(end[1]));
        // The images list sits inside a JSON string under info, so it is parsed a second time. It
        // must have one entry per reported keyframe, each pointing at an existing file.
        JSONArray images = new JSONObject(((JSONObject) end[2]).getString("info")).getJSONArray("images");
        assertEquals(host.calls("takeSinglePhotoCallback").size(), images.length());
        for (int i = 0; i < images.length(); i++) {
            assertTrue(new File(images.getJSONObject(i).getString("path")).exists());
        }
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }

    @Test
    public void videoFinishWaitsForTheStitchingInfoWhenItIsNotWrittenYet() throws Exception {
        open("{\"userSelectedStitchingMode\": 1}", true);
        recordVideo();
        // Finds info.json among the files written while recording under the app's clo_pictures
        // folder, saves its bytes and deletes it, so finishing finds no stitching info yet.
        File info = Files.walk(camera.getExternalFilesDir("clo_pictures").toPath())
                .filter(p -> p.endsWith("info.json")).findFirst().get().toFile();
        byte[] written = Files.readAllBytes(info.toPath());
        assertTrue(info.delete());

        tap(R.id.btn_camera_finish);
        phone.frames(5);
        // Without the info file, finishing shows a waiting dialog instead of returning.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Restoring the bytes must let the screen finish with RESULT_OK within about 10 s.
        Files.write(info.toPath(), written);
        assertTrue(within10s(() -> shadowOf(camera).getResultCode() == Activity.RESULT_OK));
    }

    @Test
    public void flowStoppedAtItsTimeLimitSubmitsAfterTheUserWasAway() throws Exception {
        open("{\"userSelectedStitchingMode\": 3, \"maxRecordingSecs\": 3}", true);
        phone.frames(10);
        tap(R.id.btn_start_recording);
        phone.frames(150);
        Dialog limit = ShadowDialog.getLatestDialog();
        // After 150 frames the 3-second limit is expected to have been reached, with a dialog
        // showing.
        assertTrue(limit.isShowing());

        // The user leaves the app: the stitcher stops and its panorama arrives meanwhile.
        screen.pause().stop();
        assertTrue(within10s(() -> host.calls("logReportCallback").stream()
                .anyMatch(call -> ((String) call[1]).contains("ULTIMATE_STITCHING_SUCCESS"))));
        // restart then resume is how Android brings a stopped activity back.
        screen.restart().resume();
        phone.frames(5);
        // The limit dialog's positive button dismisses it; submit then has to deliver the panorama
        // that arrived while the user was away.
        limit.findViewById(R.id.positiveFrame).performClick();
        phone.frames(5);
        tap(R.id.btn_submit);
        assertTrue(within10s(() -> !host.calls("endTakePhotoCallback").isEmpty()));
    }

    @Test
    public void backAsksBeforeLeavingOnceAShotIsTaken() throws Exception {
        open("{\"userSelectedStitchingMode\": 2}", true);
        phone.frames(10);
        tap(R.id.camera_take);
        phone.frames(30);

        camera.onBackPressed();
        // With a shot taken, back only asks: the screen stays open and shows the back_page
        // question.
        assertFalse(camera.isFinishing());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(camera.getString(R.string.back_page), ((TextView) ask.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void backLeavesTheGuideOnlyWhenItCanBeConfirmed() throws Exception {
        open("{\"userSelectedStitchingMode\": 2}", true);
        phone.frames(5);
        camera.showBeginnerGuide(2);
        phone.frames(20);
        OnBoardingPopupWindow guide = camera.onBoardingPopupWindow;
        // The popup window's root view receives the key events, as a real back press would reach
        // it.
        View window = guide.getContentView().getRootView();

        // Its first page is showing and confirm is still disabled.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        phone.frames(30);
        // A full back press, down then up, must leave the guide showing.
        assertTrue(guide.isShowing());
    }

    @Test
    public void theCameraOpensAgainAfterAnErrorForEveryWaitingRequest() throws Exception {
        open("{\"userSelectedStitchingMode\": 2}", true);
        phone.frames(10);
        Camera2Proxy proxy = ((CameraPreview) camera.findViewById(R.id.camera_preview)).getCameraProxy();
        // Reaches the proxy's private camera device and state callback by reflection and reports a
        // device error on that device.
        CameraDevice device = (CameraDevice) field(proxy, "mCameraDevice");
        ((CameraDevice.StateCallback) field(proxy, "mCameraStateCallback"))
                .onError(device, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);

        CompletableFuture<CameraDevice> first = new CompletableFuture<>();
        CompletableFuture<CameraDevice> second = new CompletableFuture<>();
        proxy.openCamera(first);
        // Both requests are made before the camera is open again, so both wait on the same
        // reopening.
        proxy.openCamera(second);
        assertTrue(within10s(() -> first.isDone() && second.isDone()));
        assertNotNull(first.get());
        // Each waiting request must get a device, and both the same one.
        assertEquals(first.get(), second.get());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void flowRecordsKeyframesAndSubmitsThePanorama() throws Exception {
        // enableUploadVideo is what makes a recorded video available to preview after stopping.
        open("{\"userSelectedStitchingMode\": 3, \"enableUploadVideo\": true}", true);
        phone.frames(10);
        tap(R.id.btn_start_recording);
        phone.frames(100);
        tap(R.id.btn_stop_recording);
        phone.frames(40);

        JSONObject report = new JSONObject((String) host.calls("logReportCallback").get(0)[1]);
        assertEquals("ULTIMATE_STITCHING_SUCCESS", report.getString("log_event"));
        int keyframes = host.calls("takeSinglePhotoCallback").size();
        assertTrue(keyframes >= 2);
        tap(R.id.btn_preview_video);
        // The thumbnail shows at once on tapping preview, before any frame runs.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.video_preview_thumbnail).getVisibility());
        phone.frames(5);
        VideoView video = camera.findViewById(R.id.video_preview_wrapper);
        tap(R.id.btn_video_play_pause);
        phone.frames(10);
        // Ten frames must start playback and move its position past 0; the second tap pauses it.
        assertTrue(video.isPlaying() && video.getCurrentPosition() > 0);
        tap(R.id.btn_video_play_pause);
        assertFalse(video.isPlaying());
        tap(R.id.btn_submit);
        phone.frames(5);
        Object[] end = host.calls("endTakePhotoCallback").get(0);
        assertTrue(aspect(end[1]) > aspect(host.calls("takeSinglePhotoCallback").get(0)[1]) * 1.2);
    }

    @Test
    public void classicOnALegacyPhoneStitchesThroughCamera1() throws Exception {
        open("{\"userSelectedStitchingMode\": 2}", true, true);
        // On a legacy phone the main container holds the classic Camera1 fragment.
        assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.main)
                instanceof com.dratelor.retail.stitch.fragments.classic.StitchingCamera1Fragment);
        phone.frames(10);
        tap(R.id.camera_take);
        phone.frames(30);
        tap(R.id.camera_take);
        phone.frames(5);
        tap(R.id.btn_camera_finish);
        phone.frames(20);

        Object[] end = host.calls("endTakePhotoCallback").get(0);
        assertTrue(aspect(end[1]) > aspect(host.calls("takeSinglePhotoCallback").get(0)[1]) * 1.2);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }

    @Test
    public void videoOnALegacyPhoneStitchesThroughCamera1() throws Exception {
        open("{\"userSelectedStitchingMode\": 1}", true, true);
        assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.main)
                instanceof com.dratelor.retail.stitch.fragments.video.StitchingCamera1Fragment);
        recordVideoAndFinish();

        assertTrue(host.calls("takeSinglePhotoCallback").size() >= 2);
        assertNotNull(picture(host.calls("endTakePhotoCallback").get(0)[1]));
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }

    @Test
    public void classicWideAngleShootsThroughTheUltraWideCamera() throws Exception {
        open("{\"userSelectedStitchingMode\": 2, \"isClassicWideAngle\": true}", true);
        phone.frames(10);
        tap(R.id.camera_take);
        phone.frames(5);

        // The ultra-wide camera sees past the shelf's top edge, which the main camera never does.
        Bitmap shot = picture(host.calls("takeSinglePhotoCallback").get(0)[1]);
        // In the shelf picture the top rows are background with red 235, since boxes start 15%
        // down a row. A red within 10 of 0 at the top centre therefore shows a view that differs
        // from the main camera's.
        assertEquals(0, Color.red(shot.getPixel(shot.getWidth() / 2, 2)), 10);
    }

    @Test
    public void flowAbortsWhenThePhoneTiltsPastAllowPitch() throws Exception {
        open("{\"userSelectedStitchingMode\": 3, \"allowPitch\": 10}", true);
        phone.frames(10);
        tap(R.id.btn_start_recording);
        phone.frames(30);
        // A pitch of 20 is past the allowed 10.
        phone.tilt(20, 0).frames(5);

        JSONObject report = new JSONObject((String) host.calls("logReportCallback").get(0)[1]);
        assertEquals("ULTIMATE_STITCHING_ABORTED", report.getString("log_event"));
        // log_message is itself a JSON string, parsed again to read the reason.
        assertEquals("PITCH", new JSONObject(report.getString("log_message")).getString("reason"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cloudSettingsAreFetchedOnceThenReusedFromTheCache() throws Exception {
        // The settings file path is relative to the working directory of the test run.
        SettingsServer server = SettingsServer.start(new File("../stubs/flow_stitch_settings_android.json"));
        try {
            // Clearing the settings first makes this screen fetch from the server rather than
            // reuse another test's settings.
            newProcess();
            open("{\"userSelectedStitchingMode\": 3}", true);
            File cache = new File(camera.getCacheDir(), "flow_stitch_adaptor_settings_cache.json");
            // Waits up to 50 times 100 ms, 5 s, for the settings to be cached.
            for (int i = 0; i < 50 && !cache.exists(); i++) Thread.sleep(100);
            assertTrue(cache.exists());
            assertTrue(new File(camera.getCacheDir(), "flow_stitch_user_settings.json").exists());

            // The app starts again within 5 minutes: its next camera screen takes the cached settings.
            newProcess();
            // Closing and reopening from the same intent keeps the phone, host and cache files of
            // the first screen.
            close();
            open(started.intent);
            phone.frames(5);
            assertEquals(View.VISIBLE, camera.findViewById(R.id.btn_ratio_min_x).getVisibility());
            // One request in all: the second screen took its settings from the cache.
            assertEquals(1, server.served());
        } finally {
            server.stop();
            // Clears the settings even after a failure, so later tests start without them.
            newProcess();
        }
    }

    /** Forgets the settings, as a new app process would (CameraAdaptorSettings holds them process-wide). */
    private static void newProcess() throws Exception {
        Field instance = CameraAdaptorSettings.Holder.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // Setting the static field to null drops the settings object the holder kept.
        instance.set(null, null);
    }

    @Test
    public void refusedPermissionsShowTheDialogThenReturn99() throws Exception {
        open("{\"userSelectedStitchingMode\": 2}", false);

        ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
        // Only the camera permission is requested, and it is refused because permissionsGranted
        // was false.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // One frame lets the refusal dialog appear.
        phone.frames(1);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(camera.getString(R.string.not_permission),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Confirming the dialog finishes the screen with result code 99.
        dialog.findViewById(R.id.positiveFrame).performClick();

        assertTrue(camera.isFinishing());
        assertEquals(99, shadowOf(camera).getResultCode());
        // Hands the finished screen's code back to the host under the original start, as Android
        // would. Index 2 of the recorded call is the result code.
        shadowOf(host).receiveResult(started.intent, shadowOf(camera).getResultCode(), null);
        assertEquals(99, host.calls("onActivityResult").get(0)[2]);
    }
}
