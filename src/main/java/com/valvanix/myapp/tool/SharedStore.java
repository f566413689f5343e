/*
 * Typed reads and writes on one private SharedPreferences file. Every write uses commit, which
 * writes to disk synchronously on the calling thread before it returns.
 */
package com.valvanix.myapp.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存
 */
public class SharedStore {
    /**
     * Every accessor opens this same file, so all types share one key space. Reading a key with a
     * getter of a different type from the one it was saved with throws ClassCastException.
     */
    private static final String NAME = "zhidubao";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // A missing key reads back as the default, so an absent key and a stored default look the
        // same.
        return getPreferences(context).getString(key, "");
    }

    public static void saveString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void saveInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key) {
        return getPreferences(context).getLong(key, 0);
    }

    public static void saveLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }
}
