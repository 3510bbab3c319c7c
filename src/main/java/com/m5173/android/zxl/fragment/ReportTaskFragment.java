/*
 * Shows one status page's tasks in a RecyclerView inside a pull-to-refresh layout, with an
 * empty-state message chosen by index. ReportFragment supplies the data through filterData. A
 * pull-to-refresh reports ON_PULL_REFRESH through callback and ends the spinner at once, without
 * waiting for new data. setFrom must be called before the view is created, because initView passes
 * from to the adapter only once.
 */
package com.m5173.android.zxl.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.TaskReportAdapter;
import com.m5173.android.zxl.callback.MyCallback;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.MyLinearLayoutManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import java.util.List;

/**
 * @description 汇报任务列表
 */
public class ReportTaskFragment extends BaseFragment {

    /**
     * Result string the parent recognises as a request to reload; it must stay equal on both
     * sides.
     */
    public final static String ON_PULL_REFRESH = "ON_PULL_REFRESH";

    private RecyclerView taskRView;
    private SmartRefreshLayout refreshLayout;
    private TaskReportAdapter taskReportAdapter;

    /**
     * Created with the fragment and used to queue list updates on its thread's looper.
     */
    private Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_task, container, false);
        initView(view);
        return view;
    }

    private LinearLayout noDataLLay;
    private TextView noDataText;

    private void initView(View view) {
        noDataLLay = view.findViewById(R.id.noDataLLay);
        noDataText = view.findViewById(R.id.noDataText);
        taskRView = view.findViewById(R.id.taskRView);

        taskReportAdapter = new TaskReportAdapter(mActivity);
        // The adapter reads from only here, so a later setFrom has no effect on an already created
        // view.
        taskReportAdapter.setFrom(from);
        taskRView.setNestedScrollingEnabled(false);
        taskRView.setHasFixedSize(true);

        taskRView.setLayoutManager(new MyLinearLayoutManager(mActivity));
        taskRView.setAdapter(taskReportAdapter);

        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(mActivity));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            // callback must already be set, since it is called without a null check; the spinner
            // finishes immediately after the parent is told.
            callback.onSuccess(ON_PULL_REFRESH);
            refreshlayout.finishRefresh(true);
        });
    }

    /**
     * Called before the view exists, taskReportAdapter is still null and the data is dropped, not
     * kept for later.
     */
    public void filterData(List<Task> data) {
        if (taskReportAdapter == null) {
            return;
        }
        // Posting defers the view changes to the handler's looper, after any work already queued
        // there.
        handler.post(() -> {
            if (Utils.isEmpty(data)) {
                taskRView.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(taskRView, View.GONE);
                noDataLLay.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(noDataLLay, View.VISIBLE);

                // The message depends on which page this fragment is, set through setIndex; an
                // index outside 0 to 4 leaves the previous text.
                if (index == 0) {
                    noDataText.setText("暂无执行超时任务");
                } else if (index == 1) {
                    noDataText.setText("暂无汇报超时任务");
                } else if (index == 2) {
                    noDataText.setText("暂无两项超时任务");
                } else if (index == 3) {
                    noDataText.setText("暂无不顺利任务");
                } else if (index == 4) {
                    noDataText.setText("暂无顺利任务");
                }

            } else {
                noDataLLay.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(noDataLLay, View.GONE);
                taskRView.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(taskRView, View.VISIBLE);
                // 数据填充
                taskReportAdapter.setTaskList(data);
                taskReportAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Posted to the RecyclerView so it runs after pending layout; with no items it does nothing.
     */
    public void scrollToBottom() {
        taskRView.post(() -> {
            if (taskReportAdapter.getItemCount() > 0) {
                taskRView.smoothScrollToPosition(taskReportAdapter.getItemCount() - 1);
            }
        });
    }

    /**
     * Receives ON_PULL_REFRESH when the user pulls to refresh.
     */
    private MyCallback callback;

    public void setCallback(MyCallback callback) {
        this.callback = callback;
    }

    /**
     * Page position 0 to 4, matching the approval types; it only selects the empty-state text.
     */
    private int index;
    private String from;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
