/*
 * Shows one row per alarm, using a snapshot of AlarmUtil.alarmMap values taken once in the
 * constructor and sorted by the start time of each alarm's task. Each bound row combines three
 * sources: the task's title, times and status codes, the alarm's scheduled trigger time, and the
 * time the alarm was actually shown. Later changes to alarmMap are not seen by an existing
 * adapter, so a new one must be built to refresh the list.
 */
package com.m5173.android.zxl.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.m5173.android.zxl.R;
import com.m5173.android.zxl.enums.TaskReportStatus;
import com.m5173.android.zxl.enums.TaskStatus;
import com.m5173.android.zxl.model.Alarm;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.util.AlarmUtil;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.TaskUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.TaskItemHolder> {
    private Context mContext;
    /**
     * Filled and sorted only in the constructor, so positions stay stable for the adapter's
     * lifetime.
     */
    private List<Alarm> alarmList = new ArrayList<>();

    public AlarmAdapter(Context mContext) {
        this.mContext = mContext;
        alarmList.addAll(AlarmUtil.alarmMap.values());
        // Ascending by task start time: a task starting at 1000 ms sorts before one at 2000 ms.
        // Long.compare is used because subtracting two millisecond longs and casting to int could
        // overflow and flip the order.
        Collections.sort(alarmList, (o1, o2) -> Long.compare(o1.getTask().getStartTime(), o2.getTask().getStartTime()));
    }

    @NonNull
    @Override
    public TaskItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_alarm, parent, false);
        return new TaskItemHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull TaskItemHolder holder, int position) {
        Alarm alarm = alarmList.get(position);
        Task task = alarm.getTask();
        String title = TaskUtil.getTaskTitle(task);
        holder.taskTitleText.setText("任务ID：" + task.getId() + " 标题：" + title);

        String startTime = DateUtil.formatDate(task.getStartTime(), "yyyy-MM-dd HH:mm", null);
        String endTime = DateUtil.formatDate(task.getEndTime(), "yyyy-MM-dd HH:mm", null);
        holder.timeText.setText("开始时间：" + startTime + " | 结束时间：" + endTime);

        // The scheduled time is always shown, while the actual time depends on whether that moment
        // has passed.
        String triggerTime = DateUtil.formatDate(alarm.getTriggerAtMillis(), "yyyy-MM-dd HH:mm", null);
        // Default label for alarms whose trigger time is still in the future.
        String showTimeStr = "时间未到";
        // Once the trigger time has passed, a positive show time is formatted as the actual firing
        // time. A show time of zero or less means the alarm never recorded firing, so a fallback
        // label is shown instead.
        if (alarm.getTriggerAtMillis() <= System.currentTimeMillis()) {
            showTimeStr = alarm.getShowTime() > 0 ? DateUtil.formatDate(alarm.getShowTime(),
                    "yyyy-MM-dd HH:mm", null) : "未响(异常)";
        }

        holder.alarmTimeText.setText("闹钟时间：" + triggerTime + " | 实际时间：" + showTimeStr);

        String statusStr = TaskStatus.getTypeByCode(task.getStatus()).getName();
        String reportStatusStr = TaskReportStatus.getTypeByCode(task.getReportStatus()).getName();
        holder.infoText.setText("提醒：" + task.getAlarmClock() + " | 状态：" + statusStr
                + " | 汇报状态：" + reportStatusStr);
    }

    @Override
    public int getItemCount() {
        return alarmList == null ? 0 : alarmList.size();
    }

    class TaskItemHolder extends RecyclerView.ViewHolder {
        private TextView taskTitleText;
        private TextView timeText;
        private TextView alarmTimeText;
        private TextView infoText;

        private TaskItemHolder(View itemView) {
            super(itemView);
            taskTitleText = itemView.findViewById(R.id.taskTitleText);
            timeText = itemView.findViewById(R.id.timeText);
            alarmTimeText = itemView.findViewById(R.id.alarmTimeText);
            infoText = itemView.findViewById(R.id.infoText);
        }
    }
}
