package com.m5173.android.zxl.permission;

/**
 * @description 权限回调
 */
public interface IPermissionInterface {
    /**
     * 获取所有需要动态申请的权限
     */
    String[] getPermissions();

    /**
     * 请求权限成功（已经成功授权）
     */
    void requestPermissionsSuccess();

    /**
     * 请求权限失败
     */
    void requestPermissionsFail();

    /**
     * 请求权限。动态权限的回调的requestCode
     *
     * @return
     */
    int getPermissionsRequestCode();
}
