/*
 * Shows another user's task list by hosting a HomeFragment filtered to that user, with the user id
 * and parent id taken from the launching intent and passed on as fragment arguments. The
 * create-task button appears only when the signed-in user is the viewed user or that user's
 * parent. Tapping it opens TaskCreateActivity for the start of the day the fragment is currently
 * showing.
 */
package com.m5173.android.zxl.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.m5173.android.zxl.R;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.fragment.HomeFragment;
import com.m5173.android.zxl.util.TaskUtil;

/**
 * 其他人的任务界面
 */
public class TaskOtherActivity extends BaseFragmentActivity implements View.OnClickListener {

    private HomeFragment homeFragment;
    private ImageView createTaskImg;
    private long executorId;
    private long parentId;

    /**
     * The extra keys "userId", "userName" and "parentId" must match the ones initView reads back.
     */
    public static void actionStart(Context context, long userId, String userName, long parentId) {
        Intent intent = new Intent(context, TaskOtherActivity.class)
                .putExtra("userId", userId).putExtra("userName", userName).putExtra("parentId", parentId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_other);

        initView();
    }

    private void initView() {
        ImageView backImg = findViewById(R.id.backImg);
        TextView userNameText = findViewById(R.id.userNameText);

        // If an extra is missing, both ids default to -1.
        executorId = getIntent().getLongExtra("userId", -1);
        parentId = getIntent().getLongExtra("parentId", -1);
        userNameText.setText(getIntent().getStringExtra("userName"));

        backImg.setOnClickListener(this);

        createTaskImg = findViewById(R.id.createTaskImg);
        createTaskImg.setOnClickListener(this);
        //不是自己或者下属的人，不显示创建任务入口
        Long currentUserId = MyApplication.getCurrentUserId();
        // The null check comes first because comparing against the Long unboxes it. Example:
        // current user 7, viewed user 12 with parent 7 gives true, so the button is shown.
        boolean isMyOrMySubordinate = currentUserId != null && (executorId == currentUserId || parentId == currentUserId);
        if (isMyOrMySubordinate) {
            createTaskImg.setVisibility(View.VISIBLE);
        } else {
            createTaskImg.setVisibility(View.GONE);
        }

        homeFragment = new HomeFragment();

        Bundle bundle = new Bundle();
        // The fragment reads these argument keys to decide whose tasks to list.
        bundle.putLong("searchUserId", executorId);
        bundle.putLong("parentId", parentId);
        homeFragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.taskListFLay, homeFragment);
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImg:
                finish();
                break;
            case R.id.createTaskImg:
                // homeFragment is assigned in initView, which onCreate runs before any click can
                // arrive. The fragment's current time is truncated to the start of that day and
                // used as the new task's execute time.
                long executeTime = TaskUtil.getStartTimeOfDay(homeFragment.getCurrentTime());
                TaskCreateActivity.actionStartForSub(this, executorId, executeTime, -1);
                break;
        }
    }
}
