/*
 * Shows the signed-in user's avatar in a zoomable PhotoView and lets them replace it. Tapping the
 * change text opens a single-image picker with cropping. onActivityResult passes the pick to
 * updateHeadImg, which decodes the cropped file, compresses it, base64-encodes it and posts it as
 * the JSON field "imageFile". The response is turned into a message for mHandler, which on the
 * main thread shows the returned image, or just closes the loading dialog on failure. After the
 * request is sent, the cropped file is deleted, and so is the original when it was a camera shot.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.FileUtil;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ImageUtils;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.dialog.LoadingDialog;

import java.io.File;
import java.util.List;

/***********************************************************
 * 更换头像
 **********************************************************/
public class HeadActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Message codes for mHandler. They are separate from the codes in CommentActivity.
     */
    private static final int IMG_UPLOAD_SUCCESS = 1002;
    private static final int IMG_UPLOAD_FAIL = 1003;

    private LoadingDialog loadingDialog;
    private PhotoView headImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_head);
        initView();
    }

    private void initView() {
        ImageView backImg = findViewById(R.id.backImg);
        TextView change = findViewById(R.id.changeText);
        headImg = findViewById(R.id.headImg);

        backImg.setOnClickListener(this);
        change.setOnClickListener(this);

        loadingDialog = new LoadingDialog(mActivity);

        // 头像
        User user = MyApplication.getCurrentUser();
        // With no signed-in user the avatar view keeps whatever the layout gives it.
        if (user != null) {
            String headImgUrl = ImageUtils.getHeadImgStr(mActivity, user.getId(), false);
            ImageUtils.loadImage(mActivity, headImgUrl, R.mipmap.default_head, headImg);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // A click that Utils.isRepeatClick reports as a repeat is dropped before either action
        // runs, so a quick double tap cannot open the picker twice.
        if (Utils.isRepeatClick()) return;
        switch (v.getId()) {
            case R.id.backImg:
                finish();
                break;
            case R.id.changeText:
                pictureSelect();
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case IMG_UPLOAD_SUCCESS:
                    // msg.obj is the data string from the server response, loaded here as the new
                    // avatar source.
                    String data = (String) msg.obj;
                    ImageUtils.loadImage(mActivity, data, R.mipmap.default_head, headImg);
                    loadingDialog.dismiss();
                    ToastUtil.showDefaultToast(mActivity, "更换用户头像成功");
                    break;
                case IMG_UPLOAD_FAIL:
                    loadingDialog.dismiss();
                    break;
            }
        }
    };

    // 选择图片
    private void pictureSelect() {
        // Picks one image, cropped to 800x800 output with free-style cropping. The result comes
        // back in onActivityResult under PictureConfig.CHOOSE_REQUEST.
        PictureSelector.create(mActivity)
                .openGallery(PictureMimeType.ofImage())
                .maxSelectNum(1)
                .enableCrop(true)
                .cropWH(800, 800)
                .freeStyleCropEnabled(true)
                .selectionMode(PictureConfig.SINGLE)
                .forResult(PictureConfig.CHOOSE_REQUEST);
    }

    // 选择图片回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PictureConfig.CHOOSE_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    // An empty or missing selection does nothing, so no dialog is shown.
                    if (Utils.isEmpty(selectList)) return;

                    // 开始上传头像
                    updateHeadImg(selectList);
                }
                break;
        }
    }

    /*上传头像*/
    private void updateHeadImg(List<LocalMedia> selectList) {
        // The dialog is shown before any work is done. Both the success and the failure messages
        // dismiss it.
        loadingDialog.show("上传中...");
        // 原图
        LocalMedia localMedia = selectList.get(0);
        // The original path is kept only for the cleanup after the request is sent.
        String realPath = localMedia.getPath();

        // 上传base64
        Bitmap bitmap = BitmapFactory.decodeFile(localMedia.getCutPath());
        byte[] bytes = FileUtil.compressImage(bitmap, 400);
        // Base64.DEFAULT output includes line breaks, and these are sent as part of the JSON
        // string.
        String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
        JsonObject params = new JsonObject();
        params.addProperty("imageFile", base64);
        String url = "https://api.example/api/user/updateHeadImg";
        HttpUtils.commonPostOfJson(mActivity, url, params.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                BaseModel<String> model = GsonUtils.fromJson(result, new TypeToken<BaseModel<String>>() {
                }.getType());
                // A rejected model posts a failure and stops here.
                if (!Utils.handleBaseModel(mActivity, model, result)) {
                    mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
                    return;
                }
                // This still guards against an empty data field after the model check passes,
                // because an empty URL gives the view nothing to load.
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
        // 删除裁剪图片
        FileUtil.delFolder(mActivity, localMedia.getCutPath());
        // Only originals under the picker's CameraImage folder are deleted. Gallery originals are
        // left in place. The scan broadcast asks the media scanner to recheck that path so the
        // gallery drops the removed photo.
        if (realPath.contains("/PictureSelector/CameraImage/")) {
            // 删除原图
            FileUtil.delFolder(mActivity, realPath);
            // 刷新相册
            mActivity.sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(realPath))));
        }
    }
}
