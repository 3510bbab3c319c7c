/*
 * Callback pair receiving a JSON string, one method for success and one for failure.
 */
package com.m5173.android.zxl.callback;

public interface MyCallback {
    void onSuccess(String json);
    void onFail(String json);
}
