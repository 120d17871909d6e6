package com.obtetra.acc_mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obtetra.acc_mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.26.4";
  public static final int VERSION_CODE = 349;
  // Fields from build type: release
  public static final String advancedFeatureToken = "YOUR_ADVANCED_FEATURE_TOKEN";

  public static final int LOGGER_LEVEL = -1;

}
