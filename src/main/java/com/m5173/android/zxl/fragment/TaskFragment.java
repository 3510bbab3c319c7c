/*
 * Shows one day of tasks as a vertical timeline with one hour per ONE_HOUR_HEIGHT pixels, and lets
 * the user tap a free half-hour slot to start creating a task. The caller first sets the date,
 * user ids, type and index through setParams and setIndex; search then posts a query for that day.
 * The reply is parsed into groups and handed to mHandler, whose addTask rebuilds the task columns
 * on top of the 25 fixed hour rows. While the shown day is today, a red current-time line is
 * drawn, and a per-view Timer ticks through the same handler each second to move it.
 */
package com.m5173.android.zxl.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.TaskCreateActivity;
import com.m5173.android.zxl.activity.TaskDetailActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.TaskReportStatus;
import com.m5173.android.zxl.enums.TaskStatus;
import com.m5173.android.zxl.enums.TaskType;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.BasePageData;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.TaskUtil;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The layout is a FrameLayout placed by pixel offsets: the first 25 children are the hour axis,
 * and everything after them is rebuilt on each result.
 */
public class TaskFragment extends BaseFragment {

    private static final int QUERY_TASK_SUCCESS = 1001;
    private static final int UPDATE_TIME_LINE = 1002;
    private static final int QUERY_TASK_FAIL = 1003;
    private FrameLayout taskFLay;
    /**
     * The shown day. Task positions, creation slots and the query range are all computed from this
     * calendar's millisecond value.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * The value 2 makes initView query by itself with type 0 and today's midnight, so setIndex
     * must run before the view is created.
     */
    private int index;
    /**
     * Tasks from the last reply, already grouped by TaskUtil.sortTask. It is null after an empty
     * reply, which makes addTask draw no columns and the overlap check pass.
     */
    private List<List<Task>> sortTaskList;
    // 默认
    private long searchUserId = -1;
    /**
     * A value of -1 means search does nothing; callers enable querying through setParams or the
     * index 2 path.
     */
    private int type = -1;

    /**
     * These pixel sizes are read once when the class loads, from the application object, so
     * MyApplication.application must be set before this class is first used.
     */
    private static final int TOP_MARGIN = MyApplication.application.getResources().getDimensionPixelSize(R.dimen.dp22);
    private static final int ONE_HOUR_HEIGHT = MyApplication.application.getResources().getDimensionPixelSize(R.dimen.dp46);
    private static final int HOUR_TEXT_WIDTH = MyApplication.application.getResources().getDimensionPixelSize(R.dimen.dp36);
    /**
     * The current-time row and its two children are kept so that updateTimeLine can move the row
     * and retext it every second.
     */
    private LinearLayout hourLLay;
    private TextView hourLine;
    private TextView hourText;
    private static final int CURRENT_TIME_HEIGHT = MyApplication.application.getResources().getDimensionPixelSize(R.dimen.dp16);
    private ScrollView scrollView;
    private SmartRefreshLayout refreshLayout;

    private TextView createText;
    /**
     * A second user id, besides the shown user, whose login is allowed to create tasks on this
     * timeline.
     */
    private long parentId=-1;

    /** Made with the view and cancelled with it, so its thread lives only while the view does. */
    private Timer mTimer;
    /**
     * The single active tick task. addCurrentTimeLine cancels the old one before scheduling a new
     * one, so ticks never double up.
     */
    private TimerTask mTimerTask;

    /**
     * The largest finger travel, in pixels, between down and up that still counts as a tap on the
     * timeline rather than a scroll.
     */
    private static final float CREATE_TASK_MAX_MOVE = 30;
    private float yAxis = 0;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case QUERY_TASK_SUCCESS:
                    addTask();
                    break;
                case UPDATE_TIME_LINE:
                    updateTimeLine();
                    break;
                case QUERY_TASK_FAIL:
                    handleQueryFail();
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The Timer is created before initView because the index 2 path in initView can start a
        // query, whose reply schedules a tick on it.
        View view = inflater.inflate(R.layout.fragment_task, container, false);
        mTimer = new Timer();
        initView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the Timer ends its thread and drops any scheduled tick. Because a cancelled
        // Timer rejects new tasks, addCurrentTimeLine checks getView before scheduling.
        mTimer.cancel();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView(View view) {
        taskFLay = view.findViewById(R.id.taskFLay);
        ViewGroup.LayoutParams layoutParams = taskFLay.getLayoutParams();
        // The frame spans 24 hour blocks plus the top margin. Every offset elsewhere is an hour
        // count times ONE_HOUR_HEIGHT plus TOP_MARGIN.
        layoutParams.height = ONE_HOUR_HEIGHT * 24 + TOP_MARGIN;
        taskFLay.setClipChildren(true);
        taskFLay.setLayoutParams(layoutParams);

        scrollView = view.findViewById(R.id.scrollView);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(mActivity));
        refreshLayout.setEnableLoadMore(false);
        // The header is closed at once and the query runs in the background; results arrive later
        // through mHandler.
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            this.refreshLayout.finishRefresh(0);
            search();
        });

        addTimeAxis();

        // Returning true consumes ACTION_DOWN, which is what makes the matching ACTION_UP reach
        // this listener.
        taskFLay.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                yAxis = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                float upY = event.getY();
                float moveY = Math.abs(upY - yAxis);
                // A tap at y = 300 that was released at y = 310 moved 10 pixels, so it is under 30
                // and places a create bar; a 40-pixel drag does nothing.
                if (moveY <= CREATE_TASK_MAX_MOVE) {
                    createTaskText(upY);
                }
            }

            return true;
        });

        if (index == 2) {
            type = 0;
            DateUtil.clearTime(calendar);
            search();
        }
    }

    private void createTaskText(float y) {
        // An earlier create bar is removed first, so a refused tap still clears the previous bar.
        if (createText != null) {
            taskFLay.removeView(createText);
        }
        Long currentUserId = MyApplication.getCurrentUserId();
        boolean isMe = false;
        // The null check comes first because comparing a long with the Long currentUserId unboxes it.
        // Creating is allowed only for the logged-in user's own timeline or the one matching
        // parentId.
        if (currentUserId != null && (getUserId() == currentUserId || parentId == currentUserId)) {
            isMe = true;
        }
        if (!isMe) {
            ToastUtil.showDefaultToast(mActivity, "您没有权限创建此人任务");
            return;
        }

        // 每半小时一格
        int times = (int) ((y - TOP_MARGIN) * 2 / ONE_HOUR_HEIGHT);
        // The slot is added to the calendar's own time. Slot 3 adds 3 × 1800 s = 5,400,000 ms, so
        // the new task starts at 01:30 when the calendar holds midnight.
        double now = calendar.getTimeInMillis();
        double offsetMillis = times * 3600 / 2D * 1000;
        long instTime = (long) (now + offsetMillis);
        long endTime = instTime + 1800 * 1000;
        // A slot that starts before the current moment is refused, even on the current day.
        if (instTime < System.currentTimeMillis()) {
            ToastUtil.showDefaultToast(mActivity, "当前时间不能创建任务");
            return;
        }

        boolean overlap = false;
        if (!Utils.isEmpty(sortTaskList)) {
            // The break leaves only the inner loop, but the flag stays set, so any overlap in any
            // group refuses the slot.
            for (List<Task> taskList : sortTaskList) {
                for (Task task : taskList) {
                    long startTime = task.getStartTime();
                    long taskEndTime = task.getEndTime();
                    if (DateUtil.isOverlap(startTime, taskEndTime, instTime, endTime)) {
                        overlap = true;
                        break;
                    }
                }
            }
        }
        if (overlap) {
            ToastUtil.showDefaultToast(mActivity, "当前时间有其他任务重叠，不能创建");
            return;
        }

        createText = new TextView(mActivity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The bar uses the same top formula as the tap. Slot 3 sits 1.5 hour heights below the top
        // margin and is half an hour tall.
        layoutParams.topMargin = ONE_HOUR_HEIGHT * times / 2 + TOP_MARGIN;
        layoutParams.leftMargin = HOUR_TEXT_WIDTH;
        layoutParams.height = ONE_HOUR_HEIGHT / 2;
        createText.setLayoutParams(layoutParams);
        createText.setText("再次单击创建任务");
        createText.setGravity(Gravity.CENTER);
        createText.setTextColor(ContextCompat.getColor(mActivity, R.color.White));
        createText.setBackgroundResource(R.color.common_blue);
        createText.getPaint().setFakeBoldText(true);
        createText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.px45));
        taskFLay.addView(createText);

        createText.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            // A second tap on the bar opens creation with the shown user id, which may be -1, the
            // slot start and the value 30.
            TaskCreateActivity.actionStartForSub(mActivity, searchUserId, instTime, 30);
        });
    }

    /**
     * A currentTime of zero or less keeps the current calendar value. Nothing is queried here;
     * search or a refresh must follow.
     */
    public void setParams(long currentTime, long searchUserId,long parentId, int type) {
        if (currentTime > 0) {
            calendar.setTimeInMillis(currentTime);
        }
        this.searchUserId = searchUserId;
        this.parentId =parentId;
        this.type = type;
    }

    /**
     * The query only runs once a type is set and the view exists; setParams called before
     * onCreateView is therefore picked up by a later search.
     */
    public void search() {
        if (type == -1) {
            return;
        }
        if (mActivity == null || taskFLay == null) {
            return;
        }
        long userId = getUserId();
        if (userId == 0) {
            ToastUtil.showDefaultToast(getContext(), "未登录");
            return;
        }
        Utils.log(Log.INFO, "dev_user", "查询条件：序号：" + index + ", 日期" + DateUtil.long2Str(calendar.getTimeInMillis(), false) + ", searchUserId: " + userId + ", type: " + type, null);
        queryTask();
    }

    /**
     * A value of -1 resolves to the logged-in user. A return of 0 means there is no user, and
     * search treats it as not logged in.
     */
    private long getUserId() {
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

    private void queryTask() {
        JsonObject jsonObject = new JsonObject();
        // The query covers one calendar day, from the calendar's current time to the start of the
        // next day.
        jsonObject.addProperty("executorId", getUserId());
        long timeInMillis = calendar.getTimeInMillis();
        jsonObject.addProperty("startDate", timeInMillis);
        // The start of the next calendar day, so a 23 or 25 hour day (daylight saving) is queried whole.
        jsonObject.addProperty("endDate", DateUtil.beforeDateStartTime(new Date(timeInMillis), 1).getTime());
        HttpUtils.commonPostOfJson(mActivity, "https://tasks.example/api/task/select", jsonObject.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                BaseModel<BasePageData<Task>> listBaseModel = GsonUtils.fromJson(result, new TypeToken<BaseModel<BasePageData<Task>>>() {
                }.getType());
                // handleBaseModel decides whether the reply counts as success; otherwise the fail
                // message only scrolls the view.
                if (Utils.handleBaseModel(mActivity, listBaseModel, result)) {
                    if (listBaseModel != null && listBaseModel.getData() != null && !Utils.isEmpty(listBaseModel.getData().getList())) {
                        List<Task> taskList = listBaseModel.getData().getList();
                        sortTaskList = TaskUtil.sortTask(taskList, type);
                        mHandler.sendMessage(mHandler.obtainMessage(QUERY_TASK_SUCCESS));
                    } else {
                        // An empty reply still sends the success message with a null list, so the
                        // previous day's columns are removed.
                        sortTaskList = null;
                        mHandler.sendMessage(mHandler.obtainMessage(QUERY_TASK_SUCCESS));
                    }
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(QUERY_TASK_FAIL));
                }
            }

            @Override
            public void onFail(String error) {
                mHandler.sendMessage(mHandler.obtainMessage(QUERY_TASK_FAIL));
            }
        });
    }

    private void addTask() {
        // Index 25 is the first view after the 25 axis rows from addTimeAxis. This drops old task
        // columns, the old time line and any create bar.
        if (taskFLay.getChildCount() > 25) {
            taskFLay.removeViews(25, taskFLay.getChildCount() - 25);
        }
        addCurrentTimeLine();

        if(!Utils.isEmpty(sortTaskList)){
            for (List<Task> taskList : sortTaskList) {
                // Each group becomes one row placed at its first task's start. Tasks inside it are
                // offset from that top by addOneTask.
                Task first = taskList.get(0);
                int topMargin = getTopMargin(first.getStartTime());

                LinearLayout ll = new LinearLayout(mActivity);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = topMargin;
                layoutParams.leftMargin = HOUR_TEXT_WIDTH;
                ll.setLayoutParams(layoutParams);

                int count = taskList.size();
                // At most four columns are shown side by side, each with weight 1. A group of 6
                // shows 4 columns, and the fourth opens tasks 3 to 5.
                count = count < 4 ? taskList.size() : 4;
                for (int i = 0; i < count; i++) {
                    LinearLayout taskLLay = addOneTask(taskList, topMargin, i);
                    if (taskLLay != null) {
                        ll.addView(taskLLay);
                    }
                }
                taskFLay.addView(ll);
            }
        }

        // The time line was added before the columns, so it is raised again here to stay above
        // them.
        bringCurrentTimeToFront();

        scrollTo8Clock();
    }

    private void handleQueryFail() {
        scrollTo8Clock();
    }

    private LinearLayout addOneTask(List<Task> tasks, int topMargin, int index) {
        Task task = tasks.get(index);
        // A null result, which addTask skips, is returned when the fragment is detached or the
        // activity is no longer running when the reply arrives.
        if (!isAdded() || !Utils.isActivityRunning(mActivity)) {
            return null;
        }
        long startTime = task.getStartTime();
        int taskTopMargin = getTopMargin(startTime);
        // The offset is relative to the group's top. A task starting 30 minutes after the group's
        // first task sits half an hour height lower.
        int subTopMargin = taskTopMargin - topMargin;
        double hours = task.getUseTime() / 60d;
        // The height is the duration in minutes over 60. A 90-minute task is 1.5 hour heights
        // tall.
        int height = (int) (hours * ONE_HOUR_HEIGHT);

        LinearLayout taskLLay = new LinearLayout(mActivity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, height);
        lp.topMargin = subTopMargin;
        if (index > 0) {
            lp.leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.dp02);
        }
        lp.weight = 1;
        taskLLay.setLayoutParams(lp);
        // 添加竖线
        TextView verticalLine = new TextView(mActivity);
        int lineWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.dp02);
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(lineWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        verticalLine.setLayoutParams(lineLp);
        verticalLine.setBackgroundResource(getTaskLineColor(task));
        taskLLay.addView(verticalLine);

        // 添加描述
        TextView introduceText = new TextView(mActivity);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        textLp.weight = 1;
        introduceText.setLayoutParams(textLp);
        introduceText.setText(task.getIntroduce());
        introduceText.setGravity(Gravity.TOP);
        introduceText.setTextColor(mActivity.getResources().getColor(getTaskTextColor(task)));
        introduceText.setBackgroundResource(getTaskTextBgColor(task));
        introduceText.getPaint().setFakeBoldText(true);
        // Tasks under 30 minutes use the smaller text size so some text fits in the shorter block.
        if (hours < 0.5) {
            introduceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.px24));
        } else {
            introduceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.px45));
        }
        int dp10 = mActivity.getResources().getDimensionPixelSize(R.dimen.dp10);
        introduceText.setPadding(dp10, 2, dp10, 2);
        introduceText.setLineSpacing(4, 1);
        // For example, 90 minutes gives 3 lines and 20 minutes gives 0, which the next line raises
        // to 1.
        int lineCount = (int) (hours * 2);    // 一行是30分钟
        lineCount = lineCount < 1 ? 1 : lineCount;
        introduceText.setMaxLines(lineCount);
        introduceText.setEllipsize(TextUtils.TruncateAt.END);
        taskLLay.addView(introduceText);
        taskLLay.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            List<Task> taskList = new ArrayList<>();
            // Only the fourth column of an overflowing group passes the hidden tasks along; every
            // other column passes just its own task.
            if (tasks.size() > 4 && index == 3) {
                taskList.addAll(tasks.subList(index, tasks.size()));
            } else {
                taskList.add(task);
            }
            TaskDetailActivity.actionStart(mActivity, task.getId(), "task_list", taskList);
        });
        return taskLLay;
    }

    private void scrollTo8Clock() {
        // Posting defers the scroll until after the new views are laid out. The view only moves
        // down to the 8:00 offset and never pulls back a user already scrolled lower.
        mHandler.post(() -> {
            int hour8 = ONE_HOUR_HEIGHT * 8;
            int scrollY = scrollView.getScrollY();
            if (scrollY < hour8) {
                scrollView.scrollTo(0, hour8);
            }
        });
    }

    private int getTaskLineColor(Task task) {
        // An overdue task gets a red line: one not executed once its start has passed, or one not
        // reported once its end has passed. Type colours apply only when neither case holds.
        if (task.getReportStatus() == TaskReportStatus.NOT_EXECUTE.getCode() && System.currentTimeMillis() >= task.getStartTime()) {
            // 当前已经超过任务开始时间，显示红色
            return R.color.common_red;
        } else if (task.getReportStatus() == TaskReportStatus.NOT_REPORT.getCode() && System.currentTimeMillis() >= task.getEndTime()) {
            // 当前已经超过任务结束时间，显示红色
            return R.color.common_red;
        }
        if (task.getType() == TaskType.WAIT_DO.getCode()) {
            return R.color.common_blue;
        } else if (task.getType() == TaskType.MUST_DO.getCode()) {
            return R.color.yellow_color;
        }
        return R.color.color_transparent;
    }

    private int getTaskTextColor(Task task) {
        // 汇报状态为 未汇报，显示白色字体，其他为黑色字体
        if (task.getReportStatus() == TaskReportStatus.NOT_REPORT.getCode()) {
            return R.color.White;
        }
        return R.color.Black;
    }

    private int getTaskTextBgColor(Task task) {
        // Completion or either final report status takes priority over the not-reported blue and
        // over the type colours.
        if (task.getStatus() == TaskStatus.COMPLETED.getCode() || task.getReportStatus() == TaskReportStatus.NOT_SMOOTHLY.getCode() || task.getReportStatus() == TaskReportStatus.SMOOTHLY.getCode()) {
            // 任务状态为已完成，或者汇报状态为 不圆满 或 圆满 的，显示完成背景色
            return R.color.finish_task_bg;
        } else if (task.getReportStatus() == TaskReportStatus.NOT_REPORT.getCode()) {
            // 汇报状态为 未汇报，显示蓝色
            return R.color.common_blue;
        } else if (task.getType() == TaskType.WAIT_DO.getCode()) {
            return R.color.blue_trans_color;
        } else if (task.getType() == TaskType.MUST_DO.getCode()) {
            return R.color.yellow_trans_color;
        }
        return R.color.color_transparent;
    }

    /**
     * Only the time of day is used; the date is ignored. For example, 14:30:00 gives 14.5 ×
     * ONE_HOUR_HEIGHT + TOP_MARGIN.
     */
    private int getTopMargin(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int second = calendar.get(Calendar.SECOND);
        int minute = calendar.get(Calendar.MINUTE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        double hours = second / 3600D + minute / 60D + hour;
        return (int) (ONE_HOUR_HEIGHT * hours + TOP_MARGIN);
    }

    private void addTimeAxis() {
        // 添加时间刻度
        for (int i = 0; i <= 24; i++) {
            int height = ONE_HOUR_HEIGHT;
            // Row 24 is half height and has no label or line, so the last hour gets a bottom edge
            // without a label for 24.
            if (i == 24) {
                height /= 2;
            }
            // Each row is one hour tall and starts half an hour above its hour, so its centre line
            // sits at i × ONE_HOUR_HEIGHT + TOP_MARGIN, exactly where getTopMargin places that
            // hour.
            int marginTop = i * ONE_HOUR_HEIGHT - ONE_HOUR_HEIGHT / 2 + TOP_MARGIN;
            LinearLayout ll = new LinearLayout(mActivity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            layoutParams.topMargin = marginTop;
            ll.setLayoutParams(layoutParams);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER);
            if (i != 24) {
                // 添加小时段
                TextView hourText = new TextView(mActivity);
                LinearLayout.LayoutParams hourLP = new LinearLayout.LayoutParams(HOUR_TEXT_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT);
                hourText.setLayoutParams(hourLP);
                hourText.setText(String.valueOf(i));
                hourText.setGravity(Gravity.CENTER);
                hourText.setTextColor(mActivity.getResources().getColor(R.color.hour_text));
                hourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.px36));

                // 添加横线
                TextView horizontalLine = new TextView(mActivity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dip2px(mActivity, 1));
                horizontalLine.setLayoutParams(lp);
                horizontalLine.setBackgroundResource(R.color.hour_line);

                ll.addView(hourText);
                ll.addView(horizontalLine);
            }
            taskFLay.addView(ll);
        }
    }

    private void addCurrentTimeLine() {
        Calendar date = Calendar.getInstance();
        DateUtil.clearTime(date);
        cancelTimerTask();
        // The current-time line appears only when the shown day is today; this equality needs
        // calendar to hold midnight as well. The earlier timer task is cancelled before this
        // check, so it also stops on other days. A reply arriving after the view (and its
        // cancelled Timer) is gone starts nothing.
        if (date.getTimeInMillis() != calendar.getTimeInMillis() || getView() == null) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        int topMargin = getTopMargin(currentTimeMillis);
        hourLLay = new LinearLayout(mActivity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CURRENT_TIME_HEIGHT);
        // The row is centred on the current time's offset, just as the hour rows are centred on
        // their hours.
        layoutParams.topMargin = topMargin - CURRENT_TIME_HEIGHT / 2;
        hourLLay.setLayoutParams(layoutParams);
        hourLLay.setOrientation(LinearLayout.HORIZONTAL);
        hourLLay.setGravity(Gravity.CENTER);
        // 添加小时段
        hourText = new TextView(mActivity);
        LinearLayout.LayoutParams hourLP = new LinearLayout.LayoutParams(HOUR_TEXT_WIDTH, CURRENT_TIME_HEIGHT);
        hourText.setLayoutParams(hourLP);
        hourText.setText(DateUtil.formatDate(currentTimeMillis, "HH:mm", null));
        hourText.setGravity(Gravity.CENTER);
        hourText.setPadding(0, 0, mActivity.getResources().getDimensionPixelSize(R.dimen.dp05), 0);
        hourText.setBackgroundResource(R.mipmap.current_time);
        hourText.getPaint().setFakeBoldText(true);
        hourText.setTextColor(mActivity.getResources().getColor(R.color.White));
        hourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.px27));

        // 添加横线
        hourLine = new TextView(mActivity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dip2px(mActivity, 1));
        hourLine.setLayoutParams(lp);
        hourLine.setBackgroundResource(R.color.common_red);

        hourLLay.addView(hourText);
        hourLLay.addView(hourLine);

        taskFLay.addView(hourLLay);

        bringCurrentTimeToFront();

        mTimerTask = new MyTimerTask(mHandler);
        // Ticks start after one second and repeat every second on the timer thread, each one
        // sending UPDATE_TIME_LINE to mHandler.
        mTimer.scheduleAtFixedRate(mTimerTask, 1000, 1000);
    }

    private void bringCurrentTimeToFront() {
        // 当前时间要显示在最前面
        if(hourLLay!=null){
            hourLLay.bringToFront();
        }
    }

    /**
     * This runs only from ticks scheduled after hourLLay was built. It moves the row by the same
     * centring rule and refreshes its HH:mm text.
     */
    private void updateTimeLine() {
        long currentTimeMillis = System.currentTimeMillis();
        int topMargin = getTopMargin(currentTimeMillis);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) hourLLay.getLayoutParams();
        layoutParams.topMargin = topMargin - CURRENT_TIME_HEIGHT / 2;
        hourLLay.setLayoutParams(layoutParams);
        hourText.setText(DateUtil.formatDate(currentTimeMillis, "HH:mm", null));
    }

    /**
     * purge drops cancelled tasks from the shared Timer's queue; the Timer itself is kept for
     * reuse until the view is destroyed.
     */
    private void cancelTimerTask() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            // Clearing the field makes a repeated call skip the cancel.
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.purge();
        }
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The task is static and holds the handler only weakly, so the timer thread keeps no strong
     * reference back to the fragment.
     */
    private static class MyTimerTask extends TimerTask {

        private WeakReference<Handler> mWeakHandler;

        private MyTimerTask(Handler handler) {
            mWeakHandler = new WeakReference<>(handler);
        }

        @Override
        public void run() {
            // If the handler has already been collected, the tick is dropped.
            Handler handler = mWeakHandler.get();
            if (handler == null) {
                return;
            }
            handler.sendMessage(handler.obtainMessage(UPDATE_TIME_LINE));
        }
    }
}
