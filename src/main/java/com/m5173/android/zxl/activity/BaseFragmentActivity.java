/*
 * Base for fragment-hosting screens. It stores the instance in mActivity before super.onCreate so
 * subclasses can use it from the start, logs the class name on each resume, and hides the keyboard
 * before every finish.
 */
package com.m5173.android.zxl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.m5173.android.zxl.util.Utils;

public abstract class BaseFragmentActivity extends FragmentActivity {
    protected final String TAG = this.getClass().getSimpleName();
    protected Activity mActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActivity = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.log(Log.DEBUG, TAG, "当前BaseFragmentActivity: " + this.getClass().getSimpleName(), null);
    }

    @Override
    public void finish() {
        Utils.hideKeyboard(mActivity);
        super.finish();
    }
}
