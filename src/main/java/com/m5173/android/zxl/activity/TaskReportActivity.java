/*
 * Builds the screen for reporting on one task. The screen is built only after the location,
 * phone-state and storage permissions are granted. Chosen images are decoded, compressed,
 * Base64-encoded and posted on a shared thread pool, and each result comes back through mHandler
 * on the main thread. A latch counts pending uploads so the loading dialog closes after the last
 * one. A one-shot location fix fills in the address. Submit stays enabled only while there is
 * report text and at least one uploaded image. A successful report cancels the task's alarm and
 * returns home.
 */
package com.m5173.android.zxl.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.TaskImagesAdapter;
import com.m5173.android.zxl.adapter.UploadImageAdapter;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.TaskReportStatus;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.permission.IPermissionInterface;
import com.m5173.android.zxl.permission.PermissionHelper;
import com.m5173.android.zxl.util.AlarmUtil;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.FileUtil;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ImageUtils;
import com.m5173.android.zxl.util.TaskUtil;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.GridEqualItemDecoration;
import com.m5173.android.zxl.view.GridSpacingItemDecoration;
import com.m5173.android.zxl.view.dialog.LoadingDialog;
import com.m5173.android.zxl.view.dialog.TipDialog;
import com.m5173.android.zxl.view.dialog.TipTwoDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 汇报任务
 */
public class TaskReportActivity extends BaseActivity implements View.OnClickListener, IPermissionInterface {
    /**
     * These are the message codes handled by mHandler; worker and location callbacks use them to
     * hand results to the main thread.
     */
    private static final int UPDATE_LOCATION = 1002;
    private static final int IMG_UPLOAD_SUCCESS = 1003;
    private static final int IMG_UPLOAD_FAIL = 1004;

    private TextView titleText;
    private TextView createTimeText;
    private TextView planTimeText;
    private TextView useTimeText;
    private RecyclerView imagesRView;
    private EditText reportContentText;
    private TextView reportAddressText;

    private LocationClient mLocationClient;
    private PermissionHelper mPermissionHelper;
    private TextView submitText;

    private Task task;
    private ArrayList<String> images = new ArrayList<>();
    /**
     * Holds the server-side paths of uploaded report images, in the order their uploads succeed.
     * The report sends these paths, and back or delete actions remove them from the server.
     */
    private ArrayList<String> reportImages = new ArrayList<>();
    private TextView creatorText;
    private ImageView creatorImg;

    private int reportStatus;
    /**
     * The pool is static, so every instance of this screen shares it; the cached pool creates
     * threads as jobs arrive.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Each uploadImage call replaces this latch with a new one sized to that batch. Only countDown
     * and getCount are used on it, as a count of pending uploads.
     */
    private CountDownLatch countDownLatch;
    private LoadingDialog loadingDialog;
    private UploadImageAdapter uploadImageAdapter;

    public static void actionStart(Context context, Task task, int reportStatus, ArrayList<ImageItem> images) {
        Intent intent = new Intent(context, TaskReportActivity.class)
                .putExtra("task", task).putExtra("reportStatus", reportStatus).putExtra("images", images);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The location client is created before the permission request so that initView can start
        // it and stopLocation can stop it, even if the screen is destroyed first.
        initLocation();
        setContentView(R.layout.activity_task_report);
        mPermissionHelper = new PermissionHelper(this, this);
        // The outcome returns through onRequestPermissionsResult to the helper, which calls
        // requestPermissionsSuccess or requestPermissionsFail. All view setup waits for the
        // success call.
        mPermissionHelper.requestPermissions();
    }

    private void initView() {
        // Location updates start only here, after permissions are granted.
        mLocationClient.start();

        loadingDialog = new LoadingDialog(mActivity);

        LinearLayout backLayout = findViewById(R.id.backLLay);
        creatorText = findViewById(R.id.creatorText);
        createTimeText = findViewById(R.id.createTimeText);
        titleText = findViewById(R.id.titleText);
        planTimeText = findViewById(R.id.planTimeText);
        imagesRView = findViewById(R.id.imagesRView);
        ImageView reportStatusImg = findViewById(R.id.reportStatusImg);
        TextView reportStatusText = findViewById(R.id.reportStatusText);
        useTimeText = findViewById(R.id.useTimeText);
        reportAddressText = findViewById(R.id.reportAddressText);
        reportContentText = findViewById(R.id.reportContentText);

        RecyclerView reportImagesRView = findViewById(R.id.reportImagesRView);

        submitText = findViewById(R.id.submitText);
        creatorImg = findViewById(R.id.creatorImg);

        task = (Task) getIntent().getSerializableExtra("task");
        reportStatus = getIntent().getIntExtra("reportStatus", -1);
        ArrayList<ImageItem> imageItems = (ArrayList<ImageItem>) getIntent().getSerializableExtra("images");

        // Stops any alarm sound playing for this task. The long id is narrowed with intValue,
        // matching how cancelAlarm is called later.
        AlarmUtil.stopCurrentMusic(task.getId().intValue());
        // Any code other than SMOOTHLY, including the -1 default, is shown as not smoothly.
        reportStatusImg.setImageResource(reportStatus == TaskReportStatus.SMOOTHLY.getCode() ? R.mipmap.smoothly : R.mipmap.not_smoothly);
        reportStatusText.setText((reportStatus == TaskReportStatus.SMOOTHLY.getCode() ? TaskReportStatus.SMOOTHLY : TaskReportStatus.NOT_SMOOTHLY).getName());

        backLayout.setOnClickListener(this);
        submitText.setOnClickListener(this);

        //汇报内容监听
        reportContentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-checks whether submit can be enabled.
                setSubmitBtnStatus();
            }
        });

        //设置任务图片列表
        GridLayoutManager manager = new GridLayoutManager(mActivity, 3);
        imagesRView.setLayoutManager(manager);
        // The task's own images use a 3-column grid, while the report images below use 4 columns.
        imagesRView.addItemDecoration(new GridSpacingItemDecoration(3,
                mActivity.getResources().getDimensionPixelOffset(R.dimen.dp04),
                mActivity.getResources().getDimensionPixelOffset(R.dimen.dp04), false));
        imagesRView.setNestedScrollingEnabled(false);
        TaskImagesAdapter imagesAdapter = new TaskImagesAdapter(mActivity, images);
        imagesRView.setAdapter(imagesAdapter);

        reportImagesRView.setLayoutManager(new GridLayoutManager(mActivity, 4));
        reportImagesRView.addItemDecoration(new GridEqualItemDecoration(4,
                mActivity.getResources().getDimensionPixelOffset(R.dimen.dp84),
                mActivity.getResources().getDimensionPixelOffset(R.dimen.dp08), false));
        reportImagesRView.setNestedScrollingEnabled(false);
        uploadImageAdapter = new UploadImageAdapter(mActivity, reportImages);
        // The adapter's delete callback removes the image both from the server and from the list.
        uploadImageAdapter.setUploadImageListener((position, imgPath) -> deleteUploadImg(position, imgPath));
        reportImagesRView.setAdapter(uploadImageAdapter);

        // updateData fills the task fields first. The upload then starts with the images passed in
        // the intent, using loadingDialog created above.
        updateData();
        uploadImage(imageItems); //上传图片
    }

    private void initLocation() {
        mLocationClient = new LocationClient(getApplicationContext());

        //设置定位的相关配置
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        mLocationClient.setLocOption(option);

        //注册位置监听函数
        mLocationClient.registerLocationListener(listener);
    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                case UPDATE_LOCATION:
                    BDLocation loc = (BDLocation) msg.obj;
                    // An empty address string leaves the text unchanged. Otherwise a number that
                    // lacks "号" gets it appended: street "X路" and number "12" give "X路12号", while
                    // "12号" is kept as is.
                    if (loc != null && !TextUtils.isEmpty(loc.getAddrStr())) {
                        if (!TextUtils.isEmpty(loc.getStreetNumber())) {
                            if (loc.getStreetNumber().contains("号")) {
                                reportAddressText.setText(loc.getStreet() + loc.getStreetNumber());
                            } else {
                                reportAddressText.setText(loc.getStreet() + loc.getStreetNumber() + "号");
                            }
                        } else {
                            reportAddressText.setText(loc.getStreet());
                        }
                    }

                    // Location stops after the first callback, whatever it held, so only one fix
                    // is ever used.
                    stopLocation();
                    break;

                case IMG_UPLOAD_SUCCESS:
                    String imagePath = (String) msg.obj;
                    handleUploadImg(imagePath);
                    break;

                case IMG_UPLOAD_FAIL:
                    // A failed upload still counts down, so the dialog closes once every item in
                    // the batch has finished, whether it succeeded or not.
                    countDown();
            }

        }
    };

    @Override
    protected void onDestroy() {
        stopLocation();
        super.onDestroy();
    }

    /**
     * This can run twice, once after the first fix and again from onDestroy, and any exception
     * either call throws is ignored.
     */
    private void stopLocation() {
        try {
            mLocationClient.unRegisterLocationListener(listener);
            mLocationClient.stop();
        } catch (Exception ignored) {

        }
    }

    BDAbstractLocationListener listener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // The fix is posted to mHandler, which was created on the main thread and updates the
            // view there.
            mHandler.sendMessage(mHandler.obtainMessage(UPDATE_LOCATION, location));
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only image-picker results are handled. An empty selection returns before the dialog is
        // shown or a zero-count latch is made.
        if (requestCode == UploadImageAdapter.REQUEST_CODE_PICK_IMAGE && resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null) {
            //添加图片选择器选中的数据
            ArrayList<ImageItem> imageItems = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
            if (Utils.isEmpty(imageItems)) {
                return;
            }
            uploadImage(imageItems); //上传图片
        }
    }

    //上传图片
    private void uploadImage(ArrayList<ImageItem> imageItems) {
        // The latch count equals the number of items. Example: 3 items need 3 success or fail
        // messages before the dialog closes.
        loadingDialog.show("图片上传中...");
        countDownLatch = new CountDownLatch(imageItems.size());

        for (ImageItem item : imageItems) {
            executor.execute(() -> {
                // Each item becomes its own job on the pool. A file that does not decode counts as
                // a failure.
                Bitmap bitmap = BitmapFactory.decodeFile(item.path);
                if (bitmap == null) {
                    mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
                    return;
                }
                // The bitmap is already in memory, so deleting the local image item does not
                // affect this upload.
                FileUtil.deleteImageItem(mActivity, item); //先删除图片

                byte[] bytes = FileUtil.compressImage(bitmap, 400);
                if (bytes == null || bytes.length == 0) {
                    mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
                    return;
                }

                // Base64.DEFAULT inserts line breaks into the encoded text.
                String imgStr = Base64.encodeToString(bytes, Base64.DEFAULT);

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("imageFile", imgStr);

                String url = "https://api.example/api/task/upload-image-byte";
                // The server's data string is kept as the image path. A null model or empty data
                // counts as a failure.
                HttpUtils.commonPostOfJson(mActivity, url, jsonObject.toString(), new MyCallbackAdapter() {
                    @Override
                    public void onSuccess(String response) {
                        BaseModel<String> baseModel = GsonUtils.fromJson(response, new TypeToken<BaseModel<String>>() {
                        }.getType());
                        if (baseModel == null || TextUtils.isEmpty(baseModel.getData())) {
                            mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
                            return;
                        }

                        mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_SUCCESS, baseModel.getData()));
                    }

                    @Override
                    public void onFail(String error) {
                        mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
                    }
                });
            });
        }
    }

    private void handleUploadImg(String imagePath) {
        // This runs on the main thread through mHandler. The path is added and the list refreshed
        // before countDown, so the list is complete when the dialog closes.
        reportImages.add(imagePath);
        uploadImageAdapter.notifyDataSetChanged();

        setSubmitBtnStatus();

        countDown();
    }

    private void countDown() {
        // Example: of 3 uploads, 2 succeed and 1 fails. That makes three countDowns, the count
        // reaches 0, and the dialog is dismissed.
        countDownLatch.countDown();
        if (countDownLatch.getCount() <= 0) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception ignored) {

                }
            }
        }
    }

    private void setSubmitBtnStatus() {
        // Submit needs both non-empty text and at least one uploaded image; deleting the last
        // image disables it again.
        boolean enabled = !TextUtils.isEmpty(reportContentText.getText().toString())
                && !Utils.isEmpty(reportImages);
        if (enabled) {
            submitText.setTextColor(ContextCompat.getColor(mActivity, R.color.common_blue));
            submitText.setBackgroundResource(R.drawable.button_round_blue);
            submitText.setEnabled(true);
        } else {
            submitText.setTextColor(ContextCompat.getColor(mActivity, R.color.common_blue_50));
            submitText.setBackgroundResource(R.drawable.button_round_blue_dark);
            submitText.setEnabled(false);
        }
    }

    //更新数据
    @SuppressLint("SetTextI18n")
    private void updateData() {
        creatorText.setText(task.getCreatorName());
        createTimeText.setText(DateUtil.formatDate(task.getStartTime(), "MM-dd HH:mm", null));
        titleText.setText(TaskUtil.getTaskTitle(task));
        planTimeText.setText(TaskUtil.getPlanTime(task));
        // Whole minutes since the task's execute time, truncated: 150000 ms gives 2.
        long useMin = (System.currentTimeMillis() - task.getExecuteTime()) / (1000 * 60);
        useTimeText.setText("用时" + useMin + "分钟");

        String url = ImageUtils.getHeadImgStr(mActivity, task.getCreatorId(), true);
        ImageUtils.loadImage(mActivity, url, R.mipmap.default_head, creatorImg, new CenterCrop(),
                new RoundedCorners(Utils.dip2px(mActivity, 4)));

        if (TextUtils.isEmpty(task.getImages())) {
            imagesRView.setVisibility(View.GONE);
        } else {
            imagesRView.setVisibility(View.VISIBLE);
            // The task's images are stored as one comma-separated string and shown one per grid
            // cell.
            String[] split = task.getImages().split(",");
            images.clear();
            images.addAll(Arrays.asList(split));
            imagesRView.getAdapter().notifyDataSetChanged();
        }

        // The task's image source is passed on to the upload adapter.
        uploadImageAdapter.setImageSource(task.getImageSource());

        Utils.showSoftInputFromWindow(reportContentText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backLLay:
                goBack();

                break;
            case R.id.submitText:
                Utils.hideKeyboard(mActivity);

                reportTask();
                break;
        }
    }

    private void goBack() {
        // Confirmation is asked only when text or uploaded images exist. Choosing "放弃" deletes the
        // uploaded images from the server before closing.
        if (!TextUtils.isEmpty(reportContentText.getText().toString()) || !Utils.isEmpty(reportImages)) {
            TipTwoDialog tipDialog = new TipTwoDialog(this,
                    "是否放弃此次汇报？", null, "放弃", "不放弃", new TipTwoDialog.DialogOnclick() {
                @Override
                public void onLeftClick() {
                    TaskUtil.deleteImgFromServer(mActivity, reportImages);
                    finish();
                }

                @Override
                public void onRightClick() {

                }
            });
            tipDialog.show();
        } else {
            finish();
        }
    }

    //提交任务
    private void reportTask() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", task.getId());
        jsonObject.addProperty("reportStatus", reportStatus);
        jsonObject.addProperty("reportContent", reportContentText.getText().toString());
        // Paths are joined with commas. The address is whatever text the location step set, which
        // may be empty if no fix arrived.
        jsonObject.addProperty("reportImages", TextUtils.join(",", reportImages));
        jsonObject.addProperty("reportAddress", reportAddressText.getText().toString());

        String url = "https://api.example/api/task/report";
        HttpUtils.commonPostOfJson(mActivity, url, jsonObject.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String response) {
                BaseModel baseModel = GsonUtils.fromJson(response, new TypeToken<BaseModel>() {
                }.getType());
                // If handleBaseModel returns false, the method stops before the toast, the alarm
                // cancel and navigation.
                if (!Utils.handleBaseModel(mActivity, baseModel, response)) {
                    return;
                }

                ToastUtil.showDefaultToast(mActivity, "提交成功");

                // The task's alarm is cancelled after a successful report.
                AlarmUtil.cancelAlarm(mActivity, task.getId().intValue(), false);

                // After 500 ms the screen navigates home and closes itself.
                mHandler.postDelayed(() -> {
                    Utils.toHome(mActivity, 0);
                    finish();
                }, 500);

            }
        });
    }

    @Override
    public int getPermissionsRequestCode() {
        // The helper uses this request code to match the permission result.
        return 10000; //设置权限请求requestCode
    }

    @Override
    public String[] getPermissions() {
        // All four permissions must be granted for initView to run; otherwise the fail path shows
        // a dialog.
        return new String[]{ //设置该界面所需的全部权限
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
    }

    //同意权限的后续处理
    @Override
    public void requestPermissionsSuccess() {
        initView();
    }

    //拒绝权限的后续处理
    @Override
    public void requestPermissionsFail() {
        // Dismissing the tip closes the screen, because the view was never built.
        TipDialog tipDialog = new TipDialog(this, "友情提示",
                "您未授予相关权限，该功能不能正常使用，请前往应用管理中打开相应权限", "知道了", () -> finish());
        tipDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper decides between the success and fail callbacks.
        mPermissionHelper.requestPermissionsResult(requestCode, permissions, grantResults); //将结果转发给权限管理库处理
    }

    //删除上传的图片
    private void deleteUploadImg(int position, String imgPath) {
        // The server copy is deleted first, then the entry is removed by adapter position, and
        // submit is re-checked.
        List<String> deleteImagePaths = new ArrayList<>();
        deleteImagePaths.add(imgPath);
        TaskUtil.deleteImgFromServer(mActivity, deleteImagePaths);

        reportImages.remove(position);
        uploadImageAdapter.notifyDataSetChanged();

        setSubmitBtnStatus();
    }

    @Override
    public void onBackPressed() {
        // The system back key follows the same confirm-and-cleanup path as the back button.
        goBack();
    }
}
