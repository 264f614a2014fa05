package com.jaldetra.zsm.reactnative;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.jaldetra.zsm.reactnative";
  public static final String BUILD_TYPE = "debug";
}
