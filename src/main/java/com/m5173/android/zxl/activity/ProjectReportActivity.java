/*
 * Lets the current user write and submit a report for one project that arrives in the starting
 * Intent. The report rows live in reportList, and the RecyclerView adapter shares that same list;
 * rows come from a saved draft keyed by user and project, or else from templates chosen by the
 * project's status. The header shows fields and a plan-versus-actual progress bar for the
 * project's stage. Picked images are uploaded, and each result goes through mHandler, which
 * appends its URL to a row and counts down a CountDownLatch so the loading dialog closes once
 * every file has reported. Going back saves a draft; submitting checks the rows, posts them as
 * JSON, clears the draft, broadcasts the change and finishes.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.ProjectReportAreaAdapter;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.ProjectReportStatus;
import com.m5173.android.zxl.enums.ProjectStatus;
import com.m5173.android.zxl.httpservice.request.ProjectReportRequest;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Project;
import com.m5173.android.zxl.util.CommonConstants;
import com.m5173.android.zxl.util.FileUtil;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ProjectUtil;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.MyLinearLayoutManager;
import com.m5173.android.zxl.view.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 项目汇报
 */

public class ProjectReportActivity extends BaseActivity implements View.OnClickListener {

    private TextView reportProjectLevelNum;
    private TextView reportProjectReportStatus;
    private TextView reportProjectName;
    private TextView reportProjectPromoterName;
    private TextView reportProjectAcceptorName;
    private TextView reportProjectDays;
    private TextView actualTimeText;
    private TextView planTimeText;
    private TextView reporterStatusText;
    private TextView reportProjectAcceptorNameText;

    private RecyclerView reportAreaRView;
    private LinearLayout reportProjectNewRedLayout;
    private ImageView timeIcon;

    private TextView addReportContent;
    private TextView reportPlanProgressBarText;
    private TextView reportActualProgressBarText;
    private RelativeLayout progressBarRLay;

    /**
     * Message codes handled by mHandler; callbacks turn results into these messages instead of
     * touching the UI or the latch directly.
     */
    private static final int ADD_REPORT_SUCCESS = 1001;
    private static final int IMG_UPLOAD_SUCCESS = 1003;
    private static final int IMG_UPLOAD_FAIL = 1006;

    /**
     * Read from the Intent in initView; every later step assumes it is non-null because initView
     * returns early otherwise.
     */
    private Project projectDetail;
    /**
     * Reporter's status flag from the Intent, defaulting to true; it picks the smooth or
     * not-smooth label and is sent with the report.
     */
    private Boolean reportStatus;
    private LoadingDialog loadingDialog;
    /**
     * Replaced on each upload batch and sized to the number of picked files; countDown dismisses
     * the dialog when it reaches zero.
     */
    private CountDownLatch countDownLatch;
    /**
     * A single request object that getInput refills before every submit.
     */
    private ProjectReportRequest report = new ProjectReportRequest();
    /**
     * The same list instance is given to the adapter, so adds and edits here appear after
     * notifyDataSetChanged.
     */
    private List<ProjectReportRequest.Content> reportList = new ArrayList<>();
    private ProjectReportAreaAdapter reportAreaAdapter;


    /**
     * Built as a field initializer with the no-argument constructor, so it binds to the looper of
     * the thread constructing the activity; upload and submit callbacks post here so their work
     * runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case ADD_REPORT_SUCCESS:
                    finish();
                    break;
                // The message's obj carries the uploaded file URL taken from the response data.
                case IMG_UPLOAD_SUCCESS:
                    String imgUrl = (String) msg.obj;
                    handleUploadImg(imgUrl);
                    break;
                // A failed upload still counts down, so the dialog can close even when some files
                // fail.
                case IMG_UPLOAD_FAIL:
                    countDown();
                    break;

            }
        }
    };

    /**
     * The project is read back with getSerializableExtra, so it must travel as a Serializable
     * extra.
     */
    public static void actionStart(Context context, Project projectDetail, Boolean reportStatus) {
        Intent intent = new Intent(context, ProjectReportActivity.class);
        intent.putExtra("projectDetail", projectDetail);
        intent.putExtra("reportStatus", reportStatus);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_report);

        initView();
    }

    /**
     * The null check comes first because finish() does not stop this method; without the return,
     * the code below would dereference projectDetail.
     */
    private void initView() {
        Intent intent = getIntent();
        projectDetail = (Project) intent.getSerializableExtra("projectDetail");
        if (projectDetail == null) {
            ToastUtil.showDefaultToast(this, "未获取到项目数据");
            finish();
            return;
        }
        // When the extra is absent the reporter status defaults to true.
        reportStatus = intent.getBooleanExtra("reportStatus", true);
        loadingDialog = new LoadingDialog(mActivity);

        LinearLayout projectReportGoBackBtn = findViewById(R.id.projectReportGoBackBtn);
        TextView projectReportSubmitText = findViewById(R.id.projectReportSubmitText);
        reportProjectNewRedLayout = findViewById(R.id.reportProjectNewRedLayout);
        timeIcon = findViewById(R.id.timeIcon);
        reportProjectLevelNum = findViewById(R.id.reportProjectLevelNum);
        reportProjectReportStatus = findViewById(R.id.reportProjectReportStatus);
        reportProjectName = findViewById(R.id.reportProjectName);
        reportProjectPromoterName = findViewById(R.id.reportProjectPromoterName);
        reportProjectAcceptorNameText = findViewById(R.id.reportProjectAcceptorNameText);
        reportProjectAcceptorName = findViewById(R.id.reportProjectAcceptorName);
        reporterStatusText = findViewById(R.id.reporterProjectStatusText);
        reportActualProgressBarText = findViewById(R.id.reportActualProgressBarText);
        actualTimeText = findViewById(R.id.reportProjectActualTimeText);
        planTimeText = findViewById(R.id.reportProjectPlanTimeText);
        addReportContent = findViewById(R.id.addReportContent);
        progressBarRLay = findViewById(R.id.progressBarRLay);
        reportPlanProgressBarText = findViewById(R.id.reportPlanProgressBarText);
        reportProjectDays = findViewById(R.id.reportProjectDays);
        reportAreaRView = findViewById(R.id.reportAreaRView);

        MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(mActivity);

        reportAreaRView.setLayoutManager(linearLayoutManager);
        // Nested scrolling is off and the size is fixed, so the list itself does not scroll or
        // resize during changes.
        reportAreaRView.setNestedScrollingEnabled(false);
        reportAreaRView.setHasFixedSize(true);

        // A saved draft takes priority over the status templates, so an unsent report resumes
        // where the user left it.
        String draft = MyApplication.getSharedPreCommon().getString(getDraftKey(), null);
        if (!TextUtils.isEmpty(draft)) {
            setDataFromDraft(draft);
        } else {
            // DESIGN and ON_LINE start with one empty row, and DEVELOPING starts with three preset
            // texts. Any other status starts with no rows, leaving only the add button.
            if (projectDetail.getStatus() == ProjectStatus.DESIGN.getCode() || projectDetail.getStatus() == ProjectStatus.ON_LINE.getCode()) {
                ProjectReportRequest.Content content = new ProjectReportRequest.Content();
                reportList.add(content);
            } else if (projectDetail.getStatus() == ProjectStatus.DEVELOPING.getCode()) {
                ProjectReportRequest.Content scheduleContent = new ProjectReportRequest.Content();
                scheduleContent.setReportContent("大家好，这是开发进度表，请查看！");
                reportList.add(scheduleContent);

                ProjectReportRequest.Content codeContent = new ProjectReportRequest.Content();
                codeContent.setReportContent("大家好，这是今天完成的代码截图，请查看！");
                reportList.add(codeContent);

                ProjectReportRequest.Content videoContent = new ProjectReportRequest.Content();
                videoContent.setReportContent("大家好，这是今天完成的开发视频，请查看！");
                reportList.add(videoContent);
            }
        }

        reportAreaAdapter = new ProjectReportAreaAdapter(mActivity, reportList, true);
        reportAreaRView.setAdapter(reportAreaAdapter);

        projectReportGoBackBtn.setOnClickListener(this);
        projectReportSubmitText.setOnClickListener(this);
        addReportContent.setOnClickListener(this);

        // Only DESIGN, DEVELOPING and ON_LINE fill the header; for other statuses those views keep
        // their layout defaults.
        ProjectStatus projectStatus = ProjectStatus.getTypeByCode(projectDetail.getStatus());
        switch (projectStatus) {
            case DESIGN:
                initDesign();
                break;
            case DEVELOPING:
                initDevelop();
                break;
            case ON_LINE:
                initOnline();
                break;
        }
    }

    /**
     * Fills the header from the design-stage fields and then draws the progress bar over the
     * design start and end times.
     */
    private void initDesign() {
        reportProjectLevelNum.setText(projectDetail.getDesignLevel().toString());
        reportProjectReportStatus.setText(ProjectStatus.DESIGN.getName());
        reportProjectName.setText(projectDetail.getProjectName());
        reportProjectPromoterName.setText(projectDetail.getPromoterName());
        reportProjectAcceptorName.setText(projectDetail.getDesignAcceptorName());
        if (reportStatus) {
            reporterStatusText.setText(ProjectReportStatus.SMOOTHLY.getName());
        } else {
            reporterStatusText.setText(ProjectReportStatus.NO_SMOOTHLY.getName());
        }
        // Posting defers the bar until the view has been laid out, so getMeasuredWidth in
        // setProgressBar returns the real width instead of zero.
        reportPlanProgressBarText.post(() -> setProgressBar(projectDetail.getDesignStartTime(), projectDetail.getDesignEndTime()));
    }

    private void initDevelop() {
        // Uses the same layout as the design stage but with the red background and the
        // develop-stage level, acceptor and times.
        reportProjectNewRedLayout.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_project_red));
        reportProjectLevelNum.setText(projectDetail.getDevelopLevel().toString());
        reportProjectReportStatus.setText(ProjectStatus.DEVELOPING.getName());
        reportProjectName.setText(projectDetail.getProjectName());
        reportProjectPromoterName.setText(projectDetail.getPromoterName());
        reportProjectAcceptorName.setText(projectDetail.getDevelopAcceptorName());
        if (reportStatus) {
            reporterStatusText.setText(ProjectReportStatus.SMOOTHLY.getName());
        } else {
            reporterStatusText.setText(ProjectReportStatus.NO_SMOOTHLY.getName());
        }
        reportPlanProgressBarText.post(() -> setProgressBar(projectDetail.getDevelopStartTime(), projectDetail.getDevelopEndTime()));
    }

    /**
     * The online stage has no acceptor, reporter status or progress bar, so those views are
     * hidden. Instead it shows the days since the project went online.
     */
    private void initOnline() {
        reportProjectNewRedLayout.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_project_green));
        reportProjectLevelNum.setText(projectDetail.getOnLineLevel().toString());
        reportProjectReportStatus.setText(ProjectStatus.ON_LINE.getName());
        reportProjectName.setText(projectDetail.getProjectName());
        timeIcon.setVisibility(View.VISIBLE);
        reportProjectDays.setVisibility(View.VISIBLE);
        reportProjectAcceptorName.setVisibility(View.GONE);
        reportProjectAcceptorNameText.setVisibility(View.GONE);
        reporterStatusText.setVisibility(View.GONE);
        progressBarRLay.setVisibility(View.GONE);

        reportProjectPromoterName.setText(projectDetail.getPromoterName());
        // For example, a project that went online 12 days ago shows "12天".
        int onlineDays = ProjectUtil.daysBetween(projectDetail.getOnLineTime(), System.currentTimeMillis());
        reportProjectDays.setText(onlineDays + "天");

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.projectReportGoBackBtn:
                goBack();
                break;
            case R.id.projectReportSubmitText:
                // 隐藏弹出的输入框
                Utils.hideKeyboard(mActivity);
                // The keyboard is hidden before submitting so the toast and loading dialog are not
                // covered.
                addReport();
                break;
            case R.id.addReportContent:
                // Appends an empty row and refreshes the shared adapter so the new row appears.
                ProjectReportRequest.Content content = new ProjectReportRequest.Content();
                reportList.add(content);
                reportAreaAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Saves the rows as JSON under the draft key. An empty list writes nothing, so an earlier
     * draft stays as it was.
     */
    private void goBack() {
        if (CollectionUtils.isNotEmpty(reportList)) {
            MyApplication.getSharedPreCommon().edit().putString(getDraftKey(), GsonUtils.toJson(reportList)).apply();
        }
        finish();
    }

    /**
     * Keyed by both user and project, so drafts never mix; for example, user 7 and project 42 give
     * "report_project_7_42".
     */
    private String getDraftKey() {
        return "report_project_" + MyApplication.getCurrentUserId() + "_" + projectDetail.getId();
    }

    /**
     * Sizes the actual bar in proportion to the plan bar. For example, with a plan bar 400 px
     * wide, 20 planned days and 10 elapsed, actual = 400 * 10 / 20 = 200 px. Integer division
     * truncates, and 30 elapsed days would give 600 px, wider than the plan bar.
     */
    @SuppressLint("SetTextI18n")
    private void setProgressBar(Long start, Long end) {
        if (start == null || end == null) {
            actualTimeText.setText("未设置");
            planTimeText.setText("未设置");
        } else {
            // Elapsed days are counted from the start time to now, and planned days from the start
            // time to the end time.
            int actDays = ProjectUtil.daysBetween(start, System.currentTimeMillis());
            int planDays = ProjectUtil.daysBetween(start, end);

            // 所有的宽度
            int all = reportPlanProgressBarText.getMeasuredWidth();
            // 实际的. A plan of 0 days (an end before the start) would divide by zero, so the
            // actual bar then takes the full plan width.
            int actual = planDays != 0 ? all * actDays / planDays : all;

            ViewGroup.LayoutParams params = reportActualProgressBarText.getLayoutParams();
            params.width = actual;
            reportActualProgressBarText.setLayoutParams(params);
            actualTimeText.setText(actDays + "天");
            planTimeText.setText(planDays + "天");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful picture-selector result starts an upload; canceled or other results
        // are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    if (Utils.isEmpty(selectList)) {
                        return;
                    }
                    uploadImages(selectList);
                    break;
            }
        }
    }

    /**
     * The selection is refused with a toast when FileUtil.checkOneVideo rejects it; nothing
     * uploads and no latch is made.
     */
    private void uploadImages(List<LocalMedia> selectList) {
        if (!FileUtil.checkOneVideo(selectList)) {
            ToastUtil.showDefaultToast(mActivity, "只能上传一个视频");
            return;
        }
        loadingDialog.show("上传中...");
        // One count per picked file, matching the one message that each success or failure sends.
        countDownLatch = new CountDownLatch(selectList.size());
        Utils.uploadImage(mActivity, selectList, true, 1024 * 3, new MyCallbackAdapter() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onSuccess(String response) {
                BaseModel<String> result = GsonUtils.fromJson(response, new TypeToken<BaseModel<String>>() {
                }.getType());
                // A response that parses to null or has empty data counts as a failure, so the
                // latch still reaches zero.
                if (result != null && !TextUtils.isEmpty(result.getData())) {
                    mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_SUCCESS, result.getData()));
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
                }
            }

            @Override
            public void onFail(String error) {
                mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
            }
        });
    }

    /**
     * Called once per finished file on the handler's thread; any exception from dismiss is
     * ignored.
     */
    private void countDown() {
        countDownLatch.countDown();
        if (countDownLatch.getCount() <= 0) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 处理图片上传结果
     */
    private void handleUploadImg(String imgUrl) {
        // MyApplication.pictureExtra is parsed as an index into reportList. When it is empty the
        // URL is dropped and the method returns before countDown.
        if (TextUtils.isEmpty(MyApplication.pictureExtra)) {
            return;
        }
        int rowIndex = Integer.parseInt(MyApplication.pictureExtra);
        ProjectReportRequest.Content content = reportList.get(rowIndex);
        String reportImages = content.getReportImages();
        // URLs build up as a comma-separated list; for example, "a.jpg" followed by "b.jpg"
        // becomes "a.jpg,b.jpg".
        content.setReportImages(TextUtils.isEmpty(reportImages) ? imgUrl : reportImages + "," + imgUrl);
        reportAreaAdapter.notifyDataSetChanged();

        countDown();
    }

    /**
     * 项目汇报提交
     */
    private void addReport() {
        ProjectReportRequest report = getInput();

        // Submitting with no rows is refused before any request is sent.
        if (Utils.isEmpty(report.getReportList())) {
            ToastUtil.showDefaultToast(mActivity, "请添加汇报内容");
            return;
        }

        // Each row needs text; a row with only images blocks the submit.
        for (ProjectReportRequest.Content content : report.getReportList()) {
            if (TextUtils.isEmpty(content.getReportContent())) {
                ToastUtil.showDefaultToast(mActivity, "必须描述输入问题");
                return;
            }
        }

        loadingDialog.show("项目汇报提交中...");
        // The whole request, including the reporter status and every row, is sent as one JSON
        // body.
        HttpUtils.commonPostOfJson(mActivity, "https://api.example/api/report/addReport",
                GsonUtils.toJson(report), new MyCallbackAdapter() {
                    @Override
                    public void onSuccess(String response) {
                        // The dialog is closed first, so it closes whether or not the server
                        // accepts the report.
                        dismissLoading();

                        BaseModel<String> result = GsonUtils.fromJson(response, new TypeToken<BaseModel>() {
                        }.getType());
                        // Utils.handleBaseModel decides success. On failure the draft is kept, so
                        // the user can retry without retyping.
                        if (!Utils.handleBaseModel(mActivity, result, response)) {
                            ToastUtil.showDefaultToast(mActivity, "汇报失败!请重试");
                            return;
                        }
                        ToastUtil.showDefaultToast(mActivity, "汇报成功");
                        // After success the draft is removed and the project id is broadcast, then
                        // finishing goes through the handler as the last step.
                        MyApplication.getSharedPreCommon().edit().remove(getDraftKey()).apply();
                        sendBroadcast(new Intent(CommonConstants.BD_PROJECT_CHANGE).putExtra("projectId", projectDetail.getId()));
                        mHandler.sendMessage(mHandler.obtainMessage(ADD_REPORT_SUCCESS, result.getData()));
                    }

                    @Override
                    public void onFail(String error) {
                        // Network failure only closes the dialog; the rows stay on screen for
                        // another attempt.
                        dismissLoading();
                    }
                });
    }

    /**
     * 获取用户的输入
     */
    private ProjectReportRequest getInput() {
        // Overwrites the fields of the shared request on every call; the row list is the live
        // reportList that the adapter edits.
        report.setProjectId(projectDetail.getId());
        report.setProjectName(projectDetail.getProjectName());
        report.setStatus(projectDetail.getStatus());
        report.setReporterStatus(reportStatus);
        report.setReportList(reportList);
        return report;
    }

    private void setDataFromDraft(String draft) {
        // Rows are restored only when the stored JSON parses to a non-empty list; otherwise
        // reportList stays empty and no template rows are added.
        List<ProjectReportRequest.Content> draftReports = GsonUtils.fromJson(draft, new TypeToken<List<ProjectReportRequest.Content>>() {
        }.getType());
        if (!Utils.isEmpty(draftReports)) {
            reportList.addAll(draftReports);
        }
    }


    /**
     * The dismissal is posted to mHandler so it runs on that handler's thread, and it is skipped
     * when the dialog is missing or already hidden.
     */
    private void dismissLoading() {
        mHandler.post(() -> {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                return;
            }

            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
            }
        });
    }

}
