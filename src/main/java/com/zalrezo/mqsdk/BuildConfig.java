package com.zalrezo.mqsdk;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zalrezo.mqsdk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "elfinFree";
    public static final int SDK_LEVEL = 10;
    public static final String VERSION_NAME = "10.0";
    public static final long BUILD_NUMBER = 1688L;
    public static final int VERSION_CODE = 12030;
    public static final int FLAVOR_CODE = 2;
}
