package com.dratelor.retail.stitch;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "dratelor-stitching-camera";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_ENV = "prod";
  public static final String BUILD_TIME = "2026/07/28 11:29:02";
  public static final String CHANNEL = "dratelor";
  public static final String DEBUG_MODE = "prod";
  public static final Integer VERSION_CODE = 8780;
  public static final String VERSION_NAME = "3.1.11";
}
