/*
 * Shows one project and a paged list of its problem reports with their comments, filtered by a
 * status chosen from a dropdown menu. Loading starts with the project details. Once they arrive,
 * reports are requested five per page, either for the project's own status or for the status the
 * user last picked. Network callbacks hand view updates to mHandler as messages, and the handler
 * closes the screen, updates the refresh footer and adapter, or refreshes the menu.
 * Pull-to-refresh, a menu pick and a matching project-change broadcast all reload from page one;
 * load-more advances the page and steps it back if the request fails.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.ProjectProblemReportAdapter;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.PermissionEnum;
import com.m5173.android.zxl.enums.ProjectStatus;
import com.m5173.android.zxl.httpservice.response.ReportAndCommentResponse;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Project;
import com.m5173.android.zxl.model.ReportAndCommentVO;
import com.m5173.android.zxl.util.CommonConstants;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ProjectUtil;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.MyLinearLayoutManager;
import com.m5173.android.zxl.view.popup.ProjectStatusPopWindow;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ProjectDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message codes handled by mHandler; QUERY_REPORT_SUCCESS carries a Boolean that tells whether
     * the report list has reached its end.
     */
    private final static int QUERY_PROJECT_FAIL = 1002;
    private final static int QUERY_REPORT_SUCCESS = 1003;
    private final static int STATUS_CHANGE_MENU = 1004;
    /**
     * Sent as pageSize with every report request.
     */
    private final static int PAGE_SIZE = 5;

    private SmartRefreshLayout refreshLayout;
    private RecyclerView projectProblemReportRecycler;
    private ProjectProblemReportAdapter reportAdapter;
    private ImageView progressBtn;

    private ProjectStatusPopWindow progressMenu;

    private boolean hasEditPermission;

    /**
     * Read from the intent extra in onCreate; it is -1 when the extra is absent, and -1 is then
     * still used in the request URL.
     */
    private Long projectId;
    /**
     * Latest project returned by the server; null until the first details request succeeds, and
     * compared with each new result to detect a status change.
     */
    private Project project;
    private ArrayList<ReportAndCommentVO> reportList = new ArrayList<>();
    /**
     * 1-based page of the report list; reset to 1 by refresh, menu picks and broadcasts, advanced
     * by load-more and stepped back when a later page fails.
     */
    private int pageIndex = 1;
    /**
     * Status whose reports are listed; null until the first report request, and load-more does
     * nothing while it is null.
     */
    private Integer status;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Sent when the project cannot be loaded or no longer exists; the screen closes.
                case QUERY_PROJECT_FAIL:
                    finish();
                    break;
                case QUERY_REPORT_SUCCESS:
                    // A new project has no status menu, so the button is hidden. For any other
                    // status it is shown, and the menu is built on first use and reused afterwards.
                    if (project.getStatus() == ProjectStatus.NEW_PROJECT.getCode()) {
                        progressBtn.setVisibility(View.GONE);
                    } else {
                        progressBtn.setVisibility(View.VISIBLE);
                        createMenu();
                    }
                    // true means no further page should be loaded, which puts the load-more footer
                    // into its no-more-data state.
                    Boolean isEnd = (Boolean) msg.obj;
                    refreshLayout.setNoMoreData(isEnd);
                    reportAdapter.notifyDataSetChanged();
                    // Only a fresh first page scrolls back to the top; appended pages keep the
                    // scroll position.
                    if (pageIndex == 1) {
                        projectProblemReportRecycler.smoothScrollToPosition(0);
                    }
                    break;
                case STATUS_CHANGE_MENU:
                    // The menu exists only after the first QUERY_REPORT_SUCCESS, so a status
                    // change that arrives earlier is picked up when createMenu builds the menu
                    // from project.getStatus().
                    if (null != progressMenu) {
                        progressMenu.changeStatus(project.getStatus());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the status menu once, seeded with the project's status and the edit permission; later
     * status changes reach it through STATUS_CHANGE_MENU rather than a rebuild.
     */
    private void createMenu() {
        if (null == progressMenu) {
            progressMenu = new ProjectStatusPopWindow(mActivity, project.getStatus(), hasEditPermission
                    , new MyCallbackAdapter() {
                        @Override
                        public void onSuccess(String data) {
                            // An empty string only restores the normal button icon. Otherwise the
                            // string is a status code, parsed with Integer.parseInt (a non-numeric
                            // value throws), and the list reloads from page one for that status.
                            if (TextUtils.isEmpty(data)) {
                                progressBtn.setImageResource(R.mipmap.progress);
                            } else {
                                status = Integer.parseInt(data);
                                pageIndex = 1;
                                queryReportData(status);
                            }
                        }
                    });
        }
    }

    /**
     * Starts the screen for one project; the id travels as a long extra under "projectId".
     */
    public static void actionStart(Context context, Long projectId) {
        context.startActivity(new Intent(context, ProjectDetailActivity.class)
                .putExtra("projectId", projectId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_detail);

        // The views, the adapter and the receiver must exist before the first request, because its
        // callbacks write to them.
        initView();

        projectId = getIntent().getLongExtra("projectId", -1);
        queryProjectById();
    }

    /**
     * Registering the receiver here is paired with unregistering it in onDestroy.
     */
    private void initView() {
        LinearLayout backLLay = findViewById(R.id.backLLay);
        ImageView modifyImg = findViewById(R.id.modifyImg);
        progressBtn = findViewById(R.id.progressBtn);

        backLLay.setOnClickListener(this);
        modifyImg.setOnClickListener(this);
        progressBtn.setOnClickListener(this);

        projectProblemReportRecycler = findViewById(R.id.projectProblemReportRecycler);
        MyLinearLayoutManager manager = new MyLinearLayoutManager(mActivity);
        projectProblemReportRecycler.setLayoutManager(manager);
        projectProblemReportRecycler.setNestedScrollingEnabled(false);
        projectProblemReportRecycler.setHasFixedSize(true);
        reportAdapter = new ProjectProblemReportAdapter(mActivity, reportList);
        projectProblemReportRecycler.setAdapter(reportAdapter);

        // Read once; it decides both the edit button's visibility and how the status menu is built
        // and placed.
        hasEditPermission = MyApplication.validatePermission(PermissionEnum.PROJECT_EDIT);
        modifyImg.setVisibility(hasEditPermission ? View.VISIBLE : View.GONE);

        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(mActivity));
        refreshLayout.setRefreshFooter(new ClassicsFooter(mActivity));
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // No report request has run yet, so there is no status to page through.
                if (status == null) {
                    return;
                }
                pageIndex++;
                queryReportData(status);
                // The footer is closed right away; the result arrives later through
                // QUERY_REPORT_SUCCESS, which sets the no-more-data state.
                refreshLayout.finishLoadMore(true);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                pageIndex = 1;
                // Reloading the project also reloads page one of the reports, keeping the user's
                // chosen status unless the project status changed.
                queryProjectById();
                refreshLayout.finishRefresh(true);
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(CommonConstants.BD_PROJECT_CHANGE);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != receiver) {
            unregisterReceiver(receiver);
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
            case R.id.modifyImg:
                ProjectModifyActivity.actionStart(mActivity, projectId);
                break;
            case R.id.progressBtn:
                // The menu is created only after the first QUERY_REPORT_SUCCESS for a project that
                // is not new; until then the button does nothing.
                if (null == progressMenu) return;
                // Each tap toggles the menu, and the button turns blue while the menu is open.
                if (progressMenu.isShowing()) {
                    progressMenu.dismiss();
                    progressBtn.setImageResource(R.mipmap.progress);
                } else {
                    progressBtn.setImageResource(R.mipmap.progress_blue);
                    if (hasEditPermission) {
                        progressMenu.showAsDropDown(v);
                        VdsAgent.showAsDropDown(progressMenu, v);
                    } else {
                        // Without edit permission, the dropdown is offset 30 px horizontally and
                        // Gravity.RIGHT is passed.
                        progressMenu.showAsDropDown(v, 30, 0, Gravity.RIGHT);
                        VdsAgent.showAsDropDown(progressMenu, v, 30, 0, Gravity.RIGHT);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void queryProjectById() {
        // The project id goes in the query string; a missing id is sent as -1.
        String projectDetailUrl = "https://api.example/api/project/details?id=" + projectId;
        HttpUtils.commonGet(mActivity, projectDetailUrl, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String data) {
                Type type = new TypeToken<BaseModel<Project>>() {
                }.getType();
                BaseModel<Project> result = GsonUtils.fromJson(data, type);
                // Utils.handleBaseModel decides whether the response is usable; a rejected one
                // closes the screen via QUERY_PROJECT_FAIL.
                if (!Utils.handleBaseModel(mActivity, result, data)) {
                    mHandler.sendMessage(mHandler.obtainMessage(QUERY_PROJECT_FAIL));
                    return;
                }

                Project project = result.getData();
                if (null == project) {
                    ToastUtil.showDefaultToast(mActivity, "该项目不存在");
                    mHandler.sendMessage(mHandler.obtainMessage(QUERY_PROJECT_FAIL));
                    return;
                }

                // A status change is assumed on first load, because there is no previous project
                // to compare with.
                boolean statusChanged = false;
                if (null == ProjectDetailActivity.this.project
                        || !ProjectDetailActivity.this.project.getStatus().equals(project.getStatus())) {
                    statusChanged = true;
                }

                ProjectDetailActivity.this.project = project;

                // Posted before QUERY_REPORT_SUCCESS, so an existing menu switches to the new
                // status first; on first load the menu does not exist yet and createMenu picks up
                // the status instead.
                if (statusChanged) {
                    mHandler.sendMessage(mHandler.obtainMessage(STATUS_CHANGE_MENU));
                }

                reportAdapter.setProject(ProjectDetailActivity.this.project);

                // Only design, developing and on-line projects get a report request; for any other
                // status the list is marked ended at once, and the message still shows or hides
                // the menu button.
                if (ProjectDetailActivity.this.project.getStatus() != ProjectStatus.DESIGN.getCode()
                        && ProjectDetailActivity.this.project.getStatus() != ProjectStatus.DEVELOPING.getCode()
                        && ProjectDetailActivity.this.project.getStatus() != ProjectStatus.ON_LINE.getCode()) {
                    mHandler.sendMessage(mHandler.obtainMessage(QUERY_REPORT_SUCCESS, true));
                } else {
                    // This first message only sets up the menu button and footer before the
                    // reports arrive.
                    mHandler.sendMessage(mHandler.obtainMessage(QUERY_REPORT_SUCCESS, false));
                    // When the project status is unchanged, the status the user last picked is
                    // kept, for example design reports while the project is developing; when it
                    // changed, the list switches to the project's new status.
                    if (!statusChanged && status != null) {
                        queryReportData(status);
                    } else {
                        queryReportData(ProjectDetailActivity.this.project.getStatus());
                    }
                }

            }

            @Override
            public void onFail(String data) {
                mHandler.sendMessage(mHandler.obtainMessage(QUERY_PROJECT_FAIL));
            }

        });
    }

    /**
     * Requests page pageIndex of reports for one status. On the main thread it clears the list for
     * page 1, appends the converted results and tells the handler whether the list has ended. The
     * status remembered here is reused by load-more and by later refreshes.
     */
    private void queryReportData(Integer status) {
        // Callers pass either the status field or a menu pick, and either may be null; with no
        // status there is nothing to filter by.
        if (status == null) {
            return;
        }
        this.status = status;
        reportAdapter.setStatus(status);
        JsonObject json = new JsonObject();
        json.addProperty("projectId", projectId);
        json.addProperty("status", status);
        json.addProperty("pageIndex", pageIndex);
        json.addProperty("pageSize", PAGE_SIZE);
        HttpUtils.commonPostOfJson(mActivity, "https://api.example/api/report/selectReportAndComment"
                , json.toString(), new MyCallbackAdapter() {
                    @Override
                    public void onSuccess(String data) {
                        // reportList is the adapter's own list, so it is changed on the main thread only,
                        // just before the handler tells the adapter; a layout pass in between on another
                        // thread's change would find the list changed behind its back and throw.
                        mHandler.post(() -> {
                            Type type = new TypeToken<BaseModel<ReportAndCommentResponse>>() {
                            }.getType();
                            BaseModel<ReportAndCommentResponse> result =
                                    GsonUtils.fromJson(data, type);

                            // The list is cleared before the result is checked, so a failed or
                            // empty first page leaves an empty list.
                            if (1 == pageIndex) {
                                reportList.clear();
                            }

                            if (!Utils.handleBaseModel(mActivity, result, data)) {
                                // Stepping back keeps the failed page for the next load-more: a
                                // failure on page 3 returns pageIndex to 2, and the next load-more
                                // asks for page 3 again.
                                if (pageIndex > 1) {
                                    pageIndex--;
                                }
                                mHandler.sendMessage(mHandler.obtainMessage(QUERY_REPORT_SUCCESS, false));
                                return;
                            }

                            // An empty report list from the server ends paging. Only a non-empty
                            // page keeps load-more enabled, even if it holds fewer than PAGE_SIZE
                            // items.
                            if (null == result || null == result.getData()
                                    || Utils.isEmpty(result.getData().getReportList())) {
                                mHandler.sendMessage(mHandler.obtainMessage(QUERY_REPORT_SUCCESS, true));
                                return;
                            }

                            if (null != result && null != result.getData()) {

                                // ProjectUtil turns the response into the adapter's item list; an
                                // empty conversion also counts as the end.
                                List<ReportAndCommentVO> list = ProjectUtil.getReportAndCommentByBatchNo(result.getData());
                                if (Utils.isEmpty(list)) {
                                    mHandler.sendMessage(mHandler.obtainMessage(QUERY_REPORT_SUCCESS, true));
                                    return;
                                }

                                reportList.addAll(list);
                            }

                            mHandler.sendMessage(mHandler.obtainMessage(QUERY_REPORT_SUCCESS, false));
                        });
                    }

                    @Override
                    public void onFail(String data) {
                        // Same rollback as for a rejected response, so a failed load-more can be
                        // retried for the same page.
                        if (pageIndex > 1) {
                            pageIndex--;
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(QUERY_REPORT_SUCCESS, false));
                    }

                });
    }

    /**
     * Reloads from page one when a project-change broadcast names this same project; broadcasts
     * for other project ids are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VdsAgent.onBroadcastReceiver(this, context, intent);
            String action = intent.getAction();
            if (CommonConstants.BD_PROJECT_CHANGE.equals(action)) {
                // -1 when the sender omits the id, which matches only if this screen was also
                // opened without one.
                long changedProjectId = intent.getLongExtra("projectId", -1);
                if (projectId.longValue() == changedProjectId) {
                    pageIndex = 1;
                    queryProjectById();
                }
            }
        }
    };
}
