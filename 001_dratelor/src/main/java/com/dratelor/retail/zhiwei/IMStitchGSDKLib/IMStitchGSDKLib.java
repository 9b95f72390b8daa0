/*
 * Declares three methods whose bodies are supplied by native code through JNI.
 */
package com.dratelor.retail.zhiwei.IMStitchGSDKLib;

public class IMStitchGSDKLib {

    public native int initLib();

    public native String stringFromJNI();

    public native int nativeRunInterface(InOutPutData.InputData inputArgs, InOutPutData.OutputData output);


}
