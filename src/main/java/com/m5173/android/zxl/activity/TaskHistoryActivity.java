/*
 * Pages backwards through a task's history into a ReportTaskFragment, PAGE_SIZE tasks per request.
 * Starting from the intent's taskId, each page is put in front of data and its first task's id
 * becomes the cursor for the next request, which the fragment's pull-to-refresh callback triggers.
 * The handler then refills the fragment from the whole accumulated list. An empty page sets
 * noMoreData, after which search only shows a toast.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.fragment.ReportTaskFragment;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class TaskHistoryActivity extends BaseFragmentActivity implements View.OnClickListener {

    private static final int QUERY_HISTORY_TASK_SUCCESS = 1001;
    private ReportTaskFragment historyFragment;
    /**
     * Every page received so far, oldest at the front; while it is empty the next request includes
     * the opening task.
     */
    private List<Task> data = new ArrayList<>();
    private static final int PAGE_SIZE = 5;
    //初始任务id
    private long taskId;
    //下一个查询的任务id
    private long lastTaskId;
    /**
     * Never reset here, so once set every further pull only shows the "no more data" toast.
     */
    private boolean noMoreData = false;

    public static void actionStart(Context context, long taskId) {
        context.startActivity(new Intent(context, TaskHistoryActivity.class).putExtra("taskId", taskId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_history);
        initView();
    }

    private void initView() {
        ImageView backImg = findViewById(R.id.backImg);
        backImg.setOnClickListener(this);
        taskId = getIntent().getLongExtra("taskId", -1);
        // The cursor begins at the opening task; -1 if the extra is missing.
        lastTaskId = taskId;
        historyFragment = new ReportTaskFragment();
        historyFragment.setIndex(-1);
        historyFragment.setFrom(getClass().getSimpleName());
        historyFragment.setCallback(new MyCallbackAdapter() {
            @Override
            public void onSuccess(String message) {
                // Only the ON_PULL_REFRESH message loads another page; other messages are ignored.
                if ("ON_PULL_REFRESH".equals(message)) {
                    search();
                }
            }
        });

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        VdsAgent.onFragmentTransactionReplace(transaction, R.id.historyFLay, historyFragment,
                transaction.replace(R.id.historyFLay, historyFragment));
        transaction.commit();
        // The first page is requested right after the fragment is committed.
        search();
    }

    private void search() {
        if (noMoreData) {
            ToastUtil.showDefaultToast(mActivity, "没有更多数据了");
            return;
        }
        // containsOwn is 1 only until the first page has arrived, so the opening task itself is
        // included once. Later pages send 0. For example, a start at id 100 sends {id:100,
        // containsOwn:1}. If that page's first task is 80 (or 100 itself, with no earlier
        // history), the next request sends {id:80 (or 100), containsOwn:0}.
        int containsOwn = data.isEmpty() ? 1 : 0;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", lastTaskId);
        jsonObject.addProperty("containsOwn", containsOwn);
        jsonObject.addProperty("pageSize", PAGE_SIZE);
        HttpUtils.commonPostOfJson(mActivity,
                "https://app.example/api/task/history",
                jsonObject.toString(),
                new MyCallbackAdapter() {
                    @Override
                    public void onSuccess(String message) {
                        BaseModel<List<Task>> baseModel = GsonUtils.fromJson(message, new TypeToken<BaseModel<List<Task>>>() {
                        }.getType());

                        boolean canHandle = Utils.handleBaseModel(mActivity, baseModel, message);
                        // An unusable reply changes no state, so the cursor stays and the next
                        // pull asks for the same page.
                        if (!canHandle) {
                            return;
                        }

                        if (Utils.isEmpty(baseModel.getData())) {
                            noMoreData = true;
                            ToastUtil.showDefaultToast(mActivity, "没有更多数据了");
                            return;
                        }
                        List<Task> newData = baseModel.getData();
                        // Prepending keeps older pages above newer ones: data [100, 105] plus page
                        // [80, 85, 90] becomes [80, 85, 90, 100, 105].
                        data.addAll(0, newData);
                        // The flag is true only for the first page, which scrolls the list to the
                        // bottom.
                        mHandler.sendMessage(mHandler.obtainMessage(QUERY_HISTORY_TASK_SUCCESS, (data.size() == newData.size())));
                        // Set after the message is sent; the handler reads data, not the cursor,
                        // so the order does not affect the display.
                        lastTaskId = newData.get(0).getId();
                    }
                });
    }

    /**
     * Built during construction, so it runs on that thread's looper; obj carries the scroll flag
     * as a Boolean.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == QUERY_HISTORY_TASK_SUCCESS) {
                boolean scrollToBottom = (boolean) msg.obj;
                // The fragment receives the whole accumulated list each time, not just the new
                // page.
                historyFragment.filterData(data);
                if (scrollToBottom) {
                    historyFragment.scrollToBottom();
                }
            }
        }
    };


    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.backImg:
                finish();
                break;

            default:
                break;
        }
    }

}
