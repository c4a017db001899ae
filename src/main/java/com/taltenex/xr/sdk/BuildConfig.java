package com.taltenex.xr.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  // Field from default config.
  public static final String LIBRARY_PACKAGE_NAME = "com.taltenex.xr.sdk";
  // Field from build type: release
  public static final String BUILD_TYPE = "release";
  // Field from product flavor: client
  public static final String FLAVOR = "client";
}
