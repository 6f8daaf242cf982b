/*
 * Fixed build constants for this library: a release build with debug off, version code 1, named
 * "1.0".
 */
package com.gardazo.print;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class PrintBuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE = "com.gardazo.print";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
