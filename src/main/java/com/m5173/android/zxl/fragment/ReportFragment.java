/*
 * Shows the current user's report tasks, grouped by approval type, as a row of type tabs (all,
 * to-do, must-do), five status badges and a ViewPager with one page per approval type. search()
 * posts the user id to the report-list endpoint, stores the returned groups in reportDataList and
 * hands off to mHandler, which recomputes every count and refilters the visible page. Counts and
 * page contents are both derived locally from reportDataList, the selected type tab and the
 * pager's current item, so any change to one of these must be followed by calculateTaskNumber
 * and/or filterData. A task-change broadcast for the current user triggers a delayed re-search,
 * and a pull-to-refresh on a page calls back into search().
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
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.ReportPagerAdapter;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.TaskType;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.ReportData;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.CommonConstants;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 汇报主页
 */
public class ReportFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Groups from the last successful search. Page n of the pager shows the group whose approval
     * type is n (see getFilterData), the group its status badge counts.
     */
    private List<ReportData> reportDataList;

    /**
     * Type tabs: setTypeSelected keeps exactly one of them selected, and that selected flag is the
     * only record of the type filter that getSelectedType reads.
     */
    private TextView allText;
    private TextView waitText;
    private TextView mustText;
    private ViewPager reportTaskVp;

    /**
     * Status rows; clicking one moves the pager to the page with the same index (0 to 4) as the
     * approval type it stands for.
     */
    private RelativeLayout executeExceedRLay;
    private RelativeLayout reportExceedRLay;
    private RelativeLayout bothExceedRLay;
    private RelativeLayout notSmoothlyRLay;
    private RelativeLayout smoothlyRLay;

    /**
     * Each status has a label, styled by setReportStatusSelected, and a number badge that
     * calculateTaskNumber fills or hides.
     */
    private TextView executeExceedText;
    private TextView executeExceedNumberText;
    private TextView reportExceedText;
    private TextView reportExceedNumberText;
    private TextView bothExceedText;
    private TextView bothExceedNumberText;
    private TextView notSmoothlyText;
    private TextView notSmoothlyNumberText;
    private TextView smoothlyText;
    private TextView smoothlyNumberText;

    private ReportPagerAdapter reportPagerAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report, container, false);
        initView(view);
        return view;
    }

    /**
     * Binds views, sets the starting selection, wires the pager, then starts the first search and
     * registers the broadcast receiver. The selection must be set before anything calls
     * getSelectedType, or the type filter would read as must-do.
     */
    private void initView(View view) {
        allText = view.findViewById(R.id.allText);
        waitText = view.findViewById(R.id.waitText);
        mustText = view.findViewById(R.id.mustText);
        reportTaskVp = view.findViewById(R.id.reportTaskVp);
        executeExceedRLay = view.findViewById(R.id.executeExceedRLay);
        reportExceedRLay = view.findViewById(R.id.reportExceedRLay);
        bothExceedRLay = view.findViewById(R.id.bothExceedRLay);
        notSmoothlyRLay = view.findViewById(R.id.notSmoothlyRLay);
        smoothlyRLay = view.findViewById(R.id.smoothlyRLay);
        executeExceedText = view.findViewById(R.id.executeExceedText);
        executeExceedNumberText = view.findViewById(R.id.executeExceedNumberText);
        reportExceedText = view.findViewById(R.id.reportExceedText);
        reportExceedNumberText = view.findViewById(R.id.reportExceedNumberText);
        bothExceedText = view.findViewById(R.id.bothExceedText);
        bothExceedNumberText = view.findViewById(R.id.bothExceedNumberText);
        notSmoothlyText = view.findViewById(R.id.notSmoothlyText);
        notSmoothlyNumberText = view.findViewById(R.id.notSmoothlyNumberText);
        smoothlyText = view.findViewById(R.id.smoothlyText);
        smoothlyNumberText = view.findViewById(R.id.smoothlyNumberText);

        allText.setOnClickListener(this);
        waitText.setOnClickListener(this);
        mustText.setOnClickListener(this);
        executeExceedRLay.setOnClickListener(this);
        reportExceedRLay.setOnClickListener(this);
        bothExceedRLay.setOnClickListener(this);
        notSmoothlyRLay.setOnClickListener(this);
        smoothlyRLay.setOnClickListener(this);

        // 初始化选择状态
        setTypeSelected(allText);
        // The pager starts on page 0, so the execute-exceeded label is styled as the current tab
        // to match.
        setReportStatusSelected(executeExceedText);

        // Pages report a pull-to-refresh through this callback with ON_PULL_REFRESH; any other
        // result string is ignored.
        reportPagerAdapter = new ReportPagerAdapter(getChildFragmentManager(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                if (ReportTaskFragment.ON_PULL_REFRESH.equals(result)) {
                    search();
                }
            }
        });
        reportTaskVp.setAdapter(reportPagerAdapter);
        // Paging by swipe or by setCurrentItem restyles the matching label and shows that page's
        // filtered tasks. Counts are not recomputed here because they do not depend on the current
        // page.
        reportTaskVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setReportStatusSelected(getTabView(position));

                filterData();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Data arrives asynchronously; until then reportDataList is null and getFilterData returns
        // null.
        search();

        // Registered here and unregistered in onDestroy, so the receiver lives from view creation
        // to fragment destruction.
        registerBroadcast();
    }

    /**
     * Sends the current page index together with the tasks that getFilterData selects for it to
     * the pager adapter.
     */
    private void filterData() {
        reportPagerAdapter.filterData(reportTaskVp.getCurrentItem(), getFilterData());
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // A type tab change alters both the page contents and the badge counts, so the page is
            // refiltered and the counts are recomputed.
            case R.id.allText:
                setTypeSelected(allText);
                filterData();
                calculateTaskNumber();
                break;
            case R.id.waitText:
                setTypeSelected(waitText);
                filterData();
                calculateTaskNumber();
                break;
            case R.id.mustText:
                setTypeSelected(mustText);
                filterData();
                calculateTaskNumber();
                break;
            // Only the page changes here; the page-change listener does the restyling and
            // filtering. If the pager is already on that item, ViewPager fires no selection event,
            // so nothing else happens.
            case R.id.executeExceedRLay:
                reportTaskVp.setCurrentItem(0);
                break;
            case R.id.reportExceedRLay:
                reportTaskVp.setCurrentItem(1);
                break;
            case R.id.bothExceedRLay:
                reportTaskVp.setCurrentItem(2);
                break;
            case R.id.notSmoothlyRLay:
                reportTaskVp.setCurrentItem(3);
                break;
            case R.id.smoothlyRLay:
                reportTaskVp.setCurrentItem(4);
                break;
            default:
                break;
        }
    }

    /**
     * Clears all three tabs to the unselected look, then selects the given one, keeping the
     * exactly-one-selected invariant.
     */
    private void setTypeSelected(TextView textView) {
        allText.setSelected(false);
        allText.setTextColor(getResources().getColor(R.color.common_blue));

        waitText.setSelected(false);
        waitText.setTextColor(getResources().getColor(R.color.common_blue));

        mustText.setSelected(false);
        mustText.setTextColor(getResources().getColor(R.color.common_blue));

        textView.setSelected(true);
        textView.setTextColor(getResources().getColor(R.color.White));
    }

    /**
     * Resets all five labels to the smaller, plain, black style before enlarging, bolding and
     * colouring the given one, so only one label looks current.
     */
    private void setReportStatusSelected(TextView textView) {
        setReportStatusUnselected(executeExceedText);
        setReportStatusUnselected(reportExceedText);
        setReportStatusUnselected(bothExceedText);
        setReportStatusUnselected(notSmoothlyText);
        setReportStatusUnselected(smoothlyText);

        textView.setSelected(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.px45));
        textView.getPaint().setFakeBoldText(true);
        textView.setTextColor(getResources().getColor(R.color.common_blue));
    }

    /**
     * Maps a pager position to its status label in the same 0 to 4 order used by the click handler
     * and by approval types.
     */
    private TextView getTabView(int pos) {
        switch (pos) {
            case 0:
                return executeExceedText;
            case 1:
                return reportExceedText;
            case 2:
                return bothExceedText;
            case 3:
                return notSmoothlyText;
            case 4:
                return smoothlyText;
            default:
                return null;
        }
    }

    private void setReportStatusUnselected(TextView textView) {
        textView.setSelected(false);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.px39));
        textView.getPaint().setFakeBoldText(false);
        textView.setTextColor(getResources().getColor(R.color.Black));
    }


    /**
     * 全部、待办、必做
     */
    private int getSelectedType() {
        // Anything other than all or to-do is treated as must-do, which relies on setTypeSelected
        // always leaving one tab selected.
        if (allText.isSelected()) {
            return TaskType.ALL.getCode();
        } else if (waitText.isSelected()) {
            return TaskType.WAIT_DO.getCode();
        }
        return TaskType.MUST_DO.getCode();
    }

    private static final int QUERY_REPORT_TASK_SUCCESS = 1002;

    /**
     * Created on the thread that constructs the fragment, so search results are applied to the
     * views from that thread's looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case QUERY_REPORT_TASK_SUCCESS:
                    // Counts are updated before the page is refiltered. Both read the freshly
                    // stored reportDataList.
                    calculateTaskNumber();

                    filterData();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the data, so changes made on other screens appear when the user
        // returns.
        search();
    }

    /**
     * True while a broadcast-triggered search is pending; the receiver uses it to collapse a burst
     * of broadcasts into one request.
     */
    private boolean searchAll;

    public void search() {
        // Clearing the flag here lets the next task-change broadcast schedule another refresh once
        // this search has started.
        searchAll = false;
        User user = MyApplication.getCurrentUser();
        // Without a logged-in user no request is sent and the current data stays as it is.
        if (user == null) {
            return;
        }
        JsonObject params = new JsonObject();
        params.addProperty("type", TaskType.ALL.getCode());
        params.addProperty("creatorId", user.getId());
        // The request always asks for the all type; the to-do and must-do filters are applied
        // locally to the returned tasks.
        HttpUtils.commonPostOfJson(mActivity, "https://tasks.example/api/task/report-list", params.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                BaseModel<List<ReportData>> baseModel = GsonUtils.fromJson(result, new TypeToken<BaseModel<List<ReportData>>>() {
                }.getType());
                // An unparsable response or one without data keeps the previous reportDataList;
                // an empty list clears the shown tasks and the counts.
                if (baseModel == null || baseModel.getData() == null) {
                    return;
                }
                // Replaced wholesale; the groups are then processed through mHandler rather than
                // directly inside the network callback.
                reportDataList = baseModel.getData();
                mHandler.sendMessage(mHandler.obtainMessage(QUERY_REPORT_TASK_SUCCESS));
            }
        });
    }

    /**
     * Recomputes every displayed number from reportDataList. The three tab totals always count
     * every task, whatever type is selected, while each badge counts the tasks of its approval
     * type that match the selected type. For example, with a type 0 group of one to-do and one
     * must-do task and a type 3 group of one to-do task, selecting to-do shows all 3, to-do 2,
     * must-do 1, and the execute-exceeded and not-smoothly badges 1 each.
     */
    @SuppressLint("SetTextI18n")
    private void calculateTaskNumber() {
        // 查询条件（全部、待办、必做）
        int selectedType = getSelectedType();
        // 类型（0:执行超时 1：超时汇报 2：两项都超时 3:不顺利 4：顺利）
        int allCount = 0;
        int waitCount = 0;
        int mustCount = 0;
        int executeExceedCount = 0;
        int reportExceedCount = 0;
        int bothExceedCount = 0;
        int notSmoothlyCount = 0;
        int smoothlyCount = 0;

        // Nothing loaded yet, or an empty list: every count stays 0, so the tabs show zero and all
        // badges are hidden.
        if (!Utils.isEmpty(reportDataList)) {
            for (ReportData reportData : reportDataList) {
                int type = reportData.getApprovalType();

                List<Task> list = reportData.getTaskList();
                for (Task task : list) {
                    allCount++;

                    // A task type other than to-do or must-do still counts in the all total, but
                    // not in either of the other two.
                    if (task.getType() == TaskType.WAIT_DO.getCode()) {
                        waitCount++;
                    } else if (task.getType() == TaskType.MUST_DO.getCode()) {
                        mustCount++;
                    }

                    // 1.某一属性下的全部 2.某一属性下的待办 3.某一属性下的必做
                    if (type == 0) {
                        // With all selected every task in the group counts; otherwise only tasks
                        // whose type equals the selected code count. Groups with an approval type
                        // outside 0 to 4 reach no badge.
                        if (selectedType == TaskType.ALL.getCode()) {
                            executeExceedCount++;
                        } else {
                            if (selectedType == task.getType()) {
                                executeExceedCount++;
                            }
                        }
                    } else if (type == 1) {
                        if (selectedType == TaskType.ALL.getCode()) {
                            reportExceedCount++;
                        } else {
                            if (selectedType == task.getType()) {
                                reportExceedCount++;
                            }
                        }
                    } else if (type == 2) {
                        if (selectedType == TaskType.ALL.getCode()) {
                            bothExceedCount++;
                        } else {
                            if (selectedType == task.getType()) {
                                bothExceedCount++;
                            }
                        }
                    } else if (type == 3) {
                        if (selectedType == TaskType.ALL.getCode()) {
                            notSmoothlyCount++;
                        } else {
                            if (selectedType == task.getType()) {
                                notSmoothlyCount++;
                            }
                        }
                    } else if (type == 4) {
                        if (selectedType == TaskType.ALL.getCode()) {
                            smoothlyCount++;
                        } else {
                            if (selectedType == task.getType()) {
                                smoothlyCount++;
                            }
                        }
                    }
                }
            }
        }

        // Tab labels are the fixed text followed directly by the count, for example 全部3.
        allText.setText("全部" + allCount);
        waitText.setText("待办" + waitCount);
        mustText.setText("必做" + mustCount);

        // A zero count hides the badge entirely rather than showing 0.
        if (executeExceedCount > 0) {
            executeExceedNumberText.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(executeExceedNumberText, View.VISIBLE);
            executeExceedNumberText.setText(String.valueOf(executeExceedCount));
        } else {
            executeExceedNumberText.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(executeExceedNumberText, View.GONE);
        }

        if (reportExceedCount > 0) {
            reportExceedNumberText.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(reportExceedNumberText, View.VISIBLE);
            reportExceedNumberText.setText(String.valueOf(reportExceedCount));
        } else {
            reportExceedNumberText.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(reportExceedNumberText, View.GONE);
        }

        if (bothExceedCount > 0) {
            bothExceedNumberText.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(bothExceedNumberText, View.VISIBLE);
            bothExceedNumberText.setText(String.valueOf(bothExceedCount));
        } else {
            bothExceedNumberText.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(bothExceedNumberText, View.GONE);
        }

        if (notSmoothlyCount > 0) {
            notSmoothlyNumberText.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(notSmoothlyNumberText, View.VISIBLE);
            notSmoothlyNumberText.setText(String.valueOf(notSmoothlyCount));
        } else {
            notSmoothlyNumberText.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(notSmoothlyNumberText, View.GONE);
        }

        if (smoothlyCount > 0) {
            smoothlyNumberText.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(smoothlyNumberText, View.VISIBLE);
            smoothlyNumberText.setText(String.valueOf(smoothlyCount));
        } else {
            smoothlyNumberText.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(smoothlyNumberText, View.GONE);
        }
    }

    /**
     * Listens only for the task-change action. Without a context nothing is registered.
     */
    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CommonConstants.BD_TASK_CHANGE);
        if (getContext() != null) {
            getContext().registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Refreshes on a task change only when the broadcast task's approver is the current user, and
     * waits 500 ms so that several changes in quick succession produce a single search.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            VdsAgent.onBroadcastReceiver(this, context, intent);
            Task task = (Task) intent.getSerializableExtra("task");
            if (task == null) {
                return;
            }
            // Broadcasts for tasks approved by other users are ignored.
            if (task.getApproveId().equals(MyApplication.getCurrentUserId())) {
                // A refresh is already scheduled and has not yet started; this broadcast is
                // absorbed by it.
                if (searchAll) {
                    return;
                }
                searchAll = true;
                // 延迟处理
                mHandler.postDelayed(() -> search(), 500);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getContext() != null) {
            // Matches the registration made in registerBroadcast.
            getContext().unregisterReceiver(receiver);
        }
    }

    /**
     * This returns null, not an empty list, when nothing is loaded, when no group has the current
     * page's approval type, or when the group has no tasks. Page n shows the group whose approval
     * type is n, as its badge counts, whatever the order of the groups.
     */
    public List<Task> getFilterData() {
        // Selects the tasks for the current page: the group whose approval type equals the pager
        // position, narrowed by the selected type tab.
        List<Task> list = new ArrayList<>();
        int currPos = reportTaskVp.getCurrentItem();
        int selectedType = getSelectedType();
        if (Utils.isEmpty(reportDataList)) {
            return null;
        }
        ReportData reportData = null;
        // The loop does not stop at a match, so if the server returns two groups with the same
        // approval type, the last one is shown.
        for (ReportData data : reportDataList) {
            if (data.getApprovalType() == currPos) {
                reportData = data;
            }
        }
        if (reportData == null) {
            return null;
        }

        List<Task> taskList = reportData.getTaskList();
        if (Utils.isEmpty(taskList)) return null;
        // With all selected the group's tasks are copied unchanged; otherwise only matching types
        // are kept, which can yield an empty, non-null list.
        for (Task task : taskList) {
            if (selectedType == TaskType.ALL.getCode()) {
                list.add(task);
            } else if (task.getType() == selectedType) {
                list.add(task);
            }
        }
        return list;
    }
}
