/*
 * Callback receiving a flow-stitch output together with its image and path string lists.
 */
package com.dratelor.retail.stitch.common;

import com.dratelor.cvml.FlowStitch;

import java.util.List;

public interface OnFlowStitchCompleteCallback {

    void onResult(FlowStitch.StitchOutput output, List<String> images, List<String> paths);

}
