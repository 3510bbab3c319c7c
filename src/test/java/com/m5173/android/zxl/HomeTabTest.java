/*
 * Drives the main screen and the screens it opens, end to end against the backend server. Each
 * test logs a seed user in, builds MainActivity, TaskSearchActivity or TaskOtherActivity, and
 * checks the shown tabs, lists, toasts and started intents. Changes are made directly on the
 * server with post and then fed to the app by push, which sends task-change broadcasts the way the
 * push service does. Helpers read the server's task list, the last badge broadcast, resolved
 * colors and the count of live Timer threads.
 */
package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.m5173.android.zxl.activity.MainActivity;
import com.m5173.android.zxl.activity.TaskCreateActivity;
import com.m5173.android.zxl.activity.TaskDetailActivity;
import com.m5173.android.zxl.activity.TaskOtherActivity;
import com.m5173.android.zxl.activity.TaskSearchActivity;
import com.m5173.android.zxl.fragment.HomeFragment;
import com.m5173.android.zxl.fragment.HomeMustFragment;
import com.m5173.android.zxl.fragment.HomeWaitFragment;
import com.m5173.android.zxl.fragment.MeFragment1;
import com.m5173.android.zxl.fragment.ReportFragment;
import com.m5173.android.zxl.fragment.TeamStatisticsFragment;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.CommonConstants;
import com.m5173.android.zxl.util.GsonUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;


import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

/** The main screen and the home tab's jobs, through the screens as the app joins them. */
public class HomeTabTest extends HomeTabBase {

    /**
     * Returns the first task in the server's list order whose introduce matches and whose start is
     * at or after from. With from set to midnight(1), this picks an occurrence from tomorrow on.
     * Throws AssertionError naming the text when there is none.
     */
    private long taskId(String introduce, long from) {
        for (JsonObject t : server.tasks) {
            if (t.get("introduce").getAsString().equals(introduce) && t.get("startTime").getAsLong() >= from) {
                return t.get("id").getAsLong();
            }
        }
        throw new AssertionError(introduce);
    }

    /**
     * Scans the broadcasts newest first; -1 means no badge broadcast was sent at all, so it can't
     * be mistaken for a count of 0.
     */
    private int lastBadge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    /**
     * Resolves a color resource to its ARGB value, the form getCurrentTextColor returns.
     */
    private static int color(int res) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), res);
    }

    @Test
    public void mainScreenTabsCreateEntryReportDotAndBack() throws Exception {
        // A static field keeps its value across activities in this JVM, so it is zeroed before the
        // screen is built.
        MainActivity.allCount = 0;
        MainActivity a = main("李四");
        // main already logged in but returns no user; logging in again yields the token for the
        // direct calls below.
        User li = login("李四", "123456");
        View dot = view(a, R.id.reportRedView);
        // The dot shows once the report list has arrived; the badge then counts the two tasks
        // awaiting 李四.
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        assertEquals(2, lastBadge());
        assertTrue(home(a).isVisible());

        // Each row pairs a tab's clickable layout with its label, and shown[i] is the fragment tab
        // i should show. The home tab comes last, so the loop ends back on it.
        int[][] tabs = {{R.id.reportLLay, R.id.reportText}, {R.id.teamLLay, R.id.teamText},
                {R.id.meLLay, R.id.meText}, {R.id.executeLLay, R.id.executeText}};
        Class<?>[] shown = {ReportFragment.class, TeamStatisticsFragment.class, MeFragment1.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            click(view(a, tabs[i][0]));
            for (Class<?> type : shown) {
                Fragment f = fragment(a.getSupportFragmentManager().getFragments(), type.asSubclass(Fragment.class));
                // For every tab, only the expected fragment is visible; the others are absent or
                // hidden. The class name is the failure message.
                assertEquals(type.getSimpleName(), shown[i] == type, f != null && f.isVisible());
            }
            for (int[] tab : tabs) {
                // tab == tabs[i] compares rows by identity: the selected tab's label is light and
                // the rest are dark.
                assertEquals(color(tab == tabs[i] ? R.color.menu_text_light : R.color.menu_text_dark),
                        ((TextView) view(a, tab[1])).getCurrentTextColor());
            }
        }

        // The middle entry: the own form for the shown day (tomorrow) at the current time of day.
        pager(home(a)).setCurrentItem(3, false);
        nextStarted();
        click(view(a, R.id.createLLay));
        Intent form = nextStarted();
        assertEquals(TaskCreateActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(-1L, form.getLongExtra("executorId", 0));
        // Expected start is tomorrow's midnight plus the time of day now; the 5-second margin
        // covers the time between the click and this line.
        long expected = midnight(1) + System.currentTimeMillis() - midnight(0);
        assertTrue(Math.abs(form.getLongExtra("startTime", 0) - expected) < 5000);

        // Both awaiting tasks approved elsewhere; a task change refreshes the dot and the badge.
        post("/api/task/finish?id=" + taskId("根据回访名单电话回访重点客户", 0), "{}", li.getToken());
        post("/api/task/finish?id=" + taskId("提交本周销售周报", 0), "{}", li.getToken());
        // Changes made directly on the server never reach the app on their own; the broadcasts
        // trigger the refresh.
        push(a, taskId("根据回访名单电话回访重点客户", 0), taskId("提交本周销售周报", 0));
        waitFor(() -> dot.getVisibility() == View.GONE);
        assertEquals(0, lastBadge());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only warns with a toast; the second one finishes the activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        waitForToast("再按一次退出执行力");
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void anEmptyReportListClearsTheDotAndTheBadge() throws Exception {
        MainActivity.allCount = 0;
        MainActivity a = main("李四");
        View dot = view(a, R.id.reportRedView);
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        // A server that answers with no groups at all once every report has been handled.
        server.route("/api/task/report-list", call -> BackendServer.ok(new JsonArray()));
        a.getReportMsg();
        waitFor(() -> dot.getVisibility() == View.GONE);
        assertEquals(0, lastBadge());
    }

    @Test
    public void aRestoredMainScreenReusesItsTabs() throws Exception {
        MainActivity before = main("王五");
        click(view(before, R.id.meLLay));
        Bundle state = new Bundle();
        // State is saved while the me tab is shown, and a new activity is built from that bundle.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(before, state);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        waitFor(() -> true);
        // The restored home and me tabs are reused; only home is shown.
        int homes = 0;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Only fragments in the content container count: exactly one HomeFragment, visible,
            // and every other one hidden, even though me was shown when the state was saved.
            if (f.getId() == R.id.contentFLay) {
                homes += f instanceof HomeFragment ? 1 : 0;
                assertEquals(f.getClass().getSimpleName(), f instanceof HomeFragment, f.isVisible());
            }
        }
        assertEquals(1, homes);
    }

    @Test
    public void homeTimelineSwipesTodayRefreshAndTask() throws Exception {
        // Counts Timer threads before the screen exists, so the check below compares against
        // threads left from earlier tests.
        long timers = timerThreads();
        MainActivity a = main("王五");
        HomeFragment home = home(a);
        ViewPager vp = pager(home);
        assertEquals("今天", text(home, R.id.dateWhichText));
        assertTrue(text(home, R.id.dateText).startsWith(new java.text.SimpleDateFormat("MM/dd").format(midnight(0))));
        waitFor(() -> texts(page(home, 2).getView()).contains("门店卫生晨检"));
        List<String> shown = texts(page(home, 2).getView());
        assertTrue(shown.contains("准备下午例会材料"));
        assertFalse(shown.contains("核对本月库存台账"));     // 赵六's task
        // Hour labels "0" and "23" show that the timeline covers the whole day.
        assertTrue(shown.contains("0") && shown.contains("23"));

        // Forward a day: tomorrow's occurrence only.
        vp.setCurrentItem(3, false);
        assertEquals("明天", text(home, R.id.dateWhichText));
        waitFor(() -> texts(page(home, 3).getView()).contains("门店卫生晨检"));
        assertFalse(texts(page(home, 3).getView()).contains("准备下午例会材料"));

        // The edges wrap: page 4 is the day after tomorrow and jumps to page 1; page 0 back to 3.
        vp.setCurrentItem(4, false);
        assertEquals("后天", text(home, R.id.dateWhichText));
        // Today's page and page 1 are torn down: only the Timers of the two pages left run on.
        waitFor(() -> timerThreads() <= timers + 2);
        // The wrap to page 1 is not immediate; idling the main looper for 150 ms lets it happen
        // before the index is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(1, vp.getCurrentItem());
        vp.setCurrentItem(0, false);
        assertEquals("明天", text(home, R.id.dateWhichText));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(3, vp.getCurrentItem());
        // Going through page 2 to reach page 1 moves back one day at a time to the previous day.
        vp.setCurrentItem(2, false);
        vp.setCurrentItem(1, false);
        assertEquals("昨天", text(home, R.id.dateWhichText));
        waitFor(() -> texts(page(home, 1).getView()).contains("提交本周销售周报"));

        // "Today" returns: header and the current page show today again.
        click(home.getView().findViewById(R.id.todayText));
        assertEquals("今天", text(home, R.id.dateWhichText));
        waitFor(() -> texts(page(home, 1).getView()).contains("准备下午例会材料"));

        // A task added elsewhere shows after a pull-down.
        addTask(login("李四", "123456").getToken(), "3", "晚间盘点收银台", 1, 0, midnight(0) + 20 * 3600000L, 60);
        login("王五", "123456");
        ((SmartRefreshLayout) page(home, 1).getView().findViewById(R.id.refreshLayout)).autoRefresh();
        waitFor(() -> texts(page(home, 1).getView()).contains("晚间盘点收银台"));

        // Tapping a task opens its detail.
        nextStarted();
        // The click goes to the row that holds the title text, not to the text itself.
        click((View) withText(page(home, 1).getView(), "准备下午例会材料").getParent());
        Intent detail = nextStarted();
        assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(taskId("准备下午例会材料", 0), detail.getLongExtra("taskId", 0));
        assertEquals("task_list", detail.getStringExtra("from"));
        assertEquals(1, ((List<?>) detail.getSerializableExtra("taskList")).size());
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" plus a number by default.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void waitAndMustListsCountsStartFlagsFiltersAndEmptyMessages() throws Exception {
        MainActivity a = main("王五");
        HomeFragment home = home(a);
        // The tab labels carry the counts: one to-do task and one must task.
        waitFor(() -> "待办1".equals(text(home, R.id.waitText)) && "必做1".equals(text(home, R.id.mustText)));

        click(home.getView().findViewById(R.id.waitText));
        HomeWaitFragment wait = child(home, HomeWaitFragment.class);
        waitFor(() -> texts(wait.getView()).contains("【待办】准备下午例会材料"));
        assertTrue(texts(wait.getView()).contains("开始执行"));

        click(home.getView().findViewById(R.id.mustText));
        HomeMustFragment must = child(home, HomeMustFragment.class);
        waitFor(() -> texts(must.getView()).contains("【每日】门店卫生晨检"));
        // This notice blocks the daily task while an earlier task is unfinished.
        assertTrue(texts(must.getView()).contains("您前面还有任务未完成，不可提前执行此任务"));
        int[] tabs = {R.id.weekText, R.id.monthText, R.id.seasonText};
        String[] empty = {"暂无每周任务", "暂无每月任务", "暂无每季任务"};
        // Each of the week, month and season tabs has no tasks, so the list is hidden and the
        // tab's own empty message shows.
        for (int i = 0; i < tabs.length; i++) {
            click(must.getView().findViewById(tabs[i]));
            assertEquals(View.VISIBLE, must.getView().findViewById(R.id.noDataLLay).getVisibility());
            assertEquals(View.GONE, must.getView().findViewById(R.id.taskRView).getVisibility());
            assertEquals(empty[i], text(must, R.id.noDataText));
        }
        click(must.getView().findViewById(R.id.dayText));
        assertTrue(texts(must.getView()).contains("【每日】门店卫生晨检"));

        // 王五 reports the to-do task elsewhere; pulled down, the daily task may start now.
        String token = login("王五", "123456").getToken();
        long waitId = taskId("准备下午例会材料", 0);
        // The task is started and then reported on the server, so the daily task no longer waits
        // on it once the list is pulled down.
        post("/api/task/start?id=" + waitId, "{}", token);
        post("/api/task/report", "{\"id\":" + waitId + ",\"reportStatus\":3,\"reportContent\":\"好\"}", token);
        ((SmartRefreshLayout) must.getView().findViewById(R.id.refreshLayout)).autoRefresh();
        waitFor(() -> texts(must.getView()).contains("开始执行"));

        // 李四 deletes the daily series; the pushes of both occurrences and of the reported task
        // arrive together (as the push service broadcasts them) and refresh the counts, lists and timeline.
        post("/api/task/cancel?id=" + taskId("门店卫生晨检", 0) + "&type=1&containsOwn=1", "{}",
                login("李四", "123456").getToken());
        login("王五", "123456");
        // taskId with from set to midnight(1) picks tomorrow's occurrence; today's occurrence and
        // the reported task complete the three.
        push(a, taskId("门店卫生晨检", 0), taskId("门店卫生晨检", midnight(1)), waitId);
        waitFor(() -> "待办0".equals(text(home, R.id.waitText)) && "必做0".equals(text(home, R.id.mustText)));
        assertEquals(View.VISIBLE, must.getView().findViewById(R.id.noDataLLay).getVisibility());
        assertEquals("暂无每日任务", text(must, R.id.noDataText));
        assertEquals(View.VISIBLE, wait.getView().findViewById(R.id.noDataLLay).getVisibility());
        assertEquals("暂无待办任务", text(wait, R.id.noDataText));
        waitFor(() -> !texts(page(home, 2).getView()).contains("门店卫生晨检"));
    }

    /** Task changes as the push service broadcasts them, then the app's 500 ms collecting delay. */
    private void push(android.app.Activity a, long... ids) {
        // Each id is matched against the server's current tasks and sent as a parsed Task; an id
        // not found on the server sends nothing.
        for (long id : ids) {
            for (JsonObject t : server.tasks) {
                if (t.get("id").getAsLong() == id) {
                    a.sendBroadcast(new Intent(CommonConstants.BD_TASK_CHANGE)
                            .putExtra("task", GsonUtils.fromJson(t.toString(), Task.class)));
                }
            }
        }
        // Advancing the main looper by 500 ms lets the app's collecting delay run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void taskSearchPagesAndRefusesAnEmptyKeyword() throws Exception {
        String token = login("李四", "123456").getToken();
        // Five tasks for users 3 and 4, one hour apart tomorrow, plus one task by 张三 for user 2
        // with the same stem, all matching the keyword below.
        for (int i = 1; i <= 5; i++) {
            addTask(token, "3,4", "巡店检查" + i, 1, 0, midnight(1) + i * 3600000L, 30);
        }
        addTask(login("张三", "123456").getToken(), "2", "巡店检查总结", 1, 0, midnight(1), 30);
        // As the team tab's search entry starts it for the team's head.
        TaskSearchActivity.actionStart(main("李四"), 2L);
        TaskSearchActivity s = Robolectric.buildActivity(TaskSearchActivity.class, nextStarted()).setup().get();
        RecyclerView list = view(s, R.id.taskSearchListView);
        SmartRefreshLayout refresh = view(s, R.id.refreshLayout);

        ((EditText) view(s, R.id.searchTaskKeyWord)).setText("巡店");
        click(view(s, R.id.searchButton));
        // The first page holds 8 items, one load-more adds 2 to reach 10, and a third load finds
        // nothing and toasts.
        waitFor(() -> list.getAdapter().getItemCount() == 8);
        assertTrue(texts(list).contains("【待办】巡店检查1"));
        assertTrue(refresh.autoLoadMore());
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertTrue(refresh.autoLoadMore());
        waitForToast("无更多数据");
        assertEquals(10, list.getAdapter().getItemCount());
        // Once it has been told there is no more data, the layout refuses to start another load.
        assertFalse(refresh.autoLoadMore());

        // A new search starts again at page 1.
        ((EditText) view(s, R.id.searchTaskKeyWord)).setText("检查5");
        click(view(s, R.id.searchButton));
        // A new keyword resets to the first page, so the count drops to the 2 matches instead of
        // adding to 10.
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        AtomicInteger sent = new AtomicInteger();
        // Counts calls to the search route, so the test can show that an empty keyword sends no
        // request.
        server.route("/api/task/select", call -> {
            sent.incrementAndGet();
            return BackendServer.ok(null);
        });
        ((EditText) view(s, R.id.searchTaskKeyWord)).setText("");
        click(view(s, R.id.searchButton));
        waitForToast("请输入任务关键字哦！");
        assertEquals(View.VISIBLE, view(s, R.id.noDataLLay).getVisibility());
        // With an empty keyword the list area is hidden and the no-data view takes its place.
        assertEquals(View.GONE, refresh.getVisibility());
        assertEquals(0, sent.get());
    }

    @Test
    public void anotherMembersTasksUnderTheirNameWithTheCreateButton() throws Exception {
        // As the team tab's member name starts it: 王五 in 李四's own team.
        TaskOtherActivity.actionStart(main("李四"), 3L, "王五", 2L);
        TaskOtherActivity o = Robolectric.buildActivity(TaskOtherActivity.class, nextStarted()).setup().get();
        assertEquals("王五", ((TextView) view(o, R.id.userNameText)).getText().toString());
        HomeFragment home = home(o);
        waitFor(() -> texts(page(home, 2).getView()).contains("准备下午例会材料")
                && "待办1".equals(text(home, R.id.waitText)));
        // Only the viewed member's tasks show, not those of the viewer.
        assertFalse(texts(page(home, 2).getView()).contains("汇总团队本周工作计划"));   // 李四's own
        assertEquals(View.VISIBLE, view(o, R.id.createTaskImg).getVisibility());
        long before = System.currentTimeMillis();
        click(view(o, R.id.createTaskImg));
        Intent form = nextStarted();
        assertEquals(TaskCreateActivity.class.getName(), form.getComponent().getClassName());
        // The form targets the viewed member's id 3, unlike the -1 of the own form.
        assertEquals(3L, form.getLongExtra("executorId", 0));
        // The start time is taken at or after the click, so it can't be earlier than the time read
        // before it.
        assertTrue(form.getLongExtra("startTime", 0) >= before);
        click(view(o, R.id.backImg));
        // The back image finishes the screen.
        assertTrue(o.isFinishing());
    }
}
