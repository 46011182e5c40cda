package com.ralmeria.securevault;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.ralmeria.securevault";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.7.0";
    public static final int VERSION_CODE = 11;
}
