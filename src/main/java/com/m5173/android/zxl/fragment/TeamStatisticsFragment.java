/*
 * Shows a per-user statistics grid with three tabs: history, today and future. Each tab posts a
 * JSON query to the statistics endpoint, and the reply's Statistics list becomes the shared data
 * field, handed to TeamStatisticsAdapter as horizontal columns. A Handler message then runs
 * showGrid, which builds the user-name header row, records the left-column row heights for the
 * adapter and picks which metric rows show for currentStatisticsType. Two pairs of scroll views
 * mirror each other: the left titles follow the grid vertically, and the header follows it
 * horizontally. A parentId argument other than -1 is used in queries; otherwise the current user's
 * id is used.
 */
package com.m5173.android.zxl.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.TaskOtherActivity;
import com.m5173.android.zxl.activity.TaskSearchActivity;
import com.m5173.android.zxl.activity.TeamLevelActivity;
import com.m5173.android.zxl.adapter.TeamStatisticsAdapter;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.StatisticsType;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Statistics;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.view.MyHorizontalScrollView;
import com.m5173.android.zxl.view.MyLinearLayoutManager;
import com.m5173.android.zxl.view.MyVerticalScrollView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 班组统计页面
 */

public class TeamStatisticsFragment extends BaseFragment implements View.OnClickListener, MyVerticalScrollView.ScrollViewListener, MyHorizontalScrollView.HorizontalScrollViewListener {
    /** 消息：查询统计数据成功 */
    private static final int QUERY_STATISTICS_DATA_SUCCESS = 1001;
    /** 当前列表数据的统计类型 */
    private StatisticsType currentStatisticsType = StatisticsType.TODAY;
    // UI控件
    private TextView historyBtn;
    private TextView todayBtn;
    private TextView futureBtn;
    /**
     * Paired with gridVerticalScrollView through onScrollChanged, so the metric titles stay level
     * with the grid rows.
     */
    private MyVerticalScrollView leftScrollView;
    /**
     * Paired with gridHorizontalScrollView through onHorizontalScrollChanged. Its width also sets
     * the column width when there are fewer than 10 users.
     */
    private MyHorizontalScrollView topScrollView;
    private LinearLayout firstUserNameLayout;
    private LinearLayout gridLeftTitleLayout;
    private LinearLayout gridTopTitleLayout;
    private MyVerticalScrollView gridVerticalScrollView;
    private MyHorizontalScrollView gridHorizontalScrollView;
    /**
     * Lays users out as horizontal items, one column per entry in data. Its height is fixed up in
     * showGrid after each load.
     */
    private RecyclerView recyclerView;
    // 表格中第一列单元格数据项
    private TextView score;
    /**
     * Each of these title cells is looked up again on every initGridLeftTitle call. Its measured
     * height is stored under a key spelled like the field name and passed to the adapter.
     */
    private TextView saturability;
    private TextView avgApprove;
    private TextView executeOvertime;
    private TextView reportOvertime;
    private TextView taskNum;
    private TextView backlogNum;
    private TextView avgBacklog;
    private TextView mustDoNum;
    private TextView avgMust;
    private TextView finishNum;
    private TextView unFinishNum;
    /** 存储第一列单元格数据项的高度值 */
    private Map<String, Integer> firstColumnHeight = new HashMap<>();
    // 数据源
    private TeamStatisticsAdapter adapter;
    /** 班组表格数据 */
    private List<Statistics> data;
    /** 处理器 */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The only message sent is the one from getData's success callback. Because showGrid
            // runs here, grid updates happen on the looper of the thread that created the
            // fragment. With an empty or null list the grid is hidden rather than cleared.
            if(msg.what == QUERY_STATISTICS_DATA_SUCCESS){
                if(CollectionUtils.isEmpty(data)) {
                    showGrid(false);
                }else{
                    showGrid(true);
                }
            }
            return false;
        }
    });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without attaching to the container, as onCreateView requires, then wires
        // everything in initView. initView also starts the first request.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_team_statistics, container, false);
        initView(view);
        return view;
    }


    /**
     * Binds views and listeners, sets up pull-to-refresh and the horizontal list, and configures
     * the organization bar. It then calls onClick(todayBtn), so every new view starts on the TODAY
     * tab and issues a request at once. A toast about the refresh interval is shown each time.
     */
    private void initView(View parent) {
        historyBtn = parent.findViewById(R.id.historyBtn);
        todayBtn = parent.findViewById(R.id.todayBtn);
        futureBtn = parent.findViewById(R.id.futureBtn);
        firstUserNameLayout = parent.findViewById(R.id.firstUserNameLayout);
        gridLeftTitleLayout = parent.findViewById(R.id.gridLeftTitle);
        gridTopTitleLayout = parent.findViewById(R.id.gridTopTitle);
        leftScrollView = parent.findViewById(R.id.leftScrollView);
        topScrollView = parent.findViewById(R.id.topScrollView);
        gridVerticalScrollView = parent.findViewById(R.id.gridVerticalScrollView);
        gridHorizontalScrollView = parent.findViewById(R.id.gridHorizontalScrollView);
        LinearLayout searchLayout = parent.findViewById(R.id.searchLayout);

        historyBtn.setOnClickListener(this);
        todayBtn.setOnClickListener(this);
        futureBtn.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        leftScrollView.setOnScrollViewListener(this);
        topScrollView.setOnHorizontalScrollViewListener(this);
        gridHorizontalScrollView.setOnHorizontalScrollViewListener(this);
        gridVerticalScrollView.setOnScrollViewListener(this);

        // 刷新布局
        SmartRefreshLayout refreshLayout = parent.findViewById(R.id.refreshLayout);
        // Load-more is disabled on the next line, so only pull-down refresh is active. It
        // re-queries with whatever tab is currently selected.
        refreshLayout.setRefreshHeader(new ClassicsHeader(mActivity));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(layout -> {
            // 刷新
            getData(currentStatisticsType, getParentId());
            // The refresh indicator is closed right after the request is issued, not when the
            // reply arrives. The grid updates later through the handler.
            layout.finishRefresh(true);
        });

        // 数据列表布局
        LinearLayoutManager layoutManager = new MyLinearLayoutManager(getActivity());
        // Horizontal orientation turns each adapter item into a column. Vertical movement comes
        // from the outer gridVerticalScrollView, not from the list.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        adapter = new TeamStatisticsAdapter(getActivity());
        recyclerView = parent.findViewById(R.id.teamStatisticsListView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);  // 禁用嵌套滚动，由外层ScrollView处理滚动

        // 下属班组和所属企业布局
        initOtherTeamAndOrg(parent);

        // 默认显示今日数据
        onClick(todayBtn);

        // 提示数据刷新间隔
        ToastUtil.showDefaultToast(mActivity, "团队页面数据每隔1小时刷新一次");
    }

    /**
     * 初始化供检查班组和所属企业布局
     */
    private void initOtherTeamAndOrg(View parent){
        // Only one of the two bars is shown. ownerOrgLayout opens TeamLevelActivity, and
        // otherOrgLayout closes the hosting activity.
        LinearLayout ownerOrgLayout = parent.findViewById(R.id.ownerOrgLayout);
        LinearLayout otherOrgLayout = parent.findViewById(R.id.otherOrgLayout);
        TextView parentUserName = parent.findViewById(R.id.parentUserName);

        ownerOrgLayout.setOnClickListener(this);
        otherOrgLayout.setOnClickListener(this);

        // Both defaults hold when there are no arguments. In that case, as when the stored
        // parentId is -1, the owner-organization bar is shown.
        long parentId = -1;
        String parentUserNameStr = "";
        Bundle bundle = getArguments();
        if(bundle != null) {
            // 值为-1表示所属企业
            parentId = bundle.getLong("parentId", -1);
            parentUserNameStr = bundle.getString("userName");
        }

        // This uses the same -1 sentinel as getParentId. Both must agree, or the bar shown and the
        // id queried would refer to different teams.
        if(parentId == -1){
            ownerOrgLayout.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(ownerOrgLayout, View.VISIBLE);
            otherOrgLayout.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(otherOrgLayout, View.GONE);
        }else{
            ownerOrgLayout.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(ownerOrgLayout, View.GONE);
            otherOrgLayout.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(otherOrgLayout, View.VISIBLE);

            parentUserName.setText(parentUserNameStr);
        }
    }

    /**
     * 显示网格表格
     */
    private void showGrid(boolean isShow){
        // 切换Fragment后可能view还没有显示出来，需要判断isAdd，如果view还未显示出来，调用show/hide/visibility等会引起空指针异常
        if(!isAdded()) {
            // The method can run from a delayed handler message after the fragment was detached.
            // Returning here skips every view access in that case.
            return;
        }

        // The true branch restores visibility, resets scrolling, rebuilds titles and refreshes the
        // list. The false branch only makes the four parts INVISIBLE, so they keep their layout
        // space.
        if(isShow){
            firstUserNameLayout.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(firstUserNameLayout, View.VISIBLE);
            gridLeftTitleLayout.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(gridLeftTitleLayout, View.VISIBLE);
            gridTopTitleLayout.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(gridTopTitleLayout, View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(recyclerView, View.VISIBLE);

            // 滚动条滚动到起始位置
            topScrollView.scrollTo(0, 0);
            // All four scroll positions are reset together, so the paired views start aligned at
            // 0,0 after a tab switch or refresh.
            gridVerticalScrollView.scrollTo(0, 0);
            leftScrollView.scrollTo(0, 0);
            gridHorizontalScrollView.scrollTo(0, 0);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
            // Height is reset to WRAP_CONTENT before the adapter refresh, so the later measurement
            // reflects the new rows and not a height stretched by an earlier load.
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            recyclerView.setLayoutParams(params);

            // Titles are rebuilt before notifyDataSetChanged, because the adapter needs the column
            // widths and row heights they set.
            initTableTitle();

            recyclerView.getAdapter().notifyDataSetChanged();

            // 插入View后，由于还未渲染完成，所以recyclerView的measureHeight是一个初始化的值0。所以需要等recyclerView渲染完成之后，再去获取measureHeight的值
            recyclerView.post(() -> {
                // 设置列表高度，不足左侧滚动区域高度时撑满
                if(recyclerView.getMeasuredHeight()<leftScrollView.getHeight()){
                    // Example: the list measures 600 px and the left pane is 900 px tall, so the
                    // height becomes 900. At 1000 px measured, WRAP_CONTENT is kept.
                    params.height = leftScrollView.getHeight();
                    recyclerView.setLayoutParams(params);
                }else{
                    params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    recyclerView.setLayoutParams(params);
                }
            });
        }else {
            // INVISIBLE keeps the measured sizes of these views, which the next initGridLeftTitle
            // still reads.
            firstUserNameLayout.setVisibility(View.INVISIBLE);
            VdsAgent.onSetViewVisibility(firstUserNameLayout, View.INVISIBLE);
            gridLeftTitleLayout.setVisibility(View.INVISIBLE);
            VdsAgent.onSetViewVisibility(gridLeftTitleLayout, View.INVISIBLE);
            gridTopTitleLayout.setVisibility(View.INVISIBLE);
            VdsAgent.onSetViewVisibility(gridTopTitleLayout, View.INVISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            VdsAgent.onSetViewVisibility(recyclerView, View.INVISIBLE);
        }
    }

    /**
     * 初始化表格标题
     */
    private void initTableTitle() {
        // Order matters here. The row heights and column width go to the adapter first, then
        // switchStatisticsType changes the row labels and visibility.
        initGridLeftTitle();
        initGridTopTitle();
        switchStatisticsType();
    }

    /**
     * 初始化网格左标题
     */
    private void initGridLeftTitle(){
        // The heights read below come from the latest layout pass. They are taken before
        // switchStatisticsType, in this same initTableTitle call, changes which rows are visible.
        score = gridLeftTitleLayout.findViewById(R.id.score);
        saturability = gridLeftTitleLayout.findViewById(R.id.saturability);
        avgApprove = gridLeftTitleLayout.findViewById(R.id.avgApprove);
        executeOvertime = gridLeftTitleLayout.findViewById(R.id.executeOvertime);
        reportOvertime = gridLeftTitleLayout.findViewById(R.id.reportOvertime);
        taskNum = gridLeftTitleLayout.findViewById(R.id.taskNum);
        backlogNum = gridLeftTitleLayout.findViewById(R.id.backlogNum);
        avgBacklog = gridLeftTitleLayout.findViewById(R.id.avgBacklog);
        mustDoNum = gridLeftTitleLayout.findViewById(R.id.mustDoNum);
        avgMust = gridLeftTitleLayout.findViewById(R.id.avgMust);
        finishNum = gridLeftTitleLayout.findViewById(R.id.finishNum);
        unFinishNum = gridLeftTitleLayout.findViewById(R.id.unFinishNum);

        // 初始化各数据项的高度
        firstColumnHeight.put("score", score.getMeasuredHeight());
        // A row that was GONE in the last pass may report a stale or zero height here. The adapter
        // receives whatever value was measured.
        firstColumnHeight.put("saturability", saturability.getMeasuredHeight());
        firstColumnHeight.put("avgApprove", avgApprove.getMeasuredHeight());
        firstColumnHeight.put("executeOvertime", executeOvertime.getMeasuredHeight());
        firstColumnHeight.put("reportOvertime", reportOvertime.getMeasuredHeight());
        firstColumnHeight.put("taskNum", taskNum.getMeasuredHeight());
        firstColumnHeight.put("backlogNum", backlogNum.getMeasuredHeight());
        firstColumnHeight.put("avgBacklog", avgBacklog.getMeasuredHeight());
        firstColumnHeight.put("mustDoNum", mustDoNum.getMeasuredHeight());
        firstColumnHeight.put("avgMust", avgMust.getMeasuredHeight());
        firstColumnHeight.put("finishNum", finishNum.getMeasuredHeight());
        firstColumnHeight.put("unFinishNum", unFinishNum.getMeasuredHeight());

        Log.i(TAG, "initGridLeftTitle(),firstColumnHeight="+firstColumnHeight.toString());

        // The same map instance is passed on every call and refilled in place, so the adapter sees
        // the current entries.
        adapter.setColumnHeight(firstColumnHeight);
    }

    /**
     * 初始化网格顶部标题
     */
    private void initGridTopTitle(){
        // This runs before the empty check. showGrid only reaches it when data is non-empty, so
        // getOtherColumnWidth never divides by zero on that path.
        adapter.setColumnWidth(getOtherColumnWidth());

        // 先清除原有视图
        gridTopTitleLayout.removeAllViews();

        // 重新设置表头
        if(CollectionUtils.isEmpty(data)){
            return;
        }

        // Each header cell takes the same width as the adapter's columns, so headers line up with
        // the data below.
        int dataSize = data.size();
        int otherColumnWidth = getOtherColumnWidth();
        for(int i=0; i<dataSize; i++){
            Statistics s = data.get(i);
            TextView view = new TextView(mActivity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(otherColumnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            view.setPadding(0, getResources().getDimensionPixelSize(R.dimen.dp16), 0, 0);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(ContextCompat.getColor(mActivity, R.color.Black));
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.px33));
            // Only the last two characters of the name are shown. The full name is looked up again
            // from data in onClick.
            view.setText(getUserName(s.getUserName()));
            // The user id is stored as the tag. onClick's default branch reads it back as a String
            // to open that user's view.
            view.setTag(s.getUserId());

            // 奇偶列颜色不同
            if(isOdd(i)){
                // Index 0 gets the even color, index 1 the odd color, and so on, alternating
                // across the header.
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grid_column_odd));
            } else {
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grid_column_even));
            }

            // These cells have no resource id, so clicks fall through to onClick's default branch.
            view.setOnClickListener(this);

            gridTopTitleLayout.addView(view);
        }
    }

    /**
     * 获取单元格宽度（除了第一个用户名单元格）
     */
    private int getOtherColumnWidth(){
        // With 10 or more users, each column gets this fixed width and the grid scrolls sideways.
        int defaultWidth = getResources().getDimensionPixelSize(R.dimen.dp34); // 单元格不少于10个时的宽度
        int dataSize = data.size();

        // With fewer than 10 users, the visible width is split evenly by integer division.
        // Example: 1080 px across 7 users gives 154 px each, 1078 in total. The divisor is
        // data.size(), so the list must be non-empty.
        return dataSize < 10 ? (topScrollView.getWidth()) / dataSize : defaultWidth;
    }

    private boolean isOdd(int index){
        // Negative indexes are not passed here; the loop index starts at 0.
        return index % 2 != 0;
    }

    /**
     * 用户昵称显示最后两个字符
     */
    private String getUserName(String userName){
        // Example: a four-character name keeps only its last two characters; names of 1 or 2
        // characters are returned unchanged. A null name would throw.
        return (userName.length() > 2) ? userName.substring(userName.length()-2) : userName;
    }

    /**
     * 根据当前统计类型，更换显示数据类型
     */
    private void switchStatisticsType(){
        // The margin set below on saturability is applied to this LayoutParams object directly,
        // without calling setLayoutParams.
        LinearLayout.LayoutParams saturabilityLayoutParams = (LinearLayout.LayoutParams)saturability.getLayoutParams();
        switch (currentStatisticsType){
            // HISTORY shows the ten rows from score through avgMust, with score labelled 积分. Both
            // finish rows are hidden.
            case HISTORY:{
                score.setText("积分");
                score.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(score, View.VISIBLE);
                saturability.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(saturability, View.VISIBLE);
                avgApprove.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(avgApprove, View.VISIBLE);
                executeOvertime.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(executeOvertime, View.VISIBLE);
                reportOvertime.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(reportOvertime, View.VISIBLE);
                taskNum.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(taskNum, View.VISIBLE);
                backlogNum.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(backlogNum, View.VISIBLE);
                avgBacklog.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(avgBacklog, View.VISIBLE);
                mustDoNum.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(mustDoNum, View.VISIBLE);
                avgMust.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(avgMust, View.VISIBLE);
                finishNum.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(finishNum, View.GONE);
                unFinishNum.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(unFinishNum, View.GONE);
                saturabilityLayoutParams.setMargins(0, mActivity.getResources().getDimensionPixelOffset(R.dimen.dp15),0, 0);
            }break;
            // TODAY shows score labelled 扣分, saturability, avgBacklog, avgMust, finishNum and
            // unFinishNum.
            case TODAY:{
                score.setText("扣分");
                score.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(score, View.VISIBLE);
                saturability.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(saturability, View.VISIBLE);
                avgApprove.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(avgApprove, View.GONE);
                executeOvertime.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(executeOvertime, View.GONE);
                reportOvertime.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(reportOvertime, View.GONE);
                taskNum.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(taskNum, View.GONE);
                backlogNum.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(backlogNum, View.GONE);
                avgBacklog.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(avgBacklog, View.VISIBLE);
                mustDoNum.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(mustDoNum, View.GONE);
                avgMust.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(avgMust, View.VISIBLE);
                finishNum.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(finishNum, View.VISIBLE);
                unFinishNum.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(unFinishNum, View.VISIBLE);
                saturabilityLayoutParams.setMargins(0, mActivity.getResources().getDimensionPixelOffset(R.dimen.dp15),0, 0);
            }break;
            // FUTURE hides score, so saturability becomes the first visible row and gets the
            // larger dp27 top margin. The other two cases use dp15.
            case FUTURE:{
                score.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(score, View.GONE);
                saturability.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(saturability, View.VISIBLE);
                avgApprove.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(avgApprove, View.GONE);
                executeOvertime.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(executeOvertime, View.GONE);
                reportOvertime.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(reportOvertime, View.GONE);
                taskNum.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(taskNum, View.VISIBLE);
                backlogNum.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(backlogNum, View.VISIBLE);
                avgBacklog.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(avgBacklog, View.VISIBLE);
                mustDoNum.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(mustDoNum, View.VISIBLE);
                avgMust.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(avgMust, View.VISIBLE);
                finishNum.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(finishNum, View.GONE);
                unFinishNum.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(unFinishNum, View.GONE);
                saturabilityLayoutParams.setMargins(0, mActivity.getResources().getDimensionPixelOffset(R.dimen.dp27),0, 0);
            }break;
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Every click is first reported to VdsAgent, then routed by view id.
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case R.id.historyBtn:   // 历史数据
                // The type is set before the request, so the stale-reply check in getData compares
                // against this tab.
                currentStatisticsType = StatisticsType.HISTORY;
                setSelected(historyBtn);
                getData(StatisticsType.HISTORY, getParentId());
            break;
            case R.id.todayBtn:{    // 当日数据
                currentStatisticsType = StatisticsType.TODAY;
                setSelected(todayBtn);
                getData(StatisticsType.TODAY, getParentId());
            }break;
            case R.id.futureBtn:{   // 未来数据
                currentStatisticsType = StatisticsType.FUTURE;
                setSelected(futureBtn);
                getData(StatisticsType.FUTURE, getParentId());
            }break;
            case R.id.searchLayout:   // 搜索
                // Passes the same id the grid queries, which is the parentId argument or the
                // current user's id.
                TaskSearchActivity.actionStart(mActivity, getParentId());
                break;
            case R.id.ownerOrgLayout:   // 所属企业
                TeamLevelActivity.actionStart(getContext());
            break;
            case R.id.otherOrgLayout:   // 上级班组，点击即返回上级班组
                // This bar is only visible when a parentId argument is present, so finishing
                // returns to the activity that opened this team.
                mActivity.finish();
            break;
            default:    // 头部用户名
                // This branch is reached by the header cells built in initGridTopTitle. Other
                // views with unmatched ids do nothing unless they are TextViews with a non-blank
                // String tag.
                if(v instanceof TextView){  // 点击用户名，进入供检查班组
                    String userId = (String)v.getTag();
                    if(StringUtils.isNotBlank(userId)){
                        String userName = "";
                        // This is a linear search for the full name behind the two-character
                        // header. If the id is not found, userName stays empty.
                        for(int i=0; i<data.size(); i++){
                            Statistics s = data.get(i);
                            if(userId.equals(s.getUserId())){
                                userName = s.getUserName();
                                break;
                            }
                        }
                        // Long.valueOf requires the tag to be a numeric string; otherwise it
                        // throws NumberFormatException.
                        TaskOtherActivity.actionStart(mActivity, Long.valueOf(userId), userName, getParentId());
                    }
                }
        }
    }

    /**
     * 设置被选中的按钮
     */
    private void setSelected(TextView selectedBtn) {
        // All three tabs are reset to unselected blue text, then the chosen one is set to selected
        // white text, so exactly one tab is highlighted.
        historyBtn.setSelected(false);
        historyBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.common_blue));
        todayBtn.setSelected(false);
        todayBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.common_blue));
        futureBtn.setSelected(false);
        futureBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.common_blue));
        selectedBtn.setSelected(true);
        selectedBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.White));
    }

    /**
     * 联网获取统计数据
     */
    private void getData(StatisticsType statisticsType, long parentId){
        // The ranges are computed from the device clock at request time. Each bound is sent in
        // epoch milliseconds via getTime.
        Date currentDate = new Date();
        // 默认开始时间与结束时间均为0
        Long startTime = 0l;
        Long endTime = 0l;
        // Each type nulls one bound: HISTORY has no start and FUTURE has no end. Gson's
        // addProperty writes a null Number as JSON null.
        if(statisticsType == StatisticsType.HISTORY){   // 历史数据，查询今天之前的数据
            startTime = null;
            endTime = DateUtil.beforeDateLastTime(currentDate, -1).getTime();
        }else if(statisticsType == StatisticsType.TODAY){   // 当日数据，查询今日的数据
            startTime = DateUtil.getDateStart(currentDate).getTime();
            endTime = DateUtil.getDateEnd(currentDate).getTime();
        }else if(statisticsType == StatisticsType.FUTURE){  // 未来数据，查询明日之后的数据
            startTime = DateUtil.beforeDateStartTime(currentDate, 1).getTime();
            endTime = null;
        }

        // 封装请求参数
        JsonObject json = new JsonObject();
        // A parentId of -1 never reaches the request, because getParentId swaps it for the current
        // user's id.
        json.addProperty("parentId", parentId);
        json.addProperty("type", statisticsType.getCode());
        json.addProperty("startTime", startTime);
        json.addProperty("endTime", endTime);

        // The callback captures statisticsType. Replies can arrive out of order when tabs are
        // tapped quickly.
        HttpUtils.commonPostOfJson(mActivity, "https://api.example/api/statistics/select", json.toString(), new MyCallbackAdapter(){
            @Override
            public void onSuccess(String value) {
                Log.i(TAG, "获取团队统计数据返回:" + value);
                // A reply for a mode no longer selected is dropped, so the grid follows the tab.
                if (statisticsType != currentStatisticsType) {
                    return;
                }
                // The TypeToken names ArrayList, so Gson builds concrete ArrayLists for the
                // declared List.
                BaseModel<List<Statistics>> response = GsonUtils.fromJson(value, new TypeToken<BaseModel<ArrayList<Statistics>>>(){}.getType());
                // A null parse result clears data, so the grid hides rather than keeping the
                // previous tab's columns.
                if(response == null){
                    ToastUtil.showDefaultToast(mActivity, "网络请求异常，请稍后再试");
                    data = null;
                }else {
                    // A code other than "00" only shows the server message. data is still taken
                    // from the response and may be null or empty.
                    if (!"00".equals(response.getCode())) {
                        ToastUtil.showDefaultToast(mActivity, response.getMessage());
                    }
                    data = response.getData();
                }

                // The type is set before the list, so the adapter binds the new rows with the
                // matching metric set.
                adapter.setStatisticsType(statisticsType);
                adapter.setList(data);
                // The grid refresh goes through the handler rather than running inline, so
                // showGrid runs on the handler's looper.
                handler.sendMessage(handler.obtainMessage(QUERY_STATISTICS_DATA_SUCCESS));
            }
        });
    }

    // ==================网格中数据列表同步滑动开始==================
    @Override
    public void onScrollChanged(MyVerticalScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Each side copies the other's position. View.scrollTo only reports a change when the
        // offset differs, so the echo back to the origin stops the loop.
        if (scrollView == leftScrollView) { // (当前的scrollView是leftScrollView)
            // The same x,y is used because both views scroll the same row heights; this depends on
            // the adapter applying firstColumnHeight.
            gridVerticalScrollView.scrollTo(x, y); // 同时滑动右侧网格gridVerticalScrollView
        } else if (scrollView == gridVerticalScrollView) {
            leftScrollView.scrollTo(x, y);
        }
    }

    /**
     * Horizontal counterpart of onScrollChanged. It keeps header cells over their data columns,
     * which share widths from getOtherColumnWidth.
     */
    @Override
    public void onHorizontalScrollChanged(MyHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
        // 水平滚动顶部的title
        if (scrollView == topScrollView) { // (当前的scrollView是topScrollView)
            gridHorizontalScrollView.scrollTo(x, y); // 同时水平滑动Grid数据gridHorizontalScrollView
        } else if (scrollView == gridHorizontalScrollView) {
            topScrollView.scrollTo(x, y);
        }
    }
    // ==================网格中数据列表同步滑动结束==================

    /**
     * 获取父级ID
     */
    private Long getParentId(){
        // This reads the argument on every call instead of caching it, so it always matches what
        // initOtherTeamAndOrg saw.
        Bundle arguments = getArguments();
        if(arguments != null) {
            // -1 is the same "no parent" sentinel used by initOtherTeamAndOrg.
            long parentId = arguments.getLong("parentId", -1);
            if(parentId != -1){
                return parentId;
            }
        }

        // Falls back to the logged-in user's id, so the top-level view queries that user's own
        // team.
        return MyApplication.getCurrentUser().getId();
    }
}
