/*
 * Stores two boolean flags, first launch and unread-notice display, in the private "state"
 * preferences file. Both read as true when never set, and a read that throws returns false.
 */
package com.m5173.android.zxl.util;

import android.content.Context;

public class SharedPreUtils {

    /**
     * 获取是否为第一次打开应用 true 为第一次，false 不为第一次
     */
    public static boolean getIsFirstOpenApp(Context context) {
        try {
            return context.getSharedPreferences("state", Context.MODE_PRIVATE).getBoolean("isFirstOpenApp", true);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 设置是否为第一次打开应用 true 为第一次，false 不为第一次
     */
    public static void setIsFirstOpenApp(Context context, boolean isFirstOpenApp) {
        // commit() writes synchronously on the calling thread, and its success result is ignored;
        // the notice setter below does the same.
        context.getSharedPreferences("state", Context.MODE_PRIVATE).edit().putBoolean("isFirstOpenApp", isFirstOpenApp).commit();
    }


    /**
     * 判断未读通知的显示状态 true 为开启，false 为关闭
     */
    public static boolean getNoticePermissionState(Context context) {
        try {
            return context.getSharedPreferences("state", Context.MODE_PRIVATE).getBoolean("noticePermission", true);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 设置 未读通知的显示状态 true 为开启，false 为关闭
     */
    public static void setNoticePermissionState(Context context, boolean noticePermissionState) {
        context.getSharedPreferences("state", Context.MODE_PRIVATE).edit().putBoolean("noticePermission", noticePermissionState).commit();
    }
}
