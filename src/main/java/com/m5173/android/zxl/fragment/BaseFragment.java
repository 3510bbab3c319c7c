/*
 * Base for the app's fragments: keeps the host Activity in mActivity, logs the concrete fragment
 * class when created, and forwards hidden, pause, resume and visibility-hint changes to the
 * GrowingIO VdsAgent after the framework's own handling.
 */
package com.m5173.android.zxl.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * 父fragment
 */
@Instrumented
public abstract class BaseFragment extends Fragment {

    /**
     * Evaluated per instance, so log tags carry the concrete subclass name, not BaseFragment.
     */
    protected final String TAG = getClass().getSimpleName();
    public Activity mActivity = null;


    @Override
    public void onAttach(Context context) {
        // A non-Activity context leaves mActivity null until onCreate fills it from getActivity().
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getActivity() != null) {
            this.mActivity = getActivity();
        }
        super.onCreate(savedInstanceState);
        //获取类名
        String name = getClass().getSimpleName();
        Log.d(TAG, "当前碎片: " + name);
    }





    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }



    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
