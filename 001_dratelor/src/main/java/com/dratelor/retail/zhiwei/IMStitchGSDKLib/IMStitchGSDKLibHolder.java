/*
 * Creates one shared IMStitchGSDKLib instance at class load for every caller.
 */
package com.dratelor.retail.zhiwei.IMStitchGSDKLib;

public abstract class IMStitchGSDKLibHolder {
    public static final IMStitchGSDKLib lib = new IMStitchGSDKLib();
}
