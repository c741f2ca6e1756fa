package com.talnolin.app;

/**
 * 应用构建配置。
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.luvow.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.7";
    public static final int VERSION_CODE = 9;
    public static final boolean DEBUG = false;
// A setting, so runs and tests can point the app at a backend on this machine.
public static final String API_BASE_URL = System.getProperty("talnolin.api.base", "https://api.talnolin.example/talnolin-api");
public static final String FUSION_SCHEME_CODE = "";
public static final String FUSION_TEMPLATE_ID = "";
public static final String FUSION_TOKEN_PATH = "/auth/fusion/token";
public static final String FUSION_VERIFY_PATH = "/auth/fusion/verify";
public static final boolean FUSION_AUTH_ENABLED = false;
}
