/*
 * Reads device identity fields straight from android.os.Build: brand, model, the Android release
 * string, and a Xiaomi check.
 */
package com.m5173.android.zxl.util;

import android.os.Build;

public class SystemUtil {
    /**
     * 手机厂商
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 手机型号
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * Android 系统版本号
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Xiaomi devices, recognised by brand or manufacturer (case-insensitive).
     */
    public static boolean isXiaoMi() {
        // Either field may carry the vendor name, so both are checked; calling equalsIgnoreCase on
        // the literal gives false rather than an exception when a field is null.
        return "xiaomi".equalsIgnoreCase(Build.BRAND) || "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
