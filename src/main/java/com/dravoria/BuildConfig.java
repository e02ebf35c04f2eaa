package com.dravoria;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dravoria";
  public static final String BUILD_TYPE = "debug";
  public static final long VERSION_CODE = 2L;
  public static final String VERSION_NAME = "1.1";
}
