/*
 * Runs the main screen: a bottom bar that switches among four tab fragments in one container, plus
 * a create button that opens task creation for the day the home tab shows. Network results are
 * posted to mHandler, which makes the view and badge changes. The static allCount carries the
 * report total from the report-list callback to that handler. onCreate builds the tabs, selects
 * the home tab, registers the broadcast receiver and fetches the report count before runtime
 * permissions are asked for; the background task service starts only after those permissions are
 * granted.
 */
package com.m5173.android.zxl.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.TaskType;
import com.m5173.android.zxl.fragment.HomeFragment;
import com.m5173.android.zxl.fragment.MeFragment1;
import com.m5173.android.zxl.fragment.ReportFragment;
import com.m5173.android.zxl.fragment.TeamStatisticsFragment;
import com.m5173.android.zxl.model.AppVersionResponse;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.ReportData;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.permission.IPermissionInterface;
import com.m5173.android.zxl.permission.PermissionHelper;
import com.m5173.android.zxl.service.TaskService;
import com.m5173.android.zxl.util.AlarmUtil;
import com.m5173.android.zxl.util.CommonBadgeUtil;
import com.m5173.android.zxl.util.CommonConstants;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.TaskUtil;
import com.m5173.android.zxl.util.UpdateVersionUtils;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.dialog.TipDialog;

import java.lang.reflect.Type;
import java.util.List;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener, IPermissionInterface {


    /**
     * Total task count over all entries of the last successful report-list response; written in
     * the getReportMsg callback and read by the handler. Being static, it outlives the activity
     * and is shared by every instance.
     */
    public static int allCount = 0;
    private LinearLayout executeLLay;
    private ImageView executeImg;
    private TextView executeText;
    private LinearLayout reportLLay;
    private View reportRedView;
    private ImageView reportImg;
    private TextView reportText;
    private LinearLayout createLLay;
    private LinearLayout teamLLay;
    private ImageView teamImg;
    private TextView teamText;
    private LinearLayout meLLay;
    private ImageView meImg;
    private TextView meText;
    private FragmentManager fragmentManager;
    private HomeFragment mHomeFrag;
    private ReportFragment mReportFrag;
    private TeamStatisticsFragment teamStatisticsFragment;
    private MeFragment1 mMeFrag;
    /**
     * Time of the back press that last showed the exit toast; starting at 0 makes the first press
     * always show the toast.
     */
    private long mExitTime;


    private static final int GET_APP_VERSION_SUCCESS = 1001;
    private static final int QUERY_REPORT_TASK_SUCCESS = 1002;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_APP_VERSION_SUCCESS:
                    AppVersionResponse appVersionResponse = (AppVersionResponse) msg.obj;
                    UpdateVersionUtils.handleAppVersion(mActivity, appVersionResponse, false);
                    break;
                case QUERY_REPORT_TASK_SUCCESS:
                    // A count of 0 hides the red dot and sets the launcher badge to 0; 3 shows the
                    // dot and sets the badge to 3.
                    if (allCount > 0) {
                        reportRedView.setVisibility(View.VISIBLE);
                        VdsAgent.onSetViewVisibility(reportRedView, View.VISIBLE);
                    } else {
                        reportRedView.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(reportRedView, View.GONE);
                    }
                    CommonBadgeUtil.setBadgeNum(mActivity, allCount);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();

        // The helper reports back through requestPermissionsSuccess or requestPermissionsFail, and
        // its results arrive via onRequestPermissionsResult.
        mPermissionHelper = new PermissionHelper(this, this);
        mPermissionHelper.requestPermissions();

    }

    private void initView() {
        fragmentManager = getSupportFragmentManager();
        // A screen recreated from saved state gets its tabs' fragments back from the manager, so
        // they are reused by tag instead of being added a second time.
        mHomeFrag = (HomeFragment) fragmentManager.findFragmentByTag("home");
        mReportFrag = (ReportFragment) fragmentManager.findFragmentByTag("report");
        teamStatisticsFragment = (TeamStatisticsFragment) fragmentManager.findFragmentByTag("team");
        mMeFrag = (MeFragment1) fragmentManager.findFragmentByTag("me");
        executeLLay = findViewById(R.id.executeLLay);
        executeImg = findViewById(R.id.executeImg);
        executeText = findViewById(R.id.executeText);

        reportLLay = findViewById(R.id.reportLLay);
        reportImg = findViewById(R.id.reportImg);
        reportText = findViewById(R.id.reportText);
        reportRedView = findViewById(R.id.reportRedView);

        createLLay = findViewById(R.id.createLLay);

        teamLLay = findViewById(R.id.teamLLay);
        teamImg = findViewById(R.id.teamImg);
        teamText = findViewById(R.id.teamText);

        meLLay = findViewById(R.id.meLLay);
        meImg = findViewById(R.id.meImg);
        meText = findViewById(R.id.meText);

        executeLLay.setOnClickListener(this);
        reportLLay.setOnClickListener(this);
        createLLay.setOnClickListener(this);
        teamLLay.setOnClickListener(this);
        meLLay.setOnClickListener(this);

        // Always selects the home tab at start, so mHomeFrag is non-null before any click can
        // reach onClick.
        setMenuSelection(0, -1);
        // Registered here and unregistered in onDestroy, so both happen once per activity
        // instance.
        registerBroadcast();
        getReportMsg();
    }

    /**
     * Runs on every onResume; the parsed response is handed to the handler, which passes false as
     * the third argument of handleAppVersion.
     */
    private void getAppVersion() {
        UpdateVersionUtils.getAppVersionInfo(mActivity, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String data) {
                AppVersionResponse appVersion = GsonUtils.fromJson(data, AppVersionResponse.class);
                mHandler.sendMessage(mHandler.obtainMessage(GET_APP_VERSION_SUCCESS, appVersion));
            }
        });
    }

    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CommonConstants.BD_TASK_CHANGE);
        filter.addAction(CommonConstants.BD_LOGOUT);//退出登录广播
        registerReceiver(receiver, filter);
    }

    //选中底部的某栏
    public void setMenuSelection(int index, int index2) {
        clearMenuSelection();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideAllFragment(transaction);

        switch (index) {
            case 0:
                executeImg.setImageResource(R.mipmap.menu_exe_light);
                executeText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_light));
                if (mHomeFrag == null) {
                    mHomeFrag = new HomeFragment();
                    VdsAgent.onFragmentTransactionAdd(transaction, R.id.contentFLay, mHomeFrag,
                            transaction.add(R.id.contentFLay, mHomeFrag, "home"));
                } else {
                    VdsAgent.onFragmentShow(transaction, mHomeFrag, transaction.show(mHomeFrag));
                }
                break;
            case 1:
                reportImg.setImageResource(R.mipmap.menu_report_light);
                reportText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_light));
                if (mReportFrag == null) {
                    mReportFrag = new ReportFragment();
                    VdsAgent.onFragmentTransactionAdd(transaction, R.id.contentFLay, mReportFrag,
                            transaction.add(R.id.contentFLay, mReportFrag, "report"));
                } else {
                    VdsAgent.onFragmentShow(transaction, mReportFrag, transaction.show(mReportFrag));
                }
                break;
            case 3:
                teamImg.setImageResource(R.mipmap.menu_team_light);
                teamText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_light));
                if (teamStatisticsFragment == null) {
                    teamStatisticsFragment = new TeamStatisticsFragment();
                    VdsAgent.onFragmentTransactionAdd(transaction, R.id.contentFLay, teamStatisticsFragment,
                            transaction.add(R.id.contentFLay, teamStatisticsFragment, "team"));
                } else {
                    VdsAgent.onFragmentShow(transaction, teamStatisticsFragment,
                            transaction.show(teamStatisticsFragment));
                }
                break;
            case 4:
                meImg.setImageResource(R.mipmap.menu_me_light);
                meText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_light));
                if (mMeFrag == null) {
                    mMeFrag = new MeFragment1();
                    VdsAgent.onFragmentTransactionAdd(transaction, R.id.contentFLay, mMeFrag,
                            transaction.add(R.id.contentFLay, mMeFrag, "me"));
                } else {
                    VdsAgent.onFragmentShow(transaction, mMeFrag, transaction.show(mMeFrag));
                }
                break;
            default:
                break;
        }
        // commitAllowingStateLoss does not throw when called after the state is saved, as can
        // happen from onNewIntent; such a change may be lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }


    private void clearMenuSelection() {
        executeImg.setImageResource(R.mipmap.menu_exe_dark);
        reportImg.setImageResource(R.mipmap.menu_report_dark);
        teamImg.setImageResource(R.mipmap.menu_team_dark);
        meImg.setImageResource(R.mipmap.menu_me_dark);

        executeText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_dark));
        reportText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_dark));
        teamText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_dark));
        meText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_dark));
    }

    /**
     * Fragments not yet created are null and skipped, so only tabs that were opened get hidden.
     */
    private void hideAllFragment(FragmentTransaction transaction) {
        if (mHomeFrag != null) {
            transaction.hide(mHomeFrag);
        }
        if (mReportFrag != null) {
            transaction.hide(mReportFrag);
        }
        if (teamStatisticsFragment != null) {
            transaction.hide(teamStatisticsFragment);
        }
        if (mMeFrag != null) {
            transaction.hide(mMeFrag);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.executeLLay:
                setMenuSelection(0, -1);
                break;
            case R.id.reportLLay:
                setMenuSelection(1, -1);
                break;
            case R.id.createLLay:
                // Converts the home tab's current time to the start of that day and passes it as
                // the new task's date, with -1 for the other two arguments.
                long phyDate = TaskUtil.getStartTimeOfDay(mHomeFrag.getCurrentTime());
                TaskCreateActivity.actionStartForSub(mActivity, -1L, phyDate, -1);
                break;
            case R.id.teamLLay:
                setMenuSelection(3, -1);
                break;
            case R.id.meLLay:
                setMenuSelection(4, -1);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The version check repeats on every resume, including returns from other screens, not
        // only at launch.
        getAppVersion();
        Utils.log(Log.ERROR, "appdev", "闹钟: " + GsonUtils.toJson(AlarmUtil.alarmMap), null);
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        if (intent != null) {
            int rank = intent.getIntExtra("fragmentRank", -1);
            if (rank != -1) {
                setMenuSelection(rank, -1);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two back presses within 2000 ms close the activity: a press at 10000 ms shows the
            // toast and stores 10000, a press at 11500 ms (1500 apart) finishes, while one at
            // 12500 ms shows the toast again. Returning true stops the default back handling.
            if (System.currentTimeMillis() - mExitTime > 2000) {
                Toast toast = Toast.makeText(this, "再按一次退出执行力", Toast.LENGTH_LONG);
                toast.show();
                VdsAgent.showToast(toast);
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A task-change broadcast re-fetches the report count; a logout broadcast closes this screen.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VdsAgent.onBroadcastReceiver(this, context, intent);
            String action = intent.getAction();
            if (CommonConstants.BD_TASK_CHANGE.equals(action)) {
                getReportMsg();
            } else if (CommonConstants.BD_LOGOUT.equals(action)) {
                finish();
            }
        }
    };

    /**
     * -----------------------权限相关-----------------------------
     */
    private PermissionHelper mPermissionHelper;

    @Override
    public int getPermissionsRequestCode() {
        // Identifies this permission request when its result comes back through
        // onRequestPermissionsResult.
        return 10000;
    }

    @Override
    public String[] getPermissions() {
        return new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
    }

    /**
     * Starts TaskService only if it is not already running; from Android 8.0 on,
     * startForegroundService is used, and the service must then call startForeground soon after it
     * starts.
     */
    @Override
    public void requestPermissionsSuccess() {
        //startService (TaskService)
        if (!Utils.isServiceRunning(mActivity, TaskService.class.getName())) {
            Intent intent = new Intent(this, TaskService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    @Override
    public void requestPermissionsFail() {
        // Pressing the dialog's button finishes the activity.
        TipDialog dialog = new TipDialog(this, "友情提示", "您未授予相关权限，该功能不能正常使用，请前往应用管理中打开相应权限",
                "知道了", this::finish);
        dialog.show();
        VdsAgent.showDialog(dialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionHelper.requestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Public so the receiver and others can refresh the count; without a logged-in user it does
     * nothing. When handleBaseModel rejects the response, allCount and the badge keep their old
     * values.
     */
    public void getReportMsg() {
        User user = MyApplication.getCurrentUser();
        if (user == null) return;

        JsonObject postObj = new JsonObject();
        postObj.addProperty("type", TaskType.ALL.getCode());
        postObj.addProperty("creatorId", user.getId());

        HttpUtils.commonPostOfJson(mActivity, "https://tasks.example/api/task/report-list", postObj.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String data) {
                // The anonymous TypeToken subclass keeps the generic type
                // BaseModel<List<ReportData>> for Gson to read at run time.
                Type type = new TypeToken<BaseModel<List<ReportData>>>() {
                }.getType();
                BaseModel<List<ReportData>> response = GsonUtils.fromJson(data, type);
                if (!Utils.handleBaseModel(mActivity, response, data)) {
                    return;
                }
                // Empty or missing data counts as no pending report, so the dot and the badge clear.
                int count = 0;
                if (response != null && !Utils.isEmpty(response.getData())) {
                    // Sums the task list sizes across entries, counting a null list as 0: lists of
                    // 2, null and 3 give 5.
                    for (ReportData reportData : response.getData()) {
                        List<Task> taskList = reportData.getTaskList();
                        count += taskList != null ? taskList.size() : 0;
                    }
                }
                allCount = count;
                mHandler.sendMessage(mHandler.obtainMessage(QUERY_REPORT_TASK_SUCCESS));
            }
        });
    }
}
