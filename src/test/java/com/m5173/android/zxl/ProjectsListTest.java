/*
 * Checks the project list screen. It covers the tab counts, each row's fields and colors, the
 * unread dot, paging in steps of 20, reloads on pull-down or broadcast, and the add button. The
 * unread dot is keyed in shared preferences by user and project through redKey: a row tap writes a
 * positive read time there, and a time written after the last report hides the dot on the next
 * load. The hold() latch keeps one page request pending, which shows that a late page is not added
 * to a tab chosen after it was sent.
 */
package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.m5173.android.zxl.activity.ProblemCollectActivity;
import com.m5173.android.zxl.activity.ProjectActivity;
import com.m5173.android.zxl.activity.ProjectCreateActivity;
import com.m5173.android.zxl.activity.ProjectDetailActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.util.CommonConstants;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;

public class ProjectsListTest extends ProjectsTestBase {

    /**
     * The key combines the signed-in user id and the project id, so each user keeps their own read
     * time per project.
     */
    private static String redKey(long projectId) {
        return "project_report_red_" + MyApplication.getCurrentUserId() + "_" + projectId;
    }

    @Test
    public void listShowsCountsTabsRowsAndPages() throws Exception {
        ProjectActivity list = openProjectList("李四");
        RecyclerView rows = view(list, R.id.projectListRecycler);
        // The "all" tab shows the total of 4; the offline tab, which has no projects, shows its
        // label without a number.
        waitFor(() -> "全部4".equals(text(list, R.id.allText)));
        assertEquals("下线", text(list, R.id.offlineText));
        assertTrue(view(list, R.id.allText).isSelected());
        assertEquals(View.VISIBLE, view(list, R.id.createProjectImg).getVisibility());

        View design = row(rows, R.id.projectName, "客户管理系统");
        assertEquals("设计中", text(design, R.id.projectStatus));
        // The days field shows the planned days followed by a slash; the actual days sit in their
        // own view.
        assertEquals("16/", text(design, R.id.days));
        assertEquals("李四", text(design, R.id.reportTextOne));
        assertEquals("每天 18:00汇报", text(design, R.id.reportTextTwo));
        assertEquals("顺利", text(design, R.id.reporterStatusText));
        assertEquals("1个问题待处理", text(design, R.id.projectProblem));
        assertEquals("昨天", text(design, R.id.lastReportTime));
        assertEquals(View.VISIBLE, design.findViewById(R.id.projectReportRedView).getVisibility());
        View develop = row(rows, R.id.projectName, "移动端商城");
        assertEquals("11/", text(develop, R.id.days));
        // The develop project's actual days are drawn in the report status color.
        assertEquals(ContextCompat.getColor(list, R.color.report_status_color),
                ((TextView) develop.findViewById(R.id.actualDays)).getCurrentTextColor());
        assertEquals("不顺利", text(develop, R.id.reporterStatusText));
        View fresh = row(rows, R.id.projectName, "官网改版");
        // A new project shows its day count without a slash.
        assertEquals("3", text(fresh, R.id.days));
        assertEquals("赵六", text(fresh, R.id.reportTextTwo));

        // The problem line opens the problem screen (李四 is not the design acceptor).
        click(design.findViewById(R.id.problemLayout));
        Intent problems = started(list, ProblemCollectActivity.class);
        assertEquals(1L, problems.getLongExtra("numberOfProblems", -1));
        // This user is not the acceptor, so hasFinish arrives as false.
        assertFalse(problems.getBooleanExtra("hasFinish", true));
        // A row tap stores the read time, hides the dot and opens the detail.
        click(design);
        assertEquals(View.GONE, design.findViewById(R.id.projectReportRedView).getVisibility());
        long id = project("客户管理系统").get("id").getAsLong();
        assertEquals(id, started(list, ProjectDetailActivity.class).getLongExtra("projectId", -1));
        assertTrue(MyApplication.getSharedPreCommon().getLong(redKey(id), 0) > 0);

        click(view(list, R.id.developText));
        // The development tab narrows the list to its one project.
        waitFor(() -> rows.getChildCount() == 1 && row(rows, R.id.projectName, "移动端商城") != null);
        assertFalse(view(list, R.id.allText).isSelected());
        // The row shown again for an on-time project loses the overdue red.
        click(view(list, R.id.designText));
        waitFor(() -> rows.getChildCount() == 1 && row(rows, R.id.projectName, "客户管理系统") != null);
        // The on-time design project's actual days go back to the dark text color when its row is
        // drawn again.
        assertEquals(ContextCompat.getColor(list, R.color.date_picker_text_dark),
                ((TextView) rows.getChildAt(0).findViewById(R.id.actualDays)).getCurrentTextColor());
        click(view(list, R.id.offlineText));
        waitFor(() -> view(list, R.id.noDataLLay).getVisibility() == View.VISIBLE);
        assertEquals("暂无数据", text(list, R.id.noDataText));

        // 20 a page: pull-down reloads page 1 with the counts, pull-up appends until nothing is left.
        for (int i = 0; i < 21; i++) {
            post("/api/project/add", "{\"projectName\":\"批量" + i + "\",\"promoterName\":\"李四\"}",
                    MyApplication.getCurrentUser().getToken());
        }
        click(view(list, R.id.allText));
        SmartRefreshLayout refresh = view(list, R.id.refreshLayout);
        refresh.autoRefresh();
        // A pull-down loads page one, 20 rows, together with the fresh tab counts.
        waitFor(() -> rows.getAdapter().getItemCount() == 20 && "全部25".equals(text(list, R.id.allText)));
        assertEquals("新立22", text(list, R.id.newText));
        assertTrue(refresh.autoLoadMore());
        // The second page brings the list to 25. The next pull-up finds nothing, and after that
        // autoLoadMore returns false.
        waitFor(() -> rows.getAdapter().getItemCount() == 25);
        assertTrue(refresh.autoLoadMore());
        waitFor(() -> !refresh.autoLoadMore());
        // A change broadcast reloads the first page.
        list.sendBroadcast(new Intent(CommonConstants.BD_PROJECT_CHANGE));
        waitFor(() -> rows.getAdapter().getItemCount() == 20);
        // A second page that arrives after a switch to another tab stays out of that tab.
        CountDownLatch page2 = hold("/api/project/list", "\"pageIndex\":2");
        assertTrue(refresh.autoLoadMore());
        click(view(list, R.id.designText));
        // The design tab shows its one row while the page-2 request is still pending.
        waitFor(() -> !httpIdle() && rows.getAdapter().getItemCount() == 1);
        page2.countDown();
        waitFor(ProjectsListTest::httpIdle);
        // Once the held page 2 arrives, the design tab still shows only its own row.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(row(rows, R.id.projectName, "客户管理系统") != null);

        click(view(list, R.id.createProjectImg));
        started(list, ProjectCreateActivity.class);
        click(view(list, R.id.backProjectList));
        assertTrue(list.isFinishing());
    }

    @Test
    public void withoutAddPermissionNoAddButtonAndSeenReportsHaveNoDot() throws Exception {
        ProjectActivity list = openProjectList("王五");
        // Without the add permission the add image is INVISIBLE, so it keeps its layout space.
        assertEquals(View.INVISIBLE, view(list, R.id.createProjectImg).getVisibility());
        RecyclerView rows = view(list, R.id.projectListRecycler);
        View design = row(rows, R.id.projectName, "客户管理系统");
        assertEquals(View.VISIBLE, design.findViewById(R.id.projectReportRedView).getVisibility());
        // Looked at after its last report: no dot; the develop project stays unseen.
        MyApplication.getSharedPreCommon().edit()
                .putLong(redKey(project("客户管理系统").get("id").getAsLong()), System.currentTimeMillis()).apply();
        ((SmartRefreshLayout) view(list, R.id.refreshLayout)).autoRefresh();
        waitFor(() -> row(rows, R.id.projectName, "客户管理系统").findViewById(R.id.projectReportRedView).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row(rows, R.id.projectName, "移动端商城").findViewById(R.id.projectReportRedView).getVisibility());
    }
}
