/*
 * Runs the "me" screen as an activity: user name and avatar, version info and links to password,
 * avatar, music, alarm, help and logout pages. Clicks go through one onClick switch after a
 * repeat-click guard. The version row first checks notification permission, stores the result, and
 * only then fetches version info, which is passed to UpdateVersionUtils through the handler. The
 * help address is loaded once when the view is built and read on tap. onResume reloads the user
 * each time the screen shows, or opens login when no user is stored.
 */
package com.m5173.android.zxl.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.AlarmActivity;
import com.m5173.android.zxl.activity.BaseActivity;
import com.m5173.android.zxl.activity.HeadActivity;
import com.m5173.android.zxl.activity.LoginActivity;
import com.m5173.android.zxl.activity.MusicActivity;
import com.m5173.android.zxl.activity.SetPwdStepActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.model.AppVersionResponse;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.ImageUtils;
import com.m5173.android.zxl.util.SharedPreUtils;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.UpdateVersionUtils;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.dialog.TipTwoDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MeFragment extends BaseActivity implements View.OnClickListener {
    /**
     * Message code carrying the parsed AppVersionResponse as msg.obj.
     */
    private static final int GET_APP_VERSION_SUCCESS = 1001;
    public TextView titleText, userName, versionNumTv;
    private ImageView headImg;
    /**
     * Filled asynchronously from the system config; stays null until that reply arrives.
     */
    private String helpUrl;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == GET_APP_VERSION_SUCCESS) {
                AppVersionResponse appVersionResponse = (AppVersionResponse) msg.obj;
                UpdateVersionUtils.handleAppVersion(mActivity, appVersionResponse, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_me);
        initView();
    }

    private void initView() {
        titleText = findViewById(R.id.tv_user_name);
        // The "alarm_loop" flag defaults to false; the title text is grey while it is on and black
        // while it is off.
        boolean alarm_loop = MyApplication.getSharedPreCommon().getBoolean("alarm_loop", false);
        titleText.setTextColor(ContextCompat.getColor(mActivity, alarm_loop?R.color.bg_999999:R.color.Black));
        titleText.setOnClickListener(this);
        userName = findViewById(R.id.userNameText);
        versionNumTv = findViewById(R.id.tv_version_num);
        ImageView backImg = findViewById(R.id.backImg);
        headImg = findViewById(R.id.headImg);
        LinearLayout pwdLLay = findViewById(R.id.pwdLLay);
        LinearLayout versionLLay = findViewById(R.id.versionLLay);
        LinearLayout logoutLLay = findViewById(R.id.logoutLLay);
        LinearLayout headLLay = findViewById(R.id.headLLay);
        LinearLayout alarmLLay = findViewById(R.id.alarmLLay);
        LinearLayout musicLLay = findViewById(R.id.musicLLay);
        LinearLayout helpLLay = findViewById(R.id.helpLLay);
        pwdLLay.setOnClickListener(this);
        versionLLay.setOnClickListener(this);
        logoutLLay.setOnClickListener(this);
        backImg.setOnClickListener(this);
        headLLay.setOnClickListener(this);
        musicLLay.setOnClickListener(this);
        alarmLLay.setOnClickListener(this);
        helpLLay.setOnClickListener(this);

        // Reads as "当前版本号 <name> <date> 发布", built from the installed package's version name and
        // date.
        String versionStr = "当前版本号 " + Utils.getCurrentVersionName(mActivity) + " " + Utils.getCurrentVersionDate(mActivity) + " 发布";
        versionNumTv.setText(versionStr);

        // The reply text is stored as-is as the help address; a tap before it arrives finds
        // helpUrl empty.
        Utils.getSystemConfig(mActivity, "help_url_android", new MyCallbackAdapter() {
            @Override
            public void onSuccess(String responseString) {
                helpUrl = responseString;
            }
        });

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // A click that Utils.isRepeatClick flags is dropped before any branch runs.
        if (Utils.isRepeatClick()) {
            return;
        }
        Intent intent;
        switch (v.getId()) {
            case R.id.backImg:
                finish();
                break;
            case R.id.pwdLLay:
                intent = new Intent(mActivity, SetPwdStepActivity.class);
                startActivity(intent);
                break;
            case R.id.versionLLay:
                //判断通知栏权限是否开启
                boolean currentPermissionState = isNotificationEnabled();
                Log.i("tag_app", "通知栏权限状态-currentPermissionState == " + currentPermissionState);
                // The stored permission state is rewritten only when it differs from the live
                // check, so it always ends up equal to the current value.
                boolean noticePermissionState = SharedPreUtils.getNoticePermissionState(mActivity);
                if (currentPermissionState != noticePermissionState) {//更新通知栏权限状态
                    SharedPreUtils.setNoticePermissionState(mActivity, currentPermissionState);
                }
                // With notifications off, the user is offered the settings page and the version
                // check is skipped for this tap.
                if(!currentPermissionState){
                    TipTwoDialog tipTwoDialog = new TipTwoDialog(mActivity, "通知栏权限设置",
                            "执行力部分功能需要通知栏权限\n为了不影响功能体验\n请您前往设置\n找到:设置-更多设置-应用管理-执行力-通知",
                            "下次再说", "立即前往", new TipTwoDialog.DialogOnclick() {
                        @Override
                        public void onLeftClick() {
                        }
                        @Override
                        public void onRightClick() {
                            // Opens the general system settings page, not the app's own
                            // notification page.
                            Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS); //跳转到系统设置页
                            mActivity.startActivity(settingsIntent);
                        }
                    });
                    tipTwoDialog.show();
                    VdsAgent.showDialog(tipTwoDialog);
                    break;
                }

                Log.i("tag_app","版本更新开始");
                // Started only when notifications are allowed; the parsed reply is posted to the
                // handler instead of being handled in the callback.
                UpdateVersionUtils.getAppVersionInfo(mActivity, new MyCallbackAdapter() {
                    @Override
                    public void onSuccess(String responseString) {
                        AppVersionResponse appVersionResponse = GsonUtils.fromJson(responseString, AppVersionResponse.class);
                        handler.sendMessage(handler.obtainMessage(GET_APP_VERSION_SUCCESS, appVersionResponse));
                    }
                });

                break;
            case R.id.logoutLLay:
                TipTwoDialog tipTwoDialog = new TipTwoDialog(mActivity, "是否确定退出登录？", "", "点错了", "确定", new TipTwoDialog.DialogOnclick() {
                    @Override
                    public void onLeftClick() {

                    }

                    @Override
                    public void onRightClick() {
                        //退出登录,clear user 自动登录状态
                        MyApplication.clearUserInfo();
                        //退出到登录界面
                        startActivity(new Intent(mActivity, LoginActivity.class));
                        // Finishing mActivity closes this screen so going back from login does not
                        // return to it.
                        mActivity.finish();
                    }
                });
                tipTwoDialog.show();
                VdsAgent.showDialog(tipTwoDialog);
                break;
            case R.id.tv_user_name:
                // Tapping the title flips the flag and recolours the title at once: a stored false
                // becomes true and the text turns grey.
                boolean alarm_loop = MyApplication.getSharedPreCommon().getBoolean("alarm_loop", false);
                MyApplication.getSharedPreCommon().edit().putBoolean("alarm_loop",!alarm_loop).apply();
                titleText.setTextColor(ContextCompat.getColor(mActivity, !alarm_loop?R.color.bg_999999:R.color.Black));
                break;
            case R.id.headLLay:
                intent = new Intent(mActivity, HeadActivity.class);
                startActivity(intent);
                break;
            case R.id.musicLLay:
                intent = new Intent(mActivity, MusicActivity.class);
                startActivity(intent);
                break;
            case R.id.alarmLLay:
                intent = new Intent(mActivity, AlarmActivity.class);
                startActivity(intent);
                break;
            case R.id.helpLLay:
                // An empty or still-missing address shows a toast and returns without opening
                // anything.
                if (TextUtils.isEmpty(helpUrl)) {
                    ToastUtil.showDefaultToast(mActivity, "未配置使用帮助地址");
                    return;
                }
                // The stored address is opened with whichever app handles ACTION_VIEW for that
                // URI.
                Uri uri = Uri.parse(helpUrl);
                Intent helpIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(helpIntent);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //刷新用户数据
        User user = MyApplication.getCurrentUser();
        // With no stored user, login is opened but this screen is not finished, so it stays under
        // the login page.
        if (user != null) {
            userName.setText(user.getUserName());
            String headImgStr = ImageUtils.getHeadImgStr(mActivity, user.getId(), true);
            ImageUtils.loadImage(mActivity, headImgStr, R.mipmap.default_head, headImg, new CenterCrop(), new RoundedCorners(Utils.dip2px(mActivity, 6)));
        } else {
            startActivity(new Intent(mActivity, LoginActivity.class));
        }
    }

    /**
     * 判断通知权限是否打开
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean isNotificationEnabled() {
        // On Android 8 and later, an app-wide importance of IMPORTANCE_NONE counts as disabled
        // before any other check.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)){
            final NotificationManager manager = (NotificationManager)
                    mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getImportance() == NotificationManager.IMPORTANCE_NONE) {//android 8 判断通知Level
                return false;
            }
        }
        // From Android 4.4 up, the support library's answer is returned directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return NotificationManagerCompat.from(mActivity).areNotificationsEnabled();
        } else {
            AppOpsManager mAppOps = (AppOpsManager) mActivity.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = mActivity.getApplicationInfo();
            String pkg = mActivity.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            try {
                // Below 4.4 the result comes from AppOpsManager's checkOpNoThrow and
                // OP_POST_NOTIFICATION, both reached by reflection.
                Class appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow",
                        Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // OP_POST_NOTIFICATION is read as a static field, so the object passed to get is
                // ignored.
                int value = (Integer) opPostNotificationValue.get(Integer.class);
                // Only MODE_ALLOWED counts as enabled; any other mode returns false.
                return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg)
                        == AppOpsManager.MODE_ALLOWED);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when any reflective step throws, so a failed lookup reports notifications as
            // disabled.
            return false;
        }
    }

}
