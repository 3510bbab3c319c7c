/*
 * Exercises the task form end to end: each test logs in a seed user, opens the form the way a real
 * caller starts it, drives its views, then checks both the screen and the task records the test
 * backend received. The static helpers carry the shared steps: openForm builds the started form
 * and waits out its loading, item forces a list layout so rows exist, turn drags picker wheels,
 * addPhotos answers the image picker, and settle waits until every HTTP call and its main-thread
 * callback has finished. Tests call settle or waitFor after each step that sends a request, or
 * later assertions would read a half-loaded screen.
 */
package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.google.gson.JsonObject;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.m5173.android.zxl.activity.ImagePreviewActivity;
import com.m5173.android.zxl.activity.MainActivity;
import com.m5173.android.zxl.activity.TaskCreateActivity;
import com.m5173.android.zxl.activity.TaskDetailActivity;
import com.m5173.android.zxl.activity.TaskHistoryActivity;
import com.m5173.android.zxl.activity.TaskSearchActivity;
import com.m5173.android.zxl.adapter.UploadImageAdapter;
import com.m5173.android.zxl.util.HttpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import okhttp3.OkHttpClient;

/** The task form's jobs (create, images, drafts, modify, next, cancel) through the screens that start them. */
public class TaskCreateJobsTest extends AppTestBase {

    /** Idles until the app's requests and their callbacks are done. */
    static void settle() throws ReflectiveOperationException {
        // Reads HttpUtils' private static client by reflection, since its dispatcher is the only
        // view of the calls still open.
        Field f = HttpUtils.class.getDeclaredField("okHttpClient");
        f.setAccessible(true);
        okhttp3.Dispatcher calls = ((OkHttpClient) f.get(null)).dispatcher();
        // First waits until no call is running or queued, then idles the main looper; the
        // callbacks are posted there once a call ends, so the reverse order would miss them.
        waitFor(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The form a caller started, once its team and its draft or task are in. */
    static TaskCreateActivity openForm(Intent intent) throws Exception {
        assertEquals(TaskCreateActivity.class.getName(), intent.getComponent().getClassName());
        TaskCreateActivity form = Robolectric.buildActivity(TaskCreateActivity.class, intent).setup().get();
        // A filled team grid means the form's first load came back; the following settle then
        // catches any draft or task request it sent after that.
        waitFor(() -> ((RecyclerView) view(form, R.id.teamRView)).getAdapter().getItemCount() > 0);
        settle();
        return form;
    }

    /** A new form as the main screen's middle entry opens it. */
    static TaskCreateActivity newForm() throws Exception {
        // A bare host activity stands in for the caller; its recorded start intent is then handed
        // to openForm.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TaskCreateActivity.actionStartForSub(host, -1L, System.currentTimeMillis(), -1);
        return openForm(shadowOf(host).getNextStartedActivity());
    }

    static View item(RecyclerView list, int position) {
        // Measures at 1080 pixels wide with an unbounded height, so every row gets laid out;
        // without this, findViewHolderForAdapterPosition returns null for rows that are not yet
        // laid out and the next line throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searches the decor view, so views outside the content layout are found too.
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Clicks the views in the order given, which matters when a later tap depends on an earlier
     * one.
     */
    static void tap(Activity activity, int... ids) {
        for (int id : ids) {
            click(view(activity, id));
        }
    }

    static void type(Activity activity, String content) {
        ((EditText) view(activity, R.id.createContentText)).setText(content);
    }

    /** Whether a member of the team grid is marked as chosen. */
    static boolean chosen(RecyclerView team, int position) {
        TextView name = item(team, position).findViewById(R.id.teamAddEntryName);
        // A member counts as chosen when its name is drawn in the White colour resource; any other
        // colour means not chosen.
        return name.getCurrentTextColor() == team.getResources().getColor(R.color.White);
    }

    /** Drags a picker wheel by whole items (positive: later ones), slowly, and lets it settle. */
    static void turn(View wheel, int items) {
        // Starts at the wheel's centre; slop puts the first move 20 pixels along the drag
        // direction, up for a positive count.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f, slop = items > 0 ? -20 : 20;
        // Each item is a fifth of the wheel's height: with a 500-pixel wheel and items 2, the drag
        // ends 200 pixels above the centre.
        float end = y - items * wheel.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i <= 40; i++) {
            // 41 moves 100 ms apart go linearly from the slop point to end, slow enough that no
            // fling is produced.
            float yi = y + slop + (end - y - slop) * i / 40;
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t += 100, MotionEvent.ACTION_MOVE, x, yi, 0));
        }
        // Holding at end for 500 ms before lifting brings the speed to zero, so the wheel stops on
        // the item under the finger; the 2-second idle lets it snap into place.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t += 500, MotionEvent.ACTION_MOVE, x, end, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t += 500, MotionEvent.ACTION_UP, x, end, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The stand-in's tasks with this content. */
    static List<JsonObject> tasks(BackendServer server, String introduce) {
        List<JsonObject> found = new ArrayList<>();
        // Walks server.tasks while holding the server object's lock; matches are by exact
        // introduce text, kept in list order, and the result is empty when none match.
        synchronized (server) {
            for (JsonObject t : server.tasks) {
                if (introduce.equals(t.get("introduce").getAsString())) {
                    found.add(t);
                }
            }
        }
        return found;
    }

    /** A photo as the picker hands it on: a JPEG file in the cache folder. */
    static ImageItem photo(String name, int color) throws Exception {
        // A 40 by 30 JPEG of one colour in the cache folder; only path is set on the item, as that
        // is all the tests read.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageItem item = new ImageItem();
        item.path = file.getAbsolutePath();
        return item;
    }

    /** Taps the add tile, answers the picker it opens with the photos and waits for the uploads. */
    static void addPhotos(TaskCreateActivity form, ImageItem... photos) throws Exception {
        RecyclerView images = view(form, R.id.createImagesRView);
        int count = images.getAdapter().getItemCount();
        // The last tile of the image grid is the add tile, so count minus one taps it.
        click(item(images, count - 1));
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(ImageGridActivity.class.getName(), request.intent.getComponent().getClassName());
        // The form must ask the picker class with request code 1051; the reply uses result code
        // 1004 and an ArrayList under extra_result_items.
        assertEquals(1051, request.requestCode);
        shadowOf(form).receiveResult(request.intent, 1004,
                new Intent().putExtra("extra_result_items", new ArrayList<>(Arrays.asList(photos))));
        // The grid grows by exactly one tile per photo; settle then waits for the uploads those
        // tiles started.
        waitFor(() -> images.getAdapter().getItemCount() == count + photos.length);
        settle();
    }

    @Test
    public void createFromTheMainEntry() throws Exception {
        login("李四", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(view(main, R.id.createLLay));
        TaskCreateActivity form = openForm(shadowOf(main).getNextStartedActivity());
        assertEquals("创建任务", text(form, R.id.pageTitleText));
        RecyclerView team = view(form, R.id.teamRView);
        // Position 3 of the team grid holds the entry that chooses everyone.
        assertEquals("全部", text(item(team, 3), R.id.teamAddEntryName));

        tap(form, R.id.submitText);
        // Submitting with empty content shows the missing-content toast first; the
        // missing-executor check only comes after content is typed.
        waitForToast("任务内容未填写");
        type(form, "盘点仓库消防器材");
        tap(form, R.id.submitText);
        waitForToast("执行人员未选择");
        // Chooses members 1 and 2, which the server later records as executors 3 and 4.
        click(item(team, 1));
        click(item(team, 2));
        tap(form, R.id.dayLLay);
        assertEquals(View.VISIBLE, view(form, R.id.weekRLay).getVisibility());
        // The five taps leave no weekday chosen, as the next toast shows, so the daily check fails
        // before the time check.
        tap(form, R.id.week1LLay, R.id.week2LLay, R.id.week3LLay, R.id.week4LLay, R.id.week5LLay, R.id.submitText);
        waitForToast("每日未选择");
        tap(form, R.id.week3LLay);

        // 23:45 on the picker's day for 30 minutes runs past midnight.
        tap(form, R.id.startTimeLLay);
        Dialog picker = ShadowDialog.getLatestDialog();
        // Keeps the text after the last space and splits it into hour and minute.
        String[] shown = text(form, R.id.startTimeText).replaceAll(".* ", "").split(":");
        turn(picker.findViewById(R.id.dpv_hour), 23 - Integer.parseInt(shown[0]));
        // The minute wheel moves in quarter hours and 45 is its index 3: a shown 10:20 turns the
        // hour wheel by 13 and the minute wheel by 3 minus 1, that is 2.
        turn(picker.findViewById(R.id.dpv_minute), 3 - Integer.parseInt(shown[1]) / 15);
        click(picker.findViewById(R.id.tv_confirm));
        assertTrue(text(form, R.id.startTimeText).endsWith("23:45"));
        tap(form, R.id.submitText);
        // 23:45 plus the form's current use time runs past midnight, so the form refuses to send.
        waitForToast("开始时间和结束时间必须在同一天");

        // One step down on the use time gives the 15 minutes checked below, which fits before
        // midnight.
        tap(form, R.id.subUseTimeImg, R.id.alarmTwoLLay, R.id.galleryLLay, R.id.submitText);
        waitForToast("发送成功");
        // The form finishes only after a delay, so 600 ms are idled before checking it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(form.isFinishing());
        List<JsonObject> sent = tasks(server, "盘点仓库消防器材");
        // One task is created per chosen member, hence two.
        assertEquals(2, sent.size());
        for (int i = 0; i < 2; i++) {
            JsonObject t = sent.get(i);
            long start = t.get("startTime").getAsLong();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(start);
            assertEquals(23 * 60 + 45, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
            // Ends at midnight less a millisecond, so on the same day.
            assertEquals(start + 15 * 60000L - 1, t.get("endTime").getAsLong());
            // Type 2 with subType 1 and weekDays holding the one chosen weekday, alarm 2 and image
            // source 2 as the taps set.
            assertEquals("2 1 周三 15 2 2", t.get("type") + " " + t.get("subType") + " "
                    + t.get("weekDays").getAsString() + " " + t.get("useTime") + " " + t.get("alarmClock") + " " + t.get("imageSource"));
            assertEquals(3 + i, t.get("executorId").getAsLong());
        }
        String wang = login("王五", "123456").getToken();
        // The second seed user, as executor 3, finds the new task through task/select.
        assertTrue(post("/api/task/select", "{\"executorId\":3}", wang).contains("盘点仓库消防器材"));
    }

    @Test
    public void imagesAreUploadedShownAndRemoved() throws Exception {
        login("李四", "123456");
        // As a slot of 王五's timeline starts it (TaskFragment).
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A grid of another screen with its own limit leaves the form's at 9.
        new UploadImageAdapter(host, new ArrayList<>(), 2);
        // Opened for member 3 with 30, so member 1 of the grid is already chosen.
        TaskCreateActivity.actionStartForSub(host, 3L, System.currentTimeMillis(), 30);
        TaskCreateActivity form = openForm(shadowOf(host).getNextStartedActivity());
        assertTrue(chosen(view(form, R.id.teamRView), 1));
        ImageItem red = photo("red.jpg", Color.RED);
        addPhotos(form, red, photo("blue.jpg", Color.BLUE));
        assertEquals(9, ImagePicker.getInstance().getSelectLimit());
        // Each picked photo is uploaded once to the backend's files, and the local file is deleted
        // afterwards.
        assertEquals(2, server.files.size());
        assertFalse(new File(red.path).exists());
        for (byte[] jpeg : server.files.values()) {
            // Every stored upload begins with the JPEG start-of-image marker, bytes FF D8.
            assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        }

        RecyclerView images = view(form, R.id.createImagesRView);
        // Tapping the second image opens a preview carrying both image URLs and showing page 1.
        click(item(images, 1));
        Intent preview = shadowOf(form).getNextStartedActivity();
        assertEquals(2, preview.getStringArrayListExtra("images").size());
        ActivityController<ImagePreviewActivity> shown = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup();
        assertEquals(1, ((ViewPager) view(shown.get(), R.id.viewpager)).getCurrentItem());
        shown.pause().stop().destroy();

        // The path of the first URL is the key the backend files it under.
        String removed = URI.create(preview.getStringArrayListExtra("images").get(0)).getPath();
        click(item(images, 0).findViewById(R.id.deleteImageView));
        waitFor(() -> server.files.size() == 1);
        assertFalse(server.files.containsKey(removed));
        // One image plus the add tile remain.
        assertEquals(2, images.getAdapter().getItemCount());
    }

    @Test
    public void leavingAChangedFormOffersADraft() throws Exception {
        login("李四", "123456");
        TaskCreateActivity form = newForm();
        type(form, "检查冷库温度记录");
        click(item(view(form, R.id.teamRView), 2));
        tap(form, R.id.alarmFiveLLay);
        addPhotos(form, photo("draft.jpg", Color.GREEN));
        // Back on a changed form asks whether to keep a draft; the right button saves it and
        // closes the form.
        form.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("保存此次编辑的草稿？", text(ask.getWindow().getDecorView(), R.id.titleText));
        click(ask.findViewById(R.id.rightBtn));
        assertTrue(form.isFinishing());

        form = newForm();
        // The next new form restores the draft: text, alarm choice, chosen member, and the image
        // plus the add tile.
        assertEquals("检查冷库温度记录", text(form, R.id.createContentText));
        assertTrue(view(form, R.id.alarmFiveLLay).isSelected());
        assertTrue(chosen(view(form, R.id.teamRView), 2));
        assertEquals(2, ((RecyclerView) view(form, R.id.createImagesRView)).getAdapter().getItemCount());
        form.onBackPressed();
        // The left button discards the draft, and waiting for an empty file store shows the
        // draft's uploaded image is deleted too.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.leftBtn));
        assertTrue(form.isFinishing());
        waitFor(() -> server.files.isEmpty());

        form = newForm();
        assertEquals("", text(form, R.id.createContentText));
        // An unchanged form closes on back with no dialog.
        form.onBackPressed();
        assertTrue(form.isFinishing());
    }

    /** 李四's task search (opened from the team statistics) for a keyword. */
    static TaskSearchActivity search(String keyword) throws Exception {
        // Opened for user 2; the search list must fill before the rows are read.
        TaskSearchActivity search = Robolectric.buildActivity(TaskSearchActivity.class,
                new Intent().putExtra("userId", 2L)).setup().get();
        ((EditText) view(search, R.id.searchTaskKeyWord)).setText(keyword);
        click(view(search, R.id.searchButton));
        waitFor(() -> ((RecyclerView) view(search, R.id.taskSearchListView)).getAdapter().getItemCount() > 0);
        settle();
        return search;
    }

    @Test
    public void modifyFromATaskRow() throws Exception {
        login("李四", "123456");
        JsonObject daily = tasks(server, "核对本月库存台账").get(0);
        // The seeded task is turned into a daily task on Tuesday and Saturday before the search,
        // so the form loads these fields.
        daily.addProperty("type", 2);
        daily.addProperty("subType", 1);
        daily.addProperty("weekDays", "周二,周六");
        TaskSearchActivity search = search("库存");
        RecyclerView rows = view(search, R.id.taskSearchListView);
        click(item(rows, 0).findViewById(R.id.updateText));
        ShadowActivity.IntentForResult request = shadowOf(search).getNextStartedActivityForResult();
        // The row opens the form for result with request code 5000.
        assertEquals(5000, request.requestCode);
        TaskCreateActivity form = openForm(request.intent);
        assertEquals("修改任务", text(form, R.id.pageTitleText));
        assertEquals("核对本月库存台账", text(form, R.id.createContentText));
        assertEquals("60分钟", text(form, R.id.useTimeText));
        assertTrue(chosen(view(form, R.id.teamRView), 2));

        type(form, "核对本月库存台账并拍照");
        // Three steps down take the loaded 60 minutes to 15, so each step is 15 minutes.
        tap(form, R.id.subUseTimeImg, R.id.subUseTimeImg, R.id.subUseTimeImg, R.id.submitText);
        waitForToast("发送成功");
        assertTrue(form.isFinishing());
        // After a change the form finishes with result 6000, and the weekdays are sent as loaded.
        assertEquals(6000, shadowOf(form).getResultCode());
        JsonObject sent = tasks(server, "核对本月库存台账并拍照").get(0);
        assertEquals("15 周二,周六", sent.get("useTime") + " " + sent.get("weekDays").getAsString());

        // Feeding that result back makes the search reload, and row 0 shows the new content.
        shadowOf(search).receiveResult(request.intent, 6000, null);
        waitFor(() -> text(item(rows, 0), R.id.titleText).contains("核对本月库存台账并拍照"));
    }

    /** A task's own screen, as a tap on it in a task list opens it. */
    static TaskDetailActivity detail(long taskId) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TaskDetailActivity.actionStart(host, taskId, TaskDetailActivity.FROM_TASK_LIST, null);
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The detail screen's list holds exactly one task once it has loaded.
        waitFor(() -> ((RecyclerView) view(detail, R.id.taskRView)).getAdapter().getItemCount() == 1);
        settle();
        return detail;
    }

    @Test
    public void nextTaskAfterAReportedOne() throws Exception {
        login("李四", "123456");
        JsonObject previous = tasks(server, "根据回访名单电话回访重点客户").get(0);
        // The previous task gets two image URLs, while only a.jpg is put in the backend's files.
        previous.addProperty("images", "https://oss.example/oss/a.jpg,https://oss.example/oss/b.jpg");
        server.files.put("/oss/a.jpg", new byte[]{1});
        long previousId = previous.get("id").getAsLong();

        TaskDetailActivity detail = detail(previousId);
        click(item(view(detail, R.id.taskRView), 0).findViewById(R.id.nextText));
        TaskCreateActivity form = openForm(shadowOf(detail).getNextStartedActivity());
        assertEquals("创建下一步任务", text(form, R.id.pageTitleText));
        assertEquals(View.VISIBLE, view(form, R.id.taskInfoLLay).getVisibility());
        // The next-step form shows the previous task's creator, executor and report text, and
        // copies its content and executor.
        assertEquals("李四 王五 已回访20位重点客户，3位有续约意向", text(form, R.id.creatorText) + " "
                + text(form, R.id.executorText) + " " + text(form, R.id.reportContentText));
        assertEquals("根据回访名单电话回访重点客户", text(form, R.id.createContentText));
        assertTrue(chosen(view(form, R.id.teamRView), 1));
        RecyclerView images = view(form, R.id.createImagesRView);
        // Two copied images plus the add tile.
        assertEquals(3, images.getAdapter().getItemCount());
        // The previous task's image stays on the stand-in when the new task drops it.
        click(item(images, 0).findViewById(R.id.deleteImageView));
        settle();
        assertTrue(server.files.containsKey("/oss/a.jpg"));

        type(form, "约续约意向客户面谈");
        tap(form, R.id.subUseTimeImg, R.id.subUseTimeImg, R.id.subUseTimeImg, R.id.submitText);
        waitForToast("发送成功");
        JsonObject created = tasks(server, "约续约意向客户面谈").get(0);
        // The new task points to the previous one through parentId and keeps only the image b.jpg.
        assertEquals(previousId, created.get("parentId").getAsLong());
        assertEquals(3L, created.get("executorId").getAsLong());
        assertEquals("https://oss.example/oss/b.jpg", created.get("images").getAsString());

        TaskDetailActivity newDetail = detail(created.get("id").getAsLong());
        click(item(view(newDetail, R.id.taskRView), 0).findViewById(R.id.taskHistoryImg));
        Intent history = shadowOf(newDetail).getNextStartedActivity();
        TaskHistoryActivity chain = Robolectric.buildActivity(TaskHistoryActivity.class, history).setup().get();
        RecyclerView rows = view(chain, R.id.taskRView);
        // The history of the new task lists three rows; rows 1 and 2 are the previous task and the
        // new one.
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        settle();
        assertTrue(text(item(rows, 1), R.id.titleText).contains("根据回访名单电话回访重点客户"));
        assertTrue(text(item(rows, 2), R.id.titleText).contains("约续约意向客户面谈"));
    }

    @Test
    public void cancelFromATaskRow() throws Exception {
        login("李四", "123456");
        TaskSearchActivity search = search("库存");
        RecyclerView rows = view(search, R.id.taskSearchListView);
        click(item(rows, 0).findViewById(R.id.cancelText));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For this task the cancel dialog shows waitText and hides the must-choose section.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.waitText).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.mustLLay).getVisibility());
        click(dialog.findViewById(R.id.tipRightBtn));
        waitForToast("刪除任务成功");
        // Confirming marks the row as deleted, closes the dialog and sets the task's status to 1
        // on the backend.
        waitFor(() -> "已删除".equals(text(item(rows, 0), R.id.statusText)));
        assertFalse(dialog.isShowing());
        assertEquals(1, tasks(server, "核对本月库存台账").get(0).get("status").getAsInt());

        // A daily task: this one and all to come.
        ((EditText) view(search, R.id.searchTaskKeyWord)).setText("晨检");
        tap(search, R.id.searchButton);
        // Waits for the new search: two rows, the first with the new keyword, so old rows are not
        // read.
        waitFor(() -> rows.getAdapter().getItemCount() == 2 && text(item(rows, 0), R.id.titleText).contains("晨检"));
        click(item(rows, 0).findViewById(R.id.cancelText));
        dialog = ShadowDialog.getLatestDialog();
        // A daily task shows the must-choose section; choosing cancel-all marks both rows deleted.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.mustLLay).getVisibility());
        click(dialog.findViewById(R.id.cancelAllLLay));
        click(dialog.findViewById(R.id.tipRightBtn));
        waitFor(() -> "已删除".equals(text(item(rows, 1), R.id.statusText)));
        assertEquals("已删除", text(item(rows, 0), R.id.statusText));
        // Each backend task with that content ends with status 1.
        for (JsonObject t : tasks(server, "门店卫生晨检")) {
            assertEquals(1, t.get("status").getAsInt());
        }
    }
}
