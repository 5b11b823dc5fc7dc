package com.example.iptvplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.iptvplayer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "3.0";

  public static final String BUILD_TIME = "10 Dec 2026, 12:47";

}
