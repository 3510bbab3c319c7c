/*
 * Binds a list of tasks to cards that show creator and executor avatars, title, plan or report
 * details, image grids, and the buttons the current viewer may use on that task. onBindViewHolder
 * reads one Task and passes the holder to the show* helpers, each of which sets visibility in
 * every branch, so a recycled card keeps no state from the task it showed before. Button clicks
 * start activities, open dialogs or send HTTP requests. Request callbacks change the Task in place
 * and then post a message to mHandler, which refreshes the list and shows toasts. The host must be
 * an Activity or a support Fragment, since getContext and startReport cast it to one of those
 * types.
 */
package com.m5173.android.zxl.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.TaskCreateActivity;
import com.m5173.android.zxl.activity.TaskHistoryActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallback;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.ImageSource;
import com.m5173.android.zxl.enums.TaskReportStatus;
import com.m5173.android.zxl.enums.TaskStatus;
import com.m5173.android.zxl.enums.TaskType;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.util.AlarmUtil;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ImageUtils;
import com.m5173.android.zxl.util.TaskUtil;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.GridSpacingItemDecoration;
import com.m5173.android.zxl.view.dialog.CancelTaskDialog;
import com.m5173.android.zxl.view.dialog.LoadingDialog;
import com.m5173.android.zxl.view.dialog.TipTwoDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class TaskDetailAdapter extends RecyclerView.Adapter<TaskDetailAdapter.TaskItemHolder> {

    /**
     * Called only when CancelTaskDialog reports success, so the host can react to a cancelled sub
     * task; while it is null, cancellations are not passed on.
     */
    MyCallback taskChangeCallback;

    public void setTaskChangeCallback(MyCallback taskChangeCallback) {
        this.taskChangeCallback = taskChangeCallback;
    }

    //fragement/activity
    private Object host;
    /**
     * Held by reference, not copied: request callbacks change Task objects inside this list and
     * then refresh, so the caller's list sees the same changes.
     */
    private List<Task> taskList;
    /**
     * Shown only by finishTask, and dismissed by the handler after either finish outcome.
     */
    private LoadingDialog loadingDialog;

    public TaskDetailAdapter(Object host) {
        this.host = host;
        // The dialog is built from whatever context the host has at construction time.
        loadingDialog = new LoadingDialog(getContext());
    }

    /**
     * Replaces the list and redraws every card. Null is allowed and shows nothing, because
     * getItemCount treats null as empty.
     */
    public void setTaskList(List<Task> taskList) {
        this.taskList = taskList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TaskItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_task_detail, parent, false);
        return new TaskItemHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull TaskItemHolder holder, int position) {
        final Task task = taskList.get(position);
        holder.creatorText.setText(task.getCreatorName());
        holder.createTimeText.setText(DateUtil.formatDate(task.getStartTime().longValue(), "MM-dd HH:mm", null));
        holder.titleText.setText(TaskUtil.getTaskTitle(task));
        holder.planTimeText.setText(TaskUtil.getPlanTime(task));
        showHeadImg(getContext(), holder, position);
        showOperateBtn(holder, position);
        showApproveBtn(holder, position);
        showHistoryBtn(holder, task);
        showTaskImages(holder, task);
        // NOT_EXECUTE and NOT_REPORT both show the planned time instead of the report panel. Every
        // other report status is treated as reported and fills the panel.
        if (task.getReportStatus() == TaskReportStatus.NOT_EXECUTE.getCode()) {
            holder.reportLLay.setVisibility(View.GONE);
            holder.planTimeText.setVisibility(View.VISIBLE);
        } else if (task.getReportStatus() == TaskReportStatus.NOT_REPORT.getCode()) {
            holder.reportLLay.setVisibility(View.GONE);
            holder.planTimeText.setVisibility(View.VISIBLE);
        } else {
            holder.reportLLay.setVisibility(View.VISIBLE);
            holder.planTimeText.setVisibility(View.GONE);
            holder.executorText.setText(task.getExecutorName());
            holder.reportAddressText.setText(task.getReportAddress());
            holder.reportContentText.setText(task.getReportContent());
            holder.reportStatusText.setText(TaskReportStatus.getTypeByCode(task.getReportStatus()).getShowName());
            // Only SMOOTHLY and NOT_SMOOTHLY set a width and color here; for any other reported
            // status, the layout params are set back unchanged.
            ViewGroup.LayoutParams statusParams = holder.reportStatusText.getLayoutParams();
            if (task.getReportStatus() == TaskReportStatus.SMOOTHLY.getCode()) {
                statusParams.width = getContext().getResources().getDimensionPixelSize(R.dimen.dp100);
                holder.reportStatusText.setTextColor(ContextCompat.getColor(getContext(), R.color.time_color));
            } else if (task.getReportStatus() == TaskReportStatus.NOT_SMOOTHLY.getCode()) {
                statusParams.width = getContext().getResources().getDimensionPixelSize(R.dimen.dp60);
                holder.reportStatusText.setTextColor(ContextCompat.getColor(getContext(), R.color.common_red2));//红色
            }
            holder.reportStatusText.setLayoutParams(statusParams);
            holder.reportTimeText.setText(TaskUtil.getReportTime(task));
            // Shown as useTime/executeUseTime, so values 30 and 45 read "30/45".
            holder.operateTimeText.setText(task.getUseTime() + "/" + task.getExecuteUseTime());
            Integer executeOvertime = TaskUtil.getExecuteOverTime(task);
            // The badge shows only for a positive overtime; null or zero hides it. For example, 12
            // shows "执12".
            if (executeOvertime != null && executeOvertime > 0) {
                holder.executeExceedText.setVisibility(View.VISIBLE);
                holder.executeExceedText.setText("执" + executeOvertime);
            } else {
                holder.executeExceedText.setVisibility(View.GONE);
            }
            Integer reportOvertime = task.getReportOvertime();
            if (reportOvertime != null && reportOvertime > 0) {
                holder.reportExceedText.setVisibility(View.VISIBLE);
                holder.reportExceedText.setText("汇" + reportOvertime);
            } else {
                holder.reportExceedText.setVisibility(View.GONE);
            }

            // The comma-separated string refills the same list the grid adapter holds, so
            // "a.jpg,b.jpg" gives two cells. Clearing first stops the list from growing across
            // rebinds.
            if (!TextUtils.isEmpty(task.getReportImages())) {
                String imageUrl = task.getReportImages();
                String[] imageUrls = imageUrl.split(",");
                holder.reportImages.clear();
                holder.reportImages.addAll(Arrays.asList(imageUrls));
                Objects.requireNonNull(holder.reportImagesRView.getAdapter()).notifyDataSetChanged();
            } else {
                // a recycled holder must not keep the previous task's report images
                holder.reportImages.clear();
                Objects.requireNonNull(holder.reportImagesRView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * 显示创建人/执行人的头像
     */
    private void showHeadImg(Context context, TaskItemHolder holder, int position) {
        Task task = taskList.get(position);
        ImageUtils.loadImage(context, ImageUtils.getHeadImgStr(context, task.getCreatorId(), true),
                R.mipmap.default_head, holder.creatorImg, new CenterCrop(),
                new RoundedCorners(Utils.dip2px(context, 4F)));
        ImageUtils.loadImage(context, ImageUtils.getHeadImgStr(context, task.getExecutorId(), true),
                R.mipmap.default_head, holder.executorImg, new CenterCrop(),
                new RoundedCorners(Utils.dip2px(context, 4F)));
    }

    /**
     * An empty or null image string only hides the grid and leaves holder.images as it was; the
     * next task that has images clears and refills the list.
     */
    private void showTaskImages(@NonNull TaskItemHolder holder, Task task) {
        if (TextUtils.isEmpty(task.getImages())) {
            holder.imagesRView.setVisibility(View.GONE);
        } else {
            holder.imagesRView.setVisibility(View.VISIBLE);
            String imageUrl = task.getImages();
            String[] imageUrls = imageUrl.split(",");
            holder.images.clear();
            holder.images.addAll(Arrays.asList(imageUrls));
            Objects.requireNonNull(holder.imagesRView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * 操作（取消、修改、开始执行）按钮
     */
    private void showOperateBtn(@NonNull TaskItemHolder holder, int position) {
        Task task = taskList.get(position);
        //只有最上面可以操作的任务才能执行
        if (task.getCanDo() != null && task.getCanDo()) {
            holder.beginImg.setVisibility(View.VISIBLE);
            holder.beginText.setText("开始执行");
            holder.beginText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.px51));
            holder.beginBtnLLay.setEnabled(true);
            holder.beginBtnLLay.getBackground().setAlpha(255);
        } else {
            holder.beginImg.setVisibility(View.GONE);
            holder.beginText.setText("您前面还有任务未完成，不可提前执行此任务");
            holder.beginText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.px42));
            holder.beginBtnLLay.setEnabled(false);
            holder.beginBtnLLay.getBackground().setAlpha(50);
        }

        // The execute and report rows appear only for a task TaskUtil.isSelfTask accepts, and only
        // in the two pre-report states; once the task is reported, both rows are hidden.
        if (TaskUtil.isSelfTask(task)) {
            if (task.getReportStatus() == TaskReportStatus.NOT_EXECUTE.getCode()) {//未开始执行
                holder.executeBtnLLay.setVisibility(View.VISIBLE);
                holder.reportBtnLLay.setVisibility(View.GONE);
                // The listener is set even when canDo is false; the disabled layout keeps touches
                // from performing the click.
                holder.beginBtnLLay.setOnClickListener(v -> beginExecute(task));
            } else if (task.getReportStatus() == TaskReportStatus.NOT_REPORT.getCode()) {//未汇报
                holder.executeBtnLLay.setVisibility(View.GONE);
                holder.reportBtnLLay.setVisibility(View.VISIBLE);
                holder.notSmoothlyLLay.setOnClickListener(v -> startReport(task, TaskReportStatus.NOT_SMOOTHLY.getCode()));
                holder.smoothlyLLay.setOnClickListener(v -> startReport(task, TaskReportStatus.SMOOTHLY.getCode()));
            } else {
                holder.executeBtnLLay.setVisibility(View.GONE);
                holder.reportBtnLLay.setVisibility(View.GONE);
            }
        } else {
            holder.executeBtnLLay.setVisibility(View.GONE);
            holder.reportBtnLLay.setVisibility(View.GONE);
        }

        // For a sub task before execution, cancel and modify are offered. After a report, only a
        // must-do task still waiting for approval can be removed, and only through the
        // confirmation dialog.
        if (TaskUtil.isSubTask(task)) {
            if (task.getReportStatus() == TaskReportStatus.NOT_EXECUTE.getCode()) {
                holder.cancelImg.setVisibility(View.VISIBLE);
                holder.modifyImg.setVisibility(View.VISIBLE);
                holder.cancelImg.setOnClickListener(v -> {
                    // The dialog's success message is passed straight on to taskChangeCallback;
                    // this adapter does not refresh on its own here.
                    CancelTaskDialog dialog = new CancelTaskDialog(getContext(), task, new MyCallbackAdapter() {
                        @Override
                        public void onSuccess(String msg) {
                            if (taskChangeCallback != null) {
                                taskChangeCallback.onSuccess(msg);
                            }
                        }
                    });
                    dialog.show();
                });
                holder.modifyImg.setOnClickListener(v -> {
                    TaskCreateActivity.actionStartForModify(host, task.getId());
                });
            } else if ((task.getReportStatus() == TaskReportStatus.SMOOTHLY.getCode()
                    || task.getReportStatus() == TaskReportStatus.NOT_SMOOTHLY.getCode())
                    && task.getType() == TaskType.MUST_DO.getCode()//必做任务
                    && task.getStatus() == TaskStatus.UNAPPROVED.getCode()//未审核
            ) {
                holder.cancelImg.setVisibility(View.VISIBLE);
                holder.modifyImg.setVisibility(View.GONE);
                // The position is captured at bind time. confirmDeleteMustTask reads whatever task
                // sits at that index when the user confirms.
                holder.cancelImg.setOnClickListener(v -> deleteMustTask(position));
            } else {
                holder.cancelImg.setVisibility(View.GONE);
                holder.modifyImg.setVisibility(View.GONE);
            }
        } else {
            holder.cancelImg.setVisibility(View.GONE);
            holder.modifyImg.setVisibility(View.GONE);
        }
    }

    /**
     * Only the right button goes on to the request; the left button's handler does nothing.
     */
    private void deleteMustTask(final int position) {
        TipTwoDialog dialog = new TipTwoDialog(getContext(), "是否确认删除此项必做任务？", null,
                "点错了", "确认", new TipTwoDialog.DialogOnclick() {
            public void onRightClick() {
                confirmDeleteMustTask(position);
            }

            public void onLeftClick() {
            }
        });
        dialog.show();
    }

    private void confirmDeleteMustTask(final int position) {
        // The list may have shrunk between binding and confirmation. An out-of-range index returns
        // quietly instead of throwing.
        if (position >= getItemCount()) {
            return;
        }
        final Task task = taskList.get(position);
        String url = "https://zxl.app.example/api/task/cancel?id=" + task.getId()
                + "&" + "type=1";//必做任务
        HttpUtils.commonGet(getContext(), url, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                BaseModel baseModel = GsonUtils.fromJson(result, BaseModel.class);
                boolean dealWithResult = Utils.handleBaseModel(getContext(), baseModel, result);
                // When handleBaseModel rejects the response, the task is left unchanged and no
                // refresh is posted.
                if (!dealWithResult) {
                    return;
                }
                // Marking the task COMPLETED locally, instead of fetching it again, changes the
                // card on the next bind: the approved label appears, and the approve buttons and
                // cancel icon hide because the status is no longer UNAPPROVED.
                task.setStatus(TaskStatus.COMPLETED.getCode());
                // Posting through mHandler runs the refresh and toast on the handler's thread,
                // whatever thread delivers the HTTP callback.
                mHandler.sendMessage(mHandler.obtainMessage(DELETE_MUST_SUCCESS));
            }

            @Override
            public void onFail(String msg) {
                // A failed request only shows a toast; the task stays as it was.
                ToastUtil.showDefaultToast(getContext(), "调用接口异常，异常信息：" + msg);
            }
        });
    }

    /**
     * 审核按钮
     */
    private void showApproveBtn(final TaskItemHolder holder, final int position) {
        Task task = taskList.get(position);
        final Long userId = MyApplication.getCurrentUserId();
        // Because of short-circuiting, approveId is compared only after the report and status
        // checks pass. equals compares the Long values, where == would compare object identity.
        boolean isApprover =
                (task.getReportStatus() == TaskReportStatus.SMOOTHLY.getCode()
                        ||
                        task.getReportStatus() == TaskReportStatus.NOT_SMOOTHLY.getCode())
                        && task.getStatus() == TaskStatus.UNAPPROVED.getCode()
                        && task.getApproveId().equals(userId);
        if (isApprover) {
            holder.finishText.setVisibility(View.VISIBLE);
            holder.nextText.setVisibility(View.VISIBLE);
            holder.finishText.setOnClickListener(v -> finishTask(holder, position));
            holder.nextText.setOnClickListener(v -> {
                // Next opens TaskCreateActivity. For a must-do task it goes through the host in
                // modify mode; otherwise it uses actionStart with the task id.
                if (task.getType() == TaskType.MUST_DO.getCode()) {//是必做任务
                    TaskCreateActivity.actionStartForModify(host, task.getId());
                } else {
                    TaskCreateActivity.actionStart(getContext(), task.getId());
                }
            });
        } else {
            holder.finishText.setVisibility(View.GONE);
            holder.nextText.setVisibility(View.GONE);
        }
        // The approved label depends only on COMPLETED status, whoever is viewing the card.
        boolean isApproved = task.getStatus() == TaskStatus.COMPLETED.getCode();
        if (isApproved) {
            holder.approvedText.setVisibility(View.VISIBLE);
        } else {
            holder.approvedText.setVisibility(View.GONE);
        }
    }

    private void finishTask(final TaskItemHolder holder, final int position) {
        if (position >= getItemCount()) {
            return;
        }
        // The dialog is shown after the bounds check, so an early return leaves nothing to
        // dismiss. Every later path posts a finish message that dismisses it.
        loadingDialog.show("完成任务中...");
        final Task task = taskList.get(position);
        String url = "https://zxl.app.example/api/task/finish?id=" + task.getId();
        HttpUtils.commonGet(getContext(), url, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                BaseModel baseModel = GsonUtils.fromJson(result, BaseModel.class);
                boolean dealWithResult = Utils.handleBaseModel(getContext(), baseModel, result);
                if (!dealWithResult) {
                    // Both the rejected-response path and the failed-request path post
                    // FINISH_EXECUTE_FAIL, so the loading dialog never stays on screen.
                    mHandler.sendMessage(mHandler.obtainMessage(FINISH_EXECUTE_FAIL));
                    return;
                }
                task.setStatus(TaskStatus.COMPLETED.getCode());
                mHandler.sendMessage(mHandler.obtainMessage(FINISH_EXECUTE_SUCCESS));
            }

            @Override
            public void onFail(String msg) {
                mHandler.sendMessage(mHandler.obtainMessage(FINISH_EXECUTE_FAIL));
            }
        });
    }

    /**
     * 任务历史
     */
    private void showHistoryBtn(@NonNull TaskItemHolder holder, Task task) {
        // The history button shows only for a task with a parent.
        if (task.getParentId() != null) {//有父任务才有历史
            holder.taskHistoryImg.setVisibility(View.VISIBLE);
            holder.taskHistoryImg.setOnClickListener(v -> TaskHistoryActivity.actionStart(getContext(), task.getId()));
        } else {
            holder.taskHistoryImg.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Zero until setTaskList is given a list.
        return taskList == null ? 0 : taskList.size();
    }

    /**
     * A non-static inner class, so its constructor can use the adapter's getContext for layout
     * managers and image adapters.
     */
    class TaskItemHolder extends RecyclerView.ViewHolder {

        private TextView creatorText;
        private TextView createTimeText;
        private TextView titleText;
        private TextView planTimeText;
        private ImageView taskHistoryImg;

        //创建人和执行人
        private ImageView creatorImg;
        private ImageView executorImg;

        //操作按钮
        private ImageView cancelImg;
        private ImageView modifyImg;

        //执行按钮
        private LinearLayout beginBtnLLay;
        private LinearLayout notSmoothlyLLay;
        private LinearLayout smoothlyLLay;

        private LinearLayout executeBtnLLay;
        private LinearLayout reportBtnLLay;

        private TextView beginText;
        private ImageView beginImg;

        //审核布局
        private LinearLayout buttonLLay;
        private TextView finishText;
        private TextView nextText;
        private TextView approvedText;

        private LinearLayout reportLLay;//汇报内容面板
        private TextView reportTimeText;
        private TextView executorText;
        private TextView reportAddressText;
        private TextView reportContentText;
        private TextView reportStatusText;
        private TextView operateTimeText;
        private TextView executeExceedText;
        private TextView reportExceedText;

        private RecyclerView imagesRView;
        /**
         * The holder owns this list and hands it to TaskImagesAdapter once. Binding changes its
         * contents in place, so the field must never be reassigned.
         */
        private ArrayList<String> images = new ArrayList<>();
        private RecyclerView reportImagesRView;
        private ArrayList<String> reportImages = new ArrayList<>();//汇报图片

        TaskItemHolder(View itemView) {
            super(itemView);
            creatorText = itemView.findViewById(R.id.creatorText);
            createTimeText = itemView.findViewById(R.id.createTimeText);
            titleText = itemView.findViewById(R.id.titleText);
            planTimeText = itemView.findViewById(R.id.planTimeText);
            taskHistoryImg = itemView.findViewById(R.id.taskHistoryImg);

            creatorImg = itemView.findViewById(R.id.creatorImg);
            executorImg = itemView.findViewById(R.id.executorImg);

            cancelImg = itemView.findViewById(R.id.cancelImg);
            modifyImg = itemView.findViewById(R.id.modifyImg);

            beginBtnLLay = itemView.findViewById(R.id.beginBtnLLay);
            notSmoothlyLLay = itemView.findViewById(R.id.notSmoothlyLLay);
            smoothlyLLay = itemView.findViewById(R.id.smoothlyLLay);

            executeBtnLLay = itemView.findViewById(R.id.executeBtnLLay);
            reportBtnLLay = itemView.findViewById(R.id.reportBtnLLay);

            beginText = itemView.findViewById(R.id.beginText);
            beginImg = itemView.findViewById(R.id.beginImg);

            buttonLLay = itemView.findViewById(R.id.buttonLLay);
            finishText = itemView.findViewById(R.id.finishText);
            nextText = itemView.findViewById(R.id.nextText);
            approvedText = itemView.findViewById(R.id.approvedText);

            reportLLay = itemView.findViewById(R.id.reportLLay);
            reportTimeText = itemView.findViewById(R.id.reportTimeText);
            executorText = itemView.findViewById(R.id.executorText);
            reportAddressText = itemView.findViewById(R.id.reportAddressText);
            reportContentText = itemView.findViewById(R.id.reportContentText);
            reportStatusText = itemView.findViewById(R.id.reportStatusText);
            operateTimeText = itemView.findViewById(R.id.operateTimeText);
            executeExceedText = itemView.findViewById(R.id.executeExceedText);
            reportExceedText = itemView.findViewById(R.id.reportExceedText);

            imagesRView = itemView.findViewById(R.id.imagesRView);
            // Both image grids use three columns with dp04 spacing in both directions.
            final int spanCount = 3;
            imagesRView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
            imagesRView.addItemDecoration(new GridSpacingItemDecoration(spanCount,
                    getContext().getResources().getDimensionPixelOffset(R.dimen.dp04),
                    getContext().getResources().getDimensionPixelOffset(R.dimen.dp04),
                    false));
            // Turned off so the inner grid does not take part in nested scrolling with the outer
            // list.
            imagesRView.setNestedScrollingEnabled(false);
            imagesRView.setAdapter(new TaskImagesAdapter(getContext(), images));

            reportImagesRView = itemView.findViewById(R.id.reportImagesRView);//任务汇报 图片
            reportImagesRView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
            reportImagesRView.addItemDecoration(new GridSpacingItemDecoration(spanCount,
                    getContext().getResources().getDimensionPixelOffset(R.dimen.dp04),
                    getContext().getResources().getDimensionPixelOffset(R.dimen.dp04),
                    false));
            reportImagesRView.setNestedScrollingEnabled(false);
            reportImagesRView.setAdapter(new TaskImagesAdapter(getContext(), reportImages));
        }
    }

    /**
     * The handler switches on these codes, so they only need to be distinct.
     */
    private static final int BEGIN_EXECUTE_SUCCESS = 1001;
    private static final int BEGIN_EXECUTE_FAIL = 1002;
    private static final int FINISH_EXECUTE_SUCCESS = 1003;
    private static final int DELETE_MUST_SUCCESS = 1004;
    private static final int FINISH_EXECUTE_FAIL = 1005;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case BEGIN_EXECUTE_SUCCESS:
                    notifyDataSetChanged();
                    ToastUtil.showDefaultToast(getContext(), "此任务已开始执行");
                    break;
                case BEGIN_EXECUTE_FAIL:
                    // Only BEGIN_EXECUTE_FAIL carries data: its obj is the toast text built in
                    // beginExecute.
                    String msgFromFail = (String) msg.obj;
                    ToastUtil.showDefaultToast(getContext(), msgFromFail);
                    break;
                case FINISH_EXECUTE_SUCCESS:
                    notifyDataSetChanged();
                    ToastUtil.showDefaultToast(getContext(), "此任务已完成");
                    loadingDialog.dismiss();
                    break;
                // A failed finish only dismisses the dialog; no toast is shown here.
                case FINISH_EXECUTE_FAIL:
                    loadingDialog.dismiss();
                    break;
                case DELETE_MUST_SUCCESS:
                    notifyDataSetChanged();
                    ToastUtil.showDefaultToast(getContext(), "删除后续任务成功，当前任务已完成");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * startReport uses this request code. The host's onActivityResult should match it, then read
     * getClickTask and getReportStatus.
     */
    public static final int REQUEST_CODE_PREVIEW = 1051;

    /**
     * The picker's result goes to the host, not to this adapter, so startReport stores the task
     * and chosen status here for the host to read later. Only the latest choice is kept.
     */
    private Task clickTask;
    /**
     * Stays 0 until a report is started.
     */
    private int reportStatus;

    private void startReport(Task task, int reportStatus) {
        clickTask = task;
        this.reportStatus = reportStatus;
        // The picker allows up to UploadImageAdapter.MAX_COUNT images.
        Utils.initImagePicker(false, UploadImageAdapter.MAX_COUNT, false);
        Intent intent = new Intent(getContext(), ImageGridActivity.class);
        // A task whose imageSource is CAMERA sets the TAKE extra, so the picker opens the camera
        // directly.
        if (task.getImageSource() == ImageSource.CAMERA.getCode()) {
            intent.putExtra("TAKE", true); // 是否是直接打开相机
        }
        // Launching through the host object sends the result to that Activity's or Fragment's
        // onActivityResult.
        if (host instanceof Activity) {
            ((Activity) host).startActivityForResult(intent, REQUEST_CODE_PREVIEW);
        } else {
            ((Fragment) host).startActivityForResult(intent, REQUEST_CODE_PREVIEW);
        }
    }

    public int getReportStatus() {
        // Either SMOOTHLY or NOT_SMOOTHLY, whichever button the user last tapped.
        return this.reportStatus;
    }

    public Task getClickTask() {
        return clickTask;
    }

    private void beginExecute(final Task task) {
        // startTime is the current Calendar after DateUtil.clearTime has run on it.
        Calendar calendar = Calendar.getInstance();
        DateUtil.clearTime(calendar);
        // The ids are turned into strings first because MessageFormat groups numbers, so a raw
        // 1234567 would be written "1,234,567" in the query.
        String startUrl = MessageFormat.format("https://zxl.app.example/api/task/start?id={0}&startTime={1}",
                String.valueOf(task.getId()), String.valueOf(calendar.getTimeInMillis()));
        HttpUtils.commonGet(getContext(), startUrl, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                BaseModel baseModel = GsonUtils.fromJson(result, BaseModel.class);
                boolean dealWithResult = Utils.handleBaseModel(getContext(), baseModel, result);
                if (!dealWithResult) {
                    return;
                }
                // The local update copies the start: NOT_REPORT makes the next bind show the
                // report buttons, the execute time is set to the device clock, and an alarm is
                // scheduled for the task.
                task.setReportStatus(TaskReportStatus.NOT_REPORT.getCode());
                task.setExecuteTime(System.currentTimeMillis());
                AlarmUtil.setAlarm(getContext(), task, false);
                mHandler.sendMessage(mHandler.obtainMessage(BEGIN_EXECUTE_SUCCESS));
            }

            @Override
            public void onFail(String msg) {
                String message = "调用接口异常，异常信息：" + msg;
                // The error text travels in the message's obj, and the handler shows it as a
                // toast.
                mHandler.sendMessage(mHandler.obtainMessage(BEGIN_EXECUTE_FAIL, message));
            }
        });
    }

    /**
     * 兼容fragment和activity的接口调用
     */
    private Context getContext() {
        // A Fragment host supplies its own context. Any other host is cast to Activity, so an
        // object of another type throws ClassCastException here.
        if (host instanceof Fragment) {
            return ((Fragment) host).getContext();
        }
        return (Activity) host;
    }

}
