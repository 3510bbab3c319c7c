/*
 * Tests the team levels screen and the add, remove and change screens it starts for a result,
 * against the test backend's users and permissions. levels() logs in, copies the user's permission
 * codes into the app as one comma-joined string and opens the list of levels; row() and entry()
 * reach a level row and a member cell in its nested grid. action() and forResult() clear older
 * started intents, perform a click, check the target's class and request code and build the child
 * from that intent. returnTo() waits for the child to finish and hands its result back, so the
 * levels reload. The h1000dp qualifier makes the screen tall enough that every level row gets a
 * view holder.
 */
package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.m5173.android.zxl.activity.MainActivity;
import com.m5173.android.zxl.activity.TaskOtherActivity;
import com.m5173.android.zxl.activity.TeamAddUserActivity;
import com.m5173.android.zxl.activity.TeamDeleteUserActivity;
import com.m5173.android.zxl.activity.TeamLevelActivity;
import com.m5173.android.zxl.activity.TeamOtherActivity;
import com.m5173.android.zxl.activity.TeamUpdateUserActivity;
import com.m5173.android.zxl.adapter.TeamLevelAdapter;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.enums.PermissionEnum;
import com.m5173.android.zxl.model.User;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.MyHorizontalScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** The team's levels and the member changes started from them (on a tall screen, so every level row is laid out). */
@Config(qualifiers = "h1000dp")
public class TeamLevelTest extends AppTestBase {

    /** Logs in, stores the permissions as the me tab does and opens the levels as the team tab does. */
    private TeamLevelActivity levels(String name) throws Exception {
        User user = login(name, "123456");
        // The permission reply's permissionCodeList is joined with commas for savePermission; an
        // empty list saves nothing.
        JsonObject me = GsonUtils.fromJson(post("/api/user/userPermission", "{}", user.getToken()), JsonObject.class);
        JsonArray codes = me.getAsJsonObject("data").getAsJsonArray("permissionCodeList");
        if (codes.size() > 0) {
            StringBuilder joined = new StringBuilder();
            // The separator depends on the builder's length, so the first code gets none: codes a
            // and b become "a,b".
            codes.forEach(c -> joined.append(joined.length() == 0 ? "" : ",").append(c.getAsString()));
            MyApplication.savePermission(joined.toString());
        }
        // The team tab's entry starts it without extras (see levelsShowTheBoss...).
        TeamLevelActivity activity = Robolectric.buildActivity(TeamLevelActivity.class).setup().get();
        // Row 1 exists only once the levels have loaded and been laid out, so this waits for the
        // reply.
        waitFor(() -> row(activity, 1) != null);
        return activity;
    }

    /**
     * Returns null instead of throwing when no holder exists yet, so waitFor can poll it.
     */
    private static View row(Activity a, int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) view(a, R.id.allTeamView)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The member entry of a level row, by position. */
    private static View entry(Activity a, int level, int position) {
        RecyclerView grid = row(a, level).findViewById(R.id.teamLevelView);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rowCount(Activity a) {
        return ((RecyclerView) view(a, R.id.allTeamView)).getAdapter().getItemCount();
    }

    /** Starts the screen for result as the row's action does and opens it with that intent. */
    private static <T extends Activity> T action(TeamLevelActivity levels, int level, int actionId, Class<T> cls, int requestCode) {
        return forResult(levels, () -> click(row(levels, level).findViewById(actionId)), cls, requestCode);
    }

    private static <T extends Activity> T forResult(Activity caller, Runnable action, Class<T> cls, int requestCode) {
        // Draining older entries first means the next read returns only what this action started;
        // the call in the condition consumes one entry per pass, so the body stays empty.
        while (shadowOf(caller).getNextStartedActivityForResult() != null) {
            // drop
        }
        action.run();
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // The child is built from the intent that was started, so it gets the same extras as in
        // the app.
        return Robolectric.buildActivity(cls, started.intent).setup().get();
    }

    private static RecyclerView.ViewHolder holder(Activity a, int listId, int position) {
        return ((RecyclerView) view(a, listId)).findViewHolderForAdapterPosition(position);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText() {
        return ((TextView) dialog().findViewById(R.id.tipContentText)).getText().toString();
    }

    /** Passes the delayed finish (posted from the reply's thread) and hands the result back to the caller. */
    private static void returnTo(Activity levels, Activity child) {
        // The child finishes from a delayed post, so each poll moves the main looper 500 ms on
        // before checking isFinishing.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return child.isFinishing();
        });
        // The child's own intent and result code, with no data, are delivered to the caller as
        // after a real finish.
        shadowOf(levels).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), null);
    }

    /**
     * Opening the me tab stores the permissions, awaited until TEAM_DEL validates; then the team
     * tab's owner layout starts the levels screen.
     */
    @Test
    public void levelsShowTheBossAndEachLevelWithTheirTeams() throws Exception {
        login("张三", "123456");
        MainActivity main = TeamTabTest.mainScreen();
        click(view(main, R.id.meLLay));
        waitFor(() -> MyApplication.validatePermission(PermissionEnum.TEAM_DEL));
        click(view(main, R.id.teamLLay));
        Intent intent = TeamTabTest.started(main, () -> click(TeamTabTest.tab(main).findViewById(R.id.ownerOrgLayout)));
        assertEquals(TeamLevelActivity.class.getName(), intent.getComponent().getClassName());
        TeamLevelActivity levels = Robolectric.buildActivity(TeamLevelActivity.class, intent).setup().get();
        waitFor(() -> row(levels, 1) != null);

        // 张三 leads 3 people; today 王五, 赵六 and 李四 plan 60 minutes each: 180 of 4 × 480 (9%), of 3 × 480 for 李四 (13%).
        View boss = row(levels, 0);
        assertEquals("张三", text(boss, R.id.bossName));
        assertEquals("3人 9%", text(boss, R.id.bossTeamDesc));
        assertEquals("4人", text(boss, R.id.totalNum));
        // Over the week before: 王五's 150 minutes of 4 × 480 × 7.
        assertEquals("1%", text(boss, R.id.historicalNum));
        // The boss row has no level title, while each level row is titled from its level number.
        assertEquals(View.GONE, boss.findViewById(R.id.levelNameLinear).getVisibility());
        assertEquals("一级团队", text(row(levels, 1), R.id.level_name));
        assertEquals("1人", text(row(levels, 1), R.id.level_num));
        assertEquals("李四", text(entry(levels, 1, 0), R.id.teamEntryName));
        assertEquals("2人 13%", text(entry(levels, 1, 0), R.id.teamEntryDesc));
        assertEquals("二级团队", text(row(levels, 2), R.id.level_name));
        assertEquals("王五", text(entry(levels, 2, 0), R.id.teamEntryName));
        assertEquals("0人 13%", text(entry(levels, 2, 0), R.id.teamEntryDesc));
        // With app-team:add an empty level follows, to add one level further down.
        assertEquals(4, rowCount(levels));
        // A viewer with the team permissions sees add, change and remove on a level row.
        for (int id : new int[]{R.id.ic_add, R.id.ic_update, R.id.ic_delete}) {
            assertEquals(View.VISIBLE, row(levels, 1).findViewById(id).getVisibility());
        }

        // A name opens that member's team.
        Intent team = TeamTabTest.started(levels, () -> click(entry(levels, 1, 0).findViewById(R.id.teamEntryName)));
        assertEquals(TeamOtherActivity.class.getName(), team.getComponent().getClassName());
        // The member's id goes out as parentId, so the opened screen lists that member's team.
        assertEquals(2L, team.getLongExtra("parentId", -1));
        assertEquals("李四", team.getStringExtra("userName"));
    }

    @Test
    public void memberTeamShowsTheStatisticsOfTheirSubordinates() throws Exception {
        // Ten people under 李四: fixed-width columns that scroll sideways.
        for (int i = 1; i <= 8; i++) {
            server.addUser("组员" + i, "123456", 2L);
        }
        TeamLevelActivity levels = levels("张三");
        Intent intent = TeamTabTest.started(levels, () -> click(entry(levels, 1, 0).findViewById(R.id.teamEntryName)));
        TeamOtherActivity other = Robolectric.buildActivity(TeamOtherActivity.class, intent).setup().get();
        ViewGroup header = view(other, R.id.gridTopTitle);
        // The header fills asynchronously; ten children means every subordinate got a column, and
        // the eighth added member's three-character name shows as its last two characters.
        waitFor(() -> header.getChildCount() == 10);
        assertEquals(View.VISIBLE, view(other, R.id.otherOrgLayout).getVisibility());
        assertEquals(View.GONE, view(other, R.id.ownerOrgLayout).getVisibility());
        assertEquals("李四", ((TextView) view(other, R.id.parentUserName)).getText().toString());
        assertEquals("王五", ((TextView) header.getChildAt(0)).getText().toString());
        assertEquals("员8", ((TextView) header.getChildAt(9)).getText().toString());
        // Every header column gets the fixed dp34 width.
        assertEquals(other.getResources().getDimensionPixelSize(R.dimen.dp34), header.getChildAt(0).getLayoutParams().width);
        MyHorizontalScrollView top = view(other, R.id.topScrollView);
        MyHorizontalScrollView grid = view(other, R.id.gridHorizontalScrollView);
        // Scrolling either horizontal view moves the other to the same x, which keeps the header
        // over its grid columns.
        top.scrollTo(30, 0);
        assertEquals(30, grid.getScrollX());
        grid.scrollTo(12, 0);
        assertEquals(12, top.getScrollX());

        Intent tasks = TeamTabTest.started(other, () -> click(header.getChildAt(0)));
        assertEquals(TaskOtherActivity.class.getName(), tasks.getComponent().getClassName());
        // A header name opens that member's tasks, with their id as userId and the team owner's id
        // as parentId.
        assertEquals(3L, tasks.getLongExtra("userId", -1));
        assertEquals(2L, tasks.getLongExtra("parentId", -1));
        // The other-org layout works as back on this screen and finishes it.
        click(view(other, R.id.otherOrgLayout));
        assertTrue(other.isFinishing());
    }

    /**
     * Submit checks, in order, a chosen superior, a non-empty name and a name made only of
     * Chinese, English letters and digits, showing a toast for the first check that fails.
     */
    @Test
    public void addPutsTheNewMemberUnderTheChosenSuperior() throws Exception {
        TeamLevelActivity levels = levels("张三");
        TeamAddUserActivity add = action(levels, 2, R.id.ic_add, TeamAddUserActivity.class, TeamAddUserActivity.REQUEST_CODE_ADD);
        EditText name = view(add, R.id.addUserName);
        click(view(add, R.id.submitConfirm));
        waitForToast("请选择上级");
        // The superiors are the level above: 李四.
        click(holder(add, R.id.teamLevelAddView, 0).itemView.findViewById(R.id.teamAddEntryName));
        click(view(add, R.id.submitConfirm));
        waitForToast("请输入姓名");
        // The space and the exclamation mark make this name fail the format check.
        name.setText("孙 七!");
        click(view(add, R.id.submitConfirm));
        waitForToast("姓名格式有误，只支持输入中英文数字，请重新输入。");
        name.setText("孙七");
        click(view(add, R.id.submitConfirm));
        waitForToast("操作成功");
        // The new member gets the chosen superior's id as parentId and the level the action was
        // started from.
        assertEquals(2L, server.userByName("孙七").get("parentId").getAsLong());
        assertEquals(2, server.userByName("孙七").get("level").getAsInt());

        returnTo(levels, add);
        // After the result the levels reload, and the count on level 2 rising to three shows the
        // new member.
        waitFor(() -> row(levels, 2) != null && "3人".equals(text(row(levels, 2), R.id.level_num)));
        assertEquals("孙七", text(entry(levels, 2, 2), R.id.teamEntryName));
    }

    /**
     * The removal list holds a level's members with a search box, and the confirm button shows how
     * many rows are ticked.
     */
    @Test
    public void removeTakesTheSelectedMembersOutOfTheTeam() throws Exception {
        server.addUser("赵七", "123456", 2L);
        TeamLevelActivity levels = levels("张三");
        TeamDeleteUserActivity del = action(levels, 2, R.id.ic_delete, TeamDeleteUserActivity.class, TeamDeleteUserActivity.REQUEST_CODE_DELETE);
        RecyclerView list = view(del, R.id.teamLevelDelView);
        click(view(del, R.id.delSubmitConfirm));
        waitForToast("请选择要删减的人员");
        TextView search = view(del, R.id.searchUserName);
        // A bracket is looked for as a character, which no name holds.
        search.setText("(");
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        search.setText("赵六");
        waitFor(() -> list.getAdapter().getItemCount() == 1 && holder(del, R.id.teamLevelDelView, 0) != null);
        assertEquals("赵六", text(holder(del, R.id.teamLevelDelView, 0).itemView, R.id.teamDelEntryName));
        click(holder(del, R.id.teamLevelDelView, 0).itemView);
        // The button is read through the window's decor view because text() takes a parent view;
        // ticking one row makes its count 1.
        waitFor(() -> "确定(1)".equals(text(del.getWindow().getDecorView(), R.id.delSubmitConfirm)));
        // Each key filters all members, and the tick stays with 赵六 in the full list.
        search.setText("赵");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        search.setText("");
        waitFor(() -> list.getAdapter().getItemCount() == 3 && holder(del, R.id.teamLevelDelView, 2) != null);
        // Ticked rows show the ic_select image, so comparing constant states tells which rows are
        // ticked; only the earlier ticked member's row may match.
        Drawable.ConstantState ticked = del.getDrawable(R.mipmap.ic_select).getConstantState();
        for (int i = 0; i < 3; i++) {
            View row = holder(del, R.id.teamLevelDelView, i).itemView;
            assertEquals("赵六".equals(text(row, R.id.teamDelEntryName)),
                    row.findViewById(R.id.delImageSelect).getBackground().getConstantState() == ticked);
        }
        click(view(del, R.id.delSubmitConfirm));
        // The confirm dialog names the ticked member, and its right button deletes them from the
        // backend.
        assertEquals("是否确定删除 赵六 ?", dialogText());
        click(dialog().findViewById(R.id.tipRightBtn));
        waitForToast("操作成功");
        assertNull(server.userByName("赵六"));

        returnTo(levels, del);
        waitFor(() -> row(levels, 2) != null && "2人".equals(text(row(levels, 2), R.id.level_num)));
    }

    /**
     * The change screen first lists level 1 as superiors; picking one shows that superior's
     * subordinates and the new superior field, and the ticked subordinate moves under the name
     * typed there.
     */
    @Test
    public void changeMovesTheTickedSubordinatesUnderTheNewSuperior() throws Exception {
        TeamLevelActivity levels = levels("张三");
        TeamUpdateUserActivity update = action(levels, 2, R.id.ic_update, TeamUpdateUserActivity.class, TeamUpdateUserActivity.REQUEST_CODE_UPDATE);
        assertEquals(View.GONE, view(update, R.id.subordinateLinear).getVisibility());
        // The old superior 李四 (level 1) shows his subordinates on level 2.
        click(holder(update, R.id.superiorView, 0).itemView.findViewById(R.id.teamAddEntryName));
        // Subordinates load after the pick, so both the section's visibility and its second row
        // are awaited.
        waitFor(() -> view(update, R.id.subordinateLinear).getVisibility() == View.VISIBLE && holder(update, R.id.subordinateView, 1) != null);
        assertEquals(View.VISIBLE, view(update, R.id.newSuperiorUserLinear).getVisibility());
        assertEquals("赵六", text(holder(update, R.id.subordinateView, 1).itemView, R.id.teamAddEntryName));
        click(holder(update, R.id.subordinateView, 1).itemView.findViewById(R.id.teamAddEntryName));
        ((EditText) view(update, R.id.newSuperiorUserName)).setText("王五");
        click(view(update, R.id.updateSubmitConfirm));
        assertEquals("是否确定将 赵六 的上级变更成 王五 ?", dialogText());
        click(dialog().findViewById(R.id.tipRightBtn));
        waitForToast("操作成功");
        // The moved member takes the new superior's id 3 as parent and goes one level deeper, to
        // 3.
        assertEquals(3L, server.userByName("赵六").get("parentId").getAsLong());
        assertEquals(3, server.userByName("赵六").get("level").getAsInt());

        returnTo(levels, update);
        // A member now sits on level 3, so the list has five rows: boss, three levels and the
        // empty add level.
        waitFor(() -> rowCount(levels) == 5 && row(levels, 3) != null);
        assertEquals("三级团队", text(row(levels, 3), R.id.level_name));
        assertEquals("赵六", text(entry(levels, 3, 0), R.id.teamEntryName));
        assertEquals("1人", text(row(levels, 2), R.id.level_num));
    }

    /**
     * A second level 1 superior with a subordinate of their own is added; picking the first
     * superior must list only that superior's two subordinates.
     */
    @Test
    public void changeListsOnlyThePickedSuperiorsSubordinates() throws Exception {
        JsonObject other = server.addUser("李四四", "123456", 1L);
        server.addUser("孙七", "123456", other.get("id").getAsLong());
        TeamLevelActivity levels = levels("张三");
        TeamUpdateUserActivity update = action(levels, 2, R.id.ic_update, TeamUpdateUserActivity.class, TeamUpdateUserActivity.REQUEST_CODE_UPDATE);
        assertEquals("李四", text(holder(update, R.id.superiorView, 0).itemView, R.id.teamAddEntryName));
        click(holder(update, R.id.superiorView, 0).itemView.findViewById(R.id.teamAddEntryName));
        waitFor(() -> view(update, R.id.subordinateLinear).getVisibility() == View.VISIBLE);
        assertEquals(2, ((RecyclerView) view(update, R.id.subordinateView)).getAdapter().getItemCount());
    }

    @Test
    public void namesOpenOnlyLowerLevelsTheOwnLevelAndTheOwnSuperior() throws Exception {
        // 王五 (level 2, under 李四) holds no team permission: no actions and no extra level.
        TeamLevelActivity levels = levels("王五");
        // Three rows: the boss and two levels, with no empty add level.
        assertEquals(3, rowCount(levels));
        assertEquals(View.GONE, row(levels, 1).findViewById(R.id.ic_add).getVisibility());
        assertEquals(View.GONE, row(levels, 2).findViewById(R.id.ic_delete).getVisibility());
        // Clicking the boss shows a no-permission toast and starts nothing.
        click(row(levels, 0).findViewById(R.id.bossName));
        waitForToast("无权限查看");
        assertNull(shadowOf(levels).getNextStartedActivity());
        // The viewer's superior on level 1 opens with id 2, and a member of the viewer's own level
        // opens with id 4.
        Intent superior = TeamTabTest.started(levels, () -> click(entry(levels, 1, 0).findViewById(R.id.teamEntryName)));
        assertEquals(2L, superior.getLongExtra("parentId", -1));
        Intent sameLevel = TeamTabTest.started(levels, () -> click(entry(levels, 2, 1).findViewById(R.id.teamEntryName)));
        assertEquals(4L, sameLevel.getLongExtra("parentId", -1));
    }

    /**
     * A level 1 member who still has subordinates is selected for removal; the screen fetches
     * those subordinates, and confirm refuses and points to the change screen instead.
     */
    @Test
    public void removingAMemberWithSubordinatesLeadsToChangingTheirSuperior() throws Exception {
        TeamLevelActivity levels = levels("张三");
        TeamDeleteUserActivity del = action(levels, 1, R.id.ic_delete, TeamDeleteUserActivity.class, TeamDeleteUserActivity.REQUEST_CODE_DELETE);
        waitFor(() -> holder(del, R.id.teamLevelDelView, 0) != null);
        CountDownLatch answer = new CountDownLatch(1);
        // The subordinate-users route waits on the latch, so the first confirm click comes before
        // the names arrive.
        server.route("/api/user/subordinate-users", call -> {
            answer.await(10, TimeUnit.SECONDS);
            return BackendServer.ok("王五,赵六");
        });
        click(holder(del, R.id.teamLevelDelView, 0).itemView);
        // Until the subordinates' names are in, confirm asks nothing; then it warns.
        click(view(del, R.id.delSubmitConfirm));
        answer.countDown();
        // No dialog exists after that early click, so confirm asked nothing while the names were
        // still missing.
        assertNull(dialog());
        // Confirm is clicked again on each poll until the reply has arrived and a dialog opens.
        waitFor(() -> {
            click(view(del, R.id.delSubmitConfirm));
            return dialog() != null;
        });
        assertEquals("李四 下面还有 王五, 赵六2位下属未变更上级，请变更后再进行删除。", dialogText());
        // The warning's right button starts the change screen for a result from the removal
        // screen, not from the levels.
        TeamUpdateUserActivity update = forResult(del, () -> click(dialog().findViewById(R.id.tipRightBtn)),
                TeamUpdateUserActivity.class, TeamUpdateUserActivity.REQUEST_CODE_UPDATE);
        click(holder(update, R.id.superiorView, 0).itemView.findViewById(R.id.teamAddEntryName));
        waitFor(() -> holder(update, R.id.subordinateView, 1) != null);
        // Both subordinates are ticked and moved under the boss.
        click(holder(update, R.id.subordinateView, 0).itemView.findViewById(R.id.teamAddEntryName));
        click(holder(update, R.id.subordinateView, 1).itemView.findViewById(R.id.teamAddEntryName));
        ((EditText) view(update, R.id.newSuperiorUserName)).setText("张三");
        click(view(update, R.id.updateSubmitConfirm));
        click(dialog().findViewById(R.id.tipRightBtn));
        waitForToast("操作成功");
        assertEquals(1L, server.userByName("王五").get("parentId").getAsLong());
        assertEquals(1L, server.userByName("赵六").get("parentId").getAsLong());

        // The change ends the removal screen too, and the levels reload.
        returnTo(del, update);
        // The removal screen finishes once it gets the change result, and its own result then
        // makes the levels reload.
        assertTrue(del.isFinishing());
        returnTo(levels, del);
        // With both subordinates moved up, level 1 holds three people and the deeper level is
        // gone, leaving three rows.
        waitFor(() -> rowCount(levels) == 3 && row(levels, 1) != null && "3人".equals(text(row(levels, 1), R.id.level_num)));

        // Deselecting drops the member again.
        TeamDeleteUserActivity again = action(levels, 1, R.id.ic_delete, TeamDeleteUserActivity.class, TeamDeleteUserActivity.REQUEST_CODE_DELETE);
        waitFor(() -> holder(again, R.id.teamLevelDelView, 0) != null);
        // Ticking the same row twice unticks it, so the count goes back to zero.
        click(holder(again, R.id.teamLevelDelView, 0).itemView);
        click(holder(again, R.id.teamLevelDelView, 0).itemView);
        assertEquals("确定(0)", ((TextView) view(again, R.id.delSubmitConfirm)).getText().toString());
    }

    @Test
    public void nameFilterAndLevelNames() {
        // stringFilter keeps only Chinese characters, ASCII letters and digits: " Tom 2! " becomes
        // Tom2, and "é@" becomes an empty string.
        assertEquals("孙七", Utils.stringFilter("孙七"));
        assertEquals("Tom2", Utils.stringFilter(" Tom 2! "));
        assertEquals("ab", Utils.stringFilter("a_b-"));
        assertEquals("", Utils.stringFilter("é@"));
        // intToChineseNum writes the tens digit even when it is one (10 is 一十) and marks an inner
        // zero with 零, as 105 and 10001 show.
        assertEquals("一", TeamLevelAdapter.intToChineseNum(1));
        assertEquals("三", TeamLevelAdapter.intToChineseNum(3));
        assertEquals("一十", TeamLevelAdapter.intToChineseNum(10));
        assertEquals("一十二", TeamLevelAdapter.intToChineseNum(12));
        assertEquals("一百零五", TeamLevelAdapter.intToChineseNum(105));
        assertEquals("一千", TeamLevelAdapter.intToChineseNum(1000));
        assertEquals("一万零一", TeamLevelAdapter.intToChineseNum(10001));
    }
}
