/*
 * A modal progress dialog that shows a message and closes only when code calls dismiss, since back
 * presses and outside taps are disabled.
 */
package com.m5173.android.zxl.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;

public class LoadingDialog extends Dialog {

    private TextView loadingText;

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        loadingText = findViewById(R.id.loadingText);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * super.show() runs first because it triggers onCreate on the first show, which assigns
     * loadingText before setText uses it.
     */
    public void show(String msg) {
        super.show();
        VdsAgent.showDialog(this);
        loadingText.setText(msg);
    }

}
