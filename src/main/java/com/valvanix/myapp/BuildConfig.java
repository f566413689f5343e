package com.valvanix.myapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.valvanix.myapp";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "Channal_Default";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.2.0";
  public static final String ZHIDUBAO_CHANNAL_VALUE = "0";
}
