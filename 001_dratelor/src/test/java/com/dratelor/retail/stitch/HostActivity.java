/*
 * Activity that plays the host app in tests. startCamera initialises the DratelorCamera singleton
 * with itself, registers a callback that records each call's name and arguments, and then launches
 * the camera screen. Recorded calls, including activity results, are kept in arrival order and can
 * be fetched by name. record and calls share the activity's lock, because reports may come from
 * the SDK's own threads while the test thread reads.
 */
package com.dratelor.retail.stitch;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host app's part, as an example: initialises the SDK, sets a callback that prints every call it
 * gets, and starts the camera screen. The start program and the tests run it.
 */
public class HostActivity extends Activity {
    /** Each call as its name followed by its arguments. */
    private final List<Object[]> calls = new ArrayList<>();

    public void startCamera(String configJson, int flag) {
        DratelorCamera camera = DratelorCamera.getInstance();
        // Order: init, then callback, then start. Each call registers a fresh callback that
        // records into the same list.
        camera.init(this);
        camera.setStitchingCameraCallback(new StitchingCameraCallback() {
            @Override
            public void takeSinglePhotoCallback(String path, int index, String confirmedPath, String quantity) {
                record("takeSinglePhotoCallback", path, index, confirmedPath, quantity);
            }

            @Override
            public void endTakePhotoCallback(String path, JSONObject info) {
                record("endTakePhotoCallback", path, info);
            }

            @Override
            public void cancelTakePhotoCallback(String files) {
                record("cancelTakePhotoCallback", files);
            }

            @Override
            public void delPhotoCallback(String files) {
                record("delPhotoCallback", files);
            }

            @Override
            public void logCallback(String level, String message) {
                record("logCallback", level, message);
            }

            @Override
            public void logReportCallback(String message) {
                record("logReportCallback", message);
            }

            @Override
            public void initFailCallback(String message) {
                record("initFailCallback", message);
            }
        });
        // flag becomes the request code of the started screen.
        camera.startCameraStitching(this, configJson, flag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result intent's extras are kept, and null when no intent came back; index 1
        // holds the request code and index 2 the result code.
        record("onActivityResult", requestCode, resultCode, data == null ? null : data.getExtras());
    }

    /** The calls of one name, in order. */
    public synchronized List<Object[]> calls(String name) {
        // Returns a new list, so a test can walk it while other threads keep recording. The
        // Object[] entries themselves are shared.
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) found.add(call);
        }
        return found;
    }

    private synchronized void record(String name, Object... args) {
        // The name goes first, so call[0] is the name and call[i] is argument i.
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        System.out.println(name + Arrays.toString(args));
    }
}
