/*
 * Builds a pop-up menu listing project statuses from the current code down to 0, with the current
 * one highlighted, and reports the chosen code as a string through MyCallback. The constructor
 * inflates the layout, picks the background by isHomePage, fills the rows via addMenu and makes
 * the popup focusable and closable by an outside touch. changeStatus rebuilds the rows only when
 * the status actually differs. The same callback also receives null on every dismissal, including
 * right after a selection, so callers must tell that null apart from a chosen code.
 */
package com.m5173.android.zxl.view.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.callback.MyCallback;
import com.m5173.android.zxl.enums.ProjectStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目进度菜单
 */

public class ProjectStatusPopWindow extends PopupWindow implements View.OnClickListener {

    private Activity mActivity;
    private int projectStatus;
    /**
     * Holds the rows currently in menuLLay so onClick can reset all their colours. changeStatus
     * clears it together with the layout to keep the two in step.
     */
    private List<TextView> textViewList = new ArrayList<>();
    private LinearLayout menuLLay;
    private MyCallback callback;

    public ProjectStatusPopWindow(Activity activity, int projectStatus, boolean isHomePage, MyCallback callback) {
        this.mActivity = activity;

        View view = View.inflate(mActivity, R.layout.menu_project_status, null);
        setContentView(view);
        menuLLay = view.findViewById(R.id.menuLLay);
        if (isHomePage) {
            menuLLay.setBackgroundResource(R.mipmap.project_progress);
        } else {
            menuLLay.setBackgroundResource(R.mipmap.project_progress_right);
        }
        this.projectStatus = projectStatus;
        this.callback = callback;
        addMenu();

        // The width comes from the dp90 dimension. The transparent background together with
        // outside touch lets a tap outside close the popup.
        setWidth(activity.getResources().getDimensionPixelSize(R.dimen.dp90));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);

        // Fires on every dismissal, whether by a selection or an outside touch, and passes null.
        setOnDismissListener(() -> callback.onSuccess(null));
    }

    private void addMenu() {
        // Rows run in descending order. For example, projectStatus 3 gives rows 3, 2, 1, 0, with 3
        // in blue at the top. A negative status adds no rows.
        for (int i = projectStatus; i >= 0; i--) {
            TextView popupWindowItem = new TextView(mActivity);
            popupWindowItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            popupWindowItem.setPadding(mActivity.getResources().getDimensionPixelSize(R.dimen.dp10), mActivity.getResources().getDimensionPixelSize(R.dimen.dp05),
                    0, mActivity.getResources().getDimensionPixelSize(R.dimen.dp05));
            // The view id is the status code itself, which onClick reads back as the result.
            popupWindowItem.setId(i);
            popupWindowItem.setText(ProjectStatus.getTypeByCode(i).getName());
            popupWindowItem.setGravity(Gravity.LEFT);
            if (i == projectStatus) {
                popupWindowItem.setTextColor(ContextCompat.getColor(mActivity, R.color.common_blue));
            } else {
                popupWindowItem.setTextColor(ContextCompat.getColor(mActivity, R.color.Black));
            }
            // The text size is applied in raw pixels from the px39 dimension.
            popupWindowItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.px39));
            popupWindowItem.setOnClickListener(this);
            textViewList.add(popupWindowItem);
            menuLLay.addView(popupWindowItem);
        }
    }

    public void changeStatus(int status) {
        // An unchanged status keeps the existing rows and their current highlight, even if an
        // earlier click moved that highlight.
        if (this.projectStatus != status) {
            menuLLay.removeAllViews();
            textViewList.clear();
            this.projectStatus = status;
            addMenu();
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Every row is reset to black and only the clicked row turns blue. The highlight persists
        // if this same popup is shown again.
        for (TextView textView : textViewList) {
            textView.setTextColor(ContextCompat.getColor(mActivity, R.color.Black));
        }
        TextView clickView = (TextView) v;
        clickView.setTextColor(ContextCompat.getColor(mActivity, R.color.common_blue));
        int id = clickView.getId();
        // Sends the status code as text, for example "2", before dismiss triggers the listener's
        // call with null.
        callback.onSuccess(String.valueOf(id));

        dismiss();
    }
}
