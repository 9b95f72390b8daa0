/*
 * Holds one shared ImageStitcher, created at class initialization; being abstract, the class
 * itself can't be instantiated.
 */
package com.dratelor.cvml;

public abstract class StitcherHolder {

    public static final ImageStitcher stitcher = new ImageStitcher();

}
