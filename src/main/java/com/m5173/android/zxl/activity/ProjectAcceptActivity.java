/*
 * Lets the user write a project summary as a list of problem rows, each with text and comma-joined
 * media links, and send it to the server. initView turns the passed problems into rows and keeps
 * their ids unless isModify is set. If no problems are passed it starts with one blank row. Media
 * picked for a row is uploaded, each returned link is appended to that row, and a loading dialog
 * stays up until every file has reported back. Submitting checks that every row has text, posts
 * the rows as JSON, broadcasts the project change and closes the screen; network callbacks hand
 * their results to mHandler so that view work runs on its thread.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.ProjectReportAreaAdapter;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.httpservice.request.ProjectAcceptRequest;
import com.m5173.android.zxl.httpservice.request.ProjectReportRequest;
import com.m5173.android.zxl.httpservice.response.ProblemResponse;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.util.CommonConstants;
import com.m5173.android.zxl.util.FileUtil;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.MyLinearLayoutManager;
import com.m5173.android.zxl.view.dialog.LoadingDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 项目验收界面
 */
public class ProjectAcceptActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Message codes for mHandler: a finished submission, one uploaded file's link, or one file's
     * failure.
     */
    private static final int ACCEPT_SUCCESS = 1001;

    private static final int IMG_UPLOAD_SUCCESS = 1003;

    private static final int IMG_UPLOAD_FAIL = 1006;

    /**
     * 问题列表
     */
    private List<ProblemResponse> problemList;

    /**
     * 上传结果列表
     */
    private List<ProjectReportRequest.Content> acceptList = new ArrayList<>();

    /**
     * 问题项列表
     */
    private RecyclerView problemRView;

    private ProjectReportAreaAdapter problemAdapter;

    /**
     * Counts the files of the current upload that have not yet reported; it is only counted down
     * and read, never awaited, and the dialog closes when it reaches zero.
     */
    private CountDownLatch countDownLatch;

    /**
     * Passed through to the request unchanged.
     */
    private String batchNo;

    /**
     * Ids of the passed problems, filled only when isModify is false; when it is true the list
     * stays empty and is sent that way.
     */
    private List<Long> commentIdList;

    private LoadingDialog loadingDialog;

    /**
     * Sent as the request's edit flag, and decides whether commentIdList is filled.
     */
    private boolean isModify;

    private Long projectId;

    /**
     * 打开Activity
     */
    public static void actionStart(Context context, List<ProblemResponse> problemList, Long projectId, String batchNo, boolean isModify) {
        // The list must be Serializable at runtime to go into the intent, since initView casts it
        // back from getSerializableExtra.
        Intent intent = new Intent(context, ProjectAcceptActivity.class);
        intent.putExtra("problemList", (Serializable) problemList);
        intent.putExtra("projectId", projectId);
        intent.putExtra("batchNo", batchNo);
        intent.putExtra("isModify", isModify);
        context.startActivity(intent);
    }

    /**
     * Create Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_accept);
        initView();
    }

    /**
     * 初始化view
     */
    @SuppressWarnings("unchecked")
    private void initView() {
        Intent intent = getIntent();
        problemList = (List<ProblemResponse>) intent.getSerializableExtra("problemList");
        isModify = intent.getBooleanExtra("isModify", false);
        projectId = intent.getLongExtra("projectId", -1L);
        batchNo = intent.getStringExtra("batchNo");
        commentIdList = new ArrayList<>();
        if (!Utils.isEmpty(problemList)) {
            // Each passed problem becomes one editable row holding its text and image links, in
            // the same order.
            for (ProblemResponse problem : problemList) {
                ProjectReportRequest.Content content = new ProjectReportRequest.Content();
                content.setReportContent(problem.getCommentContent());
                content.setReportImages(problem.getCommentImages());
                acceptList.add(content);
                if (!isModify) {
                    commentIdList.add(problem.getId());
                }
            }
        }
        loadingDialog = new LoadingDialog(mActivity);
        LinearLayout backBtn = findViewById(R.id.backBtn);
        TextView submitText = findViewById(R.id.submitText);
        TextView addProblemBtn = findViewById(R.id.addProblemBtn);
        problemRView = findViewById(R.id.problemRView);
        MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(mActivity);
        problemRView.setLayoutManager(linearLayoutManager);
        problemRView.setNestedScrollingEnabled(false);
        problemRView.setHasFixedSize(true);
        // When no problems are passed, the screen still gets one blank row to write into.
        if (Utils.isEmpty(acceptList)) {
            ProjectReportRequest.Content content = new ProjectReportRequest.Content();
            acceptList.add(content);
        }
        problemAdapter = new ProjectReportAreaAdapter(mActivity, acceptList, false);
        problemRView.setAdapter(problemAdapter);
        backBtn.setOnClickListener(this);
        submitText.setOnClickListener(this);
        addProblemBtn.setOnClickListener(this);
    }

    /**
     * 设置点击事件
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.submitText:
                Utils.hideKeyboard(mActivity);
                addReport();
                break;
            case R.id.addProblemBtn:
                // Adds a blank row at the end of the list and redraws all rows.
                ProjectReportRequest.Content content = new ProjectReportRequest.Content();
                acceptList.add(content);
                problemAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * 利用 PictureSelector插件 返回链接进行上传
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the picker's request is handled, and an empty selection
        // does nothing.
        if (resultCode == RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            List<LocalMedia> compressResults = PictureSelector.obtainMultipleResult(data);
            if (Utils.isEmpty(compressResults)) {
                return;
            }
            uploadImages(compressResults);
        }
    }

    /**
     * 上传图片/视频
     */
    private void uploadImages(List<LocalMedia> compressResults) {
        //检查是否只是字段有且仅有一个视频
        if (!FileUtil.checkOneVideo(compressResults)) {
            // A selection that fails the single-video check is refused before anything is uploaded
            // or the dialog is shown.
            ToastUtil.showDefaultToast(mActivity, "只能上传一个视频");
            return;
        }
        loadingDialog.show("上传中...");
        // One count per selected file; each success or failure message counts down once, so with 3
        // files the dialog closes after the third report.
        countDownLatch = new CountDownLatch(compressResults.size());
        // Results are posted to mHandler instead of touching views here; a reply without a link is
        // treated as a failure, which still counts down.
        Utils.uploadImage(mActivity, compressResults, true, 3072, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                BaseModel<String> baseModel = GsonUtils.fromJson(result, new TypeToken<BaseModel<String>>() {
                }.getType());
                if (baseModel != null && !TextUtils.isEmpty(baseModel.getData())) {
                    mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_SUCCESS, baseModel.getData()));
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
                }
            }

            @Override
            public void onFail(String e) {
                mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
            }
        });
    }

    /**
     * 上传完成倒计时
     */
    private void countDown() {
        // The dialog closes only when the count reaches zero, and a failed dismiss is ignored.
        countDownLatch.countDown();
        if (countDownLatch.getCount() <= 0) {
            try {
                loadingDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                case IMG_UPLOAD_SUCCESS:
                    String data = (String) msg.obj;
                    handleUploadImg(data);
                    break;
                case IMG_UPLOAD_FAIL:
                    countDown();
                    break;
                case ACCEPT_SUCCESS:
                    finish();
            }
        }
    };

    /**
     * 处理上传文件
     */
    private void handleUploadImg(String data) {
        // The target row comes from the shared pictureExtra string, parsed as an index into
        // acceptList.
        int rowIndex = Integer.parseInt(MyApplication.pictureExtra);
        ProjectReportRequest.Content content = acceptList.get(rowIndex);
        String reportImages = content.getReportImages();
        // Example: a row holding a.jpg that receives b.jpg becomes a.jpg,b.jpg, while a row with
        // no links just takes b.jpg.
        content.setReportImages(!TextUtils.isEmpty(reportImages) ? reportImages + "," + data : data);
        problemAdapter.notifyDataSetChanged();
        // Counts down only after the link is stored, so the dialog closes once every file's link
        // or failure is in.
        countDown();
    }

    /**
     * 提交数据
     */
    private void addReport() {
        // The request is built from the rows as they are now, blank ones included, so any row left
        // without text blocks the whole submit.
        ProjectAcceptRequest input = getInput();
        if (Utils.isEmpty(input.getProblemList())) {
            ToastUtil.showDefaultToast(mActivity, "请添加总结内容");
            return;
        }
        for (ProjectAcceptRequest.ProblemVO problem : input.getProblemList()) {
            if (TextUtils.isEmpty(problem.getCommentContent())) {
                ToastUtil.showDefaultToast(mActivity, "必须描述输入问题");
                return;
            }
        }
        // The edit flag mirrors isModify from the launch intent.
        input.setIsEdit(isModify);
        loadingDialog.show("项目总结提交中...");
        HttpUtils.commonPostOfJson(mActivity, "https://api.example/api/problem/edit", GsonUtils.toJson(input), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                // The dialog is closed first in both outcomes, through a post to mHandler.
                dismissLoading();
                BaseModel baseModel = GsonUtils.fromJson(result, new TypeToken<BaseModel>() {
                }.getType());
                boolean isSuccess = Utils.handleBaseModel(mActivity, baseModel, result);
                if (!isSuccess) {
                    ToastUtil.showDefaultToast(mActivity, "发送失败!请重试");
                    return;
                }
                ToastUtil.showDefaultToast(mActivity, "发送成功");
                // Receivers of this action get the project id before this screen closes.
                sendBroadcast(new Intent(CommonConstants.BD_PROJECT_CHANGE).putExtra("projectId", projectId));
                // Closing goes through mHandler so that finish runs on its thread.
                mHandler.sendMessage(mHandler.obtainMessage(ACCEPT_SUCCESS, baseModel.getData()));
            }

            @Override
            public void onFail(String e) {
                dismissLoading();
            }
        });
    }

    /**
     * 获取输入对象
     */
    private ProjectAcceptRequest getInput() {
        // Each row becomes one problem entry in the same order, and batchNo and commentIdList are
        // passed as stored.
        ProjectAcceptRequest acceptRequest = new ProjectAcceptRequest();
        acceptRequest.setProjectId(projectId);
        acceptRequest.setBatchNo(batchNo);
        acceptRequest.setCommentIdList(commentIdList);
        List<ProjectAcceptRequest.ProblemVO> problemList = new ArrayList<>();
        for (ProjectReportRequest.Content content : acceptList) {
            ProjectAcceptRequest.ProblemVO problemVO = new ProjectAcceptRequest.ProblemVO();
            problemVO.setCommentContent(content.getReportContent());
            problemVO.setCommentImages(content.getReportImages());
            problemList.add(problemVO);
        }
        acceptRequest.setProblemList(problemList);
        return acceptRequest;
    }

    /**
     * dismiss loadingDialog
     */
    private void dismissLoading() {
        // Posted to mHandler so the dialog is closed on that thread whichever thread the callback
        // runs on; a dialog that is no longer showing is skipped.
        mHandler.post(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        });
    }
}
