package com.taltenex.xr.unity_adaptor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.taltenex.xr.unity_adaptor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "client";
}
