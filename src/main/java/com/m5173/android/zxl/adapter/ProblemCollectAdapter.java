/*
 * Lists a project's problems: each row shows the comment text, its creation date, an inner
 * three-column grid of attached images, and either a finish button (pending) or the finish date.
 * Tapping finish calls IProblemService.finish; on a successful business response the adapter
 * broadcasts a project-change intent and posts FINISH_SUCCESS to its Handler, which removes the
 * row with that id, refreshes, shows a toast and has the hosting ProblemCollectActivity lower its
 * pending count. pageData comes from setPageData and is mutated in place by that handler, so the
 * caller's list shrinks too.
 */
package com.m5173.android.zxl.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.ProblemCollectActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.PermissionEnum;
import com.m5173.android.zxl.enums.ProblemStatus;
import com.m5173.android.zxl.httpservice.IProblemService;
import com.m5173.android.zxl.httpservice.impl.ProblemServiceImpl;
import com.m5173.android.zxl.httpservice.response.ProblemResponse;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.util.CommonConstants;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 问题收集列表适配器
 */
public class ProblemCollectAdapter extends RecyclerView.Adapter<ProblemCollectAdapter.ViewHolder> {
private static final String TAG = "ProblemCollectAdapter";
private Context context;
private List<ProblemResponse> pageData;
private static final int FINISH_SUCCESS = 1001;
/**
 * Month and day only, used for both the creation and the finish date.
 */
private static final String FMT_DATE = "MM月dd日";
private IProblemService problemService = ProblemServiceImpl.getInstance();
/**
 * Built without an explicit Looper, so it is tied to the Looper of the thread that creates the
 * adapter; the success callback posts here instead of touching pageData directly.
 */
private Handler handler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case FINISH_SUCCESS:
                // msg.obj carries the problem id as a Long; a null or non-positive id skips
                // everything, including the pending-count update.
                Long id = (Long) msg.obj;
                if (null != id && id > 0) {
                    int size = pageData.size();
                    // Only the first row with a matching id is removed, and the break stops the
                    // loop before it indexes past the shrunk list.
                    for (int i = 0; i < size; i++) {
                        if (id.equals(pageData.get(i).getId())) {
                            pageData.remove(i);
                            notifyDataSetChanged();
                            ToastUtil.showDefaultToast(context, "操作成功");
                            break;
                        }
                    }
                    ((ProblemCollectActivity) context).reducePendingNumOfProblem();
                }
                break;
            default:
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }
});
/**
 * When true, pending problems show the finish button even without PROJECT_ACCEPT permission.
 */
boolean hasFinish;

public ProblemCollectAdapter(Context context, boolean hasFinish) {
    this.context = context;
    this.hasFinish = hasFinish;
}

@NonNull
@Override
public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_project_problem_collect, parent, false);
    return new ViewHolder(view);
}

@Override
public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    // Nothing is bound when pageData is empty; otherwise position indexes pageData directly.
    if (!CollectionUtils.isEmpty(pageData) && position <= pageData.size() && position >= 0) {
        ProblemResponse problem = pageData.get(position);

        holder.problemTitle.setText(problem.getCommentContent());
        holder.commentTime.setText(DateUtil.formatDate(problem.getCreateTime(), FMT_DATE, null));

        // The holder's imageList is the same list its TaskImagesAdapter shows, so it is cleared
        // and refilled in place; a recycled holder would otherwise keep the previous row's images.
        if (CollectionUtils.isNotEmpty(holder.imageList)) {
            holder.imageList.clear();
        }
        if (!TextUtils.isEmpty(problem.getCommentImages())) {
            // Attachments are stored as one comma-separated string: "a.jpg,b.jpg" becomes two grid
            // cells.
            holder.imageList.addAll(Arrays.asList(problem.getCommentImages().split(",")));
        }

        if (Utils.isEmpty(holder.imageList)) {
            holder.recyclerView.setVisibility(View.GONE);
        } else {
            holder.recyclerView.setVisibility(View.VISIBLE);
            holder.adapter.notifyDataSetChanged();
        }

        if (problem.getStatus() == ProblemStatus.PENDING.getCode()) {
            // Hidden only when the user lacks PROJECT_ACCEPT and hasFinish is false; either one
            // alone shows the button.
            boolean cannotFinish = !MyApplication.validatePermission(PermissionEnum.PROJECT_ACCEPT) && !hasFinish;
            holder.finishBtn.setVisibility(cannotFinish ? View.GONE : View.VISIBLE);
            holder.completedLayout.setVisibility(View.GONE);
            // A fresh listener on each bind makes the click act on the problem bound now, not one
            // from an earlier use of the recycled row.
            holder.finishBtn.setOnClickListener(v -> {
                finish(problem);
            });
        } else {
            // Problems that are not pending show the completion block and their finish date
            // instead.
            holder.finishBtn.setVisibility(View.GONE);
            holder.completedLayout.setVisibility(View.VISIBLE);
            holder.finishTime.setText(DateUtil.formatDate(problem.getFinishTime(), FMT_DATE, null));
        }

    }
}

@Override
public int getItemCount() {
    // Null or empty pageData gives zero rows.
    if (CollectionUtils.isEmpty(pageData)) {
        return 0;
    } else {
        return pageData.size();
    }
}

class ViewHolder extends RecyclerView.ViewHolder {
    private TextView problemTitle;
    private RecyclerView recyclerView;
    private TextView commentTime;
    private TextView finishBtn;
    private LinearLayout completedLayout;
    private TextView finishTime;

    /**
     * Created once per holder and passed by reference to TaskImagesAdapter; binding only mutates
     * it.
     */
    private ArrayList<String> imageList = new ArrayList<>();
    private TaskImagesAdapter adapter;

    public ViewHolder(@NonNull View itemView) {
        super(itemView);
        problemTitle = itemView.findViewById(R.id.problemTitle);
        recyclerView = itemView.findViewById(R.id.recyclerView);
        commentTime = itemView.findViewById(R.id.commentTime);
        finishBtn = itemView.findViewById(R.id.finishBtn);
        completedLayout = itemView.findViewById(R.id.completedLayout);
        finishTime = itemView.findViewById(R.id.finishTime);

        // Three columns with dp04 and dp05 spacing, built once per holder; nested scrolling is
        // turned off for the inner grid.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, context.getResources().getDimensionPixelOffset(R.dimen.dp04), context.getResources().getDimensionPixelOffset(R.dimen.dp05), false));
        recyclerView.setNestedScrollingEnabled(false);

        adapter = new TaskImagesAdapter(context, imageList, R.dimen.dp82, 0);

        recyclerView.setAdapter(adapter);
    }
}

private void finish(ProblemResponse problem) {
    Long id = problem.getId();

    // The call is asynchronous: the row is removed only later, after the callback sees a
    // successful business response.
    problemService.finish(id, context, new MyCallbackAdapter() {
        @Override
        public void onSuccess(String body) {
            super.onSuccess(body);
            Log.i(TAG, "onSuccess: " + body);
            BaseModel<ArrayList<Object>> baseModel = GsonUtils.fromJson(body, new TypeToken<BaseModel<ArrayList<Object>>>() {
            }.getType());
            // Utils.handleBaseModel decides whether the response counts as success; on failure no
            // broadcast is sent and the row stays.
            if (!Utils.handleBaseModel(context, baseModel, body)) {
                // 业务接口调用失败
                return;
            }
            // The broadcast carries the problem's projectId and is sent before the row is removed.
            context.sendBroadcast(new Intent(CommonConstants.BD_PROJECT_CHANGE).putExtra("projectId", problem.getProjectId()));
            // Passing the id through the Handler moves the list change onto that Handler's Looper
            // thread.
            handler.sendMessage(handler.obtainMessage(FINISH_SUCCESS, id));
        }

        @Override
        public void onFail(String body) {
            super.onFail(body);
            // Beyond the superclass handling, a failure is only logged; the row and its button
            // stay unchanged.
            Log.e(TAG, "onFail: " + body);
        }

    });
}

/**
 * Returns the same list that the handler removes rows from.
 */
public List<ProblemResponse> getPageData() {
    return pageData;
}

/**
 * Stores the reference without copying or notifying; call notifyDataSetChanged afterwards to show
 * the new data.
 */
public void setPageData(List<ProblemResponse> pageData) {
    this.pageData = pageData;
}
}
