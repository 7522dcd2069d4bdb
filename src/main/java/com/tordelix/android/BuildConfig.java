package com.tordelix.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.tordelix.android.alipay.sandbox.verification";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.1.40-alipay-sandbox";
  public static final int VERSION_CODE = 41;
  public static final String UPDATE_MANIFEST_URL = "";
  public static final boolean FIREBASE_CONFIGURED = false;
  public static final String GATEWAY_BASE_URL = "https://gateway.example";
  public static final boolean ALIPAY_SANDBOX_ONLY = true;
  public static final String PAN123_CLIENT_ID = "";
  public static final String PAN123_CLIENT_SECRET = "";
  public static final String PAN123_REDIRECT_URI = "";
  public static final String BAIDU_CLIENT_ID = "";
  public static final String BAIDU_CLIENT_SECRET = "";
  public static final String BAIDU_REDIRECT_URI = "";
  public static final boolean DEBUG_PREMIUM_ENABLED = false;
}
