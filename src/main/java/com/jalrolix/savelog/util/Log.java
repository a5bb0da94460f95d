/*
 * A thin wrapper over android.util.Log that puts every message under the single tag "LogKpi", so
 * one logcat filter shows all output of these classes at any level.
 */
package com.jalrolix.savelog.util;

public class Log {
    public static final String TAG = "LogKpi";

    public static void i(String string) {
        android.util.Log.i(TAG, string);
    }

    public static void e(String string) {
        android.util.Log.e(TAG, string);
    }

    public static void d(String string) {
        android.util.Log.d(TAG, string);
    }

    public static void v(String string) {
        android.util.Log.v(TAG, string);
    }

    public static void w(String string) {
        android.util.Log.w(TAG, string);
    }
}
