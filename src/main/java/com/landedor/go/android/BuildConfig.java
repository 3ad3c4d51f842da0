package com.landedor.go.android;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.minetro.go.android";
  /** 程序构建类型 release or debug * */
  public static final String BUILD_TYPE = "release";
  /** Debug模式 * */
  public static final boolean DEBUG = false;
  /** 程序版本号 * */
  public static final int VERSION_CODE = 1;
  /** 程序版本名 * */
  public static final String VERSION_NAME = "1.0.22";
  /** 程序风格 * */
  public static final String FLAVOR = "oppo";
  /** 程序风格类型 * */
  public static final int TYPE = 2;
  
}
