/*
 * Single-choice list of user names: tapping a name marks it as the only selected row, and binding
 * that row reports its name to the ParentNameListener. The selection lives in currentPosition as
 * an index, with -1 meaning none.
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

public class TeamAddEntryAdapter extends RecyclerView.Adapter<TeamAddEntryAdapter.HotItemHolder> {
    private Context mContext;
    private List<User> userList = new ArrayList<>();
    private ParentNameListener parentNameListener;
    /**
     * Kept as an index, so after setUserList it points at whichever user now sits at that index.
     */
    private int  currentPosition = -1;


    public TeamAddEntryAdapter(Context mContext) {
        this.mContext = mContext;
    }
    public void setParentNameListener(ParentNameListener parentNameListener) {
        this.parentNameListener = parentNameListener;
    }

    /**
     * Does not refresh the list; the caller must notify the adapter after setting it.
     */
    public void setUserList(List<User> userList) {
        this.userList = userList;
    }

    @Override
    public HotItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_team_add_entry, parent, false);
        return new HotItemHolder(view);
    }

    @Override
    public void onBindViewHolder(HotItemHolder holder, final int position) {
        final User teamUser = userList.get(position);
        holder.teamAddEntryName.setText(teamUser.getUserName());
        holder.teamAddEntryName.setOnClickListener(new View.OnClickListener() {
          @Override
            public void onClick(View view) {
              VdsAgent.lambdaOnClick(view);
              //处理点击事件
              currentPosition = position;
              // Rebinding every row repaints the old and new selection and, through the branch
              // below, sends the name to the listener.
              notifyDataSetChanged();
          }
        });
        if (position == currentPosition){
            holder.teamAddEntryName.setTextColor(mContext.getResources().getColor(R.color.date_picker_bg));
            holder.teamAddEntryName.setBackgroundResource(R.drawable.bg_blue_round);
            // The listener is called each time the selected row is bound, including rebinds from
            // scrolling, not just once per tap.
            if (parentNameListener!=null){
                Log.e("tag_fuyt","ParentName:"+holder.teamAddEntryName.getText().toString());
                parentNameListener.setParentName(holder.teamAddEntryName.getText().toString());
            }

        }else {
            holder.teamAddEntryName.setTextColor(mContext.getResources().getColor(R.color.bg_666666));
            holder.teamAddEntryName.setBackgroundResource(R.drawable.bg_round);

        }

    }

    @Override
    public int getItemCount() {
        return userList.size() > 0 ? userList.size() : 0;
    }

    class HotItemHolder extends RecyclerView.ViewHolder {
        TextView teamAddEntryName;

        private HotItemHolder(View view) {
            super(view);
            teamAddEntryName = view.findViewById(R.id.teamAddEntryName);
        }
    }

    /**
     * Receives the selected user's name as shown on screen.
     */
    public interface  ParentNameListener{
        void setParentName(String parentName);
    }
}
