/*
 * Shows one day's tasks per ViewPager page and moves a shared Calendar one day per page swiped,
 * passing the new date's millis to an optional HomeFragment. Pages 0 and 4 act as edges: on
 * reaching one, the pager is jumped back inward so swiping can go on in either direction. The
 * adapter takes the user and parent ids when the view is created, so set them first, while
 * searchData passes the current ids again with each query for the shown page and calendar day.
 */
package com.m5173.android.zxl.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.TaskPagerAdapter;
import com.m5173.android.zxl.util.DateUtil;

import java.util.Calendar;

public class HomeAllFragment extends BaseFragment {

    private ViewPager taskVp;
    private TaskPagerAdapter taskPagerAdapter;
    private int oldPosition;
    private HomeFragment homeFragment;
    private long searchUserId = -1;
    private long parentId = -1;
    /**
     * Shared day cursor: moved by page swipes and replaced by searchData when given a time.
     */
    private Calendar calendar = Calendar.getInstance();
    private Handler handler = new Handler();



    public void setSearchUserId(long searchUserId) {
        this.searchUserId = searchUserId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setHomeFragment(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_all, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        taskVp = view.findViewById(R.id.reportTaskVp);
        DateUtil.clearTime(calendar);
        taskPagerAdapter = new TaskPagerAdapter(getChildFragmentManager(), searchUserId, parentId);
        taskVp.setAdapter(taskPagerAdapter);
        // Start on page 2; the listener is added afterwards, so this initial selection triggers no
        // search.
        oldPosition = 2;
        taskVp.setCurrentItem(oldPosition, false);
        taskVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (oldPosition != position) {
                    // One page is one calendar day: going from page 2 to 3 adds a day, and going
                    // from 2 to 1 subtracts one, so midnight stays midnight across daylight saving.
                    calendar.add(Calendar.DAY_OF_MONTH, position - oldPosition);
                    long timeInMillis = calendar.getTimeInMillis();
                    if (homeFragment != null) {
                        homeFragment.setDateShow(timeInMillis);
                    }
                    oldPosition = position;
                    // 到达边界页时跳回中间附近的页,实现无限左右滑动
                    if (position == 0 || position == 4) {
                        // From page 0 this gives 3 and from page 4 it gives 1, so oldPosition
                        // already equals the landing page and the selection the jump fires moves
                        // no date but runs the search.
                        oldPosition = Math.abs(5 - position - 2);
                        handler.postDelayed(() -> {
                            taskVp.setCurrentItem(oldPosition, false);
                        }, 100L);
                    }
                }
                //非上下边界时刷新
                if (position != 0 && position != 4) {
                    searchData(null);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
    }

    /**
     * 开始查询数据
     *
     * @param timeMillis 日期
     */
    public void searchData(Long timeMillis) {
        // Null keeps the calendar's current day; a given time replaces it unchanged, and taskVp
        // and taskPagerAdapter must already exist from onCreateView.
        if (timeMillis != null) {
            calendar.setTimeInMillis(timeMillis);
        }
        taskPagerAdapter.search(taskVp.getCurrentItem(), calendar.getTimeInMillis(), searchUserId, parentId, 0);
    }
}
