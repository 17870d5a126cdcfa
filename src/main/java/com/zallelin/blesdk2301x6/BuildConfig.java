package com.zallelin.blesdk2301x6;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.zallelin.blesdk2301x6";
    public static final String BUILD_TYPE = "debug";
}
