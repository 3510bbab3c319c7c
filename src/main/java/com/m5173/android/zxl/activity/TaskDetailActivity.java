/*
 * Shows one or more tasks in a RecyclerView together with whether the current user may act on
 * each. The list comes from the intent; when none is passed it is fetched, as a single task by id
 * when opened from the task list, otherwise as the history list. Whatever list results goes to
 * check-start, whose per-id booleans fill each task's canDo, and a handler message then hands the
 * list to the adapter. After a task change, screens opened from the task list close while others
 * reload; opening from an alarm also cancels the current alarm.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.lzy.imagepicker.ImagePicker;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.TaskDetailAdapter;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.AlarmUtil;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.MyLinearLayoutManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final int REFRESH_DATA = 1001;
    /**
     * Values of the "from" extra: FROM_TASK_LIST selects the single-task fetch, the retitle and
     * closing after a change, while FROM_ALARM_CLOCK cancels the alarm. Any other value, null
     * included, takes the history path.
     */
    public static final String FROM_ALARM_CLOCK = "alarm_clock";
    public static final String FROM_TASK_LIST = "task_list";
    private TextView titleText;
    private TaskDetailAdapter taskDetailAdapter;
    private List<Task> list;
    private long taskId;
    private String from;

    /**
     * The list is cast to Serializable to travel in the intent, so a list type that does not
     * implement it throws ClassCastException here.
     */
    public static void actionStart(Context context, long taskId, String from,
                                   List<Task> list) {
        context.startActivity(new Intent(context, TaskDetailActivity.class)
                .putExtra("taskId", taskId)
                .putExtra("from", from)
                .putExtra("taskList", (Serializable) list)

        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        initView();
    }

    private void initView() {
        LinearLayout backLLay = findViewById(R.id.backLLay);
        titleText = findViewById(R.id.titleText);
        RecyclerView taskRView = findViewById(R.id.taskRView);
        // -1 when the extra is missing; only queryOneTask uses it.
        taskId = getIntent().getLongExtra("taskId", -1);
        from = getIntent().getStringExtra("from");
        list = (List<Task>) getIntent().getSerializableExtra("taskList");

        backLLay.setOnClickListener(this);
        taskDetailAdapter = new TaskDetailAdapter(mActivity);
        // Adapter-reported task changes follow the same close-or-reload path as a successful
        // modify result.
        taskDetailAdapter.setTaskChangeCallback(new MyCallbackAdapter() {
            @Override
            public void onSuccess(String message) {
                finishOrQuery();
            }
        });
        taskRView.setNestedScrollingEnabled(false);
        taskRView.setHasFixedSize(true);
        taskRView.setLayoutManager(new MyLinearLayoutManager(mActivity));
        taskRView.setAdapter(taskDetailAdapter);
        queryTask();
        if (FROM_ALARM_CLOCK.equals(from)) {
            AlarmUtil.cancelCurrentAlarm(mActivity);
        }
    }

    private void queryTask() {
        // With no logged-in user nothing is fetched here.
        if (MyApplication.getCurrentUser() == null) {
            return;
        }
        // A passed-in list skips fetching but still goes through check-start, so canDo flags come
        // from the server either way.
        if (!Utils.isEmpty(list)) {
            checkStart();
        } else {
            if (FROM_TASK_LIST.equals(from)) {
                queryOneTask();
            } else {
                queryTaskList();
            }
        }
    }

    private void queryOneTask() {
        String taskDetailUrl = "https://app.example/api/task/details?id=" + taskId;
        HttpUtils.commonGet(mActivity, taskDetailUrl, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String message) {
                BaseModel<Task> baseModel = GsonUtils.fromJson(message, new TypeToken<BaseModel<Task>>() {
                }.getType());
                if (baseModel != null && baseModel.getData() != null) {
                    // The single task is wrapped in a fresh list so checkStart and refreshData
                    // treat it like a history list.
                    list = new ArrayList<>();
                    list.add(baseModel.getData());
                    checkStart();
                }
            }
        });

    }

    /**
     * Created while the activity is constructed, so it handles messages on that thread's looper;
     * network callbacks post REFRESH_DATA here so refreshData touches views through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == REFRESH_DATA) {
                refreshData();
            }
        }
    };

    /**
     * In task-list mode, a logged-out user closes the screen, and a first task whose executor id
     * differs from the user's id retitles the screen to the executor's name followed by "的任务"
     * (someone's task). The list, in any mode, is then given to the adapter.
     */
    @SuppressLint("SetTextI18n")
    private void refreshData() {
        if (FROM_TASK_LIST.equals(from) && !Utils.isEmpty(list)) {
            Task task = list.get(0);
            User currentUser = MyApplication.getCurrentUser();
            if (currentUser == null) {
                finish();
                return;
            }
            if (!task.getExecutorId().equals(currentUser.getId())) {
                titleText.setText(task.getExecutorName() + "的任务");
            }
        }
        taskDetailAdapter.setTaskList(list);
    }

    private void queryTaskList() {
        JsonObject jsonObject = new JsonObject();
        // The request body is an empty JSON object, "{}".
        HttpUtils.commonPostOfJson(mActivity, "https://app.example/api/task/select-history", jsonObject.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String message) {
                BaseModel<List<Task>> baseModel = GsonUtils.fromJson(message, new TypeToken<BaseModel<List<Task>>>() {
                }.getType());
                // An empty history goes through check-start too, whose reply always refreshes.
                if (baseModel != null && baseModel.getData() != null) {
                    list = baseModel.getData();
                    checkStart();
                }
            }
        });
    }

    /**
     * Posts {"taskIdList":[...]} with every task id. The reply maps id strings to Booleans: for
     * tasks 7 and 9 and a reply {"7":true}, task 7 gets true and task 9 gets the map's null.
     */
    private void checkStart() {
        List<Long> taskIdList = new ArrayList<>();
        for (Task task : list) {
            taskIdList.add(task.getId());
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("taskIdList", taskIdList);
        HttpUtils.commonPostOfJson(mActivity, "https://app.example/api/task/check-start", jsonObject.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String message) {
                BaseModel<Map<String, Boolean>> baseModel = GsonUtils.fromJson(message, new TypeToken<BaseModel<Map<String, Boolean>>>() {
                }.getType());
                // Even an unusable reply refreshes, so the list shows with whatever canDo values
                // the tasks already had.
                boolean canHandle = Utils.handleBaseModel(mActivity, baseModel, message);
                if (!canHandle) {
                    mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA));
                    return;
                }
                if (baseModel.getData() != null) {
                    Map<String, Boolean> canDoMap = baseModel.getData();
                    for (Task task : list) {
                        // Keys are looked up as String.valueOf(id) because the JSON object's keys
                        // are strings.
                        task.setCanDo(canDoMap.get(String.valueOf(task.getId())));
                    }
                }
                mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA));
            }

            @Override
            public void onFail(String error) {
                // A failed request also refreshes, so the fetched list still appears.
                mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TaskCreateActivity.REQUEST_CODE_MODIFY && resultCode == TaskCreateActivity.RESULT_CODE_MODIFY_SUCCESS) {
            //任务操作完成后关闭或重新查询
            finishOrQuery();
        } else if (requestCode == TaskDetailAdapter.REQUEST_CODE_PREVIEW && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            //选择完图片后处理
            if (data == null) {
                return;
            }
            // Selected images arrive under "extra_result_items"; a missing or empty selection does
            // nothing, otherwise the report screen opens with the task and report status the
            // adapter holds.
            ArrayList imageItems = (ArrayList) data.getSerializableExtra("extra_result_items");
            if (Utils.isEmpty(imageItems)) {
                return;
            }
            TaskReportActivity.actionStart(mActivity,
                    taskDetailAdapter.getClickTask(),
                    taskDetailAdapter.getReportStatus(),
                    imageItems);
        }
    }

    private void finishOrQuery() {
        if (FROM_TASK_LIST.equals(from)) {
            // finish is posted rather than called, so it runs after the current callback or result
            // handling has returned.
            mHandler.post(this::finish);
        } else {
            // Reloading the history goes on through check-start and a refresh.
            queryTaskList();
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.backLLay:
                finish();
                break;
        }
    }
}
