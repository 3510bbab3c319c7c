/*
 * Static helpers that turn Task records into display strings, grouped or filtered lists and
 * overdue minute counts for the task screens. The grouping and filtering helpers sort by start
 * time first and then walk the tasks once. The overdue helpers measure against either the current
 * clock or a recorded time, chosen by the report status. Ownership checks read the signed-in user
 * from MyApplication, and image deletion posts a JSON body and hands the reply to
 * Utils.handleBaseModel.
 */
package com.m5173.android.zxl.util;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.TaskReportStatus;
import com.m5173.android.zxl.enums.TaskSubType;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.model.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskUtil {

    public static final int MAX_ONE_TEAM_TASK = 4;

    /**
     * Returns "" for null or empty input; otherwise builds the day label that getPlanTime prefixes
     * with "每".
     */
    public static String formatWeekDays(String weekDays) {
        if (TextUtils.isEmpty(weekDays)) {
            return "";
        } else {
            // Seven comma-separated entries collapse to the single label "日" instead of listing
            // every day.
            if (weekDays.split(",").length == 7) {
                return "日";
            } else {
                // Drops the first character, turns commas into "、" and strips every remaining "周",
                // then adds one "周" back in front; for example "周一,周三" becomes "一,周三", then
                // "一、周三", then "一、三", then "周一、三".
                return "周" + weekDays.substring(1).replace(",", "、").replace("周", "");
            }
        }
    }

    /**
     * Returns null for an empty list, otherwise runs of overlapping tasks; a nonzero reportIntType
     * keeps only tasks whose type equals it.
     */
    public static List<List<Task>> sortTask(List<Task> dataList, int reportIntType) {
        if (Utils.isEmpty(dataList)) {
            return null;
        }

        // Sorts the caller's list in place, so tasks that overlap sit next to each other and one
        // forward pass can group them.
        sortTaskByStartTime(dataList);

        int size = dataList.size();
        List<Task> group = null;
        List<List<Task>> totalTask = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            Task task = dataList.get(i);
            if (reportIntType != 0 && task.getType().intValue() != reportIntType) {
                continue;
            }
            boolean isInList = false;
            // A task is checked only against the newest group; it joins when it overlaps any
            // member, otherwise it opens a new group that becomes the one checked next.
            if (group != null) {
                for (Task groupTask : group) {
                    isInList = DateUtil.isOverlap(groupTask.getStartTime(), groupTask
                                    .getEndTime(), task.getStartTime(),
                            task.getEndTime());
                    if (isInList) {
                        break;
                    }
                }
                if (isInList) {
                    group.add(task);
                }
            }
            if (!isInList) {
                group = new ArrayList<>();
                group.add(task);
                totalTask.add(group);
            }
        }
        return totalTask;
    }

    /**
     * A time past todayStartTime gets the offset now - todayStartTime added; with todayStartTime
     * T, now T+9.5h and timeMillis T+24h the result is T+33.5h, while any earlier time returns
     * now.
     */
    public static long getStartTimeOfDay(long timeMillis) {
        long now = System.currentTimeMillis();
        long todayStartTime = DateUtil.getDateStart(new Date()).getTime();
        if (timeMillis > todayStartTime) {
            timeMillis += (now - todayStartTime);
        } else {
            timeMillis = now;
        }
        return timeMillis;
    }

    public static void sortTaskByStartTime(List<Task> taskList) {
        // 排序
        Collections.sort(taskList, (Task first, Task second) ->
                Long.compare(first.getStartTime(), second.getStartTime()));
    }

    /**
     * Builds the schedule text: a date or recurrence prefix chosen by subType, then the start and
     * end clock times and the planned minutes.
     */
    public static String getPlanTime(Task task) {
        Long fromTime = task.getStartTime();
        Integer subType = task.getSubType();
        String fromTimeStr = "";
        if (subType == TaskSubType.WAIT.getCode()) {
            fromTimeStr += DateUtil.formatDate(fromTime, "MM-dd", null);
            fromTimeStr += " " + DateUtil.getWeekDay(fromTime);
            fromTimeStr += " " + DateUtil.getWhichDay(fromTime);
        } else if (subType == TaskSubType.DAILY.getCode()) {
            fromTimeStr += "每" + formatWeekDays(task.getWeekDays());
        } else if (subType == TaskSubType.WEEKLY.getCode()) {
            fromTimeStr += "每" + DateUtil.getWeekDay(fromTime);
        } else if (subType == TaskSubType.MONTHLY.getCode()) {
            fromTimeStr += "每月" + DateUtil.formatDate(fromTime, "d", null) + "日";
        } else if (subType == TaskSubType.QUARTERLY.getCode()) {
            fromTimeStr += "每季度第" + DateUtil.getSeasonIndex(fromTime) + "个月" +
                    DateUtil.formatDate(fromTime, "d", null) + "日";
        }

        // Appended for every subtype, so a subtype matching none of the branches yields only "
        // HH:mm-HH:mm，N分钟".
        fromTimeStr += " " + DateUtil.formatDate(fromTime, "HH:mm", null);
        fromTimeStr += "-" + DateUtil.formatDate(task.getEndTime(), "HH:mm", null);
        fromTimeStr += "，" + task.getUseTime() + "分钟";
        return fromTimeStr;
    }

    public static String getTaskTitle(Task task) {
        return "【" + TaskSubType.getTypeByCode(task.getSubType()).getName() +
                "】" + task.getIntroduce();
    }

    public static String getReportTime(Task task) {
        String reportTime = "";
        if (task.getReportTime() == null) {
            return reportTime;
        }
        // Elapsed milliseconds since the report, shown in the largest whole unit; 90 minutes gives
        // days 0, hours 1, so "1小时前".
        Long val = System.currentTimeMillis() - task.getReportTime();
        int days = (int) (val / (1000 * 60 * 60 * 24));
        if (days >= 1) {
            reportTime = days + "天前";
            return reportTime;
        }
        int hours = (int) (val / (1000 * 60 * 60));
        if (hours >= 1) {
            reportTime = hours + "小时前";
            return reportTime;
        }
        int minutes = (int) (val / (1000 * 60));
        if (minutes >= 1) {
            reportTime = minutes + "分钟前";
            return reportTime;
        }
        // Reached when less than a minute has passed, or when the report time lies ahead of the
        // clock.
        reportTime = "1分钟前";
        return reportTime;
    }

    // 根据预计开始执行时间和实际开始执行时间来获取任务的未执行时间
    public static int getExecuteOverTime(Task task) {
        // A task still NOT_EXECUTE is measured up to now, any other status up to its execute time;
        // a positive result means minutes past the planned start.
        double val = (task.getReportStatus() == TaskReportStatus.NOT_EXECUTE.getCode() ?
                System.currentTimeMillis() : task.getExecuteTime()) - task.getStartTime();
        val = val / (1000 * 60);
        // Fractions between 0 and 1 round up so a slightly late task shows 1 minute; other values
        // truncate toward zero, so 1.5 gives 1 and -0.5 gives 0.
        if (val > 0d && val < 1d) {
            val = 1d;
        }
        return (int) val;
    }

    // 根据预计结束时间和汇报时间来获取任务的未执行时间
    public static int getReportOverTime(Task task) {
        // Tasks not yet executed or not yet reported count up to now; otherwise the report time is
        // compared with the planned end time.
        double val = ((task.getReportStatus() == TaskReportStatus.NOT_EXECUTE.getCode() ||
                task.getReportStatus() == TaskReportStatus.NOT_REPORT.getCode()) ? System.currentTimeMillis() :
                task.getReportTime()) - task.getEndTime();
        val = val / (1000 * 60);
        if (val > 0d && val < 1d) {
            val = 1d;
        }
        return (int) val;
    }

    /**
     * False when nobody is signed in; otherwise true only if the task's executor id equals the
     * current user's id.
     */
    public static boolean isSelfTask(Task task) {
        User user = MyApplication.getCurrentUser();
        if (user == null) {
            return false;
        }
        return task.getExecutorId().equals(user.getId());
    }

    /**
     * True when the current user created the task or is its approver; false when there is no
     * current user id.
     */
    public static boolean isSubTask(Task task) {
        Long selfEmpId = MyApplication.getCurrentUserId();
        if (selfEmpId == null) {
            return false;
        }
        return task.getCreatorId().equals(selfEmpId) || task.getApproveId().equals(selfEmpId);
    }

    /**
     * @Description 删除服务器上的图片
     */
    public static void deleteImgFromServer(final Context context, List<String> imageUrlList) {
        // The URL list is sent as the "imageUrlList" field of a JSON body.
        JSONObject postParams = new JSONObject();
        postParams.put("imageUrlList", imageUrlList);
        HttpUtils.commonPostOfJson(context, "https://app.example/api/oss/deleteFile", postParams.toString(),
                new MyCallbackAdapter() {
            @Override
            public void onSuccess(String result) {
                // The reply is parsed into a BaseModel and handed to Utils.handleBaseModel;
                // nothing else happens on either outcome.
                BaseModel baseModel = GsonUtils.fromJson(result, BaseModel.class);
                if (!Utils.handleBaseModel(context, baseModel, result)) {
                }
            }
        });
    }

    // 检查时间是第二天
    public static int checkValidTime(long tomorrowTime, long fromTime) {
        // tomorrowStartTime is tomorrowTime put through DateUtil.clearTime and then moved forward
        // one calendar day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(tomorrowTime);
        DateUtil.clearTime(calendar);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long tomorrowStartTime = calendar.getTimeInMillis();
        // Returns 1 when fromTime is exactly that boundary, 2 when it lies strictly between
        // tomorrowTime and the boundary, and 3 otherwise, including fromTime equal to
        // tomorrowTime.
        if (fromTime == tomorrowStartTime) {
            return 1;
        } else {
            if (fromTime > tomorrowTime && fromTime < tomorrowStartTime) {
                return 2;
            } else {
                return 3;
            }
        }
    }

    /**
     * 过滤任务列表中的所有模板计划任务的真正计划任务
     */
    public static List<Task> filterMustTask(List<Task> taskList) {
        // 过滤任务列表中的所有模板计划任务的真正计划任务
        Map<Long, Task> mustTask = new HashMap<>();
        // Keeps one task per templateId, the one with the earliest start; tasks without a
        // templateId are dropped, and on equal starts the first one seen stays.
        for (Task task : taskList) {
            Long templateId = task.getTemplateId();
            if (templateId == null) {
                continue;
            }
            Task targetTask = mustTask.get(templateId);
            if (targetTask == null) {
                mustTask.put(templateId, task);
                continue;
            }
            // 比较startTime
            Long startTime = task.getStartTime();
            Long targetStartTime = targetTask.getStartTime();
            if (startTime < targetStartTime) {
                mustTask.put(templateId, task);
            }
        }
        // 开始时间排序
        List<Task> result = new ArrayList<>();
        result.addAll(mustTask.values());
        // HashMap values come in no fixed order, so the kept tasks are sorted by start time before
        // returning.
        Collections.sort(result, (Task first, Task second) ->
                Long.compare(first.getStartTime(), second.getStartTime()));

        return result;
    }

    /**
     * 比较提醒一模一样的闹钟
     */
    public static boolean isSameAlarm(Task oldTask, Task newTask) {
        // True only when all five fields that drive an alarm are equal, so a change in any one of
        // them counts as a different alarm.
        return oldTask.getStartTime().equals(newTask.getStartTime()) &&
                oldTask.getEndTime().equals(newTask.getEndTime()) &&
                oldTask.getAlarmClock().equals(newTask.getAlarmClock()) &&
                oldTask.getStatus().equals(newTask.getStatus()) &&
                oldTask.getReportStatus().equals(newTask.getReportStatus());
    }
}
