/*
 * Shows a read-only summary of a project handed over in the launching intent: a status badge
 * coloured by status with that status's level number, the name, the introduction and a
 * three-column grid of the project's images. Everything is filled once in onCreate from the intent
 * extra, and the only interaction is the back button, which closes the screen.
 */
package com.m5173.android.zxl.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.TaskImagesAdapter;
import com.m5173.android.zxl.enums.ProjectStatus;
import com.m5173.android.zxl.model.Project;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.view.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class ProjectInfoActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout backLLay;
    private LinearLayout projectInfoLogo;

    private TextView projectInfoStatus;
    private TextView projectInfoLevelNum;
    private TextView projectInfoTitle;
    private TextView projectInfoIntro;
    private RecyclerView imagesRView;

    /**
     * Deserialized from the intent extra; the screen closes when it is missing.
     */
    private Project project;

    /**
     * Backing list for the image adapter, filled from the project's comma-separated image string.
     */
    private ArrayList<String> images = new ArrayList<>();

    /**
     * The project is passed whole as an intent extra and read back with getSerializableExtra in
     * initView.
     */
    public static void actionStart(Context context, Project project) {
        context.startActivity(new Intent(context, ProjectInfoActivity.class)
                .putExtra("project", project));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_info);

        initView();
    }

    private void initView() {
        project = (Project) getIntent().getSerializableExtra("project");
        // finish() does not stop this method, so the return is what keeps the view setup from
        // running on a null project.
        if (project == null) {
            ToastUtil.showDefaultToast(this, "未获取到项目数据");
            finish();
            return;
        }

        backLLay = findViewById(R.id.projectInfoGoBackBtn);
        projectInfoLogo = findViewById(R.id.projectInfoLogoLayout);
        imagesRView = findViewById(R.id.projectInfoImagesRView);
        projectInfoStatus = findViewById(R.id.projectInfoStatus);
        projectInfoLevelNum = findViewById(R.id.projectInfoLevelNum);
        projectInfoTitle = findViewById(R.id.projectInfoTitle);
        projectInfoIntro = findViewById(R.id.projectInfoIntro);

        backLLay.setOnClickListener(this);

        // Status codes 0 to 4 each pick a background colour, the matching per-status level and the
        // status name; any other code matches no case and leaves the layout's defaults.
        switch (project.getStatus()) {
            case 0:
                projectInfoLogo.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_project_blue));
                projectInfoLevelNum.setText(project.getNewProjectLevel().toString());
                projectInfoStatus.setText(ProjectStatus.NEW_PROJECT.getName());
                break;
            case 1:
                projectInfoLogo.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_project_yellow));
                projectInfoLevelNum.setText(project.getDesignLevel().toString());
                projectInfoStatus.setText(ProjectStatus.DESIGN.getName());
                break;
            case 2:
                projectInfoLogo.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_project_red));
                projectInfoLevelNum.setText(project.getDevelopLevel().toString());
                projectInfoStatus.setText(ProjectStatus.DEVELOPING.getName());
                break;
            case 3:
                projectInfoLogo.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_project_green));
                projectInfoLevelNum.setText(project.getOnLineLevel().toString());
                projectInfoStatus.setText(ProjectStatus.ON_LINE.getName());
                break;
            case 4:
                projectInfoLogo.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_project_gray));
                projectInfoLevelNum.setText(project.getOfflineLevel().toString());
                projectInfoStatus.setText(ProjectStatus.OFF_LINE.getName());
                break;
        }

        projectInfoTitle.setText(project.getProjectName());
        projectInfoIntro.setText(project.getIntroduce());

        // The grid is set up only when there are images; otherwise the recycler gets no layout
        // manager or adapter.
        if (StringUtils.isNotEmpty(project.getProjectImages())) {
            GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 3);
            imagesRView.setLayoutManager(layoutManager);
            // Three columns, with dp04 spacing in both directions.
            imagesRView.addItemDecoration(new GridSpacingItemDecoration(3
                    , mActivity.getResources().getDimensionPixelOffset(R.dimen.dp04)
                    , mActivity.getResources().getDimensionPixelOffset(R.dimen.dp04)
                    , false));
            imagesRView.setNestedScrollingEnabled(false);
            imagesRView.setHasFixedSize(true);

            // Entries are split on commas as they stand, so "a.jpg,b.jpg" gives two cells, and an
            // empty entry between two commas stays in the list as an empty string.
            String[] array = project.getProjectImages().split(",");
            images.clear();
            images.addAll(Arrays.asList(array));
            // R.dimen.dp82 is passed as a dimension resource id, not as a pixel size.
            TaskImagesAdapter taskImagesAdapter = new TaskImagesAdapter(mActivity, images, R.dimen.dp82, 0);
            imagesRView.setAdapter(taskImagesAdapter);
        }

        // Making the title focusable in touch mode lets requestFocus take effect on a touch
        // device; without it the request would be refused.
        projectInfoTitle.setFocusableInTouchMode(true);
        projectInfoTitle.requestFocus();
    }

    /**
     * Only the back button is given this listener, so any other id falls through to default.
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.projectInfoGoBackBtn:
                finish();
                break;
            default:
                break;
        }
    }

}
