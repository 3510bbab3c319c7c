package com.m5173.android.zxl.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The app's list layout manager: a vertical LinearLayoutManager. Callers that need another
 * orientation set it with setOrientation.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context) {
        super(context);
    }
}
