/*
 * Renders users as selectable name chips for choosing task team members. When there is more than
 * one user, a trailing "all" chip is added. Selection lives in selectedUser, keyed by adapter
 * position rather than by user id, with the "all" position stored with a null value. Every change
 * redraws the list and passes selectedUser.values() to the listener, a live view of the map, so
 * the collection it receives includes a null when "all" is marked. setUserList must come before
 * setSelectedUser, because the preselection matches ids against positions in that list.
 */
package com.m5173.android.zxl.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateTaskTeamAdapter extends RecyclerView.Adapter<CreateTaskTeamAdapter.HotItemHolder> {
    private Context mContext;
    private List<User> userList;
    /**
     * Keys 0..n-1 are user positions. Key n exists only when every user is selected and there are
     * at least two users.
     */
    private Map<Integer, User> selectedUser = new HashMap<>();
    private OnTeamMemberSelectedListener teamMemberSelectedListener;

    public CreateTaskTeamAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public void setUserList(List<User> userList) {
        this.userList = userList;
    }

    /**
     * Only adds to the existing selection and never sets the "all" key, even when every user
     * matches. The listener is invoked without a null check, so it must be set before this call.
     */
    public void setSelectedUser(List<Long> memberIds) {
        if (!Utils.isEmpty(userList) && !Utils.isEmpty(memberIds)) {
            int size = userList.size();
            for (int i = 0; i < size; i++) {
                User user = userList.get(i);
                if (memberIds.contains(user.getId())) {
                    selectedUser.put(i, user);
                }
            }
            teamMemberSelectedListener.onTeamMemberSelected(selectedUser.values());
            this.notifyDataSetChanged();
        }
    }

    @Override
    public HotItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_team_add_entry, parent, false);
        return new HotItemHolder(v);
    }

    @Override
    public void onBindViewHolder(HotItemHolder holder, int position) {
        // Highlighting depends only on whether the position is a key, which also covers the "all"
        // chip.
        if (selectedUser.containsKey(position)) {
            holder.teamAddEntryName.setTextColor(mContext.getResources().getColor(R.color.White));
            holder.teamAddEntryName.setBackgroundResource(R.drawable.bg_blue_round);
        } else {
            holder.teamAddEntryName.setTextColor(mContext.getResources().getColor(R.color.bg_666666));
            holder.teamAddEntryName.setBackgroundResource(R.drawable.bg_round);
        }

        // The "all" chip sits at index userList.size(), one past the last user. With 3 users,
        // positions 0 to 2 are names and position 3 is "all".
        if (userList.size() > 1 && position == userList.size()) {
            holder.teamAddEntryName.setText("全部");

            holder.itemView.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                // Toggles the whole group: if "all" was marked, everything is cleared; otherwise
                // every user is added and the "all" key is marked with null.
                if (selectedUser.containsKey(position)) {
                    selectedUser.clear();
                } else {
                    int length = userList.size();
                    for (int i = 0; i < length; i++) {
                        User user = userList.get(i);
                        selectedUser.put(i, user);
                    }
                    selectedUser.put(position, null);
                }

                notifyDataSetChanged();

                if (teamMemberSelectedListener != null) {
                    teamMemberSelectedListener.onTeamMemberSelected(selectedUser.values());
                }
            });
        } else {
            User user = userList.get(position);
            holder.teamAddEntryName.setText(user.getUserName());

            holder.itemView.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                boolean allContain = true;
                // Counts the "all" chip, so when length is greater than 1, length - 1 is its
                // position.
                int length = getItemCount();
                if (selectedUser.containsKey(position)) {
                    selectedUser.remove(position);
                    // Deselecting any single user also removes the "all" mark.
                    if (length > 1) {
                        selectedUser.remove(length - 1);
                    }
                } else {
                    selectedUser.put(position, user);

                    // After a selection, the "all" chip is marked once every user position is
                    // selected. With 3 users, length is 4, so positions 0 to 2 are checked and, if
                    // all are present, key 3 is put.
                    if (length > 1) {
                        for (int i = 0; i < length - 1; i++) {
                            if (!selectedUser.containsKey(i)) {
                                allContain = false;
                                break;
                            }
                        }

                        if (allContain) {
                            selectedUser.put(length - 1, null);
                        }
                    }
                }

                notifyDataSetChanged();

                if (teamMemberSelectedListener != null) {
                    teamMemberSelectedListener.onTeamMemberSelected(selectedUser.values());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // 0 users gives 0 items, 1 user gives 1 item with no "all" chip, and n users where n is
        // greater than 1 give n + 1 items.
        return Utils.isEmpty(userList) ? 0 : userList.size() == 1 ? 1 : userList.size() + 1;
    }

    class HotItemHolder extends RecyclerView.ViewHolder {
        TextView teamAddEntryName;

        private HotItemHolder(View itemView) {
            super(itemView);
            teamAddEntryName = itemView.findViewById(R.id.teamAddEntryName);
        }
    }

    public void setTeamMemberSelectedListener(OnTeamMemberSelectedListener teamMemberSelectedListener) {
        this.teamMemberSelectedListener = teamMemberSelectedListener;
    }

    public interface OnTeamMemberSelectedListener {
        void onTeamMemberSelected(Collection<User> selectedUser);
    }
}
