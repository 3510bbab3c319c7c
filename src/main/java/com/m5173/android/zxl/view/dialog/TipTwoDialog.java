/*
 * Shows a rounded dialog with a title, optional body text and two buttons, and reports each button
 * tap through a DialogOnclick listener. The constructor fixes the texts, and setDialogOnclick can
 * replace the listener at any time because onClick reads the field on every tap. onCreate inflates
 * the layout and initView fills it once, choosing the title padding by whether there is body text.
 * Either button runs its own callback and then dismisses, and neither an outside touch nor the
 * back key can close the dialog.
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
import android.widget.Button;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;

/**
 * 圆角提示带两个按钮的对话框
 */
public class TipTwoDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    /**
     * This may stay null, in which case both buttons just close the dialog.
     */
    private DialogOnclick dialogOnclick = null;
    //标题
    private String title;
    //正文
    private String content;
    //左按钮
    private String leftBtnStr;
    //右按钮
    private String rightBtnStr;

    /**
     * With this constructor the title and button texts stay null and the body is hidden. Only the
     * listener can be added afterwards, through setDialogOnclick.
     */
    public TipTwoDialog(@NonNull Context context) {
        super(context, R.style.MyDialog);
        mContext = context;
    }

    public TipTwoDialog(@NonNull Context context, String title, String content, String leftBtnStr, String rightBtnStr, DialogOnclick dialogOnclick) {
        super(context, R.style.MyDialog);
        mContext = context;
        this.title = title;
        this.content = content;
        this.leftBtnStr = leftBtnStr;
        this.rightBtnStr = rightBtnStr;
        this.dialogOnclick = dialogOnclick;
    }

    public void setDialogOnclick(DialogOnclick dialogOnclick) {
        this.dialogOnclick = dialogOnclick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tip_two);

        initView();
    }

    private void initView() {
        Button btnLeft = findViewById(R.id.leftBtn);
        Button btnRight = findViewById(R.id.rightBtn);
        TextView titleText = findViewById(R.id.titleText);
        TextView txtTipContent = findViewById(R.id.contentText);

        titleText.setText(title);

        int padding15 = mContext.getResources().getDimensionPixelSize(R.dimen.dp15);
        // With body text, the title gets the dp27 dimension above and dp17 below, and the body is
        // shown. With null or empty body text, the body is removed from the layout and the title
        // gets equal dp32 padding above and below.
        if (!TextUtils.isEmpty(content)) {
            titleText.setPadding(padding15, mContext.getResources().getDimensionPixelSize(R.dimen.dp27), padding15, mContext.getResources().getDimensionPixelSize(R.dimen.dp17));
            txtTipContent.setVisibility(View.VISIBLE);
            // Each visibility change is also reported to VdsAgent alongside setVisibility.
            VdsAgent.onSetViewVisibility(txtTipContent, View.VISIBLE);
            txtTipContent.setText(content);
        } else {
            titleText.setPadding(padding15, mContext.getResources().getDimensionPixelSize(R.dimen.dp32), padding15, mContext.getResources().getDimensionPixelSize(R.dimen.dp32));
            txtTipContent.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(txtTipContent, View.GONE);
        }

        // Null or empty button texts keep the labels from the layout.
        if (!TextUtils.isEmpty(leftBtnStr)) {
            btnLeft.setText(leftBtnStr);
        }

        if (!TextUtils.isEmpty(rightBtnStr)) {
            btnRight.setText(rightBtnStr);
        }

        //点击对话框外部不取消对话框
        setCanceledOnTouchOutside(false);
        //点击对话框不可取消（除点击左右两个按钮外）
        setCancelable(false);

        //以屏幕宽度的六分之五作为对话框宽度
        int widgetWidth = mContext.getResources().getDisplayMetrics().widthPixels * 5 / 6;
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            // For example, a 720-pixel-wide screen gives 720 * 5 / 6 = 600 pixels of width, with
            // the height wrapping the content.
            dialogWindow.setLayout(widgetWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Any other view id is ignored. Each button calls only its own callback before dismiss, so
        // the listener still sees the dialog showing.
        switch (v.getId()) {
            case R.id.leftBtn:
                //左按钮的按钮事件
                if (dialogOnclick != null) {
                    dialogOnclick.onLeftClick();
                }
                dismiss();
                break;

            case R.id.rightBtn:
                if (dialogOnclick != null) {
                    dialogOnclick.onRightClick();
                }
                dismiss();
                break;
        }
    }

    /**
     * 对话框左按钮和右按钮事件监听接口
     */
    public interface DialogOnclick {
        /**
         * 左按钮点击执行方法
         */
        void onLeftClick();

        /**
         * 右按钮点击执行方法
         */
        void onRightClick();
    }
}
