/*
 * Checks three ProjectUtil rules: calendar-day counts, the date, weekday and relative-day text of
 * a time, and how a report-and-comment reply is split into groups by batch. The at helper builds
 * exact local times in 2024, and small builders fill response objects so the grouping checks can
 * compare the very instances they put in.
 */
package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.m5173.android.zxl.httpservice.response.CommentResponse;
import com.m5173.android.zxl.httpservice.response.ProblemResponse;
import com.m5173.android.zxl.httpservice.response.ReportAndCommentResponse;
import com.m5173.android.zxl.httpservice.response.ReportResponse;
import com.m5173.android.zxl.model.ReportAndCommentVO;
import com.m5173.android.zxl.util.ProjectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The rules the project screens rest on: day counts, date texts and the report grouping. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsRulesTest {

    /**
     * Local-time millis for a 1-based month, day and hour of 2024; clear() zeroes minutes, seconds
     * and millis so equal arguments give equal values.
     */
    private static long at(int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void daysBetweenCountsCalendarDaysInclusively() {
        // A null start gives -1 instead of a count.
        assertEquals(-1, ProjectUtil.daysBetween(null, at(3, 1, 0)));
        // A start on a later day than the end gives 0, never a negative count.
        assertEquals(0, ProjectUtil.daysBetween(at(3, 2, 0), at(3, 1, 23)));
        assertEquals(1, ProjectUtil.daysBetween(at(3, 1, 1), at(3, 1, 23)));
        // Only dates count, and both ends are included: two hours across midnight count 2 days.
        assertEquals(2, ProjectUtil.daysBetween(at(3, 4, 23), at(3, 5, 1)));
        // 2024 is a leap year, so 15 February to 15 March is 29 days apart, plus one makes 30,
        // although the end hour is earlier.
        assertEquals(30, ProjectUtil.daysBetween(at(2, 15, 12), at(3, 15, 8)));
    }

    @Test
    public void startEndTimeIsDateWeekdayAndRelativeDay() {
        // The first 14 characters are the 10-character date, a space, the two-character weekday
        // and a space; 1 March 2024 is a Friday.
        assertEquals("2024-03-01 周五 ", ProjectUtil.formatStartEndTime(at(3, 1, 10)).substring(0, 14));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(" 明天", ProjectUtil.formatStartEndTime(tomorrow.getTimeInMillis()).substring(13));
    }

    private static ReportResponse report(String batch, long time, CommentResponse... comments) {
        ReportResponse r = new ReportResponse();
        r.setBatchNo(batch);
        r.setReportTime(time);
        r.setChildCommentList(Arrays.asList(comments));
        return r;
    }

    private static CommentResponse comment(int type, long time) {
        CommentResponse c = new CommentResponse();
        c.setType(type);
        c.setCommentTime(time);
        return c;
    }

    private static ProblemResponse problem(String batch, long time) {
        ProblemResponse p = new ProblemResponse();
        p.setBatchNo(batch);
        p.setCreateTime(time);
        return p;
    }

    @Test
    public void reportsAreGroupedByBatchNewestFirst() {
        ReportAndCommentResponse reply = new ReportAndCommentResponse();
        // A reply without a report list yields null, not an empty list.
        assertNull(ProjectUtil.getReportAndCommentByBatchNo(reply));

        CommentResponse late = comment(1, 50);
        CommentResponse early = comment(0, 30);
        CommentResponse middle = comment(0, 40);
        ReportResponse a1 = report("A", 100);
        ReportResponse b = report("B", 300);
        ReportResponse a2 = report("A", 200, late, early, middle);
        ProblemResponse older = problem("A", 10);
        ProblemResponse newer = problem("A", 20);
        reply.setReportList(Arrays.asList(a1, b, a2));
        // Batch Z matches no report batch, so its problem lands in no group.
        reply.setProblemList(Arrays.asList(older, problem("Z", 99), newer));

        List<ReportAndCommentVO> groups = ProjectUtil.getReportAndCommentByBatchNo(reply);
        assertEquals(2, groups.size());
        // B leads because its newest report, at 300, is later than A's newest, at 200.
        assertEquals(Arrays.asList(b), groups.get(0).getReportList());
        assertNull(groups.get(0).getProblemList());
        assertEquals(Arrays.asList(a2, a1), groups.get(1).getReportList());
        assertEquals(Arrays.asList(newer, older), groups.get(1).getProblemList());
        // After grouping, a2's comments are split by type: type 0 here, type 1 in the problem
        // list.
        assertEquals(Arrays.asList(early, middle), a2.getNoProblemCommentList());
        assertEquals(Arrays.asList(late), a2.getProblemCommentList());
    }
}
