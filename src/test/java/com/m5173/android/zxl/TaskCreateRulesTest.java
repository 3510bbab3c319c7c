/*
 * Checks the rules beneath the task-creation form. These cover TaskUtil.checkValidTime's codes
 * near the end of a day, the duration stepper, and which edits make back ask to save a draft. They
 * also cover how MyDatePicker3 writes chosen week days and a time, the team list's all row, and
 * how a server refusal is shown. Form helpers such as newForm, tap, type, item, chosen, turn and
 * tasks come from TaskCreateJobsTest. Both tests that submit work against `server`, whose stored
 * tasks and users the assertions read.
 */
package com.m5173.android.zxl;

import static com.m5173.android.zxl.TaskCreateJobsTest.chosen;
import static com.m5173.android.zxl.TaskCreateJobsTest.item;
import static com.m5173.android.zxl.TaskCreateJobsTest.newForm;
import static com.m5173.android.zxl.TaskCreateJobsTest.tap;
import static com.m5173.android.zxl.TaskCreateJobsTest.tasks;
import static com.m5173.android.zxl.TaskCreateJobsTest.text;
import static com.m5173.android.zxl.TaskCreateJobsTest.turn;
import static com.m5173.android.zxl.TaskCreateJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.m5173.android.zxl.activity.TaskCreateActivity;
import com.m5173.android.zxl.util.TaskUtil;
import com.m5173.android.zxl.view.datepicker.MyDatePicker3;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The rules the task form's jobs rest on. */
public class TaskCreateRulesTest extends AppTestBase {

    /**
     * The start is 23:30. End times 15, 30 and 45 minutes later land at 23:45, at exactly 00:00 of
     * the next day, and at 00:15, giving codes 2, 1 and 3. A zero-length task gives 3 as well.
     */
    @Test
    public void checkValidTimeKeepsATaskWithinItsDay() {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MAY, 20, 23, 30, 0);
        // Calendar.set keeps the millisecond field of the current time, so the remainder modulo
        // 1000 is removed to land exactly on 23:30:00.000.
        long start = c.getTimeInMillis() - c.getTimeInMillis() % 1000;
        long minute = 60000L;
        assertEquals(2, TaskUtil.checkValidTime(start, start + 15 * minute));
        // Exactly at midnight: accepted, the form sends a millisecond less.
        assertEquals(1, TaskUtil.checkValidTime(start, start + 30 * minute));
        assertEquals(3, TaskUtil.checkValidTime(start, start + 45 * minute));
        assertEquals(3, TaskUtil.checkValidTime(start, start));
    }

    /**
     * The duration steps by 15 and stays at least 15. Any change from the blank form brings up the
     * draft prompt; a new start time alone does not.
     */
    @Test
    public void durationStepsAndTheUntouchedForm() throws Exception {
        // The form opens at 30 minutes, as the first text read shows.
        login("李四", "123456");
        TaskCreateActivity form = newForm();
        StringBuilder shown = new StringBuilder(text(form, R.id.useTimeText));
        // Each tap's result is appended. Sub goes from 30 to 15, and a second sub stays at 15
        // because 15 is the floor. Add then gives 30 and 45, and a final sub gives 30.
        for (int id : new int[]{R.id.subUseTimeImg, R.id.subUseTimeImg, R.id.addUseTimeImg, R.id.addUseTimeImg, R.id.subUseTimeImg}) {
            tap(form, id);
            shown.append(' ').append(text(form, R.id.useTimeText));
        }
        assertEquals("30分钟 15分钟 15分钟 30分钟 45分钟 30分钟", shown.toString());
        RecyclerView team = view(form, R.id.teamRView);
        // Each entry is a change followed by its undo. Paired ids are tapped in order, such as add
        // then sub. The marker {0} clicks team row 1 twice to select and then deselect it. The
        // marker {1} types "x" and then clears the title.
        int[][] changes = {{R.id.addUseTimeImg, R.id.subUseTimeImg}, {R.id.dayLLay, R.id.waitLLay},
                {R.id.alarmTwoLLay, R.id.alarmOneLLay}, {R.id.galleryLLay, R.id.cameraLLay}, {0}, {1}};
        for (int[] change : changes) {
            for (int step = 0; step < 2; step++) {
                // The markers 0 and 1 stand in for a view id here. This relies on no real id being
                // 0 or 1.
                if (change[0] == 0) {
                    click(item(team, 1));
                } else if (change[0] == 1) {
                    type(form, step == 0 ? "x" : "");
                } else {
                    tap(form, change[step]);
                }
                // Only after the change, not after the undo, must back raise the draft prompt.
                // Because of the undo, each pair starts again from an untouched form.
                if (step == 0) {
                    // Capturing the previous latest dialog lets assertNotSame prove that back
                    // showed a new dialog.
                    Dialog before = ShadowDialog.getLatestDialog();
                    form.onBackPressed();
                    Dialog ask = ShadowDialog.getLatestDialog();
                    assertNotSame(before, ask);
                    assertEquals("保存此次编辑的草稿？", text(ask.getWindow().getDecorView(), R.id.titleText));
                    // Dismissed so the form stays open for the next pair.
                    ask.dismiss();
                }
            }
        }
        // After all the undos the form counts as untouched. Moving the day wheel by one and
        // confirming only changes the start time.
        tap(form, R.id.startTimeLLay);
        Dialog picker = ShadowDialog.getLatestDialog();
        turn(picker.findViewById(R.id.dpv_day), 1);
        click(picker.findViewById(R.id.tv_confirm));
        form.onBackPressed();
        assertTrue(form.isFinishing());
        // The picker is still the latest dialog, so back finished the form without opening a
        // prompt.
        assertSame(picker, ShadowDialog.getLatestDialog());
    }

    @Test
    public void myDatePicker3NamesTheChosenDays() {
        // A bare Activity is enough to host the picker dialog.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        // The third argument is the step of the minute wheel, 30 here. Each confirm adds the
        // picker's text to results.
        MyDatePicker3.showDefault(host, "周一、三 08:30", 30, results::add);
        // The dialog is fetched once and used for every later showDefault call. The test therefore
        // relies on the picker reusing this same Dialog instance.
        Dialog dialog = ShadowDialog.getLatestDialog();
        tapAll(dialog, R.id.week5LLay, R.id.tv_confirm);
        // The picker reopens on its own output. Adding Tuesday, Thursday, Saturday and Sunday
        // completes the week, which is written as 每天.
        MyDatePicker3.showDefault(host, last(results), 30, results::add);
        tapAll(dialog, R.id.week2LLay, R.id.week4LLay, R.id.week6LLay, R.id.week7LLay, R.id.tv_confirm);
        MyDatePicker3.showDefault(host, "每天 09:00", 30, results::add);
        // An every-day input preselects all seven days, so tapping all seven clears them and
        // yields an empty string with no time.
        assertTrue(dialog.findViewById(R.id.week4Img).isSelected());
        tapAll(dialog, R.id.week1LLay, R.id.week2LLay, R.id.week3LLay, R.id.week4LLay, R.id.week5LLay,
                R.id.week6LLay, R.id.week7LLay, R.id.tv_confirm);
        // An empty input starts at 00:00, so Sunday alone gives 周日 00:00.
        MyDatePicker3.showDefault(host, "", 30, results::add);
        tapAll(dialog, R.id.week7LLay, R.id.tv_confirm);
        // Minute 45 lies off the 30-minute wheel; the wheels then change the time.
        MyDatePicker3.showDefault(host, "周二 07:45", 30, results::add);
        turn(dialog.findViewById(R.id.dpv_hour), 1);
        turn(dialog.findViewById(R.id.dpv_minute), -1);
        // From 07:45, one hour up and one minute step down confirm as 08:00.
        tapAll(dialog, R.id.tv_confirm);
        // An empty time clears the days the picker showed last.
        MyDatePicker3.showDefault(host, "", 30, results::add);
        // The days shown for the previous input are not carried over to an empty input. Monday
        // alone then gives 周一 00:00.
        assertFalse(dialog.findViewById(R.id.week2Img).isSelected());
        tapAll(dialog, R.id.week1LLay, R.id.tv_confirm);
        assertEquals("[周一、三、五 08:30, 每天 08:30, , 周日 00:00, 周二 08:00, 周一 00:00]", results.toString());
    }

    /**
     * Clicks each id in order on the same dialog. A missing id fails on a null view.
     */
    private static void tapAll(Dialog dialog, int... ids) {
        for (int id : ids) {
            click(dialog.findViewById(id));
        }
    }

    /**
     * Returns the picker's latest result. It throws on an empty list.
     */
    private static String last(List<String> results) {
        return results.get(results.size() - 1);
    }

    @Test
    public void allChoosesTheWholeTeam() throws Exception {
        login("李四", "123456");
        TaskCreateActivity form = newForm();
        RecyclerView team = view(form, R.id.teamRView);
        StringBuilder marks = new StringBuilder();
        // Position 3 is the all row, and the first four rows are read after each tap. Tapping all
        // gives 1111, and deselecting row 0 also clears all, giving 0110. Reselecting row 0
        // completes the team so all is marked again, giving 1111. Tapping all again clears
        // everything, giving 0000.
        for (int position : new int[]{3, 0, 0, 3}) {
            click(item(team, position));
            for (int i = 0; i < 4; i++) {
                marks.append(chosen(team, i) ? '1' : '0');
            }
            marks.append(' ');
        }
        assertEquals("1111 0110 1111 0000 ", marks.toString());
        type(form, "全员学习安全规范");
        // With a title but no executor, the submit text uses the faded common_blue_50 color.
        // Choosing the whole team switches it to common_blue.
        int off = ((TextView) view(form, R.id.submitText)).getCurrentTextColor();
        click(item(team, 3));
        assertEquals(form.getResources().getColor(R.color.common_blue_50), off);
        assertEquals(form.getResources().getColor(R.color.common_blue), ((TextView) view(form, R.id.submitText)).getCurrentTextColor());
        // 15 minutes stay within the day at any hour.
        tap(form, R.id.subUseTimeImg, R.id.submitText);
        waitForToast("发送成功");
        // One task is created per member chosen through the all row, three in all.
        assertEquals(3, tasks(server, "全员学习安全规范").size());
    }

    @Test
    public void aRefusalFromTheStandInShowsItsMessage() throws Exception {
        login("李四", "123456");
        TaskCreateActivity form = newForm();
        click(item(view(form, R.id.teamRView), 2));
        type(form, "核对发票");
        // 赵六 leaves the team while the form is open.
        synchronized (server) {
            server.users.remove(server.userById(4L));
        }
        // Cutting the duration to 15 minutes keeps the time check from refusing first. That way
        // the server's refusal is what gets shown.
        tap(form, R.id.subUseTimeImg, R.id.submitText);
        waitForToast("执行人员不存在");
        assertFalse(form.isFinishing());
        // The form stays open, and the waiting dialog opened for the submit must close after the
        // error.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
