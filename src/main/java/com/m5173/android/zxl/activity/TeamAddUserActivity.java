/*
 * Form that adds a team member under a chosen superior. The Intent supplies the user list shown in
 * a five-column grid. The adapter reports the picked superior through ParentNameListener, which
 * posts PARENT_NAME to mHandler, and the handler stores it in parentName. On submit, the superior
 * and a validated name are posted to the add-user endpoint. On a "00" response the activity sets
 * RESULT_CODE_ADD_SUCCESS and finishes, so a caller that started it with REQUEST_CODE_ADD can
 * react.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.TeamAddEntryAdapter;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamAddUserActivity extends BaseActivity implements View.OnClickListener {
    private static final int REFRESH_DATA = 1001;
    /**
     * Message code whose msg.obj is the superior name picked in the grid.
     */
    private static final int PARENT_NAME = 1002;

    public static final int REQUEST_CODE_ADD = 2003;//请求REQUEST_CODE_ADD（接收返回数据）

    public static final int RESULT_CODE_ADD_SUCCESS = 2004;//接收返回数据resultCode，新增成员成功

    private LinearLayout backTeamAdd;
    private EditText addUserName;

    private TextView submitConfirm;
    /**
     * Stays null until a superior is picked; submit refuses to proceed while it is empty.
     */
    private String parentName;
    private TeamAddEntryAdapter teamAddEntryAdapter;
    private RecyclerView teamLevelAddView;
    private List<User> userList = new ArrayList<>();

    /**
     * Started for a result so the caller receives RESULT_CODE_ADD_SUCCESS; the list travels as a
     * Serializable extra.
     */
    public static void actionStartForAllTeam(Activity activity, ArrayList<User> userList) {
        activity.startActivityForResult(new Intent(activity, TeamAddUserActivity.class)
                .putExtra("userList", userList), REQUEST_CODE_ADD);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_add_user);
        initView();
    }

    private void initView() {
        backTeamAdd = findViewById(R.id.backTeamAdd);
        teamLevelAddView = findViewById(R.id.teamLevelAddView);
        // Replaces the field's initial empty list with the list passed by actionStartForAllTeam.
        userList = (ArrayList<User>) getIntent().getSerializableExtra("userList");
        backTeamAdd.setOnClickListener(this);

        // The span count of 5 here matches the column count given to the spacing decoration below.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, 5);
        teamLevelAddView.setLayoutManager(gridLayoutManager);
        teamLevelAddView.addItemDecoration(new GridSpacingItemDecoration(5, getResources().getDimensionPixelOffset(R.dimen.dp04),
                mActivity.getResources().getDimensionPixelOffset(R.dimen.dp10), false));
        teamAddEntryAdapter = new TeamAddEntryAdapter(mActivity);
        teamLevelAddView.setNestedScrollingEnabled(false);
        teamLevelAddView.setHasFixedSize(true);
        teamAddEntryAdapter.setParentNameListener(new TeamAddEntryAdapter.ParentNameListener() {
            @Override
            public void setParentName(String text) {
                Log.e("tag_fuyt", "parentName:" + text);
                // Selections go through mHandler, the only place where parentName is assigned.
                mHandler.sendMessage(mHandler.obtainMessage(PARENT_NAME, text));
            }
        });
        teamLevelAddView.setAdapter(teamAddEntryAdapter);
        // The list is posted rather than set directly, so the adapter receives it on a later turn
        // of the main loop, after initView returns.
        mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA));

        submitConfirm = findViewById(R.id.submitConfirm);
        submitConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backTeamAdd) {
            finish();
        } else if (id == R.id.submitConfirm) {
            addUserName = findViewById(R.id.addUserName);
            // The superior is checked before the name, so with both missing only the
            // choose-superior toast appears.
            if (TextUtils.isEmpty(parentName)) {
                ToastUtil.showDefaultToast(mActivity, "请选择上级");
                return;
            }
            // The name is trimmed first, so a name of only spaces counts as empty.
            String name = addUserName.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtil.showDefaultToast(mActivity, "请输入姓名");
                return;
            }
            String filteredName = Utils.stringFilter(name);
            // The name is rejected if Utils.stringFilter changes it at all; the toast says only
            // Chinese, English letters and digits are accepted.
            if (!filteredName.equals(name)) {
                ToastUtil.showDefaultToast(this, "姓名格式有误，只支持输入中英文数字，请重新输入。");
                return;
            }
            Log.e("tag_fuyt", "submitConfirm parentName:" + parentName);
            userAdd(parentName, name);
        }
    }

    private void userAdd(String parentName, String userName) {
        Log.e("tag_fuyt", "userAdd parentName:" + parentName);
        // The two-entry map is serialized by fastjson into a JSON object with parentName and
        // userName keys.
        Map<String, String> params = new HashMap<>(2);
        params.put("parentName", parentName);
        params.put("userName", userName);
        HttpUtils.commonPostOfJson(mActivity, "https://app.example/api/user/add", JSON.toJSONString(params),
                new MyCallbackAdapter() {
                    @Override
                    public void onSuccess(String json) {
                        Log.i("tag_fuyt", "返回数据:" + json);
                        BaseModel baseModel = new Gson().fromJson(json, BaseModel.class);
                        // "00" is treated as success; any other code shows the server's message
                        // and leaves the form open for correction.
                        if ("00".equals(baseModel.getCode())) {
                            ToastUtil.showDefaultToast(mActivity, "操作成功");
                            setResult(RESULT_CODE_ADD_SUCCESS);
                            // The 500 ms delay lets the success toast show before the activity
                            // closes.
                            mHandler.postDelayed(() -> {
                                setResult(RESULT_CODE_ADD_SUCCESS);
                                finish();
                            }, 500);
                        } else {
                            ToastUtil.showDefaultToast(mActivity, baseModel.getMessage());
                        }
                    }
                });
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what == REFRESH_DATA) {
                // Called once from initView; the adapter gets the same list reference the Intent
                // supplied.
                teamAddEntryAdapter.setUserList(userList);
                teamAddEntryAdapter.notifyDataSetChanged();
            } else if (what == PARENT_NAME) {
                String name = (String) msg.obj;
                Log.e("tag_fuyt", "name:" + name);
                parentName = name;
            }
        }
    };
}
