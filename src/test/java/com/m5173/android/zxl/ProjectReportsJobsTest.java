package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.m5173.android.zxl.activity.CommentActivity;
import com.m5173.android.zxl.activity.ProblemCollectActivity;
import com.m5173.android.zxl.activity.ProjectAcceptActivity;
import com.m5173.android.zxl.activity.ProjectActivity;
import com.m5173.android.zxl.activity.ProjectDetailActivity;
import com.m5173.android.zxl.activity.ProjectProblemAcceptActivity;
import com.m5173.android.zxl.activity.ProjectReportActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.httpservice.response.ProblemResponse;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.GsonUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The report, comment, acceptance and problem screens, reached as the app reaches them. */
public class ProjectReportsJobsTest extends ProjectReportsBase {

    /**
     * The design stage's end is set to a day before its start, and the report screen is expected
     * to show a plan of zero days for that range.
     */
    @Test
    public void reporterReportsOnTheDesignStageWithPicturesAndADraft() throws Exception {
        User li = signIn("李四");
        JsonObject stored = project("客户管理系统");
        long pid = stored.get("id").getAsLong();
        // The design phase was given an end a day before its start.
        data("/api/project/update", "{\"id\":" + pid + ",\"designEndTime\":"
                + (stored.get("designStartTime").getAsLong() - 86400000L) + "}");
        // Waiting for the seeded report text means the detail's data has loaded, so its buttons
        // act on a filled screen.
        ProjectDetailActivity detail = openDetail(pid, "完成了客户列表与详情页的原型设计。");
        click(view(detail, R.id.smoothlyBtn));
        // This intent is kept and reused below to reopen the report screen with the same extras.
        Intent start = started(detail, ProjectReportActivity.class);

        ProjectReportActivity report = Robolectric.buildActivity(ProjectReportActivity.class, start).setup().get();
        waitFor(() -> true);
        assertEquals("0天", text(report, R.id.reportProjectPlanTimeText));
        assertEquals("设计中", text(report, R.id.reportProjectReportStatus));
        assertEquals("顺利", text(report, R.id.reporterProjectStatusText));
        RecyclerView rows = view(report, R.id.reportAreaRView);
        // A new report starts with one area row, which is edited and given media below.
        assertEquals(1, rows.getAdapter().getItemCount());
        ((EditText) row(rows, 0).findViewById(R.id.reportContent)).setText("原型评审通过");
        // Two files are picked, a picture and a video, so the upload count below must reach two.
        pick(report, row(rows, 0).findViewById(R.id.reportImagesRView),
                media("screen.png", "image/png"), media("demo.mp4", "video/mp4"));
        // Both uploads must land and the progress dialog must close before a tile can be deleted.
        waitFor(() -> server.files.size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        // Deleting a tile removes the file from the stand-in too.
        RecyclerView grid = row(rows, 0).findViewById(R.id.reportImagesRView);
        layout(grid);
        // The delete goes through the first tile, so one of the two uploaded files remains.
        click(grid.getChildAt(0).findViewById(R.id.deleteImageView));
        waitFor(() -> server.files.size() == 1);

        // The screen's back button keeps the draft; opening again restores text and pictures.
        click(view(report, R.id.projectReportGoBackBtn));
        assertTrue(report.isFinishing());
        // The draft key joins the user id and the project id, so the draft belongs to this user
        // and this project only.
        assertNotNull(MyApplication.getSharedPreCommon().getString("report_project_" + li.getId() + "_" + pid, null));
        // The screen is rebuilt from the kept intent, as the app would reopen it.
        report = Robolectric.buildActivity(ProjectReportActivity.class, start).setup().get();
        rows = view(report, R.id.reportAreaRView);
        assertEquals("原型评审通过", text(row(rows, 0), R.id.reportContent));

        click(view(report, R.id.projectReportSubmitText));
        waitForToast("汇报成功");
        waitFor(report::isFinishing);
        // A successful submit removes the draft under the same key.
        assertNull(MyApplication.getSharedPreCommon().getString("report_project_" + li.getId() + "_" + pid, null));
        // Stage 1 here is the design stage being reported on, and the list is newest first, so
        // index 0 is the report just sent.
        JsonObject sent = reports(pid, 1).get(0);
        assertEquals("原型评审通过", sent.get("reportContent").getAsString());
        // Once the host prefix is stripped, the sent image path equals the one file still on the
        // server, so the deleted tile was not sent.
        assertEquals(server.files.keySet().iterator().next(), sent.get("reportImages").getAsString().replace("https://oss.example", ""));
        // A reporterStatus of true is what the screen labelled as smooth before the submit.
        assertTrue(sent.get("reporterStatus").getAsBoolean());
        // The detail hears of the change and shows the new batch on top, with its state.
        waitForText(detail, R.id.projectProblemReportRecycler, "原型评审通过");
        // waitForText has just laid the timeline out, so getChildAt reads current rows; the test
        // expects the newest batch at child 1.
        View newest = ((RecyclerView) view(detail, R.id.projectProblemReportRecycler)).getChildAt(1);
        assertNotNull(withText(newest, "原型评审通过"));
        assertEquals("顺利", text(newest, R.id.reporterStatusText));
    }

    @Test
    public void commentHasAProblemAndNoProblemIsCancelled() throws Exception {
        signIn("张三");
        long pid = project("移动端商城").get("id").getAsLong();
        ProjectDetailActivity detail = openDetail(pid, "支付接口联调未完成，等待第三方配置。");
        click(view(detail, R.id.problemBtn));
        // The problem button opens the comment screen for the stage-2 report, which is already
        // marked not smooth and shows that report's content.
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, started(detail, CommentActivity.class))
                .setup().get();
        assertEquals("不顺利", text(comment, R.id.smooth));
        assertEquals("支付接口联调未完成，等待第三方配置。", text(comment, R.id.reportContent));
        ((EditText) view(comment, R.id.problem)).setText("缺少支付失败的提示");
        pick(comment, view(comment, R.id.createImageRecyclerView), media("bug.png", "image/png"));
        // The submit waits until the one upload is stored and the dialog has closed.
        waitFor(() -> server.files.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        click(view(comment, R.id.submit));
        waitForToast("提交成功");
        assertTrue(comment.isFinishing());
        // The new comment is index 1 of problemCommentList because the seeded comment comes first.
        JsonObject added = reports(pid, 2).get(0).getAsJsonArray("problemCommentList").get(1).getAsJsonObject();
        assertEquals("缺少支付失败的提示", added.get("commentContent").getAsString());
        assertTrue(added.get("commentImages").getAsString().startsWith("https://oss.example/"));
        waitForText(detail, R.id.projectProblemReportRecycler, "缺少支付失败的提示");

        // "没问题" adds the user's no-problem comment; tapping again cancels it.
        View noProblem = view(detail, R.id.noProblemBtn);
        // The same button toggles the comment: the first tap adds the user's no-problem comment
        // and the label becomes cancel.
        click(noProblem);
        waitFor(() -> "取消".equals(text(detail, R.id.noProblemText)));
        assertEquals(1, reports(pid, 2).get(0).getAsJsonArray("noProblemCommentList").size());
        click(noProblem);
        waitFor(() -> "没问题".equals(text(detail, R.id.noProblemText)));
        // The second tap removes that comment again, leaving the list empty.
        assertEquals(0, reports(pid, 2).get(0).getAsJsonArray("noProblemCommentList").size());
    }

    /**
     * Checks that a no-problem reply is applied to the report that was tapped, not to whatever
     * report its row shows by the time the reply arrives.
     */
    @Test
    public void noProblemReplyReachesOnlyTheReportItWasFor() throws Exception {
        signIn("张三");
        long pid = project("移动端商城").get("id").getAsLong();
        // One batch with two reports is added, so the batch's inner list has positions 0 and 1.
        data("/api/report/addReport", "{\"projectId\":" + pid + ",\"reporterStatus\":true,"
                + "\"reportList\":[{\"reportContent\":\"接口已联调\"},{\"reportContent\":\"页面已走查\"}]}");
        ProjectDetailActivity detail = openDetail(pid, "页面已走查");
        RecyclerView batch = rowWith(view(detail, R.id.projectProblemReportRecycler), "页面已走查")
                .findViewById(R.id.reportRecycler);
        // The holder at position 0 is the first report of the batch.
        RecyclerView.ViewHolder tapped = batch.findViewHolderForAdapterPosition(0);
        // The row is recycled for the batch's other report before the reply comes.
        resetClicks();
        tapped.itemView.findViewById(R.id.noProblemBtn).performClick();
        // Rebinding the tapped holder to position 1 stands in for the list recycling the row while
        // the call is running.
        batch.getAdapter().bindViewHolder(tapped, 1);
        waitFor(AppTestBase::httpIdle);
        // After the calls finish, draining the main looper runs the reply's callback before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // The recycled holder now shows report 1, which was not tapped, so its label must stay
        // unchanged.
        assertEquals("没问题", text(tapped.itemView, R.id.noProblemText));
        layout(batch);
        // A fresh layout binds position 0 from the adapter's data, which must now carry the
        // reply's result.
        assertEquals("取消", text(batch.findViewHolderForAdapterPosition(0).itemView, R.id.noProblemText));
    }

    @Test
    public void acceptorTicksTheBatchCommentsAndGoesOnToTheSummary() throws Exception {
        signIn("李四");
        long pid = project("移动端商城").get("id").getAsLong();
        ProjectDetailActivity detail = openDetail(pid, "支付接口联调未完成，等待第三方配置。");
        click(view(detail, R.id.acceptBtn));
        ProjectProblemAcceptActivity accept = Robolectric.buildActivity(ProjectProblemAcceptActivity.class,
                started(detail, ProjectProblemAcceptActivity.class)).setup().get();
        waitForText(accept, R.id.problemRView, "请同步一下预计完成时间");
        View row = rowWith(view(accept, R.id.problemRView), "请同步一下预计完成时间");
        assertEquals("李四", text(row, R.id.problemCreator));
        // Tapping the row toggles its check. rowWith lays the list out again, so the check is read
        // from the row as bound after the tap.
        click(row);
        row = rowWith(view(accept, R.id.problemRView), "请同步一下预计完成时间");
        // getCreatedFromResId compares the drawable by the resource it was loaded from.
        assertEquals(R.mipmap.problem_checked, shadowOf(((android.widget.ImageView) row.findViewById(R.id.problemCheck))
                .getDrawable()).getCreatedFromResId());

        click(view(accept, R.id.problemAcceptSubmitText));
        Intent summary = started(accept, ProjectAcceptActivity.class);
        // Submitting hands the picked comments to the summary screen and closes the acceptance
        // screen.
        assertTrue(accept.isFinishing());
        @SuppressWarnings("unchecked")
        List<ProblemResponse> picked = (List<ProblemResponse>) summary.getSerializableExtra("problemList");
        assertEquals("请同步一下预计完成时间", picked.get(0).getCommentContent());
        // The defaults, -1 here and true below, make a missing extra fail the assert rather than
        // pass.
        assertEquals(pid, summary.getLongExtra("projectId", -1));
        // The batch number is that of the newest stage-2 report, the batch whose comments were
        // shown.
        assertEquals(reports(pid, 2).get(0).get("batchNo").getAsString(), summary.getStringExtra("batchNo"));
        assertFalse(summary.getBooleanExtra("isModify", true));
    }

    @Test
    public void summaryAdoptsProblemsAndModifyReplacesThem() throws Exception {
        signIn("李四");
        JsonObject mall = project("移动端商城");
        long pid = mall.get("id").getAsLong();
        // The project starts with no problems, so the counts asserted later come only from this
        // test.
        assertEquals(0, mall.get("numberOfProblems").getAsInt());
        String batchNo = reports(pid, 2).get(0).get("batchNo").getAsString();
        // The query selects type-1 comments of the batch that are not yet adopted; it is run again
        // after the submit to show that none remain.
        String select = "{\"projectId\":" + pid + ",\"batchNo\":\"" + batchNo + "\",\"type\":1,\"adopt\":false}";
        JsonObject comment = data("/api/comment/select", select).getAsJsonObject().getAsJsonArray("list").get(0).getAsJsonObject();
        // A bare activity launches the summary so that the intent built by actionStart can be
        // captured and replayed.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ProjectAcceptActivity.actionStart(from, new ArrayList<>(Collections.singletonList(
                GsonUtils.fromJson(comment.toString(), ProblemResponse.class))), pid, batchNo, false);
        ProjectAcceptActivity summary = Robolectric.buildActivity(ProjectAcceptActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        // Adding a problem appends a blank row after the one built from the comment, so it sits at
        // index 1.
        click(view(summary, R.id.addProblemBtn));
        RecyclerView rows = view(summary, R.id.problemRView);
        assertEquals("请同步一下预计完成时间", text(row(rows, 0), R.id.reportContent));
        ((EditText) row(rows, 1).findViewById(R.id.reportContent)).setText("支付超时需要提示");
        click(view(summary, R.id.submitText));
        waitForToast("发送成功");
        waitFor(summary::isFinishing);
        // Both rows, the adopted comment and the typed one, become status-0 problems.
        assertEquals(2, problems(pid, 0).size());
        assertEquals(0, data("/api/comment/select", select).getAsJsonObject().get("total").getAsInt());

        // The list and the detail count the new problems; the detail's summary can be modified.
        ProjectActivity list = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        // The project list reflects the server's new problem count.
        waitForText(list, R.id.projectListRecycler, "2个问题待处理");
        // The detail lists the batch's problems numbered, and the typed one is second.
        ProjectDetailActivity detail = openDetail(pid, "2、支付超时需要提示。");
        click(view(detail, R.id.button3));
        Intent collect = started(detail, ProblemCollectActivity.class);
        // The collection screen is given the same count of two.
        assertEquals(2, collect.getLongExtra("numberOfProblems", -1));
        click(view(detail, R.id.modifyText));
        Intent modify = started(detail, ProjectAcceptActivity.class);
        // The modify path opens the same summary screen but with isModify set, prefilled with both
        // problems.
        assertTrue(modify.getBooleanExtra("isModify", false));
        summary = Robolectric.buildActivity(ProjectAcceptActivity.class, modify).setup().get();
        rows = view(summary, R.id.problemRView);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Closing row 1 drops the typed problem, so the resubmit leaves one problem.
        click(row(rows, 1).findViewById(R.id.closeReportBtn));
        click(view(summary, R.id.submitText));
        // The first summary's toast says the same: the screen closes only after this reply.
        waitFor(summary::isFinishing);
        waitForToast("发送成功");
        assertEquals(1, problems(pid, 0).size());
        // The detail refreshes to the single remaining problem, numbered 1.
        waitForText(detail, R.id.projectProblemReportRecycler, "1、请同步一下预计完成时间。");
    }

    @Test
    public void problemCollectionPagesAndFinishesAProblem() throws Exception {
        signIn("张三");
        long pid = project("客户管理系统").get("id").getAsLong();
        String batchNo = reports(pid, 1).get(0).get("batchNo").getAsString();
        StringBuilder more = new StringBuilder();
        // Twenty problems are built as a JSON list; only the first has no leading comma, so i=1
        // gives the first object and i=2 begins with a comma.
        for (int i = 1; i <= 20; i++) {
            more.append(i == 1 ? "" : ",").append("{\"commentContent\":\"问题").append(i).append("\"}");
        }
        // With the one seeded problem, the project now has 21 pending problems.
        data("/api/problem/edit", "{\"projectId\":" + pid + ",\"batchNo\":\"" + batchNo + "\",\"problemList\":[" + more + "]}");
        ProjectActivity list = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        waitForText(list, R.id.projectListRecycler, "21个问题待处理");
        View row = rowWith(view(list, R.id.projectListRecycler), "客户管理系统");
        click(row.findViewById(R.id.problemLayout));
        Intent start = started(list, ProblemCollectActivity.class);
        // Coming from the project list, the collection screen is allowed to finish problems.
        assertTrue(start.getBooleanExtra("hasFinish", false));

        ProblemCollectActivity collect = Robolectric.buildActivity(ProblemCollectActivity.class, start).setup().get();
        RecyclerView problems = view(collect, R.id.recyclerView);
        waitForText(collect, R.id.recyclerView, "问题1");
        assertEquals("待处理(21)", text(collect, R.id.pending));
        // The first page holds 20 of the 21 problems.
        assertEquals(20, problems.getAdapter().getItemCount());
        ((SmartRefreshLayout) view(collect, R.id.refreshLayout)).autoLoadMore();
        // Loading more fetches the remaining problem, bringing the list to 21.
        waitFor(() -> problems.getAdapter().getItemCount() == 21);
        View seeded = rowWith(problems, "登录页增加忘记密码入口");
        click(seeded.findViewById(R.id.finishBtn));
        waitForToast("操作成功");
        // Finishing moves one problem from the pending count to the processed count and removes
        // its row from the pending list.
        assertEquals("待处理(20)", text(collect, R.id.pending));
        assertEquals("已处理(1)", text(collect, R.id.processed));
        assertEquals(20, problems.getAdapter().getItemCount());
        // Status 1 on the server holds the finished problem.
        assertEquals("登录页增加忘记密码入口", problems(pid, 1).get(0).get("commentContent").getAsString());

        click(view(collect, R.id.processed));
        waitForText(collect, R.id.recyclerView, "登录页增加忘记密码入口");
        View done = rowWith(problems, "登录页增加忘记密码入口");
        // A processed row shows its completed layout and hides the finish button.
        assertEquals(View.VISIBLE, done.findViewById(R.id.completedLayout).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.finishBtn).getVisibility());
        // The project's problem count drops to 20 on the server as well.
        assertEquals(20, project("客户管理系统").get("numberOfProblems").getAsInt());

        // The processed tab's reply that comes after a switch to the pending tab stays out of it.
        CountDownLatch processed = hold("/api/problem/select", "\"status\":1");
        // The processed tab's request is held by the latch while the screen switches back to
        // pending.
        click(view(collect, R.id.processed));
        click(view(collect, R.id.pending));
        waitFor(() -> problems.getAdapter().getItemCount() == 20);
        // The held reply is released only after the pending list is showing its 20 rows.
        processed.countDown();
        waitFor(ProjectReportsJobsTest::httpIdle);
        // The late processed reply did not replace the pending list, which still has 20 rows.
        assertEquals(20, problems.getAdapter().getItemCount());
    }
}
