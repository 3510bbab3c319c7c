/*
 * Shows users as tappable name chips and keeps track of which ones are picked. The caller hands in
 * the users with setUserList and may register a ParentListener. Each tap flips that row's position
 * in selectedPositions and passes the tapped User to the listener. It then redraws every row, so
 * each chip's colors follow the selection.
 */
package com.m5173.android.zxl.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Single adapter-wide multi-select: selectedPositions holds the adapter positions of the chosen
 * users, and each tap toggles one of them.
 */
public class TeamUpdateEntryAdapter extends RecyclerView.Adapter<TeamUpdateEntryAdapter.HotItemHolder> {
    /**
     * Replaced as a whole by setUserList, and it must not be null, since getItemCount and
     * onBindViewHolder call into it directly.
     */
    private List<User> userList = new ArrayList<>();
    private Context mContext;
    private ParentListener parentListener;
    /**
     * Holds row positions rather than users, so the entries refer to rows of the current list;
     * setUserList clears them whenever the list is replaced.
     */
    private List<Integer> selectedPositions = new ArrayList<>();

    public void setParentListener(ParentListener parentListener) {
        this.parentListener = parentListener;
    }

    public TeamUpdateEntryAdapter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Does not redraw anything itself; the caller has to trigger the refresh after replacing the
     * users.
     */
    public void setUserList(List<User> userList) {
        this.userList = userList;
        selectedPositions.clear();
    }

    @Override
    public HotItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_team_add_entry, parent, false);
        return new HotItemHolder(view);
    }

    @Override
    public void onBindViewHolder(HotItemHolder holder, int position) {
        User user = userList.get(position);
        holder.teamAddEntryName.setText(user.getUserName());
        holder.teamAddEntryName.setTextColor(mContext.getResources().getColor(R.color.bg_666666));
        holder.teamAddEntryName.setBackgroundResource(R.drawable.bg_round);
        // Colors come only from selectedPositions, so a recycled view takes on the right state for
        // its new row.
        if (selectedPositions.contains(position)) {
            holder.teamAddEntryName.setTextColor(mContext.getResources().getColor(R.color.date_picker_bg));
            holder.teamAddEntryName.setBackgroundResource(R.drawable.bg_blue_round);
        } else {

            holder.teamAddEntryName.setTextColor(mContext.getResources().getColor(R.color.bg_666666));
            holder.teamAddEntryName.setBackgroundResource(R.drawable.bg_round);
        }
        // The handler captures this bind's position and user; notifyDataSetChanged at the end
        // rebinds every row, so the handlers stay in step with the list.
        holder.teamAddEntryName.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            // Each tap takes exactly one branch: it removes the position when it is already
            // selected and adds it otherwise, telling the listener with the tapped User either
            // way.
            if (selectedPositions.size() > 0 && selectedPositions.contains(position)) {
                // Integer.valueOf makes this remove the value rather than the index: with [3, 0]
                // selected, tapping row 0 leaves [3], whereas remove(0) by index would drop the 3.
                selectedPositions.remove(Integer.valueOf(position));
                if (parentListener != null) {
                    Log.e("tag_fuyt", "userId:" + user.getId());
                    parentListener.setRemoveParentIds(user);
                }
            } else if (selectedPositions.size() == 0 || (selectedPositions.size() > 0 && !selectedPositions.contains(position))) {
                selectedPositions.add(position);
                if (parentListener != null) {
                    Log.e("tag_fuyt", "ParentName:" + holder.teamAddEntryName.getText().toString());
                    parentListener.setParent( user);
                }
            }
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return (userList.size() > 0) ? userList.size() : 0;
    }


    class HotItemHolder extends RecyclerView.ViewHolder {
        TextView teamAddEntryName;

        private HotItemHolder(View view) {
            super(view);
            teamAddEntryName = view.findViewById(R.id.teamAddEntryName);
        }
    }

    /**
     * setParent is called when a user gets selected and setRemoveParentIds when one gets
     * deselected.
     */
    public interface ParentListener {
        void setParent(User user);

        void setRemoveParentIds(User user);
    }
}
