/*
 * Shows team statistics by level for the logged-in user. The list can be refreshed by pulling
 * down. onCreate builds the views and then calls queryTeamUserList. That method posts the local
 * start of today to the server, stores the returned UserDto and sends REFRESH_DATA. The handler
 * then passes the DTO and the current user to TeamLevelAdapter. After an add, update or delete
 * screen reports success, onActivityResult runs onCreate again, which rebuilds the views and
 * queries again.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.TeamLevelAdapter;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.model.UserDto;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.view.MyLinearLayoutManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import java.util.Calendar;

/**
 * 团队各层级统计页面
 */
public class TeamLevelActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Latest team data from the server. It stays null until the first successful response.
     */
    private UserDto userDto;
    private LinearLayout backTeamLevel;
    private RecyclerView allTeamView;
    private TeamLevelAdapter teamLevelAdapter;

    /**
     * Only message handled by mHandler. It pushes the stored DTO into the adapter.
     */
    private static final int REFRESH_DATA = 1001;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH_DATA: //初始化数据
                    // The current user is read again on every refresh, not cached, and is passed
                    // to the adapter with the DTO.
                    User user = MyApplication.getCurrentUser();
                    teamLevelAdapter.setUserDto(userDto, user);
                    teamLevelAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Starts this screen with a plain start, so no result goes back to the caller.
     */
    public static void actionStart(Context context) {
        context.startActivity(new Intent(context, TeamLevelActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_team);
        initView();
        queryTeamUserList();


    }


    private void initView() {
        backTeamLevel = findViewById(R.id.backTeamLevel);
        allTeamView = findViewById(R.id.allTeamView);
        backTeamLevel.setOnClickListener(this);
        teamLevelAdapter = new TeamLevelAdapter(mActivity);
        allTeamView.setNestedScrollingEnabled(false);
        allTeamView.setHasFixedSize(true);
        // The adapter is attached empty. Rows appear only after the first successful query sends
        // REFRESH_DATA.
        allTeamView.setLayoutManager(new MyLinearLayoutManager(mActivity));
        allTeamView.setAdapter(teamLevelAdapter);

        SmartRefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this.mActivity));
        refreshLayout.setEnableLoadMore(false);
        // Pull-to-refresh sends a new query and ends the refresh animation at once, without
        // waiting for the response.
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            queryTeamUserList();
            refreshlayout.finishRefresh(true);
        });
    }


    public void queryTeamUserList() {
        User user = MyApplication.getCurrentUser();
        // Without a logged-in user no request is made, and the list keeps what it showed before.
        if (user == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();//获取系统时间(当前时间)
        // Setting the time fields to zero gives local midnight of the current day. A call at 15:30
        // uses 00:00:00.000 of the same date in the device time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Long startDate = calendar.getTimeInMillis();

        JsonObject jsonObject = new JsonObject();
        // The body is {"startDate": <millis>}, with that midnight as epoch milliseconds.
        jsonObject.addProperty("startDate", startDate);

        Log.e("tag_fuyt", "jsonObject:" + jsonObject.toString());
        HttpUtils.commonPostOfJson(mActivity, "https://api.example/api/user/user-level", jsonObject.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String data) {
                BaseModel<UserDto> baseModel = GsonUtils.fromJson(data, new TypeToken<BaseModel<UserDto>>() {
                }.getType());
                // A response that cannot be parsed, or one without data, is ignored. The previous
                // userDto and list stay as they were.
                if (baseModel == null) {
                    return;
                }
                if (baseModel.getData() == null) {
                    return;
                }
                userDto = null;
                userDto = baseModel.getData();
                Log.e("tag_fuyt", "userDto:" + userDto);
                // The adapter update goes through mHandler instead of being done inside the HTTP
                // callback.
                mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA));
            }
        });
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.backTeamLevel:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean isRefresh = false;
        // Each pair matches a request code from the add, update or delete screen with that
        // screen's success code. Any other result leaves the screen unchanged.
        if (requestCode == TeamAddUserActivity.REQUEST_CODE_ADD && resultCode == TeamAddUserActivity.RESULT_CODE_ADD_SUCCESS) {
            isRefresh = true;
        } else if (requestCode == TeamUpdateUserActivity.REQUEST_CODE_UPDATE && resultCode == TeamUpdateUserActivity.RESULT_CODE_UPDATE_SUCCESS) {
            isRefresh = true;
        } else if (requestCode == TeamDeleteUserActivity.REQUEST_CODE_DELETE && resultCode == TeamDeleteUserActivity.RESULT_CODE_DELETE_SUCCESS) {
            isRefresh = true;
        }

        if (isRefresh) {
            // Calling onCreate with null sets the layout again, runs initView again (a new adapter
            // and refresh listener) and sends a new query.
            onCreate(null);
        }
    }


}
