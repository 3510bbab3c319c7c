/*
 * Serves five report fragments built once up front, each given its page index and the same
 * callback, so getItem returns the same instance for a position every time instead of creating
 * one. filterData hands a task list to a single page's fragment.
 */
package com.m5173.android.zxl.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.m5173.android.zxl.callback.MyCallback;
import com.m5173.android.zxl.fragment.ReportTaskFragment;
import com.m5173.android.zxl.model.Task;

import java.util.ArrayList;
import java.util.List;

public class ReportPagerAdapter extends MyFragmentStatePagerAdapter {
    public static final int MAX_COUNT = 5;
    private List<ReportTaskFragment> taskFragmentList;

    public ReportPagerAdapter(FragmentManager fm, MyCallback callback) {
        super(fm);
        initFragment(callback);
    }


    private void initFragment(MyCallback callback) {
        taskFragmentList = new ArrayList<>();
        for (int i = 0; i < MAX_COUNT; i++) {
            ReportTaskFragment reportTaskFragment = new ReportTaskFragment();
            reportTaskFragment.setIndex(i);
            reportTaskFragment.setCallback(callback);
            taskFragmentList.add(reportTaskFragment);
        }
    }


    @Override
    public Fragment getItem(int position) {
        return taskFragmentList.get(position);
    }

    /**
     * The position must be 0 to 4; anything else throws IndexOutOfBoundsException.
     */
    public void filterData(int position, List<Task> taskList) {
        taskFragmentList.get(position).filterData(taskList);

    }


    @Override
    public int getCount() {
        return MAX_COUNT;
    }
}
