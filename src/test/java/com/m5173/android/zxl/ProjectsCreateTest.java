/*
 * Walks through creating a project from the list screen. Leaving keeps a draft and the next visit
 * restores it. Submit turns on only once the promoter is filled in, and picked images are
 * uploaded, with one removed by its tile's X. After a successful create, the stored record is
 * checked, the list reloads and the draft is cleared. uploaded() reads the base server's file map,
 * so upload checks count only keys under "/oss/".
 */
package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.m5173.android.zxl.activity.ProjectActivity;
import com.m5173.android.zxl.activity.ProjectCreateActivity;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class ProjectsCreateTest extends ProjectsTestBase {

    private List<String> uploaded() {
        return server.files.keySet().stream().filter(k -> k.startsWith("/oss/")).collect(Collectors.toList());
    }

    @Test
    public void createWithImagesAfterADraftReloadsTheList() throws Exception {
        ProjectActivity list = openProjectList("李四");
        RecyclerView rows = view(list, R.id.projectListRecycler);
        // The seeded data has four projects.
        waitFor(() -> rows.getAdapter().getItemCount() == 4);

        // First visit: a name alone keeps submit off; leaving keeps a draft.
        click(view(list, R.id.createProjectImg));
        ProjectCreateActivity first = start(list, ProjectCreateActivity.class);
        assertFalse(view(first, R.id.submitText).isEnabled());
        type(first, R.id.projectNameEdit, "会员积分");
        assertFalse(view(first, R.id.submitText).isEnabled());
        first.onBackPressed();
        assertTrue(first.isFinishing());

        // The next visit restores it; the promoter turns submit on.
        click(view(list, R.id.createProjectImg));
        ProjectCreateActivity create = start(list, ProjectCreateActivity.class);
        assertEquals("会员积分", text(create, R.id.projectNameEdit));
        type(create, R.id.promoterNameEdit, "张三");
        type(create, R.id.introduceText, "积分的获取与兑换");
        assertTrue(view(create, R.id.submitText).isEnabled());

        // The add tile opens the picker (up to 20); picked images are uploaded, a tile's X drops one.
        RecyclerView images = view(create, R.id.projectImagesRView);
        // pickImages returns the picker intent, whose "picture_max_select" extra is 20.
        assertEquals(20, pickImages(create, images, 2).getIntExtra("picture_max_select", 0));
        // Two picked images plus the add tile make three adapter items.
        waitFor(() -> images.getAdapter().getItemCount() == 3);
        settle(20);
        // The first tile's X drops one image, leaving one image and the add tile; the store then
        // holds a single upload.
        click(images.getChildAt(0).findViewById(R.id.deleteImageView));
        assertEquals(2, images.getAdapter().getItemCount());
        waitFor(() -> uploaded().size() == 1);

        click(view(create, R.id.submitText));
        waitForToast("新建成功");
        JsonObject stored = project("会员积分");
        assertEquals("张三", stored.get("promoterName").getAsString());
        assertEquals("积分的获取与兑换", stored.get("introduce").getAsString());
        // The stored projectImages value is the host prefix plus that single upload key, so the
        // dropped image is not included.
        assertEquals("https://oss.example" + uploaded().get(0), stored.get("projectImages").getAsString());
        // A newly created project is stored with status 0.
        assertEquals(0, stored.get("status").getAsInt());
        // After the create, the list reloads and grows from 4 rows to 5.
        waitFor(() -> rows.getAdapter().getItemCount() == 5);
        // settle(600) lets the delayed close of the create screen run before it is checked.
        settle(600);
        assertTrue(create.isFinishing());

        // The draft is gone after a successful create.
        click(view(list, R.id.createProjectImg));
        assertEquals("", text(start(list, ProjectCreateActivity.class), R.id.projectNameEdit));
    }
}
