package com.dratelor.retail.stitch;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dratelor.stubs.device.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StitchingCameraActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void refusedPermissionsShowTheDialogThenReturn99() throws Exception {
        Phone.install(RuntimeEnvironment.getApplication(), Shelf.picture(folder.getRoot(), 1600, 900), false);
        HostActivity host = Robolectric.setupActivity(HostActivity.class);
        host.startCamera("{\"userSelectedStitchingMode\": 2}", 9);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        StitchingCameraActivity camera = Robolectric.buildActivity(StitchingCameraActivity.class, started.intent)
                .setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(camera.getString(R.string.not_permission),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.positiveFrame).performClick();

        assertTrue(camera.isFinishing());
        assertEquals(99, shadowOf(camera).getResultCode());
        shadowOf(host).receiveResult(started.intent, shadowOf(camera).getResultCode(), null);
        assertEquals(99, host.calls("onActivityResult").get(0)[2]);
    }
}
