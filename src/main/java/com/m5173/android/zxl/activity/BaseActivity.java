package com.m5173.android.zxl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.m5173.android.zxl.util.Utils;

/**
 * Base of the plain (non-fragment) screens. It extends the framework Activity rather than
 * FragmentActivity, because TeamLevelActivity calls onCreate(null) again on a live instance to
 * rebuild itself. onCreate sets no content view or window feature, so subclasses may still call
 * requestWindowFeature after super.onCreate.
 */
public class BaseActivity extends Activity {
    protected final String TAG = this.getClass().getSimpleName();
    protected Activity mActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it is already non-null for anything that runs during that
        // call.
        mActivity = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.log(Log.DEBUG, TAG, "当前BaseActivity: " + this.getClass().getSimpleName(), null);
    }

    @Override
    public void finish() {
        // The keyboard is hidden while the window still exists, before finishing.
        Utils.hideKeyboard(mActivity);
        super.finish();
    }
}
