/*
 * Gives the home tab tests their shared steps on top of AppTestBase. main logs a seed user in,
 * grants phone and storage permissions and returns a fully set-up MainActivity. home, child, pager
 * and page then walk from an activity's fragments down to one TaskFragment page of the ViewPager.
 * texts and withText read the screen by walking the view tree, and tapSlot drives a timeline with
 * raw touch events. addTask writes a task directly to the backend under the given token, outside
 * the app.
 */
package com.m5173.android.zxl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.m5173.android.zxl.activity.MainActivity;
import com.m5173.android.zxl.adapter.TaskPagerAdapter;
import com.m5173.android.zxl.fragment.HomeAllFragment;
import com.m5173.android.zxl.fragment.HomeFragment;
import com.m5173.android.zxl.fragment.TaskFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Helpers for the home tab tests: the main screen, the shown fragments, texts on screen, timeline taps. */
abstract class HomeTabBase extends AppTestBase {
    static final long DAY = 86400000L;

    MainActivity main(String name) throws Exception {
        // Every user these tests log in with shares the password 123456; the stored login is in
        // place before the activity is built.
        login(name, "123456");
        // Granted before the activity exists, so it starts with these permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start, resume and visible, so its tab
        // fragments exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Matches with isInstance, so a subclass of type also counts; the first match in list order
     * wins, and the result is null when nothing matches.
     */
    static <T extends Fragment> T fragment(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static HomeFragment home(FragmentActivity activity) {
        return fragment(activity.getSupportFragmentManager().getFragments(), HomeFragment.class);
    }

    static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        return fragment(parent.getChildFragmentManager().getFragments(), type);
    }

    static ViewPager pager(HomeFragment home) {
        // Expects HomeAllFragment to be attached with its view made; otherwise getView() or the
        // child lookup is null and this throws NullPointerException.
        return child(home, HomeAllFragment.class).getView().findViewById(R.id.reportTaskVp);
    }

    /** The day timeline on pager page i. */
    static TaskFragment page(HomeFragment home, int i) {
        // Returns whatever the adapter's getItem gives for index i, cast to TaskFragment.
        return (TaskFragment) ((TaskPagerAdapter) pager(home).getAdapter()).getItem(i);
    }

    static String text(Fragment f, int id) {
        // Throws ClassCastException if id names a view that is not a TextView.
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** Texts of all shown TextViews under root (lists laid out first so their rows exist). */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // A RecyclerView makes its rows only during layout, so it is measured and laid out at a
        // fixed 1080 by 4000 pixels first; rows that would fall below that height are not
        // collected.
        if (v instanceof android.support.v7.widget.RecyclerView) {
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 1080, 4000);
        }
        // Buttons and EditTexts extend TextView, so their texts are collected as well.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        // Depth first, parent before children, so the texts come out in tree order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static TextView withText(View root, String text) {
        // Compares the whole text exactly, not a part of it.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        TextView found = null;
        // The loop stops at the first match in depth-first order; null means no TextView under
        // root has this text.
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = withText(((ViewGroup) root).getChildAt(i), text);
        }
        return found;
    }

    /** Midnight of today plus the given days. */
    static long midnight(int days) {
        // Uses the default time zone at call time, so a test that changes TimeZone.setDefault gets
        // that zone's midnight.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Days are added after zeroing the clock fields, so across a daylight saving change the
        // result is still a midnight rather than exactly days × 24 hours away.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    /**
     * A tap (down and up in place) on a timeline inside the half-hour slot starting at the given minute
     * of the day, in the hour column left of the task blocks.
     */
    static void tapSlot(TaskFragment page, int minuteOfDay) {
        View lay = page.getView().findViewById(R.id.taskFLay);
        int hour = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.dp46);
        int top = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.dp22);
        // Each hour is dp46 tall and each half hour half that; the integer division picks the slot
        // and the 0.5 aims at its middle. Example: minute 570 gives slot 19, so y = dp22 + 19.5 ×
        // dp46 / 2, inside 9:30 to 10:00.
        float y = top + (minuteOfDay / 30 + 0.5f) * hour / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap, not a drag; x = 10 falls in the
        // hour column.
        lay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        lay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        // The always-true condition just idles the main looper once, so the tap's handlers run
        // before the caller checks anything.
        waitFor(() -> true);
    }

    static Intent nextStarted() {
        // Takes the oldest recorded started intent off the queue, or null when none is left; tests
        // call it before an action to drain earlier intents.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Adds a task on the stand-in as the given user would from the create form. */
    void addTask(String token, String executors, String introduce, int type, int subType, long start, int minutes)
            throws Exception {
        // endTime is start plus minutes in milliseconds: 30 minutes from 10:00 gives 10:30, with
        // useTime 30. executors goes in as given, for example "3,4" for two executors.
        post("/api/task/add", "{\"introduce\":\"" + introduce + "\",\"executorId\":\"" + executors + "\",\"type\":" + type
                + ",\"subType\":" + subType + ",\"startTime\":" + start + ",\"endTime\":" + (start + minutes * 60000L)
                + ",\"useTime\":" + minutes + "}", token);
    }
}
