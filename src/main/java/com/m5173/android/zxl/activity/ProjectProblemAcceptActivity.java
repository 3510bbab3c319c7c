/*
 * Shows a paged list of problems for one project batch and lets the user pick some of them before
 * moving on to ProjectAcceptActivity. The project id and batch number come from the first report
 * in the ReportAndCommentVO passed in the intent. initView sets up the views and starts
 * queryCommentList. That method posts a JSON query, updates commentList and pageIndex inside the
 * response callback, and then sends a message to mHandler, which updates the refresh footer and
 * the adapter. Pull-to-refresh resets pageIndex to 1, load-more increments it, and a failed load
 * moves it back one page.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.ProjectProblemAcceptAdapter;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.httpservice.response.ProblemResponse;
import com.m5173.android.zxl.httpservice.response.ReportResponse;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.BasePageData;
import com.m5173.android.zxl.model.ReportAndCommentVO;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.MyLinearLayoutManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class ProjectProblemAcceptActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Sent as pageSize with every query.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Message codes handled by mHandler; a success message carries a Boolean no-more-data flag in
     * obj.
     */
    private static final int QUERY_PROBLEM_SUCCESS = 1001;
    private static final int QUERY_PROBLEM_FAIL = 1002;

    private ProjectProblemAcceptAdapter problemAcceptAdapter;
    /**
     * This is the list handed to the adapter, so clearing or appending here changes what
     * notifyDataSetChanged shows.
     */
    private List<ProblemResponse> commentList = new ArrayList<>();
    private SmartRefreshLayout refreshLayout;
    /**
     * One-based page number of the page being requested.
     */
    private int pageIndex = 1;
    /**
     * Both values are copied from the first report in initView, sent with every query and
     * forwarded by gotoProjectAccept.
     */
    private Long projectId;
    private String batchNo;

    /**
     * The extra key must match the one initView reads back with getSerializableExtra.
     */
    public static void actionStart(Context context, ReportAndCommentVO reportAndCommentVO) {
        Intent intent = new Intent(context, ProjectProblemAcceptActivity.class);
        intent.putExtra("reportAndCommentVO", reportAndCommentVO);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_problem_accept);
        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        ReportAndCommentVO reportAndCommentVO = (ReportAndCommentVO) intent.getSerializableExtra("reportAndCommentVO");
        // With no VO or an empty report list there is no project to query, so the screen closes.
        // The return stops the views from being wired and stops any request.
        if(reportAndCommentVO == null || CollectionUtils.isEmpty(reportAndCommentVO.getReportList())) {
            ToastUtil.showDefaultToast(mActivity, "无问题信息");
            this.finish();
            return;
        }
        List<ReportResponse> reportList = reportAndCommentVO.getReportList();
        // Only the first report's project id and batch number are used.
        ReportResponse reportResponse = reportList.get(0);
        this.projectId = reportResponse.getProjectId();
        this.batchNo = reportResponse.getBatchNo();
        LinearLayout problemAcceptGoBackBtn = findViewById(R.id.problemAcceptGoBackBtn);
        TextView problemAcceptSubmitText = findViewById(R.id.problemAcceptSubmitText);
        RecyclerView problemRecyclerView = findViewById(R.id.problemRView);
        problemRecyclerView.setLayoutManager(new MyLinearLayoutManager(mActivity));
        problemRecyclerView.setNestedScrollingEnabled(false);
        this.problemAcceptAdapter = new ProjectProblemAcceptAdapter(mActivity, this.commentList);
        problemRecyclerView.setAdapter(problemAcceptAdapter);

        problemAcceptGoBackBtn.setOnClickListener(this);
        problemAcceptSubmitText.setOnClickListener(this);

        queryCommentList();

        this.refreshLayout = this.findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this.mActivity));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this.mActivity));
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                // Advances to the next page before querying. The spinner is finished at once
                // rather than when the response arrives.
                ProjectProblemAcceptActivity.this.pageIndex++;
                queryCommentList();
                refreshlayout.finishLoadMore(true);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                // Resetting to page 1 makes the success callback clear the list, so the refreshed
                // page replaces the old rows.
                ProjectProblemAcceptActivity.this.pageIndex = 1;
                queryCommentList();
                refreshlayout.finishRefresh(true);
            }
        });
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.problemAcceptGoBackBtn:
                finish();
                break;
            case R.id.problemAcceptSubmitText:
                gotoProjectAccept();
                break;
            default:
                break;
        }
    }

    public void queryCommentList() {
        JsonObject params = new JsonObject();
        params.addProperty("projectId", projectId);
        params.addProperty("batchNo", this.batchNo);
        // Fixed filter values sent with every query.
        params.addProperty("type", 1);
        params.addProperty("adopt", false);
        params.addProperty("pageIndex", pageIndex);
        params.addProperty("pageSize", PAGE_SIZE);

        HttpUtils.commonPostOfJson(this.mActivity, "https://api.example/api/comment/select", params.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String jsonResponse) {
                BaseModel<BasePageData<ProblemResponse>> baseModel = GsonUtils.fromJson(jsonResponse, new TypeToken<BaseModel<BasePageData<ProblemResponse>>>() {
                }.getType());
                // A response rejected by handleBaseModel sends QUERY_PROBLEM_FAIL, and that closes
                // the activity.
                if (!Utils.handleBaseModel(mActivity, baseModel, jsonResponse)) {
                    mHandler.sendMessage(mHandler.obtainMessage(QUERY_PROBLEM_FAIL));
                    return;
                }
                // Only page 1 clears the list, so later pages append to the rows already loaded.
                if (pageIndex == 1) {
                    ProjectProblemAcceptActivity.this.commentList.clear();
                }

                if (!Utils.handleBaseModel(mActivity, baseModel, jsonResponse)) {
                    if (pageIndex > 1) {
                        ProjectProblemAcceptActivity.this.pageIndex--;
                    }
                    mHandler.sendMessage(mHandler.obtainMessage(QUERY_PROBLEM_SUCCESS, false));
                    return;
                }

                // An empty or missing page marks no more data, and the footer stops offering
                // load-more. For example, if page 3 comes back empty, setNoMoreData(true) is
                // called and pageIndex stays at 3.
                if (baseModel == null || baseModel.getData() == null || Utils.isEmpty(baseModel.getData().getList())) {
                    mHandler.sendMessage(mHandler.obtainMessage(QUERY_PROBLEM_SUCCESS, true));
                    return;
                }

                // Rows are appended in the order the server returns them.
                ProjectProblemAcceptActivity.this.commentList.addAll(baseModel.getData().getList());
                mHandler.sendMessage(mHandler.obtainMessage(QUERY_PROBLEM_SUCCESS, false));

            }

            @Override
            public void onFail(String errorResponse) {
                // Moves back to the last page that loaded, so a later load-more asks for the same
                // page again; for example, 3 becomes 2. Page 1 is never lowered.
                if (pageIndex > 1) {
                    ProjectProblemAcceptActivity.this.pageIndex--;
                }
                mHandler.sendMessage(mHandler.obtainMessage(QUERY_PROBLEM_FAIL, false));
            }
        });

    }

    /**
     * Hands the problems selected in the adapter, with the project id and batch number, to the
     * accept screen, then closes this one so Back does not return here.
     */
    public void gotoProjectAccept() {
        List<ProblemResponse> selectProblem = problemAcceptAdapter.getSelectProblem();
        ProjectAcceptActivity.actionStart(mActivity, selectProblem, this.projectId, this.batchNo, false);
        this.finish();
    }

    /**
     * Runs on the main looper of the thread that creates the activity, so the adapter and refresh
     * layout are updated there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case QUERY_PROBLEM_SUCCESS:
                    // The cast needs a Boolean in obj; every QUERY_PROBLEM_SUCCESS message sent in
                    // queryCommentList carries one.
                    boolean noMoreData = (boolean) msg.obj;
                    ProjectProblemAcceptActivity.this.refreshLayout.setNoMoreData(noMoreData);
                    ProjectProblemAcceptActivity.this.problemAcceptAdapter.notifyDataSetChanged();
                    break;
                case QUERY_PROBLEM_FAIL:
                    // Every failure message closes the screen; the obj value is ignored.
                    ProjectProblemAcceptActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    };
}
