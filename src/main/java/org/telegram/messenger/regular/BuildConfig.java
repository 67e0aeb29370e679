package org.telegram.messenger.regular;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.wangpai.messenger.beta";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String FLAVOR = "afat";
    public static final boolean BUNDLE = false;
    public static final int VERSION_CODE = 65909;
    public static final String VERSION_NAME = "12.5.1";

}
