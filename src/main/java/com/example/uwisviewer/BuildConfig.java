package com.example.uwisviewer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.uwisviewer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 109;
  public static final String VERSION_NAME = "1.0.9";
  public static final String LICENSE_PREF = "lic_store";
  public static final String LICENSE_KEY = "license_json";
  public static final boolean TEST_LICENSES_ENABLED = true;
  public static final boolean LICENSE_BYPASS = false;
  public static final String UPDATES_URL = "https://github.com/example-owner/example-viewer/releases/latest/download/latest.json";
}
