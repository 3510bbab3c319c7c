/*
 * Toggle list of users with an icon showing each one's selected state. A tap reads the user's id
 * and name back from the row's text views, flips that id's membership in selectedIds, and reports
 * the change to the listener with a new User holding only that name and id. The whole list is
 * rebound after each tap so every icon matches selectedIds.
 */
package com.m5173.android.zxl.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * A multi-select list. selectedIds holds the ids of selected users, and the listener is
 * told about each add and remove.
 */
public class TeamDeleteEntryAdapter extends RecyclerView.Adapter<TeamDeleteEntryAdapter.HotItemHolder> {
    private Context mContext;
    private List<User> userList = new ArrayList<>();
    private ParentIdsListener parentIdsListener;
    /**
     * The selection is stored by user id, so it follows the users across setUserList.
     */
    private  List<Long> selectedIds = new ArrayList<>();


    public TeamDeleteEntryAdapter(Context mContext) {
        this.mContext = mContext;
    }
    public void setParentIdsListener(ParentIdsListener parentIdsListener) {
        this.parentIdsListener = parentIdsListener;
    }

    /**
     * Does not refresh the list, and selectedIds is left as it is.
     */
    public void setUserList(List<User> userList) {
        this.userList = userList;
    }

    @Override
    public HotItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_team_delete_entry, parent, false);
        return new HotItemHolder(view);
    }

    @Override
    public void onBindViewHolder(HotItemHolder holder, final int position) {
        final User teamUser = userList.get(position);
        Log.e("tag_fuyt", "position:" + position);
        Log.e("tag_fuyt", "position userEntry:" + teamUser);
        holder.teamDelEntryName.setText(teamUser.getUserName());
        // The click handler parses this text back as the id, so it must stay the plain decimal
        // form of the id.
        holder.teamDelEntryId.setText(String.valueOf(teamUser.getId()));

        // contains compares with equals, so the id's type must match the Long values stored in
        // selectedIds.
        if (selectedIds.contains(teamUser.getId())) {
            holder.delImageSelect.setBackgroundResource(R.mipmap.ic_select);
        }else {
            holder.delImageSelect.setBackgroundResource(R.mipmap.ic_no_select);
        }

        holder.delLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VdsAgent.lambdaOnClick(view);
                Log.e("tag_fuyt", "OnClick position:" + position);
                // Kept as a boxed Long so selectedIds.remove below matches by value; an int here
                // would pick remove(int) and remove by index.
                Long userId = Long.valueOf(holder.teamDelEntryId.getText().toString());
                String userName = holder.teamDelEntryName.getText().toString();
                Log.e("tag_fuyt", "ParentName:" + userName);
                Log.e("tag_fuyt", "userId:" + userId);
                // A fresh User is built for the listener, so it carries only the name and id, not
                // the other fields of teamUser.
                User userEntry = new User();
                // Example: with selectedIds [5], tapping id 5 removes it and calls
                // setRemoveParentIds; tapping id 7 adds it, giving [5, 7], and calls setParentIds.
                if (selectedIds.size()>0 && selectedIds.contains(userId)) {
                    selectedIds.remove(userId);
                    if (parentIdsListener != null) {
                        userEntry.setUserName(userName);
                        userEntry.setId(userId);
                        parentIdsListener.setRemoveParentIds(userEntry);
                    }
                }else {
                    selectedIds.add(userId);
                    if (parentIdsListener != null) {
                        userEntry.setUserName(userName);
                        userEntry.setId(userId);
                        parentIdsListener.setParentIds(userEntry);
                    }
                }
                //处理点击事件
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return userList.size() > 0 ? userList.size() : 0;
    }

    class HotItemHolder extends RecyclerView.ViewHolder {
        TextView teamDelEntryName;
        TextView teamDelEntryId;
        LinearLayout delLinearLayout;
        ImageView delImageSelect;

        private HotItemHolder(View view) {
            super(view);
            teamDelEntryName = view.findViewById(R.id.teamDelEntryName);
            teamDelEntryId = view.findViewById(R.id.teamDelEntryId);
            delLinearLayout = view.findViewById(R.id.delLinearLayout);
            delImageSelect = view.findViewById(R.id.delImageSelect);
        }
    }

    public interface  ParentIdsListener{
        /**
         * Called when a user is added to the selection.
         */
        void setParentIds(User userEntry);
        /**
         * Called when a user is taken out of the selection.
         */
        void setRemoveParentIds(User userEntry);
    }
}
