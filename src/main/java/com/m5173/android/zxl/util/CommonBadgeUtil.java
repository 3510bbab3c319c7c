package com.m5173.android.zxl.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Launcher icon badge (unread count) through the launchers' public badge broadcasts. Launchers
 * that do not listen simply show no badge; nothing here throws.
 */
public class CommonBadgeUtil {

    public static void setBadgeNum(Context context, int count) {
        if (SystemUtil.isXiaoMi()) {
            sendXIAOMIBadge(context, count);
            return;
        }
        ComponentName launcher = getLauncherComponent(context);
        if (launcher == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", Math.max(count, 0));
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        send(context, intent);
    }

    /**
     * The Xiaomi launcher's badge broadcast; a count of 0 clears the badge.
     */
    public static void sendXIAOMIBadge(Context context, int count) {
        ComponentName launcher = getLauncherComponent(context);
        if (launcher == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
        intent.putExtra("android.intent.extra.update_application_component_name",
                launcher.getPackageName() + "/" + launcher.getClassName());
        intent.putExtra("android.intent.extra.update_application_message_text", count > 0 ? String.valueOf(count) : "");
        send(context, intent);
    }

    private static ComponentName getLauncherComponent(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch == null ? null : launch.getComponent();
    }

    private static void send(Context context, Intent intent) {
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            // No launcher support; no badge.
        }
    }
}
