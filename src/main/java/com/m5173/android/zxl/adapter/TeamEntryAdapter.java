/*
 * Lists team members with a name and a summary of team size and saturation, and opens
 * TeamOtherActivity for a tapped member if the signed-in user may view them. Permission is judged
 * at tap time from MyApplication's current user, compared by level and parent id.
 */
package com.m5173.android.zxl.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.TeamOtherActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class TeamEntryAdapter extends RecyclerView.Adapter<TeamEntryAdapter.HotItemHolder> {
    private Context mContext;
    /**
     * Starts empty so no rows show before setUserList, which itself does not notify the adapter.
     */
    private List<User> userList = new ArrayList<>();

    public TeamEntryAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public void setUserList(List<User> userList) {
        this.userList = userList;
    }

    @Override
    public HotItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_team_entry, parent, false);
        return new HotItemHolder(view);
    }

    @Override
    public void onBindViewHolder(HotItemHolder holder, final int position) {
        final User userEntry = userList.get(position);
        holder.userEntryName.setText(userEntry.getUserName());
        // Missing values show as 0, and saturation is rounded to a whole percent: teamNum 3 and
        // saturation 66.6 give "3人 67%".
        StringBuilder desc = new StringBuilder("")
                .append(userEntry.getTeamNum() == null ? 0 : userEntry.getTeamNum().intValue())
                .append("人 ")
                .append(userEntry.getSaturation() == null ? "0%" : Math.round(userEntry.getSaturation()) + "%");
        holder.userEntryText.setText(desc.toString());
        User user = MyApplication.getCurrentUser();
        // With no signed-in user the row gets its text but no new click listener is set.
        if (user == null) return;

        holder.userEntryName.setOnClickListener(new View.OnClickListener() {
            /**
             * 点击状态
             * 可以查看权限：
             * 比自己小（级别数大）的
             * 上级
             * 其它不能查看
             * @param view
             */
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Example: for a user at level 3 whose parent id is 10, an entry at level 2 with
                // id 10 opens, one at level 2 with id 11 is refused, and entries at level 3 or
                // above open, since equal levels pass.
                if (userEntry.getLevel() < user.getLevel() && !userEntry.getId().equals(user.getParentId())) {
                    ToastUtil.showDefaultToast(mContext, "无权限查看");
                } else {
                    TeamOtherActivity.actionStart(mContext, userEntry.getId(), userEntry.getUserName());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return userList.size() > 0 ? userList.size() : 0;
    }

    class HotItemHolder extends RecyclerView.ViewHolder {
        TextView userEntryName;
        TextView userEntryText;

        private HotItemHolder(View view) {
            super(view);
            userEntryName = view.findViewById(R.id.teamEntryName);
            userEntryText = view.findViewById(R.id.teamEntryDesc);
        }
    }
}
