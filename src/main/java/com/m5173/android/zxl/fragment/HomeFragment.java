/*
 * Shows a home screen with three tabs: all tasks, wait ("待办") tasks and must ("必做") tasks. Each
 * tab is a child fragment, created the first time its tab is chosen and later swapped by hide/show
 * in one container. On view creation it reads the optional searchUserId/parentId arguments,
 * registers for task-change broadcasts, opens the all tab and queries must and wait tasks from the
 * server. Query results update the tab counters through the handler and go to the wait or must
 * child if it exists; otherwise the child gets them as arguments when first opened. Broadcasts
 * about the shown user schedule re-queries 500 ms later, coalesced by the
 * searchAll/searchWait/searchMust flags.
 */
package com.m5173.android.zxl.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.TaskReportStatus;
import com.m5173.android.zxl.enums.TaskType;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.BasePageData;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.util.CommonConstants;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.TaskUtil;
import com.m5173.android.zxl.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Child fragment manager, assigned in initView; setMenuSelection uses it, so initView must run
     * before any tab switch.
     */
    private FragmentManager fragmentManager;

    private TextView dateWhichText;
    private TextView dateText;
    private TextView todayText;
    private TextView allText;
    private TextView waitText;
    private TextView mustText;

    /**
     * Each child stays null until its tab is first selected, which is why the query callbacks and
     * hideAllFragment check for null before using it.
     */
    private HomeAllFragment homeAllFragment;
    private HomeWaitFragment homeWaitFragment;
    private HomeMustFragment homeMustFragment;

    // 搜索用户ID，外部用于跳转此页搜索指定用户的任务
    private long searchUserId = -1;

    /**
     * Stays -1 when the argument is absent; it is handed only to the all-tasks child when that
     * child is created.
     */
    private long parentId = -1;

    /**
     * Start of the displayed day in milliseconds as produced by DateUtil.clearTime in setDateShow;
     * the receiver's range check compares task start times against it.
     */
    private long currentTime;

    /**
     * 刷新任务数量
     */
    private static final int UPDATE_WAIT_NUMBER = 1001;
    /**
     * Message codes for the counter handler; msg.obj must carry an Integer list size.
     */
    private static final int UPDATE_MUST_NUMBER = 1002;

    /**
     * Replaced by the server's list on a non-empty result and cleared in place on an empty one;
     * before the wait child exists it is passed to it as its initial data.
     */
    private List<Task> waitTaskList = new ArrayList<>();

    private List<Task> mustTaskList = new ArrayList<>();

    /**
     * Each flag is true while a delayed re-query is pending. The query methods reset it on entry,
     * so all broadcasts within the 500 ms delay share one request.
     */
    private boolean searchAll;
    private boolean searchWait;
    private boolean searchMust;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case UPDATE_WAIT_NUMBER:
                    Integer waitNumber = (Integer) msg.obj;
                    // A size of 3 yields "待办3"; the must branch builds "必做N" the same way.
                    waitText.setText("待办" + waitNumber);
                    break;
                case UPDATE_MUST_NUMBER:
                    Integer mustNumber = (Integer) msg.obj;
                    mustText.setText("必做" + mustNumber);
                    break;
            }
        }
    };

    /**
     * Listens for the task-change broadcast. It refreshes the all list only for tasks starting on
     * the displayed day, and the wait or must counter according to the task type.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VdsAgent.onBroadcastReceiver(this, context, intent);
            Task task = (Task) intent.getSerializableExtra("task");
            // Ignores broadcasts without a task and tasks whose executor is not the shown user;
            // getUserId gives -1 when there is neither a search user nor a current user.
            if (task == null || !task.getExecutorId().equals(getUserId())){
                return;
            }
            // The displayed day up to the next midnight, also when daylight saving makes it 23 or 25 hours.
            if (task.getStartTime() >= currentTime && task.getStartTime() < DateUtil.beforeDateStartTime(new Date(currentTime), 1).getTime()){
                // A change that starts inside the displayed day refreshes the all-tasks list,
                // unless that refresh is already pending; the wait/must branch below still runs.
                if (!searchAll){
                    searchAll = true;
                    // A null start time asks the all child to search without a new start day.
                    handler.postDelayed(() -> searchAllData(null), 500);
                }
            }
            if (task.getType() == TaskType.WAIT_DO.getCode()){ // 待办类型
                if (searchWait){
                    // This return only ends the method; any all-tasks refresh above has already
                    // been scheduled.
                    return;
                }
                searchWait = true;
                handler.postDelayed(() -> queryWaitTask(), 500);
            }else{
                if (searchMust){
                    return;
                }
                searchMust = true;
                handler.postDelayed(() -> queryMustTask(), 500);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        initView(view);
        return view;
    }

    /**
     * Order matters: the arguments must be read before setMenuSelection, because the all child
     * copies searchUserId and parentId when created. They must also be read before the queries,
     * because getUserId reads searchUserId. setDateShow runs first, so currentTime is set before
     * any broadcast can arrive.
     */
    private void initView(View view) {
        fragmentManager = getChildFragmentManager();
        allText = view.findViewById(R.id.allText);
        waitText = view.findViewById(R.id.waitText);
        mustText = view.findViewById(R.id.mustText);

        dateWhichText = view.findViewById(R.id.dateWhichText);
        dateText = view.findViewById(R.id.dateText);
        todayText = view.findViewById(R.id.todayText);

        allText.setOnClickListener(this);
        waitText.setOnClickListener(this);
        mustText.setOnClickListener(this);
        todayText.setOnClickListener(this);
        setDateShow(System.currentTimeMillis());
        setSelected(allText);

        Bundle bundle = getArguments();
        if (bundle != null){
            searchUserId = bundle.getLong("searchUserId", -1);
            parentId = bundle.getLong("parentId", -1);
        }
        registerBroadcast();
        setMenuSelection(allText);

        // The wait and must children do not exist yet, so these results stay in the list fields
        // until their tabs are opened.
        queryMustTask();
        queryWaitTask();
    }

    /**
     * Uses -1 as the "none" value: the searched user wins, otherwise the logged-in user, otherwise
     * -1.
     */
    private long getUserId(){
        if (searchUserId == -1){
            Long currentUserId = MyApplication.getCurrentUserId();
            return currentUserId != null ? currentUserId : -1;
        }
        return searchUserId;
    }

    /**
     * Clears the pending flag before the request, so a broadcast arriving while it runs schedules
     * another query. The request asks for must tasks of the shown user that are not executed or
     * not reported.
     */
    public void queryMustTask(){
        searchMust = false;
        // 查询必做任务
        JsonObject params = new JsonObject();
        params.addProperty("type", TaskType.MUST_DO.getCode());
        JsonArray reportStatusList = new JsonArray();
        reportStatusList.add(TaskReportStatus.NOT_EXECUTE.getCode());
        reportStatusList.add(TaskReportStatus.NOT_REPORT.getCode());
        params.add("reportStatusList", reportStatusList);
        params.addProperty("executorId", getUserId());
        HttpUtils.commonPostOfJson(mActivity, "https://tasks.example/api/task/select", params.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                BaseModel<BasePageData<Task>> baseModel = GsonUtils.fromJson(result, new TypeToken<BaseModel<BasePageData<Task>>>() {
                }.getType());
                // A null model, null data or an empty page all lead to an empty list, and the
                // counter then shows 0.
                if (baseModel == null || baseModel.getData() == null || Utils.isEmpty(baseModel.getData().getList())) {
                    mustTaskList.clear();
                } else {
                    mustTaskList = baseModel.getData().getList();
                }
                // 过滤数据
                mustTaskList = TaskUtil.filterMustTask(mustTaskList);
                // The counter shows the size after filtering, the same list the must child
                // receives.
                handler.sendMessage(handler.obtainMessage(UPDATE_MUST_NUMBER, mustTaskList.size()));
                if (homeMustFragment != null) {
                    homeMustFragment.setTaskList(mustTaskList);
                }
            }
        });
    }

    /**
     * Same request as queryMustTask but for wait tasks, and without a client-side filter, so the
     * counter equals the page size returned.
     */
    public void queryWaitTask(){
        searchWait = false;
        JsonObject params = new JsonObject();
        params.addProperty("type", TaskType.WAIT_DO.getCode());
        JsonArray reportStatusList = new JsonArray();
        reportStatusList.add(TaskReportStatus.NOT_EXECUTE.getCode());
        reportStatusList.add(TaskReportStatus.NOT_REPORT.getCode());
        params.add("reportStatusList", reportStatusList);
        params.addProperty("executorId", getUserId());
        HttpUtils.commonPostOfJson(mActivity, "https://tasks.example/api/task/select", params.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                BaseModel<BasePageData<Task>> baseModel = GsonUtils.fromJson(result, new TypeToken<BaseModel<BasePageData<Task>>>() {
                }.getType());
                if (baseModel == null || baseModel.getData() == null || Utils.isEmpty(baseModel.getData().getList())) {
                    waitTaskList.clear();
                } else {
                    waitTaskList = baseModel.getData().getList();
                }
                handler.sendMessage(handler.obtainMessage(UPDATE_WAIT_NUMBER, waitTaskList.size()));
                if (homeWaitFragment != null) {
                    homeWaitFragment.setTaskList(waitTaskList);
                }
            }
        });
    }

    /**
     * Registers only when the fragment has a context; onDestroy unregisters the same receiver.
     */
    private void registerBroadcast(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(CommonConstants.BD_TASK_CHANGE);
        if (getContext() != null) {
            getContext().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getContext() != null) {
            getContext().unregisterReceiver(receiver);
        }
    }

    /**
     * Resets the pending flag and forwards to the all child; startTime is null from broadcasts and
     * today's start from the today button.
     */
    private void searchAllData(Long startTime){
        searchAll = false;
        homeAllFragment.searchData(startTime);
    }

    /**
     * Normalises any moment to its day start and shows it. For example, an afternoon time on 14
     * March gives currentTime of that day's start and a date text of "03/14" followed by
     * DateUtil's weekday text.
     */
    public void setDateShow(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        DateUtil.clearTime(calendar);
        currentTime = calendar.getTimeInMillis();
        dateWhichText.setText(DateUtil.getWhichDay(calendar.getTimeInMillis()));
        dateText.setText(DateUtil.formatDate(calendar.getTimeInMillis(), "MM/dd", null) + " " + DateUtil.getWeekDay(calendar.getTimeInMillis()));
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.allText:
                setMenuSelection(allText);
                break;
            case R.id.waitText:
                setMenuSelection(waitText);
                break;
            case R.id.mustText:
                setMenuSelection(mustText);
                break;
            case R.id.todayText:
                // 返回当天
                Calendar calendar = Calendar.getInstance();
                DateUtil.clearTime(calendar);
                long startTime = calendar.getTimeInMillis();
                setDateShow(startTime);
                searchAllData(startTime);
                break;
        }
    }

    /**
     * Does one transaction: hides every existing child, then adds the chosen child on first use or
     * shows it afterwards, and commits.
     */
    public void setMenuSelection(TextView selectedTextView) {
        setSelected(selectedTextView);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideAllFragment(transaction);
        switch (selectedTextView.getId()) {
            case R.id.allText:
                if (homeAllFragment == null) {
                    homeAllFragment = new HomeAllFragment();
                    homeAllFragment.setHomeFragment(this);
                    homeAllFragment.setSearchUserId(searchUserId);
                    homeAllFragment.setParentId(parentId);
                    // transaction.add runs as an argument expression, so the fragment is added
                    // before the wrapping call receives the transaction.
                    VdsAgent.onFragmentTransactionAdd(transaction, R.id.contentFLay, homeAllFragment, transaction.add(R.id.contentFLay, homeAllFragment));
                } else {
                    VdsAgent.onFragmentShow(transaction, homeAllFragment, transaction.show(homeAllFragment));
                }
                break;
            case R.id.waitText: {
                if (homeWaitFragment == null) {
                    homeWaitFragment = new HomeWaitFragment();
                    homeWaitFragment.setHomeFragment(this);
                    Bundle bundle = new Bundle();
                    // The current wait list goes in as a Serializable argument; the child reads it
                    // under "data" in its own initView.
                    bundle.putSerializable("data", (Serializable) waitTaskList);
                    homeWaitFragment.setArguments(bundle);
                    VdsAgent.onFragmentTransactionAdd(transaction, R.id.contentFLay, homeWaitFragment, transaction.add(R.id.contentFLay, homeWaitFragment));
                } else {
                    VdsAgent.onFragmentShow(transaction, homeWaitFragment, transaction.show(homeWaitFragment));
                }
                break;
            }
            case R.id.mustText: {
                if (homeMustFragment == null) {
                    homeMustFragment = new HomeMustFragment();
                    homeMustFragment.setHomeFragment(this);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", (Serializable) mustTaskList);
                    homeMustFragment.setArguments(bundle);
                    VdsAgent.onFragmentTransactionAdd(transaction, R.id.contentFLay, homeMustFragment, transaction.add(R.id.contentFLay, homeMustFragment));
                } else {
                    VdsAgent.onFragmentShow(transaction, homeMustFragment, transaction.show(homeMustFragment));
                }
                break;
            }
        }
        transaction.commit();
    }

    /**
     * Hides only children already created, so at most three hide operations are queued.
     */
    private void hideAllFragment(FragmentTransaction transaction) {
        if (homeAllFragment != null) {
            transaction.hide(homeAllFragment);
        }
        if (homeWaitFragment != null) {
            transaction.hide(homeWaitFragment);
        }
        if (homeMustFragment != null) {
            transaction.hide(homeMustFragment);
        }
    }

    /**
     * Resets all three tabs to unselected blue text, then marks only the given tab selected with
     * white text.
     */
    private void setSelected(TextView selectedTextView) {
        allText.setSelected(false);
        allText.setTextColor(getResources().getColor(R.color.common_blue));

        waitText.setSelected(false);
        waitText.setTextColor(getResources().getColor(R.color.common_blue));

        mustText.setSelected(false);
        mustText.setTextColor(getResources().getColor(R.color.common_blue));

        selectedTextView.setSelected(true);
        selectedTextView.setTextColor(getResources().getColor(R.color.White));
    }

    /**
     * Start of the displayed day, as last set by setDateShow.
     */
    public long getCurrentTime(){
        return currentTime;
    }

}
