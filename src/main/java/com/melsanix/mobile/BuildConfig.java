package com.melsanix.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.melsanix.mobile";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 326;
    public static final String VERSION_NAME = "1.22.3";
}
