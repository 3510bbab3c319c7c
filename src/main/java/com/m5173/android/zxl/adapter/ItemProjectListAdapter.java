/*
 * Renders each Project as a row in a RecyclerView list, choosing colours, counters and report text
 * by the project's stage. onBindViewHolder first hides the optional problem and last-report
 * sections, then calls setReportStatus, then one stage handler that fills the shared ItemHolder
 * views and sets the red dot. The red dot compares a project's last report time with a per-user,
 * per-project timestamp kept in MyApplication's shared preferences. Tapping a row writes that
 * timestamp through setProjectRead before opening the detail screen, and a problem count opens the
 * problem screen with an acceptor flag decided per stage.
 */
package com.m5173.android.zxl.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.ProblemCollectActivity;
import com.m5173.android.zxl.activity.ProjectDetailActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.enums.ProjectReportStatus;
import com.m5173.android.zxl.enums.ProjectStatus;
import com.m5173.android.zxl.model.Project;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.ProjectUtil;

import java.util.ArrayList;
import java.util.List;

public class ItemProjectListAdapter extends RecyclerView.Adapter<ItemProjectListAdapter.ItemHolder> {

    /**
     * Used for inflation and for colour and drawable lookups, and as the launch context for the
     * detail and problem screens.
     */
    private Context mContext;
    /**
     * Starts empty rather than null, though setProjectList may replace it with null, which
     * getItemCount treats as zero rows.
     */
    private List<Project> projectList = new ArrayList<>();


    public ItemProjectListAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Keeps the caller's list reference as is and calls no notify method, so the RecyclerView
     * shows the new rows only after a notify or a fresh layout.
     */
    public void setProjectList(List<Project> projectList) {
        this.projectList = projectList;
    }

    @Override
    public ItemProjectListAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView adds the row itself, while the parent's layout
        // params still apply to it.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_project_list_entry, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemProjectListAdapter.ItemHolder holder, int position) {

        Project project = projectList.get(position);

        holder.projectName.setText(project.getProjectName());

        //初始化默认设置为不显示
        holder.problemLayout.setVisibility(View.INVISIBLE);
        // Rows are recycled, so these sections are reset before each bind; only the design,
        // development and online handlers make them visible again. Each VdsAgent call mirrors the
        // visibility change made just before it.
        VdsAgent.onSetViewVisibility(holder.problemLayout, View.INVISIBLE);
        holder.lastReportTimeLayout.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(holder.lastReportTimeLayout, View.GONE);

        //设置汇报状态
        setReportStatus(holder, project);

        // The stage code selects one handler, and each handler writes the background, level, stage
        // label, day counter, report lines and red dot for its stage.
        ProjectStatus projectStatus = ProjectStatus.getTypeByCode(project.getStatus());
        switch (projectStatus) {
            case NEW_PROJECT: //新立项
                handleNewProjectUI(holder, project);
                break;
            case DESIGN: // 设计中
                handleDesignUI(holder, project);
                break;
            case DEVELOPING: // 开发中
                handleDevelopUI(holder, project);
                break;
            case ON_LINE: // 已上线
                handleOnlineUI(holder, project);
                break;
            case OFF_LINE: // 已下线
                handleOfflineUI(holder, project);
                break;
            default:
                break;
        }


        // The listener captures this row's project. It stores the open time first so the red dot
        // stays off on later binds, hides the dot at once since no rebind happens, then opens the
        // detail screen for the project id.
        holder.projectListLinearLayout.setOnClickListener(view -> {
            VdsAgent.lambdaOnClick(view);
            //设置上次进入项目详情的时间
            setProjectRead(project.getId(), project.getStatus());
            holder.projectReportRedView.setVisibility(View.GONE);//设置为不显示小红点
            VdsAgent.onSetViewVisibility(holder.projectReportRedView, View.GONE);
            ProjectDetailActivity.actionStart(mContext, project.getId());
        });

    }

    /**
     * 设置 - 新立项
     *
     * @param holder
     * @param project
     */
    private void handleNewProjectUI(ItemProjectListAdapter.ItemHolder holder, Project project) {
        // New projects use the blue background and count days from creation to now with no planned
        // total, so actualDays is blanked. The second report line names the head when one is set,
        // otherwise the promoter, with the first line as the matching label.
        holder.projectNewRedLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.background_project_blue));
        holder.projectLevelNum.setText(project.getNewProjectLevel().toString());
        holder.projectStatus.setText("新立项");
        int days = ProjectUtil.daysBetween(project.getCreateTime(), System.currentTimeMillis());
        // 以"创建时间"到"当前时间"的天数显示
        holder.days.setText(String.valueOf(days));
        holder.actualDays.setText("");
        holder.dayUnit.setText("天");

        if (!TextUtils.isEmpty(project.getHeadName())) {
            holder.reportTextOne.setText("负责人");
            holder.reportTextTwo.setText(project.getHeadName());
        } else {
            holder.reportTextOne.setText("发起人");
            holder.reportTextTwo.setText(project.getPromoterName());
        }

        // 设置小红点的显示、隐藏
        boolean isShow = isShowRedPoint(project);
        // isShowRedPoint returns false for new projects, so this always hides a dot left over from
        // a recycled row.
        holder.projectReportRedView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        VdsAgent.onSetViewVisibility(holder.projectReportRedView, isShow ? View.VISIBLE : View.GONE);

    }


    /**
     * 设置 - 开发中
     *
     * @param holder
     * @param project
     */
    private void handleDevelopUI(ItemProjectListAdapter.ItemHolder holder, Project project) {
        // Development rows use the red background and a planned/elapsed counter: days holds the
        // span from development start to end with a trailing slash, and actualDays holds the days
        // from start to now.
        holder.projectNewRedLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.background_project_red));
        holder.projectLevelNum.setText(project.getDevelopLevel().toString());
        holder.projectStatus.setText("开发中");
        // Both dates are required for the counter; if either is missing it reads 未设置 with no unit
        // and no elapsed part.
        if(project.getDevelopEndTime() != null && project.getDevelopStartTime() != null){
            int developTotalTime = ProjectUtil.daysBetween(project.getDevelopStartTime(), project.getDevelopEndTime());
            int actualRealDays = ProjectUtil.daysBetween(project.getDevelopStartTime(), System.currentTimeMillis());
            holder.days.setText(developTotalTime+"/");
            holder.actualDays.setText(String.valueOf(actualRealDays));
            // An overrun turns the elapsed count to report_status_color: a 10-day plan at day 12
            // shows 10/ then 12 in that colour, while day 10 or earlier stays dark. The colour is
            // set in both branches because recycled rows keep their last one.
            if(actualRealDays > developTotalTime){
                holder.actualDays.setTextColor(ContextCompat.getColor(mContext,R.color.report_status_color));
            } else {
                holder.actualDays.setTextColor(ContextCompat.getColor(mContext,R.color.date_picker_text_dark));
            }
            holder.dayUnit.setText("天");
        } else{
            holder.days.setText("未设置");
            holder.actualDays.setText("");
            holder.dayUnit.setText("");
        }
        // 问题
        if (project.getNumberOfProblems() != null && project.getNumberOfProblems() > 0) {
            // Only a positive problem count shows the section, and a count of 3 reads 3个问题待处理;
            // null or zero leaves it hidden from the reset in onBindViewHolder.
            holder.projectProblem.setText(project.getNumberOfProblems() + "个问题待处理");
            holder.problemLayout.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.problemLayout, View.VISIBLE);
            // The problem screen treats the user as acceptor only when getUserId matches the
            // development acceptor and that acceptor has adoption summary set. The flag is fixed
            // at bind time and captured by the listener.
            boolean isProjectDevelopAcceptor = MyApplication.getCurrentUserId().equals(project.getDevelopAcceptorId())
                    && project.getDevelopAcceptorIsAdoptionSummary();
            holder.problemLayout.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                startProblemCollect(project.getId(), project.getNumberOfProblems(), project.getFinishNumOfProblems(), isProjectDevelopAcceptor);
            });
        }

        // 最后汇报
        if (project.getLastReportTime() != null) {
            // The section is shown only when a report time exists, formatted by
            // DateUtil.getWhichDay; otherwise it stays hidden.
            holder.lastReportTime.setText(DateUtil.getWhichDay(project.getLastReportTime()));
            holder.lastReportTimeLayout.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.lastReportTimeLayout, View.VISIBLE);
        }

        // The first report line is the development reporter's name, or 未设置 when it is null or
        // empty.
        if (!TextUtils.isEmpty(project.getDevelopReporterName())) {
            holder.reportTextOne.setText(project.getDevelopReporterName());
        } else {
            holder.reportTextOne.setText("未设置");
        }
        // The second line is the scheduled report time followed by 汇报, or a not-set message when
        // that time is null or empty.
        if (TextUtils.isEmpty(project.getDevelopReportTime())) {
            holder.reportTextTwo.setText("未设置汇报时间");
        } else {
            holder.reportTextTwo.setText(project.getDevelopReportTime() + "汇报");
        }

        // 设置小红点的显示、隐藏
        boolean isShow = isShowRedPoint(project);
        // For a development project the dot depends on the last report time compared with the
        // stored open time, as computed in isShowRedPoint.
        holder.projectReportRedView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        VdsAgent.onSetViewVisibility(holder.projectReportRedView, isShow ? View.VISIBLE : View.GONE);

    }

    /**
     * 设置 - 已上线
     *
     * @param holder
     * @param project
     */
    private void handleOnlineUI(ItemProjectListAdapter.ItemHolder holder, Project project) {
        // Online rows use the green background, count days since the online time and take the
        // reporter name and report time from the online fields. Problems open the problem screen
        // with the online acceptor flag.
        holder.projectNewRedLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.background_project_green));
        holder.projectLevelNum.setText(project.getOnLineLevel().toString());
        holder.projectStatus.setText("已上线");
        // Without an online time the counter reads 未设置 with no unit.
        if (project.getOnLineTime() == null) {
            holder.days.setText("未设置");
            holder.dayUnit.setText("");
        } else {
            int onlineDays = ProjectUtil.daysBetween(project.getOnLineTime(), System.currentTimeMillis());
            holder.days.setText(String.valueOf(onlineDays));
            holder.dayUnit.setText("天");
        }
        // The online stage has no planned span, so the elapsed field is cleared in both branches.
        holder.actualDays.setText("");

        // 问题
        if (project.getNumberOfProblems() != null && project.getNumberOfProblems() > 0) {
            holder.projectProblem.setText(project.getNumberOfProblems() + "个问题待处理");
            holder.problemLayout.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.problemLayout, View.VISIBLE);
            // Here the user is acceptor when the online head id matches getUserId and
            // getOnLineHeaderIsAdoptionSummary holds.
            boolean isProjectOnLineAcceptor = MyApplication.getCurrentUserId().equals(project.getOnLineHeadId())
                    && project.getOnLineHeaderIsAdoptionSummary();
            holder.problemLayout.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                startProblemCollect(project.getId(), project.getNumberOfProblems(), project.getFinishNumOfProblems(), isProjectOnLineAcceptor);
            });
        }

        // 最后汇报
        if (project.getLastReportTime() != null) {
            holder.lastReportTime.setText(DateUtil.getWhichDay(project.getLastReportTime()));
            holder.lastReportTimeLayout.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.lastReportTimeLayout, View.VISIBLE);
        }

        if (!TextUtils.isEmpty(project.getOnLineReporterName())) {
            holder.reportTextOne.setText(project.getOnLineReporterName());
        } else {
            holder.reportTextOne.setText("未设置");
        }
        if (TextUtils.isEmpty(project.getOnLineReportTime())) {
            holder.reportTextTwo.setText("未设置汇报时间");
        } else {
            holder.reportTextTwo.setText(project.getOnLineReportTime() + "汇报");
        }

        // 设置小红点的显示、隐藏
        boolean isShow = isShowRedPoint(project);
        holder.projectReportRedView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        VdsAgent.onSetViewVisibility(holder.projectReportRedView, isShow ? View.VISIBLE : View.GONE);

    }

    /**
     * 设置 - 设计中
     *
     * @param holder
     * @param project
     */
    private void handleDesignUI(ItemProjectListAdapter.ItemHolder holder, Project project) {
        // Design rows follow the development layout with the yellow background and the design
        // fields: planned/elapsed counter, overrun colour, problem count, last report and reporter
        // lines.
        holder.projectNewRedLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.background_project_yellow));
        holder.projectLevelNum.setText(project.getDesignLevel().toString());
        holder.projectStatus.setText("设计中");
        if (project.getDesignEndTime() != null && project.getDesignStartTime() != null){
            int designTotalTime = ProjectUtil.daysBetween(project.getDesignStartTime(), project.getDesignEndTime());
            int actualRealDays = ProjectUtil.daysBetween(project.getDesignStartTime(), System.currentTimeMillis());
            holder.days.setText(designTotalTime+"/");
            holder.actualDays.setText(String.valueOf(actualRealDays));
            if(actualRealDays > designTotalTime){
                holder.actualDays.setTextColor(ContextCompat.getColor(mContext,R.color.report_status_color));
            } else {
                holder.actualDays.setTextColor(ContextCompat.getColor(mContext,R.color.date_picker_text_dark));
            }
            holder.dayUnit.setText("天");
        } else{
            holder.days.setText("未设置");
            holder.actualDays.setText("");
            holder.dayUnit.setText("");
        }

        // 问题
        if (project.getNumberOfProblems() != null && project.getNumberOfProblems() > 0) {
            holder.projectProblem.setText(project.getNumberOfProblems() + "个问题待处理");
            holder.problemLayout.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.problemLayout, View.VISIBLE);
            // Acceptor here means the current user is the design acceptor and that acceptor's
            // adoption summary flag holds. The value is fixed at bind time and captured by the
            // listener below.
            boolean isProjectDesignAcceptor = MyApplication.getCurrentUserId().equals(project.getDesignAcceptorId())
                    && project.getDesignAcceptorIsAdoptionSummary();
            holder.problemLayout.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                startProblemCollect(project.getId(), project.getNumberOfProblems(), project.getFinishNumOfProblems(), isProjectDesignAcceptor);
            });
        }

        // 最后汇报
        if (project.getLastReportTime() != null) {
            holder.lastReportTime.setText(DateUtil.getWhichDay(project.getLastReportTime()));
            holder.lastReportTimeLayout.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.lastReportTimeLayout, View.VISIBLE);
        }

        if (!TextUtils.isEmpty(project.getDesignReporterName())) {
            holder.reportTextOne.setText(project.getDesignReporterName());
        } else {
            holder.reportTextOne.setText("未设置");
        }
        if (TextUtils.isEmpty(project.getDesignReportTime())) {
            holder.reportTextTwo.setText("未设置汇报时间");
        } else {
            holder.reportTextTwo.setText(project.getDesignReportTime() + "汇报");
        }

        // 设置小红点的显示、隐藏
        boolean isShow = isShowRedPoint(project);
        holder.projectReportRedView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        VdsAgent.onSetViewVisibility(holder.projectReportRedView, isShow ? View.VISIBLE : View.GONE);

    }

    /**
     * 启动 问题采集界面
     *
     * @param projectId
     * @param problemNum
     */
    private void startProblemCollect(long projectId, int problemNum, int finishProgress, boolean isAcceptor) {
        // Forwards the id, the problem count, the finished count and the acceptor flag chosen by
        // the calling stage handler to ProblemCollectActivity.actionStart.
        ProblemCollectActivity.actionStart(mContext, projectId, problemNum, finishProgress, isAcceptor);
    }

    /**
     * 设置 - 已下线
     *
     * @param holder
     * @param project
     */
    private void handleOfflineUI(ItemProjectListAdapter.ItemHolder holder, Project project) {
        // Offline rows use the gray background, count days since the offline time and always show
        // the promoter. They set no problem or last-report section, so those stay hidden from the
        // reset in onBindViewHolder.
        holder.projectNewRedLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.background_project_gray));
        holder.projectLevelNum.setText(project.getOfflineLevel().toString());
        holder.projectStatus.setText("已下线");
        if (project.getOfflineTime() == null) {
            holder.days.setText("未设置");
            holder.dayUnit.setText("");
        } else {
            int offlineDays = ProjectUtil.daysBetween(project.getOfflineTime(), System.currentTimeMillis());
            holder.days.setText(String.valueOf(offlineDays));
            holder.dayUnit.setText("天");
        }
        holder.actualDays.setText("");
        holder.reportTextOne.setText("发起人");
        holder.reportTextTwo.setText(project.getPromoterName());

        // 设置小红点的显示、隐藏
        boolean isShow = isShowRedPoint(project);
        // isShowRedPoint returns false for offline projects, so the dot is always hidden here.
        holder.projectReportRedView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        VdsAgent.onSetViewVisibility(holder.projectReportRedView, isShow ? View.VISIBLE : View.GONE);

    }

    /**
     * 设置 -  汇报状态
     *
     * @param holder
     * @param project
     */
    private void setReportStatus(ItemProjectListAdapter.ItemHolder holder, Project project) {
        // The report status badge appears only for stages other than online, offline and new
        // project, and then only when the reporter status is not NO_STATUS. NO_SMOOTHLY shows its
        // name in report_status_color, and any other code shows the SMOOTHLY name in the dark
        // colour.
        if (project.getStatus() != ProjectStatus.ON_LINE.getCode()
                && project.getStatus() != ProjectStatus.OFF_LINE.getCode()
                && project.getStatus() != ProjectStatus.NEW_PROJECT.getCode()) {
            if (project.getReporterStatus() == ProjectReportStatus.NO_STATUS.getCode()) {
                holder.reporterStatusLayout.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(holder.reporterStatusLayout, View.GONE);
            } else {
                holder.reporterStatusLayout.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(holder.reporterStatusLayout, View.VISIBLE);
                if (project.getReporterStatus() == ProjectReportStatus.NO_SMOOTHLY.getCode()) {
                    holder.reporterStatusText.setText(ProjectReportStatus.NO_SMOOTHLY.getName());
                    holder.reporterStatusText.setTextColor(ContextCompat.getColor(mContext, R.color.report_status_color));
                } else {
                    holder.reporterStatusText.setText(ProjectReportStatus.SMOOTHLY.getName());
                    holder.reporterStatusText.setTextColor(ContextCompat.getColor(mContext, R.color.date_picker_text_dark));
                }
            }
        } else {
            holder.reporterStatusLayout.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(holder.reporterStatusLayout, View.GONE);
        }
    }


    /**
     * Looks up every row view once per inflated layout, so each bind reuses the references instead
     * of searching the view tree.
     */
    class ItemHolder extends RecyclerView.ViewHolder {

        LinearLayout projectListLinearLayout;
        LinearLayout projectNewRedLayout; // 左边项目级别背景
        LinearLayout reporterStatusLayout; // 汇报状态
        LinearLayout problemLayout; // 问题
        LinearLayout lastReportTimeLayout; // 最后汇报
        View projectReportRedView; // 项目汇报小红点

        TextView projectLevelNum; // 级别
        TextView projectStatus; // 状态：已上线
        TextView projectName; // 项目名称
        TextView reporterStatusText; // 汇报顺利
        TextView days; // 天数
        TextView actualDays; // 实际天数
        TextView dayUnit; // 天数单位
        TextView projectProblem; // 项目问题
        TextView lastReportTime; // 最后汇报时间
        TextView reportTextOne; // 汇报信息（第一项）
        TextView reportTextTwo; // 汇报信息（第二项）


        private ItemHolder(View itemView) {
            super(itemView);

            projectListLinearLayout = itemView.findViewById(R.id.projectListLinearLayout);
            projectNewRedLayout = itemView.findViewById(R.id.projectNewRedLayout);
            reporterStatusLayout = itemView.findViewById(R.id.reporterStatusLayout);
            problemLayout = itemView.findViewById(R.id.problemLayout);
            lastReportTimeLayout = itemView.findViewById(R.id.lastReportTimeLayout);
            projectReportRedView = itemView.findViewById(R.id.projectReportRedView);

            projectLevelNum = itemView.findViewById(R.id.projectLevelNum);
            projectStatus = itemView.findViewById(R.id.projectStatus);
            projectName = itemView.findViewById(R.id.projectName);
            reporterStatusText = itemView.findViewById(R.id.reporterStatusText);
            days = itemView.findViewById(R.id.days);
            actualDays = itemView.findViewById(R.id.actualDays);
            dayUnit = itemView.findViewById(R.id.dayUnit);
            projectProblem = itemView.findViewById(R.id.projectProblem);
            lastReportTime = itemView.findViewById(R.id.lastReportTime);
            reportTextOne = itemView.findViewById(R.id.reportTextOne);
            reportTextTwo = itemView.findViewById(R.id.reportTextTwo);

        }
    }

    /**
     * 是否显示小红点
     * 新立项、下线使用、不显示小红点
     *
     * @param project
     * @return
     */
    private boolean isShowRedPoint(Project project) {
        // New and offline projects never show the dot. Otherwise it shows only when a last report
        // time exists and is later than the stored open time: a report at 5000 against a stored
        // 3000 shows it, and against a stored 6000 hides it.
        if (project.getStatus() == ProjectStatus.NEW_PROJECT.getCode()
                || project.getStatus() == ProjectStatus.OFF_LINE.getCode()) {
            return false;
        } else {
            Long lastDraftTime = project.getLastReportTime();//最后汇报时间
            Long id = project.getId();//项目id
            // A project that has never been opened has no key and reads as 0, so any report time
            // shows the dot.
            Long lastLookTime = MyApplication.getSharedPreCommon().getLong(getDraftKey(id), 0);//上次打开项目详情的时间
            if (lastDraftTime != null && lastDraftTime > lastLookTime) {
                return true;
            }
            return false;
        }
    }

    /**
     * 如果查看的是项目是下线或新立项，不做操作
     * 否则更新 SharePreference 中，该项目的最后查看（草稿）时间
     *
     * @param projectId
     * @param status
     */
    private void setProjectRead(Long projectId, Integer status) {
        // Uses the same stage exclusions as isShowRedPoint, so no timestamp is written for stages
        // that never show the dot. apply updates the in-memory preferences at once and writes to
        // disk in the background.
        if (status != ProjectStatus.NEW_PROJECT.getCode() && status != ProjectStatus.OFF_LINE.getCode()) {
            MyApplication.getSharedPreCommon().edit().putLong(getDraftKey(projectId), System.currentTimeMillis()).apply();
        }
    }

    /**
     * 项目最后草稿（上次查看）时间的 key
     * "project_report_red_"+userId+"_"+projectId
     *
     * @param projectId
     * @return
     */
    private String getDraftKey(Long projectId) {
        // Including the current user id keeps open times separate per account; user 7 and project
        // 42 give project_report_red_7_42.
        return "project_report_red_" + MyApplication.getCurrentUserId() + "_" + projectId;
    }

    @Override
    public int getItemCount() {
        // A null list, possible through setProjectList, counts as zero rows.
        return projectList == null ? 0 : projectList.size();
    }
}
