/*
 * Shows a project's problems in a paged list split into pending and processed tabs, with each
 * tab's total in its label. initView reads the launch extras, wires the views and selects the
 * pending tab, which resets to page 1 and sends the first query. Scrolling to the bottom asks for
 * the next page of the same status. Each reply updates that status's total and is dropped if the
 * tab or page has changed since it was sent. Otherwise it adds its rows to pageData and posts a
 * message so refreshDataLayout redraws the list or the empty view; refreshPage and
 * reducePendingNumOfProblem let other code reload the current tab or move one problem between the
 * two counts.
 */
package com.m5173.android.zxl.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.ProblemCollectAdapter;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.ProblemStatus;
import com.m5173.android.zxl.httpservice.IProblemService;
import com.m5173.android.zxl.httpservice.impl.ProblemServiceImpl;
import com.m5173.android.zxl.httpservice.request.QueryProblemRequest;
import com.m5173.android.zxl.httpservice.response.ProblemResponse;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.BasePageData;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.MyLinearLayoutManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import java.util.ArrayList;
import java.util.List;

public class ProblemCollectActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ProblemCollectActivity";

    /**
     * Rows asked for per query; the load-more listener moves pageIndex on by one page of this
     * size.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * 分页查询回调
     */
    private static final int QUERY_PAGE_DATA_CALLBACK = 1001;

    private IProblemService problemService = ProblemServiceImpl.getInstance();

    private List<ProblemResponse> pageData = new ArrayList<>();

    ProblemCollectAdapter problemCollectAdapter;

    /**
     * 1-based page of the current tab; each tab switch puts it back to 1, each load-more adds 1,
     * and queryPageData compares every reply against it.
     */
    private int pageIndex = 1;

    /**
     * Code of the tab now shown, used by load-more and refreshPage and to drop replies that belong
     * to the other tab.
     */
    private int status = ProblemStatus.PENDING.getCode();

    private TextView pending;

    private TextView processed;

    private LinearLayout noDataLayout;

    private TextView noDataText;

    private SmartRefreshLayout refreshLayout;

    private long projectId;

    /**
     * Totals shown in the two tab labels; they start from the launch extras and are replaced by
     * the total in each reply for that status.
     */
    private long numberOfProblems = 0;

    private long finishNumOfProblems = 0;

    // 标记当前的项目是否已经完成总结
    private boolean hasFinish;

    /**
     * Receives QUERY_PAGE_DATA_CALLBACK messages posted from the query callback, so the redraw
     * runs on the main thread the activity was created on; msg.obj is true when the reply brought
     * no rows or failed the base-model check.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == QUERY_PAGE_DATA_CALLBACK) {
                boolean empty = (boolean) msg.obj;
                refreshDataLayout(empty);
            }
            // Returning false lets the handler's own handleMessage also see the message.
            return false;
        }
    });

    /**
     * Packs the arguments into the extras that initView reads back; a projectId of zero or less
     * makes the screen close at once.
     */
    public static void actionStart(Context context, long projectId, long numberOfProblems, long finishNumOfProblems, boolean hasFinish) {
        Intent intent = new Intent(context, ProblemCollectActivity.class);
        intent.putExtra("projectId", projectId);
        intent.putExtra("numberOfProblems", numberOfProblems);
        intent.putExtra("finishNumOfProblems", finishNumOfProblems);
        intent.putExtra("hasFinish", hasFinish);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_problem_collect);
        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        projectId = intent.getLongExtra("projectId", -1);
        // A missing id defaults to -1, so both a missing and a non-positive id end here with a
        // toast and finish before any view is wired.
        if (projectId <= 0) {
            ToastUtil.showDefaultToast(this, "项目ID参数不能为空！");
            finish();
            return;
        }
        hasFinish = intent.getBooleanExtra("hasFinish", false);
        LinearLayout goBackBtn = findViewById(R.id.goBackBtn);
        this.pending = findViewById(R.id.pending);
        this.processed = findViewById(R.id.processed);
        noDataLayout = findViewById(R.id.noDataLLay);
        noDataText = findViewById(R.id.noDataText);

        goBackBtn.setOnClickListener(this);
        this.pending.setOnClickListener(this);
        this.processed.setOnClickListener(this);

        this.numberOfProblems = intent.getLongExtra("numberOfProblems", 0L);
        this.finishNumOfProblems = intent.getLongExtra("finishNumOfProblems", 0L);
        setDisplayProblemNum();

        LinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        problemCollectAdapter = new ProblemCollectAdapter(this, hasFinish);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(problemCollectAdapter);
        // Going through the click path resets the page, sets the status and sends the first query;
        // the reply reaches the views later through the handler.
        onClick(this.pending);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshFooter(new ClassicsFooter(mActivity));
        // Pull-to-refresh is off; only loading further pages is used.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            pageIndex += 1;
            queryPageData(projectId, status, pageIndex, PAGE_SIZE);
            // The footer is closed right away rather than on the reply; whether more pages remain
            // is set later by refreshDataLayout through setNoMoreData.
            refreshLayout.finishLoadMore(true);
        });
    }

    /**
     * Clears the highlight from both tabs before marking the given one, so exactly one tab is
     * selected and blue.
     */
    private void setTypeSelected(TextView view) {
        this.pending.setSelected(false);
        this.pending.setTextColor(ContextCompat.getColor(this, R.color.Black));
        this.processed.setSelected(false);
        this.processed.setTextColor(ContextCompat.getColor(this, R.color.Black));
        view.setSelected(true);
        view.setTextColor(ContextCompat.getColor(this, R.color.common_blue));
    }


    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Both tab cases set the status and page fields before querying, so the new reply passes
        // the stale check and replies for the earlier tab or page are dropped.
        switch (v.getId()) {
            case R.id.goBackBtn:
                this.finish();
                break;
            case R.id.pending:
                pageIndex = 1;
                status = ProblemStatus.PENDING.getCode();
                queryPageData(projectId, ProblemStatus.PENDING.getCode(), pageIndex, PAGE_SIZE);
                setTypeSelected(this.pending);
                break;
            case R.id.processed:
                pageIndex = 1;
                status = ProblemStatus.PROCESSED.getCode();
                queryPageData(projectId, ProblemStatus.PROCESSED.getCode(), pageIndex, PAGE_SIZE);
                setTypeSelected(this.processed);
                break;
        }
    }

    /**
     * 分页查询数据
     */
    private void queryPageData(long projectId, int status, int pageIndex, int pageSize) {
        // The callback below reads these parameters, not the fields, so each reply is judged by
        // the status and page it was sent for.
        QueryProblemRequest request = new QueryProblemRequest();
        request.setProjectId(projectId);
        request.setStatus(status);
        request.setPageIndex(pageIndex);
        request.setPageSize(pageSize);
        problemService.query(request, this, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                Log.i(TAG, "onSuccess: " + result);
                BaseModel<BasePageData<ProblemResponse>> baseModel = GsonUtils.fromJson(result, new TypeToken<BaseModel<BasePageData<ProblemResponse>>>() {
                }.getType());
                // Totals are updated even for replies later dropped as stale, and go to the
                // counter of the status that was queried, not of the tab now shown.
                if (baseModel != null && baseModel.getData() != null) {
                    if (status == ProblemStatus.PENDING.getCode()) {
                        numberOfProblems = baseModel.getData().getTotal();
                    } else {
                        finishNumOfProblems = baseModel.getData().getTotal();
                    }
                }
                // A late reply for a tab or page the list has moved on from is dropped, so it cannot
                // clear or extend the rows now shown.
                if (status != ProblemCollectActivity.this.status || pageIndex != ProblemCollectActivity.this.pageIndex) {
                    return;
                }
                // A first page replaces the list and later pages append. Clearing before the
                // success check means a failed first page leaves the list empty, so the empty view
                // is shown.
                if (pageIndex == 1) {
                    pageData.clear();
                }
                boolean handleSuccess = Utils.handleBaseModel(mActivity, baseModel, result);
                if (!handleSuccess) {
                    handler.sendMessage(handler.obtainMessage(QUERY_PAGE_DATA_CALLBACK, true));
                    return;
                }
                // Example: page 2 with 20 rows appends them and posts false; page 3 with no rows
                // posts true, so the footer shows there is no more data.
                if (baseModel != null && baseModel.getData() != null && !Utils.isEmpty(baseModel.getData().getList())) {
                    List<ProblemResponse> list = baseModel.getData().getList();
                    pageData.addAll(list);
                    problemCollectAdapter.setPageData(pageData);
                    handler.sendMessage(handler.obtainMessage(QUERY_PAGE_DATA_CALLBACK, false));
                } else {
                    handler.sendMessage(handler.obtainMessage(QUERY_PAGE_DATA_CALLBACK, true));
                }
            }

            @Override
            public void onFail(String e) {
                super.onFail(e);
                Log.e(TAG, "onFail: " + e);
            }
        });
    }

    /**
     * 刷新问题列表
     */
    private void refreshDataLayout(boolean empty) {
        // With no rows at all the list is hidden and the empty view shown whatever empty says;
        // otherwise empty only decides whether more pages may load.
        if (Utils.isEmpty(pageData)) {
            noDataLayout.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(noDataLayout, View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(refreshLayout, View.GONE);
            noDataText.setText("暂无数据");
        } else {
            refreshLayout.setNoMoreData(empty);
            noDataLayout.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(noDataLayout, View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(refreshLayout, View.VISIBLE);
            problemCollectAdapter.notifyDataSetChanged();
        }
        setDisplayProblemNum();
    }

    private void setDisplayProblemNum() {
        this.pending.setText("待处理(" + numberOfProblems + ")");
        this.processed.setText("已处理(" + finishNumOfProblems + ")");
    }

    /**
     * 刷新当前页面
     */
    public void refreshPage() {
        // Re-runs the current tab's click path, which reloads that tab from page 1.
        if (status == ProblemStatus.PENDING.getCode()) {
            onClick(this.pending);
        } else {
            onClick(this.processed);
        }
    }

    /**
     * 待处理数量自减1，已处理数量加1
     */
    public void reducePendingNumOfProblem() {
        // Example: 3 pending and 5 processed become 2 and 6; with 0 pending the pending count
        // stays 0 but processed still rises by one.
        this.numberOfProblems -= 1;
        if (numberOfProblems < 0) {
            numberOfProblems = 0;
        }
        this.finishNumOfProblems += 1;
        // Passing false redraws the labels and, when rows are shown, lets loading more work again.
        refreshDataLayout(false);
    }
}
