/*
 * Shows the server's project list with one tab per project status, each tab labelled with its
 * project count, and pages through the list with pull-to-refresh and load-more. Two HTTP requests
 * feed the screen: one fetches per-status counts and one fetches a page of projects for the
 * current status. Their callbacks hand results to a Handler as messages, and the Handler updates
 * the views. The fields pageIndex and status hold which tab and page the list is on, and replies
 * are checked against them. Tab clicks, refresh gestures and the project-change broadcast all
 * reset or advance these fields before querying again.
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
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.ItemProjectListAdapter;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.PermissionEnum;
import com.m5173.android.zxl.enums.ProjectStatus;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.BasePageData;
import com.m5173.android.zxl.model.Project;
import com.m5173.android.zxl.util.CommonConstants;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.MyLinearLayoutManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 项目列表，按项目状态分栏显示各状态的项目及数量.
 */
public class ProjectActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message codes for the Handler: the list reply carries a Boolean "no more data" flag, and the
     * count reply carries a map from status code to count.
     */
    private static final int QUERY_LIST_SUCCESS = 1001;
    private static final int QUERY_NUM_SUCCESS = 1002;
    private LinearLayout noDataLLay, backProjectList;
    private RecyclerView projectListRecycler;
    private TextView allText, newText, designText, developText, onLineText, offlineText, noDataText;
    private ItemProjectListAdapter projectListAdapter;
    private SmartRefreshLayout refreshLayout;
    /**
     * Pages are accumulated here, and the adapter is given this same list. It is cleared only when
     * a current reply for page 1 arrives.
     */
    private List<Project> projectList = new ArrayList<>();
    /**
     * Current page (starting at 1) and status code of the selected tab, both shared by the click,
     * refresh and broadcast handlers and the reply check.
     */
    private int pageIndex = 1, status = ProjectStatus.ALL.getCode();
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case QUERY_LIST_SUCCESS:
                    // An empty accumulated list, whether from an empty first page or a failed
                    // first-page reply that already cleared it, swaps the list for the "暂无数据"
                    // panel.
                    if (Utils.isEmpty(projectList)) {
                        noDataLLay.setVisibility(View.VISIBLE);
                        VdsAgent.onSetViewVisibility(noDataLLay, View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(refreshLayout, View.GONE);
                        noDataText.setText("暂无数据");
                    } else {
                        // True when the reply had no items or failed, which stops further
                        // load-more in the refresh footer.
                        Boolean noMoreData = (Boolean) msg.obj;
                        refreshLayout.setNoMoreData(noMoreData);
                        noDataLLay.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(noDataLLay, View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                        VdsAgent.onSetViewVisibility(refreshLayout, View.VISIBLE);
                        projectListAdapter.setProjectList(projectList);
                        projectListAdapter.notifyDataSetChanged();
                    }
                    break;
                case QUERY_NUM_SUCCESS:
                    // Keys are status codes and values are counts; a missing or zero count leaves
                    // that tab showing its bare label.
                    Map<Integer, Long> projectStatusNumMap = (Map<Integer, Long>) msg.obj;
                    long sumNum = 0;
                    for (ProjectStatus projectStatus : ProjectStatus.values()) {
                        int status = projectStatus.getCode();
                        Long statusNum = projectStatusNumMap.get(status);
                        if (statusNum == null || statusNum == 0) {
                            setProjectStatusText(status, "");
                        } else {
                            sumNum += statusNum;
                            setProjectStatusText(status, statusNum + "");
                        }
                    }
                    // Replaces the ALL tab's text with the sum collected in the loop. For example,
                    // counts {NEW:2, DESIGN:3} give "全部5", and a sum of 0 shows just "全部".
                    setProjectStatusText(ProjectStatus.ALL.getCode(), sumNum != 0 ? sumNum + "" : "");
                    break;
                default:
                    break;
            }
        }
    };

    public static void actionStart(Context context) {
        context.startActivity(new Intent(context, ProjectActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before setSelected, because setSelected dereferences all six tab
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_list);
        initView();
        setSelected(allText);
        queryProjectNum();
        queryProjectList(ProjectStatus.ALL.getCode());
    }

    private void initView() {
        noDataLLay = findViewById(R.id.noDataLLay);
        noDataText = findViewById(R.id.noDataText);
        backProjectList = findViewById(R.id.backProjectList);
        projectListRecycler = findViewById(R.id.projectListRecycler);
        backProjectList.setOnClickListener(this);
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(mActivity);
        projectListRecycler.setLayoutManager(layoutManager);
        projectListAdapter = new ItemProjectListAdapter(mActivity);
        projectListRecycler.setNestedScrollingEnabled(false);
        projectListRecycler.setHasFixedSize(true);
        projectListRecycler.setAdapter(projectListAdapter);
        allText = findViewById(R.id.allText);
        allText.setOnClickListener(this);
        newText = findViewById(R.id.newText);
        newText.setOnClickListener(this);
        designText = findViewById(R.id.designText);
        designText.setOnClickListener(this);
        developText = findViewById(R.id.developText);
        developText.setOnClickListener(this);
        onLineText = findViewById(R.id.onLineText);
        onLineText.setOnClickListener(this);
        offlineText = findViewById(R.id.offlineText);
        offlineText.setOnClickListener(this);

        LinearLayout createProjectImg = findViewById(R.id.createProjectImg);
        createProjectImg.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the create button's space in the layout for users
        // without the add permission.
        if (MyApplication.validatePermission(PermissionEnum.PROJECT_ADD)) {
            createProjectImg.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(createProjectImg, View.VISIBLE);
        } else {
            createProjectImg.setVisibility(View.INVISIBLE);
            VdsAgent.onSetViewVisibility(createProjectImg, View.INVISIBLE);
        }
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(mActivity));
        refreshLayout.setRefreshFooter(new ClassicsFooter(mActivity));
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                pageIndex++;
                queryProjectList(status);
                refreshLayout.finishLoadMore(true);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                pageIndex = 1;
                queryProjectNum();
                queryProjectList(status);
                refreshLayout.finishRefresh(true);
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CommonConstants.BD_PROJECT_CHANGE);
        // Registered here and unregistered in onDestroy, so the receiver lives for the activity's
        // lifetime.
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VdsAgent.onBroadcastReceiver(this, context, intent);
            String action = intent.getAction();
            // When a project changes elsewhere, the counts and the first page of the current tab
            // are reloaded, the same as a manual refresh.
            if (CommonConstants.BD_PROJECT_CHANGE.equals(action)) {
                pageIndex = 1;
                queryProjectNum();
                queryProjectList(status);
            }
        }
    };

    private void queryProjectNum() {
        // Counts for every status are fetched in one call by passing the ALL code.
        String url = "https://app.example/api/project/counts/get?status=" + ProjectStatus.ALL.getCode();
        HttpUtils.commonGet(mActivity, url, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                BaseModel<Map<Integer, Long>> numModel = GsonUtils.fromJson(result, new TypeToken<BaseModel<Map<Integer, Long>>>() {
                }.getType());
                // A null model, null data or empty map returns early, so the tab labels keep
                // whatever they last showed.
                Map<Integer, Long> dataMap = numModel == null ? null : numModel.getData();
                if (numModel == null || numModel.getData() == null || dataMap.isEmpty()) {
                    return;
                }
                mHandler.sendMessage(mHandler.obtainMessage(QUERY_NUM_SUCCESS, dataMap));
            }
        });
    }

    /**
     * The parameter shadows the status field; the reply check compares this captured argument
     * against the field.
     */
    private void queryProjectList(int status) {
        // The page this request asks for, which its reply is checked against.
        int page = pageIndex;
        JsonObject jsonObject = new JsonObject();
        // Pages hold 20 items each; pageIndex starts at 1.
        jsonObject.addProperty("pageSize", 20);
        jsonObject.addProperty("pageIndex", page);
        jsonObject.addProperty("status", status);
        HttpUtils.commonPostOfJson(mActivity, "https://app.example/api/project/list", jsonObject.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                BaseModel<BasePageData<Project>> model = GsonUtils.fromJson(result, new TypeToken<BaseModel<BasePageData<Project>>>() {
                }.getType());
                Log.e("tag_fuyt", "json:" + result);
                // A late reply for a tab or page the list has moved on from (after a refresh, a tab
                // switch or a change broadcast) is dropped.
                if (status != ProjectActivity.this.status || page != pageIndex) {
                    return;
                }
                // The clear happens before the success check, so a failed reply for page 1 still
                // empties the list and leads to the no-data panel.
                if (pageIndex == 1) {
                    projectList.clear();
                }
                if (!Utils.handleBaseModel(mActivity, model, result)) {
                    // Utils.handleBaseModel returning false is treated like an empty page: the
                    // message carries true, which ends load-more.
                    mHandler.sendMessage(mHandler.obtainMessage(QUERY_LIST_SUCCESS, true));
                    return;
                }
                if (model == null || model.getData() == null || Utils.isEmpty(model.getData().getList())) {
                    mHandler.sendMessage(mHandler.obtainMessage(QUERY_LIST_SUCCESS, true));
                    return;
                }
                List<Project> list = model.getData().getList();
                // A later page is appended to the pages already held; a page-1 reply was cleared
                // above, so it starts the list over.
                projectList.addAll(list);
                mHandler.sendMessage(mHandler.obtainMessage(QUERY_LIST_SUCCESS, false));
            }
        });
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // Each tab click highlights the tab, resets to page 1 and stores the new status before
            // querying, so the reply check matches this request. The counts are not refreshed
            // here.
            case R.id.allText:
                setSelected(allText);
                pageIndex = 1;
                status = ProjectStatus.ALL.getCode();
                queryProjectList(status);
                break;
            case R.id.newText:
                setSelected(newText);
                pageIndex = 1;
                status = ProjectStatus.NEW_PROJECT.getCode();
                queryProjectList(status);
                break;
            case R.id.designText:
                setSelected(designText);
                pageIndex = 1;
                status = ProjectStatus.DESIGN.getCode();
                queryProjectList(status);
                break;
            case R.id.developText:
                setSelected(developText);
                pageIndex = 1;
                status = ProjectStatus.DEVELOPING.getCode();
                queryProjectList(status);
                break;
            case R.id.onLineText:
                setSelected(onLineText);
                pageIndex = 1;
                status = ProjectStatus.ON_LINE.getCode();
                queryProjectList(status);
                break;
            case R.id.offlineText:
                setSelected(offlineText);
                pageIndex = 1;
                status = ProjectStatus.OFF_LINE.getCode();
                queryProjectList(status);
                break;
            case R.id.backProjectList:
                finish();
                break;
            case R.id.createProjectImg:
                // Opens the create screen. Any list update afterwards relies on the project-change
                // broadcast.
                startActivity(new Intent(mActivity, ProjectCreateActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Every tab is reset to unselected blue first and the chosen one set last, because the chosen
     * view is one of the six and would otherwise be overwritten.
     */
    private void setSelected(TextView textView) {
        allText.setSelected(false);
        allText.setTextColor(getResources().getColor(R.color.common_blue));
        newText.setSelected(false);
        newText.setTextColor(getResources().getColor(R.color.common_blue));
        designText.setSelected(false);
        designText.setTextColor(getResources().getColor(R.color.common_blue));
        developText.setSelected(false);
        developText.setTextColor(getResources().getColor(R.color.common_blue));
        onLineText.setSelected(false);
        onLineText.setTextColor(getResources().getColor(R.color.common_blue));
        offlineText.setSelected(false);
        offlineText.setTextColor(getResources().getColor(R.color.common_blue));
        textView.setSelected(true);
        textView.setTextColor(getResources().getColor(R.color.White));
    }

    /**
     * Appends the count to the tab's label, e.g. DESIGN with "3" gives "设计3" and with "" gives
     * "设计". A code matching no status changes nothing.
     */
    private void setProjectStatusText(int status, String num) {
        if (ProjectStatus.NEW_PROJECT.getCode() == status) {
            newText.setText("新立" + num);
        } else if (ProjectStatus.DESIGN.getCode() == status) {
            designText.setText("设计" + num);
        } else if (ProjectStatus.DEVELOPING.getCode() == status) {
            developText.setText("开发" + num);
        } else if (ProjectStatus.ON_LINE.getCode() == status) {
            onLineText.setText("上线" + num);
        } else if (ProjectStatus.OFF_LINE.getCode() == status) {
            offlineText.setText("下线" + num);
        } else if (ProjectStatus.ALL.getCode() == status) {
            allText.setText("全部" + num);
        }
    }
}
