/*
 * FragmentStatePagerAdapter base whose finishUpdate catches and discards any exception from the
 * superclass call; subclasses supply the pages and the count.
 */
package com.m5173.android.zxl.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

public abstract class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            super.finishUpdate(container);
        } catch (Exception ex) {
        }
    }

    public MyFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
