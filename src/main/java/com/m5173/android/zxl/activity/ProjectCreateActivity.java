/*
 * Runs the screen for creating a project: four text fields and a grid of uploaded images, with
 * submit enabled only when the project name and promoter name are both filled. Picked images
 * upload as a batch, and each result is sent through mHandler. On that handler a success appends
 * the returned remote URL to projectImages and counts down a latch, and a failure only counts
 * down; the loading dialog closes once every image has reported. Leaving with some input saves a
 * JSON draft in shared preferences under a per-user key, and initView restores it. A successful
 * submit clears the draft, broadcasts a change and finishes after a short delay.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.PictureSelectorAdapter;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.PictureType;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.util.CommonConstants;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.TaskUtil;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.GridEqualItemDecoration;
import com.m5173.android.zxl.view.dialog.LoadingDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ProjectCreateActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    private TextView submitText;
    private EditText projectNameEdit, promoterNameEdit, headNameEdit, introduceText;
    private LoadingDialog loadingDialog;

    /**
     * Holds the remote URLs of uploaded images. The adapter is given this same list, so changes
     * here appear in the grid after notifyDataSetChanged, and getInput joins it with commas.
     */
    private ArrayList<String> projectImages = new ArrayList<>();

    private PictureSelectorAdapter pictureSelectorAdapter;

    private static final int IMG_UPLOAD_SUCCESS = 1001;
    private static final int IMG_UPLOAD_FAIL = 1002;
    /**
     * Recreated for each upload batch with a count equal to the number of picked images. It is
     * never awaited; it only serves as a counter that each success or failure message lowers by
     * one.
     */
    private CountDownLatch countDownLatch;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case IMG_UPLOAD_SUCCESS:
                    String uploadUrl = (String) msg.obj;// 远程路径
                    handleUploadImg(uploadUrl);
                    break;
                case IMG_UPLOAD_FAIL:
                    // A failed upload still counts down, so the dialog closes when the batch ends
                    // even if some images failed.
                    countDown();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_create);

        initView();
    }

    private void initView() {
        loadingDialog = new LoadingDialog(mActivity);

        LinearLayout backLLay = findViewById(R.id.backLLay);
        submitText = findViewById(R.id.submitText);
        projectNameEdit = findViewById(R.id.projectNameEdit);
        promoterNameEdit = findViewById(R.id.promoterNameEdit);
        headNameEdit = findViewById(R.id.headNameEdit);
        introduceText = findViewById(R.id.introduceText);

        RecyclerView projectImagesRView = findViewById(R.id.projectImagesRView);

        backLLay.setOnClickListener(this);
        submitText.setOnClickListener(this);
        projectNameEdit.addTextChangedListener(this);
        promoterNameEdit.addTextChangedListener(this);
        headNameEdit.addTextChangedListener(this);
        introduceText.addTextChangedListener(this);

        projectImagesRView.setLayoutManager(new GridLayoutManager(mActivity, 4));
        projectImagesRView.addItemDecoration(new GridEqualItemDecoration(4,mActivity.getResources().getDimensionPixelOffset(R.dimen.dp84),mActivity.getResources().getDimensionPixelOffset(R.dimen.dp08),false));
        projectImagesRView.setNestedScrollingEnabled(false);
        // The adapter shares projectImages with this activity, so list changes made here are what
        // the grid shows.
        pictureSelectorAdapter = new PictureSelectorAdapter(mActivity,projectImages,20);
        pictureSelectorAdapter.setPictureType(PictureType.TYPE_IMAGE);
        pictureSelectorAdapter.setUploadImageListener((position, uploadUrl) -> {
            deleteUploadImg(position, uploadUrl);
        });
        projectImagesRView.setAdapter(pictureSelectorAdapter);

        // The draft key is "create_project" plus the current user id. A successful submit stores
        // an empty string under it, which TextUtils.isEmpty rejects, so nothing is restored
        // afterwards.
        String projectStr = MyApplication.getSharedPreCommon().getString("create_project" + MyApplication.getCurrentUserId(), null);
        if (!TextUtils.isEmpty(projectStr)){
            setInput(projectStr);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any edit in the four fields re-checks the submit button, though only the project and
        // promoter names decide its state.
        setSubmitBtnStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            // 图片、视频、音频选择结果回调
            List<LocalMedia> localMedias = PictureSelector.obtainMultipleResult(data);
            // An empty selection returns before the dialog is shown or a latch is created.
            if (Utils.isEmpty(localMedias)) {
                return;
            }
            uploadImages(localMedias);
        }
    }

    /**
     * 批量上传图片
     */
    private void uploadImages(List<LocalMedia> localMedias) {
        loadingDialog.show("上传中...");
        countDownLatch = new CountDownLatch(localMedias.size());
        // Both callbacks only post messages to mHandler, so the list, adapter and dialog updates
        // happen on the handler's thread.
        Utils.uploadImage(mActivity, localMedias, true, 3072, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String response) {
                Type type = new TypeToken<BaseModel<String>>() {
                }.getType();
                BaseModel<String> baseModel = GsonUtils.fromJson(response, type);
                // Counts as a success only when the response parses and its data string is
                // non-empty; a null or unparsable model goes down the failure path.
                if (baseModel != null && !TextUtils.isEmpty(baseModel.getData())) {
                    mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_SUCCESS, baseModel.getData()));
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
                }
            }

            @Override
            public void onFail(String response) {
                mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
            }
        });
    }

    /**
     * 处理上传成功的图片
     */
    private void handleUploadImg(String uploadUrl) {
        // URLs are appended in the order the success messages are handled.
        projectImages.add(uploadUrl);
        pictureSelectorAdapter.notifyDataSetChanged();
        setSubmitBtnStatus();
        countDown();
    }

    /**
     * With three picked images the count goes 3, 2, 1, 0; the loading dialog is dismissed only
     * when it reaches 0.
     */
    private void countDown() {
        countDownLatch.countDown();
        if (countDownLatch.getCount() <= 0) {
            dismissLoading();
        }
    }

    /**
     * dismiss loading
     */
    private void dismissLoading() {
        // Posting puts the dismissal on the handler's thread; the isShowing check and the caught
        // exception keep a repeated or late dismissal from failing.
        mHandler.post(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setSubmitBtnStatus() {
        // The button is disabled if either required name is empty.
        if (isEmpty(true)) {
            submitText.setTextColor(ContextCompat.getColor(mActivity, R.color.common_blue_50));
            submitText.setBackgroundResource(R.drawable.button_round_blue_dark);
            submitText.setEnabled(false);
        } else {
            submitText.setTextColor(ContextCompat.getColor(mActivity, R.color.common_blue));
            submitText.setBackgroundResource(R.drawable.button_round_blue);
            submitText.setEnabled(true);
        }
    }

    /**
     * isAny true returns true when either name is empty, which the submit button uses. isAny false
     * returns true only when both are empty, which the draft save uses. With a project name and no
     * promoter name, isEmpty(true) is true, so submit is disabled, and isEmpty(false) is false, so
     * the draft is still saved.
     */
    private boolean isEmpty(boolean isAny) {
        boolean projectEmpty = TextUtils.isEmpty(projectNameEdit.getText().toString());
        boolean promoterEmpty = TextUtils.isEmpty(promoterNameEdit.getText().toString());
        if (isAny){
            return projectEmpty || promoterEmpty;
        }else {
            return projectEmpty && promoterEmpty;
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this,view);
        switch (view.getId()) {
            case R.id.backLLay:
                goBack();
                break;
            case R.id.submitText:
                // Hides the keyboard before the loading dialog appears for the submit.
                Utils.hideKeyboard(mActivity);
                createProject();
                break;
            default:
                break;
        }
    }

    private void goBack() {
        // A draft is written only if at least one name field has text. Otherwise the earlier
        // stored draft, if any, is left unchanged, even when only the head name, introduction or
        // images were filled.
        if (!isEmpty(false)){
            String projectStr = getInput().toString();
            MyApplication.getSharedPreCommon().edit().putString("create_project" + MyApplication.getCurrentUserId(), projectStr).apply();
        }
        finish();
    }

    /**
     * Builds the object used both as the saved draft and as the request body. Images go in as one
     * comma-joined string, which setInput splits back apart.
     */
    private JsonObject getInput(){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("projectName",projectNameEdit.getText().toString());
        jsonObject.addProperty("promoterName",promoterNameEdit.getText().toString());
        jsonObject.addProperty("headName",headNameEdit.getText().toString());
        jsonObject.addProperty("introduce",introduceText.getText().toString());
        jsonObject.addProperty("projectImages", TextUtils.join(",",projectImages));
        return jsonObject;
    }

    private void setInput(String projectStr){
        // Reads the same keys that getInput writes.
        JSONObject jsonObject = JSONObject.parseObject(projectStr);
        projectNameEdit.setText(jsonObject.getString("projectName"));
        promoterNameEdit.setText(jsonObject.getString("promoterName"));
        headNameEdit.setText(jsonObject.getString("headName"));
        introduceText.setText(jsonObject.getString("introduce"));

        String projectImagesStr = jsonObject.getString("projectImages");
        if (!TextUtils.isEmpty(projectImagesStr)){
            String[] projectImageArr = projectImagesStr.split(",");
            // Appends to projectImages; this runs from initView, before any upload has added
            // entries.
            projectImages.addAll(Arrays.asList(projectImageArr));
            pictureSelectorAdapter.notifyDataSetChanged();
        }
        setSubmitBtnStatus();
    }

    /**
     * 新建项目
     */
    private void createProject() {
        // The body has the same shape as the saved draft, including the comma-joined image URLs.
        loadingDialog.show("新建项目中...");
        JsonObject inputObject = getInput();


        HttpUtils.commonPostOfJson(mActivity, "https://project-service.example/api/project/add", inputObject.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String response) {
                // The dialog closes on both success and failure before the response is examined.
                dismissLoading();
                BaseModel baseModel = GsonUtils.fromJson(response, new TypeToken<BaseModel>() {
                }.getType());
                // When handleBaseModel returns false, the method stops here, so the draft is kept
                // and the screen stays open.
                if (!Utils.handleBaseModel(mActivity, baseModel, response)) {
                    return;
                }
                ToastUtil.showDefaultToast(mActivity, "新建成功");

                Intent intent = new Intent(CommonConstants.BD_PROJECT_CHANGE);
                sendBroadcast(intent);
                // Writing an empty string clears the draft, because initView skips empty values.
                MyApplication.getSharedPreCommon().edit().putString("create_project" + MyApplication.getCurrentUserId(), "").apply();

                // The screen finishes 500 ms after the success toast is shown.
                mHandler.postDelayed(() -> {
                    finish();
                }, 500);

            }

            @Override
            public void onFail(String response) {
                dismissLoading();
            }
        });
    }

    /**
     * 删除图片 从本地 和 远程
     *
     * @param position 删除图片的位置
     * @param uploadUrl 图片路径
     */
    private void deleteUploadImg(int position, String uploadUrl) {
        // The server delete takes a list, so the single URL is wrapped in one. The local removal
        // below does not wait for any result of that call in this code.
        List<String> imgUrls = new ArrayList<>();
        imgUrls.add(uploadUrl);
        TaskUtil.deleteImgFromServer(mActivity, imgUrls);

        // Removes the image by position, matching the index the adapter reported.
        projectImages.remove(position);
        pictureSelectorAdapter.notifyDataSetChanged();
        setSubmitBtnStatus();
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same draft-saving path as the on-screen back button.
        goBack();
    }
}
