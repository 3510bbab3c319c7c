/*
 * Checks the task area's rules end to end through real screens and the test backend: which row
 * buttons a task's creator or executor sees, how smooth and not-smooth reports render, what
 * deleting the remaining must tasks does, and the report screen's permission, address and submit
 * guards. Each test logs in, looks up or adds tasks in the backend's task list, opens a screen
 * through the app's own starters and then asserts on row views that the base helpers lay out.
 * Logging in another user before opening a screen changes which buttons the same stored tasks
 * show.
 */
package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.google.gson.JsonObject;
import com.m5173.android.zxl.activity.TaskCreateActivity;
import com.m5173.android.zxl.activity.TaskDetailActivity;
import com.m5173.android.zxl.activity.TaskReportActivity;
import com.m5173.android.zxl.fragment.HomeMustFragment;
import com.m5173.android.zxl.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

/** The rules the area's jobs rest on: who sees which button, report states, the report screen's guards. */
public class TaskReportRulesTest extends TaskReportTestBase {

    /**
     * The same two stored tasks are opened once per login, so any difference between the rows
     * comes from the viewer's role alone.
     */
    @Test
    public void buttonsFollowTheViewersRole() throws Exception {
        JsonObject waiting = stored("准备下午例会材料");
        JsonObject reported = stored("根据回访名单电话回访重点客户");
        login("李四", "123456");
        TaskDetailActivity creator = openDetail(waiting, reported);
        shown(row(creator, 0), true, R.id.cancelImg, R.id.modifyImg);
        shown(row(creator, 0), false, R.id.executeBtnLLay, R.id.finishText);
        shown(row(creator, 1), true, R.id.finishText, R.id.nextText, R.id.taskHistoryImg);
        shown(row(creator, 1), false, R.id.cancelImg);
        // Modify starts the create screen for a result and passes the task's id as modifyTaskId;
        // the -1 default makes a missing extra fail the comparison.
        click(row(creator, 0).findViewById(R.id.modifyImg));
        Intent modify = shadowOf(creator).getNextStartedActivityForResult().intent;
        assertEquals(TaskCreateActivity.class.getName(), modify.getComponent().getClassName());
        assertEquals(id(waiting), modify.getLongExtra("modifyTaskId", -1));

        login("王五", "123456");
        TaskDetailActivity executor = openDetail(waiting, reported);
        shown(row(executor, 0), true, R.id.executeBtnLLay);
        shown(row(executor, 0), false, R.id.cancelImg, R.id.modifyImg);
        // For the executor, the already reported task shows neither the finish/next pair nor the
        // report bar.
        shown(row(executor, 1), false, R.id.finishText, R.id.nextText, R.id.reportBtnLLay);
    }

    /**
     * Row 0 is a smooth report and row 1 a not-smooth one; the state label's text, width and
     * colour and the overdue labels differ between them.
     */
    @Test
    public void smoothAndNotSmoothReportsShowTheirStateAndOverdueMinutes() throws Exception {
        login("李四", "123456");
        // The picture URL is added to the stored object itself, so the task() conversion inside
        // openDetail picks it up.
        stored("根据回访名单电话回访重点客户").addProperty("reportImages", "https://oss.example/visit.jpg");
        TaskDetailActivity detail = openDetail(stored("根据回访名单电话回访重点客户"), stored("提交本周销售周报"));
        View smooth = row(detail, 0);
        TextView smoothState = smooth.findViewById(R.id.reportStatusText);
        assertEquals("顺", smoothState.getText().toString());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.dp100), smoothState.getLayoutParams().width);
        assertEquals(app.getResources().getColor(R.color.time_color), smoothState.getCurrentTextColor());
        assertEquals("60/50", text(smooth, R.id.operateTimeText));
        assertEquals("人民路88号", text(smooth, R.id.reportAddressText));
        // A smooth report hides both overdue labels and the planned time.
        shown(smooth, false, R.id.executeExceedText, R.id.reportExceedText, R.id.planTimeText);

        View late = row(detail, 1);
        TextView lateState = late.findViewById(R.id.reportStatusText);
        assertEquals("不顺", lateState.getText().toString());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.dp60), lateState.getLayoutParams().width);
        assertEquals(app.getResources().getColor(R.color.common_red2), lateState.getCurrentTextColor());
        assertEquals("执20", text(late, R.id.executeExceedText));
        assertEquals("汇30", text(late, R.id.reportExceedText));

        // The first row recycled for the report without pictures drops the first one's picture.
        RecyclerView rows = view(detail, R.id.taskRView);
        RecyclerView pictures = smooth.findViewById(R.id.reportImagesRView);
        assertEquals(1, pictures.getAdapter().getItemCount());
        // Rebinding the first row's holder to position 1 acts like recycling; the same picture
        // list is read before and after, so its adapter must empty instead of keeping the old
        // picture.
        rows.getAdapter().bindViewHolder(rows.getChildViewHolder(smooth), 1);
        assertEquals(0, pictures.getAdapter().getItemCount());
    }

    /**
     * The executor starts and reports today's must task, and then the creator deletes it from the
     * detail row; the dialog's right button confirms.
     */
    @Test
    public void deletingTheRemainingMustTasksCompletesThisOne() throws Exception {
        JsonObject today = stored("门店卫生晨检");
        // The following task is taken as the entry right after today's in the backend list, so the
        // test depends on that list's order.
        JsonObject tomorrow = server.tasks.get(server.tasks.indexOf(today) + 1);
        User wang = login("王五", "123456");
        post("/api/task/start?id=" + id(today), "{}", wang.getToken());
        post("/api/task/report", "{\"id\":" + id(today) + ",\"reportStatus\":3,\"reportContent\":\"已检\"}", wang.getToken());
        login("李四", "123456");
        TaskDetailActivity detail = openDetail(today);
        click(row(detail, 0).findViewById(R.id.cancelImg));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("是否确认删除此项必做任务？", ((TextView) confirm.findViewById(R.id.titleText)).getText().toString());
        click(confirm.findViewById(R.id.rightBtn));
        waitForToast("删除后续任务成功，当前任务已完成");
        // After the deletion, today's task holds status 2, the following one is left at 1, and the
        // row shows the approved label.
        assertEquals(2, today.get("status").getAsInt());
        assertEquals(1, tomorrow.get("status").getAsInt());
        shown(row(detail, 0), true, R.id.approvedText);
    }

    /**
     * A must task with executor id 2 is started and reported, then shown in a HomeMustFragment
     * inside a plain FragmentActivity, so next has to start the modify form through the fragment's
     * host.
     */
    @Test
    public void nextOnAMustTaskOpensTheModifyFormFromAFragmentHost() throws Exception {
        User li = login("李四", "123456");
        JsonObject must = added("整理周计划模板", 2, ",\"type\":2,\"subType\":1", li.getToken());
        post("/api/task/start?id=" + id(must), "{}", li.getToken());
        post("/api/task/report", "{\"id\":" + id(must) + ",\"reportStatus\":3,\"reportContent\":\"完成\"}", li.getToken());

        // HomeFragment hands its must list to the child this way.
        HomeMustFragment fragment = new HomeMustFragment();
        Bundle args = new Bundle();
        // The fragment reads its tasks from the "data" argument as a Serializable list, so the
        // single task is copied into an ArrayList.
        args.putSerializable("data", (Serializable) new ArrayList<>(Collections.singletonList(task(must))));
        fragment.setArguments(args);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its view already exists on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView rv = fragment.getView().findViewById(R.id.taskRView);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        click(row(rv, 0).findViewById(R.id.nextText));
        // The started intent is read from the host activity, because a fragment's start for result
        // goes through its activity.
        Intent modify = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(TaskCreateActivity.class.getName(), modify.getComponent().getClassName());
        assertEquals(id(must), modify.getLongExtra("modifyTaskId", -1));
    }

    /**
     * Without permissions the screen asks for them; an empty answer and a denied one both show the
     * settings tip, and the tip's button finishes the screen.
     */
    @Test
    public void reportScreenGuardsAddressAndSubmitState() throws Exception {
        User wang = login("王五", "123456");
        JsonObject stored = stored("准备下午例会材料");
        post("/api/task/start?id=" + id(stored), "{}", wang.getToken());
        TaskReportActivity refused = openReport(stored);
        // The requested permissions are kept so the denied answer below lines up with them result
        // by result; only the fourth is denied.
        String[] asked = shadowOf(refused).getLastRequestedPermission().requestedPermissions;
        // An interrupted request answers with no results: nothing is granted.
        refused.onRequestPermissionsResult(10000, new String[0], new int[0]);
        Dialog interrupted = ShadowDialog.getLatestDialog();
        assertEquals("您未授予相关权限，该功能不能正常使用，请前往应用管理中打开相应权限",
                ((TextView) interrupted.findViewById(R.id.txtTipContent)).getText().toString());
        interrupted.dismiss();
        refused.onRequestPermissionsResult(10000, asked, new int[]{0, 0, 0, PackageManager.PERMISSION_DENIED});
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("您未授予相关权限，该功能不能正常使用，请前往应用管理中打开相应权限",
                ((TextView) tip.findViewById(R.id.txtTipContent)).getText().toString());
        click(tip.findViewById(R.id.btn_submit));
        assertTrue(refused.isFinishing());
        // The backend's file list stays empty, so the refused screen uploaded no photo.
        assertTrue(server.files.isEmpty());

        // With the permissions granted a fresh screen opens; the status 4 passed by openReport
        // shows as not smooth.
        grantReportPermissions();
        TaskReportActivity report = openReport(stored);
        assertEquals("不顺利", text(report, R.id.reportStatusText));

        // The address rule: street + number, 号 added only when missing; no number gives the street;
        // a fix without an address leaves the text alone.
        Field field = TaskReportActivity.class.getDeclaredField("listener");
        field.setAccessible(true);
        BDAbstractLocationListener listener = (BDAbstractLocationListener) field.get(report);
        TextView address = view(report, R.id.reportAddressText);
        // Each entry holds the full address, street, street number and the expected label; the
        // last one has an empty address, so the label keeps 人民路 from the fix before.
        String[][] fixes = {{"上海市人民路88", "人民路", "88", "人民路88号"}, {"上海市人民路9号", "人民路", "9号", "人民路9号"},
                {"上海市人民路", "人民路", null, "人民路"}, {"", "南京路", "1", "人民路"}};
        for (String[] fix : fixes) {
            listener.onReceiveLocation(new BDLocation(31.2, 121.5, fix[0], fix[1], fix[2]));
            // The label may change asynchronously, so each fix's expectation is polled.
            waitFor(() -> fix[3].equals(address.getText().toString()));
        }

        TextView submit = view(report, R.id.submitText);
        // The picked photo is uploaded when the screen opens; the form is filled only after that
        // one file is on the backend.
        waitFor(() -> server.files.size() == 1);
        ((EditText) view(report, R.id.reportContentText)).setText("货架未到");
        // With content and the uploaded picture, submit is enabled; deleting the picture removes
        // the file from the backend and disables submit again.
        assertTrue(submit.isEnabled());
        RecyclerView uploads = view(report, R.id.reportImagesRView);
        click(row(uploads, 0).findViewById(R.id.deleteImageView));
        waitFor(server.files::isEmpty);
        assertFalse(submit.isEnabled());

        // Back and the back bar both ask first: the right button keeps the screen open, the left
        // one finishes it.
        report.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否放弃此次汇报？", ((TextView) ask.findViewById(R.id.titleText)).getText().toString());
        click(ask.findViewById(R.id.rightBtn));
        assertFalse(report.isFinishing());
        click(view(report, R.id.backLLay));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.leftBtn));
        assertTrue(report.isFinishing());
        // Abandoning leaves the stored task with reportStatus 2.
        assertEquals(2, stored.get("reportStatus").getAsInt());
    }

    /** Opens the report screen as a picker result does (not smoothly, one photo). */
    private TaskReportActivity openReport(JsonObject task) throws Exception {
        // actionStart only records the intent on the caller; started() takes it back and checks
        // its class, so the screen is built with the extras the app itself put.
        TaskReportActivity.actionStart(caller(), task(task), 4, photo());
        return Robolectric.buildActivity(TaskReportActivity.class, started(caller(), TaskReportActivity.class)).setup().get();
    }
}
