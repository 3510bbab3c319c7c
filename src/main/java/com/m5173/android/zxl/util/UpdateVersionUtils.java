/*
 * Fetches version info from the server and compares its latest version with the installed one
 * through Utils.isUpgrade. When an update exists it offers a two-button dialog whose right button
 * starts UpdateService with the APK URL and the description. Otherwise it can show a "latest
 * version" notice.
 */
package com.m5173.android.zxl.util;

import android.content.Context;
import android.content.Intent;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.model.AppVersionResponse;
import com.m5173.android.zxl.service.UpdateService;
import com.m5173.android.zxl.view.dialog.TipDialog;
import com.m5173.android.zxl.view.dialog.TipTwoDialog;

public class UpdateVersionUtils {

    /**
     * 获取应用版本以及新安装地址等
     */
    public static void getAppVersionInfo(Context context, MyCallbackAdapter callback) {
        // A plain GET; the raw reply goes to the caller's callback, and nothing here parses it.
        HttpUtils.commonGet(context, "https://app.example/api/system/config/get-version?source=android", callback);
    }

    /**
     * 处理app版本升级信息
     */
    public static void handleAppVersion(final Context context, AppVersionResponse responseData, boolean needTip) {
        // A null response or null data returns at once, without any dialog.
        if (responseData == null || responseData.getData() == null) {
            return;
        }
        AppVersionResponse.AppVersion appVersion = responseData.getData();
        String upMessage = appVersion.getDescription();
        boolean needUpdate = Utils.isUpgrade(context, appVersion.getLatestVersion());
        final String updateURL = appVersion.getApkUrl();
        // The description arrives with literal backslash-n sequences; these become real line
        // breaks. A missing description shows as none.
        upMessage = upMessage == null ? "" : upMessage.replace("\\n", "\n");
        // A final copy, so the anonymous click handler can capture the cleaned description.
        final String message = upMessage;
        if (needUpdate) {
            TipTwoDialog updateDialog = new TipTwoDialog(context, "更新提示",
                    "执行力有新版本啦，快去下载更新吧！\n" + upMessage,
                    "下次再说", "立即升级",
                    new TipTwoDialog.DialogOnclick() {
                        @Override
                        public void onRightClick() {
                            // Only the right button ("立即升级") starts the download; onLeftClick does
                            // nothing here.
                            downloadApp(context, updateURL, message);
                        }

                        @Override
                        public void onLeftClick() {
                        }
                    });
            updateDialog.show();
            VdsAgent.showDialog(updateDialog);
        } else if (needTip) {
            // 不需要升级
            TipDialog dialog = new TipDialog(context, "友情提示",
                    "您当前的版本为最新版！", null, null);
            dialog.show();
            VdsAgent.showDialog(dialog);
        }
    }

    /**
     * 启动服务（Service）下载
     */
    private static void downloadApp(Context context, String updateURL, String message) {
        // The URL and description travel as the "downloadURL" and "updateMessage" extras, and the
        // service must read them under these keys.
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra("downloadURL", updateURL);
        intent.putExtra("updateMessage", message);
        context.startService(intent);
    }
}
