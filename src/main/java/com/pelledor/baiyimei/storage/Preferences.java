/*
 * Reads and writes app settings as booleans, strings and ints in one private SharedPreferences
 * file named "settings". The file is fetched afresh from AppState.applicationContext on every
 * call, so that context must be set first. Writes use apply, which updates the in-memory values at
 * once and saves to disk in the background.
 */
package com.pelledor.baiyimei.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelledor.baiyimei.AppState;

/**
 * 应用设置，保存在 SharedPreferences 中
 */
public class Preferences {
    private static SharedPreferences prefs() {
        return AppState.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void put(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }
}
