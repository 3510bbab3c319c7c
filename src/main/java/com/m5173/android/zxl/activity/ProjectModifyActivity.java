/*
 * Lets the user edit one existing project through five lifecycle stages: new, design, developing,
 * online and offline. onCreate wires every view, reads the project id from the intent and fetches
 * the project details. The result goes through a main-thread Handler to setInput, which fills all
 * five stage forms and selects the tab for the project's current status. Selecting a tab shows
 * that stage's form and fetches a per-status count; setLevel later parses that count back out of
 * the displayed text to clamp the level field. Picked images upload in the background, come back
 * as handler messages and count down a latch that hides the loading dialog. Submit builds the
 * Project from the selected stage with getInput, posts it as JSON, broadcasts the change and
 * finishes.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.PictureSelectorAdapter;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.PictureType;
import com.m5173.android.zxl.enums.ProjectStatus;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Project;
import com.m5173.android.zxl.util.CommonConstants;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ProjectUtil;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.GridEqualItemDecoration;
import com.m5173.android.zxl.view.datepicker.MyDatePicker2;
import com.m5173.android.zxl.view.datepicker.MyDatePicker3;
import com.m5173.android.zxl.view.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Acts as the click listener for the back button, submit, the five tabs and the three checkmark
 * images. It is also the TextWatcher for the name, promoter and introduction fields, so each edit
 * there re-evaluates whether submit is enabled.
 */
public class ProjectModifyActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    /**
     * Message codes for mHandler. Network and upload callbacks send these instead of touching
     * views directly, so the matching UI work runs in handleMessage on the main looper.
     */
    private static final int IMG_UPLOAD_SUCCESS = 1001;
    private static final int IMG_UPLOAD_FAIL = 1002;
    private static final int QUERY_PROJECT_SUCCESS = 1003;
    private static final int QUERY_PROJECT_FAIL = 1004;

    private EditText projectNameEdit;
    private EditText promoterNameEdit;
    private EditText introduceText;
    private TextView submitText;
    private RecyclerView projectImagesRView;
    /**
     * Image URLs shown in the grid. The same list instance is passed to PictureSelectorAdapter, so
     * every add or remove here must be followed by notifyDataSetChanged. It is split on commas
     * when loaded and joined with commas on submit.
     */
    private ArrayList<String> projectImages = new ArrayList<>();
    private LoadingDialog loadingDialog;

    private TextView newProjectTab;
    private TextView designTab;
    private TextView developTab;
    private TextView onLineTab;
    private TextView offlineTab;

    private LinearLayout newProjectLayout;
    private LinearLayout designLayout;
    private LinearLayout developLayout;
    private LinearLayout onLineLayout;
    private LinearLayout offlineLayout;

    private EditText newProjectLevelEdit;
    private EditText headNameEdit;
    private TextView newProjectCountText;

    private EditText modaoUrlEdit;
    private EditText designLevelEdit;
    private EditText designTeamEdit;
    private EditText designAcceptorNameEdit;
    private EditText designReporterNameEdit;
    private ImageView designAcceptorIsAdoptionSummaryImg;
    private TextView designReportTimeText;
    private TextView designStartTimeText;
    private TextView designEndTimeText;
    private TextView designCountText;
    private LinearLayout designReportTimeLLay;
    private LinearLayout designStartTimeLLay;
    private LinearLayout designEndTimeLLay;

    private EditText developModaoUrlEdit;
    private EditText developLevelEdit;
    private EditText developTeamEdit;
    private EditText developAcceptorNameEdit;
    private EditText developReporterNameEdit;
    private ImageView developAcceptorIsAdoptionSummaryImg;
    private TextView developReportTimeText;
    private TextView developStartTimeText;
    private TextView developEndTimeText;
    private TextView developCountText;
    private LinearLayout developReportTimeLLay;
    private LinearLayout developStartTimeLLay;
    private LinearLayout developEndTimeLLay;

    private EditText onLineLevelEdit;
    private EditText onLineReporterNameEdit;
    private TextView onLineReportTimeText;
    private EditText onLineHeadNameEdit;
    private ImageView onLineHeaderIsAdoptionSummaryImg;
    private TextView onLineCountText;
    private LinearLayout onLineReportTimeLLay;

    private EditText offlineLevelEdit;
    private TextView offlineCountText;

    /**
     * Null until the detail query succeeds. getInput writes the edited values back into this same
     * object, and setButtonSelect reads its status and new-project level to adjust the displayed
     * count.
     */
    private Project project;
    /**
     * Taken from the "projectId" extra, or -1 when the extra is absent. It is used in the detail
     * URL and in the change broadcast after a successful update.
     */
    private Long projectId;

    private PictureSelectorAdapter pictureSelectorAdapter;
    /**
     * Recreated for each upload batch with a count equal to the number of picked images. Nothing
     * ever waits on it. countDown only checks getCount on the main thread to decide when to hide
     * the dialog.
     */
    private CountDownLatch countDownLatch;

    /**
     * Starts this screen, putting the id under the "projectId" key that initView reads back.
     */
    public static void actionStart(Context context, Long id) {
        context.startActivity(new Intent(context, ProjectModifyActivity.class).putExtra("projectId", id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_modify);
        initView();
    }

    /**
     * Every view must be bound before queryProjectById runs, because its success path fills all of
     * these fields. initBottomView runs before the stage layouts attach textWatcher, because
     * afterTextChanged reads the tab fields.
     */
    private void initView() {
        loadingDialog = new LoadingDialog(mActivity);
        initTopView();
        initBottomView();
        initNewProjectLayout();
        initDesignLayout();
        initDevelopLayout();
        initOnLineLayout();
        initOfflineLayout();
        // A missing extra yields -1, which is still sent to the server. A failed or rejected
        // response then finishes the screen.
        projectId = getIntent().getLongExtra("projectId", -1L);
        queryProjectById();
    }

    private void initNewProjectLayout() {
        newProjectLevelEdit = findViewById(R.id.newProjectLevelEdit);
        headNameEdit = findViewById(R.id.headNameEdit);
        newProjectCountText = findViewById(R.id.newProjectCountText);

        // The shared textWatcher field already exists here, because field initializers run when
        // the activity is constructed, before onCreate.
        newProjectLevelEdit.addTextChangedListener(textWatcher);
    }

    private void initDesignLayout() {
        modaoUrlEdit = findViewById(R.id.modaoUrlEdit);
        designLevelEdit = findViewById(R.id.designLevelEdit);
        designTeamEdit = findViewById(R.id.designTeamEdit);
        designAcceptorNameEdit = findViewById(R.id.designAcceptorNameEdit);
        designReporterNameEdit = findViewById(R.id.designReporterNameEdit);
        designAcceptorIsAdoptionSummaryImg = findViewById(R.id.designAcceptorIsAdoptionSummaryImg);
        designReportTimeText = findViewById(R.id.designReportTimeText);
        designStartTimeText = findViewById(R.id.designStartTimeText);
        designEndTimeText = findViewById(R.id.designEndTimeText);
        designCountText = findViewById(R.id.designCountText);

        designReportTimeLLay = findViewById(R.id.designReportTimeLLay);
        designStartTimeLLay = findViewById(R.id.designStartTimeLLay);
        designEndTimeLLay = findViewById(R.id.designEndTimeLLay);

        // The report-time picker gets the current text as its starting value. The chosen value is
        // written back as-is, and getInput stores that text unparsed.
        designReportTimeLLay.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            String time = designReportTimeText.getText().toString();
            MyDatePicker3.showDefault(mActivity, time, 30, value -> designReportTimeText.setText(value));
        });

        // Start and end pickers are seeded with the epoch millis of the shown date, or 0 when the
        // field is empty. The picked value is formatted by ProjectUtil.formatStartEndTime.
        // getInput and getDateFromTextView read back only the text before the first space as
        // yyyy-MM-dd, so that formatted text must begin with the date followed by a space.
        designStartTimeLLay.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            long time = getDateFromTextView(designStartTimeText);
            MyDatePicker2.showDefault(mActivity, time, value -> designStartTimeText.setText(ProjectUtil.formatStartEndTime(value)));
        });

        designEndTimeLLay.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            long time = getDateFromTextView(designEndTimeText);
            MyDatePicker2.showDefault(mActivity, time, value -> designEndTimeText.setText(ProjectUtil.formatStartEndTime(value)));
        });

        // Routed through onClick to setChecked. The image's selected state is the boolean that
        // getInput stores.
        designAcceptorIsAdoptionSummaryImg.setOnClickListener(this);
        designLevelEdit.addTextChangedListener(textWatcher);
    }

    private void initDevelopLayout() {
        developModaoUrlEdit = findViewById(R.id.developModaoUrlEdit);
        developLevelEdit = findViewById(R.id.developLevelEdit);
        developTeamEdit = findViewById(R.id.developTeamEdit);
        developAcceptorNameEdit = findViewById(R.id.developAcceptorNameEdit);
        developReporterNameEdit = findViewById(R.id.developReporterNameEdit);
        developAcceptorIsAdoptionSummaryImg = findViewById(R.id.developAcceptorIsAdoptionSummaryImg);
        developReportTimeText = findViewById(R.id.developReportTimeText);
        developStartTimeText = findViewById(R.id.developStartTimeText);
        developEndTimeText = findViewById(R.id.developEndTimeText);
        developCountText = findViewById(R.id.developCountText);

        developReportTimeLLay = findViewById(R.id.developReportTimeLLay);
        developStartTimeLLay = findViewById(R.id.developStartTimeLLay);
        developEndTimeLLay = findViewById(R.id.developEndTimeLLay);

        developReportTimeLLay.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            String time = developReportTimeText.getText().toString();
            MyDatePicker3.showDefault(mActivity, time, 30, value -> developReportTimeText.setText(value));
        });
        developStartTimeLLay.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            long time = getDateFromTextView(developStartTimeText);
            MyDatePicker2.showDefault(mActivity, time, value -> developStartTimeText.setText(ProjectUtil.formatStartEndTime(value)));
        });
        developEndTimeLLay.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            long time = getDateFromTextView(developEndTimeText);
            MyDatePicker2.showDefault(mActivity, time, value -> developEndTimeText.setText(ProjectUtil.formatStartEndTime(value)));
        });

        developAcceptorIsAdoptionSummaryImg.setOnClickListener(this);
        developLevelEdit.addTextChangedListener(textWatcher);
    }

    /**
     * Converts a start/end label back to epoch millis for seeding a picker. It keeps the text up
     * to the first space, parses it with the yyyy-MM-dd pattern, and returns 0 when the label is
     * empty or the date does not parse. The label is expected to contain a space after the date
     * part.
     */
    private long getDateFromTextView(TextView text) {
        String value = text.getText().toString();
        if (!TextUtils.isEmpty(value)) {
            value = value.substring(0, value.indexOf(" "));
            Date date = DateUtil.parseDate(value, "yyyy-MM-dd", null);
            return date != null ? date.getTime() : 0;
        } else {
            return 0L;
        }
    }

    private void initOnLineLayout() {
        onLineLevelEdit = findViewById(R.id.onLineLevelEdit);
        onLineReporterNameEdit = findViewById(R.id.onLineReporterNameEdit);
        onLineReportTimeText = findViewById(R.id.onLineReportTimeText);
        onLineCountText = findViewById(R.id.onLineCountText);

        onLineReportTimeLLay = findViewById(R.id.onLineReportTimeLLay);
        onLineHeadNameEdit = findViewById(R.id.onLineHeadNameEdit);
        onLineHeaderIsAdoptionSummaryImg = findViewById(R.id.onLineHeaderIsAdoptionSummaryImg);
        // Same report-time picker flow as the design and develop stages: the current text goes in
        // and the chosen string replaces it.
        onLineReportTimeLLay.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            String time = onLineReportTimeText.getText().toString();
            MyDatePicker3.showDefault(mActivity, time, 30, value -> onLineReportTimeText.setText(value));
        });

        onLineLevelEdit.addTextChangedListener(textWatcher);

        // Toggles the online-stage checkmark through setChecked. getInput reads its selected state
        // as the header adoption flag.
        onLineHeaderIsAdoptionSummaryImg.setOnClickListener(this);
    }

    private void initOfflineLayout() {
        offlineLevelEdit = findViewById(R.id.offlineLevelEdit);
        offlineCountText = findViewById(R.id.offlineCountText);

        // All five level fields share one watcher, and it always clamps the field of the currently
        // selected tab.
        offlineLevelEdit.addTextChangedListener(textWatcher);
    }

    /**
     * Separate from the activity's own TextWatcher, which only drives the submit button. When
     * setLevel clamps by calling setText, afterTextChanged fires again. The rewritten value
     * already lies within the range, so the nested call returns without another change.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checks the tabs in stage order; at most one is selected after setButtonSelect.
            // Before the project loads no tab is selected, so level edits are left as typed.
            if (newProjectTab.isSelected()) {
                setLevel(newProjectLevelEdit, newProjectCountText, true);
            } else if (designTab.isSelected()) {
                setLevel(designLevelEdit, designCountText, false);
            } else if (developTab.isSelected()) {
                setLevel(developLevelEdit, developCountText, false);
            } else if (onLineTab.isSelected()) {
                setLevel(onLineLevelEdit, onLineCountText, false);
            } else if (offlineTab.isSelected()) {
                setLevel(offlineLevelEdit, offlineCountText, false);
            }
        }
    };

    /**
     * Tab ids button1 to button5 pair with layouts layout1 to layout5 in stage order: new, design,
     * developing, online, offline. No tab starts selected; one is selected once setInput or a tap
     * calls setButtonSelect.
     */
    private void initBottomView() {
        newProjectTab = findViewById(R.id.button1);
        designTab = findViewById(R.id.button2);
        developTab = findViewById(R.id.button3);
        onLineTab = findViewById(R.id.button4);
        offlineTab = findViewById(R.id.button5);

        newProjectLayout = findViewById(R.id.layout1);
        designLayout = findViewById(R.id.layout2);
        developLayout = findViewById(R.id.layout3);
        onLineLayout = findViewById(R.id.layout4);
        offlineLayout = findViewById(R.id.layout5);

        newProjectTab.setOnClickListener(this);
        designTab.setOnClickListener(this);
        developTab.setOnClickListener(this);
        onLineTab.setOnClickListener(this);
        offlineTab.setOnClickListener(this);
    }

    /**
     * The name, promoter and introduction fields use the activity itself as TextWatcher, so each
     * change calls setSubmitBtnStatus. Only the name and promoter decide whether submit is
     * enabled.
     */
    private void initTopView() {
        LinearLayout backLLay = findViewById(R.id.backLLay);
        submitText = findViewById(R.id.submitText);
        projectNameEdit = findViewById(R.id.projectNameEdit);
        promoterNameEdit = findViewById(R.id.promoterNameEdit);
        introduceText = findViewById(R.id.introduceText);
        projectImagesRView = findViewById(R.id.projectImagesRView);
        backLLay.setOnClickListener(this);
        submitText.setOnClickListener(this);
        projectNameEdit.addTextChangedListener(this);
        promoterNameEdit.addTextChangedListener(this);
        introduceText.addTextChangedListener(this);

        // Four-column image grid. GridEqualItemDecoration receives the same column count plus the
        // item width and spacing in pixels from dimension resources.
        GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 4);
        projectImagesRView.setLayoutManager(layoutManager);

        int itemWidth = mActivity.getResources().getDimensionPixelOffset(R.dimen.dp84);
        int space = mActivity.getResources().getDimensionPixelOffset(R.dimen.dp08);
        projectImagesRView.addItemDecoration(new GridEqualItemDecoration(4, itemWidth, space, false));
        // Nested scrolling is turned off for the grid.
        projectImagesRView.setNestedScrollingEnabled(false);
        // The adapter shares projectImages by reference, so it shows whatever this activity adds
        // or removes.
        pictureSelectorAdapter = new PictureSelectorAdapter(mActivity, projectImages, 20);
        pictureSelectorAdapter.setPictureType(PictureType.TYPE_IMAGE);
        // The adapter reports a delete with the item position and URL. deleteUploadImg removes by
        // position, so the position must index projectImages.
        pictureSelectorAdapter.setUploadImageListener((position, url) -> deleteUploadImg(position, url));
        projectImagesRView.setAdapter(pictureSelectorAdapter);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Runs after every edit of the name, promoter or introduction field, keeping the submit
     * button's enabled state in step with isEmpty(true).
     */
    @Override
    public void afterTextChanged(Editable s) {
        setSubmitBtnStatus();
    }

    /**
     * Clamps the selected tab's level to the range 1..N, or 0..N on the new-project tab. N is read
     * back from the count text that setButtonSelect writes as "<status name>共N个项目": the text
     * between 共 and 个 is parsed. For example, "设计共12个项目" gives 12, so an entry of 15 becomes
     * 12 and an entry of 0 becomes 1.
     * Clamping is skipped while that text has no count or shows a count of 0, for example before
     * the count response arrives or after "读取失败". Non-empty text in both the count and the level
     * field must be plain digits, because parseInt throws on anything else.
     */
    private void setLevel(EditText editText, TextView textView, boolean isNewProject) {
        String existCount = textView.getText().toString();
        int existCountNum = 0;
        if (existCount.contains("共")) {
            String countText = existCount.substring(existCount.indexOf("共") + 1, existCount.indexOf("个"));
            existCountNum = Integer.parseInt(countText);
        }
        if (existCountNum == 0) {
            return;
        }
        String value = editText.getText().toString();
        if (TextUtils.isEmpty(value)) {
            return;
        }
        int valueNum = Integer.parseInt(value);
        // A new project may keep level 0, which getInput accepts; every later stage starts at 1.
        int min = isNewProject ? 0 : 1;
        if (valueNum < min) {
            editText.setText(String.valueOf(min));
        } else if (valueNum > existCountNum) {
            editText.setText(String.valueOf(existCountNum));
        }
    }

    /**
     * Both outcomes go through mHandler, so setInput or finish runs on the main thread that
     * created the Handler. A rejected response and a network failure both close the screen.
     */
    private void queryProjectById() {
        String url = "https://app.example/api/project/details?id=" + projectId;
        HttpUtils.commonGet(mActivity, url, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                // The response is a BaseModel wrapping a Project. Utils.handleBaseModel decides
                // whether it counts as success; false sends the failure message.
                BaseModel<Project> model = GsonUtils.fromJson(result, new TypeToken<BaseModel<Project>>(){}.getType());
                if (!Utils.handleBaseModel(mActivity, model, result)) {
                    mHandler.sendMessage(mHandler.obtainMessage(QUERY_PROJECT_FAIL));
                    return;
                }
                project = model.getData();
                mHandler.sendMessage(mHandler.obtainMessage(QUERY_PROJECT_SUCCESS));
            }

            @Override
            public void onFail(String error) {
                // Shows the error text before the failure message finishes the activity.
                ToastUtil.showDefaultToast(mActivity, "获取项目信息异常：" + error);
                mHandler.sendMessage(mHandler.obtainMessage(QUERY_PROJECT_FAIL));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful picker result with PictureConfig.CHOOSE_REQUEST is handled; other
        // requests and cancellations are ignored.
        if (resultCode == RESULT_OK) {
            // 图片选择
            if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                List<LocalMedia> imgSelectList = PictureSelector.obtainMultipleResult(data);
                // An empty selection returns early, so no loading dialog is shown and no
                // zero-count latch is created.
                if (Utils.isEmpty(imgSelectList)) {
                    return;
                }
                uploadImages(imgSelectList);
            }
        }
    }

    /**
     * 上传图片
     */
    private void uploadImages(List<LocalMedia> imgSelectList) {
        // Shows the dialog and sizes the latch to the number of picked images. Each success or
        // failure message counts down once. For example, three images need three results, in any
        // mix of success and failure, before the dialog is hidden.
        loadingDialog.show("上传中...");
        countDownLatch = new CountDownLatch(imgSelectList.size());
        Utils.uploadImage(mActivity, imgSelectList, true, 1024 * 3, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                BaseModel<String> model = GsonUtils.fromJson(result, new TypeToken<BaseModel<String>>(){}.getType());
                // A null model or an empty data string counts as a failed upload. It still counts
                // down, but no URL is added.
                if (model == null || TextUtils.isEmpty(model.getData())) {
                    mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
                } else {
                    // The uploaded image URL rides in msg.obj and is cast back to String in
                    // handleMessage.
                    mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_SUCCESS, model.getData()));
                }
            }

            @Override
            public void onFail(String error) {
                mHandler.sendMessage(mHandler.obtainMessage(IMG_UPLOAD_FAIL));
            }
        });
    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * it is bound to the main looper. Every callback posts or sends here before touching views.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case IMG_UPLOAD_SUCCESS:
                    String url = (String) msg.obj;
                    handleUploadImg(url);
                    break;
                case IMG_UPLOAD_FAIL:
                    // A failed upload only counts down; nothing is added to the image list.
                    countDown();
                    break;
                case QUERY_PROJECT_SUCCESS:
                    // Uses the project field that the query callback assigned before sending this
                    // message.
                    setInput(project);
                    break;
                case QUERY_PROJECT_FAIL:
                    // A failed load closes the screen. getInput dereferences project.
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 处理上传成功的图片
     */
    private void handleUploadImg(String url) {
        projectImages.add(url);
        pictureSelectorAdapter.notifyDataSetChanged();
        setSubmitBtnStatus();
        countDown();
    }

    /**
     * getCount is never negative, so the dialog is dismissed on the count-down that reaches zero.
     * Later count-downs on the same latch leave it at zero and call dismissLoading again.
     */
    private void countDown() {
        countDownLatch.countDown();
        if (countDownLatch.getCount() <= 0) {
            dismissLoading();
        }
    }

    /**
     * Dismissal is posted to mHandler, so it can be called from any thread. It is skipped when the
     * dialog is not showing, and any exception thrown by dismiss is ignored.
     */
    private void dismissLoading() {
        mHandler.post(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Submit is disabled and drawn with the dimmed blue styles when either the project name or the
     * promoter is empty. When both are filled it is enabled with the normal styles.
     */
    private void setSubmitBtnStatus() {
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
     * 项目名称和主推人是否为空
     * @param or 为true时其中任一个为空即为空，否则两者都为空才为空
     */
    private boolean isEmpty(boolean or) {
        boolean projectNameEmpty = TextUtils.isEmpty(projectNameEdit.getText().toString());
        if (or) {
            return projectNameEmpty || TextUtils.isEmpty(promoterNameEdit.getText().toString());
        } else {
            return projectNameEmpty && TextUtils.isEmpty(promoterNameEdit.getText().toString());
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.backLLay:
                goBack();
                break;
            case R.id.submitText:
                Utils.hideKeyboard(mActivity);
                // The keyboard is hidden before submitting. modifyProject may stop early with a
                // validation toast.
                modifyProject();
                break;
            case R.id.button1:
                // Each tab passes its own layout, its ProjectStatus code and its count label to
                // setButtonSelect.
                setButtonSelect(newProjectTab, newProjectLayout, ProjectStatus.NEW_PROJECT.getCode(), newProjectCountText);
                break;
            case R.id.button2:
                setButtonSelect(designTab, designLayout, ProjectStatus.DESIGN.getCode(), designCountText);
                break;
            case R.id.button3:
                setButtonSelect(developTab, developLayout, ProjectStatus.DEVELOPING.getCode(), developCountText);
                break;
            case R.id.button4:
                setButtonSelect(onLineTab, onLineLayout, ProjectStatus.ON_LINE.getCode(), onLineCountText);
                break;
            case R.id.button5:
                setButtonSelect(offlineTab, offlineLayout, ProjectStatus.OFF_LINE.getCode(), offlineCountText);
                break;
            case R.id.designAcceptorIsAdoptionSummaryImg:
                setChecked(designAcceptorIsAdoptionSummaryImg);
                break;
            case R.id.developAcceptorIsAdoptionSummaryImg:
                setChecked(developAcceptorIsAdoptionSummaryImg);
                break;
            case R.id.onLineHeaderIsAdoptionSummaryImg:
                setChecked(onLineHeaderIsAdoptionSummaryImg);
                break;
            default:
                break;
        }
    }

    /**
     * The view's selected flag is the stored value; the image only mirrors it. setInput calls this
     * once, and only for flags that are true, so it relies on each image starting unselected.
     */
    private void setChecked(ImageView imgView) {
        if (imgView.isSelected()) {
            imgView.setSelected(false);
            imgView.setImageResource(R.mipmap.accept_unselect);
        } else {
            imgView.setSelected(true);
            imgView.setImageResource(R.mipmap.accept_select);
        }
    }

    /**
     * Clears all five tabs and hides all five layouts, then selects and shows only the given pair.
     * That keeps at most one selected tab, which getStatus and textWatcher rely on. It then
     * requests the count for the given status and writes it into countText for setLevel to parse.
     */
    private void setButtonSelect(TextView button, LinearLayout layout, int status, TextView countText) {
        newProjectTab.setSelected(false);
        newProjectTab.setTextColor(ContextCompat.getColor(mActivity, R.color.bg_666666));
        designTab.setSelected(false);
        designTab.setTextColor(ContextCompat.getColor(mActivity, R.color.bg_666666));
        developTab.setSelected(false);
        developTab.setTextColor(ContextCompat.getColor(mActivity, R.color.bg_666666));
        onLineTab.setSelected(false);
        onLineTab.setTextColor(ContextCompat.getColor(mActivity, R.color.bg_666666));
        offlineTab.setSelected(false);
        offlineTab.setTextColor(ContextCompat.getColor(mActivity, R.color.bg_666666));

        newProjectLayout.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(newProjectLayout, View.GONE);
        designLayout.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(designLayout, View.GONE);
        developLayout.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(developLayout, View.GONE);
        onLineLayout.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(onLineLayout, View.GONE);
        offlineLayout.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(offlineLayout, View.GONE);

        button.setSelected(true);
        button.setTextColor(ContextCompat.getColor(mActivity, R.color.White));
        layout.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(layout, View.VISIBLE);

        // This status name becomes the prefix of the count text. setLevel reads the number between
        // 共 and 个 that follows it.
        String statusName = ProjectStatus.getTypeByCode(status).getName();
        // isEdit=true and the numeric status code are sent as query parameters.
        String url = "https://app.example/api/project/counts/get" + "?isEdit=true" + "&status=" + status;
        HttpUtils.commonGet(mActivity, url, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                BaseModel<Map<String, Integer>> model = GsonUtils.fromJson(result, new TypeToken<BaseModel<Map<String, Integer>>>(){}.getType());
                if (!Utils.handleBaseModel(mActivity, model, result)) {
                    // The failure text contains no 共, so setLevel treats the count as 0 and skips
                    // clamping.
                    mHandler.post(() -> countText.setText("读取失败"));
                    return;
                }
                Map<String, Integer> countMap = model.getData();
                int count;
                if (countMap == null || countMap.isEmpty()) {
                    count = 0;
                } else {
                    // The map is keyed by the status code as a string. A missing key or an empty
                    // map gives 0.
                    count = countMap.get(String.valueOf(status)) == null ? 0 : countMap.get(String.valueOf(status));
                }

                // 新建项目仍保持新建状态且立项等级为0时，计数加1. Before the project has loaded its
                // status is unknown, so the count is shown as the server gives it.
                if (project != null && project.getStatus() == ProjectStatus.NEW_PROJECT.getCode()
                        && status == project.getStatus()
                        && project.getNewProjectLevel() == 0) {
                    // Example: a new project with level 0, whose new-project count comes back as
                    // 3, shows "…共4个项目". The same +1 applies in the branch below when the selected
                    // tab differs from the loaded status. For example, a design project viewing
                    // the developing tab with a server count of 5 shows 6.
                    count += 1;
                } else if (project != null && project.getStatus() != status) {
                    // 变更到其他状态时，计数加1
                    count += 1;
                }
                final int finalCount = count;
                // Posted to the main-thread handler so the label is updated on the UI thread. If
                // the user switches tabs quickly, each response still writes only to the count
                // label it was given.
                mHandler.post(() -> countText.setText(statusName + "共" + finalCount + "个项目"));
            }

            @Override
            public void onFail(String error) {
                mHandler.post(() -> countText.setText("读取失败"));
            }
        });
    }

    /**
     * Maps the selected tab to its ProjectStatus code. When no tab is selected, the final else
     * returns the offline code.
     */
    private int getStatus() {
        int status;
        if (newProjectTab.isSelected()) {
            status = ProjectStatus.NEW_PROJECT.getCode();
        } else if (designTab.isSelected()) {
            status = ProjectStatus.DESIGN.getCode();
        } else if (developTab.isSelected()) {
            status = ProjectStatus.DEVELOPING.getCode();
        } else if (onLineTab.isSelected()) {
            status = ProjectStatus.ON_LINE.getCode();
        } else {
            status = ProjectStatus.OFF_LINE.getCode();
        }
        return status;
    }

    /**
     * 返回上一页面
     */
    private void goBack() {
        finish();
    }

    /**
     * 获取content中的值
     */
    private Project getInput() {
        project.setProjectName(projectNameEdit.getText().toString());
        project.setPromoterName(promoterNameEdit.getText().toString());
        project.setIntroduce(introduceText.getText().toString());
        project.setProjectImages(TextUtils.join(",", projectImages));

        int status = getStatus();
        // Status codes are compared as numbers, so moving to a stage with a lower code is refused.
        // For example, a developing project with the design tab selected gets the toast and null.
        if (status < project.getStatus()) {
            ToastUtil.showDefaultToast(mActivity, "不可变更到之前完成的状态");
            return null;
        }

        if (status == ProjectStatus.NEW_PROJECT.getCode()) {
            String newProjectLevel = newProjectLevelEdit.getText().toString();
            if (TextUtils.isEmpty(newProjectLevel)) {
                ToastUtil.showDefaultToast(mActivity, "立项等级不能为空");
                return null;
            }
            Integer level = Integer.valueOf(newProjectLevel);
            // The new-project level may be 0. Every later stage below requires a level greater
            // than 0, the same bounds that setLevel applies while typing.
            if (level < 0) {
                ToastUtil.showDefaultToast(mActivity, "立项等级不能小于0");
                return null;
            }
            project.setNewProjectLevel(level);
            project.setHeadName(headNameEdit.getText().toString());
        } else if (status == ProjectStatus.DESIGN.getCode()) {
            project.setModaoUrl(modaoUrlEdit.getText().toString());
            String designLevel = designLevelEdit.getText().toString();
            if (TextUtils.isEmpty(designLevel)) {
                ToastUtil.showDefaultToast(mActivity, "设计等级不能为空");
                return null;
            }
            Integer level = Integer.valueOf(designLevel);
            if (level <= 0) {
                ToastUtil.showDefaultToast(mActivity, "设计等级必须大于0");
                return null;
            }
            project.setDesignLevel(level);
            project.setDesignTeam(designTeamEdit.getText().toString());
            project.setDesignAcceptorName(designAcceptorNameEdit.getText().toString());
            project.setDesignReporterName(designReporterNameEdit.getText().toString());
            project.setDesignReportTime(designReportTimeText.getText().toString());
            // The start and end labels are turned back into millis by parsing the text before the
            // first space as yyyy-MM-dd. An empty label leaves the previously stored time
            // unchanged.
            String start = designStartTimeText.getText().toString();
            if (!TextUtils.isEmpty(start)) {
                start = start.substring(0, start.indexOf(" "));
                Date date = DateUtil.parseDate(start, "yyyy-MM-dd", null);
                project.setDesignStartTime(date.getTime());
            }
            String end = designEndTimeText.getText().toString();
            if (!TextUtils.isEmpty(end)) {
                end = end.substring(0, end.indexOf(" "));
                Date date = DateUtil.parseDate(end, "yyyy-MM-dd", null);
                project.setDesignEndTime(date.getTime());
            }
            // The checkmark's selected state, not its image, is what is stored.
            project.setDesignAcceptorIsAdoptionSummary(designAcceptorIsAdoptionSummaryImg.isSelected());
        } else if (status == ProjectStatus.DEVELOPING.getCode()) {
            // The develop stage writes the same modaoUrl property that the design stage uses, from
            // its own field.
            project.setModaoUrl(developModaoUrlEdit.getText().toString());
            String developLevel = developLevelEdit.getText().toString();
            if (TextUtils.isEmpty(developLevel)) {
                ToastUtil.showDefaultToast(mActivity, "开发等级不能为空");
                return null;
            }
            Integer level = Integer.valueOf(developLevel);
            if (level <= 0) {
                ToastUtil.showDefaultToast(mActivity, "开发等级必须大于0");
                return null;
            }
            project.setDevelopLevel(level);
            project.setDevelopTeam(developTeamEdit.getText().toString());
            project.setDevelopAcceptorName(developAcceptorNameEdit.getText().toString());
            project.setDevelopReporterName(developReporterNameEdit.getText().toString());
            project.setDevelopReportTime(developReportTimeText.getText().toString());
            String start = developStartTimeText.getText().toString();
            if (!TextUtils.isEmpty(start)) {
                start = start.substring(0, start.indexOf(" "));
                Date date = DateUtil.parseDate(start, "yyyy-MM-dd", null);
                project.setDevelopStartTime(date.getTime());
            }
            String end = developEndTimeText.getText().toString();
            if (!TextUtils.isEmpty(end)) {
                end = end.substring(0, end.indexOf(" "));
                Date date = DateUtil.parseDate(end, "yyyy-MM-dd", null);
                project.setDevelopEndTime(date.getTime());
            }
            project.setDevelopAcceptorIsAdoptionSummary(developAcceptorIsAdoptionSummaryImg.isSelected());
        } else if (status == ProjectStatus.ON_LINE.getCode()) {
            String onLineLevel = onLineLevelEdit.getText().toString();
            if (TextUtils.isEmpty(onLineLevel)) {
                ToastUtil.showDefaultToast(mActivity, "项目等级不能为空");
                return null;
            }
            Integer level = Integer.valueOf(onLineLevel);
            if (level <= 0) {
                ToastUtil.showDefaultToast(mActivity, "项目等级必须大于0");
                return null;
            }
            project.setOnLineLevel(level);
            project.setOnLineReporterName(onLineReporterNameEdit.getText().toString());
            project.setOnLineReportTime(onLineReportTimeText.getText().toString());
            // The online time is set to the current time on every submit with the online tab
            // selected, not just the first one.
            project.setOnLineTime(System.currentTimeMillis());
            project.setOnLineHeadName(onLineHeadNameEdit.getText().toString());
            project.setOnLineHeaderIsAdoptionSummary(onLineHeaderIsAdoptionSummaryImg.isSelected());

        } else if (status == ProjectStatus.OFF_LINE.getCode()) {
            String offlineLevel = offlineLevelEdit.getText().toString();
            if (TextUtils.isEmpty(offlineLevel)) {
                ToastUtil.showDefaultToast(mActivity, "项目等级不能为空");
                return null;
            }
            Integer level = Integer.valueOf(offlineLevel);
            if (level <= 0) {
                ToastUtil.showDefaultToast(mActivity, "项目等级必须大于0");
                return null;
            }
            project.setOfflineLevel(level);
            // The offline time is likewise reset to now on each offline submit.
            project.setOfflineTime(System.currentTimeMillis());
        }
        // Status is written only after all checks pass, so a null return never changes it.
        project.setStatus(status);
        return project;
    }

    /**
     * 加载已有数据
     */
    private void setInput(Project project) {
        projectNameEdit.setText(project.getProjectName());
        promoterNameEdit.setText(project.getPromoterName());
        introduceText.setText(project.getIntroduce());

        String projectImages = project.getProjectImages();
        if (!TextUtils.isEmpty(projectImages)) {
            String[] imageArray = projectImages.split(",");
            // Appends to the shared list, so the grid shows the saved images. Each successful load
            // adds them once.
            this.projectImages.addAll(Arrays.asList(imageArray));
            pictureSelectorAdapter.notifyDataSetChanged();
        }

        Integer status = project.getStatus();
        // A status that matches none of the five codes leaves every tab unselected and every
        // layout unchanged.
        if (status == ProjectStatus.NEW_PROJECT.getCode()) {
            setButtonSelect(newProjectTab, newProjectLayout, status, newProjectCountText);
        } else if (status == ProjectStatus.DESIGN.getCode()) {
            setButtonSelect(designTab, designLayout, status, designCountText);
        } else if (status == ProjectStatus.DEVELOPING.getCode()) {
            setButtonSelect(developTab, developLayout, status,developCountText);
        } else if (status == ProjectStatus.ON_LINE.getCode()) {
            setButtonSelect(onLineTab, onLineLayout, status,onLineCountText);
        } else if (status == ProjectStatus.OFF_LINE.getCode()) {
            setButtonSelect(offlineTab, offlineLayout, status,offlineCountText);
        }

        newProjectLevelEdit.setText(project.getNewProjectLevel().toString());
        headNameEdit.setText(project.getHeadName());

        modaoUrlEdit.setText(project.getModaoUrl());
        if (project.getDesignLevel() == null || project.getDesignLevel() == 0) {
            // 项目设计阶段默认设计等级1星
            designLevelEdit.setText("1");
        } else {
            designLevelEdit.setText(project.getDesignLevel().toString());
        }
        designTeamEdit.setText(project.getDesignTeam());
        if (!TextUtils.isEmpty(project.getDesignAcceptorName())) {
            designAcceptorNameEdit.setText(project.getDesignAcceptorName());
        } else {
            if (!TextUtils.isEmpty(project.getHeadName())) {
                // 设计验收人默认为立项负责人
                designAcceptorNameEdit.setText(project.getHeadName());
            } else {
                designAcceptorNameEdit.setText(project.getDesignAcceptorName());
            }
        }
        designReporterNameEdit.setText(project.getDesignReporterName());
        designReportTimeText.setText(project.getDesignReportTime());
        if (project.getDesignStartTime() != null) {
            designStartTimeText.setText(ProjectUtil.formatStartEndTime(project.getDesignStartTime()));
        }
        if (project.getDesignEndTime() != null) {
            designEndTimeText.setText(ProjectUtil.formatStartEndTime(project.getDesignEndTime()));
        }
        // Calls setChecked only when the stored flag is true, turning the initially unselected
        // image on.
        if (project.getDesignAcceptorIsAdoptionSummary() != null && project.getDesignAcceptorIsAdoptionSummary()) {
            setChecked(designAcceptorIsAdoptionSummaryImg);
        }

        // The develop-stage URL field is filled from the same modaoUrl property as the design
        // field.
        developModaoUrlEdit.setText(project.getModaoUrl());
        if (project.getDevelopLevel() == null || project.getDevelopLevel() == 0) {
            // 项目开发阶段默认开发等级1星
            developLevelEdit.setText("1");
        } else {
            developLevelEdit.setText(project.getDevelopLevel().toString());
        }
        developTeamEdit.setText(project.getDevelopTeam());
        if (!TextUtils.isEmpty(project.getDevelopAcceptorName())) {
            developAcceptorNameEdit.setText(project.getDevelopAcceptorName());
        } else {
            if (!TextUtils.isEmpty(project.getDesignAcceptorName())) {
                // 沿用设计阶段的验收人
                developAcceptorNameEdit.setText(project.getDesignAcceptorName());
            } else {
                developAcceptorNameEdit.setText(project.getDevelopAcceptorName());
            }
        }
        if (!TextUtils.isEmpty(project.getDevelopReporterName())) {
            developReporterNameEdit.setText(project.getDevelopReporterName());
        } else {
            if (!TextUtils.isEmpty(project.getDesignReporterName())) {
                // 沿用设计阶段的汇报人
                developReporterNameEdit.setText(project.getDesignReporterName());
            } else {
                developReporterNameEdit.setText(project.getDevelopReporterName());
            }
        }
        developReportTimeText.setText(project.getDevelopReportTime());
        if (project.getDevelopStartTime() != null) {
            developStartTimeText.setText(ProjectUtil.formatStartEndTime(project.getDevelopStartTime()));
        }
        if (project.getDevelopEndTime() != null) {
            developEndTimeText.setText(ProjectUtil.formatStartEndTime(project.getDevelopEndTime()));
        }
        if (project.getDevelopAcceptorIsAdoptionSummary() != null && project.getDevelopAcceptorIsAdoptionSummary()) {
            setChecked(developAcceptorIsAdoptionSummaryImg);
        }

        if (project.getOnLineHeaderIsAdoptionSummary() != null && project.getOnLineHeaderIsAdoptionSummary()) {
            setChecked(onLineHeaderIsAdoptionSummaryImg);
        }
        if (project.getOnLineLevel() == null || project.getOnLineLevel() == 0) {
            // 项目上线阶段默认项目等级1星
            onLineLevelEdit.setText("1");
        } else {
            onLineLevelEdit.setText(project.getOnLineLevel().toString());
        }
        if (!TextUtils.isEmpty(project.getOnLineHeadName())) {
            onLineHeadNameEdit.setText(project.getOnLineHeadName());
        } else {
            if (!TextUtils.isEmpty(project.getDevelopAcceptorName())) {
                // 沿用开发阶段的验收人
                onLineHeadNameEdit.setText(project.getDevelopAcceptorName());
            } else {
                onLineHeadNameEdit.setText(project.getOnLineHeadName());
            }
        }
        if (!TextUtils.isEmpty(project.getOnLineReporterName())) {
            onLineReporterNameEdit.setText(project.getOnLineReporterName());
        } else {
            if (!TextUtils.isEmpty(project.getDevelopReporterName())) {
                // 沿用开发阶段的汇报人
                onLineReporterNameEdit.setText(project.getDevelopReporterName());
            } else {
                onLineReporterNameEdit.setText(project.getOnLineReporterName());
            }
        }
        onLineReportTimeText.setText(project.getOnLineReportTime());
        if (project.getOfflineLevel() == null || project.getOfflineLevel() == 0) {
            // 项目下线阶段默认项目等级1星
            offlineLevelEdit.setText("1");
        } else {
            offlineLevelEdit.setText(project.getOfflineLevel().toString());
        }
        // The name and promoter were set programmatically above, so the submit state is recomputed
        // once everything is filled.
        setSubmitBtnStatus();
    }

    /**
     * 修改
     */
    private void modifyProject() {
        Project project = getInput();
        if (project == null) {
            return;
        }
        loadingDialog.show("更新项目中...");
        HttpUtils.commonPostOfJson(mActivity, "https://app.example/api/project/update", GsonUtils.toJson(project), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                dismissLoading();
                // A rejected response is handled by Utils.handleBaseModel and keeps the screen
                // open so the user can retry.
                BaseModel model = GsonUtils.fromJson(result, new TypeToken<BaseModel>(){}.getType());
                if (!Utils.handleBaseModel(mActivity, model, result)) {
                    return;
                }
                ToastUtil.showDefaultToast(mActivity, "编辑成功");
                sendBroadcast(new Intent(CommonConstants.BD_PROJECT_CHANGE).putExtra("projectId", projectId));
                mHandler.postDelayed(() -> finish(), 500L);
            }

            @Override
            public void onFail(String error) {
                dismissLoading();
            }
        });

    }

    /**
     * 删除图片
     */
    private void deleteUploadImg(int position, String url) {
        List<String> list = new ArrayList<>();
        list.add(url);
        projectImages.remove(position);
        pictureSelectorAdapter.notifyDataSetChanged();
        setSubmitBtnStatus();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

}
