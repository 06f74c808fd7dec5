package com.welmeno;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welmeno";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "x86";
  public static final int VERSION_CODE = 260204;
  public static final String VERSION_NAME = "2.602";
}
