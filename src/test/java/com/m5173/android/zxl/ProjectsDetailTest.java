/*
 * Checks the project detail screen. The header shows stage data, buttons and the stage menu, and
 * the group list below it loads in pages with pull-up and pull-down. Reports posted before the
 * detail opens decide how the pages split. Each button is checked through the intent it starts,
 * and the info and problem screens are built from those intents. The second test shows that the
 * report and smooth bars depend on who reports the current stage, and that an unknown project id
 * closes the screen after a toast.
 */
package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.m5173.android.zxl.activity.ProblemCollectActivity;
import com.m5173.android.zxl.activity.ProjectActivity;
import com.m5173.android.zxl.activity.ProjectDetailActivity;
import com.m5173.android.zxl.activity.ProjectInfoActivity;
import com.m5173.android.zxl.activity.ProjectProblemAcceptActivity;
import com.m5173.android.zxl.activity.ProjectReportActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.model.Project;
import com.m5173.android.zxl.model.ReportAndCommentVO;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ProjectsDetailTest extends ProjectsTestBase {

    @Test
    public void detailShowsTheStageReportsLinksAndStageMenu() throws Exception {
        ProjectActivity list = openProjectList("李四");
        // Five newer report batches push the seed batch (with its problem) to the second page.
        long id = project("客户管理系统").get("id").getAsLong();
        // Five posts by the current user each add a one-row batch. The first page then holds these
        // five groups, which with the header make six adapter items.
        for (int i = 0; i < 5; i++) {
            post("/api/report/addReport", "{\"projectId\":" + id + ",\"status\":1,\"reporterStatus\":true,"
                    + "\"reportList\":[{\"reportContent\":\"第" + i + "次\"}]}", MyApplication.getCurrentUser().getToken());
        }
        ProjectDetailActivity detail = openDetail(list, "客户管理系统");
        RecyclerView groups = view(detail, R.id.projectProblemReportRecycler);
        waitFor(() -> groups.getAdapter().getItemCount() == 6);
        View h = header(detail);
        assertEquals("设计中", text(h, R.id.projectStatus));
        assertEquals("设计组", text(h, R.id.teamText));
        assertEquals("李四", text(h, R.id.reporterNameText));
        // The header shows 16 planned days and 6 actual days for this stage.
        assertEquals("16天", text(h, R.id.planTimeText));
        assertEquals("6天", text(h, R.id.actualTimeText));
        // The modify image stays hidden for this user.
        assertEquals(View.GONE, view(detail, R.id.modifyImg).getVisibility());
        // 李四 reports this stage and may accept (app-project:accept).
        assertEquals(View.VISIBLE, h.findViewById(R.id.smoothLLay).getVisibility());
        assertEquals(View.VISIBLE, groups.getChildAt(1).findViewById(R.id.acceptLLay).getVisibility());
        // The newly posted batches have no problems, so their problem list is hidden.
        assertEquals(View.GONE, groups.getChildAt(1).findViewById(R.id.problemRecycler).getVisibility());

        // Pull-up appends the next page, whose batch carries the problem; pull-down starts over.
        SmartRefreshLayout refresh = view(detail, R.id.refreshLayout);
        // autoLoadMore returns true when a load starts. The next page adds the seed batch as item
        // 6, the last one.
        assertTrue(refresh.autoLoadMore());
        waitFor(() -> groups.getAdapter().getItemCount() == 7);
        settle(20);
        View group = groups.getChildAt(6);
        assertEquals(View.VISIBLE, group.findViewById(R.id.problemRecycler).getVisibility());
        click(group.findViewById(R.id.acceptBtn));
        // The accept button passes the whole group to the accept screen; it holds that batch's one
        // problem.
        assertEquals(1, ((ReportAndCommentVO) started(detail, ProjectProblemAcceptActivity.class)
                .getSerializableExtra("reportAndCommentVO")).getProblemList().size());
        refresh.autoRefresh();
        // A pull-down goes back to page one: the header plus five groups again.
        waitFor(() -> groups.getAdapter().getItemCount() == 6);

        click(h.findViewById(R.id.smoothlyBtn));
        // The smooth button opens the report screen with reportStatus=true.
        assertTrue(started(detail, ProjectReportActivity.class).getBooleanExtra("reportStatus", false));
        click(h.findViewById(R.id.button2));
        // button2 fires a VIEW intent carrying the project's prototype URL.
        Intent modao = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, modao.getAction());
        assertEquals("https://modao.example/proto/crm", modao.getDataString());
        click(h.findViewById(R.id.button3));
        Intent problems = started(detail, ProblemCollectActivity.class);
        // The problem screen receives the count of open problems, 1, and hasFinish=true for this
        // user.
        assertEquals(1L, problems.getLongExtra("numberOfProblems", -1));
        assertTrue(problems.getBooleanExtra("hasFinish", false));

        // Job 4: the introduction opens the project info (given two images here).
        click(h.findViewById(R.id.button1));
        Intent infoIntent = started(detail, ProjectInfoActivity.class);
        Project p = (Project) infoIntent.getSerializableExtra("project");
        // Images are set on the extra before the info screen is built, so its image list shows two
        // items.
        p.setProjectImages("https://oss.example/a.png,https://oss.example/b.png");
        ProjectInfoActivity info = Robolectric.buildActivity(ProjectInfoActivity.class,
                infoIntent.putExtra("project", p)).setup().get();
        assertEquals("客户管理系统", text(info, R.id.projectInfoTitle));
        assertEquals("面向销售团队的客户信息与跟进记录管理。", text(info, R.id.projectInfoIntro));
        assertEquals("设计中", text(info, R.id.projectInfoStatus));
        assertEquals("1", text(info, R.id.projectInfoLevelNum));
        assertEquals(2, ((RecyclerView) view(info, R.id.projectInfoImagesRView)).getAdapter().getItemCount());
        click(view(info, R.id.projectInfoGoBackBtn));
        assertTrue(info.isFinishing());

        // The stage menu lists this stage and the earlier ones; a pick redraws the header for it.
        click(view(detail, R.id.progressBtn));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        ViewGroup items = menu.getContentView().findViewById(R.id.menuLLay);
        // The menu lists the current stage first and then the one earlier stage, the new-project
        // stage.
        assertEquals(2, items.getChildCount());
        assertEquals("设计中", ((TextView) items.getChildAt(0)).getText().toString());
        click(items.getChildAt(1));
        assertFalse(menu.isShowing());
        // Picking the earlier stage reloads the screen to a lone header showing the new-project
        // status and its layout.
        waitFor(() -> groups.getAdapter().getItemCount() == 1 && "新立项".equals(text(header(detail), R.id.projectStatus)));
        h = header(detail);
        assertEquals(View.VISIBLE, h.findViewById(R.id.newProjectLLay).getVisibility());
        assertEquals(View.GONE, h.findViewById(R.id.smoothLLay).getVisibility());
    }

    @Test
    public void reportButtonsFollowTheStageReporterAndMissingProjectsClose() throws Exception {
        ProjectActivity list = openProjectList("李四");
        View h = header(openDetail(list, "数据报表平台"));
        // On the online project, this user gets the report buttons but not the smooth bar; button1
        // is invisible and button2 becomes the introduction.
        assertEquals(View.VISIBLE, h.findViewById(R.id.reportBtnLLay).getVisibility());
        assertEquals(View.GONE, h.findViewById(R.id.smoothLLay).getVisibility());
        assertEquals(View.INVISIBLE, h.findViewById(R.id.button1).getVisibility());
        assertEquals("项目简介", text(h, R.id.button2));

        // 王五 reports the develop stage, not 李四; no prototype link is set there.
        ProjectDetailActivity develop = openDetail(list, "移动端商城");
        h = header(develop);
        // In the develop stage, the team label reads as the development team.
        assertEquals("开发团队：", text(h, R.id.teamLabelText));
        assertEquals(View.GONE, h.findViewById(R.id.smoothLLay).getVisibility());
        assertEquals(View.GONE, h.findViewById(R.id.reportBtnLLay).getVisibility());
        click(h.findViewById(R.id.button2));
        // Without a prototype link, button2 shows a toast and starts nothing.
        waitForToast("没有设置墨刀原型");
        click(view(develop, R.id.backLLay));
        assertTrue(develop.isFinishing());

        // No project has id 999999, so the detail shows a toast and finishes once the lookup
        // returns.
        ProjectDetailActivity.actionStart(list, 999999L);
        ProjectDetailActivity missing = start(list, ProjectDetailActivity.class);
        waitForToast("该项目不存在");
        waitFor(missing::isFinishing);
    }
}
