/*
 * Shows a project's comments: each row loads the commenter's avatar, name, time and text, marks
 * adopted comments, and fills an inner three-column grid with attached images. Role labels come
 * from comparing the commenter id with the project's promoter id and with the stage-specific
 * acceptor, reporter or head ids chosen by projectStatus. All data arrives through the constructor
 * and is read at bind time; the adapter never changes the comment list.
 */
package com.m5173.android.zxl.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.enums.ProjectStatus;
import com.m5173.android.zxl.httpservice.response.CommentResponse;
import com.m5173.android.zxl.model.Project;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.ImageUtils;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 项目评论列表adapter
 */
public class ProjectCommentAdapter extends RecyclerView.Adapter<ProjectCommentAdapter.HotItemHolder> {

private Context mContext;
private List<CommentResponse> commentList;
private Project project;
/**
 * Chooses which stage's role ids are checked; a status other than DESIGN, DEVELOPING or ON_LINE
 * yields at most the promoter label.
 */
private Integer projectStatus;

public ProjectCommentAdapter(Context context, List<CommentResponse> commentList, Project project, Integer projectStatus) {
    this.mContext = context;
    this.commentList = commentList;
    this.project = project;
    this.projectStatus = projectStatus;
}

@Override
public HotItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_project_comment, parent, false);
    return new HotItemHolder(itemView);
}

@Override
public void onBindViewHolder(HotItemHolder holder, final int position) {
    CommentResponse comment = commentList.get(position);

    // The avatar URL is built from the commenter id, and default_head is passed as the fallback
    // image.
    String imgUrl = ImageUtils.getHeadImgStr(mContext, comment.getCommentatorId(), true);
    ImageUtils.loadImage(mContext, imgUrl, R.mipmap.default_head, holder.commentatorAvatar, new CenterCrop(), new RoundedCorners(Utils.dip2px(mContext, 4)));

    String roleName = "";

    Long commentatorId = comment.getCommentatorId();

    // Labels accumulate: a commenter who is both promoter and design acceptor gets "(发起人)(验收人)".
    if (commentatorId.equals(project.getPromoterId())) {
        roleName = "(发起人)";

    }
    // Only one stage branch runs, so role labels from other stages never appear.
    if (projectStatus.equals(ProjectStatus.DESIGN.getCode())) {
        if (commentatorId.equals(project.getDesignAcceptorId())) {
            roleName += "(验收人)";
        }
        if (commentatorId.equals(project.getDesignReporterId())) {
            roleName += "(汇报人)";
        }
    } else if (projectStatus.equals(ProjectStatus.DEVELOPING.getCode())) {
        if (commentatorId.equals(project.getDevelopAcceptorId())) {
            roleName += "(验收人)";
        }
        if (commentatorId.equals(project.getDevelopReporterId())) {
            roleName += "(汇报人)";
        }
    } else if (projectStatus.equals(ProjectStatus.ON_LINE.getCode())) {
        if (commentatorId.equals(project.getOnLineHeadId())) {
            roleName += "(负责人)";
        }
        if (commentatorId.equals(project.getOnLineReporterId())) {
            roleName += "(汇报人)";
        }
    }

    holder.commentatorNameText.setText(comment.getCommentatorName());
    holder.commentatorRoleText.setText(roleName);
    holder.commentTimeText.setText(DateUtil.formatDate(comment.getCommentTime(), "MM-dd HH:mm", null));
    holder.commentContentText.setText(comment.getCommentContent());


    // A null adopt flag counts as not adopted; the explicit else matters because a recycled row
    // may still show the icon.
    if (comment.getAdopt() != null && comment.getAdopt()) {
        holder.acceptImg.setVisibility(View.VISIBLE);
    } else {
        holder.acceptImg.setVisibility(View.GONE);
    }

    // 展示 附件信息
    if (Utils.isEmpty(comment.getCommentImages())) {
        holder.commentImagesRecycler.setVisibility(View.GONE);
    } else {
        holder.commentImagesRecycler.setVisibility(View.VISIBLE);

        // Cleared and refilled in place because the inner adapter holds this same list;
        // "x.png,y.png" becomes two cells.
        holder.commentImages.clear();
        holder.commentImages.addAll(Arrays.asList(comment.getCommentImages().split(",")));

        holder.commentImagesRecycler.getAdapter().notifyDataSetChanged();
    }


}

@Override
public int getItemCount() {
    return commentList == null ? 0 : commentList.size();
}

class HotItemHolder extends RecyclerView.ViewHolder {

    ImageView commentatorAvatar;
    TextView commentatorNameText;
    TextView commentatorRoleText;
    TextView commentTimeText;
    TextView commentContentText;
    ImageView acceptImg;
    RecyclerView commentImagesRecycler;

    /**
     * Per-holder list, shared with that holder's TaskImagesAdapter.
     */
    ArrayList<String> commentImages = new ArrayList<>();

    private HotItemHolder(View view) {
        super(view);
        commentatorAvatar = view.findViewById(R.id.commentatorAvatar);
        commentatorNameText = view.findViewById(R.id.commentatorNameText);
        commentatorRoleText = view.findViewById(R.id.commentatorRoleText);
        commentTimeText = view.findViewById(R.id.commentTimeText);
        commentContentText = view.findViewById(R.id.commentContentText);
        acceptImg = view.findViewById(R.id.acceptImg);
        commentImagesRecycler = view.findViewById(R.id.commentImagesRecycler);

        // 图片
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
        // Three-column grid with dp05 spacing both ways, built once per holder so binding only
        // swaps the data.
        commentImagesRecycler.setLayoutManager(layoutManager);
        commentImagesRecycler.addItemDecoration(new GridSpacingItemDecoration(3, mContext.getResources().getDimensionPixelOffset(R.dimen.dp05), mContext.getResources().getDimensionPixelOffset(R.dimen.dp05), false));
        commentImagesRecycler.setNestedScrollingEnabled(false);

        TaskImagesAdapter adapter = new TaskImagesAdapter(mContext, commentImages, R.dimen.dp82, 0);

        commentImagesRecycler.setAdapter(adapter);
    }
}
}
