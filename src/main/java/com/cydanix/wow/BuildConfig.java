package com.cydanix.wow;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cydanix.wow";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.3.0";
  public static final int VERSION_CODE = 55661437;
}
