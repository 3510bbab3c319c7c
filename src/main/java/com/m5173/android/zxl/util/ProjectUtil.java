/*
 * Formats dates for display and regroups a reports-and-comments response into per-batch view
 * objects. The grouping sorts the response's own lists in place and sets comment sublists on each
 * report, so the call changes the response it is given.
 */
package com.m5173.android.zxl.util;

import com.m5173.android.zxl.enums.CommentType;
import com.m5173.android.zxl.httpservice.response.CommentResponse;
import com.m5173.android.zxl.httpservice.response.ProblemResponse;
import com.m5173.android.zxl.httpservice.response.ReportAndCommentResponse;
import com.m5173.android.zxl.httpservice.response.ReportResponse;
import com.m5173.android.zxl.model.ReportAndCommentVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProjectUtil {

    public static String formatStartEndTime(long time) {
        // Joins the formatted date, DateUtil's week-day text and DateUtil's which-day text with
        // single spaces.
        String result = DateUtil.formatDate(time, "yyyy-MM-dd", null);
        result += " " + DateUtil.getWeekDay(time);
        result += " " + DateUtil.getWhichDay(time);
        return result;
    }

    public static int daysBetween(Long startDate, Long endDate) {
        // Null inputs give -1 and an end before the start gives 0, so callers can tell missing
        // dates from a reversed range.
        if (startDate == null || endDate == null) {
            return -1;
        }
        if (endDate < startDate) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate);
        DateUtil.clearTime(calendar);
        long startDayMillis = calendar.getTimeInMillis();
        calendar.setTimeInMillis(endDate);
        DateUtil.clearTime(calendar);
        long endDayMillis = calendar.getTimeInMillis();
        // Both instants go through DateUtil.clearTime, then the gap is divided by 86,400,000 ms
        // and 1 is added, so both ends are counted. Instants that clear to the same value give 1,
        // and ones that clear a day apart give 2.
        long betweenDays = (endDayMillis - startDayMillis) / (1000 * 3600 * 24);

        return (int) betweenDays + 1;
    }

    /**
     * 反馈列表，以每次任务上报为区分点，分组，并将每组中的上报根据时间降序排列，每组中的评论按回复时间升序排列
     */
    public static List<ReportAndCommentVO> getReportAndCommentByBatchNo(ReportAndCommentResponse reportAndCommentResponse) {
        // A null response or an empty report list returns null rather than an empty list; every
        // other path returns a list.
        if (reportAndCommentResponse == null || Utils.isEmpty(reportAndCommentResponse.getReportList())) {
            return null;
        }
        // Insertion order is kept, and reports are visited newest first. Groups therefore come out
        // ordered by their newest report, and reports inside each group are also newest first.
        Map<String, ReportAndCommentVO> batchNoMap = new LinkedHashMap<>();
        List<ReportResponse> reportListAll = reportAndCommentResponse.getReportList();
        Collections.sort(reportListAll, (e1, e2) -> Long.compare(e2.getReportTime(), e1.getReportTime()));
        for (ReportResponse report : reportListAll) {
            // Reports with a null batch number all share one group, since LinkedHashMap accepts a
            // null key.
            String batchNo = report.getBatchNo();
            if (batchNoMap.containsKey(batchNo)) {
                ReportAndCommentVO reportAndComment = batchNoMap.get(batchNo);
                reportAndComment.getReportList().add(report);
            } else {
                ReportAndCommentVO reportAndCommentNew = new ReportAndCommentVO();
                List<ReportResponse> reportList = new ArrayList<>();
                reportList.add(report);
                reportAndCommentNew.setReportList(reportList);
                batchNoMap.put(batchNo, reportAndCommentNew);
            }

            //对子评论进行分组排序
            List<CommentResponse> childCommentList = report.getChildCommentList();
            // Reports without child comments keep whatever comment sublists they already had; only
            // reports with comments get fresh lists.
            if (Utils.isEmpty(childCommentList)) {
                continue;
            }
            Collections.sort(childCommentList, (e1, e2) -> Long.compare(e1.getCommentTime(), e2.getCommentTime())); //子评论升序排列
            List<CommentResponse> noProblemComment = new ArrayList<>();
            List<CommentResponse> problemComment = new ArrayList<>();
            report.setNoProblemCommentList(noProblemComment);
            report.setProblemCommentList(problemComment);
            // A comment whose type equals the NO_PROBLEM code goes to the first list and every
            // other type to the problem list; both keep the ascending time order.
            for (CommentResponse comment : childCommentList) {
                if (comment.getType() == CommentType.NO_PROBLEM.getCode())
                    noProblemComment.add(comment);
                else
                    problemComment.add(comment);
            }
        }
        List<ProblemResponse> problemListAll = reportAndCommentResponse.getProblemList();
        if (Utils.isEmpty(problemListAll)) {
            return new ArrayList<>(batchNoMap.values());
        }
        // Problems are attached newest first; a problem whose batch number matches no report group
        // is dropped.
        Collections.sort(problemListAll, (e1, e2) -> Long.compare(e2.getCreateTime(), e1.getCreateTime()));
        for (ProblemResponse problemResponse : problemListAll) {
            ReportAndCommentVO reportAndComment = batchNoMap.get(problemResponse.getBatchNo());
            if (reportAndComment == null) {
                continue;
            }
            List<ProblemResponse> problemList = reportAndComment.getProblemList();
            // Creates the list when the group has none, or replaces an empty one.
            if (Utils.isEmpty(problemList)) {
                problemList = new ArrayList<>();
                reportAndComment.setProblemList(problemList);
            }
            problemList.add(problemResponse);
        }
        return new ArrayList<>(batchNoMap.values());
    }
}
