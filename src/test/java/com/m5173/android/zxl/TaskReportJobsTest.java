/*
 * Walks each job of the task-report area through the screens the app links together. The jobs are
 * alarm notification to day list to start, reporting with photo and location, approving and
 * opening the follow-up form, and the report tab's groups, filters, reloads and deletes. They also
 * include paging history through parent tasks and previewing and saving media. The JsonObjects
 * from stored and added are the server's own task records. Properties set on them are seen by the
 * app, and the app's actions show up in them for the assertions. Helpers such as login, post,
 * openDetail, row, shown and started come from TaskReportTestBase.
 */
package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.m5173.android.zxl.activity.ImagePreviewActivity;
import com.m5173.android.zxl.activity.MainActivity;
import com.m5173.android.zxl.activity.TaskCreateActivity;
import com.m5173.android.zxl.activity.TaskDetailActivity;
import com.m5173.android.zxl.activity.TaskHistoryActivity;
import com.m5173.android.zxl.activity.TaskReportActivity;
import com.m5173.android.zxl.adapter.ReportPagerAdapter;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.fragment.ReportFragment;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.AlarmUtil;
import com.m5173.android.zxl.util.CommonConstants;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** One test per job of the area, through the screens as the app joins them, against the stand-in. */
public class TaskReportJobsTest extends TaskReportTestBase {

    @Test
    public void alarmOpensTheDaysTasksAndTheFirstStarts() throws Exception {
        login("王五", "123456");
        // The first task began a minute ago and ends in 29 minutes. The second starts now and ends
        // in 30, so the first sorts to the top.
        long now = System.currentTimeMillis();
        JsonObject first = stored("准备下午例会材料");
        first.addProperty("startTime", now - MIN);
        first.addProperty("endTime", now + 29 * MIN);
        JsonObject daily = stored("门店卫生晨检");
        daily.addProperty("startTime", now);
        daily.addProperty("endTime", now + 30 * MIN);

        // popNotify posts a notification whose content intent is the one the test replays to open
        // the detail screen.
        AlarmUtil.popNotify(app, id(first));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
        // Opening the detail screen clears the notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        RecyclerView rv = view(detail, R.id.taskRView);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);

        View top = row(rv, 0);
        View next = row(rv, 1);
        assertEquals("李四", text(top, R.id.creatorText));
        assertEquals("【待办】准备下午例会材料", text(top, R.id.titleText));
        assertEquals("开始执行", text(top, R.id.beginText));
        // A later task cannot be started while an earlier one is unfinished, so its button is
        // disabled.
        assertEquals("您前面还有任务未完成，不可提前执行此任务", text(next, R.id.beginText));
        assertFalse(next.findViewById(R.id.beginBtnLLay).isEnabled());

        click(top.findViewById(R.id.beginBtnLLay));
        waitForToast("此任务已开始执行");
        // Starting sets reportStatus to 2 on the server's record.
        assertEquals(2, first.get("reportStatus").getAsInt());
        // The alarm is rescheduled one minute before the end. The end is now + 29 min, so the
        // trigger is now + 28 min. alarmMap is keyed by the id cast to int.
        assertEquals(now + 28 * MIN, AlarmUtil.alarmMap.get((int) id(first)).getTriggerAtMillis());
        top = row(rv, 0);
        // Once started, the execute button gives way to the report button.
        shown(top, false, R.id.executeBtnLLay);
        shown(top, true, R.id.reportBtnLLay);
    }

    @Test
    public void reportingFromTheDetailSubmitsAndGoesHome() throws Exception {
        User me = login("王五", "123456");
        JsonObject stored = stored("准备下午例会材料");
        long now = System.currentTimeMillis();
        stored.addProperty("endTime", now + 30 * MIN);
        // The task is started through the API, and an alarm is registered that a successful report
        // must remove.
        post("/api/task/start?id=" + id(stored), "{}", me.getToken());
        AlarmUtil.setAlarm(app, task(stored), true);
        assertTrue(AlarmUtil.alarmMap.containsKey((int) id(stored)));

        TaskDetailActivity detail = openDetail(stored);
        click(row(detail, 0).findViewById(R.id.smoothlyLLay));
        // Tapping the smooth outcome asks the image picker for a result, with TAKE set to true.
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(ImageGridActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertTrue(pick.intent.getBooleanExtra("TAKE", false));
        // Request code 1004 with a photo list is fed back. The detail screen then opens the report
        // form.
        shadowOf(detail).receiveResult(pick.intent, 1004, new Intent().putExtra("extra_result_items", photo()));
        Intent open = started(detail, TaskReportActivity.class);

        grantReportPermissions();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        here.setTime(now);
        // The last known GPS fix becomes the report address, written with six decimals as
        // 31.230000, 121.470000.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        TaskReportActivity report = Robolectric.buildActivity(TaskReportActivity.class, open).setup().get();
        assertEquals("顺利", text(report, R.id.reportStatusText));
        TextView address = view(report, R.id.reportAddressText);
        TextView submit = view(report, R.id.submitText);
        // Waits until the photo has been uploaded to server.files and the address has been filled
        // in.
        waitFor(() -> server.files.size() == 1 && address.length() > 0);
        assertEquals("31.230000, 121.470000", address.getText().toString());
        // Submit stays disabled until the content text is entered.
        assertFalse(submit.isEnabled());
        ((EditText) view(report, R.id.reportContentText)).setText("例会材料已备齐");
        assertTrue(submit.isEnabled());

        click(submit);
        waitForToast("提交成功");
        // Going home waits after the success toast, so the clock is advanced 500 ms before the
        // started intent is checked.
        idleFor(500);
        Intent home = started(report, MainActivity.class);
        // Home opens on fragment rank 0.
        assertEquals(0, home.getIntExtra("fragmentRank", -1));
        assertTrue(report.isFinishing());
        assertEquals(3, stored.get("reportStatus").getAsInt());
        assertEquals("例会材料已备齐", stored.get("reportContent").getAsString());
        assertEquals("31.230000, 121.470000", stored.get("reportAddress").getAsString());
        // reportImages holds a URL whose path is the key of the file uploaded earlier.
        assertTrue(server.files.containsKey(java.net.URI.create(stored.get("reportImages").getAsString()).getPath()));
        // A finished report removes the task's alarm.
        assertFalse(AlarmUtil.alarmMap.containsKey((int) id(stored)));
    }

    @Test
    public void approverFinishesOneAndOpensTheNextForm() throws Exception {
        login("李四", "123456");
        JsonObject smooth = stored("根据回访名单电话回访重点客户");
        JsonObject late = stored("提交本周销售周报");
        TaskDetailActivity detail = openDetail(smooth, late);
        // As approver, the detail title names the other user whose tasks are shown.
        assertEquals("王五的任务", text(detail, R.id.titleText));

        click(row(detail, 0).findViewById(R.id.finishText));
        waitForToast("此任务已完成");
        // Finishing sets status 2. The row then shows approved and hides both finish and next.
        assertEquals(2, smooth.get("status").getAsInt());
        View row = row(detail, 0);
        shown(row, true, R.id.approvedText);
        shown(row, false, R.id.finishText, R.id.nextText);

        click(row(detail, 1).findViewById(R.id.nextText));
        Intent next = started(detail, TaskCreateActivity.class);
        // Next opens the creation form with the task's id, so a follow-up can be built from it.
        assertEquals(id(late), next.getLongExtra("taskId", -1));
    }

    @Test
    public void reportTabGroupsFiltersReloadsAndApproves() throws Exception {
        User li = login("李四", "123456");
        // A must task of 王五, later reported not smoothly and on time: the not-smooth group.
        JsonObject must = added("盘点仓库", 3, ",\"type\":2,\"subType\":1", li.getToken());
        User wang = login("王五", "123456");
        // Only the executor can start the task, so the test logs in as them, starts it through the
        // API and logs back in as approver.
        post("/api/task/start?id=" + id(must), "{}", wang.getToken());
        login("李四", "123456");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(view(main, R.id.reportLLay));
        // The report tab is found by type among the activity's fragments.
        View root = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ReportFragment).findFirst().get().getView();
        ViewPager pager = root.findViewById(R.id.reportTaskVp);
        // Waits for the first load. Before the report, the must-do count is 0, the both-late badge
        // reads 1, the smooth badge reads 1, and page 0 is empty.
        waitFor(() -> "全部2".equals(text(root, R.id.allText)));
        assertEquals("待办2", text(root, R.id.waitText));
        assertEquals("必做0", text(root, R.id.mustText));
        shown(root, false, R.id.executeExceedNumberText);
        assertEquals("1", text(root, R.id.bothExceedNumberText));
        assertEquals("1", text(root, R.id.smoothlyNumberText));
        assertEquals("暂无执行超时任务", text(page(pager), R.id.noDataText));

        // The executor reports; the change broadcast for the approver reloads the tab.
        post("/api/task/report", "{\"id\":" + id(must) + ",\"reportStatus\":4,\"reportContent\":\"货架未到\","
                + "\"reportImages\":\"https://oss.example/p.jpg\",\"reportAddress\":\"\"}", wang.getToken());
        // The API alone does not change the screen. The broadcast is what makes the open tab
        // collect and reload.
        app.sendBroadcast(new Intent(CommonConstants.BD_TASK_CHANGE).putExtra("task", task(must)));
        // The clock moves on while waiting, past the tab's 500 ms collecting delay.
        waitFor(() -> {
            // Each poll advances the main looper by 100 ms, so the collecting delay runs out
            // during the wait.
            idleFor(100);
            return "全部3".equals(text(root, R.id.allText));
        });
        assertEquals("必做1", text(root, R.id.mustText));
        // Filtering to must-do hides the both-late badge and leaves one not-smooth task. Its group
        // opens page 3.
        click(root.findViewById(R.id.mustText));
        shown(root, false, R.id.bothExceedNumberText);
        assertEquals("1", text(root, R.id.notSmoothlyNumberText));
        click(root.findViewById(R.id.notSmoothlyRLay));
        assertEquals(3, pager.getCurrentItem());
        View mustRow = row((RecyclerView) page(pager).findViewById(R.id.taskRView), 0);
        assertEquals("【每日】盘点仓库", text(mustRow, R.id.titleText));

        // The approver finishes it in the tab; a pull-down reloads the counts.
        click(mustRow.findViewById(R.id.finishText));
        waitForToast("此任务已完成");
        assertEquals(2, must.get("status").getAsInt());
        ((SmartRefreshLayout) page(pager).findViewById(R.id.refreshLayout)).autoRefresh();
        waitFor(() -> "全部2".equals(text(root, R.id.allText)));
        // Nothing must-do is left: every page says so in its own words.
        String[] empty = {"暂无执行超时任务", "暂无汇报超时任务", "暂无两项超时任务", "暂无不顺利任务", "暂无顺利任务"};
        // Pages 0 to 4 each show their own empty message once no must-do task is left.
        for (int i = 0; i < 5; i++) {
            pager.setCurrentItem(i, false);
            // Flushes the main looper so the page switched to has a view before it is read.
            idleFor(0);
            shown(page(pager), true, R.id.noDataLLay);
            assertEquals(empty[i], text(page(pager), R.id.noDataText));
        }

        // A reported must task deleted in the tab leaves its page at once.
        JsonObject more = added("清点样品", 3, ",\"type\":2,\"subType\":1", MyApplication.getCurrentUser().getToken());
        post("/api/task/start?id=" + id(more), "{}", wang.getToken());
        post("/api/task/report", "{\"id\":" + id(more) + ",\"reportStatus\":4,\"reportContent\":\"缺两件\","
                + "\"reportAddress\":\"\"}", wang.getToken());
        app.sendBroadcast(new Intent(CommonConstants.BD_TASK_CHANGE).putExtra("task", task(more)));
        waitFor(() -> {
            idleFor(100);
            return "必做1".equals(text(root, R.id.mustText));
        });
        pager.setCurrentItem(3, false);
        idleFor(0);
        RecyclerView rows = page(pager).findViewById(R.id.taskRView);
        // Deleting asks for confirmation, and rightBtn accepts it.
        click(row(rows, 0).findViewById(R.id.deleteImg));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.rightBtn));
        waitForToast("删除成功");
        // The row leaves on the main thread just after the toast is sent.
        waitFor(() -> rows.getAdapter().getItemCount() == 0);

        // Only the smooth group comes back: its page, not page 0, shows it, as its badge counts.
        JsonObject smooth = stored("根据回访名单电话回访重点客户");
        // Replaces the report-list response with one group of approvalType 4 holding a single
        // task. The JsonObject's string form is its JSON.
        server.route("/api/task/report-list", call -> BackendServer.ok(
                BackendServer.GSON.fromJson("[{\"approvalType\":4,\"taskList\":[" + smooth + "]}]", JsonArray.class)));
        click(root.findViewById(R.id.allText));
        pager.setCurrentItem(4, false);
        idleFor(0);
        ((SmartRefreshLayout) page(pager).findViewById(R.id.refreshLayout)).autoRefresh();
        // After the all filter and a refresh from page 4, that group's task appears on page 4 with
        // a badge count of 1.
        waitFor(() -> "全部1".equals(text(root, R.id.allText)));
        assertEquals("1", text(root, R.id.smoothlyNumberText));
        idleFor(0);
        shown(page(pager), false, R.id.noDataLLay);
        assertEquals("【待办】根据回访名单电话回访重点客户",
                text(row((RecyclerView) page(pager).findViewById(R.id.taskRView), 0), R.id.titleText));

        // All resolved, the server answers an empty list: counts and rows are cleared.
        server.route("/api/task/report-list", call -> BackendServer.ok(new JsonArray()));
        ((SmartRefreshLayout) page(pager).findViewById(R.id.refreshLayout)).autoRefresh();
        waitFor(() -> "全部0".equals(text(root, R.id.allText)));
        shown(root, false, R.id.smoothlyNumberText);
        idleFor(0);
        shown(page(pager), true, R.id.noDataLLay);
    }

    /**
     * Returns the root view of the fragment the adapter holds for the current page.
     */
    private static View page(ViewPager pager) {
        return ((ReportPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    @Test
    public void historyPagesThroughTheParentChain() throws Exception {
        User li = login("李四", "123456");
        long parent = id(stored("根据回访名单电话回访重点客户"));
        // Each new task's parent is the one added before it, so after the loop parent holds the
        // newest id of a five-task chain.
        for (int i = 1; i <= 4; i++) {
            parent = id(added("回访跟进" + i, 3, ",\"parentId\":" + parent, li.getToken()));
        }
        TaskDetailActivity detail = openDetail(stored("回访跟进4"));
        click(row(detail, 0).findViewById(R.id.taskHistoryImg));
        Intent open = started(detail, TaskHistoryActivity.class);

        TaskHistoryActivity history = Robolectric.buildActivity(TaskHistoryActivity.class, open).setup().get();
        RecyclerView rv = view(history, R.id.taskRView);
        // History lists the chain oldest first: the stored root and its four descendants.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 5);
        assertEquals("【待办】根据回访名单电话回访重点客户", text(row(rv, 0), R.id.titleText));
        assertEquals("【待办】回访跟进4", text(row(rv, 4), R.id.titleText));
        SmartRefreshLayout refresh = view(history, R.id.refreshLayout);
        refresh.autoRefresh();
        // One pull-down loads one earlier task, the root's own parent, and it goes to the top.
        waitFor(() -> rv.getAdapter().getItemCount() == 6);
        assertEquals("【待办】整理上月客户回访名单", text(row(rv, 0), R.id.titleText));
        refresh.autoRefresh();
        // A further pull finds nothing before that task, so the toast appears and the count stays
        // at six.
        waitForToast("没有更多数据了");
        assertEquals(6, rv.getAdapter().getItemCount());

        // A task without history is its own first page; a pull asks only for what lies before it.
        ShadowToast.reset();
        TaskHistoryActivity root = Robolectric.buildActivity(TaskHistoryActivity.class,
                new Intent(app, TaskHistoryActivity.class).putExtra("taskId", id(stored("整理上月客户回访名单")))).setup().get();
        RecyclerView one = view(root, R.id.taskRView);
        waitFor(() -> one.getAdapter() != null && one.getAdapter().getItemCount() == 1);
        ((SmartRefreshLayout) view(root, R.id.refreshLayout)).autoRefresh();
        waitForToast("没有更多数据了");
        assertEquals(1, one.getAdapter().getItemCount());
    }

    @Test
    public void thumbnailOpensThePreviewWhoseLongPressSaves() throws Exception {
        login("李四", "123456");
        JsonObject task = stored("核对本月库存台账");
        // images is a comma-separated list. The .mp4 entry is shown with a play icon.
        task.addProperty("images", "https://oss.example/oss/a.jpg,https://oss.example/oss/b.mp4");
        TaskDetailActivity detail = openDetail(task);
        RecyclerView thumbs = row(detail, 0).findViewById(R.id.imagesRView);
        shown(row(thumbs, 1), true, R.id.videoPlayImg);
        click(row(thumbs, 1));
        Intent open = started(detail, ImagePreviewActivity.class);
        // The preview opens at the tapped thumbnail's index.
        assertEquals(1, open.getIntExtra("position", -1));

        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, open).setup().get();
        ViewPager pager = view(preview, R.id.viewpager);
        LinearLayout dots = view(preview, R.id.bottomBar);
        assertEquals(2, dots.getChildCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(focused(dots.getChildAt(1)));
        assertFalse(focused(dots.getChildAt(0)));
        // Idling the main looper lets the video start before isPlaying is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The pager's child order is not fixed, so the VideoView is found by type.
        VideoView video = (VideoView) pager.getChildAt(pager.getChildAt(0) instanceof VideoView ? 0 : 1);
        assertTrue(video.isPlaying());

        pager.setCurrentItem(0, false);
        assertTrue(focused(dots.getChildAt(0)));
        // Leaving the video page stops playback.
        assertFalse(video.isPlaying());
        pager.getChildAt(pager.getChildAt(0) == video ? 1 : 0).performLongClick();
        Dialog save = ShadowDialog.getLatestDialog();
        assertTrue(save.isShowing());
        click(save.findViewById(R.id.saveImageText));
        // Waiting on the shared prefix ends the wait on either save message. The equality check
        // then reports which message it was.
        waitFor(() -> latestToast() != null && latestToast().startsWith("保存相册"));
        assertEquals("保存相册成功", latestToast());
        assertFalse(save.isShowing());
    }

    private boolean focused(View dot) {
        // Drawables loaded from the same resource share one ConstantState, so comparing identity
        // tells whether the dot's background is dot_focused.
        return dot.getBackground().getConstantState() == app.getDrawable(R.drawable.dot_focused).getConstantState();
    }
}
