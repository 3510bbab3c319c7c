package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.m5173.android.zxl.activity.ProjectDetailActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.GsonUtils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Helpers of the project report tests: the stand-in seen as a client, the detail screen, rows and picks. */
public abstract class ProjectReportsBase extends AppTestBase {
    protected String token;

    @Before
    public void resetPickState() {
        MyApplication.pictureExtra = null;
    }

    protected User signIn(String name) throws Exception {
        User user = login(name, "123456");
        token = user.getToken();
        // As the "me" tab does after login: the permission codes the screens check.
        MyApplication.savePermission(String.join(",", user.getPermissionCodeList()));
        return user;
    }

    /** The reply's data of a call to the stand-in as the signed-in user. */
    protected JsonElement data(String path, String json) throws Exception {
        JsonObject reply = GsonUtils.fromJson(post(path, json, token), JsonObject.class);
        assertEquals(reply.toString(), "00", reply.get("code").getAsString());
        return reply.get("data");
    }

    protected JsonObject project(String name) throws Exception {
        for (JsonElement p : data("/api/project/list", "{\"pageIndex\":1,\"pageSize\":50,\"status\":-1}")
                .getAsJsonObject().getAsJsonArray("list")) {
            if (name.equals(p.getAsJsonObject().get("projectName").getAsString())) {
                return p.getAsJsonObject();
            }
        }
        throw new AssertionError("no project " + name);
    }

    /** A list in the stand-in's reply: reports of a stage (newest first, with comments) or problems of a state. */
    protected List<JsonObject> rows(String path, long projectId, int status) throws Exception {
        JsonObject d = data(path, "{\"projectId\":" + projectId + ",\"status\":" + status + ",\"pageIndex\":1,\"pageSize\":100}")
                .getAsJsonObject();
        List<JsonObject> list = new ArrayList<>();
        d.getAsJsonArray(d.has("reportList") ? "reportList" : "list").forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    protected List<JsonObject> reports(long projectId, int status) throws Exception {
        return rows("/api/report/selectReportAndComment", projectId, status);
    }

    protected List<JsonObject> problems(long projectId, int status) throws Exception {
        return rows("/api/problem/select", projectId, status);
    }

    /** Opens the detail screen as the list does and waits until its timeline shows the given text. */
    protected ProjectDetailActivity openDetail(long projectId, String shown) {
        ProjectDetailActivity detail = Robolectric.buildActivity(ProjectDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProjectDetailActivity.class).putExtra("projectId", projectId))
                .setup().get();
        waitForText(detail, R.id.projectProblemReportRecycler, shown);
        return detail;
    }

    /**
     * Lays the list out tall enough for all its rows, then waits until one of them shows the text. The screens fill
     * their lists on OkHttp's threads, so the list is laid out only while no call is running.
     */
    protected static void waitForText(Activity activity, int listId, String text) {
        RecyclerView list = view(activity, listId);
        waitFor(() -> {
            if (!httpIdle()) {
                return false;
            }
            layout(list);
            return withText(list, text) != null;
        });
    }

    protected static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
    }

    /** The first shown TextView with exactly this text, or null. */
    protected static TextView withText(View v, String text) {
        if (v.getVisibility() == View.GONE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = withText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Row i of a list laid out tall enough for all its rows. */
    protected static View row(RecyclerView list, int i) {
        layout(list);
        return list.getChildAt(i);
    }

    /** The row of a list (its item view) that shows the text. */
    protected static View rowWith(RecyclerView list, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The activity the last tap started, checked by class. */
    protected static Intent started(Activity from, Class<?> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A small picture (or a few bytes standing for a video) in the app's cache dir. */
    protected static LocalMedia media(String name, String mime) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (mime.startsWith("image")) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
            }
        }
        return new LocalMedia(file.getAbsolutePath(), mime);
    }

    /** Taps the add tile of an image grid and answers the picker with the given media. */
    protected static void pick(Activity activity, RecyclerView grid, LocalMedia... picked) {
        layout(grid);
        click(grid.getChildAt(grid.getChildCount() - 1));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, PictureSelector.putIntentResult(Arrays.asList(picked)));
    }
}
