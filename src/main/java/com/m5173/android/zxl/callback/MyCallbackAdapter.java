/*
 * Empty implementations of both callback methods, so subclasses override only the one they need.
 */
package com.m5173.android.zxl.callback;

public abstract class MyCallbackAdapter implements MyCallback {
    @Override
    public void onSuccess(String json) {

    }

    @Override
    public void onFail(String json) {

    }
}
