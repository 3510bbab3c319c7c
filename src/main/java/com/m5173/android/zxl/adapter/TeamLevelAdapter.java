/*
 * Lays out a team hierarchy as one row per level, with row 0 showing the boss and later rows
 * showing that level's members in a nested five-column grid. setUserDto must run before the list
 * is shown: it swaps in the level list from the UserDto and, when TEAM_ADD is granted, appends an
 * empty trailing level. Each member row works out its parent, own and next levels from its
 * neighbours in that list. Its add, edit and delete buttons, shown only when the matching
 * permission is granted, launch the team activities with those lists.
 */
package com.m5173.android.zxl.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.TeamAddUserActivity;
import com.m5173.android.zxl.activity.TeamDeleteUserActivity;
import com.m5173.android.zxl.activity.TeamOtherActivity;
import com.m5173.android.zxl.activity.TeamUpdateUserActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.enums.PermissionEnum;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.model.UserDto;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.view.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class TeamLevelAdapter extends RecyclerView.Adapter<TeamLevelAdapter.ItemHolder> {

    /**
     * Levels in order: index 0 holds the boss and each later index holds the members of that
     * level. After setUserDto this is the list the dto returns, plus the appended empty level when
     * TEAM_ADD is granted.
     */
    private List<List<User>> userLevelMap;

    /**
     * Supplies the boss row's totals. It is non-null whenever any row exists, because a null dto
     * leaves the level list empty.
     */
    private UserDto userDto;

    private User loginUser;

    private Context mContext;

    /**
     * 构造函数
     *
     * @param context
     */
    public TeamLevelAdapter(final Context context) {
        userLevelMap = new ArrayList<List<User>>();
        mContext = context;
    }

    /**
     * All three launchers cast the context to Activity, so the adapter must be constructed with an
     * Activity context or a click throws ClassCastException.
     */
    public static void addStart(Context context, ArrayList<User> users) {
        TeamAddUserActivity.actionStartForAllTeam((Activity) context, users);
    }

    public static void deleteStart(Context context, ArrayList<User> subUser, ArrayList<User> parentUser) {
        TeamDeleteUserActivity.actionStartForAllTeam((Activity) context, subUser, parentUser);
    }

    public static void updateStart(Context context, ArrayList<User> parentUser, ArrayList<User> updateUsers) {
        TeamUpdateUserActivity.actionStartForAllTeam((Activity) context, parentUser, updateUsers);
    }

    /**
     * 把阿拉伯数字按万，千，百，十战转换成中文
     */
    public static String intToChineseNum(int number) {
        String[] num = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
        String[] unit = {"", "十", "百", "千", "万", "十", "百", "千", "亿", "十", "百", "千"};
        String returnStr = "";
        int unitIndex = 0;
        // Digits are taken from the lowest up, each prefixed to the result with its place unit.
        // For 105 this builds 五, then 零十五, then 一百零十五, and the first replacement below turns 零十
        // into 零, giving 一百零五. Zero or a negative number skips the loop and yields an empty
        // string.
        while (number > 0) {
            returnStr = num[number % 10] + unit[unitIndex] + returnStr;
            number = number / 10;
            unitIndex++;
        }
        //如果包含千百十,就把零替换掉
        returnStr = returnStr.replaceAll("零[千百十]", "零");
        //如果包含多个零,就把多个零替换成一个
        returnStr = returnStr.replaceAll("零+万", "万");
        returnStr = returnStr.replaceAll("零+亿", "亿");
        returnStr = returnStr.replaceAll("亿万", "亿零");
        // For 10 the loop builds 一十零, and only the trailing 零 is removed, so the result is 一十 with
        // the leading 一 kept.
        returnStr = returnStr.replaceAll("零+", "零");
        //去除末尾的0
        returnStr = returnStr.replaceAll("零$", "");
        //返回处理后的结果
        return returnStr;
    }

    public void setUserDto(UserDto userDto, User loginUser) {
        // Clearing happens before the swap, so the previously held list object is itself emptied.
        // Nothing here notifies the RecyclerView, so the caller must refresh it after this call.
        this.userDto = null;
        this.loginUser = null;
        this.userLevelMap.clear();
        this.userDto = userDto;
        if (userDto == null) {
            return;
        }
        this.loginUser = loginUser;
        this.userLevelMap = userDto.getUserLevelMap();
        if (MyApplication.validatePermission(PermissionEnum.TEAM_ADD)) {
            // The empty level becomes the last row, giving an add button beneath the deepest real
            // level whose parents are that level's users.
            userLevelMap.add(new ArrayList<>());
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_team_level, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // Rows alternate white and light grey: even positions are white, odd positions are grey.
        if (position % 2 == 0) {
            holder.teamLevelLinear.setBackgroundColor(Color.parseColor("#ffffff"));
        } else {
            holder.teamLevelLinear.setBackgroundColor(Color.parseColor("#f4f4f4"));
        }
        final List<User> users = userLevelMap.get(position);
        User user;
        // An empty level, such as the appended one, gets a placeholder User whose level equals the
        // row position, so the code below always has a user to read.
        if (users.size() > 0) {
            user = users.get(0);
        } else {
            user = new User();
            user.setLevel(position);
        }
        // 是否是老板
        if (position == 0) {
            holder.levelNameLinear.setVisibility(View.GONE);
            holder.teamLevelView.setVisibility(View.GONE);
            holder.bossLinearLayout.setVisibility(View.VISIBLE);
            holder.bossName.setText(user.getUserName());

            final User boss = user;
            User currentUser = MyApplication.getCurrentUser();
            // Without a current user only the click listener is skipped; the team description and
            // the three totals below are still set.
            if (currentUser != null) {
                holder.bossName.setOnClickListener(view -> {
                    // Viewing is refused only when the boss's level is below the current user's and
                    // the current user's parent id is not the boss's id.
                    if (boss.getLevel() < currentUser.getLevel() && !boss.getId().equals(currentUser.getParentId())) {
                        ToastUtil.showDefaultToast(mContext, "无权限查看");
                        return;
                    }
                    TeamOtherActivity.actionStart(mContext, boss.getId(), boss.getUserName());
                });
            }

            StringBuilder sb = new StringBuilder();
            // A teamNum of 12 and a saturation of 87.6 render as "12人 88%". A null teamNum shows
            // 0, and a null saturation shows 0%.
            sb.append(user.getTeamNum() != null ? user.getTeamNum() : 0);
            sb.append("人 ");
            sb.append(user.getSaturation() == null ? "0%" : Math.round(user.getSaturation()) + "%");
            holder.bossTeamDesc.setText(sb);

            String totalTeamNum = userDto.getTotalNum() + "人";
            holder.totalNum.setText(totalTeamNum);

            String historyPayScale = Math.round(userDto.getHistoryStatistics()) + "%";
            holder.historicalNum.setText(historyPayScale);

            String futurePayScale = Math.round(userDto.getNextWeekStatistics()) + "%";
            holder.futureNum.setText(futurePayScale);
        } else {
            // 是否是老板下面队队员
            holder.levelNameLinear.setVisibility(View.VISIBLE);
            holder.teamLevelView.setVisibility(View.VISIBLE);
            holder.bossLinearLayout.setVisibility(View.GONE);
            // 是否有添加权限
            if (MyApplication.validatePermission(PermissionEnum.TEAM_ADD)) {
                holder.ic_add.setVisibility(View.VISIBLE);
            }
            // 是否有想修改成员的权限
            if (MyApplication.validatePermission(PermissionEnum.TEAM_EDIT)) {
                holder.ic_update.setVisibility(View.VISIBLE);
            }
            // 是否有删除权限
            if (MyApplication.validatePermission(PermissionEnum.TEAM_DEL)) {
                holder.ic_delete.setVisibility(View.VISIBLE);
            }
            final ArrayList<User> parentLevelUsers = new ArrayList<>();
            // Position is at least 1 here, so position - 1 is always a valid index. The users are
            // copied into a new list, so the click handler launches with the level as it was at
            // bind time.
            parentLevelUsers.addAll(userLevelMap.get(position - 1));
            holder.ic_add.setOnClickListener(view -> addStart(mContext, parentLevelUsers));

            final ArrayList<User> levelUsers = new ArrayList<>();
            levelUsers.addAll(userLevelMap.get(position));

            final ArrayList<User> nextLevelUsers = new ArrayList<>();
            // The deepest level has no following level, so delete receives an empty list for it.
            if (position + 1 < userLevelMap.size()) {
                nextLevelUsers.addAll(userLevelMap.get(position + 1));
            }

            holder.ic_delete.setOnClickListener(view -> deleteStart(mContext, levelUsers, nextLevelUsers));

            holder.ic_update.setOnClickListener(view -> updateStart(mContext, parentLevelUsers, levelUsers));
            // Row 3 is labelled 三级团队, and the appended empty row shows 0人 with an empty grid.
            String levelName = intToChineseNum(position) + "级团队";
            holder.levelName.setText(levelName);

            String teamNum = users.size() + "人";
            holder.levelNum.setText(teamNum);
            holder.teamEntryAdapter.setUserList(users);
            holder.teamEntryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Returns the level count; an empty list gives 0, the same as size().
        return userLevelMap.size() > 0 ? userLevelMap.size() : 0;
    }

    /**
     * The holder is an inner class so that it can use the adapter's context to build its nested
     * grid.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        private LinearLayout teamLevelLinear, bossLinearLayout, levelNameLinear;
        private TextView levelName, levelNum, bossTeamDesc, bossName, totalNum, historicalNum, futureNum;
        private LinearLayout ic_add, ic_update, ic_delete;
        private RecyclerView teamLevelView;
        private TeamEntryAdapter teamEntryAdapter;

        private ItemHolder(View itemView) {
            super(itemView);
            levelNameLinear = itemView.findViewById(R.id.levelNameLinear);
            teamLevelLinear = itemView.findViewById(R.id.teamLevelLinear);
            bossLinearLayout = itemView.findViewById(R.id.bossLinearLayout);
            levelName = itemView.findViewById(R.id.level_name);
            levelNum = itemView.findViewById(R.id.level_num);
            bossName = itemView.findViewById(R.id.bossName);
            bossTeamDesc = itemView.findViewById(R.id.bossTeamDesc);
            totalNum = itemView.findViewById(R.id.totalNum);
            historicalNum = itemView.findViewById(R.id.historicalNum);
            futureNum = itemView.findViewById(R.id.futureNum);
            ic_add = itemView.findViewById(R.id.ic_add);
            ic_delete = itemView.findViewById(R.id.ic_delete);
            ic_update = itemView.findViewById(R.id.ic_update);
            teamLevelView = itemView.findViewById(R.id.teamLevelView);
            // Each level's members are laid out five per row, with the spacing taken from the dp04
            // and dp12 dimensions.
            teamLevelView.setLayoutManager(new GridLayoutManager(mContext, 5));
            teamLevelView.addItemDecoration(new GridSpacingItemDecoration(5, mContext.getResources().getDimensionPixelOffset(R.dimen.dp04), mContext.getResources().getDimensionPixelOffset(R.dimen.dp12), false));
            // Nested scrolling is turned off so that the inner grid does not scroll on its own
            // inside the outer list.
            teamLevelView.setNestedScrollingEnabled(false);
            teamEntryAdapter = new TeamEntryAdapter(mContext);
            teamLevelView.setAdapter(teamEntryAdapter);
        }

    }
}
