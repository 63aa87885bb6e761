package com.dorrodex.bluecarkey;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorrodex.bluecarkey";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_SUFFIX = "_release";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "1.5.9";
}
