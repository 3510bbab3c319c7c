/*
 * Shows a project's detail page as one scrolling list: position 0 is a header card for the
 * project, and each later position is one ReportAndCommentVO row holding nested problem and report
 * lists. The header is drawn for the phase in the status field, or for the project's own status
 * when that field is null, and each phase has its own layout method. setStatus works out
 * isAcceptBtnShow from the phase, the user's permission and the project's acceptor fields. That
 * flag drives the accept button in every body row, is passed to nested problem adapters and goes
 * to the problem screen. setProject must come before setStatus, since the check leaves the flag
 * false while project is null.
 */
package com.m5173.android.zxl.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.ProblemCollectActivity;
import com.m5173.android.zxl.activity.ProjectInfoActivity;
import com.m5173.android.zxl.activity.ProjectProblemAcceptActivity;
import com.m5173.android.zxl.activity.ProjectReportActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.enums.PermissionEnum;
import com.m5173.android.zxl.enums.ProjectReportStatus;
import com.m5173.android.zxl.enums.ProjectStatus;
import com.m5173.android.zxl.httpservice.response.ProblemResponse;
import com.m5173.android.zxl.httpservice.response.ReportResponse;
import com.m5173.android.zxl.model.Project;
import com.m5173.android.zxl.model.ReportAndCommentVO;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.ProjectUtil;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.GridSpacingItemDecoration;
import com.m5173.android.zxl.view.MyLinearLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProjectProblemReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Header view type, value 1; the other positions use the base adapter's default type 0, so the
     * two types never collide.
     */
    private static final int TYPE_HEADER_VIEW = 0x0001;
    private Context mContext;
    /**
     * Taken once in the constructor; only its id is read, when deciding whether the current user
     * is a phase's acceptor.
     */
    private User user;
    private ArrayList<ReportAndCommentVO> reportList;
    private Project project;
    /**
     * Phase code to display; null means the header falls back to the project's own status.
     */
    private Integer status;
    /**
     * true: 显示验收按钮；false: 不显示验收按钮
     */
    boolean isAcceptBtnShow = false;

    /**
     * Keeps the given list as its data; getItemCount and showBodyUI read it on every layout pass,
     * so its size must match what the adapter was last told.
     */
    public ProjectProblemReportAdapter(Context context, ArrayList<ReportAndCommentVO> reportList) {
        this.mContext = context;
        this.reportList = reportList;
        this.user = MyApplication.getCurrentUser();
    }

    public void setProject(Project project) {
        this.project = project;
    }
    /**
     * Setting the status recomputes the accept flag, so project should already be set; bound rows
     * pick up the change only after the caller refreshes the adapter.
     */
    public void setStatus(Integer status) {
        this.status = status;
        checkAcceptBtnShow();
    }
    /**
     * Resets the flag to false, then turns it on only for the DESIGN, DEVELOPING and ON_LINE
     * phases. The global PROJECT_ACCEPT permission is enough on its own. Without it, the phase's
     * adoption-summary flag must be true and the current user must be that phase's acceptor.
     * Example: status DESIGN, no permission, design flag true, user id 7 and design acceptor id 7
     * give true; NEW_PROJECT or OFF_LINE always leave false.
     */
    private void checkAcceptBtnShow() {
        isAcceptBtnShow = false;
        if(status == null || project == null) return;
        if(status == ProjectStatus.DESIGN.getCode() ||
                status == ProjectStatus.DEVELOPING.getCode() ||
                status == ProjectStatus.ON_LINE.getCode()) {
            if(MyApplication.validatePermission(PermissionEnum.PROJECT_ACCEPT)) {
                isAcceptBtnShow = true;
            } else if(status == ProjectStatus.DESIGN.getCode()) {
                // The Boolean is null-checked before use, because unboxing a null flag would
                // throw.
                if(project.getDesignAcceptorIsAdoptionSummary() != null && project.getDesignAcceptorIsAdoptionSummary()) {
                    // Calling equals on the user's id means a null acceptor id just compares as
                    // not equal.
                    if(user.getId().equals(project.getDesignAcceptorId())) {
                        isAcceptBtnShow = true;
                    }
                }
            } else if(status == ProjectStatus.DEVELOPING.getCode()) {
                if(project.getDevelopAcceptorIsAdoptionSummary() != null && project.getDevelopAcceptorIsAdoptionSummary()) {
                    if(user.getId().equals(project.getDevelopAcceptorId())) {
                        isAcceptBtnShow = true;
                    }
                }
            } else if(status == ProjectStatus.ON_LINE.getCode()) {
                if(project.getOnLineHeaderIsAdoptionSummary() != null && project.getOnLineHeaderIsAdoptionSummary()) {
                    if(user.getId().equals(project.getOnLineHeadId())) {
                        isAcceptBtnShow = true;
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the header type inflates the detail header layout; every other type gets a
        // report/problem row.
        if (viewType == TYPE_HEADER_VIEW) {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_project_detail_header, parent, false);
            return new HeaderViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_project_report_problem, parent, false);
            return new BaseViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {
        // The guard returns with nothing bound.
        if (holder == null) return;

        if (holder instanceof BaseViewHolder) {
            //第 0 项为头部，数据下标需减一
            showBodyUI((BaseViewHolder) holder, position-1);
        } else if (holder instanceof HeaderViewHolder) {
            // Without a project the header stays as it was last drawn; bindProject dereferences
            // project throughout.
            if(project == null) return;
            ((HeaderViewHolder) holder).bindProject(status == null ? project.getStatus() : status);
        }
    }

    /**
     * Fills a recycled row from the VO at index, which is the adapter position minus one (position
     * 1 maps to index 0). Each row's accept button opens the accept screen for the VO captured in
     * this bind. The nested lists are cleared and refilled, not replaced, because each nested
     * adapter was built around the holder's own list objects.
     */
    private void showBodyUI(BaseViewHolder holder, int index) {
        final ReportAndCommentVO vo = reportList.get(index);
        // Visibility is set on every bind so a recycled row shows the current flag.
        holder.acceptLLay.setVisibility(isAcceptBtnShow ? View.VISIBLE : View.GONE);
        holder.acceptBtn.setOnClickListener(view -> ProjectProblemAcceptActivity.actionStart(mContext, vo));

        // An empty problem list only hides the nested recycler; its backing list is not cleared in
        // that branch.
        if(Utils.isEmpty(vo.getProblemList())) {
            holder.problemRecycler.setVisibility(View.GONE);
        } else {
            holder.problemRecycler.setVisibility(View.VISIBLE);
            holder.problemList.clear();
            holder.problemList.addAll(vo.getProblemList());
            holder.problemRecycler.getAdapter().notifyDataSetChanged();
        }

        // The report list is refilled on every bind, with no empty check like the one for
        // problems.
        holder.reportList.clear();
        holder.reportList.addAll(vo.getReportList());
        holder.reportRecycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One header plus one row per report; a null or empty list yields only the header.
        // Example: 3 reports give 4 items.
        if(reportList != null)
            return 1 + reportList.size();
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; this must stay in step with the minus-one offset in
        // onBindViewHolder.
        if (position == 0) {
            return TYPE_HEADER_VIEW;
        }
        return super.getItemViewType(position);
    }

    /**
     * Inner, non-static holder, so it reads the adapter's project, mContext and isAcceptBtnShow
     * directly instead of keeping its own copies.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView projectLevelNum, projectStatus, projectNameText,
                name1LabelText, name1ValueText,
                name2LabelText, name2ValueText,
                name3LabelText, name3ValueText, teamText, teamLabelText,
                reporterNameText, reportTimeText,
                planProgressBarText, actualProgressBarText,
                actualTimeText, planTimeText, button1, button2, button3, introduceText;
        private ImageView projectTimeImg;
        private RecyclerView projectImagesRecycler;
        private LinearLayout projectNewRedLayout, oldProjectLLay, newProjectLLay,
                teamLLay, reportLLay, smoothLLay, reportBtnLLay,
                notSmoothlyBtn, smoothlyBtn, reportBtn;
        private RelativeLayout progressBarRLay;
        /**
         * Backing list for the image grid's adapter; handleNewProjectUI refills it and notifies
         * that adapter.
         */
        private ArrayList<String> images = new ArrayList<>();

        private HeaderViewHolder(View viewHeader) {
            super(viewHeader);
            projectLevelNum = viewHeader.findViewById(R.id.projectLevelNum);
            projectStatus = viewHeader.findViewById(R.id.projectStatus);
            projectNewRedLayout = viewHeader.findViewById(R.id.projectNewRedLayout);

            projectNameText = viewHeader.findViewById(R.id.projectNameText);
            name1LabelText = viewHeader.findViewById(R.id.name1LabelText);
            name1ValueText = viewHeader.findViewById(R.id.name1ValueText);
            name2LabelText = viewHeader.findViewById(R.id.name2LabelText);
            name2ValueText = viewHeader.findViewById(R.id.name2ValueText);
            name3LabelText = viewHeader.findViewById(R.id.name3LabelText);
            name3ValueText = viewHeader.findViewById(R.id.name3ValueText);
            projectTimeImg = viewHeader.findViewById(R.id.projectTimeImg);

            teamText = viewHeader.findViewById(R.id.teamText);
            teamLabelText = viewHeader.findViewById(R.id.teamLabelText);
            teamLLay = viewHeader.findViewById(R.id.teamLLay);
            reportLLay = viewHeader.findViewById(R.id.reportLLay);
            reporterNameText = viewHeader.findViewById(R.id.reporterNameText);
            reportTimeText = viewHeader.findViewById(R.id.reportTimeText);

            progressBarRLay = viewHeader.findViewById(R.id.progressBarRLay);
            planProgressBarText = viewHeader.findViewById(R.id.planProgressBarText);
            actualProgressBarText = viewHeader.findViewById(R.id.actualProgressBarText);
            actualTimeText = viewHeader.findViewById(R.id.actualTimeText);
            planTimeText = viewHeader.findViewById(R.id.planTimeText);

            button1 = viewHeader.findViewById(R.id.button1);
            button2 = viewHeader.findViewById(R.id.button2);
            button3 = viewHeader.findViewById(R.id.button3);
            introduceText = viewHeader.findViewById(R.id.introduceText);
            projectImagesRecycler = viewHeader.findViewById(R.id.projectImagesRecycler);
            // Project images sit in a 3-column grid with dp05 spacing in both directions.
            GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
            projectImagesRecycler.setLayoutManager(layoutManager);
            projectImagesRecycler.addItemDecoration(new GridSpacingItemDecoration(3,
                    mContext.getResources().getDimensionPixelOffset(R.dimen.dp05),
                    mContext.getResources().getDimensionPixelOffset(R.dimen.dp05),
                    false));
            // Nested scrolling is off, so the grid does not scroll on its own inside the outer
            // list.
            projectImagesRecycler.setNestedScrollingEnabled(false);
            // The image adapter is built around the images field, which is why later updates
            // refill that list and notify instead of setting a new adapter.
            projectImagesRecycler.setAdapter(new TaskImagesAdapter(mContext, images, R.dimen.dp82, 0));

            smoothLLay = viewHeader.findViewById(R.id.smoothLLay);
            reportBtnLLay = viewHeader.findViewById(R.id.reportBtnLLay);
            notSmoothlyBtn = viewHeader.findViewById(R.id.notSmoothlyBtn);
            smoothlyBtn = viewHeader.findViewById(R.id.smoothlyBtn);
            reportBtn = viewHeader.findViewById(R.id.reportBtn);
            oldProjectLLay = viewHeader.findViewById(R.id.oldProjectLLay);
            newProjectLLay = viewHeader.findViewById(R.id.newProjectLLay);
        }

        /**
         * The parameter shadows the adapter's status field and is the phase actually displayed.
         * Report buttons are decided first. The switch then picks one layout per phase; a code
         * outside the five cases changes no phase-specific views, so a recycled header keeps what
         * it showed before.
         */
        private void bindProject(int status) {
            ProjectStatus type = ProjectStatus.getTypeByCode(status);
            projectStatus.setText(type.getName());
            projectNameText.setText(project.getProjectName());

            // Runs before the phase layout, and hides its buttons first, whatever phase is shown.
            handleReportBtn(status);

            switch (type) {
                case NEW_PROJECT:
                    handleNewProjectUI();
                    break;
                case DESIGN:
                    handleDesignUI();
                    break;
                case DEVELOPING:
                    handleDevelopUI();
                    break;
                case ON_LINE:
                    handleOnlineUI();
                    break;
                case OFF_LINE:
                    handleOfflineUI();
                    break;
            }
        }

        /**
         * Both report areas are hidden up front, so a header drawn for a past phase, or for a user
         * who is not the reporter, never keeps buttons from an earlier bind.
         */
        private void handleReportBtn(int status) {
            smoothLLay.setVisibility(View.GONE);
            reportBtnLLay.setVisibility(View.GONE);
            //仅在显示项目当前状态时才显示汇报按钮
            if(status != project.getStatus()) return;
            // The phase is taken from project.getStatus(), which the guard above has made equal to
            // the displayed status.
            ProjectStatus projectStatus = ProjectStatus.getTypeByCode(project.getStatus());
            // Reporter checks compare against this id, not the user field kept by the adapter.
            Long id = MyApplication.getCurrentUserId();
            switch (projectStatus) {
                case DESIGN:
                    // The null check keeps equals from being called on a missing reporter id; a
                    // match shows the smooth/not-smooth pair.
                    if(project.getDesignReporterId() != null && project.getDesignReporterId().equals(id)) {
                        reportProject();
                    }
                    break;
                case DEVELOPING:
                    if(project.getDevelopReporterId() != null && project.getDevelopReporterId().equals(id)) {
                        reportProject();
                    }
                    break;
                case ON_LINE:
                    if(project.getOnLineReporterId() != null && project.getOnLineReporterId().equals(id)) {
                        // The online phase has one report button instead of the pair, and always
                        // opens the report screen with true.
                        reportBtnLLay.setVisibility(View.VISIBLE);
                        reportBtn.setOnClickListener(view -> ProjectReportActivity.actionStart(mContext, project, true));
                    }
                    break;
            }
        }

        /**
         * Each button writes its report status into the shared project object before opening the
         * report screen, so that object keeps the last choice. Smooth passes true, not smooth
         * passes false.
         */
        private void reportProject() {
            smoothLLay.setVisibility(View.VISIBLE);
            notSmoothlyBtn.setOnClickListener(view -> {
                project.setReporterStatus(ProjectReportStatus.NO_SMOOTHLY.getCode());
                ProjectReportActivity.actionStart(mContext, project, false);
            });

            smoothlyBtn.setOnClickListener(view -> {
                project.setReporterStatus(ProjectReportStatus.SMOOTHLY.getCode());
                ProjectReportActivity.actionStart(mContext, project, true);
            });
        }

        /**
         * New projects use the blue background and the new-project block. The first value shows
         * the day count from ProjectUtil.daysBetween between creation and now, followed by 天, with
         * its label hidden. The head, introduction and image rows each appear only when their text
         * is non-empty.
         */
        private void handleNewProjectUI() {
            projectLevelNum.setText(String.valueOf(project.getNewProjectLevel()));
            projectNewRedLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.background_project_blue));
            oldProjectLLay.setVisibility(View.GONE);
            newProjectLLay.setVisibility(View.VISIBLE);
            projectTimeImg.setVisibility(View.VISIBLE);
            name1LabelText.setVisibility(View.GONE);
            name1ValueText.setText(ProjectUtil.daysBetween(project.getCreateTime(), System.currentTimeMillis()) + "天");
            name2LabelText.setText("发起人");
            name2ValueText.setText(project.getPromoterName());

            if(TextUtils.isEmpty(project.getHeadName())) {
                name3LabelText.setVisibility(View.GONE);
                name3ValueText.setVisibility(View.GONE);
            } else {
                name3LabelText.setVisibility(View.VISIBLE);
                name3ValueText.setVisibility(View.VISIBLE);
                name3LabelText.setText("负责人");
                name3ValueText.setText(project.getHeadName());
            }
            if(TextUtils.isEmpty(project.getIntroduce())) {
                introduceText.setVisibility(View.GONE);
            } else {
                introduceText.setVisibility(View.VISIBLE);
                introduceText.setText(project.getIntroduce());
            }
            // Images arrive as one comma-separated string; "a.jpg,b.jpg" becomes two grid cells
            // after the split.
            if(TextUtils.isEmpty(project.getProjectImages())) {
                projectImagesRecycler.setVisibility(View.GONE);
            } else {
                projectImagesRecycler.setVisibility(View.VISIBLE);
                images.clear();
                images.addAll(Arrays.asList(project.getProjectImages().split(",")));
                projectImagesRecycler.getAdapter().notifyDataSetChanged();
            }
        }

        /**
         * Design phase, yellow background. The three name slots become promoter, design acceptor
         * and a hidden third. It shows the design team, the reporter and report time with fallback
         * text when empty, and a progress bar built from the design start and end times. Three
         * buttons open the introduction, the prototype link and the problem summary.
         */
        private void handleDesignUI() {
            projectLevelNum.setText(String.valueOf(project.getDesignLevel()));
            projectNewRedLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.background_project_yellow));
            oldProjectLLay.setVisibility(View.VISIBLE);
            newProjectLLay.setVisibility(View.GONE);
            projectTimeImg.setVisibility(View.GONE);
            name1LabelText.setVisibility(View.VISIBLE);
            name1LabelText.setText("发起人");
            name1ValueText.setText(project.getPromoterName());
            name2LabelText.setText("验收人");
            name2ValueText.setText(project.getDesignAcceptorName());
            name3LabelText.setVisibility(View.GONE);
            name3ValueText.setVisibility(View.GONE);
            teamLLay.setVisibility(View.VISIBLE);
            teamLabelText.setText("设计团队：");
            teamText.setText(project.getDesignTeam());

            reportLLay.setVisibility(View.VISIBLE);
            // An empty reporter name shows a fixed "not set" text instead of a blank.
            reporterNameText.setText(TextUtils.isEmpty(project.getDesignReporterName()) ? "未设置汇报人" : project.getDesignReporterName());
            if (TextUtils.isEmpty(project.getDesignReportTime())) {
                reportTimeText.setText("未设置汇报时间");
            } else {
                reportTimeText.setText(project.getDesignReportTime() + "汇报");
            }
            progressBarRLay.setVisibility(View.VISIBLE);
            setProgressBar(project.getDesignStartTime(), project.getDesignEndTime());
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button1.setText("项目简介");
            button2.setText("墨刀原型");
            button3.setText("问题汇总");

            button1.setOnClickListener(view -> startProjectInfoActivity());
            button2.setOnClickListener(view -> startMoDao());
            button3.setOnClickListener(view -> startProblemActivity());
        }

        /**
         * Same layout as the design phase, using the develop-phase fields and a red background.
         */
        private void handleDevelopUI() {
            projectLevelNum.setText(String.valueOf(project.getDevelopLevel()));
            projectNewRedLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.background_project_red));

            oldProjectLLay.setVisibility(View.VISIBLE);
            newProjectLLay.setVisibility(View.GONE);
            projectTimeImg.setVisibility(View.GONE);
            name1LabelText.setVisibility(View.VISIBLE);
            name1LabelText.setText("发起人");
            name1ValueText.setText(project.getPromoterName());
            name2LabelText.setText("验收人");
            name2ValueText.setText(project.getDevelopAcceptorName());
            name3LabelText.setVisibility(View.GONE);
            name3ValueText.setVisibility(View.GONE);

            teamLLay.setVisibility(View.VISIBLE);
            teamLabelText.setText("开发团队：");
            teamText.setText(project.getDevelopTeam());

            reportLLay.setVisibility(View.VISIBLE);
            reporterNameText.setText(TextUtils.isEmpty(project.getDevelopReporterName()) ? "未设置汇报人" : project.getDevelopReporterName());
            if (TextUtils.isEmpty(project.getDevelopReportTime())) {
                reportTimeText.setText("未设置汇报时间");
            } else {
                reportTimeText.setText(project.getDevelopReportTime() + "汇报");
            }

            progressBarRLay.setVisibility(View.VISIBLE);
            setProgressBar(project.getDevelopStartTime(), project.getDevelopEndTime());
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button1.setText("项目简介");
            button2.setText("墨刀原型");
            button3.setText("问题汇总");

            button1.setOnClickListener(view -> startProjectInfoActivity());
            button2.setOnClickListener(view -> startMoDao());
            button3.setOnClickListener(view -> startProblemActivity());
        }

        /**
         * Online phase, green background. The first value is the day count since the online time,
         * there is no team or progress bar, and the remaining buttons are relabelled: button2
         * opens the introduction and button3 the problem summary.
         */
        private void handleOnlineUI() {
            projectLevelNum.setText(String.valueOf(project.getOnLineLevel()));
            projectNewRedLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.background_project_green));
            oldProjectLLay.setVisibility(View.VISIBLE);
            newProjectLLay.setVisibility(View.GONE);
            projectTimeImg.setVisibility(View.VISIBLE);
            name1LabelText.setVisibility(View.GONE);
            name1ValueText.setText(ProjectUtil.daysBetween(project.getOnLineTime(), System.currentTimeMillis()) + "天");
            name2LabelText.setText("发起人");
            name2ValueText.setText(project.getPromoterName());
            name3LabelText.setVisibility(View.GONE);
            name3ValueText.setVisibility(View.GONE);
            teamLLay.setVisibility(View.GONE);

            reportLLay.setVisibility(View.VISIBLE);
            reporterNameText.setText(TextUtils.isEmpty(project.getOnLineReporterName()) ? "未设置汇报人" : project.getOnLineReporterName());
            if (TextUtils.isEmpty(project.getOnLineReportTime())) {
                reportTimeText.setText("未设置汇报时间");
            } else {
                reportTimeText.setText(project.getOnLineReportTime() + "汇报");
            }

            progressBarRLay.setVisibility(View.GONE);
            // INVISIBLE keeps the button's space in the layout, unlike GONE, so the visible
            // buttons stay in their slots.
            button1.setVisibility(View.INVISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button2.setText("项目简介");
            button2.setOnClickListener(view -> startProjectInfoActivity());
            button3.setText("问题汇总");
            button3.setOnClickListener(view -> startProblemActivity());
        }

        /**
         * Offline phase, gray background. It shows only the day count since the offline time and
         * the promoter, hides the report and progress areas, and leaves button3 as the single
         * introduction button.
         */
        private void handleOfflineUI() {
            projectLevelNum.setText(String.valueOf(project.getOfflineLevel()));
            projectNewRedLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.background_project_gray));
            oldProjectLLay.setVisibility(View.VISIBLE);
            newProjectLLay.setVisibility(View.GONE);
            projectTimeImg.setVisibility(View.VISIBLE);
            name1LabelText.setVisibility(View.GONE);
            name1ValueText.setText(ProjectUtil.daysBetween(project.getOfflineTime(), System.currentTimeMillis()) + "天");
            name2LabelText.setText("发起人");
            name2ValueText.setText(project.getPromoterName());
            name3LabelText.setVisibility(View.GONE);
            name3ValueText.setVisibility(View.GONE);

            teamLLay.setVisibility(View.GONE);
            reportLLay.setVisibility(View.GONE);
            progressBarRLay.setVisibility(View.GONE);
            button1.setVisibility(View.INVISIBLE);
            button2.setVisibility(View.INVISIBLE);
            button3.setVisibility(View.VISIBLE);
            button3.setText("项目简介");
            button3.setOnClickListener(view -> startProjectInfoActivity());
        }

        /**
         * Opens the problem list with the project's problem totals and the adapter's current
         * accept flag, read at click time.
         */
        private void startProblemActivity() {
            ProblemCollectActivity.actionStart(mContext, project.getId(),
                    project.getNumberOfProblems(), project.getFinishNumOfProblems(), isAcceptBtnShow);
        }

        private void startProjectInfoActivity() {
            ProjectInfoActivity.actionStart(mContext, project);
        }

        /**
         * An empty prototype link shows a toast; otherwise the link is opened through a generic
         * ACTION_VIEW intent.
         */
        private void startMoDao() {
            if (TextUtils.isEmpty(project.getModaoUrl())) {
                ToastUtil.showDefaultToast(mContext, "没有设置墨刀原型");
            } else {
                Uri uri = Uri.parse(project.getModaoUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mContext.startActivity(intent);
            }
        }

        /**
         * A null or zero start or end time shows "not set" for both values. Otherwise actual is
         * the days from start to now, plan is the days from start to end, and the actual bar width
         * is the plan bar's measured width scaled by actual/plan with integer division. Example:
         * width 300, actual 5, plan 10 gives 150; actual 15 gives 450, wider than the plan bar.
         */
        private void setProgressBar(Long startTime, Long endTime) {
            if (startTime == null || endTime == null || startTime == 0 || endTime == 0) {
                actualTimeText.setText("未设置");
                planTimeText.setText("未设置");
            } else {
                int actualTime = ProjectUtil.daysBetween(startTime, System.currentTimeMillis());
                int planTime = ProjectUtil.daysBetween(startTime, endTime);
                int planWidth = planProgressBarText.getMeasuredWidth();
                int actualWidth = planWidth;
                // A zero-day plan would divide by zero, so the actual bar then keeps the full plan
                // width.
                if (planTime != 0) {
                    actualWidth = planWidth * actualTime / planTime;
                }

                ViewGroup.LayoutParams layoutParams = actualProgressBarText.getLayoutParams();
                layoutParams.width = actualWidth;
                actualProgressBarText.setLayoutParams(layoutParams);
                actualTimeText.setText(actualTime + "天");
                planTimeText.setText(planTime + "天");
            }
        }

    }

    /**
     * Row holder with two nested lists. Each nested adapter is built once here around the holder's
     * own lists, and showBodyUI then only refills those lists.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder {
        RecyclerView problemRecycler, reportRecycler;
        LinearLayout acceptLLay, acceptBtn;
        List<ProblemResponse> problemList = new ArrayList<>();
        List<ReportResponse> reportList = new ArrayList<>();


        private BaseViewHolder(View itemView) {
            super(itemView);
            acceptLLay = itemView.findViewById(R.id.acceptLLay);
            acceptBtn = itemView.findViewById(R.id.acceptBtn);
            problemRecycler = itemView.findViewById(R.id.problemRecycler);
            reportRecycler = itemView.findViewById(R.id.reportRecycler);

            MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(mContext);
            problemRecycler.setLayoutManager(linearLayoutManager);
            problemRecycler.setNestedScrollingEnabled(false);
            // The problem adapter receives isAcceptBtnShow as it stands when this holder is
            // created, not when it is bound.
            ProjectProblemAdapter problemAdapter = new ProjectProblemAdapter(mContext, problemList, isAcceptBtnShow);
            problemRecycler.setAdapter(problemAdapter);

            MyLinearLayoutManager reportLayoutManager = new MyLinearLayoutManager(mContext);
            reportRecycler.setLayoutManager(reportLayoutManager);
            reportRecycler.setNestedScrollingEnabled(false);
            // project and status are likewise read once, when the holder is created, and handed to
            // the report adapter.
            ProjectReportAdapter reportAdapter = new ProjectReportAdapter(mContext, reportList, project, status);
            reportRecycler.setAdapter(reportAdapter);
        }
    }
}
