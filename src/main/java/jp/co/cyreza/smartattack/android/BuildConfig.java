package jp.co.cyreza.smartattack.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.cyreza.smartattack.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.20.9";
  public static final int VERSION_CODE = 103;
}
