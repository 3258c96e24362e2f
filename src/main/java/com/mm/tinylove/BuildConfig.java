package com.mm.tinylove;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mm.tinylove";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavor_yingyongbao";
  public static final int VERSION_CODE = 522;
  public static final String VERSION_NAME = "1.1";
}
