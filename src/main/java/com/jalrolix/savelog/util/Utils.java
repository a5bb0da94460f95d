/*
 * Small static helpers for building a log row: random numbers, dates as text, exception text,
 * device and OS facts, and null-to-blank conversion.
 */
package com.jalrolix.savelog.util;

import android.content.Context;
import android.os.Build;

import java.util.Date;
import java.util.Random;

public class Utils {

    /**
     * One generator shared by all callers.
     */
    private static final Random random = new Random();

    // a number from 0 to max - 1
    public static int getRand(int max) {
        // Random.nextInt throws IllegalArgumentException when max is 0 or less.
        return random.nextInt(max);
    }

    // epoch ms as text, which LogHelper.deleteExpired compares with its cutoff
    public static String convertDate(Date date) {
        // A Date of 1000 ms gives "1000".
        return date.getTime() + "";
    }

    public static String getException(Context context, Exception ex) {
        return ex.toString();
    }

    public static String getAppVersion(Context context) {
        return new Info(context).getVersion();
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceId(Context context) {
        return new Info(context).getDeviceId();
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String toBlank(String s) {
        // Keeps null out of stored columns: null becomes "", and anything else passes through
        // unchanged.
        return s == null ? "" : s;
    }
}
