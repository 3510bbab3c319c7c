/*
 * Checks the modify screen that moves a project between stages. Each stage tab shows how many
 * projects that stage holds, and the level fields are kept between 1 and that count. Report times
 * and start dates are set through dialogs, which inDialog taps. After a submit, the stored record,
 * the detail header and the list counts are checked, and then another user is given rights from
 * the ids stored for the new stage. The second test holds the details request to show that a tab
 * tapped before the project loads still gets its count.
 */
package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.m5173.android.zxl.activity.ProblemCollectActivity;
import com.m5173.android.zxl.activity.ProjectActivity;
import com.m5173.android.zxl.activity.ProjectDetailActivity;
import com.m5173.android.zxl.activity.ProjectModifyActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.ProjectUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

public class ProjectsModifyTest extends ProjectsTestBase {

    /**
     * Taps the detail's modify image and returns the modify activity it starts.
     */
    private static ProjectModifyActivity openModify(ProjectDetailActivity detail) {
        click(view(detail, R.id.modifyImg));
        return start(detail, ProjectModifyActivity.class);
    }

    private static String stage(ProjectDetailActivity detail) {
        return text(header(detail), R.id.projectStatus);
    }

    /** Taps the views of the latest dialog, the last one being its confirm. */
    private static void inDialog(int... ids) {
        // Takes the most recently shown dialog and taps each given id in order, so the confirm id
        // must come last.
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : ids) {
            click(dialog.findViewById(id));
        }
    }

    @Test
    public void modifyMovesADesignProjectIntoDevelopment() throws Exception {
        ProjectActivity list = openProjectList("张三");
        ProjectDetailActivity detail = openDetail(list, "客户管理系统");
        ProjectModifyActivity modify = openModify(detail);
        // The design tab's count line reads as one project in design in total.
        waitFor(() -> "设计中共1个项目".equals(text(modify, R.id.designCountText)));
        // button2, the design tab, starts selected because design is the project's current stage.
        assertTrue(view(modify, R.id.button2).isSelected());
        assertEquals("每天 18:00", text(modify, R.id.designReportTimeText));
        assertTrue(view(modify, R.id.designAcceptorIsAdoptionSummaryImg).isSelected());

        // button1 is the earlier new-project stage, and submitting it is refused with a toast.
        click(view(modify, R.id.button1));
        click(view(modify, R.id.submitText));
        waitForToast("不可变更到之前完成的状态");

        // The develop tab: names carried over from design, the level kept within the count.
        click(view(modify, R.id.button3));
        assertEquals(View.VISIBLE, view(modify, R.id.layout3).getVisibility());
        waitFor(() -> "开发中共2个项目".equals(text(modify, R.id.developCountText)));
        // The develop acceptor and reporter names are filled in from the design stage.
        assertEquals("张三", text(modify, R.id.developAcceptorNameEdit));
        assertEquals("李四", text(modify, R.id.developReporterNameEdit));
        // Typing 5 is clamped to 2, the develop count. Further down, 0 is raised to 1.
        type(modify, R.id.developLevelEdit, "5");
        assertEquals("2", text(modify, R.id.developLevelEdit));
        type(modify, R.id.developLevelEdit, "");
        click(view(modify, R.id.submitText));
        waitForToast("开发等级不能为空");
        type(modify, R.id.developLevelEdit, "0");
        assertEquals("1", text(modify, R.id.developLevelEdit));
        type(modify, R.id.developAcceptorNameEdit, "王五");
        type(modify, R.id.developReporterNameEdit, "王五");
        click(view(modify, R.id.developAcceptorIsAdoptionSummaryImg));
        click(view(modify, R.id.developReportTimeLLay));
        // Picking Monday and Wednesday without changing the time gives the text for those days at
        // 00:00.
        inDialog(R.id.week1LLay, R.id.week3LLay, R.id.tv_confirm);
        assertEquals("周一、三 00:00", text(modify, R.id.developReportTimeText));
        Calendar today = Calendar.getInstance();
        // Today with the time cleared is what the start-date dialog confirms by default.
        DateUtil.clearTime(today);
        click(view(modify, R.id.developStartTimeLLay));
        inDialog(R.id.tv_confirm);
        assertEquals(ProjectUtil.formatStartEndTime(today.getTimeInMillis()), text(modify, R.id.developStartTimeText));

        click(view(modify, R.id.submitText));
        waitForToast("编辑成功");
        JsonObject stored = project("客户管理系统");
        assertEquals(2, stored.get("status").getAsInt());
        assertEquals(1, stored.get("developLevel").getAsInt());
        assertEquals("周一、三 00:00", stored.get("developReportTime").getAsString());
        assertEquals(today.getTimeInMillis(), stored.get("developStartTime").getAsLong());
        // Both names were resolved to id 3, which is stored as the develop reporter id and
        // acceptor id.
        assertEquals(3L, stored.get("developReporterId").getAsLong());
        assertEquals(3L, stored.get("developAcceptorId").getAsLong());
        // The detail and the list reload.
        waitFor(() -> "开发中".equals(stage(detail)));
        // The list's develop tab now counts 2, and the design tab, left empty, shows its label
        // without a number.
        waitFor(() -> "开发2".equals(text(list, R.id.developText)));
        assertEquals("设计", text(list, R.id.designText));
        settle(600);
        assertTrue(modify.isFinishing());

        // The ids the stand-in resolved from the names give 王五 the report button and the
        // acceptor's problem screen.
        MyApplication.savePermission("");
        ProjectActivity wangList = openProjectList("王五");
        RecyclerView rows = view(wangList, R.id.projectListRecycler);
        waitFor(() -> row(rows, R.id.projectName, "客户管理系统") != null);
        click(row(rows, R.id.projectName, "客户管理系统").findViewById(R.id.problemLayout));
        assertTrue(started(wangList, ProblemCollectActivity.class).getBooleanExtra("hasFinish", false));
        ProjectDetailActivity wangDetail = openDetail(wangList, "客户管理系统");
        assertEquals(View.VISIBLE, header(wangDetail).findViewById(R.id.smoothLLay).getVisibility());
        assertEquals(View.GONE, view(wangDetail, R.id.modifyImg).getVisibility());
    }

    @Test
    public void newProjectCountsItselfAndStageLevelsAreChecked() throws Exception {
        ProjectDetailActivity detail = openDetail(openProjectList("张三"), "官网改版");
        // A new project's detail has no stage menu.
        assertEquals(View.GONE, view(detail, R.id.progressBtn).getVisibility());
        // A stage tab tapped before the project has loaded still shows its count.
        CountDownLatch loaded = hold("/api/project/details", "");
        ProjectModifyActivity modify = openModify(detail);
        click(view(modify, R.id.button5));
        // The offline tab, tapped while the details are still held, already shows a count of 0.
        waitFor(() -> "已下线共0个项目".equals(text(modify, R.id.offlineCountText)));
        loaded.countDown();
        // Level 0 is not ranked yet, so the project counts itself.
        waitFor(() -> "新立项共1个项目".equals(text(modify, R.id.newProjectCountText)));
        assertEquals("0", text(modify, R.id.newProjectLevelEdit));
        type(modify, R.id.newProjectLevelEdit, "");
        click(view(modify, R.id.submitText));
        waitForToast("立项等级不能为空");

        // Moving into design counts the project on top of the one already there.
        click(view(modify, R.id.button2));
        // The design count includes this project on top of the one already in design, which makes
        // 2.
        waitFor(() -> "设计中共2个项目".equals(text(modify, R.id.designCountText)));
        // Level 2 is within the count of 2 and is kept as typed.
        type(modify, R.id.designLevelEdit, "2");
        RecyclerView images = view(modify, R.id.projectImagesRView);
        pickImages(modify, images, 1);
        waitFor(() -> images.getAdapter().getItemCount() == 2);
        type(modify, R.id.projectNameEdit, "官网改版二期");
        click(view(modify, R.id.submitText));
        waitForToast("编辑成功");
        JsonObject stored = project("官网改版二期");
        assertEquals(1, stored.get("status").getAsInt());
        assertEquals(2, stored.get("designLevel").getAsInt());
        // The picked image was uploaded, so the stored URL starts with the upload host and the
        // "/oss/" path.
        assertTrue(stored.get("projectImages").getAsString().startsWith("https://oss.example/oss/"));
        waitFor(() -> "设计中".equals(stage(detail)));
        // The reloaded detail has the stage menu again.
        waitFor(() -> view(detail, R.id.progressBtn).getVisibility() == View.VISIBLE);
    }
}
