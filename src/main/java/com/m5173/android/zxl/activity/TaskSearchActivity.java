/*
 * Searches the tasks created by one user by keyword and pages the results eight at a time. The
 * search button, the load-more footer, the adapter's cancel/finish callback and a successful
 * return from the modify screen all set pageIndex and call queryTaskList. Its network callback
 * rebuilds or extends taskList and posts REFRESH_DATA to mHandler, which either shows the empty
 * view or hands the list to the adapter. pageIndex must be reset to 1 before a fresh search,
 * because that is what makes the callback drop the old rows.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.TaskReportAdapter;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.BasePageData;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.MyLinearLayoutManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import java.util.ArrayList;
import java.util.List;

public class TaskSearchActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Message code handled by mHandler; when rows exist, msg.obj must carry a Boolean no-more-data
     * flag.
     */
    private static final int REFRESH_DATA = 1001;

    private RecyclerView taskRecyclerView;
    private LinearLayout backTeamSearch;
    private EditText searchTaskKeyWord;
    private TaskReportAdapter taskReportAdapter;
    /**
     * Accumulates every page fetched so far; cleared when page 1 arrives or when the keyword is
     * empty.
     */
    private List<Task> taskList = new ArrayList<>();
    /**
     * -1 means the Intent carried no userId, and getSearchUserId then falls back to the logged-in user.
     */
    private long searchUserId = -1;
    private LinearLayout searchButton;

    private SmartRefreshLayout refreshLayout;
    private LinearLayout noDataLLay;
    private TextView noDataText;
    /**
     * One-based page number sent with each request; only load-more increments it, every other
     * entry point resets it to 1.
     */
    private int pageIndex = 1;

    /**
     * 页面跳转
     *
     * @param context
     * @param userId   需要搜索的用户ID
     */
    public static void actionStart(Context context, long userId) {
        context.startActivity(new Intent(context, TaskSearchActivity.class).putExtra("userId", userId));
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == REFRESH_DATA) {
                // An empty list shows the empty view without reading msg.obj, which is why the
                // empty-keyword path can post REFRESH_DATA with no object attached.
                if (Utils.isEmpty(taskList)) {
                    noDataLLay.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                    noDataText.setText("暂无数据");
                } else {
                    // False after a page added rows, true after an empty page or a response that
                    // handleBaseModel rejected; true stops the footer from offering more loads.
                    Boolean noData = (Boolean) msg.obj;
                    refreshLayout.setNoMoreData(noData);
                    noDataLLay.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    taskReportAdapter.setSearchActivity(1);
                    // The adapter is given the same list instance each time, so later appends only
                    // need another notify.
                    taskReportAdapter.setTaskList(taskList);
                    taskReportAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_search);
        initView();
    }

    private void initView() {
        noDataLLay = findViewById(R.id.noDataLLay);
        noDataText = findViewById(R.id.noDataText);
        backTeamSearch = findViewById(R.id.backTeamSearch);
        backTeamSearch.setOnClickListener(this);
        searchUserId = getIntent().getLongExtra("userId", -1);

        taskRecyclerView = findViewById(R.id.taskSearchListView);
        searchTaskKeyWord = findViewById(R.id.searchTaskKeyWord);
        taskReportAdapter = new TaskReportAdapter(mActivity);
        taskReportAdapter.setCallback(new MyCallbackAdapter() {
            @Override
            public void onSuccess(String json) {
                // After a task is cancelled or finished from the list, the search is rerun from
                // page 1 so the list reflects the new state.
                if ("cancel_success".equals(json) || "finish_success".equals(json)) {
                    pageIndex = 1;
                    queryTaskList(searchTaskKeyWord.getText().toString());
                }
            }
        });
        taskRecyclerView.setNestedScrollingEnabled(false);
        taskRecyclerView.setHasFixedSize(true);
        taskRecyclerView.setLayoutManager(new MyLinearLayoutManager(mActivity));
        taskRecyclerView.setAdapter(taskReportAdapter);
        searchButton = findViewById(R.id.searchButton);
        searchButton.setOnClickListener(this);

        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshFooter(new ClassicsFooter(mActivity));
        // Pull-down refresh is off; new searches come only from the button, and the footer only
        // pages forward.
        refreshLayout.setEnableRefresh(false);
        // After a first search at page 1, the first load-more requests page 2 and the callback
        // appends to the existing rows.
        refreshLayout.setOnLoadMoreListener(layout -> {
            pageIndex++;
            queryTaskList(searchTaskKeyWord.getText().toString());
            // The footer is released at once, before the response arrives; whether more data
            // exists is applied later through mHandler.
            layout.finishLoadMore(true);
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backTeamSearch) {
            finish();
        } else if (id == R.id.searchButton) {
            Utils.hideKeyboard(mActivity);
            // Resetting to 1 makes the callback clear the previous search's rows.
            pageIndex = 1;
            queryTaskList(searchTaskKeyWord.getText().toString());
        }
    }

    /**
     * Prefers the id from the Intent; if none was passed, it uses the logged-in user's id, and
     * returns 0 when nobody is logged in.
     */
    private long getSearchUserId() {
        long userId = searchUserId;
        if (searchUserId == -1) {
            User user = MyApplication.getCurrentUser();
            if (user == null) {
                return 0;
            }
            userId = user.getId();
        }
        return userId;
    }

    private void queryTaskList(String searchTaskKeyWord) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("creatorId", getSearchUserId());
        // The page size is fixed at 8, so page 3 covers results 17 to 24.
        jsonObject.addProperty("pageSize", 8);
        jsonObject.addProperty("pageIndex", pageIndex);
        // With no keyword, no request is sent: the list is emptied and the empty view and a hint
        // toast are shown instead.
        if (TextUtils.isEmpty(searchTaskKeyWord)) {
            taskList.clear();
            mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA));
            ToastUtil.showDefaultToast(mActivity, "请输入任务关键字哦！");
            return;
        } else {
            jsonObject.addProperty("introduce", searchTaskKeyWord);
        }
        HttpUtils.commonPostOfJson(mActivity, "https://app.example/api/task/select", jsonObject.toString(),
                new MyCallbackAdapter() {
                    @Override
                    public void onSuccess(String json) {
                        BaseModel<BasePageData<Task>> baseModel = GsonUtils.fromJson(json, new TypeToken<BaseModel<BasePageData<Task>>>() {
                        }.getType());
                        // The list is cleared only once the response arrives, so old rows stay on
                        // screen while page 1 loads.
                        if (pageIndex == 1) {
                            taskList.clear();
                        }

                        // When handleBaseModel rejects the response, the rows already loaded are
                        // kept and load-more is switched off.
                        if (Utils.handleBaseModel(mActivity, baseModel, json)) {
                            if (baseModel != null && baseModel.getData() != null && !Utils.isEmpty(baseModel.getData().getList())) {
                                List<Task> dataList = baseModel.getData().getList();
                                taskList.addAll(dataList);
                                mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA, false));
                            } else {
                                // Only later pages report the end with a toast; an empty first
                                // page falls through to the empty view.
                                if (pageIndex > 1) {
                                    ToastUtil.showDefaultToast(mActivity, "无更多数据");
                                }
                                mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA, true));
                            }
                        } else {
                            mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA, true));
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //返回对应结果时从第一页重新查询
        if (requestCode == TaskCreateActivity.REQUEST_CODE_MODIFY && resultCode == TaskCreateActivity.RESULT_CODE_MODIFY_SUCCESS) {
            pageIndex = 1;
            queryTaskList(searchTaskKeyWord.getText().toString());
        }
    }
}
