/*
 * Reads and writes strings in one private preferences file; putString uses apply, so getString
 * sees the value at once while the disk write finishes in the background.
 */
package com.mellevia.yaodian.kaixindayaofang.utils;

import android.content.Context;

public class PrefUtils {

    private static final String NAME = "config";

    public static String getString(Context ctx, String key, String defValue) {
        return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putString(Context ctx, String key, String value) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
