package com.daltelio.privirix.renxin1.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.daltelio.privirix.renxin1.aligames";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jiuyou";
  public static final int VERSION_CODE = 202;
  public static final String VERSION_NAME = "5.33";
}
