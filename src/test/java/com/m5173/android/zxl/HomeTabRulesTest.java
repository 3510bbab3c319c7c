/*
 * Checks the rules the home tab is built on. TaskUtil's grouping, must-task filter and day start
 * time are tested on hand-built Task lists with no screen involved. The swipe and tap-slot checks
 * run through a real MainActivity or TaskOtherActivity that talks to the backend server.
 */
package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.m5173.android.zxl.activity.MainActivity;
import com.m5173.android.zxl.activity.TaskCreateActivity;
import com.m5173.android.zxl.activity.TaskOtherActivity;
import com.m5173.android.zxl.fragment.HomeFragment;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.util.TaskUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The rules the home tab rests on: grouping by overlap, the must filter, the start time of a day, the tap-slot checks. */
public class HomeTabRulesTest extends HomeTabBase {

    /**
     * Times are minutes after today's midnight, so 540 means 9:00 and 600 means 10:00; templateId
     * is null for ordinary tasks.
     */
    private static Task task(long id, int type, Long templateId, int fromMin, int toMin) {
        Task t = new Task();
        t.setId(id);
        t.setType(type);
        t.setTemplateId(templateId);
        t.setStartTime(midnight(0) + fromMin * 60000L);
        t.setEndTime(midnight(0) + toMin * 60000L);
        return t;
    }

    /**
     * Reduces each group to its ids, so the assertions check both the order of the groups and the
     * order inside each group.
     */
    private static List<List<Long>> ids(List<List<Task>> groups) {
        List<List<Long>> out = new ArrayList<>();
        for (List<Task> g : groups) {
            List<Long> ids = new ArrayList<>();
            g.forEach(t -> ids.add(t.getId()));
            out.add(ids);
        }
        return out;
    }

    @Test
    public void sortTaskGroupsChainedOverlapsByStartAndFiltersType() {
        // 1: 9:00-10:00, 2: 9:30-10:30 overlaps 1, 3: 10:15-11:00 overlaps only 2 (chained in),
        // 4: 11:00-11:30 only touches 3 (new group), 5: a must task 9:45-10:00, 6: 13:00-14:00 alone.
        List<Task> list = new ArrayList<>(Arrays.asList(task(6, 1, null, 780, 840), task(3, 1, null, 615, 660),
                task(1, 1, null, 540, 600), task(4, 1, null, 660, 690), task(2, 1, null, 570, 630),
                task(5, 2, 5L, 585, 600)));
        // Groups and their members come out ordered by start time even though the input is
        // shuffled: task 5 at 585 sits between 2 at 570 and 3 at 615.
        assertEquals(Arrays.asList(Arrays.asList(1L, 2L, 5L, 3L), Arrays.asList(4L), Arrays.asList(6L)),
                ids(TaskUtil.sortTask(list, 0)));
        // Filter 1 drops the type-2 task 5, but 1, 2 and 3 still form one chain.
        assertEquals(Arrays.asList(Arrays.asList(1L, 2L, 3L), Arrays.asList(4L), Arrays.asList(6L)),
                ids(TaskUtil.sortTask(list, 1)));
        // Filter 2 keeps only the type-2 task, as a group of one.
        assertEquals(Arrays.asList(Arrays.asList(5L)), ids(TaskUtil.sortTask(list, 2)));
        // An empty input gives null, not an empty list.
        assertNull(TaskUtil.sortTask(new ArrayList<>(), 0));
    }

    @Test
    public void filterMustTaskKeepsTheEarliestOccurrencePerTemplate() {
        // Template 7 occurs at minutes 600, 300 and 900, and only id 3 at 300 is kept. Template 8
        // occurs once, so id 4 stays. The type-1 task 2 is dropped.
        List<Task> list = Arrays.asList(task(1, 2, 7L, 600, 630), task(2, 1, null, 500, 530),
                task(3, 2, 7L, 300, 330), task(4, 2, 8L, 400, 430), task(5, 2, 7L, 900, 930));
        List<Long> kept = new ArrayList<>();
        TaskUtil.filterMustTask(list).forEach(t -> kept.add(t.getId()));
        assertEquals(Arrays.asList(3L, 4L), kept);
    }

    @Test
    public void startTimeOfDayIsNowForTodayOrEarlierAndTheTimeOfDayOnLaterDays() {
        // Reading the clock before and after the calls brackets "now", so the check needs no fixed
        // time: three days ago and today's midnight both give a value in that window.
        long before = System.currentTimeMillis();
        long past = TaskUtil.getStartTimeOfDay(midnight(-3));
        long today = TaskUtil.getStartTimeOfDay(midnight(0));
        long after = System.currentTimeMillis();
        assertTrue(past >= before && past <= after && today >= before && today <= after);
        // Two days ahead, the result is that day's midnight plus the time already gone today; at
        // 14:30 it is 14:30 on that day. The 2-second margin covers the time between the calls.
        long later = TaskUtil.getStartTimeOfDay(midnight(2));
        long elapsed = System.currentTimeMillis() - midnight(0);
        assertTrue(Math.abs(later - (midnight(2) + elapsed)) < 2000);
    }

    @Test
    public void aSwipeAcrossTheEndOfDaylightSavingMovesOneCalendarDay() throws Exception {
        // Daylight saving (one hour ahead of the usual zone) ends tomorrow at 02:00: tomorrow has 25 hours.
        TimeZone usual = TimeZone.getDefault();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -30);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.DAY_OF_MONTH, 1);
        // The raw offset one hour below the usual, plus the one-hour saving, keeps today's wall
        // clock unchanged. A day-of-week of 0 pins the start and end to exact dates, at 00:00
        // thirty days ago and at 02:00 tomorrow.
        TimeZone.setDefault(new SimpleTimeZone(usual.getRawOffset() - 3600000, "DST", from.get(Calendar.MONTH),
                from.get(Calendar.DAY_OF_MONTH), 0, 7200000, to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH), 0, 7200000));
        try {
            HomeFragment home = home(main("王五"));
            // Starting from page 2 (today), two single steps cross tomorrow's 25-hour day; the
            // label must still read two calendar days ahead.
            pager(home).setCurrentItem(3, false);
            pager(home).setCurrentItem(4, false);
            assertEquals("后天", text(home, R.id.dateWhichText));
        } finally {
            // The default zone is JVM-wide, so it is restored even when the assertion fails, or
            // later tests would run in the made-up zone.
            TimeZone.setDefault(usual);
        }
    }

    @Test
    public void tapSlotRefusesOthersTimelinesPastSlotsAndOverlapsElseOpensTheForm() throws Exception {
        MainActivity a = main("王五");
        HomeFragment home = home(a);
        // Waits until a known seed task shows, so the timeline is filled before any tap.
        waitFor(() -> texts(page(home, 2).getView()).contains("门店卫生晨检"));
        // Drains earlier started intents so that a later nextStarted sees only what the taps
        // start.
        nextStarted();
        // Minute 0 today is the slot from 0:00 to 0:30, already past.
        tapSlot(page(home, 2), 0);
        waitForToast("当前时间不能创建任务");
        pager(home).setCurrentItem(3, false);
        waitFor(() -> texts(page(home, 3).getView()).contains("门店卫生晨检"));
        // 10:00 tomorrow falls inside an existing task.
        tapSlot(page(home, 3), 10 * 60);
        waitForToast("当前时间有其他任务重叠，不能创建");
        // 9:30-10:00 only touches the 10:00 task: tapped twice, the form for that half hour.
        tapSlot(page(home, 3), 9 * 60 + 30);
        // The first tap only shows this prompt; clicking it opens the form.
        click(withText(page(home, 3).getView(), "再次单击创建任务"));
        Intent form = nextStarted();
        assertEquals(TaskCreateActivity.class.getName(), form.getComponent().getClassName());
        // 570 minutes is 9:30 tomorrow, the start of the tapped slot; 30 minutes is the slot
        // length, and -1 marks the user's own form.
        assertEquals(midnight(1) + 570 * 60000L, form.getLongExtra("startTime", 0));
        assertEquals(30, form.getIntExtra("useTime", 0));
        assertEquals(-1L, form.getLongExtra("executorId", 0));

        // 赵六 looking at 王五 (whose superior is 李四): no create button, no slot even free in the future.
        login("赵六", "123456");
        // userId 3 is 王五 and parentId 2 is his superior; the logged-in 赵六 is neither.
        TaskOtherActivity o = Robolectric.buildActivity(TaskOtherActivity.class,
                new Intent().putExtra("userId", 3L).putExtra("userName", "王五").putExtra("parentId", 2L)).setup().get();
        assertEquals(View.GONE, view(o, R.id.createTaskImg).getVisibility());
        HomeFragment other = home(o);
        waitFor(() -> texts(page(other, 2).getView()).contains("门店卫生晨检"));
        pager(other).setCurrentItem(3, false);
        waitFor(() -> texts(page(other, 3).getView()).contains("门店卫生晨检"));
        // 14:00 tomorrow is in the future, yet the tap is refused.
        tapSlot(page(other, 3), 14 * 60);
        waitForToast("您没有权限创建此人任务");
        // Neither the prompt nor a form may follow a refused tap.
        assertNull(withText(page(other, 3).getView(), "再次单击创建任务"));
        assertNull(nextStarted());
    }
}
