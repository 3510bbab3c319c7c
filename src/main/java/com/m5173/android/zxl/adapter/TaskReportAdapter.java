/*
 * Renders a list of tasks as report cards in a RecyclerView and runs the finish and delete actions
 * on them. Each bind picks which views, badges and buttons show from the task's report status,
 * task status, the current user, the hosting screen and the searchActivity mode. Finish and delete
 * send a GET with the task id. On success the task is removed from the shared list, the list is
 * redrawn on the handler's thread through mHandler, and MyCallback gets a result string. Each
 * holder owns two image lists that back nested grid adapters, and these are refilled in place on
 * every bind.
 */
package com.m5173.android.zxl.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.TaskCreateActivity;
import com.m5173.android.zxl.activity.TaskHistoryActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallback;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.TaskReportStatus;
import com.m5173.android.zxl.enums.TaskStatus;
import com.m5173.android.zxl.enums.TaskType;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.model.User;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holders are recycled across tasks, so most views get their visibility set on both sides of each
 * condition during a bind; otherwise a view shown for one task would stay visible for the next.
 */
public class TaskReportAdapter extends RecyclerView.Adapter<TaskReportAdapter.TaskItemHolder> {
    /**
     * Message codes for mHandler. Success redraws the list, shows a toast and closes the loading
     * dialog; failure only closes the dialog.
     */
    private static final int FINISH_EXECUTE_SUCCESS = 1001;
    private static final int FINISH_EXECUTE_FAIL = 1002;

    /**
     * Receives "finish_success" or "cancel_success" after a server action, and is also handed to
     * CancelTaskDialog. It may be null, and each call site checks for that.
     */
    private MyCallback callback;
    /**
     * The caller's list object is kept and mutated directly: finish and delete remove entries from
     * it. Null means zero items.
     */
    private List<Task> taskList;
    private Context mContext;
    /**
     * -1 is the ordinary list. Any value above -1 switches to search layout: a status label and
     * cancel/update buttons show, while delete and history icons hide. Only values below 1 still
     * show the approved marker, so with 0 a completed task keeps the marker, and with 5 it loses
     * it.
     */
    private long searchActivity = -1;
    /**
     * Created once per adapter and shown for the length of a finish request.
     */
    private LoadingDialog loadingDialog;
    /**
     * Read once at construction; each bind compares user.getId() with the creator and approver
     * ids.
     */
    private User user;
    /**
     * Read in the TaskItemHolder constructor, so it only affects holders created after setFrom is
     * called.
     */
    private String from;

    /**
     * The context is cast to Activity on the modify paths, so it must be an Activity whenever
     * those buttons can be tapped.
     */
    public TaskReportAdapter(Context context) {
        mContext = context;
        loadingDialog = new LoadingDialog(mContext);
        user = MyApplication.getCurrentUser();
    }

    public void setCallback(MyCallback callback) {
        this.callback = callback;
    }

    /**
     * Does not notify the RecyclerView; the caller must trigger a redraw.
     */
    public void setTaskList(List<Task> taskList) {
        this.taskList = taskList;
    }

    /**
     * Like setTaskList, this does not refresh rows that are already bound.
     */
    public void setSearchActivity(long searchActivity) {
        this.searchActivity = searchActivity;
    }

    @NonNull
    @Override
    public TaskItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_task_report, parent, false);
        return new TaskItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TaskItemHolder holder, int position) {
        // Binding runs in fixed steps: header, badges, report section by report status, action
        // buttons, images, status label, and last the search-mode overrides, which win over
        // earlier steps.
        Task task = taskList.get(position);
        holder.creatorText.setText(task.getCreatorName());
        holder.createTimeText.setText(DateUtil.formatDate(task.getStartTime(), "MM-dd HH:mm", null));
        holder.titleText.setText(TaskUtil.getTaskTitle(task));

        holder.executorText.setText(task.getExecutorName());
        showHeadImg(mContext, holder, position);
        // The execute overrun can be null and shows only when positive; the report overrun is a
        // primitive int and shows only when above zero.
        Integer executeOverTime = TaskUtil.getExecuteOverTime(task);
        if (executeOverTime != null && executeOverTime > 0) {
            holder.executeExceedText.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.executeExceedText, View.VISIBLE);
            holder.executeExceedText.setText("执" + executeOverTime);
        } else {
            holder.executeExceedText.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(holder.executeExceedText, View.GONE);
        }
        int reportOverTime = TaskUtil.getReportOverTime(task);
        if (reportOverTime > 0) {
            holder.reportExceedText.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.reportExceedText, View.VISIBLE);
            holder.reportExceedText.setText("汇" + reportOverTime);
        } else {
            holder.reportExceedText.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(holder.reportExceedText, View.GONE);
        }

        // Three cases. Not yet executed hides the report section and timer. Executed but not
        // reported shows a running timer. Any other code is treated as reported and fills the
        // report section.
        if (task.getReportStatus() == TaskReportStatus.NOT_EXECUTE.getCode()) {
            holder.operateTimeText.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(holder.operateTimeText, View.GONE);
            setReportVisible(holder, View.GONE, task);

        } else if (task.getReportStatus() == TaskReportStatus.NOT_REPORT.getCode()) {
            holder.operateTimeText.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.operateTimeText, View.VISIBLE);
            // Minutes since execution started, truncated by integer division. For example, 150000
            // ms ago gives 150000/1000 = 150 s, then 150/60 = 2 minutes.
            long exeUseTime = (System.currentTimeMillis() - task.getExecuteTime()) / 1000 / 60;
            // Shown as planned use time / elapsed minutes so far.
            holder.operateTimeText.setText(task.getUseTime() + "/" + exeUseTime);
            setReportVisible(holder, View.GONE, task);

        } else {
            setReportVisible(holder, View.VISIBLE, task);
            holder.reportAddressText.setText(task.getReportAddress());
            holder.reportContentText.setText(task.getReportContent());
            holder.reportStatusText.setText(TaskReportStatus.getTypeByCode(task.getReportStatus()).getShowName());
            // Only the smoothly and not-smoothly codes change the label width and colour; any
            // other reported code leaves them as they were.
            ViewGroup.LayoutParams params = holder.reportStatusText.getLayoutParams();
            if (task.getReportStatus() == TaskReportStatus.SMOOTHLY.getCode()) {
                params.width = mContext.getResources().getDimensionPixelSize(R.dimen.dp100);
                holder.reportStatusText.setTextColor(mContext.getResources().getColor(R.color.time_color));
            } else if (task.getReportStatus() == TaskReportStatus.NOT_SMOOTHLY.getCode()) {
                params.width = mContext.getResources().getDimensionPixelSize(R.dimen.dp60);
                holder.reportStatusText.setTextColor(mContext.getResources().getColor(R.color.common_red2));
            }
            holder.reportStatusText.setLayoutParams(params);
            holder.reportTimeText.setText(TaskUtil.getReportTime(task));
            holder.operateTimeText.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.operateTimeText, View.VISIBLE);
            holder.operateTimeText.setText(task.getUseTime() + "/" + task.getExecuteUseTime());
            // Comma-separated image references. For example, "a.jpg,b.jpg" becomes two cells in
            // the three-column report grid.
            if (!TextUtils.isEmpty(task.getReportImages())) {
                String[] split = task.getReportImages().split(",");
                holder.reportImages.clear();
                holder.reportImages.addAll(Arrays.asList(split));
                holder.reportImagesRView.getAdapter().notifyDataSetChanged();
            } else {
                // a recycled holder must not keep the previous task's report images
                holder.reportImages.clear();
                holder.reportImagesRView.getAdapter().notifyDataSetChanged();
            }

            // These listeners are attached only for reported tasks; the isFinish check below
            // decides whether the buttons are visible at all.
            holder.finishText.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                finishTask(holder, position);
            });
            holder.nextText.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                // Must-do tasks open the modify screen (this needs an Activity context); other
                // types open the create screen with the task id.
                if (task.getType() == TaskType.MUST_DO.getCode()) {
                    TaskCreateActivity.actionStartForModify((Activity) mContext, task.getId());
                } else {
                    TaskCreateActivity.actionStart(mContext, task.getId());
                }
            });
        }

        // Finish/next show only when the task is reported, still unapproved, and the current user
        // is its approver. A null approve id fails the equals check and hides them.
        boolean isFinish = (task.getReportStatus() == TaskReportStatus.SMOOTHLY.getCode()
                || task.getReportStatus() == TaskReportStatus.NOT_SMOOTHLY.getCode())
                && task.getStatus() == TaskStatus.UNAPPROVED.getCode()
                && user.getId().equals(task.getApproveId());
        if (isFinish) {
            holder.finishText.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.finishText, View.VISIBLE);
            holder.nextText.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.nextText, View.VISIBLE);
        } else {
            holder.finishText.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(holder.finishText, View.GONE);
            holder.nextText.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(holder.nextText, View.GONE);
        }

        // The approved marker appears for completed tasks in the ordinary list and for
        // searchActivity 0.
        if (task.getStatus() == TaskStatus.COMPLETED.getCode() && searchActivity < 1) {
            holder.approvedText.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.approvedText, View.VISIBLE);
        } else {
            holder.approvedText.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(holder.approvedText, View.GONE);
        }

        // Deleting is limited to reported must-do tasks, outside the history screen and in the
        // ordinary list mode.
        if ((task.getReportStatus() == TaskReportStatus.SMOOTHLY.getCode() || task.getReportStatus() == TaskReportStatus.NOT_SMOOTHLY.getCode())
                && task.getType() == TaskType.MUST_DO.getCode()
                && !(mContext instanceof TaskHistoryActivity)
                && searchActivity == -1) {
            holder.deleteImg.setVisibility(View.VISIBLE);
            holder.deleteImg.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                deleteMustTask(position);
            });
        } else {
            holder.deleteImg.setVisibility(View.GONE);
        }

        showHistoryBtn(holder, task);

        // Task images use the same split-and-refill pattern as report images, but the grid is
        // hidden when the string is empty.
        if (TextUtils.isEmpty(task.getImages())) {
            holder.imagesRView.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(holder.imagesRView, View.GONE);
        } else {
            String[] split = task.getImages().split(",");
            holder.imagesRView.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.imagesRView, View.VISIBLE);
            holder.images.clear();
            holder.images.addAll(Arrays.asList(split));
            holder.imagesRView.getAdapter().notifyDataSetChanged();
        }

        // Also sets the cancel/update buttons through setCancelVisible.
        showStatusText(holder, task);

        // In search mode a task without a report shows its plan time instead. This re-hides the
        // report views and overtime badges that earlier steps may have shown.
        if (searchActivity > -1) {
            if (task.getReportStatus() == TaskReportStatus.SMOOTHLY.getCode()
                    || task.getReportStatus() == TaskReportStatus.NOT_SMOOTHLY.getCode()) {
                holder.planTimeText.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(holder.planTimeText, View.GONE);
            } else {
                holder.planTimeText.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(holder.planTimeText, View.VISIBLE);
                holder.planTimeText.setText(TaskUtil.getPlanTime(task));
                holder.reportTimeLLay.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(holder.reportTimeLLay, View.GONE);
                holder.reportContentText.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(holder.reportContentText, View.GONE);
                holder.reportImagesRView.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(holder.reportImagesRView, View.GONE);
                holder.executeExceedText.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(holder.executeExceedText, View.GONE);
                holder.operateTimeText.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(holder.operateTimeText, View.GONE);
                holder.reportExceedText.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(holder.reportExceedText, View.GONE);
            }
        }
    }

    /**
     * Both avatars load with the default head as placeholder, center-cropped, then rounded by 4dp
     * converted to pixels.
     */
    private void showHeadImg(Context context, TaskItemHolder holder, int position) {
        Task task = taskList.get(position);
        ImageUtils.loadImage(context, ImageUtils.getHeadImgStr(context, task.getCreatorId(), true),
                R.mipmap.default_head, holder.creatorImg,
                new CenterCrop(),
                new RoundedCorners(Utils.dip2px(context, 4.0F)));
        ImageUtils.loadImage(context, ImageUtils.getHeadImgStr(context, task.getExecutorId(), true),
                R.mipmap.default_head, holder.executorImg,
                new CenterCrop(),
                new RoundedCorners(Utils.dip2px(context, 4.0F)));
    }

    /**
     * The history icon needs a parent task, a screen other than the history screen, and the
     * ordinary list mode; it opens history for this task's id.
     */
    private void showHistoryBtn(TaskItemHolder holder, Task task) {
        if (task.getParentId() != null && !(mContext instanceof TaskHistoryActivity) && searchActivity == -1) {
            holder.taskHistoryImg.setVisibility(View.VISIBLE);
            holder.taskHistoryImg.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                TaskHistoryActivity.actionStart(mContext, task.getId());
            });
        } else {
            holder.taskHistoryImg.setVisibility(View.GONE);
        }
    }

    /**
     * The left button only closes the dialog; the right button starts the delete request.
     */
    private void deleteMustTask(int position) {
        TipTwoDialog tipTwoDialog = new TipTwoDialog(mContext, "是否确认删除此项必做任务？", null, "点错了", "确认",
                new TipTwoDialog.DialogOnclick() {
                    @Override
                    public void onLeftClick() {
                    }

                    @Override
                    public void onRightClick() {
                        confirmDeleteMustTask(position);
                    }
                });
        tipTwoDialog.show();
        VdsAgent.showDialog(tipTwoDialog);
    }

    private void confirmDeleteMustTask(int position) {
        // The position was captured at bind time, and the list may have shrunk since, so
        // out-of-range positions are dropped.
        if (position >= getItemCount()) {
            return;
        }
        // Deleting goes through the cancel endpoint with type=1 and the task id in the query.
        String url = "https://api.example/api/task/cancel?id=" + taskList.get(position).getId() + "&type=1";
        HttpUtils.commonGet(mContext, url, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String successStr) {
                BaseModel baseModel = GsonUtils.fromJson(successStr, BaseModel.class);
                // If handleBaseModel rejects the response, nothing is removed and the callback is
                // not invoked.
                if (!Utils.handleBaseModel(mContext, baseModel, successStr)) {
                    return;
                }
                ToastUtil.showDefaultToast(mContext, "删除成功");
                // As after finishing: the task leaves the list, which is redrawn on the main
                // thread, and the callback hears of it.
                mHandler.post(() -> {
                    taskList.remove(position);
                    notifyDataSetChanged();
                });
                if (callback != null) {
                    callback.onSuccess("cancel_success");
                }
            }

            @Override
            public void onFail(String errorStr) {
                // Any transport failure is shown as a toast with the raw error string; the list is
                // left unchanged.
                ToastUtil.showDefaultToast(mContext, "调用接口异常，异常信息：" + errorStr);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so the adapter can be attached before setTaskList.
        return taskList == null ? 0 : taskList.size();
    }

    /**
     * Builds its two nested image grids once; the images and reportImages lists are the same
     * objects the grid adapters hold, so binds clear and refill them, then notify.
     */
    class TaskItemHolder extends RecyclerView.ViewHolder {
        private LinearLayout itemLLay;
        private TextView creatorText, createTimeText, titleText;
        private TextView reportTimeText;
        private ImageView creatorImg, executorImg;
        private LinearLayout executorInfo;
        private TextView planTimeText;
        private LinearLayout reportTimeLLay;
        private TextView executorText, reportAddressText, reportContentText, reportStatusText;
        private TextView operateTimeText, executeExceedText, reportExceedText, finishText;
        private LinearLayout buttonLLay;
        private TextView nextText;
        private TextView approvedText;

        private RecyclerView imagesRView;
        private RecyclerView reportImagesRView;
        private ArrayList<String> images = new ArrayList<>();
        private ArrayList<String> reportImages = new ArrayList<>();
        private TextView statusText;
        private LinearLayout planTimeTextLLay;
        private TextView cancelText;
        private TextView updateText;
        private ImageView deleteImg, taskHistoryImg;

        TaskItemHolder(View itemView) {
            super(itemView);
            itemLLay = itemView.findViewById(R.id.itemLLay);
            // The cast relies on itemLLay being the item's root view, the one the RecyclerView
            // lays out. Rows on the history screen get the dp01 top margin, all others dp10.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemLLay.getLayoutParams();
            if (TaskHistoryActivity.class.getSimpleName().equals(from)) {
                params.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.dp01);
            } else {
                params.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.dp10);
            }
            itemLLay.setLayoutParams(params);
            creatorText = itemView.findViewById(R.id.creatorText);
            createTimeText = itemView.findViewById(R.id.createTimeText);
            titleText = itemView.findViewById(R.id.titleText);
            reportTimeText = itemView.findViewById(R.id.reportTimeText);
            taskHistoryImg = itemView.findViewById(R.id.taskHistoryImg);
            creatorImg = itemView.findViewById(R.id.creatorImg);
            executorImg = itemView.findViewById(R.id.executorImg);
            executorInfo = itemView.findViewById(R.id.executorInfo);
            planTimeText = itemView.findViewById(R.id.planTimeText);
            reportTimeLLay = itemView.findViewById(R.id.reportTimeLLay);
            executorText = itemView.findViewById(R.id.executorText);
            reportAddressText = itemView.findViewById(R.id.reportAddressText);
            reportContentText = itemView.findViewById(R.id.reportContentText);
            reportStatusText = itemView.findViewById(R.id.reportStatusText);
            operateTimeText = itemView.findViewById(R.id.operateTimeText);
            executeExceedText = itemView.findViewById(R.id.executeExceedText);
            reportExceedText = itemView.findViewById(R.id.reportExceedText);
            finishText = itemView.findViewById(R.id.finishText);
            buttonLLay = itemView.findViewById(R.id.buttonLLay);
            nextText = itemView.findViewById(R.id.nextText);
            approvedText = itemView.findViewById(R.id.approvedText);
            deleteImg = itemView.findViewById(R.id.deleteImg);

            imagesRView = itemView.findViewById(R.id.imagesRView);
            // Three columns with dp04 spacing both ways. Nested scrolling is disabled so the grid
            // does not scroll separately from the outer list.
            imagesRView.setLayoutManager(new GridLayoutManager(mContext, 3));
            GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(3,
                    mContext.getResources().getDimensionPixelOffset(R.dimen.dp04),
                    mContext.getResources().getDimensionPixelOffset(R.dimen.dp04), false);
            imagesRView.addItemDecoration(itemDecoration);
            imagesRView.setNestedScrollingEnabled(false);
            // Passes the holder's list itself, which is what lets onBindViewHolder refill the grid
            // by mutating it.
            imagesRView.setAdapter(new TaskImagesAdapter(mContext, images));

            reportImagesRView = itemView.findViewById(R.id.reportImagesRView);
            // The report grid is configured the same way as the task grid but backed by
            // reportImages.
            reportImagesRView.setLayoutManager(new GridLayoutManager(mContext, 3));
            GridSpacingItemDecoration reportItemDecoration = new GridSpacingItemDecoration(3,
                    mContext.getResources().getDimensionPixelOffset(R.dimen.dp04),
                    mContext.getResources().getDimensionPixelOffset(R.dimen.dp04), false);
            reportImagesRView.addItemDecoration(reportItemDecoration);
            reportImagesRView.setNestedScrollingEnabled(false);
            reportImagesRView.setAdapter(new TaskImagesAdapter(mContext, reportImages));
            statusText = itemView.findViewById(R.id.statusText);
            cancelText = itemView.findViewById(R.id.cancelText);
            updateText = itemView.findViewById(R.id.updateText);
        }
    }

    /**
     * Shows or hides the report time row, content and image grid together, so they cannot get out
     * of step.
     */
    private void setReportVisible(TaskItemHolder holder, int visibility, Task task) {
        holder.reportTimeLLay.setVisibility(visibility);
        VdsAgent.onSetViewVisibility(holder.reportTimeLLay, visibility);
        holder.reportContentText.setVisibility(visibility);
        VdsAgent.onSetViewVisibility(holder.reportContentText, visibility);
        holder.reportImagesRView.setVisibility(visibility);
        VdsAgent.onSetViewVisibility(holder.reportImagesRView, visibility);
    }

    /**
     * Calls the finish request directly, with no confirmation dialog.
     */
    private void finishTask(TaskItemHolder holder, int position) {
        confirmFinishTask(holder, position);
    }

    private void confirmFinishTask(TaskItemHolder holder, int position) {
        // Same stale-position guard as delete; the loading dialog is not shown when the position
        // is out of range.
        if (position >= getItemCount()) {
            return;
        }

        // Shown before the request; mHandler dismisses it on both success and failure.
        loadingDialog.show("完成任务中...");

        String url = "https://api.example/api/task/finish?id=" + taskList.get(position).getId();
        HttpUtils.commonGet(mContext, url, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String successStr) {
                BaseModel baseModel = GsonUtils.fromJson(successStr, BaseModel.class);
                if (!Utils.handleBaseModel(mContext, baseModel, successStr)) {
                    mHandler.sendMessage(mHandler.obtainMessage(FINISH_EXECUTE_FAIL));
                    return;
                }
                // The entry is removed inside the network callback, and the redraw runs when
                // mHandler handles the success message.
                taskList.remove(position);
                mHandler.sendMessage(mHandler.obtainMessage(FINISH_EXECUTE_SUCCESS));
                // The callback is invoked right after the message is queued, not after the redraw.
                if (callback != null) {
                    callback.onSuccess("finish_success");
                }
            }

            @Override
            public void onFail(String errorStr) {
                mHandler.sendMessage(mHandler.obtainMessage(FINISH_EXECUTE_FAIL));
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FINISH_EXECUTE_SUCCESS:
                    notifyDataSetChanged();
                    ToastUtil.showDefaultToast(mContext, "此任务已完成");
                    loadingDialog.dismiss();
                    break;
                case FINISH_EXECUTE_FAIL:
                    loadingDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The status label shows only in search mode. Task status is checked before report status, so
     * a completed task with a smooth report reads as approved, not awaiting approval. The labels
     * mean deleted, approved, awaiting execution, executing and awaiting approval.
     */
    private void showStatusText(TaskItemHolder holder, Task task) {
        setCancelVisible(holder, task);
        if (searchActivity > -1) {
            if (task.getStatus() == TaskStatus.CANCELLED.getCode()) {
                holder.statusText.setText("已删除");
                holder.statusText.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(holder.statusText, View.VISIBLE);
            } else if (task.getStatus() == TaskStatus.COMPLETED.getCode()) {
                holder.statusText.setText("已审批");
                holder.statusText.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(holder.statusText, View.VISIBLE);
            } else if (task.getReportStatus() == TaskReportStatus.NOT_EXECUTE.getCode()) {
                holder.statusText.setText("待执行");
                holder.statusText.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(holder.statusText, View.VISIBLE);
            } else if (task.getReportStatus() == TaskReportStatus.NOT_REPORT.getCode()) {
                holder.statusText.setText("执行中");
                holder.statusText.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(holder.statusText, View.VISIBLE);
            } else if (task.getReportStatus() == TaskReportStatus.SMOOTHLY.getCode()
                    || task.getReportStatus() == TaskReportStatus.NOT_SMOOTHLY.getCode()) {
                holder.statusText.setText("待审批");
                holder.statusText.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(holder.statusText, View.VISIBLE);
            }
        } else {
            holder.statusText.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(holder.statusText, View.GONE);
        }
    }

    private void setCancelVisible(TaskItemHolder holder, Task task) {
        // Cancel and edit appear in search mode for tasks that are not yet executed and still
        // unapproved, when the current user is the creator or the approver.
        boolean show = searchActivity > -1 && task.getReportStatus() == TaskReportStatus.NOT_EXECUTE.getCode()
                && task.getStatus() == TaskStatus.UNAPPROVED.getCode()
                && (user.getId().equals(task.getCreatorId())
                || user.getId().equals(task.getApproveId()));
        int visibility = show ? View.VISIBLE : View.GONE;
        holder.cancelText.setVisibility(visibility);
        VdsAgent.onSetViewVisibility(holder.cancelText, visibility);
        holder.updateText.setVisibility(visibility);
        VdsAgent.onSetViewVisibility(holder.updateText, visibility);
        if (show) {
            holder.cancelText.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                // The dialog receives the task and this adapter's callback, so its result goes to
                // the same listener as finish and delete.
                CancelTaskDialog cancelTaskDialog = new CancelTaskDialog(mContext, task, callback);
                cancelTaskDialog.show();
                VdsAgent.showDialog(cancelTaskDialog);
            });
            holder.updateText.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                TaskCreateActivity.actionStartForModify((Activity) mContext, task.getId());
            });
        }
    }

    /**
     * Must be called before the RecyclerView creates holders, since only the holder constructor
     * reads it.
     */
    public void setFrom(String from) {
        this.from = from;
    }
}
