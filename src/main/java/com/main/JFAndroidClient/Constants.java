/*
 * Central endpoints and keys: every URL is built from __SERVER, while APP_ID and MD5_KEY feed
 * WeChat registration and request signing.
 */
package com.main.JFAndroidClient;

/**
 * 所有常量
 */
public class Constants {
    public static final String APP_ID = "WX_APP_ID_PLACEHOLDER";
    public static final String __SERVER = "http://m.shop.example";
    public static final String API_VERSION = __SERVER + "/h5/version/get";
    public static final String API_LOGIN = __SERVER + "/h5/user/login/";
    public static final String API_AUTO_LOGIN = __SERVER + "/h5/user/app/login";
    public static final String MD5_KEY = "MD5_KEY_PLACEHOLDER";
}
