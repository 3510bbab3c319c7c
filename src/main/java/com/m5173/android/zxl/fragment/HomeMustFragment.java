/*
 * Shows must tasks for one period tab (day, week, month or quarter). setTaskList takes the full
 * list from HomeFragment. A non-empty list first goes through a check-start request that sets each
 * task's canDo flag; filterTaskList then copies tasks of the selected sub-type into subTaskList. A
 * REFRESH_DATA message then shows either the recycler or an empty-state text. Tab clicks re-filter
 * the held list locally, while pull-to-refresh asks HomeFragment to query again. Images returned
 * from the adapter's preview open the report screen for the clicked task.
 */
package com.m5173.android.zxl.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.lzy.imagepicker.ImagePicker;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.TaskReportActivity;
import com.m5173.android.zxl.adapter.TaskDetailAdapter;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.TaskSubType;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.MyLinearLayoutManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeMustFragment extends BaseFragment implements View.OnClickListener {

    private TextView dayText;
    private TextView weekText;
    private TextView monthText;
    private TextView seasonText;
    private RecyclerView taskRView;
    private TaskDetailAdapter taskDetailAdapter;
    /**
     * Full must list last given to setTaskList; checkStart compares this reference to drop stale
     * replies.
     */
    private List<Task> taskList;
    private LinearLayout noDataLLay;
    private TextView noDataText;

    private HomeFragment homeFragment;

    /**
     * Filtered subset for the selected tab; it is cleared and refilled in place and then handed to
     * the adapter.
     */
    private List<Task> subTaskList = new ArrayList<>();

    private static final int REFRESH_DATA = 1001;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case REFRESH_DATA:
                    // With no tasks for the tab, the recycler is hidden and a message naming the
                    // selected period is shown; otherwise the adapter receives the subset.
                    if (Utils.isEmpty(subTaskList)){
                        taskRView.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(taskRView, View.GONE);
                        noDataLLay.setVisibility(View.VISIBLE);
                        VdsAgent.onSetViewVisibility(noDataLLay, View.VISIBLE);
                        if (dayText.isSelected()){
                            noDataText.setText("暂无每日任务");
                        }else if (weekText.isSelected()){
                            noDataText.setText("暂无每周任务");
                        }else if (monthText.isSelected()){
                            noDataText.setText("暂无每月任务");
                        }else {
                            // Quarter is the fallback whenever none of the other three tabs is
                            // selected.
                            noDataText.setText("暂无每季任务");
                        }
                    }else {
                        noDataLLay.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(noDataLLay, View.GONE);
                        taskRView.setVisibility(View.VISIBLE);
                        VdsAgent.onSetViewVisibility(taskRView, View.VISIBLE);
                        taskDetailAdapter.setTaskList(subTaskList);
                    }
                    break;
            }
        }
    };


    /**
     * Called by HomeFragment when must tasks arrive. An empty list empties the shown subset and
     * goes straight to the display step without a check-start request.
     */
    public void setTaskList(List<Task> taskList) {
        this.taskList = taskList;
        if (Utils.isEmpty(taskList)){
            subTaskList.clear();
            mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA));
        }else {
            checkStart();
        }
    }

    public void setHomeFragment(HomeFragment homeFragment){
        this.homeFragment = homeFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_must, container, false);
        initView(view);
        return view;
    }

    private void initView(View view){
        noDataLLay = view.findViewById(R.id.noDataLLay);
        noDataText = view.findViewById(R.id.noDataText);
        taskRView = view.findViewById(R.id.taskRView);
        // The adapter holds this fragment; onActivityResult later reads the adapter's clicked task
        // and report status.
        taskDetailAdapter = new TaskDetailAdapter(this);
        taskRView.setNestedScrollingEnabled(false);
        taskRView.setHasFixedSize(true);
        taskRView.setLayoutManager(new MyLinearLayoutManager(mActivity));
        taskRView.setAdapter(taskDetailAdapter);
        dayText = view.findViewById(R.id.dayText);
        weekText = view.findViewById(R.id.weekText);
        monthText = view.findViewById(R.id.monthText);
        seasonText = view.findViewById(R.id.seasonText);
        dayText.setOnClickListener(this);
        weekText.setOnClickListener(this);
        monthText.setOnClickListener(this);
        seasonText.setOnClickListener(this);

        // The day tab is selected before the first setTaskList, so the first filter uses the daily
        // sub-type.
        setSelected(dayText);
        Bundle bundle = getArguments();
        // HomeFragment sets the "data" argument when it creates this fragment; it is the must list
        // known at that time.
        setTaskList((List<Task>) bundle.getSerializable("data"));

        // 刷新
        SmartRefreshLayout refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(mActivity));
        refreshLayout.setEnableLoadMore(false);
        // The refresh indicator is closed at once, without waiting for the query; new data arrives
        // later through setTaskList.
        refreshLayout.setOnRefreshListener(layout -> {
            homeFragment.queryMustTask();
            layout.finishRefresh(true);
        });
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.dayText:
            case R.id.weekText:
            case R.id.monthText:
            case R.id.seasonText:
                setSelected((TextView) v);
                filterTaskList();
                break;
        }
    }

    /**
     * Leaves exactly one of the four tabs selected, shown in blue with fake bold; the others
     * become black and normal weight.
     */
    private void setSelected(TextView selectedTextView) {
        setUnselected(dayText);
        setUnselected(weekText);
        setUnselected(monthText);
        setUnselected(seasonText);

        selectedTextView.setSelected(true);
        selectedTextView.setTextColor(getResources().getColor(R.color.common_blue));
        selectedTextView.getPaint().setFakeBoldText(true);
    }

    private void setUnselected(TextView unSelectedTextView){
        unSelectedTextView.setSelected(false);
        unSelectedTextView.setTextColor(getResources().getColor(R.color.Black));
        unSelectedTextView.getPaint().setFakeBoldText(false);
    }

    /**
     * Maps the selected tab to its sub-type code; with no tab selected it returns the quarterly
     * code.
     */
    private int getSubType(){
        if (dayText.isSelected()){
            return TaskSubType.DAILY.getCode();
        }else if (weekText.isSelected()){
            return TaskSubType.WEEKLY.getCode();
        }else if (monthText.isSelected()){
            return TaskSubType.MONTHLY.getCode();
        }else {
            return TaskSubType.QUARTERLY.getCode();
        }
    }

    /**
     * Rebuilds the subset from taskList under a lock on this fragment, then posts a redraw. For
     * example, tasks with sub-types daily, weekly and daily under the day tab leave two tasks.
     */
    private void filterTaskList(){
        synchronized (this){
            int subType = getSubType();
            subTaskList.clear();
            for (Task task : taskList){
                if (task.getSubType() == subType){
                    subTaskList.add(task);
                }
            }
            mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA));
        }
    }

    private void checkStart() {
        // Captures the list this request is for, so the reply can tell whether it is still
        // current.
        List<Task> checkedList = taskList;
        List<Long> taskIdList = new ArrayList<>();
        for (Task task : taskList) {
            taskIdList.add(task.getId());
        }
        JSONObject params = new JSONObject();
        params.put("taskIdList", taskIdList);
        HttpUtils.commonPostOfJson(mActivity, "https://tasks.example/api/task/check-start", params.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                // A reply for a list that setTaskList has replaced since is dropped; the new
                // list's own check follows.
                if (checkedList != taskList) {
                    return;
                }
                BaseModel<Map<String, Boolean>> baseModel = GsonUtils.fromJson(result, new TypeToken<BaseModel<Map<String, Boolean>>>() {
                }.getType());
                // If handleBaseModel rejects the reply, the method stops and the previously shown
                // subset stays on screen.
                if (!Utils.handleBaseModel(mActivity, baseModel, result)) {
                    return;
                }
                // With null data, the canDo values are left unchanged, but the list is still
                // filtered and shown.
                if (baseModel.getData() != null){
                    Map<String, Boolean> map = baseModel.getData();
                    for (Task task : taskList) {
                        // The reply map is keyed by the task id as a string; an id missing from
                        // the map sets canDo to null.
                        task.setCanDo(map.get(String.valueOf(task.getId())));
                    }
                }
                filterTaskList();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only results of the adapter's preview request that return picked items; a null
        // intent or an empty item list does nothing.
        if (requestCode == TaskDetailAdapter.REQUEST_CODE_PREVIEW && resultCode == ImagePicker.RESULT_CODE_ITEMS){
            if (data == null){
                return;
            }
            ArrayList resultItems = (ArrayList) data.getSerializableExtra("extra_result_items");
            if (Utils.isEmpty(resultItems)) {
                return;
            }
            // Opens the report screen for the task and status the adapter recorded at the click,
            // along with the returned items.
            TaskReportActivity.actionStart(mActivity, taskDetailAdapter.getClickTask(), taskDetailAdapter.getReportStatus(), resultItems);
        }
    }
}
