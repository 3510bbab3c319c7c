/*
 * Shows a rounded dialog with one button. The constructor stores the title, body and button text
 * and an optional confirm callback. onCreate inflates the layout and initView copies the stored
 * strings into it, while a tap on the submit button runs the callback and then dismisses. initView
 * reads the fields once, during onCreate, so the setters only affect what is shown if they are
 * called before the dialog is first created.
 */
package com.m5173.android.zxl.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;

/**
 * 圆角提示对话框
 */
public class TipDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    private DialogConfirmClick dialogConfirmClick;
    /**
     * These start as empty strings, so the one-argument constructor leaves the texts blank and
     * keeps the layout's own button label, because initView skips an empty tipBtnStr.
     */
    private String tipTitleStr = "";
    private String tipContentStr = "";
    private String tipBtnStr = "";

    public TipDialog(@NonNull Context context) {
        super(context, R.style.MyDialog);
        mContext = context;
    }

    public TipDialog(@NonNull Context context, String tipTitleStr, String contentStr, String btnStr, DialogConfirmClick dialogConfirmClick) {
        super(context, R.style.MyDialog);
        mContext = context;

        this.tipTitleStr = tipTitleStr;
        this.tipContentStr = contentStr;
        this.tipBtnStr = btnStr;
        this.dialogConfirmClick = dialogConfirmClick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tip);

        initView();
    }

    private void initView() {
        TextView titleText = findViewById(R.id.titleText);
        TextView txtTipContent = findViewById(R.id.txtTipContent);
        TextView btnSubmit = findViewById(R.id.btn_submit);

        titleText.setText(tipTitleStr);
        txtTipContent.setText(tipContentStr);
        // A null or empty button text keeps whatever label the layout defines.
        if (!TextUtils.isEmpty(tipBtnStr)) {
            btnSubmit.setText(tipBtnStr);
        }

        // The dialog width is five sixths of the screen width in pixels, for example 1080 * 5 / 6
        // = 900. The height wraps the content.
        int widgetWidth = mContext.getResources().getDisplayMetrics().widthPixels * 5 / 6;
        Window dialogWindow = this.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setLayout(widgetWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Touches outside do not close the dialog, but the back key still cancels it, and in that
        // case onConfirm is not called.
        allowCancelOnTouchOutside(false);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // The callback runs before dismiss, so it still sees the dialog showing. With no callback,
        // the button only closes the dialog.
        if (v.getId() == R.id.btn_submit) {
            if (dialogConfirmClick != null) {
                dialogConfirmClick.onConfirm();
            }
            dismiss();
        }
    }

    /**
     * 设置是否可以按对话框外部取消对话框
     */
    private void allowCancelOnTouchOutside(boolean isCanceledOnTouchOutside) {
        setCanceledOnTouchOutside(isCanceledOnTouchOutside);
    }

    public String getTipTitleStr() {
        return tipTitleStr;
    }

    public void setTipTitleStr(String tipTitleStr) {
        this.tipTitleStr = tipTitleStr;
    }

    public String getTipContentStr() {
        return tipContentStr;
    }

    public void setTipContentStr(String tipContentStr) {
        this.tipContentStr = tipContentStr;
    }

    public String getTipBtnStr() {
        return tipBtnStr;
    }

    public void setTipBtnStr(String tipBtnStr) {
        this.tipBtnStr = tipBtnStr;
    }

    public interface DialogConfirmClick {
        void onConfirm();
    }
}
