package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

    @Test
    public void buttonsFollowTheViewersRole() throws Exception {
        JsonObject waiting = stored("准备下午例会材料");
        JsonObject reported = stored("根据回访名单电话回访重点客户");
        login("李四", "123456");
        TaskDetailActivity creator = openDetail(waiting, reported);
        View row = row(creator, 0);
        assertEquals(View.VISIBLE, visibility(row, R.id.cancelImg));
        assertEquals(View.VISIBLE, visibility(row, R.id.modifyImg));
        assertEquals(View.GONE, visibility(row, R.id.executeBtnLLay));
        assertEquals(View.GONE, visibility(row, R.id.finishText));
        row = row(creator, 1);
        assertEquals(View.VISIBLE, visibility(row, R.id.finishText));
        assertEquals(View.VISIBLE, visibility(row, R.id.nextText));
        assertEquals(View.GONE, visibility(row, R.id.cancelImg));
        assertEquals(View.VISIBLE, visibility(row, R.id.taskHistoryImg));
        click(row(creator, 0).findViewById(R.id.modifyImg));
        Intent modify = shadowOf(creator).getNextStartedActivityForResult().intent;
        assertEquals(TaskCreateActivity.class.getName(), modify.getComponent().getClassName());
        assertEquals(id(waiting), modify.getLongExtra("modifyTaskId", -1));

        login("王五", "123456");
        TaskDetailActivity executor = openDetail(waiting, reported);
        row = row(executor, 0);
        assertEquals(View.VISIBLE, visibility(row, R.id.executeBtnLLay));
        assertEquals(View.GONE, visibility(row, R.id.cancelImg));
        assertEquals(View.GONE, visibility(row, R.id.modifyImg));
        row = row(executor, 1);
        assertEquals(View.GONE, visibility(row, R.id.finishText));
        assertEquals(View.GONE, visibility(row, R.id.nextText));
        assertEquals(View.GONE, visibility(row, R.id.reportBtnLLay));
    }

    @Test
    public void smoothAndNotSmoothReportsShowTheirStateAndOverdueMinutes() throws Exception {
        login("李四", "123456");
        TaskDetailActivity detail = openDetail(stored("根据回访名单电话回访重点客户"), stored("提交本周销售周报"));
        View smooth = row(detail, 0);
        TextView smoothState = smooth.findViewById(R.id.reportStatusText);
        assertEquals("顺", smoothState.getText().toString());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.dp100), smoothState.getLayoutParams().width);
        assertEquals(app.getResources().getColor(R.color.time_color), smoothState.getCurrentTextColor());
        assertEquals("60/50", text(smooth, R.id.operateTimeText));
        assertEquals("人民路88号", text(smooth, R.id.reportAddressText));
        assertEquals(View.GONE, visibility(smooth, R.id.executeExceedText));
        assertEquals(View.GONE, visibility(smooth, R.id.reportExceedText));
        assertEquals(View.GONE, visibility(smooth, R.id.planTimeText));

        View late = row(detail, 1);
        TextView lateState = late.findViewById(R.id.reportStatusText);
        assertEquals("不顺", lateState.getText().toString());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.dp60), lateState.getLayoutParams().width);
        assertEquals(app.getResources().getColor(R.color.common_red2), lateState.getCurrentTextColor());
        assertEquals("执20", text(late, R.id.executeExceedText));
        assertEquals("汇30", text(late, R.id.reportExceedText));
    }

    @Test
    public void deletingTheRemainingMustTasksCompletesThisOne() throws Exception {
        JsonObject today = stored("门店卫生晨检");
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
        assertEquals(2, today.get("status").getAsInt());
        assertEquals(1, tomorrow.get("status").getAsInt());
        assertEquals(View.VISIBLE, visibility(row(detail, 0), R.id.approvedText));
    }

    @Test
    public void nextOnAMustTaskOpensTheModifyFormFromAFragmentHost() throws Exception {
        User li = login("李四", "123456");
        long start = System.currentTimeMillis() + 60 * 60 * 1000L;
        post("/api/task/add", "{\"introduce\":\"整理周计划模板\",\"executorId\":\"2\",\"type\":2,\"subType\":1,\"startTime\":"
                + start + ",\"endTime\":" + (start + 30 * 60 * 1000L) + "}", li.getToken());
        JsonObject must = stored("整理周计划模板");
        post("/api/task/start?id=" + id(must), "{}", li.getToken());
        post("/api/task/report", "{\"id\":" + id(must) + ",\"reportStatus\":3,\"reportContent\":\"完成\"}", li.getToken());

        // HomeFragment hands its must list to the child this way.
        HomeMustFragment fragment = new HomeMustFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", (Serializable) new ArrayList<>(Collections.singletonList(task(must))));
        fragment.setArguments(args);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView rv = fragment.getView().findViewById(R.id.taskRView);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        click(row(rv, 0).findViewById(R.id.nextText));
        Intent modify = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(TaskCreateActivity.class.getName(), modify.getComponent().getClassName());
        assertEquals(id(must), modify.getLongExtra("modifyTaskId", -1));
    }

    @Test
    public void reportScreenClosesWithoutPermissions() throws Exception {
        login("王五", "123456");
        TaskReportActivity.actionStart(caller(), task(stored("准备下午例会材料")), 3, photo());
        TaskReportActivity report = Robolectric.buildActivity(TaskReportActivity.class,
                shadowOf(caller()).getNextStartedActivity()).setup().get();
        String[] asked = shadowOf(report).getLastRequestedPermission().requestedPermissions;
        assertEquals(4, asked.length);
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        report.onRequestPermissionsResult(10000, asked, denied);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("您未授予相关权限，该功能不能正常使用，请前往应用管理中打开相应权限",
                ((TextView) tip.findViewById(R.id.txtTipContent)).getText().toString());
        click(tip.findViewById(R.id.btn_submit));
        assertTrue(report.isFinishing());
        assertTrue(server.files.isEmpty());
    }

    @Test
    public void reportScreenAddressSubmitStateAndLeaving() throws Exception {
        User wang = login("王五", "123456");
        JsonObject stored = stored("准备下午例会材料");
        post("/api/task/start?id=" + id(stored), "{}", wang.getToken());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TaskReportActivity.actionStart(caller(), task(stored), 4, photo());
        TaskReportActivity report = Robolectric.buildActivity(TaskReportActivity.class,
                shadowOf(caller()).getNextStartedActivity()).setup().get();
        assertEquals("不顺利", ((TextView) view(report, R.id.reportStatusText)).getText().toString());

        // The address rule: street + number, 号 added only when missing; no number gives the street;
        // a fix without an address leaves the text alone.
        Field field = TaskReportActivity.class.getDeclaredField("listener");
        field.setAccessible(true);
        BDAbstractLocationListener listener = (BDAbstractLocationListener) field.get(report);
        TextView address = view(report, R.id.reportAddressText);
        String[][] fixes = {{"上海市人民路88", "人民路", "88", "人民路88号"}, {"上海市人民路9号", "人民路", "9号", "人民路9号"},
                {"上海市人民路", "人民路", null, "人民路"}, {"", "南京路", "1", "人民路"}};
        for (String[] fix : fixes) {
            listener.onReceiveLocation(new BDLocation(31.2, 121.5, fix[0], fix[1], fix[2]));
            waitFor(() -> fix[3].equals(address.getText().toString()));
        }

        TextView submit = view(report, R.id.submitText);
        EditText content = view(report, R.id.reportContentText);
        waitFor(() -> server.files.size() == 1);
        content.setText("货架未到");
        assertTrue(submit.isEnabled());
        RecyclerView uploads = view(report, R.id.reportImagesRView);
        click(row(uploads, 0).findViewById(R.id.deleteImageView));
        waitFor(server.files::isEmpty);
        assertFalse(submit.isEnabled());

        report.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否放弃此次汇报？", ((TextView) ask.findViewById(R.id.titleText)).getText().toString());
        click(ask.findViewById(R.id.rightBtn));
        assertFalse(report.isFinishing());
        click(view(report, R.id.backLLay));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.leftBtn));
        assertTrue(report.isFinishing());
        assertEquals(2, stored.get("reportStatus").getAsInt());
    }
}
