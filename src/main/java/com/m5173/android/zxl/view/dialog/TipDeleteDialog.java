/*
 * A two-button confirm dialog whose message and button labels can be supplied at construction,
 * falling back to the layout's own text when they are empty or null. initView applies those texts,
 * sizes the window and wires both buttons to onClick. onClick calls the matching DialogOnclick
 * method, if a listener is set, and then dismisses the dialog.
 */
package com.m5173.android.zxl.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;

public class TipDeleteDialog extends Dialog implements View.OnClickListener {
    private SpannableString spannableString;

    private String leftBtnStr;

    private String rightBtnStr;

    private Context mContext;

    /**
     * Null until set by the five-argument constructor or by setDialogOnclick; while it is null, a
     * button only closes the dialog.
     */
    private DialogOnclick dialogOnclick = null;

    /**
     * 构造函数
     */
    public TipDeleteDialog(@NonNull Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    public TipDeleteDialog(@NonNull Context context, SpannableString spannableString,
                           String leftBtnStr, String rightBtnStr, DialogOnclick dialogOnclick) {
        super(context, R.style.MyDialog);
        this.mContext = context;
        this.spannableString = spannableString;
        this.leftBtnStr = leftBtnStr;
        this.rightBtnStr = rightBtnStr;
        this.dialogOnclick = dialogOnclick;
    }


    /**
     * 外部调用传值
     */
    public void setDialogOnclick(DialogOnclick dialogOnclick) {
        // Replaces any listener given to the constructor; it is read at click time, so it can be
        // set before or after the dialog is shown.
        this.dialogOnclick = dialogOnclick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tip_delete);
        initView();
    }

    private void initView() {
        Button leftBtn = findViewById(R.id.tipLeftBtn);
        Button rightBtn = findViewById(R.id.tipRightBtn);
        TextView contentText = findViewById(R.id.tipContentText);
        // TextUtils.isEmpty treats null and zero-length text alike, so the one-argument
        // constructor leaves every view with its layout text.
        if (!TextUtils.isEmpty(spannableString)) {
            contentText.setText(spannableString);
        }

        if (!TextUtils.isEmpty(leftBtnStr)) {
            leftBtn.setText(leftBtnStr);
        }

        if (!TextUtils.isEmpty(rightBtnStr)) {
            rightBtn.setText(rightBtnStr);
        }

        // The window takes five sixths of the screen width, computed in integer pixels: a
        // 1080-pixel-wide display gives 1080 * 5 / 6 = 900, while the height wraps the content.
        int width = mContext.getResources().getDisplayMetrics().widthPixels * 5 / 6;
        Window window = this.getWindow();
        if (window != null) {
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCanceledOnTouchOutside(false);
        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.tipLeftBtn:
                // The listener runs before dismiss, so it sees the dialog still showing.
                if (dialogOnclick != null) {
                    dialogOnclick.onLeftClick();
                }
                this.dismiss();
                break;
            case R.id.tipRightBtn:
                if (dialogOnclick != null) {
                    dialogOnclick.onRightClick();
                }
                this.dismiss();
                break;
        }
    }

    /**
     * 自定义的点击监听器
     */
    public interface DialogOnclick {
        /**
         * 左边按钮被点击后的回调函数
         */
        void onLeftClick();

        /**
         * 右边按钮被点击后的回调函数
         */
        void onRightClick();
    }
}
