/*
 * Shows the user's pending tasks in a pull-to-refresh list, or an empty-state message when there
 * are none. A task list arrives either from the fragment arguments when the view is built or later
 * through setTaskList. A non-empty list is first sent to the server, which answers which tasks may
 * be started; each task's flag is set from that answer before the list is drawn. Every redraw goes
 * through REFRESH_DATA on mHandler, which picks the empty view or the list from the current
 * taskList. Pull-to-refresh asks the owning HomeFragment to query again, so setHomeFragment must
 * be called before the user can pull.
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
import com.lzy.imagepicker.ImagePicker;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.TaskReportActivity;
import com.m5173.android.zxl.adapter.TaskDetailAdapter;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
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

public class HomeWaitFragment extends BaseFragment {

    /**
     * Message code for mHandler that redraws the view from the current taskList.
     */
    private final static int REFRESH_DATA = 1001;

    private LinearLayout noDataLLay;
    private TextView noDataText;
    private RecyclerView taskRView;

    private HomeFragment homeFragment;
    private TaskDetailAdapter taskDetailAdapter;

    /**
     * Current list; checkStart compares against this reference to tell whether a reply still
     * belongs to it.
     */
    private List<Task> taskList;

    /**
     * An empty or null list goes straight to the redraw and shows the empty state; a non-empty
     * list is drawn only after checkStart's reply arrives.
     */
    public void setTaskList(List<Task> taskList) {
        this.taskList = taskList;
        if (Utils.isEmpty(taskList)) {
            mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA));
        } else {
            checkStart();
        }
    }

    public void setHomeFragment(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_wait, container,false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        noDataLLay = view.findViewById(R.id.noDataLLay);
        noDataText = view.findViewById(R.id.noDataText);
        taskRView = view.findViewById(R.id.taskRView);

        taskDetailAdapter = new TaskDetailAdapter(this);
        // With nested scrolling off, the RecyclerView does not hand scroll events to a
        // nested-scrolling parent.
        taskRView.setNestedScrollingEnabled(false);
        taskRView.setHasFixedSize(true);
        taskRView.setLayoutManager(new MyLinearLayoutManager(mActivity));
        taskRView.setAdapter(taskDetailAdapter);

        // The arguments must hold the initial list under "data"; a null or empty value shows the
        // empty state.
        List<Task> initialTaskList = (List<Task>) getArguments().getSerializable("data");
        setTaskList(initialTaskList);

        //下拉刷新
        SmartRefreshLayout refreshLayout = view.findViewById(R.id.refreshLayout);
        //设置 Header 为经典样式
        refreshLayout.setRefreshHeader(new ClassicsHeader(mActivity));
        //禁用加载更多
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(layout -> {
            //刷新
            homeFragment.queryWaitTask();
            // The refresh indicator is closed right away, without waiting for queryWaitTask to
            // finish.
            layout.finishRefresh(true);
        });
    }


    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH_DATA: {
                    // Reads taskList at handling time, so a message posted for an older list still
                    // draws the newest one.
                    if (Utils.isEmpty(taskList)) {
                        taskRView.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(taskRView, View.GONE);
                        noDataLLay.setVisibility(View.VISIBLE);
                        VdsAgent.onSetViewVisibility(noDataLLay, View.VISIBLE);
                        noDataText.setText("暂无待办任务");
                    } else {
                        noDataLLay.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(noDataLLay, View.GONE);
                        taskRView.setVisibility(View.VISIBLE);
                        VdsAgent.onSetViewVisibility(taskRView, View.VISIBLE);
                        taskDetailAdapter.setTaskList(taskList);
                    }
                    break;
                }
            }
        }
    };

    private void checkStart() {
        // Captured so the callback can detect a newer list; the identity check uses this
        // reference, not the contents.
        List<Task> checkedList = taskList;
        // Builds a body of the form {"taskIdList":[id1,id2,...]} in list order.
        List<Object> taskIdList = new ArrayList<>();
        for (Task task : taskList) {
            taskIdList.add(task.getId());
        }
        JSONObject object = new JSONObject();
        object.put("taskIdList", taskIdList);
        HttpUtils.commonPostOfJson(mActivity, "https://tasks.example/api/task/check-start", object.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String responseString) {
                // A reply for a list that setTaskList has replaced since is dropped; the new
                // list's own check follows.
                if (checkedList != taskList) {
                    return;
                }
                BaseModel<Map<String, Boolean>> baseModel = GsonUtils.fromJson(responseString, new TypeToken<BaseModel<Map<String, Boolean>>>() {
                }.getType());
                // When handleBaseModel rejects the reply, nothing is redrawn and the views keep
                // their previous state.
                if (!Utils.handleBaseModel(mActivity, baseModel, responseString)) {
                    return;
                }
                if (baseModel.getData() != null) {
                    Map<String, Boolean> dataMap = baseModel.getData();
                    for (Task task : taskList) {
                        // Keys are the ids as strings: a task with id 42 reads key "42"; an id
                        // missing from the map sets the flag to null.
                        Boolean isStart = dataMap.get(String.valueOf(task.getId()));
                        task.setCanDo(isStart);
                    }
                }
                // The redraw runs even when data is null, in which case the tasks keep whatever
                // flags they had.
                mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the image preview started from the adapter; only a result carrying picked items
        // under "extra_result_items" opens the report page, using the task and status the adapter
        // recorded for the click.
        if (requestCode == TaskDetailAdapter.REQUEST_CODE_PREVIEW && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null) {
                ArrayList imageItems = (ArrayList) data.getSerializableExtra("extra_result_items");
                if (Utils.isEmpty(imageItems)) {
                    return;
                }
                //跳转到任务上报页上传照片
                TaskReportActivity.actionStart(mActivity, taskDetailAdapter.getClickTask(), taskDetailAdapter.getReportStatus(), imageItems);
            }
        }
    }


}
