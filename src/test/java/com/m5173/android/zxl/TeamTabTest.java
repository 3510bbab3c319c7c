package com.m5173.android.zxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.m5173.android.zxl.activity.MainActivity;
import com.m5173.android.zxl.activity.TaskOtherActivity;
import com.m5173.android.zxl.activity.TaskSearchActivity;
import com.m5173.android.zxl.fragment.TeamStatisticsFragment;
import com.m5173.android.zxl.view.MyVerticalScrollView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The team tab's statistics grid, on the main screen and for another member's team. */
public class TeamTabTest extends AppTestBase {

    static MainActivity mainScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The started activity after draining the ones started before. */
    static Intent started(Activity activity, Runnable action) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop
        }
        action.run();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The team tab's own view (other tabs reuse some of its ids). */
    static View tab(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TeamStatisticsFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no team tab");
    }

    private static String header(View tab) {
        ViewGroup top = tab.findViewById(R.id.gridTopTitle);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < top.getChildCount(); i++) {
            names.append(i == 0 ? "" : ",").append(((TextView) top.getChildAt(i)).getText());
        }
        return names.toString();
    }

    /** The text of a row in a member's column, e.g. "13\n%". */
    private static String cell(View tab, int column, int row) {
        RecyclerView list = tab.findViewById(R.id.teamStatisticsListView);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(column);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(row)).getText().toString();
    }

    private static boolean shown(View tab, int column, int row) {
        RecyclerView list = tab.findViewById(R.id.teamStatisticsListView);
        return list.findViewHolderForAdapterPosition(column).itemView.findViewById(row).getVisibility() == View.VISIBLE;
    }

    @Test
    public void teamTabShowsEachModeForTheMembersUnderTheUser() throws Exception {
        login("李四", "123456");
        MainActivity main = mainScreen();
        click(view(main, R.id.teamLLay));
        View tab = tab(main);
        waitForToast("团队页面数据每隔1小时刷新一次");
        // Today: 王五 plans 60 of 480 minutes (13%), nothing finished yet; 赵六 60 minutes.
        waitFor(() -> "王五,赵六".equals(header(tab)));
        assertTrue(tab.findViewById(R.id.todayBtn).isSelected());
        assertEquals("扣分", ((TextView) tab.findViewById(R.id.score)).getText().toString());
        assertEquals(View.GONE, tab.findViewById(R.id.avgApprove).getVisibility());
        assertEquals("13\n%", cell(tab, 0, R.id.saturability));
        assertEquals("0\n个", cell(tab, 0, R.id.finishNum));
        assertEquals("2\n个", cell(tab, 0, R.id.unFinishNum));
        assertEquals("1\n个", cell(tab, 1, R.id.unFinishNum));
        assertTrue(!shown(tab, 0, R.id.taskNum));

        // History: yesterday's three reported tasks of 王五, one late and not smooth (100+100+60).
        click(tab.findViewById(R.id.historyBtn));
        waitFor(() -> "积分".equals(((TextView) tab.findViewById(R.id.score)).getText().toString())
                && "260\n分".equals(cell(tab, 0, R.id.score)));
        assertTrue(tab.findViewById(R.id.historyBtn).isSelected() && !tab.findViewById(R.id.todayBtn).isSelected());
        assertEquals("31\n%", cell(tab, 0, R.id.saturability));
        assertEquals("100\n分", cell(tab, 0, R.id.avgApprove));
        assertEquals("87\n分", cell(tab, 0, R.id.avgBacklog));
        assertEquals("10\n分", cell(tab, 0, R.id.executeOvertime));
        assertEquals("3\n个", cell(tab, 0, R.id.taskNum));
        assertEquals("0\n分", cell(tab, 1, R.id.score));
        assertTrue(shown(tab, 0, R.id.avgApprove) && !shown(tab, 0, R.id.finishNum));

        // The left titles and the grid scroll together.
        MyVerticalScrollView left = tab.findViewById(R.id.leftScrollView);
        MyVerticalScrollView grid = tab.findViewById(R.id.gridVerticalScrollView);
        left.scrollTo(0, 40);
        assertEquals(40, grid.getScrollY());
        grid.scrollTo(0, 10);
        assertEquals(10, left.getScrollY());

        // Future: tomorrow's daily must task of 王五.
        click(tab.findViewById(R.id.futureBtn));
        waitFor(() -> tab.findViewById(R.id.score).getVisibility() == View.GONE && "1\n项".equals(cell(tab, 0, R.id.mustDoNum)));
        assertEquals("6\n%", cell(tab, 0, R.id.saturability));
        assertEquals("1\n个", cell(tab, 0, R.id.taskNum));
        assertEquals("0\n项", cell(tab, 1, R.id.mustDoNum));

        // Pull-down asks again: 王五's must task, gone from the stand-in, is gone after it.
        server.tasks.removeIf(t -> t.get("executorId").getAsLong() == 3L && t.get("type").getAsInt() == 2);
        ((SmartRefreshLayout) tab.findViewById(R.id.refreshLayout)).autoRefresh();
        waitFor(() -> "0\n项".equals(cell(tab, 0, R.id.mustDoNum)));

        // A member's name opens their tasks; the search entry opens task search for the user's team.
        Intent tasks = started(main, () -> click(((ViewGroup) tab.findViewById(R.id.gridTopTitle)).getChildAt(1)));
        assertEquals(TaskOtherActivity.class.getName(), tasks.getComponent().getClassName());
        assertEquals(4L, tasks.getLongExtra("userId", -1));
        assertEquals("赵六", tasks.getStringExtra("userName"));
        assertEquals(2L, tasks.getLongExtra("parentId", -1));
        Intent search = started(main, () -> click(tab.findViewById(R.id.searchLayout)));
        assertEquals(TaskSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(2L, search.getLongExtra("userId", -1));
    }
}
