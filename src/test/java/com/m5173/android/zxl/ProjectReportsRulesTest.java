/*
 * Exercises the rules behind the report screens at three levels: the pure grouping in ProjectUtil,
 * the report activity's checks and submit, and the accept and finish controls on the detail and
 * problem screens. The first test needs no server. It parses a hand-written response with
 * GsonUtils and checks the groups directly. The other tests use the base-class helpers to sign in,
 * call the test server and drive activities under Robolectric. design() rewrites the seeded design
 * project through the update endpoint, so every user signed in afterwards sees the changed
 * acceptor and flag; the third test signs in as the same user before each call to it.
 */
package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.m5173.android.zxl.activity.ProblemCollectActivity;
import com.m5173.android.zxl.activity.ProjectDetailActivity;
import com.m5173.android.zxl.activity.ProjectReportActivity;
import com.m5173.android.zxl.httpservice.response.ReportAndCommentResponse;
import com.m5173.android.zxl.httpservice.response.ReportResponse;
import com.m5173.android.zxl.model.Project;
import com.m5173.android.zxl.model.ReportAndCommentVO;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.ProjectUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The rules under the report screens: grouping of the timeline, a report's required rows, who may accept and finish. */
public class ProjectReportsRulesTest extends ProjectReportsBase {

    @Test
    public void timelineGroupsReportsByBatchAndSplitsComments() {
        // A null response and a response whose lists were never set both give null rather than an
        // empty group list.
        assertNull(ProjectUtil.getReportAndCommentByBatchNo(null));
        assertNull(ProjectUtil.getReportAndCommentByBatchNo(new ReportAndCommentResponse()));

        // Batch A has report 1 at time 100 and report 3 at time 200, which carries the comments;
        // batch B has report 2 at 300. Problems 7 and 8 belong to A, and problem 9 belongs to C,
        // which has no report.
        ReportAndCommentResponse response = GsonUtils.fromJson("{reportList:[{id:1,batchNo:A,reportTime:100},"
                + "{id:2,batchNo:B,reportTime:300},{id:3,batchNo:A,reportTime:200,childCommentList:[{id:31,type:1,"
                + "commentTime:50},{id:32,type:0,commentTime:30},{id:33,type:1,commentTime:10}]}],problemList:[{id:7,"
                + "batchNo:A,createTime:10},{id:8,batchNo:A,createTime:20},{id:9,batchNo:C,createTime:30}]}",
                ReportAndCommentResponse.class);
        List<ReportAndCommentVO> groups = ProjectUtil.getReportAndCommentByBatchNo(response);

        // Batch C gets no group because it has no report, so only two groups remain. They are
        // ordered by newest report time: B at 300 comes before A, whose newest report is at 200.
        assertEquals(2, groups.size());
        assertEquals("B", groups.get(0).getReportList().get(0).getBatchNo());
        // A batch without problems keeps a null problem list, not an empty one.
        assertNull(groups.get(0).getProblemList());
        ReportAndCommentVO a = groups.get(1);
        // Within a batch, reports run newest first: report 3 at 200 comes before report 1 at 100.
        assertEquals(Arrays.asList(3L, 1L), Arrays.asList(a.getReportList().get(0).getId(), a.getReportList().get(1).getId()));
        ReportResponse withComments = a.getReportList().get(0);
        // Comments are split by type: type 0 goes to the no-problem list (only 32), and type 1
        // goes to the problem list.
        assertEquals(1, withComments.getNoProblemCommentList().size());
        // The problem comments are in ascending commentTime: 33 at 10, then 31 at 50.
        assertEquals(Long.valueOf(33), withComments.getProblemCommentList().get(0).getId());
        assertEquals(Long.valueOf(31), withComments.getProblemCommentList().get(1).getId());
        // A report without child comments keeps null comment lists.
        assertNull(a.getReportList().get(1).getProblemCommentList());
        // Problems join their batch newest first; one of a batch not on the page is dropped.
        assertEquals(Arrays.asList(8L, 7L), Arrays.asList(a.getProblemList().get(0).getId(), a.getProblemList().get(1).getId()));
    }

    /**
     * Gives the full record from the details endpoint, looked up by the id of the listed project,
     * as a Project so it can go into an intent extra.
     */
    private Project details(String name) throws Exception {
        return GsonUtils.fromJson(data("/api/project/details?id=" + project(name).get("id"), "{}").toString(), Project.class);
    }

    /**
     * With a null project, both extras are left out to test the missing-data path; smooth becomes
     * the "reportStatus" extra.
     */
    private ProjectReportActivity openReport(Project project, boolean smooth) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectReportActivity.class);
        if (project != null) {
            intent.putExtra("projectDetail", project).putExtra("reportStatus", smooth);
        }
        return Robolectric.buildActivity(ProjectReportActivity.class, intent).setup().get();
    }

    @Test
    public void reportNeedsRowsWithTextAndOneVideoAtMost() throws Exception {
        signIn("王五");
        // Without a project the activity finishes during setup and shows a toast saying it got no
        // project data.
        assertTrue(openReport(null, true).isFinishing());
        assertEquals("未获取到项目数据", latestToast());

        // A new project has no stage to report on: no rows, nothing to send.
        ProjectReportActivity empty = openReport(details("官网改版"), true);
        click(view(empty, R.id.projectReportSubmitText));
        assertEquals("请添加汇报内容", latestToast());

        // Online for three days: the header counts the days since then (inclusive), as the detail does.
        ProjectReportActivity online = openReport(details("数据报表平台"), true);
        assertEquals("4天", text(online, R.id.reportProjectDays));
        assertEquals(View.GONE, view(online, R.id.progressBarRLay).getVisibility());
        // The project that is online gets exactly one row to fill.
        assertEquals(1, ((RecyclerView) view(online, R.id.reportAreaRView)).getAdapter().getItemCount());

        Project mall = details("移动端商城");
        // Passing false as reportStatus shows the "not smooth" status text in the header.
        ProjectReportActivity report = openReport(mall, false);
        assertEquals("开发中", text(report, R.id.reportProjectReportStatus));
        assertEquals("不顺利", text(report, R.id.reporterProjectStatusText));
        RecyclerView rows = view(report, R.id.reportAreaRView);
        // This project starts with three rows, and the third comes with preset text.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("大家好，这是今天完成的开发视频，请查看！", text(row(rows, 2), R.id.reportContent));
        // Picking two videos into one row's media list is refused with a toast, because a row
        // holds one video at most.
        pick(report, row(rows, 2).findViewById(R.id.reportImagesRView),
                media("a.mp4", "video/mp4"), media("b.mp4", "video/mp4"));
        waitForToast("只能上传一个视频");
        ((EditText) row(rows, 1).findViewById(R.id.reportContent)).setText("");
        click(view(report, R.id.projectReportSubmitText));
        assertEquals("必须描述输入问题", latestToast());
        click(view(report, R.id.addReportContent));
        // The add button appends a row, which takes the count from 3 to 4.
        assertEquals(4, rows.getAdapter().getItemCount());
        // Closing the emptied row, then the added one: the first row has no close button.
        assertEquals(View.INVISIBLE, row(rows, 0).findViewById(R.id.closeReportBtn).getVisibility());
        // The close buttons remove the emptied row and then the newly added one, taking the count
        // from 4 to 2 and leaving the first row and the preset-text row.
        click(row(rows, 1).findViewById(R.id.closeReportBtn));
        click(row(rows, 2).findViewById(R.id.closeReportBtn));
        assertEquals(2, rows.getAdapter().getItemCount());
        click(view(report, R.id.projectReportSubmitText));
        waitForToast("汇报成功");
        // reports(id, 2) gives the two sent report rows. Their reporterStatus follows the false
        // passed as reportStatus, and the second row keeps the preset text, so rows are sent in
        // screen order.
        JsonObject sent = reports(mall.getId(), 2).get(0);
        assertFalse(sent.get("reporterStatus").getAsBoolean());
        assertEquals("大家好，这是今天完成的开发视频，请查看！", reports(mall.getId(), 2).get(1).get("reportContent").getAsString());
        // The refused video pick left no upload in the server's file store.
        assertEquals(0, server.files.size());
    }

    /** Makes 王五 the design acceptor of the seeded design project, with or without the adoption flag. */
    private long design(boolean adoptionSummary) throws Exception {
        // Reads the stored details JSON, sets the design acceptor name and the adoption flag, and
        // posts the whole object back to the update endpoint.
        long id = project("客户管理系统").get("id").getAsLong();
        JsonObject p = data("/api/project/details?id=" + id, "{}").getAsJsonObject();
        p.addProperty("designAcceptorName", "王五");
        p.addProperty("designAcceptorIsAdoptionSummary", adoptionSummary);
        data("/api/project/update", p.toString());
        return id;
    }

    @Test
    public void acceptAndFinishAreForTheAcceptorWithTheFlagOrThePermission() throws Exception {
        signIn("张三");
        long id = design(true);
        signIn("王五");
        ProjectDetailActivity detail = openDetail(id, "1、登录页增加忘记密码入口。");
        // With the flag set, the named acceptor sees the accept bar and the modify text, but not
        // the smooth bar, because they do not report this stage.
        assertEquals(View.VISIBLE, view(detail, R.id.acceptLLay).getVisibility());
        assertEquals(View.VISIBLE, view(detail, R.id.modifyText).getVisibility());
        assertEquals(View.GONE, view(detail, R.id.smoothLLay).getVisibility());
        click(view(detail, R.id.button3));
        Intent collect = started(detail, ProblemCollectActivity.class);
        // hasFinish=true is passed on to the problem screen, where it shows the finish button on
        // the problem row.
        assertTrue(collect.getBooleanExtra("hasFinish", false));
        ProblemCollectActivity problems = Robolectric.buildActivity(ProblemCollectActivity.class, collect).setup().get();
        waitForText(problems, R.id.recyclerView, "登录页增加忘记密码入口");
        assertEquals(View.VISIBLE, rowWith(view(problems, R.id.recyclerView), "登录页增加忘记密码入口")
                .findViewById(R.id.finishBtn).getVisibility());

        signIn("赵六");
        detail = openDetail(id, "1、登录页增加忘记密码入口。");
        // A user who is neither the acceptor nor holds the permission sees no accept bar and no
        // modify text, and gets hasFinish=false, so the finish button is hidden.
        assertEquals(View.GONE, view(detail, R.id.acceptLLay).getVisibility());
        assertEquals(View.GONE, view(detail, R.id.modifyText).getVisibility());
        click(view(detail, R.id.button3));
        collect = started(detail, ProblemCollectActivity.class);
        assertFalse(collect.getBooleanExtra("hasFinish", true));
        problems = Robolectric.buildActivity(ProblemCollectActivity.class, collect).setup().get();
        waitForText(problems, R.id.recyclerView, "登录页增加忘记密码入口");
        assertEquals(View.GONE, rowWith(view(problems, R.id.recyclerView), "登录页增加忘记密码入口")
                .findViewById(R.id.finishBtn).getVisibility());

        signIn("张三");
        // With the adoption flag cleared, the named acceptor also loses the accept bar.
        design(false);
        signIn("王五");
        detail = openDetail(id, "1、登录页增加忘记密码入口。");
        assertEquals(View.GONE, view(detail, R.id.acceptLLay).getVisibility());
    }
}
