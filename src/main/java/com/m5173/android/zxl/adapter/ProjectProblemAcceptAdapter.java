/*
 * Shows a list of problems, each with the commenter's avatar, name, time, text, an optional image
 * grid and a check mark, and lets the user pick problems by tapping rows. Each tap adds or removes
 * that row's ProblemResponse in selectProblem, then redraws every row so the check icons match the
 * selection. The host reads the picked problems through getSelectProblem. Each holder owns a
 * nested three-column grid whose TaskImagesAdapter is built on the holder's own images list, so
 * binding refills that list and notifies the grid.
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
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.httpservice.response.ProblemResponse;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.ImageUtils;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProjectProblemAcceptAdapter extends RecyclerView.Adapter<ProjectProblemAcceptAdapter.HotItemHolder> {
    private Context mContext;
    private List<ProblemResponse> problemResponseList;
    /**
     * Problems picked by the user, in tap order. Membership is tested with contains/remove, so
     * ProblemResponse equality decides whether two entries count as the same. A tap only adds when
     * the entry is absent, so duplicates never enter.
     */
    private List<ProblemResponse> selectProblem = new ArrayList<>();
    public ProjectProblemAcceptAdapter(Context context, List<ProblemResponse> problemList) {
        this.mContext = context;
        this.problemResponseList = problemList;
    }

    /**
     * Returns the field itself rather than a copy, so a caller that changes it also changes which
     * check marks show on the next bind.
     */
    public List<ProblemResponse> getSelectProblem() {
        return selectProblem;
    }

    @Override
    public HotItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_project_problem_accept, parent, false);
        return new HotItemHolder(view);
    }

    @Override
    public void onBindViewHolder(HotItemHolder holder, int position) {
        // Indexes the list directly; a null list never gets here because getItemCount then reports
        // zero rows.
        ProblemResponse response = problemResponseList.get(position);
        //加载头像
        String avatarUrl = ImageUtils.getHeadImgStr(mContext, response.getCommentatorId(), true);
        ImageUtils.loadImage(mContext, avatarUrl, R.mipmap.default_head, holder.problemAcceptAvatarImg,
                new CenterCrop(), new RoundedCorners(Utils.dip2px(mContext, 4)));

        holder.problemCreator.setText(response.getCommentatorName());//问题反馈人
        holder.problemTime.setText(DateUtil.formatDate(response.getCreateTime(), "MM-dd HH:mm", null));//问题反馈时间
        holder.problemContentText.setText(response.getCommentContent());

        String images = response.getCommentImages();
        // Image URLs arrive as one comma-separated string, so "a,b" yields two grid cells; an
        // empty or null string hides the grid without clearing the old images.
        if (TextUtils.isEmpty(images)) {
            //没有图片
            holder.problemImagesRecycler.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(holder.problemImagesRecycler, View.GONE);
        } else {
            holder.problemImagesRecycler.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.problemImagesRecycler, View.VISIBLE);
            // Refills the same list instance the nested adapter was constructed with, then
            // notifies it, because a recycled holder may still hold the previous row's images.
            holder.images.clear();
            holder.images.addAll(Arrays.asList(response.getCommentImages().split(",")));
            holder.problemImagesRecycler.getAdapter().notifyDataSetChanged();
        }
        // The icon is recomputed from selectProblem on every bind because holders are recycled and
        // would otherwise keep another row's state.
        if (selectProblem.contains(response)) {
            holder.problemCheck.setImageResource(R.mipmap.problem_checked);
        } else {
            holder.problemCheck.setImageResource(R.mipmap.problem_uncheck);
        }

        //设置点击事件，添加和移除
        holder.itemView.setOnClickListener(view -> {
            VdsAgent.lambdaOnClick(view);
            if (selectProblem.contains(response)) {
                selectProblem.remove(response);
            } else {
                selectProblem.add(response);
            }
            notifyDataSetChanged();
        });
    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return problemResponseList == null ? 0 : problemResponseList.size();
    }

    /**
     * Non-static so the constructor can use the adapter's mContext.
     */
    class HotItemHolder extends RecyclerView.ViewHolder {
        ImageView problemAcceptAvatarImg;
        ImageView problemCheck;
        TextView problemCreator;
        TextView problemTime;
        TextView problemContentText;
        RecyclerView problemImagesRecycler;
        private ArrayList<String> images = new ArrayList<>();

        private HotItemHolder(View view) {
            super(view);
            problemAcceptAvatarImg = view.findViewById(R.id.problemAcceptAvatarImg);
            problemCheck = view.findViewById(R.id.problemCheck);
            problemCreator = view.findViewById(R.id.problemCreator);
            problemTime = view.findViewById(R.id.problemTime);
            problemContentText = view.findViewById(R.id.problemContentText);
            problemImagesRecycler = view.findViewById(R.id.problemImagesRecycler);

            // Layout manager, spacing decoration and adapter are set once per holder here, so
            // rebinding never stacks extra decorations.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 3);
            problemImagesRecycler.setLayoutManager(gridLayoutManager);
            problemImagesRecycler.addItemDecoration(new GridSpacingItemDecoration(3, mContext.getResources().getDimensionPixelOffset(R.dimen.dp05), mContext.getResources().getDimensionPixelOffset(R.dimen.dp05), false));
            // Lets the outer list handle scrolling instead of the inner grid.
            problemImagesRecycler.setNestedScrollingEnabled(false);

            TaskImagesAdapter adapter = new TaskImagesAdapter(mContext, images, R.dimen.dp82, 0);
            problemImagesRecycler.setAdapter(adapter);
        }
    }
}
