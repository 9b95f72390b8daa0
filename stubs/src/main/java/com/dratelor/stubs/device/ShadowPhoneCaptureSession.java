/*
 * Routes each repeating request to Phone.stream and ends it on stopRepeating, abortCaptures or
 * close, and close reports onClosed on the first call only.
 */
package com.dratelor.stubs.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

/**
 * Stands in for a Camera2 capture session on the phone: the surfaces of its repeating request get
 * the phone's frames (see Phone) until it stops, aborts or closes; single captures, stopping and
 * aborting succeed, and a closed session refuses requests as on a phone.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowPhoneCaptureSession {

    @RealObject
    private CameraCaptureSessionImpl session;
    private boolean closed;

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        checkOpen();
        Phone.stream(session, request);
        // The fixed id 1 and the ignored callback and handler differ from Camera2, which returns a
        // new capture sequence id per request and reports each capture through the callback.
        return 1;
    }

    @Implementation
    protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
        checkOpen();
        Phone.stream(session, request);
        return 1;
    }

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        checkOpen();
        return 1;
    }

    @Implementation
    protected int captureSingleRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
        checkOpen();
        return 1;
    }

    @Implementation
    protected void stopRepeating() {
        checkOpen();
        Phone.stopStream(session);
    }

    @Implementation
    protected void abortCaptures() {
        checkOpen();
        Phone.stopStream(session);
    }

    @Implementation
    protected void close() {
        Phone.stopStream(session);
        if (closed) {
            return;
        }
        closed = true;
        CameraCaptureSession.StateCallback callback = ReflectionHelpers.getField(session, "mStateCallback");
        if (callback != null) {
            callback.onClosed(session);
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Session has been closed; further changes are illegal.");
        }
    }
}
