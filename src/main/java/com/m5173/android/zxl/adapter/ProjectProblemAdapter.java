/*
 * Renders a problem list as a numbered adoption summary. Row 0 shows the full header: commenter
 * avatar, a dated title and a modify button. Every later row shows only the second header with its
 * numbered text. All rows share the image grid logic, fed from a comma-separated URL string. The
 * modify button gathers every problem whose status code equals PENDING and opens
 * ProjectAcceptActivity with the project id and batch number taken from the first problem. The
 * button's visibility is fixed when each holder is created, from the PROJECT_ACCEPT permission or
 * hasFinish.
 */
package com.m5173.android.zxl.adapter;

import android.content.Context;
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
import com.m5173.android.zxl.activity.ProjectAcceptActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.enums.PermissionEnum;
import com.m5173.android.zxl.enums.ProblemStatus;
import com.m5173.android.zxl.httpservice.response.ProblemResponse;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.ImageUtils;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ProjectProblemAdapter extends RecyclerView.Adapter<ProjectProblemAdapter.HotItemHolder> {
    private Context mContext;
    private List<ProblemResponse> problemList;
    /**
     * Read only in the holder constructor; when true it shows the modify button even without the
     * permission.
     */
    boolean hasFinish;

    public ProjectProblemAdapter(Context context, List<ProblemResponse> problemList, boolean hasFinish) {
        this.mContext = context;
        this.problemList = problemList;
        this.hasFinish = hasFinish;
    }

    @Override
    public HotItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_project_problem, parent, false);
        return new HotItemHolder(view);
    }

    @Override
    public void onBindViewHolder(HotItemHolder holder, int position) {
        ProblemResponse response = problemList.get(position);
        // Only the first row gets the full header. Every other row hides header1 and shows just
        // the numbered text in header2.
        if (position == 0) {
            holder.header1.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.header1, View.VISIBLE);
            holder.header2.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(holder.header2, View.GONE);

            //加载头像
            String avatarUrl = ImageUtils.getHeadImgStr(mContext, response.getCommentatorId(), true);
            ImageUtils.loadImage(mContext, avatarUrl, R.mipmap.default_head, holder.avatarImg,
                    new CenterCrop(), new RoundedCorners(Utils.dip2px(mContext, 4)));
            holder.createTimeText.setText(getProblemTitle(response));
            holder.commentContentText.setText(getProblemContent(response.getCommentContent(), position));
            // The click listener is set only in this branch. A holder later reused for another
            // position keeps it, but its header1 is hidden there.
            holder.modifyText.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                modifyAccept();
            });
        } else {
            holder.header1.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(holder.header1, View.GONE);
            holder.header2.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.header2, View.VISIBLE);

            holder.commentContent2Text.setText(getProblemContent(response.getCommentContent(), position));
        }

        // Empty or null hides the grid and leaves stale images in place. Otherwise "a,b,c" fills
        // three cells after clearing the list the nested adapter was built with.
        String images = response.getCommentImages();
        if (TextUtils.isEmpty(images)) {
            //没有图片
            holder.commentImagesRecycler.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(holder.commentImagesRecycler, View.GONE);
        } else {
            holder.commentImagesRecycler.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.commentImagesRecycler, View.VISIBLE);
            holder.images.clear();
            holder.images.addAll(Arrays.asList(response.getCommentImages().split(",")));
            holder.commentImagesRecycler.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Returns early on a null or empty list. Filters by comparing status codes with PENDING, so
     * the list passed on may be empty. The project id and batch number come from item 0 whatever
     * its status.
     */
    private void modifyAccept() {
        if (Utils.isEmpty(problemList)) {
            return;
        }
        List<ProblemResponse> pendingProblems = new ArrayList<>();
        for (ProblemResponse response : problemList) {
            if (response.getStatus() == ProblemStatus.PENDING.getCode()) {
                pendingProblems.add(response);
            }
        }

        ProblemResponse response = problemList.get(0);
        Long projectId = response.getProjectId();
        String batchNo = response.getBatchNo();
        ProjectAcceptActivity.actionStart(mContext, pendingProblems, projectId, batchNo, true);
    }

    /**
     * Numbers from 1 and ends with "；" except on the last row, which gets "。". With three items,
     * position 0 gives "1、text；" and position 2 gives "3、text。".
     */
    private String getProblemContent(String commentContent, int position) {
        if (position == getItemCount() - 1) {
            return (1 + position) + "、" + commentContent + "。";
        } else {
            return (1 + position) + "、" + commentContent + "；";
        }
    }

    /**
     * Compares the creation year with the current year in the device's default calendar. A
     * same-year date uses "M月d日". Any other year gets the "yy年M月d日" pattern with a two-digit year
     * prefix. Both add the " 采纳总结：" suffix.
     */
    private String getProblemTitle(ProblemResponse response) {
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        Calendar source = Calendar.getInstance();
        source.setTimeInMillis(response.getCreateTime());
        int sourceYear = source.get(Calendar.YEAR);
        if (sourceYear == nowYear) {
            //今年
            return DateUtil.formatDate(response.getCreateTime(), "M月d日", null) + " 采纳总结：";
        } else {
            return DateUtil.formatDate(response.getCreateTime(), "yy年M月d日", null) + " 采纳总结：";
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return problemList == null ? 0 : problemList.size();
    }

    class HotItemHolder extends RecyclerView.ViewHolder {
        private ArrayList<String> images = new ArrayList<>();
        LinearLayout header1;
        LinearLayout header2;
        TextView commentContent2Text;
        ImageView avatarImg;
        TextView createTimeText;
        TextView modifyText;
        TextView commentContentText;
        RecyclerView commentImagesRecycler;

        private HotItemHolder(View view) {
            super(view);
            header1 = view.findViewById(R.id.header1);
            header2 = view.findViewById(R.id.header2);
            commentContent2Text = view.findViewById(R.id.commentContent2Text);
            avatarImg = view.findViewById(R.id.avatarImg);
            createTimeText = view.findViewById(R.id.createTimeText);
            modifyText = view.findViewById(R.id.modifyText);
            commentContentText = view.findViewById(R.id.commentContentText);
            commentImagesRecycler = view.findViewById(R.id.commentImagesRecycler);

            GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 3);
            commentImagesRecycler.setLayoutManager(gridLayoutManager);
            commentImagesRecycler.addItemDecoration(new GridSpacingItemDecoration(3, mContext.getResources().getDimensionPixelOffset(R.dimen.dp05), mContext.getResources().getDimensionPixelOffset(R.dimen.dp05), false));
            commentImagesRecycler.setNestedScrollingEnabled(false);

            // Built once per holder with this holder's images list, which onBindViewHolder refills
            // in place.
            TaskImagesAdapter adapter = new TaskImagesAdapter(mContext, images, R.dimen.dp82, 0);
            commentImagesRecycler.setAdapter(adapter);

            // Evaluated once per holder rather than per bind. A permission or hasFinish change
            // reaches only holders created afterwards.
            boolean buttonVisibility = MyApplication.validatePermission(PermissionEnum.PROJECT_ACCEPT) || hasFinish;
            int visibility = buttonVisibility ? View.VISIBLE : View.GONE;
            modifyText.setVisibility(visibility);
            VdsAgent.onSetViewVisibility(modifyText, visibility);
        }
    }
}
