/*
 * Renders one column per Statistics entry, each column being a vertical stack of twelve metric
 * cells. The StatisticsType decides which cells are visible and how far the stack is pushed down.
 * The owner hands over the data, the type, a per-metric height map and an optional column width
 * through the setters before binding. A column stays unbound until the list, the height map and
 * the type are all set. Every column reads the same height map, so a given metric gets the same
 * height in each column.
 */
package com.m5173.android.zxl.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m5173.android.zxl.R;
import com.m5173.android.zxl.enums.StatisticsType;
import com.m5173.android.zxl.model.Statistics;

import java.util.List;
import java.util.Map;

public class TeamStatisticsAdapter extends RecyclerView.Adapter<TeamStatisticsAdapter.ViewHolder> {

    public static final int MAX_COLUMN = 10;

    private Context context;

    private List<Statistics> list;

    private StatisticsType statisticsType;

    /**
     * Maps a metric key to a cell height in pixels. Binding reads twelve keys (score,
     * saturability, avgApprove, executeOvertime, reportOvertime, taskNum, backlogNum, avgBacklog,
     * mustDoNum, avgMust, finishNum, unFinishNum). Each key must be present, because a null
     * Integer throws NullPointerException when unboxed for setHeight.
     */
    private Map<String, Integer> columnHeight;

    /**
     * Applied only when it is greater than zero; otherwise the width from the item layout is kept.
     */
    private int columnWidth;

    public TeamStatisticsAdapter(Context context) {
        this.context = context;
    }

    public void setList(List<Statistics> list) {
        this.list = list;
    }

    public void setStatisticsType(StatisticsType statisticsType) {
        this.statisticsType = statisticsType;
    }

    public void setColumnHeight(Map<String, Integer> columnHeight) {
        this.columnHeight = columnHeight;
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    @NonNull
    @Override
    public TeamStatisticsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_team_statistics, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TeamStatisticsAdapter.ViewHolder holder, int position) {
        // getItemCount depends on the list alone, so a set list with a missing height map or type
        // yields rows that are never filled in.
        if (list == null || columnHeight == null || statisticsType == null) {
            return;
        }
        Log.i("onBindViewHolder", "list=" + list.toString());
        Log.i("onBindViewHolder", "columnHeight=" + columnHeight.toString());
        // Visibility and margins are reset before any text is set, so a recycled holder takes on
        // the current type's layout.
        initView(holder);
        Statistics statistics = list.get(position);
        // Columns alternate colours by position: position 1 uses grid_column_odd and position 0
        // uses grid_column_even.
        if (isOdd(position)) {
            holder.statisticsItemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.grid_column_odd));
        } else {
            holder.statisticsItemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.grid_column_even));
        }
        if (columnWidth > 0) {
            // Replaces the column's layout params with a fixed width and full parent height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(columnWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            holder.statisticsItemLayout.setLayoutParams(layoutParams);
        }
        //当日综合得分
        holder.score.setText(getSpannableString(statistics.getScore() + "\n分"));
        holder.score.setHeight(columnHeight.get("score"));
        //当日饱和度
        long saturability = Math.round(statistics.getSaturability());
        holder.saturability.setText(getSpannableString(saturability + "\n%"));
        holder.saturability.setHeight(columnHeight.get("saturability"));
        //上周平均通过率 平均审批分
        long avgApprove = Math.round(statistics.getAvgApprove());
        holder.avgApprove.setText(getSpannableString(avgApprove + "\n分"));
        holder.avgApprove.setHeight(columnHeight.get("avgApprove"));
        //执行超期
        holder.executeOvertime.setText(getSpannableString(statistics.getExecuteOvertime() + "\n分"));
        holder.executeOvertime.setHeight(columnHeight.get("executeOvertime"));
        //汇报超期
        holder.reportOvertime.setText(getSpannableString(statistics.getReportOvertime() + "\n分"));
        holder.reportOvertime.setHeight(columnHeight.get("reportOvertime"));
        //任务数
        holder.taskNum.setText(getSpannableString(statistics.getTaskNum() + "\n个"));
        holder.taskNum.setHeight(columnHeight.get("taskNum"));
        //待办单
        holder.backlogNum.setText(getSpannableString(statistics.getBacklogNum() + "\n个"));
        holder.backlogNum.setHeight(columnHeight.get("backlogNum"));
        //平均汇报分 平均待办分
        long avgBacklog = Math.round(statistics.getAvgBacklog());
        holder.avgBacklog.setText(getSpannableString(avgBacklog + "\n分"));
        holder.avgBacklog.setHeight(columnHeight.get("avgBacklog"));
        //必做项单
        holder.mustDoNum.setText(getSpannableString(statistics.getMustDoNum() + "\n项"));
        holder.mustDoNum.setHeight(columnHeight.get("mustDoNum"));
        //平均必做分
        long avgMust = Math.round(statistics.getAvgMust());
        holder.avgMust.setText(getSpannableString(avgMust + "\n分"));
        holder.avgMust.setHeight(columnHeight.get("avgMust"));
        //已完成任务
        holder.finishNum.setText(getSpannableString(statistics.getFinishNum() + "\n个"));
        holder.finishNum.setHeight(columnHeight.get("finishNum"));
        //未完成任务
        holder.unFinishNum.setText(getSpannableString(statistics.getUnFinishNum() + "\n个"));
        holder.unFinishNum.setHeight(columnHeight.get("unFinishNum"));

    }

    /**
     * Every case sets all twelve cells, so no cell keeps the visibility left over from another
     * type. HISTORY shows ten cells, hiding only the finished and unfinished counts. TODAY and
     * FUTURE each show six cells.
     */
    public void initView(ViewHolder holder) {
        if (statisticsType == null) {
            return;
        }
        // The top margin is set on the saturability cell's existing layout params object, which is
        // changed in place.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.saturability.getLayoutParams();
        switch (statisticsType) {
            case HISTORY:
                holder.score.setVisibility(View.VISIBLE);
                holder.saturability.setVisibility(View.VISIBLE);
                holder.avgApprove.setVisibility(View.VISIBLE);
                holder.executeOvertime.setVisibility(View.VISIBLE);
                holder.reportOvertime.setVisibility(View.VISIBLE);
                holder.taskNum.setVisibility(View.VISIBLE);
                holder.backlogNum.setVisibility(View.VISIBLE);
                holder.avgBacklog.setVisibility(View.VISIBLE);
                holder.mustDoNum.setVisibility(View.VISIBLE);
                holder.avgMust.setVisibility(View.VISIBLE);
                holder.finishNum.setVisibility(View.GONE);
                holder.unFinishNum.setVisibility(View.GONE);
                layoutParams.setMargins(0, context.getResources().getDimensionPixelOffset(R.dimen.dp15), 0, 0);
                break;
            case TODAY:
                holder.score.setVisibility(View.VISIBLE);
                holder.saturability.setVisibility(View.VISIBLE);
                holder.avgApprove.setVisibility(View.GONE);
                holder.executeOvertime.setVisibility(View.GONE);
                holder.reportOvertime.setVisibility(View.GONE);
                holder.taskNum.setVisibility(View.GONE);
                holder.backlogNum.setVisibility(View.GONE);
                holder.avgBacklog.setVisibility(View.VISIBLE);
                holder.mustDoNum.setVisibility(View.GONE);
                holder.avgMust.setVisibility(View.VISIBLE);
                holder.finishNum.setVisibility(View.VISIBLE);
                holder.unFinishNum.setVisibility(View.VISIBLE);
                layoutParams.setMargins(0, context.getResources().getDimensionPixelOffset(R.dimen.dp15), 0, 0);
                break;
            case FUTURE:
                holder.score.setVisibility(View.GONE);
                holder.saturability.setVisibility(View.VISIBLE);
                holder.avgApprove.setVisibility(View.GONE);
                holder.executeOvertime.setVisibility(View.GONE);
                holder.reportOvertime.setVisibility(View.GONE);
                holder.taskNum.setVisibility(View.VISIBLE);
                holder.backlogNum.setVisibility(View.VISIBLE);
                holder.avgBacklog.setVisibility(View.VISIBLE);
                holder.mustDoNum.setVisibility(View.VISIBLE);
                holder.avgMust.setVisibility(View.VISIBLE);
                holder.finishNum.setVisibility(View.GONE);
                holder.unFinishNum.setVisibility(View.GONE);
                // FUTURE hides the score cell and uses the larger dp27 top margin instead of dp15.
                layoutParams.setMargins(0, context.getResources().getDimensionPixelOffset(R.dimen.dp27), 0, 0);
                break;
            default:

                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no columns.
        return list == null ? 0 : list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout statisticsItemLayout;
        private TextView score;
        private TextView saturability;
        private TextView avgApprove;
        private TextView executeOvertime;
        private TextView reportOvertime;
        private TextView taskNum;
        private TextView backlogNum;
        private TextView avgBacklog;
        private TextView mustDoNum;
        private TextView avgMust;
        private TextView finishNum;
        private TextView unFinishNum;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            statisticsItemLayout = itemView.findViewById(R.id.statisticsItemLayout);
            score = itemView.findViewById(R.id.score);
            saturability = itemView.findViewById(R.id.saturability);
            avgApprove = itemView.findViewById(R.id.avgApprove);
            executeOvertime = itemView.findViewById(R.id.executeOvertime);
            reportOvertime = itemView.findViewById(R.id.reportOvertime);
            taskNum = itemView.findViewById(R.id.taskNum);
            backlogNum = itemView.findViewById(R.id.backlogNum);
            avgBacklog = itemView.findViewById(R.id.avgBacklog);
            mustDoNum = itemView.findViewById(R.id.mustDoNum);
            avgMust = itemView.findViewById(R.id.avgMust);
            finishNum = itemView.findViewById(R.id.finishNum);
            unFinishNum = itemView.findViewById(R.id.unFinishNum);
        }
    }

    private boolean isOdd(int position) {
        // Uses position % 2 != 0, so position 3 counts as odd and position 4 does not.
        return position % 2 != 0;
    }

    private SpannableString getSpannableString(String text) {
        SpannableString ss = new SpannableString(text);
        int size = context.getResources().getDimensionPixelSize(R.dimen.px27);
        AbsoluteSizeSpan fontSize = new AbsoluteSizeSpan(size, false);
        // Only the final character, the unit, is resized to px27 pixels; the false argument marks
        // the size as pixels rather than dp. For "85\n分" the span covers index 3 to 4, which is
        // just 分. The text must not be empty, or the span would start at -1.
        ss.setSpan(fontSize, text.length() - 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }
}
