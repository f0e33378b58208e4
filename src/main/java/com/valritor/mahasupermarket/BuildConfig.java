package com.valritor.mahasupermarket;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valritor.mahasupermarket";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "401";
  public static final int VERSION_CODE = 401;
}
