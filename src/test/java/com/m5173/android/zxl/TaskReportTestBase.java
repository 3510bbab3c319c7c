package com.m5173.android.zxl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lzy.imagepicker.bean.ImageItem;
import com.m5173.android.zxl.activity.TaskDetailActivity;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.util.AlarmUtil;
import com.m5173.android.zxl.util.GsonUtils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Helpers of the task detail / report / history / preview tests. */
public abstract class TaskReportTestBase extends AppTestBase {
    static final long MIN = 60 * 1000L;
    Application app;

    @Before
    public void resetArea() {
        app = RuntimeEnvironment.getApplication();
        AlarmUtil.alarmMap.clear();
    }

    JsonObject stored(String introduce) {
        for (JsonObject t : server.tasks) {
            if (introduce.equals(t.get("introduce").getAsString())) {
                return t;
            }
        }
        throw new AssertionError(introduce);
    }

    static long id(JsonObject task) {
        return task.get("id").getAsLong();
    }

    static Task task(JsonObject json) {
        return GsonUtils.fromJson(json.toString(), Task.class);
    }

    /** Opens the detail screen the way a timeline block does (TaskFragment) and waits for its rows. */
    TaskDetailActivity openDetail(JsonObject... tasks) {
        List<Task> list = new ArrayList<>();
        for (JsonObject t : tasks) {
            list.add(task(t));
        }
        TaskDetailActivity.actionStart(caller(), list.get(0).getId(), TaskDetailActivity.FROM_TASK_LIST, list);
        TaskDetailActivity activity = Robolectric.buildActivity(TaskDetailActivity.class,
                started(caller(), TaskDetailActivity.class)).setup().get();
        RecyclerView rv = view(activity, R.id.taskRView);
        waitFor(() -> rv.getAdapter().getItemCount() == tasks.length);
        return activity;
    }

    /** A screen to start others from (the app's starters need an Activity). */
    Activity caller() {
        if (caller == null) {
            caller = Robolectric.buildActivity(Activity.class).setup().get();
        }
        return caller;
    }

    private Activity caller;

    /** The row view at a position, after laying the list out. */
    static View row(RecyclerView rv, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static View row(Activity activity, int position) {
        return row((RecyclerView) view(activity, R.id.taskRView), position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** The screen the given one started last, checked to be of the class. */
    static Intent started(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Asserts that the given views of a row are shown (true) or gone (false). */
    static void shown(View parent, boolean shown, int... ids) {
        for (int id : ids) {
            org.junit.Assert.assertEquals(parent.getResources().getResourceEntryName(id),
                    shown ? View.VISIBLE : View.GONE, parent.findViewById(id).getVisibility());
        }
    }

    void grantReportPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Posts to the stand-in as another client and returns the task the introduce names. */
    JsonObject added(String introduce, long executorId, String more, String token) throws Exception {
        long start = System.currentTimeMillis() + 60 * MIN;
        post("/api/task/add", "{\"introduce\":\"" + introduce + "\",\"executorId\":\"" + executorId + "\",\"startTime\":"
                + start + ",\"endTime\":" + (start + 30 * MIN) + more + "}", token);
        return stored(introduce);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A picked photo as the image picker hands it over: a JPEG file in the cache folder. */
    ArrayList<ImageItem> photo() throws Exception {
        File file = new File(app.getCacheDir(), "picked_" + System.nanoTime() + ".jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ImageItem item = new ImageItem();
        item.path = file.getAbsolutePath();
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(item);
        return items;
    }
}
