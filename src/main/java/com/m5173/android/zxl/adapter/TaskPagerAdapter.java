/*
 * Serves five task-list fragments built once, each with its page index and the initial time range.
 * search clears every page's filter first, then gives only the chosen page the new time range,
 * user and status and makes it run the query.
 */
package com.m5173.android.zxl.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.m5173.android.zxl.fragment.TaskFragment;

import java.util.ArrayList;
import java.util.List;

public class TaskPagerAdapter extends MyFragmentStatePagerAdapter {
    public static final int MAX_COUNT = 5;
    private List<TaskFragment> taskFragmentList;

    public TaskPagerAdapter(FragmentManager fm, long startTime, long endTime) {
        super(fm);
        initFragment(startTime, endTime);
    }


    private void initFragment(long startTime, long endTime) {
        taskFragmentList = new ArrayList<>();
        for (int i = 0; i < MAX_COUNT; i++) {
            TaskFragment taskFragment = new TaskFragment();
            taskFragment.setIndex(i);
            taskFragment.setParams(0, startTime, endTime, -1);
            taskFragmentList.add(taskFragment);
        }
    }


    @Override
    public Fragment getItem(int position) {
        return taskFragmentList.get(position);
    }

    public void search(int position, long startTime, long endTime, long userId, int taskStatus) {
        for (TaskFragment fragment : taskFragmentList) {
            // Resetting every page first keeps the pages that are not searched from holding on to
            // an earlier filter.
            fragment.setParams(0, -1, -1, -1);
        }

        TaskFragment taskFragment = taskFragmentList.get(position);
        taskFragment.setParams(startTime, endTime, userId, taskStatus);
        taskFragment.search();
    }


    @Override
    public int getCount() {
        return MAX_COUNT;
    }
}
