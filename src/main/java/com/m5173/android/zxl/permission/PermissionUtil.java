/*
 * Wraps the Android 6.0 (API 23) runtime-permission calls so callers can use them on any version:
 * below API 23 every permission counts as granted, no request is sent and nothing is reported as
 * denied. getDeniedPermissions picks out the permissions still missing, and requestPermissions
 * asks for them; the answer comes back through the activity's permission-result callback under the
 * given request code.
 */
package com.m5173.android.zxl.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    /**
     * 是否有该权限
     */
    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {   //sdk小于23都为true
            return true;
        } else {//大于23，判断是否有该权限
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }


    /**
     * 申请权限
     *
     * @param activity
     * @param requestCode
     * @param permissions
     */
    public static void requestPermissions(Activity activity, String[] permissions,
                                          int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * 获取被拒绝的权限
     *
     * @param context
     * @param permissions
     * @return
     */
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> deniedPermissionList = new ArrayList<>();
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissionList.add(permission);
                }
            }
            // Returns null, not an empty array, both when every permission is granted and when the
            // SDK is below 23, so callers must check for null before reading the length.
            if (deniedPermissionList.size() > 0) {
                return deniedPermissionList.toArray(new String[deniedPermissionList.size()]);
            }
        }
        return null;
    }
}
