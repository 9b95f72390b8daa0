/*
 * Plain holder for one camera's properties. The Gson names match the field names, so serialized
 * JSON uses the same keys.
 */
package com.dratelor.retail.stitch.common;

import android.util.Size;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Set;

public class CameraSpecification {
    @SerializedName("cameraId")
    public String cameraId;

    @SerializedName("lensFacing")
    public int lensFacing;

    @SerializedName("previewSizes")
    public Size[] previewSizes;

    @SerializedName("recorderSizes")
    public Size[] recorderSizes;

    /**
     * Starts as an empty set. A Gson read that omits this key leaves it non-null through the
     * implicit no-argument constructor.
     */
    @SerializedName("physicalIds")
    public Set<String> physicalIds = Collections.emptySet();

    @SerializedName("sensorOrientation")
    public int sensorOrientation;

    @SerializedName("minFocalLenSupported")
    public double minFocalLenSupported;

    @SerializedName("autoExposureLockSupported")
    public boolean autoExposureLockSupported;

    @SerializedName("monochrome")
    public int monochrome;

    @SerializedName("supportsMultipleSurfaces")
    public int supportsMultipleSurfaces;
}
