package com.m5173.android.zxl.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.TaskDetailActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.enums.TaskReportStatus;
import com.m5173.android.zxl.enums.TaskStatus;
import com.m5173.android.zxl.model.Alarm;
import com.m5173.android.zxl.model.AudioItem;
import com.m5173.android.zxl.model.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Task alarms: one AlarmManager broadcast (action BD_ALARM, long extra "taskId", request code =
 * task id) per task, recorded in alarmMap. TaskService receives the broadcast and calls popNotify.
 * <p>
 * Trigger rule: alarmClock (1, 2 or 5, chosen on the create screen) is taken as minutes ahead.
 * A task not yet executed rings alarmClock minutes before its start time; a started task that is
 * not yet reported rings alarmClock minutes before its end time. Cancelled, completed or reported
 * tasks, tasks of other executors and triggers already past get no alarm.
 */
public class AlarmUtil {

    private static final String TAG = "alarm_tag";
    private static final String NOTIFY_TAG = "task_alarm";
    private static final String TASK_CHANNEL_ID = "m5173_channel_zxl_task";
    private static final String TASK_CHANNEL_NAME = "m5173_zxl_task_remind";

    /**
     * Key = task id. Read from the main thread (AlarmActivity, MainActivity log) while the service
     * pool writes, hence the concurrent map. An alarm that has rung stays here with its showTime.
     */
    public static Map<Integer, Alarm> alarmMap = new ConcurrentHashMap<>();

    /**
     * Task id of the alarm whose notification is showing, -1 when none.
     */
    private static int currentTaskId = -1;
    private static MediaPlayer mediaPlayer;
    /**
     * Task id the sound is playing for, -1 when silent.
     */
    private static int musicTaskId = -1;

    /**
     * Sets, replaces or cancels the alarm of one task. fromTaskChange is true when the call comes
     * from the BD_TASK_CHANGE receiver; otherwise the change is also broadcast as BD_TASK_CHANGE
     * (extra "task") so the task lists and the service hear about it.
     */
    public static void setAlarm(Context context, Task task, boolean fromTaskChange) {
        if (task == null || task.getId() == null) {
            return;
        }
        updateAlarm(context, task);
        if (!fromTaskChange) {
            context.sendBroadcast(new Intent(CommonConstants.BD_TASK_CHANGE).putExtra("task", task));
        }
    }

    /**
     * Makes the alarms match the list: alarms of tasks not in it are cancelled, each task is set.
     */
    public static synchronized void setAlarmList(Context context, List<Task> taskList) {
        Set<Integer> ids = new HashSet<>();
        for (Task task : taskList) {
            if (task != null && task.getId() != null) {
                ids.add(task.getId().intValue());
            }
        }
        for (Integer id : new ArrayList<>(alarmMap.keySet())) {
            if (!ids.contains(id)) {
                cancelAlarm(context, id, false);
            }
        }
        for (Task task : taskList) {
            if (task != null && task.getId() != null) {
                updateAlarm(context, task);
            }
        }
    }

    private static synchronized void updateAlarm(Context context, Task task) {
        int taskId = task.getId().intValue();
        long triggerAtMillis = getTriggerAtMillis(task);
        if (triggerAtMillis < 0) {
            // No alarm wanted any more (cancelled, completed, reported, ...).
            cancelAlarm(context, taskId, true);
            return;
        }
        Alarm old = alarmMap.get(taskId);
        if (old != null && old.getTriggerAtMillis() == triggerAtMillis) {
            // Same trigger: the scheduled (or already rung) alarm stays, only the task is updated.
            old.setTask(task);
            return;
        }
        if (old != null) {
            cancelAlarm(context, taskId, true);
        }
        if (triggerAtMillis <= System.currentTimeMillis()) {
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getAlarmIntent(context, taskId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }

        Alarm alarm = new Alarm();
        alarm.setTask(task);
        alarm.setTriggerAtMillis(triggerAtMillis);
        alarm.setShowTime(0);
        alarmMap.put(taskId, alarm);
        Log.e(TAG, "闹钟设置: " + taskId + " " + formatTime(triggerAtMillis, "yyyy-MM-dd HH:mm"));
    }

    /**
     * -1 when the task gets no alarm; see the class comment for the rule.
     */
    private static long getTriggerAtMillis(Task task) {
        Long userId = MyApplication.getCurrentUserId();
        if (userId == null || !userId.equals(task.getExecutorId())) {
            return -1;
        }
        if (task.getStatus() == null || task.getStatus() != TaskStatus.UNAPPROVED.getCode()
                || task.getReportStatus() == null) {
            return -1;
        }
        long aheadMillis = (task.getAlarmClock() == null ? 0 : task.getAlarmClock()) * 60 * 1000L;
        if (task.getReportStatus() == TaskReportStatus.NOT_EXECUTE.getCode() && task.getStartTime() != null) {
            return task.getStartTime() - aheadMillis;
        }
        if (task.getReportStatus() == TaskReportStatus.NOT_REPORT.getCode() && task.getEndTime() != null) {
            return task.getEndTime() - aheadMillis;
        }
        return -1;
    }

    /**
     * flags 0 like TaskService's own alarms; extras do not take part in matching, so the same
     * request code finds the alarm again for cancelling.
     */
    private static PendingIntent getAlarmIntent(Context context, int taskId) {
        Intent intent = new Intent(CommonConstants.BD_ALARM).putExtra("taskId", (long) taskId);
        return PendingIntent.getBroadcast(context, taskId, intent, 0);
    }

    /**
     * Cancels the task's alarm and drops its record. stopRinging also silences and removes the
     * alarm if it is the one ringing (TaskReportActivity passes false: it stopped the sound when
     * it opened).
     */
    public static synchronized void cancelAlarm(Context context, int taskId, boolean stopRinging) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getAlarmIntent(context, taskId);
        am.cancel(pendingIntent);
        pendingIntent.cancel();
        alarmMap.remove(taskId);
        if (stopRinging && currentTaskId == taskId) {
            cancelCurrentAlarm(context);
        }
    }

    /**
     * On logout: every alarm cancelled, the ringing one silenced.
     */
    public static synchronized void cancelAllAlarm(Context context) {
        for (Integer taskId : new ArrayList<>(alarmMap.keySet())) {
            cancelAlarm(context, taskId, false);
        }
        alarmMap.clear();
        cancelCurrentAlarm(context);
    }

    /**
     * Stops the sound and removes the notification of the alarm currently ringing.
     */
    public static synchronized void cancelCurrentAlarm(Context context) {
        stopMusic();
        if (currentTaskId != -1) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NOTIFY_TAG, currentTaskId);
            currentTaskId = -1;
        }
    }

    /**
     * Stops the sound only if it plays for this task.
     */
    public static synchronized void stopCurrentMusic(int taskId) {
        if (musicTaskId == taskId) {
            stopMusic();
        }
    }

    /**
     * The alarm fired: notification (opens TaskDetailActivity from "alarm_clock"), sound from the
     * "music" choice, showTime = now. Runs on TaskService's pool thread.
     */
    public static synchronized void popNotify(Context context, long taskId) {
        int id = (int) taskId;
        Alarm alarm = alarmMap.get(id);
        String title = "任务提醒";
        String text = "您有任务需要处理";
        if (alarm != null) {
            alarm.setShowTime(System.currentTimeMillis());
            Task task = alarm.getTask();
            title = TaskUtil.getTaskTitle(task);
            if (task.getReportStatus() != null && task.getReportStatus() == TaskReportStatus.NOT_REPORT.getCode()) {
                text = "任务将于" + formatTime(task.getEndTime(), "HH:mm") + "结束，请及时汇报";
            } else {
                text = "任务将于" + formatTime(task.getStartTime(), "HH:mm") + "开始";
            }
        } else {
            Log.e(TAG, "闹钟无记录: " + taskId);
        }

        // Same extras as TaskDetailActivity.actionStart with no list.
        Intent intent = new Intent(context, TaskDetailActivity.class)
                .putExtra("taskId", taskId)
                .putExtra("from", TaskDetailActivity.FROM_ALARM_CLOCK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, id, intent, 0);
        Notification notification = getNotification(context, TASK_CHANNEL_ID, TASK_CHANNEL_NAME, pi, title, text,
                Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        if (currentTaskId != -1 && currentTaskId != id) {
            cancelCurrentAlarm(context);
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFY_TAG, id, notification);
        currentTaskId = id;

        playMusic(context, id);
    }

    /**
     * defaults: Notification.DEFAULT_* flags; 0 (the service notification) means silent and low
     * importance. The sound of an alarm is played by popNotify, so channels have none.
     */
    public static Notification getNotification(Context context, String channelId, String channelName,
                                               PendingIntent pi, String title, String text, int defaults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, channelName,
                    defaults == 0 ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            channel.enableVibration((defaults & Notification.DEFAULT_VIBRATE) != 0);
            nm.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setDefaults(defaults)
                .setPriority(defaults == 0 ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(pi != null);
        if (pi != null) {
            builder.setContentIntent(pi);
        }
        return builder.build();
    }

    /**
     * Plays the sound saved by MusicActivity (prefs "common", "music" = AudioItem JSON), else the
     * default alarm sound; loops while prefs "common" "alarm_loop" is true.
     */
    private static void playMusic(Context context, int taskId) {
        stopMusic();
        SharedPreferences common = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        Uri uri = null;
        String music = common.getString("music", "");
        if (!TextUtils.isEmpty(music)) {
            AudioItem audio = GsonUtils.fromJson(music, AudioItem.class);
            if (audio != null && !TextUtils.isEmpty(audio.path)) {
                uri = Uri.parse(audio.path);
            }
        }
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        if (uri == null) {
            return;
        }
        boolean loop = common.getBoolean("alarm_loop", false);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(context, uri);
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setLooping(loop);
            player.setOnCompletionListener(mp -> {
                synchronized (AlarmUtil.class) {
                    if (mediaPlayer == mp) {
                        stopMusic();
                    }
                }
            });
            player.prepare();
            player.start();
            mediaPlayer = player;
            musicTaskId = taskId;
        } catch (Exception e) {
            Log.e(TAG, "闹钟铃声播放失败: " + uri, e);
            player.release();
        }
    }

    private static void stopMusic() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception ignored) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        musicTaskId = -1;
    }

    private static String formatTime(Long time, String pattern) {
        return time == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(time);
    }
}
