/*
 * Binds project reports to a RecyclerView, one row per report, each showing the report text, a
 * grid of report images, a grid of avatars of users who marked the report as having no problem,
 * and a list of problem comments. Only the row at position 0 shows the reporter avatar, date
 * header and reporter status. The no-problem button sends an add or a cancel request, chosen by
 * whether the current user already has a no-problem comment. On success the shared ReportResponse
 * is updated through the adapter's handler, and the row is redrawn if the holder still shows that
 * report. The problem button opens CommentActivity for the report.
 */
package com.m5173.android.zxl.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.CommentActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.CommentType;
import com.m5173.android.zxl.enums.ProjectStatus;
import com.m5173.android.zxl.httpservice.response.CommentResponse;
import com.m5173.android.zxl.httpservice.response.ReportResponse;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Project;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ImageUtils;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.GridSpacingItemDecoration;
import com.m5173.android.zxl.view.MyLinearLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class ProjectReportAdapter extends RecyclerView.Adapter<ProjectReportAdapter.HotItemHolder> {
	private Context mContext;
	private List<ReportResponse> reportList;
	/**
	 * Read once when the adapter is built; its id is compared with each commentator id to find the
	 * current user's own no-problem comment.
	 */
	private User user;
	private Project project;
	/**
	 * Compared with the ProjectStatus.ON_LINE code to decide whether the reporter status label is
	 * shown, and passed on to every ProjectCommentAdapter.
	 */
	private Integer projectStatus;
	/**
	 * Bound to the looper of the thread that builds the adapter; network callbacks post their view
	 * and list changes through it.
	 */
	private Handler handler = new Handler();

	/**
	 * The list is kept by reference: noProblemClick changes the ReportResponse objects inside it,
	 * and isRecycled finds reports in it with indexOf.
	 */
	public ProjectReportAdapter(Context context, List<ReportResponse> reports, Project project, Integer projectStatus) {
		mContext = context;
		reportList = reports;
		this.project = project;
		this.projectStatus = projectStatus;
		user = MyApplication.getCurrentUser();
	}

	@Override
	public HotItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_project_report, parent, false);

		return new HotItemHolder(view);
	}

	@Override
	public void onBindViewHolder(final HotItemHolder holder, int position) {
		final ReportResponse report = reportList.get(position);

		// Set while the avatar list is filled, then used to choose the no-problem button label.
		CommentResponse myComment = null;

		// The header block (avatar, date, status) is filled only for the first row.
		if (position == 0) {
			holder.headLLay.setVisibility(View.VISIBLE);
			VdsAgent.onSetViewVisibility(holder.headLLay, View.VISIBLE);

			holder.headSubView.setVisibility(View.VISIBLE);
			VdsAgent.onSetViewVisibility(holder.headSubView, View.VISIBLE);

			// Loads the reporter's avatar with a center crop and 4dp rounded corners, falling back
			// to default_head.
			ImageUtils.loadImage(mContext, ImageUtils.getHeadImgStr(mContext, report.getReporterId(), true),
					R.mipmap.default_head, holder.avatarImg, new CenterCrop(),
					new RoundedCorners(Utils.dip2px(mContext, 4)));

			// Unboxed by setTimeInMillis. For a report made on the 5th of March, the day text is
			// "5" and MONTH gives 2, so the month text is 3 followed by the month suffix.
			Long reportTime = report.getReportTime();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(reportTime);
			holder.dayText.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			holder.monthText.setText((calendar.get(Calendar.MONTH) + 1) + "月");
			holder.timeText.setText(DateUtil.formatDate(reportTime, "HH:mm", null));

			// The label is filled only when the reporter status is known and the project status is
			// set and differs from ON_LINE. Otherwise it is cleared, so a reused holder does not
			// keep another row's label.
			if (report.getReporterStatus() != null && projectStatus != null
					&& !projectStatus.equals(ProjectStatus.ON_LINE.getCode())) {
				// True shows the first label in black; false shows the second in the
				// project_not_smoothly colour.
				if (report.getReporterStatus()) {
					holder.reporterStatusText.setText("顺利");
					holder.reporterStatusText.setTextColor(ContextCompat.getColor(mContext, R.color.Black));
				} else {
					holder.reporterStatusText.setText("不顺利");
					holder.reporterStatusText.setTextColor(ContextCompat.getColor(mContext, R.color.project_not_smoothly));
				}
			} else {
				holder.reporterStatusText.setText("");
			}

			// The first row's image area gets a 90dp minimum height, the others 15dp.
			holder.reportImagesRLay.setMinimumHeight(mContext.getResources().getDimensionPixelSize(R.dimen.dp90));

		} else {
			// INVISIBLE still reserves the header's space in the layout, while the sub view is
			// removed from layout with GONE.
			holder.headLLay.setVisibility(View.INVISIBLE);
			VdsAgent.onSetViewVisibility(holder.headLLay, View.INVISIBLE);
			holder.headSubView.setVisibility(View.GONE);
			VdsAgent.onSetViewVisibility(holder.headSubView, View.GONE);

			holder.reportImagesRLay.setMinimumHeight(mContext.getResources().getDimensionPixelSize(R.dimen.dp15));
		}

		// Reset on every bind because holders are reused, so a row that was once first does not
		// keep the 55dp minimum.
		if (position == 0) {
			holder.reportContentText.setMinHeight(mContext.getResources().getDimensionPixelSize(R.dimen.dp55));
		} else {
			holder.reportContentText.setMinHeight(-1);
		}
		holder.reportContentText.setText(report.getReportContent());

		// A null or empty image string hides the grid.
		if (TextUtils.isEmpty(report.getReportImages())) {
			holder.reportImagesRecycler.setVisibility(View.GONE);
			VdsAgent.onSetViewVisibility(holder.reportImagesRecycler, View.GONE);
		} else {
			holder.reportImagesRecycler.setVisibility(View.VISIBLE);
			VdsAgent.onSetViewVisibility(holder.reportImagesRecycler, View.VISIBLE);

			// holder.images is the same list handed to the grid's TaskImagesAdapter in the holder
			// constructor, so it is refilled in place and then notified. For example,
			// "a.jpg,b.jpg" gives two cells.
			holder.images.clear();
			String[] split = report.getReportImages().split(",");
			holder.images.addAll(Arrays.asList(split));
			holder.reportImagesRecycler.getAdapter().notifyDataSetChanged();
		}

		// With both comment lists empty, the whole comment area and both of its sections are
		// hidden.
		if (Utils.isEmpty(report.getNoProblemCommentList()) && Utils.isEmpty(report.getProblemCommentList())) {
			holder.commentAllLLay.setVisibility(View.GONE);
			VdsAgent.onSetViewVisibility(holder.commentAllLLay, View.GONE);
			holder.noProblemLLay.setVisibility(View.GONE);
			VdsAgent.onSetViewVisibility(holder.noProblemLLay, View.GONE);
			holder.commentLLay.setVisibility(View.GONE);
			VdsAgent.onSetViewVisibility(holder.commentLLay, View.GONE);
		} else {
			holder.commentAllLLay.setVisibility(View.VISIBLE);
			VdsAgent.onSetViewVisibility(holder.commentAllLLay, View.VISIBLE);
			if (Utils.isEmpty(report.getNoProblemCommentList())) {
				holder.noProblemLLay.setVisibility(View.GONE);
				VdsAgent.onSetViewVisibility(holder.noProblemLLay, View.GONE);
			} else {
				holder.noProblemLLay.setVisibility(View.VISIBLE);
				VdsAgent.onSetViewVisibility(holder.noProblemLLay, View.VISIBLE);

				holder.noProblemImages.clear();
				// There is no break, because every commentator's avatar is needed. If the current
				// user appears more than once, the last match is kept.
				for (CommentResponse comment : report.getNoProblemCommentList()) {
					if (comment.getCommentatorId().equals(user.getId())) {
						myComment = comment;
					}
					holder.noProblemImages.add(ImageUtils.getHeadImgStr(mContext, comment.getCommentatorId(), false));
				}
				holder.noProblemRecycler.getAdapter().notifyDataSetChanged();
			}

			if (Utils.isEmpty(report.getProblemCommentList())) {
				holder.commentLLay.setVisibility(View.GONE);
				VdsAgent.onSetViewVisibility(holder.commentLLay, View.GONE);
			} else {
				holder.commentLLay.setVisibility(View.VISIBLE);
				VdsAgent.onSetViewVisibility(holder.commentLLay, View.VISIBLE);

				// commentList is shared with this holder's ProjectCommentAdapter, so it is
				// refilled in place.
				holder.commentList.clear();
				holder.commentList.addAll(report.getProblemCommentList());
				holder.commentRecycler.getAdapter().notifyDataSetChanged();
			}
		}

		// The label shows whether the current user already has a no-problem comment on this
		// report.
		if (myComment == null) {
			holder.noProblemText.setText("没问题");
		} else {
			holder.noProblemText.setText("取消");
		}

		// Listeners are set again on every bind so that they capture this row's holder and report.
		holder.noProblemBtn.setOnClickListener(view -> {
			VdsAgent.lambdaOnClick(view);
			noProblemClick(holder, report);
		});

		holder.problemBtn.setOnClickListener(view -> {
			VdsAgent.lambdaOnClick(view);
			CommentActivity.actionStart(mContext, report);
		});
	}

	/**
	 * Toggles the current user's no-problem comment. It stops at the first comment whose
	 * commentator id matches the user, then either adds or cancels on the server.
	 */
	private void noProblemClick(HotItemHolder holder, ReportResponse report) {
		CommentResponse myComment = null;
		if (!Utils.isEmpty(report.getNoProblemCommentList())) {
			for (CommentResponse comment : report.getNoProblemCommentList()) {
				if (comment.getCommentatorId().equals(user.getId())) {
					myComment = comment;
					break;
				}
			}
		}

		// No comment from this user yet, so an add request is sent with the project id, report id,
		// batch number and the NO_PROBLEM type code.
		if (myComment == null) {
			JsonObject params = new JsonObject();
			params.addProperty("projectId", report.getProjectId());
			params.addProperty("reportId", report.getId());
			params.addProperty("batchNo", report.getBatchNo());
			params.addProperty("type", CommentType.NO_PROBLEM.getCode());
			HttpUtils.commonPostOfJson(mContext, "https://app.example/api/comment/add", params.toString(), new MyCallbackAdapter() {
				@Override
				public void onSuccess(String response) {
					// The response data is read as the id of the new comment.
					BaseModel<Long> baseModel = GsonUtils.fromJson(response, new TypeToken<BaseModel<Long>>() {}.getType());

					// If handleBaseModel rejects the response, nothing local changes and the label
					// stays as it was.
					if (!Utils.handleBaseModel(mContext, baseModel, response)) {
						return;
					}
					// The comment is built locally from the current user and the report, so the
					// server list does not need to be fetched again.
					handler.post(() -> {
						Long commentId = baseModel.getData();
						CommentResponse newComment = new CommentResponse();
						newComment.setId(commentId);
						newComment.setCommentatorId(user.getId());
						newComment.setCommentatorName(user.getUserName());
						newComment.setProjectId(report.getProjectId());
						newComment.setBatchNo(report.getBatchNo());

						List<CommentResponse> noProblemList = report.getNoProblemCommentList();
						// A null or empty list is replaced by a new list that is set on the
						// report, so the new comment is stored in the report itself.
						if (Utils.isEmpty(noProblemList)) {
							noProblemList = new ArrayList<>();
							report.setNoProblemCommentList(noProblemList);
						}

						// The report is updated before the recycled check, so the data stays right
						// even if the holder now shows another row; that row is then redrawn
						// through notifyItemChanged.
						noProblemList.add(newComment);
						if (isRecycled(holder, report)) {
							return;
						}

						// Only this holder's views are updated, without a full rebind.
						holder.noProblemText.setText("取消");
						holder.commentAllLLay.setVisibility(View.VISIBLE);
						VdsAgent.onSetViewVisibility(holder.commentAllLLay, View.VISIBLE);
						holder.noProblemLLay.setVisibility(View.VISIBLE);
						VdsAgent.onSetViewVisibility(holder.noProblemLLay, View.VISIBLE);

						// Avatars are rebuilt from the report's full list, not just appended, so
						// the grid matches the list order.
						holder.noProblemImages.clear();
						for (CommentResponse comment : noProblemList) {
							holder.noProblemImages.add(ImageUtils.getHeadImgStr(mContext, comment.getCommentatorId(), false));
						}
						holder.noProblemRecycler.getAdapter().notifyDataSetChanged();
					});
				}
			});
		} else {
			// Cancelling sends only the id of the user's existing comment.
			JsonObject params = new JsonObject();
			params.addProperty("id", myComment.getId());
			HttpUtils.commonPostOfJson(mContext, "https://app.example/api/comment/cancel", params.toString(), new MyCallbackAdapter() {
				@Override
				public void onSuccess(String response) {
					BaseModel baseModel = GsonUtils.fromJson(response, BaseModel.class);

					if (!Utils.handleBaseModel(mContext, baseModel, response)) {
						return;
					}
					handler.post(() -> {

						// The iterator's remove deletes the first comment by the current user
						// without breaking the loop over the same list.
						Iterator<CommentResponse> commentIterator = report.getNoProblemCommentList().iterator();
						while (commentIterator.hasNext()) {
							CommentResponse comment = commentIterator.next();
							if (comment.getCommentatorId().equals(user.getId())) {
								commentIterator.remove();
								break;
							}
						}
						if (isRecycled(holder, report)) {
							return;
						}
						holder.noProblemText.setText("没问题");
						holder.noProblemImages.clear();
						for (CommentResponse comment : report.getNoProblemCommentList()) {
							holder.noProblemImages.add(ImageUtils.getHeadImgStr(mContext, comment.getCommentatorId(), false));
						}
						// The avatar section is hidden once no avatars remain, and the whole
						// comment area too when there are also no problem comments.
						if (Utils.isEmpty(holder.noProblemImages)) {
							holder.noProblemLLay.setVisibility(View.GONE);
							VdsAgent.onSetViewVisibility(holder.noProblemLLay, View.GONE);
						}

						if (Utils.isEmpty(holder.noProblemImages) && Utils.isEmpty(report.getProblemCommentList())) {
							holder.commentAllLLay.setVisibility(View.GONE);
							VdsAgent.onSetViewVisibility(holder.commentAllLLay, View.GONE);
						}

						holder.noProblemRecycler.getAdapter().notifyDataSetChanged();
					});
				}
			});
		}
	}

	/**
	 * Whether the holder was bound to another report while a reply was on its way. The report's
	 * own row, if it is shown, is then redrawn from the updated report.
	 */
	private boolean isRecycled(HotItemHolder holder, ReportResponse report) {
		// indexOf uses ReportResponse equality. It returns -1 when the report is no longer in the
		// list; that counts as recycled and nothing is redrawn.
		int position = reportList.indexOf(report);
		if (position < 0) {
			return true;
		}
		// For example, the reply for the report at index 3 arrives while the holder is bound at
		// position 5: row 3 is notified to rebind, and true stops the direct update of the holder.
		if (position != holder.getAdapterPosition()) {
			notifyItemChanged(position);
			return true;
		}
		return false;
	}

	@Override
	public int getItemCount() {
		// A null list gives an empty adapter.
		return reportList == null ? 0 : reportList.size();
	}

	/**
	 * Each holder owns three lists (images, noProblemImages, commentList) and hands them to its
	 * child adapters once, in the constructor. Binding must therefore change these lists in place,
	 * never replace them.
	 */
	class HotItemHolder extends RecyclerView.ViewHolder {
		LinearLayout headLLay;
		LinearLayout headSubView;
		ImageView avatarImg;
		TextView dayText;
		TextView monthText;
		TextView timeText;
		TextView reporterStatusText;
		TextView reportContentText;
		RelativeLayout reportImagesRLay;
		RecyclerView reportImagesRecycler;
		private ArrayList<String> images = new ArrayList<>();

		LinearLayout commentAllLLay;
		LinearLayout noProblemLLay;
		LinearLayout commentLLay;

		LinearLayout noProblemBtn;
		TextView noProblemText;
		LinearLayout problemBtn;
		RecyclerView noProblemRecycler;
		RecyclerView commentRecycler;

		private ArrayList<String> noProblemImages = new ArrayList<>();
		private List<CommentResponse> commentList = new ArrayList<>();

		private HotItemHolder(View view) {
			super(view);

			headLLay = view.findViewById(R.id.headLLay);
			headSubView = view.findViewById(R.id.headSubView);
			noProblemBtn = view.findViewById(R.id.noProblemBtn);
			noProblemText = view.findViewById(R.id.noProblemText);
			problemBtn = view.findViewById(R.id.problemBtn);

			avatarImg = view.findViewById(R.id.avatarImg);
			dayText = view.findViewById(R.id.dayText);
			monthText = view.findViewById(R.id.monthText);
			timeText = view.findViewById(R.id.timeText);
			reporterStatusText = view.findViewById(R.id.reporterStatusText);
			reportContentText = view.findViewById(R.id.reportContentText);
			reportImagesRLay = view.findViewById(R.id.reportImagesRLay);
			reportImagesRecycler = view.findViewById(R.id.reportImagesRecycler);
			// The report images use a three-column grid, spaced by the dp05 dimension on both
			// axes.
			GridLayoutManager manager = new GridLayoutManager(mContext, 3);
			reportImagesRecycler.setLayoutManager(manager);
			reportImagesRecycler
					.addItemDecoration(new GridSpacingItemDecoration(3,
							mContext.getResources().getDimensionPixelOffset(R.dimen.dp05),
							mContext.getResources().getDimensionPixelOffset(R.dimen.dp05), false));
			// Nested scrolling is turned off so the inner grid does not scroll apart from the
			// outer list.
			reportImagesRecycler.setNestedScrollingEnabled(false);
			// The adapter holds the images list by reference, which onBindViewHolder refills.
			TaskImagesAdapter taskImagesAdapter = new TaskImagesAdapter(mContext, images, R.dimen.dp82, 0);
			reportImagesRecycler.setAdapter(taskImagesAdapter);

			commentAllLLay = view.findViewById(R.id.commentAllLLay);
			noProblemLLay = view.findViewById(R.id.noProblemLLay);
			commentLLay = view.findViewById(R.id.commentLLay);
			noProblemRecycler = view.findViewById(R.id.noProblemRecycler);
			commentRecycler = view.findViewById(R.id.commentRecycler);

			// The no-problem avatars use an eight-column grid, spaced by the dp06 dimension, with
			// default_head passed to the adapter.
			GridLayoutManager noProblemRecyclerManager = new GridLayoutManager(mContext, 8);
			noProblemRecycler.setLayoutManager(noProblemRecyclerManager);
			noProblemRecycler
					.addItemDecoration(new GridSpacingItemDecoration(8,
							mContext.getResources().getDimensionPixelOffset(R.dimen.dp06),
							mContext.getResources().getDimensionPixelOffset(R.dimen.dp06), false));
			noProblemRecycler.setNestedScrollingEnabled(false);
			TaskImagesAdapter noProblemTaskImagesAdapter = new TaskImagesAdapter(mContext, noProblemImages, R.dimen.dp33, 3, R.mipmap.default_head);
			noProblemRecycler.setAdapter(noProblemTaskImagesAdapter);

			MyLinearLayoutManager myLinearLayoutManager = new MyLinearLayoutManager(mContext);
			commentRecycler.setLayoutManager(myLinearLayoutManager);
			commentRecycler.setNestedScrollingEnabled(false);
			// Each row's comment list gets the adapter's project and project status, fixed when
			// the holder is created.
			ProjectCommentAdapter commentAdapter = new ProjectCommentAdapter(mContext, commentList, project, projectStatus);
			commentRecycler.setAdapter(commentAdapter);
		}
	}
}
