package com.main.JFAndroidClient.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地缓存 SharedPreferences
 */
public class PrefUtils {
    private static final String PREF_NAME = "config";

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue, Context ctx) {
        return getPrefs(ctx).getString(key, defValue);
    }

    public static void putString(String key, String value, Context ctx) {
        getPrefs(ctx).edit().putString(key, value).apply();
    }

    public static void remove(String key, Context ctx) {
        getPrefs(ctx).edit().remove(key).apply();
    }
}
