package com.galtedex.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.galtedex.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1006;
  public static final String VERSION_NAME = "0.3.2-ci.6";
  public static final String API_BASE_URL = "https://api.example/app-api";
  public static final boolean AD_DIAGNOSTICS = false;
  public static final boolean AD_OFFICIAL_TEST = false;
  public static final String SIGMOB_APP_ID = "YOUR_SIGMOB_APP_ID";
  public static final String SIGMOB_APP_KEY = "YOUR_SIGMOB_APP_KEY";
  public static final String SIGMOB_SPLASH_ID = "YOUR_SIGMOB_SPLASH_ID";
}
