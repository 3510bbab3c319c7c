/*
 * Shows a custom-layout toast by posting its parameters as a map to a static Handler, which
 * inflates the view and shows it on the handler's thread. showDefaultToast fills in defaults and
 * falls back to the application context.
 */
package com.m5173.android.zxl.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.application.MyApplication;

import java.util.HashMap;
import java.util.Map;

public class ToastUtil {

    @SuppressLint("HandlerLeak")
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 1001 messages are handled, and showToast sends exactly these, with the
            // parameters packed in a map.
            if (msg.what == 1001) {
                // 处理子线程发来的消息
                @SuppressWarnings("unchecked")
                Map<String, Object> message = (Map<String, Object>) msg.obj;
                handleToast((Context) message.get("context"), (String) message.get("message"),
                        (Integer) message.get("location"),
                        (Integer) message.get("yOffset"), (Integer) message.get("duration"));

            }
        }
    };

    /**
     * Inflates R.layout.custom_toast, puts the text in toastMsg, and applies the duration and
     * gravity with yOffset; after show the toast is also passed to VdsAgent.showToast.
     */
    private static void handleToast(final Context context, String msg, int location, int yOffset, int duration) {
        if (context == null) {
            Log.e("ToastUtil", "context is null ");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_toast, null);

        TextView toastMsg = view.findViewById(R.id.toastMsg);
        toastMsg.setText(msg);

        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        toast.setGravity(location, 0, yOffset);
        toast.show();
        VdsAgent.showToast(toast);
    }

    public static void init() {

    }

    public static void showToast(Context context, String message, int location, int yOffset, int duration) {
        if (context == null) {
            Utils.log(Log.ERROR, "showDefaultToast", "context is null", null);
            return;
        }
        // The map keys must match the ones handleMessage reads back, and the boxed ints unbox
        // there into handleToast's int parameters.
        Map<String, Object> msgMap = new HashMap<>(5);
        msgMap.put("context", context);
        msgMap.put("message", message);
        msgMap.put("location", location);
        msgMap.put("yOffset", yOffset);
        msgMap.put("duration", duration);
        handler.sendMessage(handler.obtainMessage(1001, msgMap));
    }

    public static void showDefaultToast(Context context, String message) {
        if (context == null) {
            context = MyApplication.application;
        }
        // Defaults are top gravity, the dp190 dimension as vertical offset and Toast.LENGTH_LONG.
        showToast(context, message, Gravity.TOP, context.getResources().getDimensionPixelOffset(R.dimen.dp190),
                Toast.LENGTH_LONG);
    }

}
