/*
 * Runs the task form screen in one of three modes: plain create, follow-up to a previous task, or
 * modify an existing task. The mode comes from launch extras read in initView. initTeam fetches
 * the subordinate list, and its success callback calls initData, which either reads a per-user
 * draft file or fetches task details; the results reach the form through mHandler messages and the
 * fill methods. Form state lives in fields and in the selected flags of the option views, which
 * getInputData reads back as JSON. createTask and modifyTask post that JSON, while goBack discards
 * uploads, closes, or saves a draft.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.CreateTaskTeamAdapter;
import com.m5173.android.zxl.adapter.TaskImagesAdapter;
import com.m5173.android.zxl.adapter.UploadImageAdapter;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.ImageSource;
import com.m5173.android.zxl.enums.TaskReportStatus;
import com.m5173.android.zxl.enums.TaskSubType;
import com.m5173.android.zxl.enums.TaskType;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.model.User;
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
import com.m5173.android.zxl.view.datepicker.MyDatePicker;
import com.m5173.android.zxl.view.dialog.LoadingDialog;
import com.m5173.android.zxl.view.dialog.TipDialog;
import com.m5173.android.zxl.view.dialog.TipTwoDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements View.OnClickListener itself, so back, submit, the use-time steppers, every option
 * tile and every weekday row are routed through the single onClick switch keyed by view id.
 */
public class TaskCreateActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message codes for mHandler. Network callbacks and upload workers post these instead of
     * touching views, so the widget updates and finish() calls in handleMessage run on the thread
     * the handler was created on, the main thread.
     */
    private static final int QUERY_PRE_TASK_INFO_SUCCESS = 1001;
    private static final int QUERY_TEAM_SUCCESS = 1002;
    private static final int IMG_UPLOAD_SUCCESS = 1003;
    private static final int GET_DRAFT_SUCCESS = 1004;
    private static final int QUERY_TASK_INFO_SUCCESS = 1005;
    private static final int IMG_UPLOAD_FAIL = 1006;
    private static final int SEND_SUCCESS = 1007;
    private static final int MODIFY_SUCCESS = 1008;
    private static final int QUERY_TASK_FAIL = 1009;

    /**
     * Request code used by actionStartForModify; the caller receives RESULT_CODE_MODIFY_SUCCESS
     * with this code once the update succeeds.
     */
    public static final int REQUEST_CODE_MODIFY = 5000;

    public static final int RESULT_CODE_MODIFY_SUCCESS = 6000;

    /**
     * Prefix of the draft file name; getDraftFileName appends the current user id and ".txt", so
     * each user keeps a separate draft.
     */
    private static final String DRAFT_FILE_NAME = "draft";

    private TextView pageTitleText;
    private LinearLayout backLLay;
    private TextView submitText;
    /**
     * Previous task id in follow-up mode, or -1 when the extra was absent; isNext tests it.
     */
    private Long taskId;
    /**
     * Id of the task being edited in modify mode, or -1 when the extra was absent; isModify tests
     * it.
     */
    private Long modifyTaskId;

    /* 前一个任务的信息 */
    private LinearLayout taskInfoLLay;
    private TextView creatorText;
    private ImageView creatorImg;
    private TextView executorText;
    private ImageView executorImg;
    private TextView reportTimeText;
    private TextView reportContentText;
    private TextView reportAddressText;
    private TextView operateTimeText;
    private TextView reportStatusText;
    private TextView createTimeText;
    private TextView titleText;
    /**
     * Task details fetched by initData; set only in follow-up or modify mode and read by
     * fillDataFromPrevious and fillDataFromTask.
     */
    private Task task;
    private RecyclerView imagesRView;
    private RecyclerView reportImagesRView;
    /**
     * Image URLs of the previous task, shown read-only. deleteUploadImg skips any URL in this
     * list, so images inherited from the previous task are not deleted from the server.
     */
    private ArrayList<String> images = new ArrayList<>();
    private ArrayList<String> reportImages = new ArrayList<>();

    private RecyclerView teamRView;
    private CreateTaskTeamAdapter teamAdapter;
    /**
     * Latest selection pushed by the team adapter's listener; null until the first callback.
     * getTeamMember reads it for both validation and the executorId field.
     */
    private Collection<User> selectedUser;

    private EditText createContentText;
    private RecyclerView createImagesRView;
    private UploadImageAdapter uploadImageAdapter;
    /**
     * Server URLs of the images attached to this form. The list is shared by reference with
     * uploadImageAdapter, so every change here is followed by notifyDataSetChanged.
     */
    private ArrayList<String> createImages = new ArrayList<>();

    private TextView startTimeText;
    private LinearLayout startTimeLLay;
    /**
     * Start time in epoch milliseconds; getInputData sends it as startTime and adds the use time
     * to it for endTime.
     */
    private long startTime;

    private TextView useTimeText;
    private ImageView subUseTimeImg;
    private ImageView addUseTimeImg;

    private RelativeLayout weekRLay;
    private LinearLayout week1LLay;
    private LinearLayout week2LLay;
    private LinearLayout week3LLay;
    private LinearLayout week4LLay;
    private LinearLayout week5LLay;
    private LinearLayout week6LLay;
    private LinearLayout week7LLay;
    private ImageView week1Img;
    private ImageView week2Img;
    private ImageView week3Img;
    private ImageView week4Img;
    private ImageView week5Img;
    private ImageView week6Img;
    private ImageView week7Img;


    private LinearLayout waitLLay;
    private LinearLayout dayLLay;
    private LinearLayout weekLLay;
    private LinearLayout monthLLay;
    private LinearLayout seasonLLay;

    private ImageView waitImg;
    private ImageView dayImg;
    private ImageView weekImg;
    private ImageView monthImg;
    private ImageView seasonImg;

    private TextView waitText;
    private TextView dayText;
    private TextView weekText;
    private TextView monthText;
    private TextView seasonText;

    private LinearLayout alarmOneLLay;
    private ImageView alarmOneImg;
    private TextView alarmOneText;
    private LinearLayout alarmTwoLLay;
    private ImageView alarmTwoImg;
    private TextView alarmTwoText;
    private LinearLayout alarmFiveLLay;
    private ImageView alarmFiveImg;
    private TextView alarmFiveText;

    private LinearLayout cameraLLay;
    private ImageView cameraImg;
    private TextView cameraText;
    private LinearLayout galleryLLay;
    private ImageView galleryImg;
    private TextView galleryText;

    /**
     * Recreated for each upload batch with one count per picked image. It is only counted down on
     * the main thread and never awaited; reaching zero is the signal to close the loading dialog.
     */
    private CountDownLatch countDownLatch;
    private LoadingDialog loadingDialog;

    /**
     * Static cached pool shared by every instance of this activity; each picked image is uploaded
     * by its own task.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Values passed by actionStartForSub, each -1 when absent. In fillDataFromDraft any value that
     * is present overrides the matching draft field.
     */
    private Long executorIdFromOtherActivity;
    private Long startTimeFromOther;
    private int useTimeFromOther;

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Follow-up mode: the previous task panel is filled first, then the form.
                case QUERY_PRE_TASK_INFO_SUCCESS:
                    fillDataFromPrevious();
                    break;
                // Modify mode: only the form is filled from the task.
                case QUERY_TASK_INFO_SUCCESS:
                    fillDataFromTask();
                    break;
                case QUERY_TEAM_SUCCESS:
                    List<User> userList = (List<User>) msg.obj;
                    handleQueryTeam(userList);
                    break;
                case GET_DRAFT_SUCCESS:
                    String draft = (String) msg.obj;
                    fillDataFromDraft(draft);
                    break;
                case IMG_UPLOAD_SUCCESS:
                    String imgUrl = (String) msg.obj;
                    handleUploadImg(imgUrl);
                    break;
                // A failed upload still counts down, so the dialog closes after the last image has
                // reported, whether it succeeded or not.
                case IMG_UPLOAD_FAIL:
                    countDown();
                    break;
                // The 500 ms delay leaves the dialog on screen briefly after the success toast
                // before the screen closes.
                case SEND_SUCCESS:
                    postDelayed(() -> {
                        loadingDialog.dismiss();
                        finish();
                    }, 500);
                    break;
                // Only modifyTask sends this; the result code is what the caller sees for
                // REQUEST_CODE_MODIFY.
                case MODIFY_SUCCESS:
                    setResult(RESULT_CODE_MODIFY_SUCCESS);
                    finish();
                    break;
                case QUERY_TASK_FAIL:
                    finish();
                    break;
            }
        }
    };

    /**
     * Opens the screen in follow-up mode; the taskId extra names the previous task, whose details
     * appear above the form and seed it.
     */
    public static void actionStart(Context context, Long taskId) {
        Intent intent = new Intent(context, TaskCreateActivity.class)
                .putExtra("taskId", taskId);
        context.startActivity(intent);
    }

    /**
     * Opens a plain create screen with the executor, start time and use time prefilled; these take
     * precedence over the same fields in a saved draft.
     */
    public static void actionStartForSub(Context context, long executorId, long startTime, int useTime) {
        Intent intent = new Intent(context, TaskCreateActivity.class)
                .putExtra("executorId", executorId)
                .putExtra("startTime", startTime)
                .putExtra("useTime", useTime);
        context.startActivity(intent);
    }

    /**
     * Opens modify mode for a result. obj must be an Activity or a support Fragment, and anything
     * else fails the cast. Launching through the fragment routes the result to the fragment's own
     * onActivityResult.
     */
    public static void actionStartForModify(Object obj, Long modifyTaskId) {
        if (obj instanceof Activity) {
            Activity activity = (Activity) obj;
            Intent intent = new Intent(activity, TaskCreateActivity.class)
                    .putExtra("modifyTaskId", modifyTaskId);
            activity.startActivityForResult(intent, REQUEST_CODE_MODIFY);
        } else {
            Fragment fragment = (Fragment) obj;
            Intent intent = new Intent(fragment.getContext(), TaskCreateActivity.class)
                    .putExtra("modifyTaskId", modifyTaskId);
            fragment.startActivityForResult(intent, REQUEST_CODE_MODIFY);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_create);

        initView();
    }

    /**
     * Finds the header views, reads every launch extra, sets the title and mode panel, and then
     * runs the section initialisers. initTeam's request ends in initData, which fills widgets that
     * the other initialisers look up, so all of them must stay in this method.
     */
    private void initView() {
        pageTitleText = findViewById(R.id.pageTitleText);
        backLLay = findViewById(R.id.backLLay);
        submitText = findViewById(R.id.submitText);
        taskInfoLLay = findViewById(R.id.taskInfoLLay);
        creatorText = findViewById(R.id.creatorText);
        createTimeText = findViewById(R.id.createTimeText);
        titleText = findViewById(R.id.titleText);
        creatorImg = findViewById(R.id.creatorImg);
        executorImg = findViewById(R.id.executorImg);
        executorText = findViewById(R.id.executorText);
        reportTimeText = findViewById(R.id.reportTimeText);
        reportAddressText = findViewById(R.id.reportAddressText);
        operateTimeText = findViewById(R.id.operateTimeText);
        reportStatusText = findViewById(R.id.reportStatusText);
        reportContentText = findViewById(R.id.reportContentText);

        // Each extra defaults to -1, so an absent extra is detected by comparing with -1. The
        // boxed fields are filled from primitive results here and are therefore not null.
        taskId = getIntent().getLongExtra("taskId", -1L);
        modifyTaskId = getIntent().getLongExtra("modifyTaskId", -1L);
        executorIdFromOtherActivity = getIntent().getLongExtra("executorId", -1L);
        startTimeFromOther = getIntent().getLongExtra("startTime", -1L);
        useTimeFromOther = getIntent().getIntExtra("useTime", -1);

        backLLay.setOnClickListener(this);
        submitText.setOnClickListener(this);

        // taskId is tested before modifyTaskId here and in isNext-first checks elsewhere, so if
        // both extras were present the screen would act in follow-up mode.
        if (taskId != null && taskId != -1L) {
            taskInfoLLay.setVisibility(View.VISIBLE);
            pageTitleText.setText("创建下一步任务");
        } else if (modifyTaskId != null && modifyTaskId != -1L) {
            taskInfoLLay.setVisibility(View.GONE);
            pageTitleText.setText("修改任务");
        } else {
            taskInfoLLay.setVisibility(View.GONE);
            pageTitleText.setText("创建任务");
        }

        loadingDialog = new LoadingDialog(mActivity);
        initCreateContent();
        initTeam();
        initStartTime();
        initUseTime();
        initWeekDay();
        initTaskType();
        initAlarmType();
        initPhotoType();
        initImage();
    }

    /**
     * The weekday row starts hidden and is shown only while the daily tile is chosen. The tick
     * state of each day is kept in the ImageView's selected flag, not in the row.
     */
    private void initWeekDay() {
        weekRLay = findViewById(R.id.weekRLay);
        weekRLay.setVisibility(View.GONE);
        week1LLay = findViewById(R.id.week1LLay);
        week2LLay = findViewById(R.id.week2LLay);
        week3LLay = findViewById(R.id.week3LLay);
        week4LLay = findViewById(R.id.week4LLay);
        week5LLay = findViewById(R.id.week5LLay);
        week6LLay = findViewById(R.id.week6LLay);
        week7LLay = findViewById(R.id.week7LLay);
        week1Img = findViewById(R.id.week1Img);
        week2Img = findViewById(R.id.week2Img);
        week3Img = findViewById(R.id.week3Img);
        week4Img = findViewById(R.id.week4Img);
        week5Img = findViewById(R.id.week5Img);
        week6Img = findViewById(R.id.week6Img);
        week7Img = findViewById(R.id.week7Img);

        week1LLay.setOnClickListener(this);
        week2LLay.setOnClickListener(this);
        week3LLay.setOnClickListener(this);
        week4LLay.setOnClickListener(this);
        week5LLay.setOnClickListener(this);
        week6LLay.setOnClickListener(this);
        week7LLay.setOnClickListener(this);
    }

    private void initTeam() {
        teamRView = findViewById(R.id.teamRView);
        // Five-column team grid; GridEqualItemDecoration receives the item width and gap in
        // pixels.
        GridLayoutManager teamManager = new GridLayoutManager(mActivity, 5);
        teamRView.setLayoutManager(teamManager);
        teamRView.addItemDecoration(
                new GridEqualItemDecoration(
                        5,
                        mActivity.getResources().getDimensionPixelSize(R.dimen.dp58),
                        mActivity.getResources().getDimensionPixelSize(R.dimen.dp10),
                        false));
        teamRView.setNestedScrollingEnabled(false);
        teamAdapter = new CreateTaskTeamAdapter(mActivity);
        // Every selection change replaces selectedUser and re-evaluates the submit button tint.
        teamAdapter.setTeamMemberSelectedListener(users -> {
            selectedUser = users;
            setSubmitBtnStatus();
        });
        teamRView.setAdapter(teamAdapter);

        // A null parse result returns without refreshing the grid or loading any draft or task
        // data.
        HttpUtils.commonPostOfJson(mActivity, "https://tasks.example/api/user/select-team", null, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                BaseModel<List<User>> baseModel = GsonUtils.fromJson(result, new TypeToken<BaseModel<List<User>>>(){}.getType());
                if (baseModel == null) {
                    return;
                }
                // The adapter receives the list here, while the grid refresh happens later in
                // handleQueryTeam through mHandler.
                teamAdapter.setUserList(baseModel.getData());

                // An empty or missing list shows the no-subordinates tip, which closes the screen.
                mHandler.sendMessage(mHandler.obtainMessage(QUERY_TEAM_SUCCESS, baseModel.getData()));

                // The draft or task is loaded only after the team list has reached the
                // adapter. This lets setSelectedUser find the saved executor ids among the listed
                // users.
                initData();
            }
        });
    }

    /**
     * When the list is not empty, the grid is refreshed with the list that initTeam already gave
     * the adapter.
     */
    private void handleQueryTeam(List<User> userList) {
        if (Utils.isEmpty(userList)) {
            TipDialog dialog = new TipDialog(this, "友情提示", "您没有下属人员，不能创建任务", "知道了", () -> finish());
            dialog.show();
        } else {
            teamRView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Each edit re-runs setSubmitBtnStatus, so the button tint follows whether content is present.
     */
    private void initCreateContent() {
        createContentText = findViewById(R.id.createContentText);
        createContentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setSubmitBtnStatus();
            }
        });

        // Focuses the content field and raises the keyboard; fillDataFromDraft and
        // fillDataFromTask call this again after setting the text.
        Utils.showSoftInputFromWindow(createContentText);
    }

    private void initStartTime() {
        startTimeText = findViewById(R.id.startTimeText);
        startTimeLLay = findViewById(R.id.startTimeLLay);

        // The initial value is DateUtil.getNearTime of the current clock. The same call replaces
        // any loaded start time that is already past.
        startTime = DateUtil.getNearTime(System.currentTimeMillis(), true);
        startTimeText.setText(DateUtil.format2StartTime(startTime));
        Log.i("tag_fuyt", "initStartTime startTime:" + startTime);

        // A picked time replaces startTime as returned by the picker, without going through
        // getNearTime.
        startTimeLLay.setOnClickListener(view -> {
            MyDatePicker.showDefault(mActivity, startTime, 15, time -> {
                this.startTime = time;
                startTimeText.setText(DateUtil.format2StartTime(startTime));
            });
        });
    }

    /**
     * The use time has no field of its own: the label text is the state, and getUseTime parses it
     * back.
     */
    private void initUseTime() {
        useTimeText = findViewById(R.id.useTimeText);
        subUseTimeImg = findViewById(R.id.subUseTimeImg);
        addUseTimeImg = findViewById(R.id.addUseTimeImg);

        subUseTimeImg.setOnClickListener(this);
        addUseTimeImg.setOnClickListener(this);
    }

    /**
     * Builds three grids: the previous task's images and report images (three columns, read-only)
     * and this form's images (four columns, removable). The adapters hold the images, reportImages
     * and createImages lists themselves, so these lists are changed in place and never replaced.
     */
    private void initImage() {
        imagesRView = findViewById(R.id.imagesRView);
        reportImagesRView = findViewById(R.id.reportImagesRView);
        createImagesRView = findViewById(R.id.createImagesRView);

        GridLayoutManager imagesManager = new GridLayoutManager(mActivity, 3);
        imagesRView.setLayoutManager(imagesManager);
        imagesRView.addItemDecoration(
                new GridSpacingItemDecoration(3,
                        mActivity.getResources().getDimensionPixelOffset(R.dimen.dp04),
                        mActivity.getResources().getDimensionPixelOffset(R.dimen.dp04),
                        false));
        imagesRView.setNestedScrollingEnabled(false);
        TaskImagesAdapter imagesAdapter = new TaskImagesAdapter(mActivity, images);
        imagesRView.setAdapter(imagesAdapter);

        GridLayoutManager reportImagesManager = new GridLayoutManager(mActivity, 3);
        reportImagesRView.setLayoutManager(reportImagesManager);
        reportImagesRView.addItemDecoration(
                new GridSpacingItemDecoration(3,
                        mActivity.getResources().getDimensionPixelOffset(R.dimen.dp04),
                        mActivity.getResources().getDimensionPixelOffset(R.dimen.dp04),
                        false));
        reportImagesRView.setNestedScrollingEnabled(false);
        TaskImagesAdapter reportImagesAdapter = new TaskImagesAdapter(mActivity, reportImages);
        reportImagesRView.setAdapter(reportImagesAdapter);

        GridLayoutManager createImagesManager = new GridLayoutManager(mActivity, 4);
        createImagesRView.setLayoutManager(createImagesManager);
        createImagesRView.addItemDecoration(
                new GridEqualItemDecoration(
                        4,
                        mActivity.getResources().getDimensionPixelSize(R.dimen.dp84),
                        mActivity.getResources().getDimensionPixelSize(R.dimen.dp08),
                        false));
        createImagesRView.setNestedScrollingEnabled(false);
        uploadImageAdapter = new UploadImageAdapter(mActivity, createImages);
        // Removing an image from the form goes through deleteUploadImg(position, url), which may
        // also delete the file from the server.
        uploadImageAdapter.setUploadImageListener((position, url) -> deleteUploadImg(position, url));
        createImagesRView.setAdapter(uploadImageAdapter);
    }

    /**
     * Camera is the default image source; the choice is kept in the tile layout's selected flag.
     */
    private void initPhotoType() {
        cameraLLay = findViewById(R.id.cameraLLay);
        cameraImg = findViewById(R.id.cameraImg);
        cameraText = findViewById(R.id.cameraText);
        galleryLLay = findViewById(R.id.galleryLLay);
        galleryImg = findViewById(R.id.galleryImg);
        galleryText = findViewById(R.id.galleryText);

        cameraLLay.setOnClickListener(this);
        galleryLLay.setOnClickListener(this);

        setPhotoTypeSelected(cameraLLay, cameraImg, cameraText);
    }

    /**
     * The three alarm tiles map to values 1, 2 and 5 in getAlarmType; the first tile is the
     * default.
     */
    private void initAlarmType() {
        alarmOneLLay = findViewById(R.id.alarmOneLLay);
        alarmOneImg = findViewById(R.id.alarmOneImg);
        alarmOneText = findViewById(R.id.alarmOneText);
        alarmTwoLLay = findViewById(R.id.alarmTwoLLay);
        alarmTwoImg = findViewById(R.id.alarmTwoImg);
        alarmTwoText = findViewById(R.id.alarmTwoText);
        alarmFiveLLay = findViewById(R.id.alarmFiveLLay);
        alarmFiveImg = findViewById(R.id.alarmFiveImg);
        alarmFiveText = findViewById(R.id.alarmFiveText);

        alarmOneLLay.setOnClickListener(this);
        alarmTwoLLay.setOnClickListener(this);
        alarmFiveLLay.setOnClickListener(this);

        setAlarmTypeSelected(alarmOneLLay, alarmOneImg, alarmOneText);
    }

    /**
     * Five task-type tiles with wait as the default. Wait maps to the WAIT_DO type and the other
     * four to MUST_DO, each with its own subtype.
     */
    private void initTaskType() {
        waitLLay = findViewById(R.id.waitLLay);
        dayLLay = findViewById(R.id.dayLLay);
        weekLLay = findViewById(R.id.weekLLay);
        monthLLay = findViewById(R.id.monthLLay);
        seasonLLay = findViewById(R.id.seasonLLay);
        waitImg = findViewById(R.id.waitImg);
        dayImg = findViewById(R.id.dayImg);
        weekImg = findViewById(R.id.weekImg);
        monthImg = findViewById(R.id.monthImg);
        seasonImg = findViewById(R.id.seasonImg);
        waitText = findViewById(R.id.waitText);
        dayText = findViewById(R.id.dayText);
        weekText = findViewById(R.id.weekText);
        monthText = findViewById(R.id.monthText);
        seasonText = findViewById(R.id.seasonText);

        waitLLay.setOnClickListener(this);
        dayLLay.setOnClickListener(this);
        weekLLay.setOnClickListener(this);
        monthLLay.setOnClickListener(this);
        seasonLLay.setOnClickListener(this);

        setTaskTypeSelected(waitLLay, waitImg, waitText);
    }

    /**
     * Handles only image picker results. Another result code, a null intent, or another request
     * code returns early.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 图片选择器返回的结果
        if (resultCode != ImagePicker.RESULT_CODE_ITEMS || data == null)
            return;
        if (requestCode != UploadImageAdapter.REQUEST_CODE_PICK_IMAGE)
            return;
        // The picker returns its selection under this extra key; an empty selection uploads
        // nothing.
        ArrayList<ImageItem> uriList = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
        if (Utils.isEmpty(uriList)) {
            return;
        }

        uploadImage(uriList);
    }

    /**
     * Uploads the picked images in parallel. Each worker decodes the file, calls
     * FileUtil.deleteImageItem, compresses the bitmap with 400 as the size argument,
     * Base64-encodes it and posts it as JSON. Results come back as IMG_UPLOAD_SUCCESS or
     * IMG_UPLOAD_FAIL in completion order, so createImages may not follow the pick order.
     */
    private void uploadImage(ArrayList<ImageItem> itemList) {
        loadingDialog.show("图片上传中...");
        // One count per image: picking 3 images needs 3 success or fail messages before the dialog
        // closes.
        countDownLatch = new CountDownLatch(itemList.size());
        for (ImageItem item : itemList) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The bitmap is decoded before deleteImageItem is called, so the rest of the
                    // upload works from the in-memory copy.
                    Bitmap bitmap = BitmapFactory.decodeFile(item.path);
                    FileUtil.deleteImageItem(mActivity, item);
                    byte[] compressImage = FileUtil.compressImage(bitmap, 400);
                    String imgStr = Base64.encodeToString(compressImage, Base64.DEFAULT);
                    JsonObject jo = new JsonObject();
                    jo.addProperty("imageFile", imgStr);
                    HttpUtils.commonPostOfJson(mActivity, "https://tasks.example/api/task/upload-image-byte", jo.toString(), new MyCallbackAdapter() {
                        @Override
                        public void onSuccess(String result) {
                            BaseModel<String> baseModel = GsonUtils.fromJson(result, new TypeToken<BaseModel<String>>(){}.getType());
                            // A missing body or an empty URL is handled as a failure, so the latch
                            // still advances for this image.
                            if (baseModel == null || TextUtils.isEmpty(baseModel.getData())) {
                                mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
                                return;
                            }
                            mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_SUCCESS, baseModel.getData()));
                        }

                        @Override
                        public void onFail(String result) {
                            mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
                        }
                    });
                }
            });
        }
    }

    /**
     * Called on the main thread through mHandler, once per image. Any exception from dismiss is
     * swallowed, so the last count never throws out of the handler.
     */
    private void countDown() {
        countDownLatch.countDown();
        if (countDownLatch.getCount() <= 0) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {}
        }
    }

    /**
     * Adds the server URL to the form, refreshes the grid and the button tint, and then counts
     * this image as done.
     */
    private void handleUploadImg(String imgUrl) {
        createImages.add(imgUrl);
        uploadImageAdapter.notifyDataSetChanged();
        setSubmitBtnStatus();
        countDown();
    }

    /**
     * Tints the button as active only when content is non-empty, at least one executor is
     * selected, and, for the daily subtype, at least one weekday is ticked. It changes only the
     * appearance; createTask repeats these checks and shows a toast for the first one that fails.
     */
    private void setSubmitBtnStatus() {
        String createContent = createContentText.getText().toString();
        if (TextUtils.isEmpty(createContent)) {
            setSubmitBtnSelected(false);
            return;
        }
        String teamMember = getTeamMember();
        if (TextUtils.isEmpty(teamMember)) {
            setSubmitBtnSelected(false);
            return;
        }
        int subType = getSubType();
        String weekDays = getWeekDays();
        if (subType == TaskSubType.DAILY.getCode() && TextUtils.isEmpty(weekDays)) {
            setSubmitBtnSelected(false);
            return;
        }

        setSubmitBtnSelected(true);
    }

    private void setSubmitBtnSelected(boolean selected) {
        if (selected) {
            submitText.setTextColor(getResources().getColor(R.color.common_blue));
            submitText.setBackgroundResource(R.drawable.button_round_blue);
        } else {
            submitText.setTextColor(getResources().getColor(R.color.common_blue_50));
            submitText.setBackgroundResource(R.drawable.button_round_blue_dark);
        }
    }

    /**
     * Joins the ids of non-null selected users with commas, dropping the trailing comma: ids 12
     * and 34 give "12,34". Returns null when the selection is empty or holds only nulls.
     */
    private String getTeamMember() {
        if (Utils.isEmpty(selectedUser)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (User user : selectedUser) {
            if (user != null) {
                sb.append(user.getId() + ",");
            }
        }
        if (sb.length() == 0) {
            return null;
        }
        return sb.substring(0, sb.length() - 1);
    }

    private String getTeamNames() {
        if (Utils.isEmpty(selectedUser)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (User user : selectedUser) {
            if (user != null) {
                sb.append(user.getUserName() + "、");
            }
        }
        if (sb.length() == 0) {
            return "";
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * The labels written here are the exact strings setWeekDays matches when it reads a task or a
     * draft back. Renaming one here without renaming it there would drop that day on reload. The
     * result is comma-joined in Monday-to-Sunday order, for example "周一,周三,周五", or null when no
     * day is ticked.
     */
    private String getWeekDays() {
        StringBuilder sb = new StringBuilder();
        if (week1Img.isSelected()) {
            sb.append("周一,");
        }
        if (week2Img.isSelected()) {
            sb.append("周二,");
        }
        if (week3Img.isSelected()) {
            sb.append("周三,");
        }
        if (week4Img.isSelected()) {
            sb.append("周四,");
        }
        if (week5Img.isSelected()) {
            sb.append("周五,");
        }
        if (week6Img.isSelected()) {
            sb.append("周六,");
        }
        if (week7Img.isSelected()) {
            sb.append("周日,");
        }
        if (sb.length() == 0) {
            return null;
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Only the wait tile gives WAIT_DO; any other tile, or none at all, gives MUST_DO.
     */
    private int getTaskType() {
        if (waitLLay.isSelected()) {
            return TaskType.WAIT_DO.getCode();
        }
        return TaskType.MUST_DO.getCode();
    }

    /**
     * Tests the tiles in order and falls through to QUARTERLY when none of the first four is
     * selected.
     */
    private int getSubType() {
        if (waitLLay.isSelected()) {
            return TaskSubType.WAIT.getCode();
        }
        if (dayLLay.isSelected()) {
            return TaskSubType.DAILY.getCode();
        }
        if (weekLLay.isSelected()) {
            return TaskSubType.WEEKLY.getCode();
        }
        if (monthLLay.isSelected()) {
            return TaskSubType.MONTHLY.getCode();
        }
        return TaskSubType.QUARTERLY.getCode();
    }

    /**
     * Called from initTeam's success callback. Without a current user the screen closes. Plain
     * create mode reads the draft file and passes its text through the handler to
     * fillDataFromDraft, where TextUtils.isEmpty covers a null or empty result. The other two
     * modes fetch the details of the previous or the edited task.
     */
    private void initData() {
        User user = MyApplication.getCurrentUser();
        if (user == null) {
            finish();
            return;
        }

        if (!isNext() && !isModify()) {
            String draft = FileUtil.readTextFile(mActivity, getDraftFileName());
            mHandler.sendMessage(mHandler.obtainMessage(GET_DRAFT_SUCCESS, draft));
            return;
        }

        // taskId is -1 only outside follow-up mode, so this picks modifyTaskId in modify mode and
        // taskId in follow-up mode.
        String url = "https://tasks.example/api/task/details?id=" +
                (taskId == -1 ? modifyTaskId : taskId);
        HttpUtils.commonGet(mActivity, url, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                BaseModel<Task> baseModel = GsonUtils.fromJson(result, new TypeToken<BaseModel<Task>>(){}.getType());
                if (baseModel == null) {
                    ToastUtil.showDefaultToast(mActivity, "无此任务信息");
                    mHandler.sendMessage(mHandler.obtainMessage(QUERY_TASK_FAIL));
                    return;
                }

                // Any code other than "00" shows the server's message and closes the screen
                // through QUERY_TASK_FAIL.
                if (!"00".equals(baseModel.getCode())) {
                    ToastUtil.showDefaultToast(mActivity, baseModel.getMessage());
                    mHandler.sendMessage(mHandler.obtainMessage(QUERY_TASK_FAIL));
                    return;
                }

                task = baseModel.getData();
                if (isNext()) {
                    mHandler.sendMessage(mHandler.obtainMessage(QUERY_PRE_TASK_INFO_SUCCESS));
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(QUERY_TASK_INFO_SUCCESS));
                }
            }
        });
    }

    /**
     * Applies the launch extras first and then the draft. An extra always wins, because each draft
     * field is read only when its matching extra is -1. Without a draft, only the extras and the
     * defaults set by the initialisers remain.
     */
    private void fillDataFromDraft(String draft) {
        if (executorIdFromOtherActivity > -1) {
            // The anonymous ArrayList subclass only builds a one-element list holding the executor
            // id.
            teamAdapter.setSelectedUser(new ArrayList<Long>() {{
                add(executorIdFromOtherActivity);
            }});
        }
        // Taken before the draft is parsed; the draft start time is compared against it below.
        long startMinTime = System.currentTimeMillis();
        if (startTimeFromOther != -1) {
            startTime = DateUtil.getNearTime(startTimeFromOther, true);
            startTimeText.setText(DateUtil.format2StartTime(startTime));
        }
        if (useTimeFromOther != -1) {
            useTimeText.setText(useTimeFromOther + "分钟");
        }
        if (TextUtils.isEmpty(draft)) {
            return;
        }
        // Parses the JSON that goBackOfCreate wrote from getInputData, so the keys match that
        // method.
        JSONObject draftJson = JSONObject.parseObject(draft);
        String createContent = draftJson.getString("introduce");
        createContentText.setText(TextUtils.isEmpty(createContent) ? "" : createContent);
        String createImgStr = draftJson.getString("images");
        if (!TextUtils.isEmpty(createImgStr)) {
            // Draft images are URLs already on the server; they are added back to createImages
            // without another upload.
            createImages.addAll(Arrays.asList(createImgStr.split(",")));
            uploadImageAdapter.notifyDataSetChanged();
        }
        if (startTimeFromOther == -1) {
            startTime = draftJson.getLongValue("startTime");
            // getLongValue returns 0 for a missing key, so a missing start time is replaced here
            // as well as one at or before load time.
            if (startTime <= startMinTime) {
                startTime = DateUtil.getNearTime(startMinTime, true);
            }
            startTimeText.setText(DateUtil.format2StartTime(startTime));
        }
        if (useTimeFromOther == -1) {
            // getIntValue returns 0 for a missing key, so a draft without useTime shows 0 minutes.
            useTimeText.setText(draftJson.getIntValue("useTime") + "分钟");
        }
        if (executorIdFromOtherActivity == -1) {
            // Stored as the comma-joined ids from getTeamMember. Each piece goes through
            // Long.valueOf, so a non-numeric piece throws NumberFormatException.
            String executorId = draftJson.getString("executorId");
            if (!TextUtils.isEmpty(executorId)) {
                String[] executorIds = executorId.split(",");
                List<Long> userIds = new ArrayList<>();
                for (String id : executorIds) {
                    userIds.add(Long.valueOf(id));
                }
                teamAdapter.setSelectedUser(userIds);
            }
        }
        // An unknown subtype code leaves the wait tile set by initTaskType. Selecting the daily
        // tile also ticks Monday to Friday when no day is ticked.
        int subType = draftJson.getIntValue("subType");
        if (subType == TaskSubType.WAIT.getCode()) {
            setTaskTypeSelected(waitLLay, waitImg, waitText);
        } else if (subType == TaskSubType.DAILY.getCode()) {
            setTaskTypeSelected(dayLLay, dayImg, dayText);
        } else if (subType == TaskSubType.WEEKLY.getCode()) {
            setTaskTypeSelected(weekLLay, weekImg, weekText);
        } else if (subType == TaskSubType.MONTHLY.getCode()) {
            setTaskTypeSelected(monthLLay, monthImg, monthText);
        } else if (subType == TaskSubType.QUARTERLY.getCode()) {
            setTaskTypeSelected(seasonLLay, seasonImg, seasonText);
        }
        if (subType == TaskSubType.DAILY.getCode()) {
            String weekDaysStr = draftJson.getString("weekDays");
            if (!TextUtils.isEmpty(weekDaysStr)) {
                setWeekDays(weekDaysStr);
            } else if (!isWeekDaySelected()) {
                // Without saved days Monday to Friday are ticked, unless selecting the daily type
                // above has already ticked them (a second toggle would untick them again).
                setWeekDaySelected(week1Img);
                setWeekDaySelected(week2Img);
                setWeekDaySelected(week3Img);
                setWeekDaySelected(week4Img);
                setWeekDaySelected(week5Img);
            }
        }
        // Values 1, 2 and 5 match getAlarmType; any other value keeps the first tile set by
        // initAlarmType.
        int alarmType = draftJson.getIntValue("alarmClock");
        if (alarmType == 1) {
            setAlarmTypeSelected(alarmOneLLay, alarmOneImg, alarmOneText);
        } else if (alarmType == 2) {
            setAlarmTypeSelected(alarmTwoLLay, alarmTwoImg, alarmTwoText);
        } else if (alarmType == 5) {
            setAlarmTypeSelected(alarmFiveLLay, alarmFiveImg, alarmFiveText);
        }
        // An unknown source code keeps the camera tile set by initPhotoType.
        int imageSource = draftJson.getIntValue("imageSource");
        if (imageSource == ImageSource.CAMERA.getCode()) {
            setPhotoTypeSelected(cameraLLay, cameraImg, cameraText);
        } else if (imageSource == ImageSource.GALLERY.getCode()) {
            setPhotoTypeSelected(galleryLLay, galleryImg, galleryText);
        }

        Utils.showSoftInputFromWindow(createContentText);
    }

    private void setWeekDays(String weekDaysStr) {
        // Clear every weekday before applying the saved list. setWeekDaySelected toggles
        // rather than sets, and selecting the daily type may already have
        // ticked Monday to Friday. Applying the saved days on top of that would switch
        // some of them off again.
        noWeekDaySelected();
        // Labels that match no day are skipped. A duplicate label toggles the same day twice, so
        // "周一,周一" leaves Monday unticked.
        String[] weekDays = weekDaysStr.split(",");
        for (String day : weekDays) {
            if ("周一".equals(day)) {
                setWeekDaySelected(week1Img);
            } else if ("周二".equals(day)) {
                setWeekDaySelected(week2Img);
            } else if ("周三".equals(day)) {
                setWeekDaySelected(week3Img);
            } else if ("周四".equals(day)) {
                setWeekDaySelected(week4Img);
            } else if ("周五".equals(day)) {
                setWeekDaySelected(week5Img);
            } else if ("周六".equals(day)) {
                setWeekDaySelected(week6Img);
            } else if ("周日".equals(day)) {
                setWeekDaySelected(week7Img);
            }
        }
    }

    /**
     * Fills the read-only panel with the previous task and then calls fillDataFromTask, so the
     * form starts as a copy of that task. Both images and createImages then hold the same URLs,
     * and deleteUploadImg relies on that to keep the inherited images on the server.
     */
    private void fillDataFromPrevious() {
        creatorText.setText(task.getCreatorName());
        createTimeText.setText(DateUtil.formatDate(task.getStartTime(), "MM-dd HH:mm", null));
        titleText.setText(TaskUtil.getTaskTitle(task));

        String creatorImgStr = ImageUtils.getHeadImgStr(mActivity, task.getCreatorId(), true);
        ImageUtils.loadImage(mActivity, creatorImgStr, R.mipmap.default_head, creatorImg,
                new CenterCrop(),
                new RoundedCorners(Utils.dip2px(mActivity, 4.0F)));
        String executorImgStr = ImageUtils.getHeadImgStr(mActivity, task.getExecutorId(), true);
        ImageUtils.loadImage(mActivity, executorImgStr, R.mipmap.default_head, executorImg,
                new CenterCrop(),
                new RoundedCorners(Utils.dip2px(mActivity, 4.0F)));
        executorText.setText(task.getExecutorName());
        reportAddressText.setText(task.getReportAddress());
        reportContentText.setText(task.getReportContent());
        // The result of getTypeByCode is dereferenced directly, so it has to return a status for
        // every code the server sends.
        reportStatusText.setText(TaskReportStatus.getTypeByCode(task.getReportStatus()).getShowName());

        // SMOOTHLY gets the dp100 width and the time colour, NOT_SMOOTHLY gets dp60 and red; any
        // other status keeps the layout's width and colour.
        ViewGroup.LayoutParams lp = reportStatusText.getLayoutParams();
        if (task.getReportStatus() == TaskReportStatus.SMOOTHLY.getCode()) {
            lp.width = mActivity.getResources().getDimensionPixelSize(R.dimen.dp100);
            reportStatusText.setTextColor(mActivity.getResources().getColor(R.color.time_color));
        } else if (task.getReportStatus() == TaskReportStatus.NOT_SMOOTHLY.getCode()) {
            lp.width = mActivity.getResources().getDimensionPixelSize(R.dimen.dp60);
            reportStatusText.setTextColor(mActivity.getResources().getColor(R.color.common_red2));
        }
        reportStatusText.setLayoutParams(lp);

        reportTimeText.setText(TaskUtil.getReportTime(task));
        operateTimeText.setVisibility(View.VISIBLE);
        // Shows the planned use time and the executed use time as "planned/executed".
        operateTimeText.setText(task.getUseTime() + "/" + task.getExecuteUseTime());

        // An empty image string hides the grid. Otherwise the shared list is cleared and refilled
        // in place, and the adapter is notified.
        if (TextUtils.isEmpty(task.getImages())) {
            imagesRView.setVisibility(View.GONE);
        } else {
            imagesRView.setVisibility(View.VISIBLE);
            String[] split = task.getImages().split(",");
            images.clear();
            images.addAll(Arrays.asList(split));
            imagesRView.getAdapter().notifyDataSetChanged();
        }

        if (TextUtils.isEmpty(task.getReportImages())) {
            reportImagesRView.setVisibility(View.GONE);
        } else {
            reportImagesRView.setVisibility(View.VISIBLE);
            String[] split = task.getReportImages().split(",");
            reportImages.clear();
            reportImages.addAll(Arrays.asList(split));
            reportImagesRView.getAdapter().notifyDataSetChanged();
        }

        fillDataFromTask();
    }

    /**
     * Copies a task into the form: content, images, use time, one executor, type tile, weekdays,
     * start time, alarm and image source. It runs directly in modify mode and after the
     * previous-task panel in follow-up mode.
     */
    private void fillDataFromTask() {
        createContentText.setText(task.getIntroduce());
        if (!TextUtils.isEmpty(task.getImages())) {
            String[] split = task.getImages().split(",");
            // Appends to createImages without clearing it first.
            createImages.addAll(Arrays.asList(split));
            uploadImageAdapter.notifyDataSetChanged();
        }
        useTimeText.setText(task.getUseTime() + "分钟");
        teamAdapter.setSelectedUser(new ArrayList<Long>() {{
            add(task.getExecutorId());
        }});
        int subType = task.getSubType();
        // The type is checked before the subtype, so a WAIT_DO task shows the wait tile whatever
        // its subtype.
        if (task.getType() == TaskType.WAIT_DO.getCode()) {
            setTaskTypeSelected(waitLLay, waitImg, waitText);
        } else if (subType == TaskSubType.DAILY.getCode()) {
            setTaskTypeSelected(dayLLay, dayImg, dayText);
        } else if (subType == TaskSubType.WEEKLY.getCode()) {
            setTaskTypeSelected(weekLLay, weekImg, weekText);
        } else if (subType == TaskSubType.MONTHLY.getCode()) {
            setTaskTypeSelected(monthLLay, monthImg, monthText);
        } else if (subType == TaskSubType.QUARTERLY.getCode()) {
            setTaskTypeSelected(seasonLLay, seasonImg, seasonText);
        }
        // Saved days are applied only to a daily task that has them; otherwise selecting the daily
        // tile above has already ticked Monday to Friday if no day was ticked.
        if (subType == TaskSubType.DAILY.getCode() && !TextUtils.isEmpty(task.getWeekDays())) {
            setWeekDays(task.getWeekDays());
        }
        // A start time at or before now is replaced by getNearTime of the current clock, so a past
        // start is not carried into the form.
        startTime = task.getStartTime();
        if (startTime <= System.currentTimeMillis()) {
            startTime = DateUtil.getNearTime(System.currentTimeMillis(), true);
        }
        startTimeText.setText(DateUtil.format2StartTime(startTime));
        if (task.getAlarmClock() == 1) {
            setAlarmTypeSelected(alarmOneLLay, alarmOneImg, alarmOneText);
        } else if (task.getAlarmClock() == 2) {
            setAlarmTypeSelected(alarmTwoLLay, alarmTwoImg, alarmTwoText);
        } else if (task.getAlarmClock() == 5) {
            setAlarmTypeSelected(alarmFiveLLay, alarmFiveImg, alarmFiveText);
        }
        if (task.getImageSource() == ImageSource.CAMERA.getCode()) {
            setPhotoTypeSelected(cameraLLay, cameraImg, cameraText);
        } else if (task.getImageSource() == ImageSource.GALLERY.getCode()) {
            setPhotoTypeSelected(galleryLLay, galleryImg, galleryText);
        }

        Utils.showSoftInputFromWindow(createContentText);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backLLay:
                goBack();
                break;
            case R.id.submitText:
                createTask();
                break;
            case R.id.subUseTimeImg:
                updateUseTime(false);
                break;
            case R.id.addUseTimeImg:
                updateUseTime(true);
                break;
            case R.id.waitLLay:
                setTaskTypeSelected(waitLLay, waitImg, waitText);
                break;
            case R.id.dayLLay:
                setTaskTypeSelected(dayLLay, dayImg, dayText);
                break;
            case R.id.weekLLay:
                setTaskTypeSelected(weekLLay, weekImg, weekText);
                break;
            case R.id.monthLLay:
                setTaskTypeSelected(monthLLay, monthImg, monthText);
                break;
            case R.id.seasonLLay:
                setTaskTypeSelected(seasonLLay, seasonImg, seasonText);
                break;
            case R.id.alarmOneLLay:
                setAlarmTypeSelected(alarmOneLLay, alarmOneImg, alarmOneText);
                break;
            case R.id.alarmTwoLLay:
                setAlarmTypeSelected(alarmTwoLLay, alarmTwoImg, alarmTwoText);
                break;
            case R.id.alarmFiveLLay:
                setAlarmTypeSelected(alarmFiveLLay, alarmFiveImg, alarmFiveText);
                break;
            case R.id.cameraLLay:
                setPhotoTypeSelected(cameraLLay, cameraImg, cameraText);
                break;
            case R.id.galleryLLay:
                setPhotoTypeSelected(galleryLLay, galleryImg, galleryText);
                break;
            case R.id.week1LLay:
                setWeekDaySelected(week1Img);
                break;
            case R.id.week2LLay:
                setWeekDaySelected(week2Img);
                break;
            case R.id.week3LLay:
                setWeekDaySelected(week3Img);
                break;
            case R.id.week4LLay:
                setWeekDaySelected(week4Img);
                break;
            case R.id.week5LLay:
                setWeekDaySelected(week5Img);
                break;
            case R.id.week6LLay:
                setWeekDaySelected(week6Img);
                break;
            case R.id.week7LLay:
                setWeekDaySelected(week7Img);
                break;
        }
    }

    /**
     * Toggles the day rather than setting it: calling this on a ticked day unticks it. Callers
     * that need a fixed state first check isWeekDaySelected or clear the days with
     * noWeekDaySelected.
     */
    private void setWeekDaySelected(ImageView imageView) {
        if (imageView.isSelected()) {
            imageView.setSelected(false);
            imageView.setImageResource(R.mipmap.week_unselected);
        } else {
            imageView.setSelected(true);
            imageView.setImageResource(R.mipmap.week_selected);
        }

        setSubmitBtnStatus();
    }

    /**
     * Steps by 15 minutes with a floor of 15 and no upper bound: minus on 30 gives 15, minus on 15
     * stays 15, and minus on 20 gives 15 rather than 5.
     */
    private void updateUseTime(boolean isAdd) {
        int useTime = getUseTime();
        if (isAdd) {
            useTime += 15;
        } else {
            if (useTime - 15 >= 15) {
                useTime -= 15;
            } else {
                useTime = 15;
            }
        }
        useTimeText.setText(useTime + "分钟");
    }

    /**
     * Parses the number before the two-character unit suffix: "45分钟" gives 45. The label must hold
     * a number followed by that suffix, or parseInt throws.
     */
    private int getUseTime() {
        String useTimeStr = useTimeText.getText().toString();
        return Integer.parseInt(useTimeStr.substring(0, useTimeStr.length() - 2));
    }

    /**
     * Resets both tiles and then marks the given one. The icon is chosen by comparing imageView
     * with cameraImg, so any other view gets the gallery icon.
     */
    private void setPhotoTypeSelected(LinearLayout linearLayout, ImageView imageView, TextView textView) {
        cameraLLay.setSelected(false);
        cameraImg.setImageResource(R.mipmap.camera_unselected);
        cameraText.setTextColor(getResources().getColor(R.color.bg_666666));
        galleryLLay.setSelected(false);
        galleryImg.setImageResource(R.mipmap.gallery_unselected);
        galleryText.setTextColor(getResources().getColor(R.color.bg_666666));
        linearLayout.setSelected(true);
        imageView.setImageResource(imageView == cameraImg ? R.mipmap.camera_selected : R.mipmap.gallery_selected);
        textView.setTextColor(getResources().getColor(R.color.White));
    }

    /**
     * Gallery whenever the camera tile is not selected.
     */
    private int getPhotoType() {
        if (cameraLLay.isSelected()) {
            return ImageSource.CAMERA.getCode();
        }
        return ImageSource.GALLERY.getCode();
    }

    /**
     * Works like a radio group: all three tiles are reset before the given one is selected.
     */
    private void setAlarmTypeSelected(LinearLayout linearLayout, ImageView imageView, TextView textView) {
        setAlarmTypeUnselected(alarmOneLLay, alarmOneImg, alarmOneText);
        setAlarmTypeUnselected(alarmTwoLLay, alarmTwoImg, alarmTwoText);
        setAlarmTypeUnselected(alarmFiveLLay, alarmFiveImg, alarmFiveText);

        linearLayout.setSelected(true);
        imageView.setImageResource(R.mipmap.alarm_selected);
        textView.setTextColor(getResources().getColor(R.color.White));
    }

    private void setAlarmTypeUnselected(LinearLayout linearLayout, ImageView imageView, TextView textView) {
        linearLayout.setSelected(false);
        imageView.setImageResource(R.mipmap.alarm_unselected);
        textView.setTextColor(getResources().getColor(R.color.bg_666666));
    }

    /**
     * Returns 1, 2 or 5 for the first, second or third tile; 5 also covers the case where none is
     * selected.
     */
    private int getAlarmType() {
        if (alarmOneLLay.isSelected()) {
            return 1;
        }
        if (alarmTwoLLay.isSelected()) {
            return 2;
        }
        return 5;
    }

    /**
     * Works like a radio group: every tile is reset, and the chosen one gets the wait or must
     * icon. The daily tile shows the weekday row and ticks Monday to Friday when no day is ticked.
     * Any other tile hides the row but keeps its ticks; getInputData ignores them for non-daily
     * subtypes.
     */
    private void setTaskTypeSelected(LinearLayout linearLayout, ImageView imageView, TextView textView) {
        setTaskTypeUnselected(waitLLay, waitImg, waitText);
        setTaskTypeUnselected(dayLLay, dayImg, dayText);
        setTaskTypeUnselected(weekLLay, weekImg, weekText);
        setTaskTypeUnselected(monthLLay, monthImg, monthText);
        setTaskTypeUnselected(seasonLLay, seasonImg, seasonText);

        if (linearLayout == waitLLay) {
            linearLayout.setSelected(true);
            imageView.setImageResource(R.mipmap.wait_type_selected);
            textView.setTextColor(getResources().getColor(R.color.White));
        } else {
            linearLayout.setSelected(true);
            imageView.setImageResource(R.mipmap.must_type_selected);
            textView.setTextColor(getResources().getColor(R.color.White));
        }

        if (linearLayout == dayLLay) {
            weekRLay.setVisibility(View.VISIBLE);
            if (!isWeekDaySelected()) {
                // 如果没有选周几，默认选中周一至周五
                setWeekDaySelected(week1Img);
                setWeekDaySelected(week2Img);
                setWeekDaySelected(week3Img);
                setWeekDaySelected(week4Img);
                setWeekDaySelected(week5Img);
            }
        } else {
            weekRLay.setVisibility(View.GONE);
        }

        // Called last, so the button reflects the new subtype and any days ticked above.
        setSubmitBtnStatus();
    }

    private void setTaskTypeUnselected(LinearLayout linearLayout, ImageView imageView, TextView textView) {
        if (linearLayout == waitLLay) {
            linearLayout.setSelected(false);
            imageView.setImageResource(R.mipmap.wait_type_unselected);
            textView.setTextColor(getResources().getColor(R.color.bg_666666));
        } else {
            linearLayout.setSelected(false);
            imageView.setImageResource(R.mipmap.must_type_unselected);
            textView.setTextColor(getResources().getColor(R.color.bg_666666));
        }
    }

    /**
     * Follow-up mode deletes this form's own uploads and closes. Modify mode closes without
     * touching images. Plain create mode may offer to save a draft.
     */
    private void goBack() {
        if (isNext()) {
            deleteUploadImg();
            finish();
        } else if (isModify()) {
            finish();
        } else {
            goBackOfCreate();
        }
    }

    /**
     * Closes without asking when the form still matches these defaults: no content, no images, no
     * executor, 30 minutes, wait type, first alarm tile and camera source. Start time and weekdays
     * are not compared. Otherwise it asks: not saving deletes the uploaded images and any earlier
     * draft, while saving writes the getInputData JSON for fillDataFromDraft to read next time.
     */
    private void goBackOfCreate() {
        JsonObject jo = getInputData();
        boolean onlyDefault = !jo.has("introduce") || "".equals(jo.get("introduce").getAsString());
        onlyDefault = onlyDefault && !jo.has("images");
        onlyDefault = onlyDefault && !jo.has("executorId");
        onlyDefault = onlyDefault && jo.get("useTime").getAsInt() == 30;
        onlyDefault = onlyDefault && jo.get("type").getAsInt() == TaskType.WAIT_DO.getCode();
        onlyDefault = onlyDefault && jo.get("alarmClock").getAsInt() == 1;
        onlyDefault = onlyDefault && jo.get("imageSource").getAsInt() == ImageSource.CAMERA.getCode();
        if (onlyDefault) {
            finish();
            return;
        }
        TipTwoDialog tipDialog =
                new TipTwoDialog(this, "保存此次编辑的草稿？", null,
                        "不保存", "保存",
                        new TipTwoDialog.DialogOnclick() {
                            @Override
                            public void onLeftClick() {
                                deleteUploadImg();
                                // Not saving also removes an earlier draft, so the next plain
                                // create opens with empty fields.
                                FileUtil.deleteFile(mActivity, getDraftFileName());
                                finish();
                            }

                            @Override
                            public void onRightClick() {
                                FileUtil.writeTextFile(mActivity, jo.toString(), getDraftFileName());
                                finish();
                            }
                        });
        tipDialog.show();
    }

    /**
     * User id 42, for example, gives "draft42.txt".
     */
    private String getDraftFileName() {
        return DRAFT_FILE_NAME + MyApplication.getCurrentUserId() + ".txt";
    }

    /**
     * Builds the JSON used both for submission and for drafts. Optional keys (introduce, images,
     * executorId, weekDays) are added only when non-empty, so callers test them with has().
     * weekDays is added only for the daily subtype.
     */
    private JsonObject getInputData() {
        JsonObject jo = new JsonObject();
        jo.addProperty("type", getTaskType());
        int subType = getSubType();
        jo.addProperty("subType", subType);
        String createContent = createContentText.getText().toString();
        if (!TextUtils.isEmpty(createContent)) {
            jo.addProperty("introduce", createContent);
        }
        if (!Utils.isEmpty(createImages)) {
            jo.addProperty("images", TextUtils.join(",", createImages));
        }
        jo.addProperty("startTime", startTime);
        int useTime = getUseTime();
        // endTime is startTime plus useTime minutes: a start of 1,000,000 ms and 30 minutes gives
        // 1,000,000 + 30 × 60,000 = 2,800,000.
        jo.addProperty("endTime", startTime + 60L * useTime * 1000L);
        jo.addProperty("useTime", useTime);
        jo.addProperty("alarmClock", getAlarmType());
        jo.addProperty("imageSource", getPhotoType());
        String teamMember = getTeamMember();
        if (!TextUtils.isEmpty(teamMember)) {
            jo.addProperty("executorId", teamMember);
        }
        if (subType == TaskSubType.DAILY.getCode()) {
            String weekDays = getWeekDays();
            if (!TextUtils.isEmpty(weekDays)) {
                jo.addProperty("weekDays", weekDays);
            }
        }
        return jo;
    }

    /**
     * Checks the same conditions as setSubmitBtnStatus, in the same order, and shows a toast for
     * the first one that fails. TaskUtil.checkValidTime then judges the range: result 3 blocks
     * submission, result 1 moves endTime one millisecond earlier, and any other result leaves it.
     * Modify mode continues in modifyTask; otherwise the task is added, with parentId set in
     * follow-up mode.
     */
    private void createTask() {
        JsonObject jo = getInputData();
        if (!jo.has("introduce")) {
            ToastUtil.showDefaultToast(mActivity, "任务内容未填写");
            return;
        }
        if (!jo.has("executorId")) {
            ToastUtil.showDefaultToast(mActivity, "执行人员未选择");
            return;
        }
        if (jo.get("subType").getAsInt() == TaskSubType.DAILY.getCode() && !jo.has("weekDays")) {
            ToastUtil.showDefaultToast(mActivity, "每日未选择");
            return;
        }
        // Local copies read back from the JSON; this startTime shadows the field.
        long startTime = jo.get("startTime").getAsLong();
        long endTime = jo.get("endTime").getAsLong();
        int resultType = TaskUtil.checkValidTime(startTime, endTime);
        if (resultType == 3) {
            ToastUtil.showDefaultToast(mActivity, "开始时间和结束时间必须在同一天");
            return;
        } else if (resultType == 1) {
            jo.addProperty("endTime", endTime - 1);
        }
        if (modifyTaskId != null && modifyTaskId != -1) {
            modifyTask(jo);
            return;
        }
        if (taskId != null && taskId != -1) {
            jo.addProperty("parentId", taskId);
        }

        loadingDialog.show("发送中...");
        // On success the draft file is deleted and the screen closes after the short SEND_SUCCESS
        // delay. Follow-up submissions delete the draft file too.
        HttpUtils.commonPostOfJson(mActivity, "https://tasks.example/api/task/add", jo.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                BaseModel baseModel = GsonUtils.fromJson(result, new TypeToken<BaseModel>(){}.getType());
                // The return value of handleBaseModel decides success; on failure only the dialog
                // closes, and the form stays for another attempt.
                if (!Utils.handleBaseModel(mActivity, baseModel, result)) {
                    // Posted through mHandler, so the dismiss runs on the main thread.
                    mHandler.post(() -> loadingDialog.dismiss());
                    return;
                }

                FileUtil.deleteFile(mActivity, getDraftFileName());
                ToastUtil.showDefaultToast(mActivity, "发送成功");
                mHandler.sendMessage(mHandler.obtainMessage(SEND_SUCCESS));
            }

            @Override
            public void onFail(String result) {
                mHandler.post(() -> loadingDialog.dismiss());
            }
        });
    }

    /**
     * Adds the edited task's id and isAllTasks=true to the validated JSON and posts an update. The
     * dialog is dismissed before the response is checked, and success reaches the caller as
     * RESULT_CODE_MODIFY_SUCCESS through MODIFY_SUCCESS.
     */
    private void modifyTask(JsonObject jo) {
        jo.addProperty("id", modifyTaskId);
        jo.addProperty("isAllTasks", true);
        loadingDialog.show("发送中...");
        HttpUtils.commonPostOfJson(mActivity, "https://tasks.example/api/task/update", jo.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                mHandler.post(() -> loadingDialog.dismiss());

                BaseModel baseModel = GsonUtils.fromJson(result, new TypeToken<BaseModel>(){}.getType());
                if (!Utils.handleBaseModel(mActivity, baseModel, result)) {
                    return;
                }

                ToastUtil.showDefaultToast(mActivity, "发送成功");
                mHandler.sendMessage(mHandler.obtainMessage(MODIFY_SUCCESS));
            }

            @Override
            public void onFail(String result) {
                mHandler.post(() -> loadingDialog.dismiss());
            }
        });
    }

    /**
     * Deletes from the server every URL in createImages that is not in images, the previous task's
     * list. In modify mode nothing is deleted.
     */
    private void deleteUploadImg() {
        if (Utils.isEmpty(createImages)) {
            return;
        }
        if (isModify()) {
            // 修改任务时，不删除图片
            return;
        }
        List<String> deleteFiles = new ArrayList<>();
        for (String imgUrl : createImages) {
            if (!images.contains(imgUrl)) {
                deleteFiles.add(imgUrl);
            }
        }
        TaskUtil.deleteImgFromServer(mActivity, deleteFiles);
    }

    /**
     * Removes one image from the form. The server copy is deleted too unless the screen is in
     * modify mode or the URL came from the previous task. position indexes createImages, so it
     * must match the adapter's order.
     */
    private void deleteUploadImg(int position, String deleteUrl) {
        if (!isModify()) {
            if (!images.contains(deleteUrl)) {
                List<String> deleteFiles = new ArrayList<>();
                deleteFiles.add(deleteUrl);
                TaskUtil.deleteImgFromServer(mActivity, deleteFiles);
            }
        }
        createImages.remove(position);
        uploadImageAdapter.notifyDataSetChanged();

        setSubmitBtnStatus();
    }

    /**
     * True only when a modifyTaskId extra other than the -1 default was passed.
     */
    private boolean isModify() {
        if (modifyTaskId != null && modifyTaskId != -1) {
            return true;
        }
        return false;
    }

    /**
     * True only when a taskId extra other than the -1 default was passed.
     */
    private boolean isNext() {
        if (taskId != null && taskId != -1) {
            return true;
        }
        return false;
    }

    /**
     * System back takes the same path as the header back button, so drafts and uploaded images are
     * handled the same way.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * True as soon as any of the seven days is ticked.
     */
    private boolean isWeekDaySelected() {
        if (week1Img.isSelected()) {
            return true;
        }
        if (week2Img.isSelected()) {
            return true;
        }
        if (week3Img.isSelected()) {
            return true;
        }
        if (week4Img.isSelected()) {
            return true;
        }
        if (week5Img.isSelected()) {
            return true;
        }
        if (week6Img.isSelected()) {
            return true;
        }
        if (week7Img.isSelected()) {
            return true;
        }
        return false;
    }

    /**
     * Unticks every ticked day and resets its icon. Unlike setWeekDaySelected it does not refresh
     * the submit button; in setWeekDays the toggles that follow do that.
     */
    private void noWeekDaySelected() {
        if (week1Img.isSelected()) {
            week1Img.setSelected(false);
            week1Img.setImageResource(R.mipmap.week_unselected);
        }
        if (week2Img.isSelected()) {
            week2Img.setSelected(false);
            week2Img.setImageResource(R.mipmap.week_unselected);
        }
        if (week3Img.isSelected()) {
            week3Img.setSelected(false);
            week3Img.setImageResource(R.mipmap.week_unselected);
        }
        if (week4Img.isSelected()) {
            week4Img.setSelected(false);
            week4Img.setImageResource(R.mipmap.week_unselected);
        }
        if (week5Img.isSelected()) {
            week5Img.setSelected(false);
            week5Img.setImageResource(R.mipmap.week_unselected);
        }
        if (week6Img.isSelected()) {
            week6Img.setSelected(false);
            week6Img.setImageResource(R.mipmap.week_unselected);
        }
        if (week7Img.isSelected()) {
            week7Img.setSelected(false);
            week7Img.setImageResource(R.mipmap.week_unselected);
        }
    }
}
