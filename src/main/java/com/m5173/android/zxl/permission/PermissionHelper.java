package com.m5173.android.zxl.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Android6.0 需要申请的权限有
 * <p>
 * 日历
 * <p>
 * 使用前提，权限在manifest中有声明。
 * <p>
 * READ_CALENDAR，WRITE_CALENDAR
 * <p>
 * 相机
 * <p>
 * CAMERA
 * <p>
 * 通讯录
 * <p>
 * READ_CONTACTS，WRITE_CONTACTS，GET_ACCOUNTS
 * <p>
 * 位置
 * <p>
 * ACCESS_FINE_LOCATION，ACCESS_COARSE_LOCATION
 * <p>
 * 麦克风
 * <p>
 * RECORD_AUDIO
 * <p>
 * 传感器
 * <p>
 * BODY_SENSORS
 * <p>
 * 短信
 * <p>
 * READ_SMS，WRITE_SMS，RECEIVE_MMS，RECEIVE_WAP_PUSH，SEND_SMS，RECEIVE_SMS
 * <p>
 * 电话
 * <p>
 * CALL_PHONE，READ_CALL_LOG，WRITE_CALL_LOG，USE_SIP，RROCESS_OUTGOING_CALLS，ADD_VOICEMAIL，READ_PHONE
 * <p>
 * 储存
 * <p>
 * READ_EXTERNAL_STORAGE，WRITE_EXTERNAL_STORAGE
 */

public class PermissionHelper {

    private Activity activity;
    private IPermissionInterface mPermissionInterface;

    public PermissionHelper(Activity activity, IPermissionInterface permissionInterface) {
        this.activity = activity;
        this.mPermissionInterface = permissionInterface;
    }

    /**
     * 申请权限
     */
    public void requestPermissions() {

        String[] deniedPermissions = PermissionUtil.getDeniedPermissions(activity,
                mPermissionInterface.getPermissions());
        // getDeniedPermissions returns null both below API 23 and when nothing is denied, so both
        // cases report success at once without prompting.
        if (deniedPermissions != null && deniedPermissions.length > 0) {
            // Only the missing permissions are requested, so grantResults in the callback covers
            // just this subset.
            PermissionUtil.requestPermissions(activity, deniedPermissions, mPermissionInterface
                    .getPermissionsRequestCode());
        } else {
            mPermissionInterface.requestPermissionsSuccess();
        }
    }

    /**
     * 处理权限回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public boolean requestPermissionsResult(int requestCode,
                                            String[] permissions,
                                            int[] grantResults) {
        // The code must match the one used when requesting. A false return lets the Activity
        // handle other request codes itself.
        if (requestCode == mPermissionInterface.getPermissionsRequestCode()) {
            // An empty grantResults array means the request was interrupted: nothing was granted.
            boolean hasPermissionDismiss = grantResults.length == 0;//有权限没有通过
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                    break;
                }
            }
            //如果有权限没有被允许
            if (hasPermissionDismiss) {
                mPermissionInterface.requestPermissionsFail();
            } else {
                //全部权限通过
                mPermissionInterface.requestPermissionsSuccess();
            }

            return true;
        }

        return false;
    }
}
