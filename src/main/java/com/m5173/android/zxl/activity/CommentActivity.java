/*
 * Posts a "has problem" comment on one report, which actionStart passes in as the "report" extra.
 * initView shows the report's avatar, day, time, status, text and images, and sets up a 4-column
 * picker grid backed by createImages. Picked media go to uploadImages, and each upload callback
 * posts a message to mHandler, which runs on the main thread. There it appends the returned URL
 * and counts down a latch sized to the selection, and the loading dialog closes when the latch
 * reaches zero. Submit joins createImages into a CommentAddRequest, and on success the screen
 * broadcasts a project change, shows a toast and closes.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.PictureSelectorAdapter;
import com.m5173.android.zxl.adapter.TaskImagesAdapter;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.CommentType;
import com.m5173.android.zxl.httpservice.ICommentService;
import com.m5173.android.zxl.httpservice.impl.CommentServiceImpl;
import com.m5173.android.zxl.httpservice.request.CommentAddRequest;
import com.m5173.android.zxl.httpservice.response.ReportResponse;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.util.CommonConstants;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.FileUtil;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.ImageUtils;
import com.m5173.android.zxl.util.TaskUtil;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.GridEqualItemDecoration;
import com.m5173.android.zxl.view.GridSpacingItemDecoration;
import com.m5173.android.zxl.view.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.collections4.CollectionUtils;

/***********************************************************
 * 详情点击 - 对当前汇报记录发布评论
 **********************************************************/
public class CommentActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Message codes for mHandler, used only inside this class.
     */
    private static final int IMG_UPLOAD_SUCCESS = 1003;
    private static final int IMG_UPLOAD_FAIL = 1006;
    private static final int ADD_COMMENT_SUCCESS = 1008;
    /**
     * Passed to PictureSelectorAdapter as the most images the comment can hold.
     */
    private static final int MAX_IMAGE_COUNT = 20;

    private EditText problem;

    private ICommentService commentService = CommentServiceImpl.getInstance();
    /**
     * Server URLs of the uploaded images, in arrival order. The adapter gets this same list
     * instance, so changes here followed by notifyDataSetChanged are what update the grid, and
     * addComment reads it on submit.
     */
    private ArrayList<String> createImages = new ArrayList<>();
    private LoadingDialog loadingDialog;
    /**
     * Recreated for each upload batch and used only as a counter: nothing waits on it, and
     * countDown checks its count to decide when to close the dialog.
     */
    private CountDownLatch countDownLatch;
    private PictureSelectorAdapter pictureSelectorAdapter;
    private ReportResponse report;

    /**
     * The report is put under the "report" key, and initView reads it back with
     * getSerializableExtra.
     */
    public static void actionStart(Context context, ReportResponse report) {
        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra("report", report);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        initView();
    }

    private void initView() {
        report = (ReportResponse) getIntent().getSerializableExtra("report");
        // Without a report nothing can be shown. The return skips all view setup, so problem and
        // the adapter stay unset.
        if (report == null) {
            ToastUtil.showDefaultToast(this, "汇报记录参数不能传空值");
            finish();
            return;
        }
        LinearLayout goBackBtn = findViewById(R.id.goBackBtn);
        Button submit = findViewById(R.id.submit);
        ImageView avatar = findViewById(R.id.avatar);
        TextView reportDay = findViewById(R.id.reportDay);
        TextView reportTime = findViewById(R.id.reportHourMinute);
        TextView reportStatus = findViewById(R.id.smooth);
        TextView reportContent = findViewById(R.id.reportContent);
        problem = findViewById(R.id.problem);

        goBackBtn.setOnClickListener(this);
        submit.setOnClickListener(this);

        loadingDialog = new LoadingDialog(mActivity);

        // 头像图片
        ImageUtils.loadImage(this,
                ImageUtils.getHeadImgStr(this, report.getReporterId(), true),
                R.mipmap.default_head, avatar,
                new CenterCrop(), new RoundedCorners(Utils.dip2px(this, 4)));

        Calendar calendar = Calendar.getInstance();
        // This Calendar is used only to build the styled day label.
        calendar.setTimeInMillis(report.getReportTime());
        // 汇报日期
        reportDay.setText(getReportDay(calendar));
        // 汇报时间
        reportTime.setText(DateUtil.formatDate(report.getReportTime(), "HH:mm", null));
        // 汇报状态
        reportStatus.setText(report.getReporterStatus() ? "顺利" : "不顺利");
        // 汇报内容
        reportContent.setText(report.getReportContent());

        // 汇报图片
        GridLayoutManager reportLayoutManager = new GridLayoutManager(this, 3);
        RecyclerView reportImageGrid = findViewById(R.id.reportImageGrid);
        reportImageGrid.setLayoutManager(reportLayoutManager);
        reportImageGrid.addItemDecoration(new GridSpacingItemDecoration(3,
                getResources().getDimensionPixelOffset(R.dimen.dp04),
                getResources().getDimensionPixelOffset(R.dimen.dp05), false));
        reportImageGrid.setNestedScrollingEnabled(false);

        // 汇报图片初始化
        ArrayList<String> showReportImages = new ArrayList<>();
        // TextUtils.isEmpty covers both null and "". Without this check an empty string would
        // split into one blank image entry. For example, "a,b" gives two cells.
        if (!TextUtils.isEmpty(report.getReportImages())) {
            showReportImages.addAll(Arrays.asList(report.getReportImages().split(",")));
        }
        reportImageGrid.setAdapter(new TaskImagesAdapter(this, showReportImages,
                R.dimen.dp82, 0));

        // 发表评论图片
        GridLayoutManager createLayoutManager = new GridLayoutManager(mActivity, 4);
        RecyclerView createImageRView = findViewById(R.id.createImageRecyclerView);
        createImageRView.setLayoutManager(createLayoutManager);
        createImageRView.addItemDecoration(
                new GridEqualItemDecoration(4,
                        getResources().getDimensionPixelSize(R.dimen.dp84),
                        getResources().getDimensionPixelSize(R.dimen.dp08),
                        false));
        // The adapter shares createImages, so handleUploadImg and deleteUploadImg only need
        // notifyDataSetChanged after they change the list.
        pictureSelectorAdapter = new PictureSelectorAdapter(mActivity, createImages, MAX_IMAGE_COUNT);
        // The adapter reports a deletion with the item's position and URL. Both are passed
        // straight to deleteUploadImg.
        pictureSelectorAdapter.setUploadImageListener(this::deleteUploadImg);
        createImageRView.setAdapter(pictureSelectorAdapter);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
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
                case ADD_COMMENT_SUCCESS:
                    ToastUtil.showDefaultToast(mActivity, "提交成功");
                    finish();
                    break;
            }
        }
    };

    private void handleUploadImg(String data) {

        // Successes are appended in the order their messages arrive, so the grid order can differ
        // from the order the items were picked.
        createImages.add(data);
        pictureSelectorAdapter.notifyDataSetChanged();
        countDown();
    }

    // 计数器计数
    private void countDown() {
        // Successes and failures both count down. For example, with 3 picked, 2 successes and 1
        // failure take the count from 3 to 0, and only then is the dialog dismissed.
        countDownLatch.countDown();
        if (countDownLatch.getCount() <= 0) {
            try {
                // Any exception from dismiss is swallowed so counting down never throws out of the
                // handler.
                loadingDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    // 选择图片回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only PictureConfig.CHOOSE_REQUEST is handled. Other results only reach the super call.
            case PictureConfig.CHOOSE_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    // An empty or missing selection leaves the screen unchanged.
                    if (Utils.isEmpty(selectList)) return;

                    uploadImages(selectList);
                }
                break;
        }
    }

    private void uploadImages(List<LocalMedia> imgs) {

        // When FileUtil.checkOneVideo returns false the whole selection is refused with a toast,
        // and neither the dialog nor the latch is set up.
        if (!FileUtil.checkOneVideo(imgs)) {
            ToastUtil.showDefaultToast(mActivity, "只能上传一个视频");
            return;
        }

        loadingDialog.show("上传中...");
        // The latch is sized to the whole selection, so the dialog stays up until imgs.size()
        // success or failure messages have been handled.
        countDownLatch = new CountDownLatch(imgs.size());
        Utils.uploadImage(mActivity, imgs, true, 3072, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "图片上传返回:" + result);
                BaseModel<String> model = GsonUtils.fromJson(result, new TypeToken<BaseModel<String>>() {
                }.getType());
                // A response that does not parse, or carries empty data, is counted as a failure
                // so the latch still moves toward zero.
                if (model == null || TextUtils.isEmpty(model.getData())) {
                    mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
                    return;
                }
                // 刷新UI
                mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_SUCCESS, model.getData()));
            }

            @Override
            public void onFail(String error) {
                mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
            }
        });
    }

    /**
     * 删除上传的图片
     */
    private void deleteUploadImg(int index, String imgUrl) {
        // The server deletion goes through TaskUtil first, and then the entry is removed from
        // createImages by position. The index has to match the current list order, which the
        // shared adapter list keeps in step.
        List<String> delImgs = new ArrayList<>();
        delImgs.add(imgUrl);
        TaskUtil.deleteImgFromServer(mActivity, delImgs);
        createImages.remove(index);
        pictureSelectorAdapter.notifyDataSetChanged();
    }

    public SpannableString getReportDay(Calendar calendar) {
        // The two-digit day over the month: 15 March gives "15\n3月" and 1 November "01\n11月".
        // Indexes 0–1 (the day) get the px51 size, index 3 onward gets px36, and the line break at
        // index 2 keeps the default size.
        String dayText = DateUtil.formatDate(calendar.getTimeInMillis(), "dd\nM月", null);
        SpannableString spannableString = new SpannableString(dayText);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#010101")),
                0, dayText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0,
                dayText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        int textSize = getResources().getDimensionPixelSize(R.dimen.px51);
        // The false argument means textSize is taken as pixels, not dips.
        spannableString.setSpan(new AbsoluteSizeSpan(textSize, false), 0,
                2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textSize = getResources().getDimensionPixelSize(R.dimen.px36);
        spannableString.setSpan(new AbsoluteSizeSpan(textSize, false), 3,
                dayText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    @SuppressLint({"NonConstantResourceId", "SetTextI18n"})
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.goBackBtn:
                finish();
                break;
            case R.id.submit:
                // Only a fully empty field is refused. Text made only of spaces is sent as it is.
                if (problem.getText().length() == 0) {
                    ToastUtil.showDefaultToast(this, "请输入您的问题");
                    return;
                }
                String commentStr = problem.getText().toString();
                // Comments from this screen are always sent as CommentType.HAS_PROBLEM, together
                // with whatever images have finished uploading.
                addComment(report, CommentType.HAS_PROBLEM, commentStr, createImages);
                break;
        }
    }

    private void addComment(ReportResponse reportResponse, CommentType type,
                            String commentContent, List<String> commentImages) {
        CommentAddRequest req = new CommentAddRequest();
        req.setProjectId(reportResponse.getProjectId());
        req.setReportId(reportResponse.getId());
        req.setBatchNo(reportResponse.getBatchNo());
        req.setType(type.getCode());
        req.setCommentContent(commentContent);
        // The images are joined with commas and the trailing comma is trimmed. For example,
        // ["a","b"] builds "a,b," and then "a,b". An empty or null list leaves the string as "".
        String joinImgs = "";
        if (CollectionUtils.isNotEmpty(commentImages)) {
            for (String img : commentImages) {
                joinImgs += img + ",";
            }
            joinImgs = joinImgs.substring(0, joinImgs.length() - 1);
        }
        req.setCommentImages(joinImgs);
        // Only success is overridden here. The screen stays open unless the add succeeds.
        commentService.add(req, this, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "添加评论返回:" + result);
                // The broadcast carries the projectId so receivers of BD_PROJECT_CHANGE can
                // refresh that project.
                sendBroadcast(new Intent(CommonConstants.BD_PROJECT_CHANGE)
                        .putExtra("projectId", reportResponse.getProjectId()));
                // The toast and finish are routed through mHandler so they run on the main thread.
                mHandler.sendMessage(mHandler.obtainMessage(ADD_COMMENT_SUCCESS));
            }
        });
    }
}
