/*
 * Holds process-wide state for the app: the instance and lazily opened preferences sit in static
 * fields, so the static helpers work anywhere once onCreate has run. The saved login is a JSON
 * User under "info" in the "user" preferences, and the permissions are a comma-separated string
 * under "permission". saveUserInfo, saveToken and clearUserInfo write these, while getCurrentUser,
 * isLogin and validatePermission read them. onCreate sets up the toast helper, activity tracking,
 * the logger, Umeng, GrowingIO and the remote log switch.
 */
package com.m5173.android.zxl.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.growingio.android.sdk.collection.Configuration;
import com.growingio.android.sdk.collection.GrowingIO;
import com.m5173.android.zxl.activity.MainActivity;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.PermissionEnum;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.service.TaskService;
import com.m5173.android.zxl.util.AlarmUtil;
import com.m5173.android.zxl.util.CommonBadgeUtil;
import com.m5173.android.zxl.util.CommonConstants;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.SystemUtil;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.collections4.CollectionUtils;

public class MyApplication extends Application {
    /**
     * Set on every resume and never cleared, so it holds the last resumed activity even after that
     * one has paused or been destroyed.
     */
    public static Activity currentActivity;
    /**
     * Every static helper goes through this instance, so none of them may run before onCreate.
     */
    public static MyApplication application;
    public static SharedPreferences SharedPreUserInfo;
    public static SharedPreferences SharedPreCommon;
    public static String pictureExtra;
    /**
     * Counts created minus destroyed activities; zero means no activity is alive.
     */
    public int activityCount = 0;

    /**
     * Stays false until the remote config answer arrives in initAppLog.
     */
    public static boolean isAppLog=false;
    @Override
    public void onCreate() {
        // Set before super.onCreate and the init calls, so anything they trigger can already use
        // the static helpers.
        application = this;
        super.onCreate();

        ToastUtil.init();

        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        initLogger();
        initUmeng();
        initGrowingIO();
        closeAndroidPDialog();
        initAppLog();
        // Taken after all setup calls, so it marks the end of startup work rather than the start
        // of the process.
        appStartTime = System.currentTimeMillis();
    }

    private void initAppLog(){
        // The answer arrives through the callback, so isAppLog keeps its old value until onSuccess
        // runs.
        Utils.getSystemConfig(application, "app_log_open", new MyCallbackAdapter() {
            @Override
            public void onSuccess(String data) {
                if (TextUtils.isEmpty(data)){
                    isAppLog = false;
                }else {
                    // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" gives
                    // true while "1" or "yes" give false.
                    isAppLog=Boolean.valueOf(data);
                }
            }
        });
    }

    /**
     * 初始化GrowingIO
     */
    private void initGrowingIO(){
        GrowingIO.startWithConfiguration(this, new Configuration()
                .trackAllFragments() // 全埋点采集
        );
    }

    /**
     * 初始化Logger，关闭日志输出
     */
    private void initLogger(){
        Logger.addLogAdapter(new AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });
    }

    public static SharedPreferences getSharedPreUserInfo() {
        if (SharedPreUserInfo == null) {
            SharedPreUserInfo = application.getSharedPreferences("user", Context.MODE_PRIVATE);
        }
        return SharedPreUserInfo;
    }

    public static SharedPreferences getSharedPreCommon() {
        if (SharedPreCommon == null) {
            SharedPreCommon = application.getSharedPreferences("common", Context.MODE_PRIVATE);
        }
        return SharedPreCommon;
    }

    /**
     * Only checks that a user JSON is saved; the token inside is not looked at.
     */
    public static boolean isLogin() {
        return !TextUtils.isEmpty(getSharedPreUserInfo().getString("info", ""));
    }

    public static long appStartTime;

    /**
     * Parses the stored JSON on each call, so changes to the returned User stay unsaved unless
     * passed to saveUserInfo. Returns null when nothing is saved.
     */
    public static User getCurrentUser() {
        String userJson = getSharedPreUserInfo().getString("info", "");
        if (TextUtils.isEmpty(userJson)) {
            return null;
        }
        return GsonUtils.fromJson(userJson, User.class);
    }

    public static Long getCurrentUserId() {
        Long userId = null;
        User user = MyApplication.getCurrentUser();
        if (user != null) {
            userId = user.getId();
        }
        return userId;
    }


    /**
     * 清除用户信息
     */
    public static void clearUserInfo() {
        // 发送账户退出广播
        application.sendBroadcast(new Intent().setAction(CommonConstants.BD_LOGOUT));

        // Clears the whole "user" file, so the saved permissions go along with the login.
        getSharedPreUserInfo().edit().clear().apply();
        // 停止消息查询任务
        AlarmUtil.cancelAllAlarm(application);
        // 停止后台消息查询通知服务
        application.stopService(new Intent(application, TaskService.class));

        GrowingIO.getInstance().clearUserId();

    }

    /**
     * user must not be null, since its name is read for the GrowingIO user id.
     */
    public static void saveUserInfo(User user) {
        getSharedPreUserInfo().edit().putString("info",
                GsonUtils.toJson(user)).apply();
        //绑定GrowingIO用户ID
        GrowingIO.getInstance().setUserId(user.getUserName());
    }

    public static void saveToken(String token) {
        User user = getCurrentUser();
        if (user == null) {
            return;
        }
        // Does nothing when no user is saved. Only "info" is replaced; "permission" and the other
        // keys in "user" stay.
        getSharedPreUserInfo().edit().remove("info").apply();
        user.setToken(token);

        getSharedPreUserInfo().edit().putString("info",
                GsonUtils.toJson(user)).apply();
    }

    /**
     * Splits the stored string on commas, so "a,b" gives [a, b]. The list from Arrays.asList is
     * fixed-size, so add or remove on it throws UnsupportedOperationException.
     */
    public static List<String> getPermission() {
        String permission = getSharedPreUserInfo().getString("permission", "");
        return Arrays.asList(permission.split(","));
    }

    public static void savePermission(String permission) {
        getSharedPreUserInfo().edit().putString("permission", permission).apply();
    }

    public static boolean validatePermission(PermissionEnum pe) {
        List<String> permissionList = getPermission();
        if (CollectionUtils.isEmpty(permissionList)) {
            return false;
        }
        // Needs an exact match with an entry: a stored "a, b" holds " b" with its leading space,
        // which a code of "b" does not match.
        return permissionList.contains(pe.getCode());
    }

    ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            activityCount++;
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activityCount--;
            // Runs when the last activity is destroyed, not when activities are only stopped. Only
            // then, and only on Xiaomi devices, does it send MainActivity.allCount as the badge.
            if (activityCount == 0) {
                if (SystemUtil.isXiaoMi()) {
                    Log.e("lvshuyan", "小米手机退到后台发送角标");
                    CommonBadgeUtil.sendXIAOMIBadge(application, MainActivity.allCount);
                }
            }
        }
    };


    /**
     * 关闭android p 弹窗提示
     */
    private void closeAndroidPDialog() {
        // From Android P on, reflection sets mHiddenApiWarningShown on the current ActivityThread,
        // so the platform treats its hidden-API warning as already shown. Any failure, such as a
        // missing field, is printed and ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Class aClass = Class.forName("android.app.ActivityThread");
                Method declaredMethod = aClass.getDeclaredMethod("currentActivityThread");
                declaredMethod.setAccessible(true);
                Object activityThread = declaredMethod.invoke(null);
                Field mHiddenApiWarningShown = aClass.getDeclaredField("mHiddenApiWarningShown");
                mHiddenApiWarningShown.setAccessible(true);
                mHiddenApiWarningShown.setBoolean(activityThread, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void trustAllCerts() {
        try {

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());


        } catch (Exception ignored) {
        }
    }

    private void initUmeng(){
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "");
        // Page views are collected automatically rather than through manual page calls.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

}
