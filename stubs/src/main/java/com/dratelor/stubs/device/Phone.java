package com.dratelor.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Stands in for the phone itself under Robolectric: a back camera (Camera1 and Camera2) and an
 * ultra-wide back camera (Camera2 id "2"), motion sensors, a GPS fix when given, free storage and
 * memory, and the camera permission, with the camera looking at a picture file (a shelf photo)
 * that it pans across as the phone moves along the shelf. A legacy phone drives its Camera2 back
 * camera at the LEGACY level and has no 4K YUV size, so the app takes the Camera1 paths.
 *
 * <p>Install it before the activity starts (it also gives the device a 1080 x 2340 portrait
 * display), then run frames on the test's main thread: each frame advances the clock and the main
 * looper by {@link #FRAME_MILLIS}, answers a pending permission request as the user would, moves
 * the phone, sends the sensor events that motion gives, hands a camera frame to whatever the app
 * opened (on the thread a phone would use), and waits until the app's own threads have handled it.
 * The phone is held upright in portrait, the back camera facing the shelf, and walks along it
 * left to right at a steady speed until its view reaches the picture's right edge. The camera sees
 * 0.9 of the picture's height at 1x.
 *
 * <p>The shadows in this package ({@code robolectric.properties}) do the camera side: the
 * capture session, ImageReader, TextureView, MediaRecorder and Camera1 preview; and the playback
 * of what was recorded (MediaPlayer, VideoView).
 */
public final class Phone {

    /** Time between camera frames (30 fps). */
    public static final long FRAME_MILLIS = 33;

    /** Back camera mounting: the sensor image turns this far clockwise to stand upright. */
    static final int SENSOR_ORIENTATION = 90;
    /** Focal lengths in mm of the main and the ultra-wide back camera (Camera2 id "2"). */
    private static final float MAIN_FOCAL_MM = 4.38f, ULTRA_WIDE_FOCAL_MM = 2.2f;

    /** Shelf height the camera sees at 1x, in metres; fixes the picture's scale. */
    private static final double VIEW_HEIGHT_M = 1.0;
    /** Distance to the shelf for a 65 degree field of view over that height. */
    private static final double DISTANCE_M = VIEW_HEIGHT_M / 2 / Math.tan(Math.toRadians(32.5));
    private static final float GRAVITY = SensorManager.GRAVITY_EARTH;
    /** Earth's field (east, north, up) in microtesla. */
    private static final double[] MAGNETIC_FIELD = {0, 22, -42};

    /** The last installed phone; it belongs to the test whose application it was installed for. */
    private static volatile Phone current;

    /** What the camera streams to: the surfaces of the session's repeating request. */
    static Object streamingSession;
    static Collection<Surface> streamingTargets = new ArrayList<>();
    static float zoom = 1f;
    /** The streaming camera's field of view over the main camera's (2 for the ultra-wide). */
    static float widening = 1f;

    private final Context context;
    private final Bitmap picture;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /** Thread ids that were there before the app ran; never waited for. */
    private final Set<Long> baselineThreads = new HashSet<>();

    /** View centre over the picture in picture pixels, and the picture pixels per metre. */
    private double x, y;
    private final double pixelsPerMetre;
    private double speed = 0.25;
    private double walkSpeed;
    private double pendingDx, pendingDy;
    private float pitch, roll;
    /** The GPS fix reported once a second, or null; and when it was last reported. */
    private Location fix;
    private long fixReportedAt;
    private double[] velocity = {0, 0, 0};
    private double[][] attitude;

    /** The activity in front, and the last permission request the user answered. */
    private Activity resumed;
    private ShadowActivity.PermissionsRequest answered;

    /** The picture's full-resolution Y, U and V (BT.601, full range, as camera frames). */
    private final byte[] pictureY, pictureU, pictureV;

    private Phone(Context context, Bitmap picture) {
        this.context = context;
        this.picture = picture;
        int[] argb = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(argb, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        pictureY = new byte[argb.length];
        pictureU = new byte[argb.length];
        pictureV = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int r = (argb[i] >> 16) & 0xFF, g = (argb[i] >> 8) & 0xFF, b = argb[i] & 0xFF;
            pictureY[i] = (byte) ((77 * r + 150 * g + 29 * b + 128) >> 8);
            pictureU[i] = (byte) clamp(((-43 * r - 85 * g + 128 * b + 128) >> 8) + 128);
            pictureV[i] = (byte) clamp(((128 * r - 107 * g - 21 * b + 128) >> 8) + 128);
        }
        double viewHeight = picture.getHeight() * 0.9;
        pixelsPerMetre = viewHeight / VIEW_HEIGHT_M;
        // Starts with the widest (3:4) view at the left edge.
        x = viewHeight * 3 / 8;
        y = picture.getHeight() / 2.0;
        attitude = attitude(0, 0);
        for (Thread thread : threads()) {
            baselineThreads.add(thread.getId());
        }
    }

    /** Installs the phone with the camera and storage permissions granted. */
    public static Phone install(Context context, File picture) {
        return install(context, picture, true);
    }

    public static Phone install(Context context, File picture, boolean permissionsGranted) {
        return install(context, picture, permissionsGranted, false);
    }

    /**
     * Installs the phone for the application of context, looking at picture. With
     * permissionsGranted false the user has refused the permissions (the app then asks for them);
     * with legacy it is an older phone (see the class comment).
     */
    public static Phone install(Context context, File picture, boolean permissionsGranted, boolean legacy) {
        Context app = context.getApplicationContext();
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
        if (bitmap == null) {
            throw new IllegalArgumentException("not a picture: " + picture);
        }
        streamingSession = null;
        streamingTargets = new ArrayList<>();
        zoom = 1f;
        widening = 1f;
        ShadowPhoneCamera.clear();
        RuntimeEnvironment.setQualifiers("w360dp-h780dp-port-xxhdpi");
        addCameras(app, legacy);
        addSensors(app);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 64 << 18, 40 << 18, 40 << 18);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 8L << 30;
        memory.availMem = 3L << 30;
        memory.threshold = 256L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        if (permissionsGranted) {
            shadowOf((Application) app).grantPermissions(permissions);
        } else {
            shadowOf((Application) app).denyPermissions(permissions);
        }
        Phone phone = new Phone(app, bitmap);
        ((Application) app).registerActivityLifecycleCallbacks(phone.new Foreground());
        current = phone;
        return phone;
    }

    /** The phone installed in this test, or null. */
    static Phone installed() {
        Phone phone = current;
        return phone != null && phone.context == RuntimeEnvironment.getApplication() ? phone : null;
    }

    private static void addCameras(Context app, boolean legacy) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = SENSOR_ORIENTATION;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info);
        ShadowCameraManager manager = shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE));
        for (String id : new String[]{"0", "2"}) {
            try {
                manager.removeCamera(id);
            } catch (RuntimeException notThere) {
            }
        }
        manager.addCamera("0", characteristics(legacy, MAIN_FOCAL_MM));
        manager.addCamera("2", characteristics(legacy, ULTRA_WIDE_FOCAL_MM));
    }

    private static CameraCharacteristics characteristics(boolean legacy, float focalLength) {
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[]{new Size(3840, 2160), new Size(1920, 1080), new Size(1440, 1080),
                new Size(1280, 960), new Size(1280, 720), new Size(640, 480)}) {
            if (!legacy || size.getHeight() < 2160) {
                map.addOutputSize(ImageFormat.YUV_420_888, size);
            }
        }
        // SurfaceTexture and MediaRecorder outputs (implementation-defined format).
        for (Size size : new Size[]{new Size(3840, 2160), new Size(1920, 1080), new Size(1440, 1080),
                new Size(1280, 960), new Size(1280, 720), new Size(720, 480), new Size(640, 480)}) {
            map.addOutputSize(size);
        }
        // JPEG (BLOB).
        for (Size size : new Size[]{new Size(4000, 3000), new Size(3840, 2160), new Size(1920, 1080)}) {
            map.addOutputSize(0x21, size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, SENSOR_ORIENTATION);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, legacy
                ? CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY : CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE});
        shadow.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC, 3);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        shadow.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        // The main camera zooms out to 0.6 (through the ultra-wide lens, as a logical camera);
        // the ultra-wide camera on its own does not zoom out.
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, focalLength == MAIN_FOCAL_MM
                ? new Range<>(0.6f, 10f) : new Range<>(1f, 5f));
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT,
                CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focalLength});
        return characteristics;
    }

    private static void addSensors(Context app) {
        ShadowSensorManager.reset();
        ShadowSensorManager manager = Shadow.extract(app.getSystemService(Context.SENSOR_SERVICE));
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY,
                Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR}) {
            manager.addSensor(ShadowSensor.newInstance(type));
        }
    }

    /**
     * Walking speed along the shelf in metres a second (0.25 unless set; negative walks left); 0
     * holds still.
     */
    public Phone speed(float metresPerSecond) {
        speed = metresPerSecond;
        return this;
    }

    /**
     * Moves the phone during the next frame by dx metres to the right and dy metres down, on top
     * of its walk (the camera sees 1 m of shelf height at 1x).
     */
    public Phone move(float dx, float dy) {
        pendingDx += dx * pixelsPerMetre;
        pendingDy += dy * pixelsPerMetre;
        return this;
    }

    /**
     * Tilts the phone during the next frame to pitch and roll degrees from upright, as the app
     * works them out from gravity and the magnetic field: pitch positive turns the camera down,
     * roll positive turns the phone clockwise in the screen plane.
     */
    public Phone tilt(float pitch, float roll) {
        this.pitch = pitch;
        this.roll = roll;
        return this;
    }

    /**
     * Gives the phone a GPS fix at latitude and longitude (degrees), which it reports to the
     * registered location listeners once a second, as a phone would.
     */
    public Phone location(double latitude, double longitude) {
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fixReportedAt = Long.MIN_VALUE / 2;
        return this;
    }

    /** Runs count camera frames. */
    public Phone frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
        return this;
    }

    private void frame() {
        double dt = FRAME_MILLIS / 1000.0;
        double oldX = x, oldY = y;
        // The walk picks up or loses speed at 1 m/s² at most, and stops where the widest (3:4) view
        // reaches the picture's edge.
        walkSpeed += Math.max(-dt, Math.min(dt, speed - walkSpeed));
        double step = walkSpeed * pixelsPerMetre * dt;
        double half = VIEW_HEIGHT_M * pixelsPerMetre * 3 / 8;
        double walked = x + step;
        if (step > 0) {
            walked = Math.min(walked, Math.max(picture.getWidth() - half, x));
        } else {
            walked = Math.max(walked, Math.min(half, x));
        }
        x = walked + pendingDx;
        y += pendingDy;
        pendingDx = pendingDy = 0;
        double[] newVelocity = {(x - oldX) / pixelsPerMetre / dt, 0, -(y - oldY) / pixelsPerMetre / dt};
        double[] acceleration = new double[3];
        for (int i = 0; i < 3; i++) {
            acceleration[i] = (newVelocity[i] - velocity[i]) / dt;
        }
        velocity = newVelocity;
        double[][] oldAttitude = attitude;
        attitude = attitude(pitch, roll);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
        answerPermissionRequest();
        reportFix();
        sendSensorEvents(oldAttitude, acceleration, dt);
        settle(deliverFrame());
    }

    /**
     * The user answers the system's permission dialog as the phone was installed: granted
     * permissions are allowed, refused ones denied.
     */
    private void answerPermissionRequest() {
        Activity activity = resumed;
        if (activity == null) {
            return;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void reportFix() {
        long now = SystemClock.elapsedRealtime();
        if (fix == null || now - fixReportedAt < 1000) {
            return;
        }
        fixReportedAt = now;
        Location location = new Location(fix);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Keeps track of the activity in front. */
    private class Foreground implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            resumed = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (resumed == activity) {
                resumed = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    // ---- sensors ----

    /** Device to world (east, north, up) rotation: upright portrait facing north, then tilted. */
    private static double[][] attitude(float pitch, float roll) {
        double[][] upright = {{1, 0, 0}, {0, 0, -1}, {0, 1, 0}};
        double p = Math.toRadians(-pitch), r = Math.toRadians(-roll);
        double[][] rx = {{1, 0, 0}, {0, Math.cos(p), -Math.sin(p)}, {0, Math.sin(p), Math.cos(p)}};
        double[][] rz = {{Math.cos(r), -Math.sin(r), 0}, {Math.sin(r), Math.cos(r), 0}, {0, 0, 1}};
        return multiply(multiply(upright, rx), rz);
    }

    private void sendSensorEvents(double[][] oldAttitude, double[] acceleration, double dt) {
        double[][] toDevice = transpose(attitude);
        double[] up = {0, 0, GRAVITY};
        double[] specificForce = {acceleration[0], acceleration[1], acceleration[2] + GRAVITY};
        // Angular velocity in device axes from the attitude change over the frame.
        double[][] delta = multiply(transpose(oldAttitude), attitude);
        double angle = Math.acos(Math.max(-1, Math.min(1, (delta[0][0] + delta[1][1] + delta[2][2] - 1) / 2)));
        double[] gyro = {0, 0, 0};
        if (angle > 1e-9) {
            double k = angle / (2 * Math.sin(angle) * dt);
            gyro = new double[]{(delta[2][1] - delta[1][2]) * k, (delta[0][2] - delta[2][0]) * k, (delta[1][0] - delta[0][1]) * k};
        }
        double[] quaternion = quaternion(attitude);
        send(Sensor.TYPE_ACCELEROMETER, apply(toDevice, specificForce));
        send(Sensor.TYPE_GYROSCOPE, gyro);
        send(Sensor.TYPE_GRAVITY, apply(toDevice, up));
        send(Sensor.TYPE_MAGNETIC_FIELD, apply(toDevice, MAGNETIC_FIELD));
        send(Sensor.TYPE_GAME_ROTATION_VECTOR, quaternion);
        send(Sensor.TYPE_ROTATION_VECTOR, new double[]{quaternion[0], quaternion[1], quaternion[2], quaternion[3], 0.05});
    }

    private void send(int type, double[] values) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(type);
        float[] floats = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            floats[i] = (float) values[i];
        }
        SensorEvent event = SensorEventBuilder.newBuilder(sensor, floats)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build();
        ShadowSensorManager shadow = Shadow.extract(manager);
        shadow.sendSensorEventToListeners(event, sensor);
    }

    /** Rotation-vector values (x, y, z, w) of a rotation matrix, w not negative. */
    private static double[] quaternion(double[][] m) {
        double w = Math.sqrt(Math.max(0, 1 + m[0][0] + m[1][1] + m[2][2])) / 2;
        double qx = Math.copySign(Math.sqrt(Math.max(0, 1 + m[0][0] - m[1][1] - m[2][2])) / 2, m[2][1] - m[1][2]);
        double qy = Math.copySign(Math.sqrt(Math.max(0, 1 - m[0][0] + m[1][1] - m[2][2])) / 2, m[0][2] - m[2][0]);
        double qz = Math.copySign(Math.sqrt(Math.max(0, 1 - m[0][0] - m[1][1] + m[2][2])) / 2, m[1][0] - m[0][1]);
        return new double[]{qx, qy, qz, w};
    }

    private static double[][] multiply(double[][] a, double[][] b) {
        double[][] c = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                c[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
            }
        }
        return c;
    }

    private static double[][] transpose(double[][] a) {
        double[][] t = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                t[i][j] = a[j][i];
            }
        }
        return t;
    }

    private static double[] apply(double[][] m, double[] v) {
        return new double[]{m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2],
                m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2],
                m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2]};
    }

    // ---- camera ----

    /**
     * Draws what the camera sees into canvas, for a stream of streamWidth x streamHeight (sensor
     * axes), followed by post: without post the picture lands upright, the stream's long side
     * vertical.
     */
    void drawView(Canvas canvas, int streamWidth, int streamHeight, Matrix post) {
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(picture, viewMatrix(streamWidth, streamHeight, post), paint);
    }

    /** Picture to stream pixels, as drawView draws. */
    private Matrix viewMatrix(int streamWidth, int streamHeight, Matrix post) {
        int uprightWidth = Math.min(streamWidth, streamHeight);
        int uprightHeight = Math.max(streamWidth, streamHeight);
        double viewHeight = VIEW_HEIGHT_M * pixelsPerMetre * widening / zoom;
        double centreY = y + Math.tan(Math.toRadians(pitch)) * DISTANCE_M * pixelsPerMetre;
        Matrix matrix = new Matrix();
        matrix.postTranslate((float) -x, (float) -centreY);
        matrix.postRotate(-roll);
        matrix.postScale((float) (uprightHeight / viewHeight), (float) (uprightHeight / viewHeight));
        matrix.postTranslate(uprightWidth / 2f, uprightHeight / 2f);
        if (post != null) {
            matrix.postConcat(post);
        }
        return matrix;
    }

    /**
     * YUV 4:2:0 of the sensor's view (width x height, sensor axes): the Y plane with rowStride
     * bytes a row, then the chroma rows (rowStride bytes each) interleaved V,U (vFirst, as NV21)
     * or U,V. Sampled bilinearly from the picture's own Y, U and V; black beyond its edges.
     */
    byte[] yuv(int width, int height, int rowStride, boolean vFirst) {
        Matrix toSensor = new Matrix();
        toSensor.postRotate(-SENSOR_ORIENTATION);
        RectF bounds = new RectF(0, 0, Math.min(width, height), Math.max(width, height));
        toSensor.mapRect(bounds);
        toSensor.postTranslate(-bounds.left, -bounds.top);
        Matrix toPicture = new Matrix();
        viewMatrix(width, height, toSensor).invert(toPicture);
        float[] m = new float[9];
        toPicture.getValues(m);
        byte[] out = new byte[rowStride * height + rowStride * (height / 2)];
        int chroma = rowStride * height;
        for (int row = 0; row < height; row++) {
            scan(pictureY, out, row * rowStride, 1, width, m, 0.5, row + 0.5, 1, 0);
        }
        for (int row = 0; row < height / 2; row++) {
            int at = chroma + row * rowStride;
            scan(vFirst ? pictureV : pictureU, out, at, 2, width / 2, m, 1, 2 * row + 1, 2, 128);
            scan(vFirst ? pictureU : pictureV, out, at + 1, 2, width / 2, m, 1, 2 * row + 1, 2, 128);
        }
        return out;
    }

    /**
     * Writes count samples of plane into out from at, every step bytes: bilinear at the picture
     * point m maps (x, y) to, x advancing by dx; outside where beyond the picture. Fixed point
     * 16.16.
     */
    private void scan(byte[] plane, byte[] out, int at, int step, int count, float[] m, double x, double y,
                      double dx, int outside) {
        int w = picture.getWidth();
        int h = picture.getHeight();
        long sx = (long) ((m[0] * x + m[1] * y + m[2] - 0.5) * 65536);
        long sy = (long) ((m[3] * x + m[4] * y + m[5] - 0.5) * 65536);
        long stepX = (long) (m[0] * dx * 65536);
        long stepY = (long) (m[3] * dx * 65536);
        for (int i = 0; i < count; i++, at += step, sx += stepX, sy += stepY) {
            int x0 = (int) (sx >> 16);
            int y0 = (int) (sy >> 16);
            if (sx < 0 || sy < 0 || x0 >= w - 1 || y0 >= h - 1) {
                out[at] = (byte) outside;
                continue;
            }
            int fx = (int) (sx >> 8) & 0xFF;
            int fy = (int) (sy >> 8) & 0xFF;
            int p = y0 * w + x0;
            int a = plane[p] & 0xFF, b = plane[p + 1] & 0xFF, c = plane[p + w] & 0xFF, d = plane[p + w + 1] & 0xFF;
            int top = (a << 8) + (b - a) * fx;
            int bottom = (c << 8) + (d - c) * fx;
            out[at] = (byte) (((top << 8) + (bottom - top) * fy) >> 16);
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** Hands the frame to every open camera stream; the latch counts handlers still running. */
    private CountDownLatch deliverFrame() {
        List<Runnable> onHandlers = new ArrayList<>();
        List<Handler> handlers = new ArrayList<>();
        for (ShadowPhoneCamera camera : ShadowPhoneCamera.previewing()) {
            camera.deliver(this);
        }
        Collection<Surface> targets;
        synchronized (Phone.class) {
            targets = new ArrayList<>(streamingTargets);
        }
        // The preview stream has the size of the frames the app reads.
        Size streamSize = null;
        for (Surface surface : targets) {
            ShadowPhoneImageReader reader = ShadowPhoneImageReader.of(surface);
            if (reader != null) {
                streamSize = reader.size();
                Runnable callback = reader.deliver(this);
                if (callback != null) {
                    onHandlers.add(callback);
                    handlers.add(reader.handler());
                }
            }
            ShadowPhoneMediaRecorder recorder = ShadowPhoneMediaRecorder.of(surface);
            if (recorder != null) {
                recorder.deliver(this);
            }
        }
        for (Surface surface : targets) {
            ShadowPhoneTextureView view = ShadowPhoneTextureView.of(surface);
            if (view != null) {
                view.showPreview(this, streamSize);
            }
        }
        CountDownLatch latch = new CountDownLatch(onHandlers.size());
        for (int i = 0; i < onHandlers.size(); i++) {
            Runnable callback = onHandlers.get(i);
            Runnable counted = () -> {
                try {
                    callback.run();
                } finally {
                    latch.countDown();
                }
            };
            Handler handler = handlers.get(i);
            if (handler == null || !handler.post(counted)) {
                latch.countDown();
            }
        }
        return latch;
    }

    // ---- waiting for the app ----

    /**
     * Runs the main looper until the app's own threads (Java threads started since install) are
     * all waiting and pending handlers have run, for at most about ten seconds.
     */
    private void settle(CountDownLatch pending) {
        int quiet = 0;
        for (int i = 0; i < 10000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pending != null && pending.getCount() > 0;
            if (!busy) {
                for (Thread thread : threads()) {
                    Thread.State state = thread.getState();
                    // Threads that only run native code (a render thread) never wait in Java.
                    if (thread != Thread.currentThread() && !baselineThreads.contains(thread.getId())
                            && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)
                            && thread.getStackTrace().length > 0) {
                        busy = true;
                        break;
                    }
                }
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Thread[] threads() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        Thread[] threads = new Thread[root.activeCount() + 16];
        int count = root.enumerate(threads, true);
        Thread[] result = new Thread[count];
        System.arraycopy(threads, 0, result, 0, count);
        return result;
    }

    /** The zoom of the repeating request, or 1 when it sets none, and its camera's view. */
    static synchronized void stream(CameraCaptureSession session, CaptureRequest request) {
        streamingSession = session;
        widening = "2".equals(session.getDevice().getId()) ? MAIN_FOCAL_MM / ULTRA_WIDE_FOCAL_MM : 1f;
        streamingTargets = new ArrayList<>(request.getTargets());
        Float ratio = request.get(CaptureRequest.CONTROL_ZOOM_RATIO);
        zoom = ratio == null ? 1f : ratio;
    }

    static synchronized void stopStream(Object session) {
        if (streamingSession == session) {
            streamingSession = null;
            streamingTargets = new ArrayList<>();
        }
    }
}
