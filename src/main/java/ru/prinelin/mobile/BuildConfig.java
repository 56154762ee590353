package ru.prinelin.mobile;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.prinelin.mobile";
  public static final String BUILD_TYPE = "release";
  public static final boolean METRICS_ENABLED = false;
  public static final boolean NATIVE_SHELL = false;
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.1.4";
  public static final int VERSION_CODE = 9;
}
