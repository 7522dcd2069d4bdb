package com.tordelix.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.tordelix.android.alipay.sandbox.verification";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.1.40-alipay-sandbox";
  public static final int VERSION_CODE = 41;
  public static final String UPDATE_MANIFEST_URL = "${tordelix.update.url}";
  public static final boolean FIREBASE_CONFIGURED = false;
  public static final String GATEWAY_BASE_URL = "${tordelix.gateway.url}";
  public static final boolean ALIPAY_SANDBOX_ONLY = true;
  public static final String PAN123_CLIENT_ID = "${tordelix.pan123.clientId}";
  public static final String PAN123_CLIENT_SECRET = "${tordelix.pan123.clientSecret}";
  public static final String PAN123_REDIRECT_URI = "${tordelix.pan123.redirect}";
  public static final String BAIDU_CLIENT_ID = "${tordelix.baidu.clientId}";
  public static final String BAIDU_CLIENT_SECRET = "${tordelix.baidu.clientSecret}";
  public static final String BAIDU_REDIRECT_URI = "${tordelix.baidu.redirect}";
  public static final boolean DEBUG_PREMIUM_ENABLED = false;
}
