/*
 * Lets the user pick team members to delete, checks each pick for subordinates still attached, and
 * sends the delete request. Picks arrive from TeamDeleteEntryAdapter through ParentIdsListener as
 * Handler messages. The handler keeps the selected ids and names, starts a subordinate lookup for
 * each pick, and records any returned subordinate names in tipText. Confirm opens one of two
 * dialogs: a warning that links to TeamUpdateUserActivity if tipText is non-empty, or a delete
 * confirmation that calls userDelete. Search filters oldUserList, which holds the full list from
 * the Intent, and sends REFRESH_DATA to show the result.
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
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.TeamDeleteEntryAdapter;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.view.GridSpacingItemDecoration;
import com.m5173.android.zxl.view.dialog.TipDeleteDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 团队删减人员页面
 */
public class TeamDeleteUserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Single-column list of users that can be picked for deletion.
     */
    private RecyclerView teamLevelDelView;
    /**
     * Rows currently shown. It starts as the Intent list, and search replaces it with filtered
     * copies.
     */
    private List<User> userList = new ArrayList<>();
    private TeamDeleteEntryAdapter teamDeleteEntryAdapter;

    //搜索框
    private TextView searchUserName;
    private LinearLayout backTeamDel;
    private TextView delSubmitConfirm;

    /**
     * Full, unfiltered copy of the Intent list. Search always filters from it, and it is passed on
     * to TeamUpdateUserActivity.
     */
    private List<User> oldUserList = new ArrayList<>();
    /**
     * Passed unchanged to TeamUpdateUserActivity from the warning dialog.
     */
    private List<User> subordinateUserList = new ArrayList<>();

    /**
     * Request code used by actionStartForAllTeam. TeamLevelActivity pairs it with
     * RESULT_CODE_DELETE_SUCCESS to decide whether to reload.
     */
    public static final int REQUEST_CODE_DELETE = 2000;
    public static final int RESULT_CODE_DELETE_SUCCESS = 2001;

    //已选择删减人员id
    private ArrayList<Long> parentIds = new ArrayList<>();
    //已选择删减人员name
    private ArrayList<String> parentNames = new ArrayList<>();
    //保存点击提示文案
    private Map<String, String[]> tipText = new HashMap<>();
    //下级人员查询还未返回的已选择人员name
    private List<String> lookupNames = new ArrayList<>();

    /**
     * Message codes for mHandler. The selection lists and maps change only inside handleMessage,
     * so adapter callbacks and HTTP callbacks all update them in one place.
     */
    private static final int REFRESH_DATA = 1001;
    private static final int PARENT_ID = 1002;
    private static final int REMOVE_PARENT_ID = 1003;
    private static final int SUBORDINATE_USERS = 1004;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH_DATA: //初始化数据
                    // Hands the adapter whatever list userList points to now. This matters because
                    // search reassigns userList to a new list.
                    teamDeleteEntryAdapter.setUserList(userList);
                    teamDeleteEntryAdapter.notifyDataSetChanged();
                    break;
                case PARENT_ID:
                    User user = (User) msg.obj;
                    Log.e("tag_fuyt", "id:" + user.getId());
                    // The contains checks keep ids and names unique, so the button count counts
                    // distinct users.
                    if (!parentIds.contains(user.getId()))
                        parentIds.add(user.getId());
                    if (!parentNames.contains(user.getUserName()))
                        parentNames.add(user.getUserName());
                    // The button label shows the number of selected ids, e.g. "确定(2)" after two
                    // picks.
                    delSubmitConfirm.setText(new StringBuilder("确定(").append(parentIds.size()).append(")"));
                    // The subordinate lookup is asynchronous. Until its response arrives the name
                    // stays in lookupNames, and confirm does nothing.
                    lookupNames.add(user.getUserName());
                    getSubordinateUsers(user);
                    break;
                // Deselecting removes the user's warning and pending lookup as well, since tipText
                // and lookupNames are keyed by the same user name that getSubordinateUsers stores
                // under.
                case REMOVE_PARENT_ID:
                    User removeUser = (User) msg.obj;
                    Log.e("tag_fuyt", "parentId:" + removeUser.getId());
                    // The count is rebuilt from parentIds after removal, so the label follows
                    // deselection.
                    parentIds.remove(removeUser.getId());
                    parentNames.remove(removeUser.getUserName());
                    delSubmitConfirm.setText(new StringBuilder("确定(").append(parentIds.size()).append(")"));
                    Log.e("tag_fuyt", "tipText before remove :" + String.valueOf(tipText));
                    tipText.remove(removeUser.getUserName());
                    lookupNames.remove(removeUser.getUserName());
                    Log.e("tag_fuyt", "tipText after remove:" + String.valueOf(tipText));
                    break;
                case SUBORDINATE_USERS:
                    Map<String, String[]> map = (Map) msg.obj;
                    // getSubordinateUsers always builds a map with exactly one key, the selected
                    // user's name, so the first key is the only one.
                    String name = map.keySet().iterator().next();
                    // A response for a user deselected meanwhile is dropped, and one without
                    // subordinates only ends the wait.
                    if (lookupNames.remove(name) && map.get(name).length > 0) {
                        tipText.putAll(map);
                    }
                    Log.e("tag_fuyt", "tipText:" + tipText);
                    break;

            }
        }
    };

    /**
     * Starts this screen for a result with REQUEST_CODE_DELETE. Both lists travel as Serializable
     * extras, and initView reads them back under the same keys.
     */
    public static void actionStartForAllTeam(Activity activity, ArrayList<User> userList, ArrayList<User> subordinateUserList) {
        activity.startActivityForResult(new Intent(activity, TeamDeleteUserActivity.class).putExtra("userList", userList).putExtra("subordinateUserList", subordinateUserList), REQUEST_CODE_DELETE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_delete_user);
        initView();
    }

    private void initView() {
        backTeamDel = findViewById(R.id.backTeamDel);
        teamLevelDelView = findViewById(R.id.teamLevelDelView);
        // The Intent list becomes the displayed list, and oldUserList takes a separate copy of its
        // contents for search and for the update screen.
        userList = (ArrayList<User>) getIntent().getSerializableExtra("userList");
        oldUserList.addAll(userList);
        subordinateUserList = (ArrayList<User>) getIntent().getSerializableExtra("subordinateUserList");
        backTeamDel.setOnClickListener(this);

        // One span gives a single column. The decoration adds dp04 spacing between rows and no
        // edge spacing.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, 1);
        teamLevelDelView.setLayoutManager(gridLayoutManager);
        teamLevelDelView.addItemDecoration(new GridSpacingItemDecoration(1, getResources().
                        getDimensionPixelOffset(R.dimen.dp04),
                0, false));
        teamDeleteEntryAdapter = new TeamDeleteEntryAdapter(mActivity);
        teamLevelDelView.setNestedScrollingEnabled(false);
        teamLevelDelView.setHasFixedSize(true);
        // The adapter reports picks and un-picks here. Each is posted as a message rather than
        // handled on the spot, so every selection change goes through handleMessage.
        teamDeleteEntryAdapter.setParentIdsListener(new TeamDeleteEntryAdapter.ParentIdsListener() {
            @Override
            public void setParentIds(User user) {
                Log.e("tag_fuyt", "user:" + user);
                mHandler.sendMessage(mHandler.obtainMessage(PARENT_ID, user));

            }

            @Override
            public void setRemoveParentIds(User user) {
                Log.e("tag_fuyt", "RemoveUser:" + user);
                mHandler.sendMessage(mHandler.obtainMessage(REMOVE_PARENT_ID, user));
            }
        });
        teamLevelDelView.setAdapter(teamDeleteEntryAdapter);
        // The first fill is queued, so the adapter gets userList after initView returns.
        mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA));

        delSubmitConfirm = findViewById(R.id.delSubmitConfirm);
        delSubmitConfirm.setOnClickListener(this);
        searchUserName = findViewById(R.id.searchUserName);
        initSearchUserName();

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.backTeamDel:
                finish();
                break;
            case R.id.delSubmitConfirm:
                // With nothing selected only a toast appears. No lookup wait or dialog follows.
                if (parentNames.isEmpty()) {
                    ToastUtil.showDefaultToast(mActivity, "请选择要删减的人员");
                } else {
                    // The check below needs every selected user's subordinate lookup answered.
                    if (!lookupNames.isEmpty()) {
                        return;
                    }
                    // Any recorded subordinates block deletion. Only the warning dialog is shown,
                    // and its right button leads to reassigning superiors.
                    if (!tipText.isEmpty()) {
                        ArrayList<String> keyList = new ArrayList<>();
                        ArrayList<String> childUserList = new ArrayList<>();
                        //循环输出每组键值对儿
                        for (Map.Entry<String, String[]> entry : tipText.entrySet()) {
                            // Arrays print as type@hash here, so this log line does not show the
                            // names.
                            System.out.println("key = " + entry.getKey() + ", value = " + entry.getValue());
                            keyList.add(entry.getKey());
                            childUserList.addAll(Arrays.asList(entry.getValue()));
                        }
                        StringBuilder textTip = new StringBuilder("");
                        if (keyList.isEmpty()) {
                            return;
                        }
                        if (childUserList.isEmpty()) {
                            return;
                        }

                        // List.toString gives "[A, B]", and stripping the first and last
                        // characters leaves "A, B".
                        String keyListText = keyList.toString().substring(1, keyList.toString().length() - 1);
                        String childUserListText = childUserList.toString().substring(1, childUserList.toString().length() - 1);
                        textTip.append(keyListText).append(" ").append("下面还有").append(" ").append(childUserListText);
                        // The count covers all subordinate names across every selected user, e.g.
                        // 2 for lists ["C"] and ["D"].
                        String tip = childUserList.size()+ "位下属未变更上级，";
                        textTip.append(tip).append("请变更后再进行删除。");
                        Log.e("tag_fuyt", "textTip 文本提示内容 :" + textTip);

                        // For keys [A] and children [C, D] the text is "A 下面还有 C,
                        // D2位下属未变更上级，请变更后再进行删除。". The first span colours "A " and the second
                        // colours " C, D".
                        SpannableString spannableString = new SpannableString(textTip);
                        int startMarker= textTip.indexOf("下面还有",0);
                        int startTip= textTip.indexOf(tip);
                        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.orange)), 0, startMarker, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        // The +4 skips the four characters of "下面还有", so the colour resumes just
                        // after the marker and stops where the count sentence begins.
                        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.orange)), startMarker+4, startTip, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        TipDeleteDialog tipDialog = new TipDeleteDialog(TeamDeleteUserActivity.this, spannableString,
                                "点错了",
                                "去变更上级",
                                new TipDeleteDialog.DialogOnclick() {
                                    @Override
                                    public void onRightClick() {
                                        /*去变更上级*/
                                        TeamUpdateUserActivity.actionStartForAllTeam(TeamDeleteUserActivity.this.mActivity, (ArrayList<User>) oldUserList, (ArrayList<User>) subordinateUserList);
                                    }

                                    @Override
                                    public void onLeftClick() {

                                    }
                                });
                        tipDialog.show();
                        VdsAgent.showDialog(tipDialog);
                        return;
                    }
                    // For names [A, B] the text becomes "是否确定删除 A, B ?".
                    StringBuilder middleText = new StringBuilder("是否确定删除 ");
                    String parentNamesText = parentNames.toString().substring(1, parentNames.toString().length() - 1);
                    middleText.append(parentNamesText).append(" ");
                    middleText.append("?");

                    // The +2 covers the trailing space and "?". With "A, B" the length is 6 and
                    // the text length is 13, so the span runs from 7 to 12. That colours "A, B "
                    // and leaves "?" plain.
                    int length = parentNamesText.length() + 2;
                    SpannableString spannableString = new SpannableString(middleText);
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.orange)), spannableString.length() - length, spannableString.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    TipDeleteDialog tipDeleteDialog = new TipDeleteDialog(TeamDeleteUserActivity.this, spannableString, "点错了", "确定", new TipDeleteDialog.DialogOnclick() {
                        @Override
                        public void onRightClick() {
                            //  请求接口
                            userDelete(parentIds);
                        }

                        @Override
                        public void onLeftClick() {
                        }
                    });
                    tipDeleteDialog.show();
                    VdsAgent.showDialog(tipDeleteDialog);
                }
                break;

        }
    }

    private void userDelete(ArrayList<Long> list) {
        Log.e("tag_fuyt", "userDelete parentIds:" + list);
        // A null list only shows a toast, and no request is made.
        if (list == null) {
            ToastUtil.showDefaultToast(mActivity, "请选择要删除的人员");
            return;
        }

        Map<String, ArrayList<Long>> deleteMap = new HashMap<String, ArrayList<Long>>(2);
        deleteMap.put("userIds", list);
        // The body is {"userIds":[...]} with the selected ids.
        String json = JSON.toJSONString(deleteMap);
        HttpUtils.commonPostOfJson(mActivity, "https://api.example/api/user/delete", json, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String data) {
                Log.i("tag_fuyt", "返回数据:" + data);
                Gson gson = new Gson();
                BaseModel baseModel = gson.fromJson(data, BaseModel.class);

                // Only code "00" counts as success. Any other code shows the server message and
                // keeps the screen and the selection as they are.
                if ("00".equals(baseModel.getCode())) {
                    ToastUtil.showDefaultToast(mActivity, "操作成功");
                    setResult(RESULT_CODE_DELETE_SUCCESS);
                    // The result is set at once, and the finish is posted through mHandler to run
                    // 500 ms later.
                    mHandler.postDelayed(() -> {
                        setResult(RESULT_CODE_DELETE_SUCCESS);
                        finish();
                    }, 500);
                } else {
                    ToastUtil.showDefaultToast(mActivity, baseModel.getMessage());
                }

            }
        });
    }

    //搜索
    private void initSearchUserName() {
        searchUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change filters the full list from oldUserList.
                search(s.toString(), oldUserList);
            }
        });
    }

    /**
     * 根据关键字检索用户并显示
     */
    public void search(String key, List<User> list) {
        // An empty key shows the full list again by copying oldUserList into userList.
        if (TextUtils.isEmpty(key)) {
            // 如果key为空，则恢复之前的数据。
            userList.clear();
            userList.addAll(oldUserList);
            mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA));
        } else {
            List<User> filteredUsers = new ArrayList();
            // The key is quoted, so characters such as "." or "*" match themselves. find() matches
            // anywhere in the name.
            Pattern pattern = Pattern.compile(Pattern.quote(key));
            for (int i = 0; i < list.size(); i++) {
                User user = list.get(i);
                // Matching is case-sensitive. For example, key "an" matches "Dan" but not "ANN".
                if (pattern.matcher(user.getUserName()).find()) {
                    filteredUsers.add(list.get(i));
                }
            }
            userList.clear();
            // userList now points to a new list, and REFRESH_DATA gives that list to the adapter.
            userList = filteredUsers;
            mHandler.sendMessage(mHandler.obtainMessage(REFRESH_DATA));
        }
    }

    //根据id获取下级人员
    private void getSubordinateUsers(User user) {

        // A null user sends no request and posts nothing.
        if (user == null) {
            return;
        }
        // The selected user's id goes in the userId query parameter.
        String url = "https://api.example/api/user/subordinate-users?userId=" + user.getId();
        HttpUtils.commonGet(mActivity, url, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String data) {
                Gson gson = new Gson();
                BaseModel baseModel = gson.fromJson(data, BaseModel.class);
                // A non-"00" response posts nothing, so the name stays in lookupNames and confirm
                // does nothing until that user is deselected.
                if (!"00".equals(baseModel.getCode())) {
                    return;
                }
                // The data field is read as a String of names.
                String childUser = (String) baseModel.getData();
                Map map = new HashMap();
                // The response data is a comma-separated list of names, e.g. "A,B" becomes
                // ["A","B"], and an empty one []. It is stored under the selected user's name.
                String[] userArr = TextUtils.isEmpty(childUser) ? new String[0] : childUser.split(",");
                map.put(user.getUserName(), userArr);
                // The result goes back through mHandler, so tipText and lookupNames change only in
                // handleMessage.
                mHandler.sendMessage(mHandler.obtainMessage(SUBORDINATE_USERS, map));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean isRefresh = false;
        // When TeamUpdateUserActivity returns RESULT_CODE_UPDATE_SUCCESS, this screen also reports
        // delete success and closes, so the caller refreshes.
        if (requestCode == TeamUpdateUserActivity.REQUEST_CODE_UPDATE && resultCode == TeamUpdateUserActivity.RESULT_CODE_UPDATE_SUCCESS) {
            isRefresh = true;
        }

        if (isRefresh) {
            setResult(RESULT_CODE_DELETE_SUCCESS);
            finish();
        }
    }
}
