/*
 * Map sends hint text here, with type 1 when its data's first value isn't 1 and 0 otherwise.
 */
package com.dratelor.cvml;

public interface SdkActionCallback {

    boolean finishTakePicture();

    void hintCallback(String msg, int type);

}
