/*
 * Lets the user pick a superior from one grid, shows that superior's subordinates in a second
 * grid, and sends the chosen subordinates to the server under a newly typed superior name. Both
 * user lists arrive as serializable intent extras, and an unfiltered copy of the subordinate list
 * is kept in oldSubUserList for every later filter. Adapter callbacks never change state directly:
 * they post messages to mHandler, whose handleMessage runs searches, updates the id/name selection
 * and shows or hides sections. The submit button validates input and shows a colored confirmation
 * dialog. On confirmation it posts JSON to the edit endpoint and finishes with
 * RESULT_CODE_UPDATE_SUCCESS.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.TeamAddEntryAdapter;
import com.m5173.android.zxl.adapter.TeamUpdateEntryAdapter;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.GridSpacingItemDecoration;
import com.m5173.android.zxl.view.dialog.TipDeleteDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 说明: 团队查找(选择)下级用户
 */
public class TeamUpdateUserActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView superiorView;
    private RecyclerView subordinateView;

    private LinearLayout backTeamUpdate;
    private LinearLayout subordinateLinear;
    private LinearLayout newSuperiorUserLinear;
    private EditText newSuperiorUserName;
    private LinearLayout updateSubmitConfirm;
    private TeamUpdateEntryAdapter teamUpdateEntryAdapter;
    private TeamAddEntryAdapter teamAddEntryAdapter;

    /**
     * Candidates for the superior grid; the initializer is replaced by the "userList" extra in
     * initView.
     */
    private List<User> userList = new ArrayList<>();
    /**
     * Unfiltered copy of the subordinates, filled once in initView; search filters from it and
     * restores from it, so nothing may clear or reassign it.
     */
    private List<User> oldSubUserList = new ArrayList<>();
    /**
     * List currently bound to the subordinate grid; search reassigns it, so the adapter must be
     * given it again after each change.
     */
    private List<User> subordinateUserList = new ArrayList<>();
    /**
     * Parallel selection lists: PARENT_ID appends to both, REMOVE_PARENT_ID removes from both, and
     * search clears both. userIds is the request payload, and userNames only feeds the
     * confirmation text.
     */
    private ArrayList<Long> userIds = new ArrayList<>();
    private ArrayList<String> userNames = new ArrayList<>();
    /**
     * Last superior name reported by the superior grid; it is only stored, since search receives
     * the name directly.
     */
    private String parentName;

    /**
     * Values of Message.what handled by mHandler; each adapter callback and refresh is routed
     * through one of them.
     */
    private static final int REFRESH_PARENT_DATA = 1001;
    private static final int REFRESH_DATA_VISIBLE = 1002;
    private static final int REFRESH_DATA_GONE = 1003;
    private static final int PARENT_NAME = 1004;
    private static final int PARENT_ID= 1005;
    private static final int REMOVE_PARENT_ID= 1006;

    /**
     * The caller passes REQUEST_CODE_UPDATE and receives RESULT_CODE_UPDATE_SUCCESS in
     * onActivityResult only after a successful edit.
     */
    public static final int REQUEST_CODE_UPDATE = 2005;
    public static final int RESULT_CODE_UPDATE_SUCCESS = 2006;


    /**
     * Both lists travel as Serializable extras, so User must be serializable and the caller must
     * use this method rather than a plain startActivity to get the result.
     */
    public static void actionStartForAllTeam(Activity activity, ArrayList<User> userList, ArrayList<User> subordinateUserList) {
        activity.startActivityForResult(new Intent(activity, TeamUpdateUserActivity.class)
                .putExtra("userList", userList)
                .putExtra("subordinateUserList", subordinateUserList), REQUEST_CODE_UPDATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_update_user);
        initView();
    }

    private void initView() {
        // The casts assume the extras were put by actionStartForAllTeam; if "subordinateUserList"
        // is absent, addAll below throws on the null list.
        userList = (ArrayList<User>) getIntent().getSerializableExtra("userList");
        subordinateUserList = (ArrayList<User>) getIntent().getSerializableExtra("subordinateUserList");
        // A separate list is filled so that clearing subordinateUserList in search leaves this
        // copy intact.
        oldSubUserList.addAll(subordinateUserList);

        backTeamUpdate = findViewById(R.id.backTeamUpdate);
        backTeamUpdate.setOnClickListener(this);

        //上级人员
        GridLayoutManager superiorLayoutManager = new GridLayoutManager(mActivity, 5);
        superiorView = findViewById(R.id.superiorView);
        superiorView.setLayoutManager(superiorLayoutManager);
        int superiorVerticalSpacing = getResources().getDimensionPixelOffset(R.dimen.dp04);
        int superiorHorizontalSpacing = mActivity.getResources().getDimensionPixelOffset(R.dimen.dp10);
        // Five columns with dp04 and dp10 spacing; the same layout is repeated for the subordinate
        // grid below.
        superiorView.addItemDecoration(new GridSpacingItemDecoration(5, superiorVerticalSpacing, superiorHorizontalSpacing, false));
        teamAddEntryAdapter = new TeamAddEntryAdapter(mActivity);

        superiorView.setNestedScrollingEnabled(false);
        superiorView.setHasFixedSize(true);
        // The selected superior's name goes through the handler, so search and the visibility
        // changes run as a queued message on the handler's thread.
        teamAddEntryAdapter.setParentNameListener(new TeamAddEntryAdapter.ParentNameListener() {
            @Override
            public void setParentName(String name) {
                mHandler.sendMessage(mHandler.obtainMessage(PARENT_NAME, name));
            }
        });
        superiorView.setAdapter(teamAddEntryAdapter);
        // The message is handled after onCreate returns, which is why the adapter is already
        // attached at this point.
        mHandler.sendMessage(mHandler.obtainMessage(REFRESH_PARENT_DATA));


        //下属人员
        subordinateView = findViewById(R.id.subordinateView);
        GridLayoutManager subordinateLayoutManager = new GridLayoutManager(mActivity, 5);
        subordinateView.setLayoutManager(subordinateLayoutManager);
        int subordinateVerticalSpacing = getResources().getDimensionPixelOffset(R.dimen.dp04);
        int subordinateHorizontalSpacing = mActivity.getResources().getDimensionPixelOffset(R.dimen.dp10);
        subordinateView.addItemDecoration(new GridSpacingItemDecoration(5, subordinateVerticalSpacing, subordinateHorizontalSpacing, false));
        teamUpdateEntryAdapter = new TeamUpdateEntryAdapter(mActivity);

        subordinateView.setNestedScrollingEnabled(false);
        subordinateView.setHasFixedSize(true);

        // Selecting and deselecting a subordinate are both queued, so the order of taps is kept in
        // userIds and userNames.
        teamUpdateEntryAdapter.setParentListener(new TeamUpdateEntryAdapter.ParentListener() {
            @Override
            public void setParent(User user) {
                mHandler.sendMessage(mHandler.obtainMessage(PARENT_ID, user));
            }

            @Override
            public void setRemoveParentIds(User user) {
                mHandler.sendMessage(mHandler.obtainMessage(REMOVE_PARENT_ID, user));

            }
        });
        subordinateView.setAdapter(teamUpdateEntryAdapter);
        // Binds the full subordinate list but keeps the subordinate and new-superior sections
        // hidden until a superior is picked.
        mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA_GONE));
        subordinateLinear = findViewById(R.id.subordinateLinear);
        newSuperiorUserName = findViewById(R.id.newSuperiorUserName);
        newSuperiorUserLinear = findViewById(R.id.newSuperiorUserLinear);
        updateSubmitConfirm = findViewById(R.id.updateSubmitConfirm);
        updateSubmitConfirm.setOnClickListener(this);

    }


    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.backTeamUpdate:
                finish();
                break;
            case R.id.updateSubmitConfirm:
                // Empty name or empty selection returns without any message; userUpdate repeats
                // these checks with toasts, but they cannot be reached through this path.
                if (TextUtils.isEmpty(newSuperiorUserName.getText().toString()) ) {
                    return;
                }
                if (userNames.isEmpty()) {
                    return;
                }
                // Text is valid only when stringFilter of its trimmed form equals the raw text, so
                // leading or trailing spaces are rejected just like filtered characters.
                boolean isValidName = Utils.stringFilter(newSuperiorUserName.getText().toString().trim()).equals(newSuperiorUserName.getText().toString());
                if(!isValidName){
                    ToastUtil.showDefaultToast(mActivity, "姓名格式有误，只支持输入中英文数字，请重新输入。");
                    return;
                }

                StringBuilder title = new StringBuilder();
                title.append("是否确定将 ");
                int namesStart = title.length();
                // List.toString gives "[a, b]", so dropping the first and last characters leaves
                // the names joined by ", ".
                String userName = userNames.toString().substring(1, userNames.toString().length()-1);
                int userNameLength = userName.length();
                title.append(userName).append(" 的上级变更成 ").append(newSuperiorUserName.getText().toString()).append(" ?");
                int newSuperNameLength = newSuperiorUserName.getText().toString().length();
                SpannableString spannableString = new SpannableString(title);
                ForegroundColorSpan userNameSpan = new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.orange));
                spannableString.setSpan(userNameSpan, namesStart, namesStart + userNameLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // 8 为 " 的上级变更成 " 的长度
                ForegroundColorSpan newParentNameSpan = new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.orange));
                // Worked example: "是否确定将 " is 6 chars, so namesStart = 6. With userNames [张三,
                // 李四], userName is "张三, 李四" (6 chars), so the first span is 6..12 and the new name
                // starts at 12 + 8 = 20. Editing any literal in the title means redoing these
                // offsets.
                spannableString.setSpan(newParentNameSpan, namesStart + userNameLength+8, namesStart + userNameLength+8+newSuperNameLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // The left button only closes the dialog; only the right button submits.
                TipDeleteDialog confirmDialog = new TipDeleteDialog(TeamUpdateUserActivity.this, spannableString, "点错了", "确定", new TipDeleteDialog.DialogOnclick() {
                    @Override
                    public void onRightClick() {
                        Log.e("tag_team", "submitConfirm newParentName:" + newSuperiorUserName.getText().toString());
                        Log.e("tag_team", "submitConfirm userIds:" + userIds);
                        // The name is trimmed here, although the dialog showed the untrimmed text.
                        userUpdate(newSuperiorUserName.getText().toString().trim(), userIds);
                    }

                    @Override
                    public void onLeftClick() {

                    }
                });
                confirmDialog.show();
                VdsAgent.showDialog(confirmDialog);

                break;
        }
    }



    /**
     * Builds {"parentName": name, "userIds": [...]} with fastjson, posts it, and parses the reply
     * with Gson into BaseModel; the empty checks guard direct calls.
     */
    private void userUpdate(String newParentName, ArrayList<Long> userIds){
        if (TextUtils.isEmpty(newParentName) ) {
            ToastUtil.showDefaultToast(mActivity, "请输入新上级的姓名");
            return;
        }
        if (userIds == null || userIds.isEmpty()) {
            ToastUtil.showDefaultToast(mActivity, "请选择要变更的人员");
            return;
        }

        // Capacity 2 matches the two keys put below.
        Map<String, Object> params = new HashMap<>(2);
        params.put("parentName", newParentName);
        params.put("userIds", userIds);
        String requestJson = JSON.toJSONString(params);
        HttpUtils.commonPostOfJson(mActivity, "https://zxl-api.example/api/user/edit", requestJson, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String response) {
                Log.i("tag_team","返回数据:" + response);
                BaseModel baseModel = new Gson().fromJson(response, BaseModel.class);
                // Only code "00" counts as success; any other code shows the server's message and
                // leaves the screen open for another try.
                if ("00".equals(baseModel.getCode())) {
                    ToastUtil.showDefaultToast(mActivity, "操作成功");
                    setResult(RESULT_CODE_UPDATE_SUCCESS);
                    // The result is set again and finish runs from a posted runnable, so it
                    // happens after the toast call returns.
                    mHandler.postDelayed(() -> {
                        setResult(RESULT_CODE_UPDATE_SUCCESS);
                        finish();
                    }, 1);
                } else {
                    ToastUtil.showDefaultToast(mActivity, baseModel.getMessage());
                }
            }
        });
    }

    /**
     * With a name, keeps the users whose parentName equals it, resets the selection and shows the
     * result; with an empty name, restores the full list and hides both sections. For example,
     * picking superior "王五" among subordinates whose parents are 王五, 赵六 and 王五 shows two entries.
     */
    public void search(String name, List<User> users) {
        List<User> newUserList = new ArrayList<>();
        Log.i("tag_team","subordinateUserList before:" + subordinateUserList);
        // The sections are hidden both here and again by the REFRESH_DATA_GONE handler; the queued
        // message also rebinds the restored list.
        if (TextUtils.isEmpty(name)) {
            // 使用副本，避免之后 clear() 清空原始下属列表
            subordinateUserList = new ArrayList<>(oldSubUserList);

            mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA_GONE));
            subordinateLinear.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(subordinateLinear, View.GONE);
            newSuperiorUserLinear.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(newSuperiorUserLinear, View.GONE);
            return;
        }

        // A user is kept only when its parentName is exactly the picked superior's name.
        int length = users.size();
        // A null parentName never matches, because equals is called on the non-empty name.
        for (int j = 0; j < length; j++) {
            String userParentName = users.get(j).getParentName();
            if (name.equals(userParentName)) {
                newUserList.add(users.get(j));
            }
        }

        // Clearing the selection means ids chosen under a previous superior are never submitted
        // under a new one.
        subordinateUserList.clear();
        userIds.clear();
        userNames.clear();
        subordinateUserList = newUserList;
        Log.i("tag_team","subordinateUserList:" + subordinateUserList);
        mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA_VISIBLE));

    }

    /**
     * Declared after initView but still initialized first, because field initializers run when the
     * activity is constructed, before onCreate.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // Binds the superior candidates once at start-up.
                case REFRESH_PARENT_DATA:
                    teamAddEntryAdapter.setUserList(userList);
                    teamAddEntryAdapter.notifyDataSetChanged();
                    break;
                case REFRESH_DATA_GONE:
                    teamUpdateEntryAdapter.setUserList(subordinateUserList);
                    teamUpdateEntryAdapter.notifyDataSetChanged();
                    subordinateLinear.setVisibility(View.GONE);
                    VdsAgent.onSetViewVisibility(subordinateLinear, View.GONE);
                    newSuperiorUserLinear.setVisibility(View.GONE);
                    VdsAgent.onSetViewVisibility(newSuperiorUserLinear, View.GONE);
                    break;
                // Shows the subordinate and new-superior sections only when the filter found at
                // least one user, so an empty match leaves the submit area hidden.
                case REFRESH_DATA_VISIBLE:
                    teamUpdateEntryAdapter.setUserList(subordinateUserList);
                    teamUpdateEntryAdapter.notifyDataSetChanged();
                    if (subordinateUserList.isEmpty()) {
                        subordinateLinear.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(subordinateLinear, View.GONE);
                        newSuperiorUserLinear.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(newSuperiorUserLinear, View.GONE);
                    } else {
                        subordinateLinear.setVisibility(View.VISIBLE);
                        VdsAgent.onSetViewVisibility(subordinateLinear, View.VISIBLE);
                        newSuperiorUserLinear.setVisibility(View.VISIBLE);
                        VdsAgent.onSetViewVisibility(newSuperiorUserLinear, View.VISIBLE);
                    }
                    break;
                // Each superior pick filters oldSubUserList, never the current filtered list, so
                // switching superiors always searches the full set.
                case PARENT_NAME:
                    String name = (String) msg.obj;
                    Log.e("tag_team", "name:" + name);
                    parentName = name;
                    search(parentName, oldSubUserList);
                    break;
                // Duplicates are not checked; the same user reported twice is appended twice to
                // both lists.
                case PARENT_ID:
                    User user = (User) msg.obj;
                    Log.e("tag_team", "id:" + user.getId());
                    userIds.add(user.getId());
                    userNames.add(user.getUserName());
                    break;
                // Passes the user's id to userIds.remove and removes the first matching name from
                // userNames, undoing a PARENT_ID.
                case REMOVE_PARENT_ID:
                    User removeUser = (User) msg.obj;
                    Log.e("tag_team", "parentId:" + removeUser.getId());
                    userIds.remove(removeUser.getId());
                    userNames.remove(removeUser.getUserName());
                    break;

            }
        }
    };
}
