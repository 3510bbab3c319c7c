package com.m5173.android.zxl;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.entity.LocalMedia;
import com.m5173.android.zxl.activity.MainActivity;
import com.m5173.android.zxl.activity.ProjectActivity;
import com.m5173.android.zxl.activity.ProjectDetailActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.util.GsonUtils;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the project tests: the way in through the me tab, started screens, rows, stand-in reads.
 * The screen is tall, so every row of the short seed lists is laid out.
 */
@Config(qualifiers = "w400dp-h2400dp")
public abstract class ProjectsTestBase extends AppTestBase {

    /** Logs in, opens the me tab (which fetches the permissions) and taps its project entry. */
    protected ProjectActivity openProjectList(String user) throws Exception {
        login(user, "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(view(main, R.id.meLLay));
        if (server.userByName(user).getAsJsonArray("permissionCodeList").size() > 0) {
            waitFor(() -> !MyApplication.getPermission().contains(""));
        }
        click(view(main, R.id.projectLayout));
        ProjectActivity list = start(main, ProjectActivity.class);
        RecyclerView rows = view(list, R.id.projectListRecycler);
        waitFor(() -> rows.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Taps the project's row and waits for the detail header. */
    protected static ProjectDetailActivity openDetail(ProjectActivity list, String name) {
        RecyclerView rows = view(list, R.id.projectListRecycler);
        waitFor(() -> row(rows, R.id.projectName, name) != null);
        click(row(rows, R.id.projectName, name));
        ProjectDetailActivity detail = start(list, ProjectDetailActivity.class);
        waitFor(() -> header(detail) != null && name.equals(text(header(detail), R.id.projectNameText)));
        return detail;
    }

    /** The detail's header row, or null before it is laid out. */
    protected static View header(ProjectDetailActivity detail) {
        settle(20);
        RecyclerView groups = view(detail, R.id.projectProblemReportRecycler);
        return groups.getChildCount() == 0 ? null : groups.getChildAt(0);
    }

    /** Builds the screen the activity started last with the given class (fails when none). */
    protected static <T extends Activity> T start(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    protected static Intent started(Activity from, Class<?> cls) {
        Intent found = null;
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        assertNotNull("no " + cls.getSimpleName() + " started", found);
        return found;
    }

    /** Lets layout passes and delayed posts up to the given time run. */
    protected static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The laid-out child of the list whose given TextView says text, or null. */
    protected static View row(RecyclerView list, int textId, String text) {
        settle(20);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String value) {
        ((TextView) view(activity, id)).setText(value);
    }

    /** Taps the add tile of the image grid and picks the given number of fresh PNG files. */
    protected static Intent pickImages(Activity activity, RecyclerView grid, int count) throws Exception {
        settle(20);
        click(grid.getChildAt(grid.getChildCount() - 1));
        Intent pick = started(activity, PictureSelectorActivity.class);
        List<LocalMedia> media = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File png = File.createTempFile("pick", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            media.add(new LocalMedia(png.getPath(), "image/png"));
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, PictureSelector.putIntentResult(media));
        return pick;
    }

    /** The project as the stand-in keeps it, read by name through project/list. */
    protected JsonObject project(String name) throws Exception {
        String body = post("/api/project/list", "{\"pageIndex\":1,\"pageSize\":100,\"status\":-1}",
                MyApplication.getCurrentUser().getToken());
        for (JsonElement e : GsonUtils.fromJson(body, JsonObject.class).getAsJsonObject("data").getAsJsonArray("list")) {
            if (name.equals(e.getAsJsonObject().get("projectName").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
