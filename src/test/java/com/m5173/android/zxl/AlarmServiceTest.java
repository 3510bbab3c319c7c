/*
 * Runs the app's task service in Robolectric against an HTTP backend and a real paho MqttService,
 * then checks the alarms it schedules, the notifications and sound they raise, and the task-change
 * broadcasts it sends. startBackend moves the default time zone so the current moment is local
 * noon, clears the static alarm state of AlarmUtil, routes the bind to paho's service and listens
 * for its subscribe callbacks. Helpers log users in, add tasks through post, and find scheduled
 * alarms by intent action or by taskId extra. stopBackend waits for requests to finish, then tears
 * everything down and restores the zone. Tests rely on that reset because AlarmUtil.alarmMap and
 * TaskService.mqttAndroidClient are static and outlive each test.
 */
package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.m5173.android.zxl.activity.AlarmActivity;
import com.m5173.android.zxl.activity.MainActivity;
import com.m5173.android.zxl.activity.TaskDetailActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.fragment.MeFragment;
import com.m5173.android.zxl.model.AudioItem;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.service.TaskService;
import com.m5173.android.zxl.util.AlarmUtil;
import com.m5173.android.zxl.util.CommonConstants;
import com.m5173.android.zxl.util.GsonUtils;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** TaskService's task alarms, the push of task changes over the real broker, and the alarm list. */
public class AlarmServiceTest extends AppTestBase {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    private Application app;
    private TimeZone zone;
    private ServiceController<MqttService> mqtt;
    private ServiceController<TaskService> taskService;
    /**
     * Set by the local receiver when paho's service reports a finished subscribe. Tests clear it
     * to wait for the next one.
     */
    private final AtomicBoolean subscribed = new AtomicBoolean();

    /** "Today" is set around local noon, so the tests have hours on both sides whatever the hour. */
    @Override
    @Before
    public void startBackend() throws Exception {
        zone = TimeZone.getDefault();
        // The offset that makes the current moment 12:00 local. If the current UTC time of day is
        // 15:30, the offset is 12h - 15.5h = -3.5h. Integer division then multiplication drops any
        // part of a minute.
        long offset = (12 * HOUR - System.currentTimeMillis() % (24 * HOUR)) / MINUTE * MINUTE;
        // SimpleTimeZone with no daylight rules, so the offset stays fixed all day.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "noon"));
        super.startBackend();
        app = RuntimeEnvironment.getApplication();
        // alarmMap is static and would carry entries over from the previous test, so it is cleared
        // here and again in stopBackend.
        AlarmUtil.alarmMap.clear();
        AlarmUtil.cancelCurrentAlarm(app);
        // MqttAndroidClient binds to paho's MqttService: the bind reaches a real one.
        mqtt = Robolectric.buildService(MqttService.class).create();
        Intent bind = new Intent().setClassName(app, MqttService.class.getName());
        // The shadow hands this binder to a bindService call with an equal intent, so the app's
        // MQTT client ends up talking to the service built above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MqttService.class), mqtt.get().onBind(bind));
        // paho reports results through local broadcasts on this action; only the subscribe
        // callback sets the flag.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("subscribe".equals(intent.getStringExtra("MqttService.callbackAction"))) {
                    subscribed.set(true);
                }
            }
        }, new IntentFilter("MqttService.callbackToActivity.v0"));
    }

    @Override
    @After
    public void stopBackend() throws Exception {
        // Replies still under way would change alarms or broadcast in the next test.
        waitFor(() -> httpIdle());
        // Null when the test never started the service.
        if (taskService != null) {
            taskService.destroy();
        }
        mqtt.destroy();
        // The client is static; clearing it lets the next test see a fresh start.
        TaskService.mqttAndroidClient = null;
        AlarmUtil.alarmMap.clear();
        AlarmUtil.cancelCurrentAlarm(app);
        super.stopBackend();
        // Restored last, after the base class's teardown has run under the test zone.
        TimeZone.setDefault(zone);
    }

    /** MainActivity, its permissions granted, starts TaskService; it is then run as the system would. */
    private MainActivity startServiceFromMain() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first service MainActivity started must be TaskService. It is built from that same
        // intent and given start id 1, with flags 0.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TaskService.class.getName(), started.getComponent().getClassName());
        taskService = Robolectric.buildService(TaskService.class, started).create().startCommand(0, 1);
        // The midnight alarm is set once the receiver is registered and the day's tasks asked for.
        waitFor(() -> httpIdle() && alarms(CommonConstants.BD_ZERO).size() == 1);
        return main;
    }

    /** The task changes the app broadcasts from now on. */
    private List<Task> heardChanges() {
        // A live list: each later broadcast with the change action appends the task it carries.
        List<Task> changes = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add((Task) intent.getSerializableExtra("task"));
            }
        }, new IntentFilter(CommonConstants.BD_TASK_CHANGE));
        return changes;
    }

    /** 李四 gives 王五 a wait task on the stand-in; returns its id. */
    private long addTask(String token, String text, long start, int alarmClock) throws Exception {
        // The task ends 30 minutes after start. The tests show its alarm goes off alarmClock
        // minutes before start, and executorId 3 is the user logged in second.
        post("/api/task/add", "{\"type\":1,\"subType\":0,\"introduce\":\"" + text + "\",\"startTime\":" + start
                + ",\"endTime\":" + (start + 30 * MINUTE) + ",\"useTime\":30,\"alarmClock\":" + alarmClock
                + ",\"imageSource\":1,\"executorId\":\"3\"}", token);
        // Reads the last task under the server's lock; that is the task just posted, as long as no
        // other add has come in between.
        synchronized (server) {
            return server.tasks.get(server.tasks.size() - 1).get("id").getAsLong();
        }
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private List<ScheduledAlarm> alarms(String action) {
        List<ScheduledAlarm> list = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped; the rest are matched on the action of
            // the intent each one would send.
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                list.add(alarm);
            }
        }
        return list;
    }

    private ScheduledAlarm alarmOf(long taskId) {
        for (ScheduledAlarm alarm : alarms(CommonConstants.BD_ALARM)) {
            // The default of -1 keeps alarms without a taskId extra from matching any real id.
            if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("taskId", -1) == taskId) {
                return alarm;
            }
        }
        return null;
    }

    private void fire(ScheduledAlarm alarm) {
        shadowOf(alarmManager()).fireAlarm(alarm);
    }

    private Notification notificationOf(long taskId) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted under the tag "task_alarm" with the task id, cast to int, as
        // their id.
        return shadowOf(nm).getNotification("task_alarm", (int) taskId);
    }

    private static String format(long time, String pattern) {
        // Formats in the default locale and the noon zone set in startBackend, the same way the
        // app formats times.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(time);
    }

    @Test
    public void serviceSetsTheDaysAlarmsAndTheAlarmRingsWithTheChosenSound() throws Exception {
        String li = login("李四", "123456").getToken();
        login("王五", "123456");
        // One hour after noon, so still today and later than now.
        long start = System.currentTimeMillis() + HOUR;
        long id = addTask(li, "盘点门店货架", start, 5);
        // The sound chosen in MusicActivity, looping.
        AudioItem music = new AudioItem();
        music.name = "晨光.mp3";
        music.path = "/sdcard/Music/晨光.mp3";
        MyApplication.getSharedPreCommon().edit().putString("music", GsonUtils.toJson(music))
                .putBoolean("alarm_loop", true).apply();
        DataSource sound = DataSource.toDataSource(app, Uri.parse(music.path));
        // Gives the sound a 60 s length so the shadow player can prepare it; the listener collects
        // every player the app creates.
        ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        startServiceFromMain();
        waitFor(() -> httpIdle() && alarmOf(id) != null);
        // alarmClock 5 puts the trigger five minutes before start.
        assertEquals(start - 5 * MINUTE, alarmOf(id).triggerAtTime);
        // This morning's seeded tasks of 王五 are past: no alarm for them.
        assertEquals(1, alarms(CommonConstants.BD_ALARM).size());
        // The next local midnight, about twelve hours ahead in the noon zone.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(midnight.getTimeInMillis(), alarms(CommonConstants.BD_ZERO).get(0).triggerAtTime);

        fire(alarmOf(id));
        // The alarm counts as shown only when its notification is up and the first player is
        // actually playing.
        waitFor(() -> httpIdle() && notificationOf(id) != null && !players.isEmpty() && players.get(0).isPlaying());
        Notification n = notificationOf(id);
        assertEquals("【待办】盘点门店货架", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("任务将于" + format(start, "HH:mm") + "开始", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        MediaPlayer player = players.get(0);
        assertEquals(sound, shadowOf(player).getDataSource());
        assertTrue(player.isLooping());
        // The alarm's record notes when it was shown.
        assertTrue(AlarmUtil.alarmMap.get((int) id).getShowTime() > 0);

        // Tapping the notification opens the task from the alarm, which silences it.
        n.contentIntent.send();
        Intent open = nextStarted(TaskDetailActivity.class);
        assertEquals("alarm_clock", open.getStringExtra("from"));
        assertEquals(id, open.getLongExtra("taskId", -1));
        Robolectric.buildActivity(TaskDetailActivity.class, open).setup();
        assertNull(notificationOf(id));
        // END means the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void pushedTaskChangesAreBroadcastOnceAndMoveOrCancelTheAlarm() throws Exception {
        String li = login("李四", "123456").getToken();
        String wang = login("王五", "123456").getToken();
        List<Task> changes = heardChanges();
        startServiceFromMain();
        // The push reaches the app only after the subscribe, so the task is added after that.
        waitFor(subscribed::get);
        assertTrue(TaskService.mqttAndroidClient.isConnected());

        // 李四 adds a task for 王五 on another phone: the broker pushes it, the service sets its alarm.
        long start = System.currentTimeMillis() + 2 * HOUR;
        long id = addTask(li, "复核月度报表", start, 2);
        waitFor(() -> httpIdle() && alarmOf(id) != null);
        assertEquals(start - 2 * MINUTE, alarmOf(id).triggerAtTime);

        // 王五 starts it elsewhere: the alarm moves to before the end.
        post("/api/task/start?id=" + id, "{}", wang);
        // Once started, the trigger is two minutes before the end: start + 30 - 2 = start + 28
        // minutes.
        waitFor(() -> httpIdle() && alarmOf(id) != null && alarmOf(id).triggerAtTime == start + 30 * MINUTE - 2 * MINUTE);

        // 李四 cancels it: the alarm goes.
        post("/api/task/cancel?id=" + id + "&containsOwn=1", "{}", li);
        waitFor(() -> httpIdle() && alarmOf(id) == null && !AlarmUtil.alarmMap.containsKey((int) id));
        // One change each for the add, the start and the cancel, in that order, none repeated.
        waitFor(() -> httpIdle() && changes.size() >= 3);
        assertEquals(3, changes.size());
        assertEquals(id, (long) changes.get(0).getId());
        assertEquals(2, (int) changes.get(1).getReportStatus());
        assertEquals(1, (int) changes.get(2).getStatus());
        assertTrue(TaskService.mqttAndroidClient.isConnected());
    }

    @Test
    public void aRepeatedStartKeepsOnePushListenerAndOneReceiver() throws Exception {
        String li = login("李四", "123456").getToken();
        login("王五", "123456");
        List<Task> changes = heardChanges();
        startServiceFromMain();
        waitFor(subscribed::get);
        MqttAndroidClient first = TaskService.mqttAndroidClient;
        // Cleared so that the second start, with start id 2, must subscribe again. It must also
        // replace the client with a new instance.
        subscribed.set(false);
        taskService.startCommand(0, 2);
        waitFor(() -> httpIdle() && TaskService.mqttAndroidClient != first && subscribed.get());

        long id = addTask(li, "核对库存清单", System.currentTimeMillis() + 2 * HOUR, 2);
        waitFor(() -> httpIdle() && alarmOf(id) != null && !changes.isEmpty());
        // Gives any duplicate delivery time to arrive before the count is checked.
        Thread.sleep(300);
        waitFor(() -> httpIdle());
        assertEquals(1, changes.size());
        int registrations = 0;
        // Counts registered receivers whose class is nested in TaskService; one means the second
        // start did not add another.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver().getClass().getEnclosingClass() == TaskService.class) {
                registrations++;
            }
        }
        assertEquals(1, registrations);
    }

    @Test
    public void alarmListShowsServiceStateAndWhenEachAlarmShowed() throws Exception {
        String li = login("李四", "123456").getToken();
        login("王五", "123456");
        long later = addTask(li, "整理仓库", System.currentTimeMillis() + 3 * HOUR, 1);
        MainActivity main = startServiceFromMain();
        waitFor(() -> httpIdle() && alarmOf(later) != null);
        waitFor(subscribed::get);
        // Two changes heard with alarms due in a few seconds: one shows, the other never does.
        long due = System.currentTimeMillis() + 3000;
        AlarmUtil.setAlarm(app, task(901, due + MINUTE, 1), true);
        AlarmUtil.setAlarm(app, task(902, due + MINUTE, 1), true);
        // Waits until due has passed in real time. Only 902 is then fired, so 901 stays an alarm
        // that never rang.
        waitFor(() -> httpIdle() && System.currentTimeMillis() > due);
        fire(alarmOf(902));
        waitFor(() -> httpIdle() && notificationOf(902) != null);
        long shown = AlarmUtil.alarmMap.get(902).getShowTime();

        // Reports TaskService as running to the activity manager shadow, so the alarm page shows
        // the service as up.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, TaskService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        click(view(settings(main), R.id.alarmLLay));
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, nextStarted(AlarmActivity.class)).setup().get();

        assertEquals("APP启动时间: " + format(MyApplication.appStartTime, "yyyy-MM-dd HH:mm:ss")
                + "\n闹钟服务: true\nMQTT: true", ((TextView) view(activity, R.id.appStartTimeText)).getText().toString());
        RecyclerView list = view(activity, R.id.alarmRView);
        // Three rows: 901 and 902 sharing a trigger time, then the later task.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("任务ID：901 标题：【待办】巡检", rowText(list, 0, R.id.taskTitleText));
        assertEquals("闹钟时间：" + format(due, "yyyy-MM-dd HH:mm") + " | 实际时间：未响(异常)", rowText(list, 0, R.id.alarmTimeText));
        assertEquals("闹钟时间：" + format(due, "yyyy-MM-dd HH:mm") + " | 实际时间：" + format(shown, "yyyy-MM-dd HH:mm"),
                rowText(list, 1, R.id.alarmTimeText));
        assertEquals("任务ID：" + later + " 标题：【待办】整理仓库", rowText(list, 2, R.id.taskTitleText));
        assertEquals("闹钟时间：" + format(alarmOf(later).triggerAtTime, "yyyy-MM-dd HH:mm") + " | 实际时间：时间未到",
                rowText(list, 2, R.id.alarmTimeText));
    }

    /** Row i of the list as the adapter binds it. */
    @SuppressWarnings("unchecked")
    private static String rowText(RecyclerView list, int position, int id) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A fresh holder is created and bound each call, so no layout pass is needed to read a
        // row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /** The settings screen: the "me" tab, then its settings icon. */
    private MeFragment settings(MainActivity main) {
        click(view(main, R.id.meLLay));
        click(view(main, R.id.settingImg));
        return Robolectric.buildActivity(MeFragment.class, nextStarted(MeFragment.class)).setup().get();
    }

    private Intent nextStarted(Class<?> cls) {
        // Drains started activities, dropping others until one for cls turns up; none at all fails
        // the test.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    /** A wait task of 王五, 30 minutes, not started. */
    private static Task task(long id, long start, int alarmClock) {
        // Executor 3 is the user logged in second; status 0 with report status 1 is a task not yet
        // started.
        Task task = new Task();
        task.setId(id);
        task.setType(1);
        task.setSubType(0);
        task.setIntroduce("巡检");
        task.setExecutorId(3L);
        task.setStartTime(start);
        task.setEndTime(start + 30 * MINUTE);
        task.setAlarmClock(alarmClock);
        task.setStatus(0);
        task.setReportStatus(1);
        return task;
    }

    @Test
    public void triggerIsAlarmClockMinutesBeforeStartOrOnceStartedBeforeEnd() throws Exception {
        login("王五", "123456");
        long start = System.currentTimeMillis() + HOUR;
        Task task = task(901, start, 5);
        // As the task screen after a change: the alarm is set and the change told to the app once.
        AlarmUtil.setAlarm(app, task, false);
        assertEquals(start - 5 * MINUTE, alarmOf(901).triggerAtTime);
        assertEquals(start - 5 * MINUTE, AlarmUtil.alarmMap.get(901).getTriggerAtMillis());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(CommonConstants.BD_TASK_CHANGE, sent.get(0).getAction());
        assertEquals(task, sent.get(0).getSerializableExtra("task"));

        // Started: the alarm moves to before the end; as a heard change it is not told again.
        task.setReportStatus(2);
        AlarmUtil.setAlarm(app, task, true);
        assertEquals(1, alarms(CommonConstants.BD_ALARM).size());
        // Started: five minutes before the end, start + 30 - 5 = start + 25 minutes. The old alarm
        // is replaced rather than added to.
        assertEquals(start + 25 * MINUTE, alarmOf(901).triggerAtTime);
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());

        // Reported, cancelled, someone else's, or already due: no alarm.
        task.setReportStatus(3);
        AlarmUtil.setAlarm(app, task, true);
        assertNull(alarmOf(901));
        assertTrue(AlarmUtil.alarmMap.isEmpty());
        task.setReportStatus(1);
        task.setStatus(1);
        AlarmUtil.setAlarm(app, task, true);
        assertNull(alarmOf(901));
        task.setStatus(0);
        task.setExecutorId(4L);
        AlarmUtil.setAlarm(app, task, true);
        assertNull(alarmOf(901));
        task.setExecutorId(3L);
        // Four minutes ahead with alarmClock 5 puts the trigger a minute in the past.
        task.setStartTime(System.currentTimeMillis() + 4 * MINUTE);
        AlarmUtil.setAlarm(app, task, true);
        assertNull(alarmOf(901));
        assertTrue(AlarmUtil.alarmMap.isEmpty());
    }

    @Test
    public void reloadDropsVanishedTasksRetriesAfterAFailureAndLogoutCancelsAll() throws Exception {
        String li = login("李四", "123456").getToken();
        login("王五", "123456");
        long start = System.currentTimeMillis() + HOUR;
        long kept = addTask(li, "清点样品", start, 1);
        long gone = addTask(li, "回访老客户", start + HOUR, 1);
        long other = addTask(li, "更新价签", start + 2 * HOUR, 1);
        MainActivity main = startServiceFromMain();
        waitFor(() -> httpIdle() && alarmOf(kept) != null && alarmOf(gone) != null && alarmOf(other) != null);

        // A change the app never heard of: the task is cancelled on the stand-in without a push.
        synchronized (server) {
            for (JsonObject t : server.tasks) {
                if (t.get("id").getAsLong() == gone) {
                    t.addProperty("status", 1);
                }
            }
        }
        // Midnight reload while the network is down: retried 5 minutes later.
        String backend = System.getProperty("zxl.backend");
        // Port 1 on localhost, so the reload request cannot connect.
        System.setProperty("zxl.backend", "http://127.0.0.1:1");
        long before = System.currentTimeMillis();
        fire(alarms(CommonConstants.BD_ZERO).get(0));
        waitFor(() -> httpIdle() && alarms(CommonConstants.BD_QUERY_TASK_FAIL).size() == 1
                && alarms(CommonConstants.BD_ZERO).size() == 1);
        long retry = alarms(CommonConstants.BD_QUERY_TASK_FAIL).get(0).triggerAtTime;
        // The retry is five minutes after the failure, which falls between before and now.
        assertTrue(retry >= before + 5 * MINUTE && retry <= System.currentTimeMillis() + 5 * MINUTE);
        // The stale alarm stays until a reload succeeds.
        assertNotNull(alarmOf(gone));
        // The retry is answered with an error status (no such path): retried again.
        System.setProperty("zxl.backend", backend + "/gone");
        fire(alarms(CommonConstants.BD_QUERY_TASK_FAIL).get(0));
        waitFor(() -> httpIdle() && alarms(CommonConstants.BD_QUERY_TASK_FAIL).size() == 1);
        System.setProperty("zxl.backend", backend);
        fire(alarms(CommonConstants.BD_QUERY_TASK_FAIL).get(0));
        // The successful reload drops the cancelled task's alarm and keeps the others.
        waitFor(() -> httpIdle() && alarmOf(gone) == null);
        assertNotNull(alarmOf(kept));
        assertNotNull(alarmOf(other));
        assertTrue(alarms(CommonConstants.BD_QUERY_TASK_FAIL).isEmpty());

        // Logging out from settings silences the ringing alarm, cancels every alarm, stops the service.
        fire(alarmOf(kept));
        waitFor(() -> httpIdle() && notificationOf(kept) != null);
        click(view(settings(main), R.id.logoutLLay));
        // The right button confirms logging out.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.rightBtn));
        assertTrue(alarms(CommonConstants.BD_ALARM).isEmpty());
        assertTrue(AlarmUtil.alarmMap.isEmpty());
        assertNull(notificationOf(kept));
        // The service stopped by the logout is TaskService.
        assertEquals(TaskService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
