/*
 * A foreground service that keeps task alarms scheduled and an MQTT connection open. Each start
 * command hands its setup to a worker thread. That thread replaces the shared static client and
 * connects it, re-registers the receiver for four actions, queries the server for tasks, and
 * schedules a midnight alarm. The receiver also runs its work on the executor: it shows a fired
 * task alarm, reschedules one changed task, re-queries at midnight and schedules the next
 * midnight, or retries a failed query. A failed or rejected query schedules that retry five
 * minutes later, so retries repeat until a query succeeds.
 */
package com.m5173.android.zxl.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.AlarmUtil;
import com.m5173.android.zxl.util.CommonConstants;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.ExceptionUtil;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.android.service.MqttAndroidClient;

public class TaskService extends Service {


    /**
     * A static cached pool makes threads on demand and is shared by every instance, so
     * start-command setup and broadcast handling can run at the same time, off the main thread.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Reassigned on every start command, so it holds only the most recently created client; the
     * one it replaces is released first.
     */
    public static MqttAndroidClient mqttAndroidClient;


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.writeLog2Server(this, "闹钟服务","闹钟服务创建");
        Log.e("alarm_tag", "闹钟服务创建");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VdsAgent.onServiceStartCommand(this, intent, flags, startId);
        // The worker runs on its own, so startForeground below is called on the main thread
        // without waiting for the setup to finish.
        executor.execute(() -> {

            Utils.writeLog2Server(TaskService.this, "闹钟服务", "闹钟服务重启");
            Log.e("alarm_tag", "闹钟服务重启");
            String phoneId = Utils.getPhoneId(this);
            // With no phone id, the raw format pattern is used as the id without being filled in.
            String clientId = "GID_PLACEHOLDER" + "@@@" + "%1$s&%2$s";
            if (!TextUtils.isEmpty(phoneId)) {
                User user = MyApplication.getCurrentUser();
                // For example, phone id "abc" gives a suffix of "abc&0" with no signed-in user,
                // and "abc&42" for a user whose id is 42.
                clientId = String.format("GID_PLACEHOLDER" + "@@@" + "%1$s&%2$s", phoneId, user == null ? 0L : user.getId());
            }
            // The client it replaces stops listening first, so each pushed change is broadcast once.
            if (mqttAndroidClient != null) {
                mqttAndroidClient.unregisterResources();
            }
            mqttAndroidClient = new MqttAndroidClient(getApplicationContext(), HttpUtils.toBackend("ws://mqtt.example:80"), clientId);
            MQTTService mqttService = new MQTTService(TaskService.this,mqttAndroidClient);
            Log.e("tag_mqtt","当前mqttSimple.test  clientId:"+clientId);
            // The connection uses the same client id that was passed to the client constructor.
            mqttService.connect(clientId);

            IntentFilter filter = new IntentFilter();
            filter.addAction(CommonConstants.BD_ALARM);
            filter.addAction(CommonConstants.BD_TASK_CHANGE);
            filter.addAction(CommonConstants.BD_ZERO);
            filter.addAction(CommonConstants.BD_QUERY_TASK_FAIL);

            // A repeated start command registers the receiver again, so the earlier registration
            // goes first and each broadcast is handled once.
            try {
                // On the first start nothing is registered yet, so the IllegalArgumentException is
                // expected and ignored.
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
            }
            // From API 33 a runtime receiver must say whether it is exported; here it is
            // registered as not exported, and older versions take no flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
            // Runs after the receiver is registered, so the retry and midnight broadcasts these
            // calls schedule are caught.
            queryTaskForAlarm();
            resetAlarmEveryDay();
        });

        Notification notification = AlarmUtil.getNotification(this, "m5173_channel_zxl_alarm", "m5173_zxl_task_alarm", null, "闹钟服务", "闹钟服务", 0);
        // Called on every start command, always with notification id 1, so the same notification
        // is updated rather than a new one added.
        startForeground(1, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    private void queryTaskForAlarm() {
        JsonObject params = new JsonObject();
        params.addProperty("executorId", MyApplication.getCurrentUserId());
        params.addProperty("startDate", DateUtil.getDateEnd(new Date()).getTime());

        Utils.writeLog2Server(TaskService.this, "闹钟服务", "开始查询闹钟数据");
        Log.e("alarm_tag", "开始查询闹钟数据");
        // The post runs asynchronously, and the callbacks below decide whether alarms are set or a
        // retry is scheduled.
        HttpUtils.commonPostOfJson(TaskService.this, "https://api.example/api/task/select-history", params.toString(), new MyCallbackAdapter() {
            @Override
            public void onSuccess(String response) {
                BaseModel<List<Task>> model = GsonUtils.fromJson(response, new TypeToken<BaseModel<List<Task>>>() {
                }.getType());

                // A response that the shared handler rejects is treated like a network failure and
                // retried in five minutes.
                boolean handleSuccess = Utils.handleBaseModel(TaskService.this, model, response);
                if (!handleSuccess) {
                    resetAlarmWhenFail();
                    return;
                }

                // A null model or null data schedules nothing and also sets up no retry.
                if (model != null && model.getData() != null) {
                    List<Task> taskList = model.getData();
                    AlarmUtil.setAlarmList(TaskService.this, taskList);
                }
            }

            @Override
            public void onFail(String msg) {
                resetAlarmWhenFail();
            }
        });
    }

    /**
     * The action is read on the receiving thread and the captured intent is passed to the
     * executor, so onReceive returns at once.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VdsAgent.onBroadcastReceiver(this, context, intent);
            String action = intent.getAction();
            executor.execute(() -> {
                if (CommonConstants.BD_ALARM.equals(action)) {//闹钟响了
                    // When the extra is missing, -1 is passed on as the task id.
                    long taskId = intent.getLongExtra("taskId", -1L);
                    Utils.writeLog2Server(TaskService.this, "闹钟服务", "闹钟到达: " + taskId);
                    // Any exception from showing the alarm is caught and logged to the server and
                    // logcat, so it does not escape the worker task.
                    try {
                        AlarmUtil.popNotify(TaskService.this, taskId);
                    } catch (Exception e) {
                        Utils.writeLog2Server(TaskService.this, "闹钟服务", "闹钟响起异常: " + taskId + ExceptionUtil.getStackTrace(e));
                        Log.e("alarm_tag", "闹钟响起异常: " + taskId, e);
                    }
                } else if (CommonConstants.BD_TASK_CHANGE.equals(action)) {//闹钟任务更新
                    Task task = (Task) intent.getSerializableExtra("task");
                    AlarmUtil.setAlarm(TaskService.this, task, true);
                } else if (CommonConstants.BD_ZERO.equals(action)) { //重新获取闹钟列表并设置每个闹钟
                    Utils.writeLog2Server(TaskService.this, "闹钟服务", "零点重新查询闹钟");
                    // The zero-hour alarm schedules the next one each time, which keeps the daily
                    // refresh chain going.
                    queryTaskForAlarm();
                    resetAlarmEveryDay();
                } else if (CommonConstants.BD_QUERY_TASK_FAIL.equals(action)) {
                    Utils.writeLog2Server(TaskService.this, "闹钟服务", "查询闹钟失败，重新查询闹钟");
                    Log.e("alarm_tag", "查询闹钟失败，重新查询闹钟");
                    // If this query fails again, resetAlarmWhenFail schedules a new retry, so
                    // retries continue every five minutes.
                    queryTaskForAlarm();
                }
            });
        }
    };

    /**
     * 设置闹钟
     */
    private void setAlarm(long time, String action, int requestCode) {
        Intent intent = new Intent(action);
        VdsAgent.onPendingIntentGetBroadcastBefore(this, requestCode, intent, 0);
        // The request code keeps the two schedules apart (-1 for midnight, -2 for retry);
        // scheduling again with the same code and action matches the earlier PendingIntent, so
        // AlarmManager replaces that alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, 0);
        VdsAgent.onPendingIntentGetBroadcastAfter(this, requestCode, intent, 0, pendingIntent);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // API 23+ fires exactly even in Doze; from API 19 plain set became inexact, so setExact is
        // used; older versions treat set as exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    private void resetAlarmEveryDay() {
        Utils.writeLog2Server(TaskService.this, "闹钟服务", "设置零点，定时读取闹钟数据");
        Log.e("alarm_tag", "设置零点，定时读取闹钟数据");

        Calendar calendar = Calendar.getInstance();
        DateUtil.clearTime(calendar);
        // Adds 24 × 3600 × 1000 = 86,400,000 ms to the calendar that DateUtil.clearTime has
        // cleared, so a cleared 00:00 of one day becomes 00:00 of the next.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + (24 * 3600 * 1000L));

        setAlarm(calendar.getTimeInMillis(), CommonConstants.BD_ZERO, -1);
    }

    private void resetAlarmWhenFail() {
        Utils.writeLog2Server(this, "闹钟服务", "查询闹钟失败，设置闹钟5分钟后再次查询");
        Log.e("alarm_tag", "查询闹钟失败，设置闹钟5分钟后再次查询");
        long currentTimeMillis = System.currentTimeMillis();
        // 5 × 60 × 1000 = 300,000 ms after the current time.
        setAlarm(currentTimeMillis + 5 * 60 * 1000, CommonConstants.BD_QUERY_TASK_FAIL, -2);
    }

    @Override
    public void onDestroy() {
        Utils.writeLog2Server(this, "闹钟服务", "闹钟服务关闭");
        Log.e("alarm_tag", "闹钟服务关闭");
        // unregisterReceiver throws if the worker never registered the receiver. Its own empty
        // catch keeps onDestroy from failing and still releases the client and the foreground.
        try {
            unregisterReceiver(TaskService.this.receiver);
        } catch (Exception e) {
        }
        try {
            if (mqttAndroidClient != null) {
                // Releases the static client's resources; the static field still points to it
                // afterwards.
                mqttAndroidClient.unregisterResources();
            }
            // Passing true also removes the notification shown by startForeground.
            stopForeground(true);//退出前台状态并移除通知
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
