/*
 * Shows a confirmation dialog for cancelling a task. The user picks between cancelling just this
 * task (type 0) or all tasks (type 1), then confirms, which sends a GET request built from the
 * task id and the chosen type. onCreate inflates the layout, and initView binds the views and
 * picks which section to show from the task's type. onClick routes taps to setTypeSelected,
 * dismiss or cancelTask. A successful reply reports "cancel_success" to the callback, and success
 * and failure both close the loading and cancel dialogs through the shared handler.
 */
package com.m5173.android.zxl.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.callback.MyCallback;
import com.m5173.android.zxl.callback.MyCallbackAdapter;
import com.m5173.android.zxl.enums.TaskType;
import com.m5173.android.zxl.model.BaseModel;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;
import com.m5173.android.zxl.util.ToastUtil;
import com.m5173.android.zxl.util.Utils;

import java.text.MessageFormat;

public class CancelTaskDialog extends Dialog implements View.OnClickListener {
    private Context mContext;

    // 取消任务回调
    private MyCallback callback;

    private LinearLayout cancelOneLLay;

    private LinearLayout cancelAllLLay;

    private ImageView cancelOneImg;

    private ImageView cancelAllImg;

    // 取消类型，默认单个取消
    private int type = 0;

    private Task task;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the dialog,
     * normally the UI thread, and the HTTP callbacks post their dismiss calls through it so both
     * dialogs close on that thread.
     */
    private Handler handler = new Handler();

    private LinearLayout mustLLay;

    private TextView waitText;

    public CancelTaskDialog(@NonNull Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    /**
     * This constructor is the one to use when showing the dialog, because initView reads task;
     * callback may be null, in which case a successful cancel only shows the toast.
     */
    public CancelTaskDialog(@NonNull Context context, Task task, MyCallback callback) {
        super(context, R.style.MyDialog);
        this.mContext = context;
        this.task = task;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cancel_task);
        initView();
    }

    private void initView() {
        Button leftBtn = findViewById(R.id.tipLeftBtn);
        Button rightBtn = findViewById(R.id.tipRightBtn);
        cancelOneLLay = findViewById(R.id.cancelOneLLay);
        cancelAllLLay = findViewById(R.id.cancelAllLLay);
        cancelOneImg = findViewById(R.id.cancelOneImg);
        cancelAllImg = findViewById(R.id.cancelAllImg);
        mustLLay = findViewById(R.id.mustLLay);
        waitText = findViewById(R.id.waitText);

        // 待执行任务
        if (task.getType() == TaskType.WAIT_DO.getCode()) {
            waitText.setVisibility(View.VISIBLE);
            // Each visibility change is also passed to VdsAgent, mirroring the setVisibility call
            // just before it.
            VdsAgent.onSetViewVisibility(waitText, View.VISIBLE);
            mustLLay.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(mustLLay, View.GONE);
        } else { // 其他任务类型
            waitText.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(waitText, View.GONE);
            mustLLay.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(mustLLay, View.VISIBLE);
        }

        // Outside taps do not close the dialog; it closes through the left button or a finished
        // cancel request, and through the back key too, since setCancelable is left at the Dialog
        // default.
        setCanceledOnTouchOutside(false);
        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
        cancelOneLLay.setOnClickListener(this);
        cancelAllLLay.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.cancelOneLLay:
                // The 0 and 1 passed here become the type sent in the request; if neither option
                // is tapped, the field's default of 0 stays in effect.
                setTypeSelected(cancelOneLLay, cancelOneImg, 0);
                break;
            case R.id.cancelAllLLay:
                setTypeSelected(cancelAllLLay, cancelAllImg, 1);
                break;
            case R.id.tipLeftBtn:
                this.dismiss();
                break;
            case R.id.tipRightBtn:
                this.cancelTask();
                break;
        }
    }

    // 取消任务
    private void cancelTask() {
        // The loading dialog is local and captured by both callbacks below, which dismiss it once
        // the request ends either way.
        final LoadingDialog loadingDialog = new LoadingDialog(mContext);
        loadingDialog.show("任务删除中...");
        String cancelUrl = "https://tasks.example/api/task/cancel?id={0}&type={1}&containsOwn={2}";
        // Id and type are passed as strings so MessageFormat inserts them unchanged instead of
        // formatting numbers with grouping separators, and containsOwn is always 1. For id 12345
        // and type 1 the query becomes id=12345&type=1&containsOwn=1.
        cancelUrl = MessageFormat.format(cancelUrl, String.valueOf(task.getId()), String.valueOf(type), "1");

        HttpUtils.commonGet(mContext, cancelUrl, new MyCallbackAdapter() {
            @Override
            public void onSuccess(String json) {
                BaseModel baseModel = GsonUtils.fromJson(json, BaseModel.class);
                // handleBaseModel decides whether the reply counts as success; only then do the
                // callback and toast run, but the dialogs below are dismissed whatever it returns.
                boolean isOk = Utils.handleBaseModel(mContext, baseModel, json);
                if (isOk) {
                    if (callback != null) {
                        callback.onSuccess("cancel_success");
                    }
                    ToastUtil.showDefaultToast(mContext, "刪除任务成功");
                }

                handler.post(() -> {
                    loadingDialog.dismiss();
                    CancelTaskDialog.this.dismiss();
                });
            }

            @Override
            public void onFail(String errorBody) {
                // A failed request reports nothing to the callback and only closes both dialogs.
                handler.post(() -> {
                    loadingDialog.dismiss();
                    CancelTaskDialog.this.dismiss();
                });
            }
        });
    }

    /**
     * Resets both options to the unselected look, then highlights the tapped layout and its icon
     * and stores its type, so exactly one option looks selected at a time.
     */
    private void setTypeSelected(LinearLayout layout, ImageView img, int type) {
        cancelOneLLay.setBackgroundResource(R.drawable.button_round_gray_dark);
        cancelAllLLay.setBackgroundResource(R.drawable.button_round_gray_dark);
        cancelOneImg.setImageResource(R.mipmap.cancel_unselected);
        cancelAllImg.setImageResource(R.mipmap.cancel_unselected);
        layout.setBackgroundResource(R.drawable.button_round_blue);
        img.setImageResource(R.mipmap.cancel_selected);
        this.type = type;
    }
}
