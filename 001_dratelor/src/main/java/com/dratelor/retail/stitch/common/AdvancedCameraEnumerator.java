/*
 * Builds per-camera capability records (CameraSpecification) from the Camera2 API and keeps them
 * in a JSON file in the app's files directory. findAvailableCameras and getCameraSpec both read
 * that file first and query CameraManager only when the file is absent, unreadable, empty or lacks
 * the requested id. A full query walks the reported camera ids plus a fixed list of probe ids,
 * keeping a probe only when its characteristics can be fetched. A non-empty result is written back
 * to the file. Characteristics fetched along the way go into a static map shared by every
 * instance, which clearAllCache leaves untouched.
 */
package com.dratelor.retail.stitch.common;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Size;

import com.dratelor.retail.stitch.DratelorCamera;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class AdvancedCameraEnumerator {

    private static final String TAG = AdvancedCameraEnumerator.class.getName();
    private static final String SPECIFICATION_FILE_CACHED = "camera_advanced_specs_v1.json";
    /**
     * Ids tried in addition to getCameraIdList; an entry not already reported is kept only if
     * isValidCamera can fetch its characteristics.
     */
    private static final String[] HIDDEN_CANDIDATES = {"2", "3", "4", "wide", "ultra_wide", "tele", "macro"};

    /**
     * Keyed by camera id and static, so it lives for the process and is shared across instances;
     * filled by getCharacteristicsCached, getCameraSpec and queryAllCameraSpecs, and never emptied
     * here.
     */
    private final static Map<String, CameraCharacteristics> characteristicsCached = new HashMap<>();

    private final Context context;
    private final CameraManager cameraManager;
    private final Gson gson;

    public AdvancedCameraEnumerator(Context context) {
        // The manager is taken from the caller's context before it is swapped for the application
        // context, which is kept only to locate the files directory.
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.context = context.getApplicationContext();

        // The same Gson instance both writes and reads the cache file, so the Size adapter governs
        // both directions and the formats match.
        this.gson = new GsonBuilder().registerTypeAdapter(Size.class, new SizeTypeAdapter())
                .setPrettyPrinting()
                .create();

    }


    /**
     * Hands out the live static map, so changes a caller makes are seen by every instance.
     */
    public Map<String, CameraCharacteristics> getCharacteristicsCached() {
        return characteristicsCached;
    }

    public CameraCharacteristics getCharacteristicsCached(String cameraId) {
        try {
            // A hit returns the stored object without touching CameraManager; a miss queries and
            // stores the result.
            if (!characteristicsCached.isEmpty() && characteristicsCached.containsKey(cameraId))
                return characteristicsCached.get(cameraId);

            final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            characteristicsCached.put(cameraId, characteristics);
            return characteristics;
        }  catch (Exception e) {
            // Any failure, including an unknown id, returns null and stores nothing.
            return null;
        }
    }


    /**
     * A cached entry is matched by equal cameraId; if none matches, the camera is queried live,
     * but that result is not written to the cache file.
     */
    public CameraSpecification getCameraSpec(String cameraId) {
        final List<CameraSpecification> specs = loadCameraSpecificationsFromCached();
        if (specs != null && !specs.isEmpty()) {
            DratelorCamera.logger.i(TAG, "Load camera specs from cache (" + specs.size() + " cameras)");

            final Optional<CameraSpecification> spec = specs.stream().filter(c -> c.cameraId.equals(cameraId)).findFirst();
            if (spec.isPresent())
                return spec.get();
        }

        try {
            final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            characteristicsCached.put(cameraId, characteristics);
            DratelorCamera.logger.i(TAG, "Camera id " + cameraId + " Found ...");

            final CameraSpecification spec = new CameraSpecification();
            spec.cameraId = cameraId;
            final StreamConfigurationMap configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (configs != null) {
                // Preview sizes come from the YUV_420_888 format, recorder sizes from what a
                // MediaRecorder surface accepts; with no configuration map both stay unset.
                spec.previewSizes = configs.getOutputSizes(ImageFormat.YUV_420_888);
                spec.recorderSizes = configs.getOutputSizes(MediaRecorder.class);
            }
            // getPhysicalCameraIds needs API 28, so on older systems physicalIds keeps its
            // default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                spec.physicalIds = characteristics.getPhysicalCameraIds();
            spec.minFocalLenSupported = getMinFocalLensSupported(characteristics);
            spec.monochrome = isMonochrome(characteristics) ? 1 : 0;
            spec.lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            spec.sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            Boolean aeLockAvailable = characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
            // A missing key counts as unsupported rather than causing a null unboxing.
            spec.autoExposureLockSupported = aeLockAvailable != null && aeLockAvailable;

            // Receives the reported maximum number of processed output streams the camera can run
            // at once.
            spec.supportsMultipleSurfaces = characteristics.get(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC);
            return spec;
        } catch (CameraAccessException e) {
            DratelorCamera.logger.e(TAG, "Access error: " + e.getMessage());
        }

        // Reached only after a CameraAccessException; other exceptions from the query propagate to
        // the caller.
        return null;
    }

    public List<CameraSpecification> findAvailableCameras() {
        final List<CameraSpecification> specs = loadCameraSpecificationsFromCached();
        // Any non-empty cached list is returned as is, even if the device's cameras have changed;
        // a list read back as empty counts as a miss.
        if (specs != null && !specs.isEmpty()) {
            DratelorCamera.logger.i(TAG, "Load camera specs from cache (" + specs.size() + " cameras)");
            return specs;
        }

        final List<CameraSpecification> availableCams = queryAllCameraSpecs();
        // An empty result is not saved, so the next call queries the hardware again.
        if (!availableCams.isEmpty())
            saveCameraSpecificationToCache(availableCams);
        return availableCams;
    }

    public List<CameraSpecification> findAvailableCameras(boolean forceRefresh) {
        // With forceRefresh the file is not read but is still overwritten by a non-empty result;
        // an empty result leaves the old file in place.
        if (!forceRefresh)
            return findAvailableCameras();

        final List<CameraSpecification> availableCams = queryAllCameraSpecs();
        if (!availableCams.isEmpty())
            saveCameraSpecificationToCache(availableCams);
        return availableCams;
    }

    private List<CameraSpecification> queryAllCameraSpecs() {
        final List<CameraSpecification> result = new ArrayList<>();
        try {
            // Seeded with the reported ids so only the extra candidates go through the validity
            // probe; probes that pass are added.
            final Set<String> cameraIds = new HashSet<>(Arrays.asList(cameraManager.getCameraIdList()));
            // Reported ids come first, then candidates not already reported; for reported
            // {"0","1","2"} the order is 0, 1, 2, 3, 4, wide, ultra_wide, tele, macro, with "2"
            // visited once.
            for (String cameraId : combineArrays(cameraManager.getCameraIdList(), HIDDEN_CANDIDATES)) {
                if (!cameraIds.contains(cameraId)) {
                    if (isValidCamera(cameraId))
                        cameraIds.add(cameraId);
                    else
                        continue;
                }

                // For a probed id this is a second fetch, since isValidCamera discards its own.
                final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                characteristicsCached.put(cameraId, characteristics);
                DratelorCamera.logger.i(TAG, "Camera id " + cameraId + " Found ...");

                final CameraSpecification spec = new CameraSpecification();
                spec.cameraId = cameraId;
                // Every camera gets its preview and recorder sizes, as in getCameraSpec.
                final StreamConfigurationMap configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (configs != null) {
                    spec.previewSizes = configs.getOutputSizes(ImageFormat.YUV_420_888);
                    spec.recorderSizes = configs.getOutputSizes(MediaRecorder.class);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    spec.physicalIds = characteristics.getPhysicalCameraIds();
                spec.minFocalLenSupported = getMinFocalLensSupported(characteristics);
                spec.monochrome = isMonochrome(characteristics) ? 1 : 0;
                spec.lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                spec.sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                Boolean aeLockAvailable = characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
                spec.autoExposureLockSupported = aeLockAvailable != null && aeLockAvailable;

                spec.supportsMultipleSurfaces = characteristics.get(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC);
                result.add(spec);
            }
        } catch (CameraAccessException e) {
            DratelorCamera.logger.e(TAG, "Access error: " + e.getMessage());
        }
        DratelorCamera.logger.i(TAG, String.format("All available cameras: %s", result.stream().map(spec -> spec.cameraId).collect(Collectors.toList())));
        return result;
    }

    public void clearAllCache() {
        // Only the file is removed; the in-memory characteristics map survives, and the result of
        // delete is not checked.
        final File file = new File(context.getFilesDir(), SPECIFICATION_FILE_CACHED);
        if (file.exists()) {
            file.delete();
        }
    }

    private void saveCameraSpecificationToCache(List<CameraSpecification> cameraSpecifications) {
        final File file = new File(context.getFilesDir(), SPECIFICATION_FILE_CACHED);
        // FileWriter truncates any existing file; a failure is logged and the caller still gets
        // its list.
        try(final Writer writer = new FileWriter(file)) {
            gson.toJson(cameraSpecifications, writer);
            DratelorCamera.logger.i(TAG, "Camera specs cached to: " + file.getAbsolutePath());
        } catch (Exception e) {
            DratelorCamera.logger.e(TAG, "Failed to save camera specs cache ==> " + e.getMessage());
        }
    }

    private List<CameraSpecification> loadCameraSpecificationsFromCached() {
        final File file = new File(context.getFilesDir(), SPECIFICATION_FILE_CACHED);
        // Null tells callers to fall back to a live query, the same as an empty list.
        if (!file.exists() || !file.canRead())
            return null;

        List<CameraSpecification> cameraSpecifications = null;
        try (final BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // The anonymous TypeToken subclass carries the generic List<CameraSpecification> type,
            // so elements come back as CameraSpecification objects rather than generic maps.
            cameraSpecifications = gson.fromJson(reader, new TypeToken<List<CameraSpecification>>(){}.getType());
        } catch (Exception e) {
            // A file that cannot be parsed is deleted so the next lookup rebuilds it instead of
            // failing again.
            file.delete();
            return null;
        }
        // An empty file yields null from Gson, which callers treat as a miss.
        return cameraSpecifications;
    }

    private boolean isMonochrome(CameraCharacteristics characteristics) {
        // From API 29 a MONO or NIR color filter arrangement counts as monochrome; on API 28 the
        // MONOCHROME capability is checked; below that the answer is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Integer colorFilterArrangement = characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
            return colorFilterArrangement != null && (colorFilterArrangement == CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_MONO
                    || colorFilterArrangement == CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            return Arrays.stream(capabilities).anyMatch(cap -> cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME);
        }
        return false;
    }

    // A camera id is valid when its characteristics can be queried
    private boolean isValidCamera(String cameraId) {
        try {
            cameraManager.getCameraCharacteristics(cameraId);
            return true;
        } catch (IllegalArgumentException ignore) {
        } catch (CameraAccessException e) {
        }
        // Only an unknown id (IllegalArgumentException) or an access error gives false; other
        // runtime exceptions propagate.
        return false;
    }

    private double getMinFocalLensSupported(CameraCharacteristics characteristics) {
        final float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        // A missing or empty list returns Double.MAX_VALUE, which compares larger than any real
        // focal length.
        if (focalLengths == null || focalLengths.length <= 0)
            return Double.MAX_VALUE;
        // Each float is widened to double, so for {4.38f, 2.2f} the result is 2.2f widened, about
        // 2.2000000477.
        double[] convertedFloatArray = IntStream.range(0, focalLengths.length)
                .mapToDouble(index -> focalLengths[index])
                .toArray();
        return Arrays.stream(convertedFloatArray).min().orElse(Double.MAX_VALUE);
    }

    // Function to combine two arrays of strings into one (merges and removes duplicates)
    private String[] combineArrays(String[] array1, String[] array2) {
        // Using a LinkedHashSet to maintain insertion order and avoid duplicates
        Set<String> set = new LinkedHashSet<>();

        // Add all elements from both arrays into the set
        Collections.addAll(set, array1);
        // A candidate already present from the first array keeps its earlier position and is not
        // added again.
        Collections.addAll(set, array2);

        // Convert the set back to an array
        return set.toArray(new String[0]);
    }
}
