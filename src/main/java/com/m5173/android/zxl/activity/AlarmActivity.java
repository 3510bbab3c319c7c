/*
 * Builds a diagnostic screen: one text block shows when the app started, whether TaskService is
 * running and whether its MQTT client is connected, and a list below it is filled by AlarmAdapter.
 * The back row closes the screen. All values are read once, when initView runs from onCreate, so
 * the text stays a snapshot and does not update while the screen is open.
 */
package com.m5173.android.zxl.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.AlarmAdapter;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.service.TaskService;
import com.m5173.android.zxl.util.DateUtil;
import com.m5173.android.zxl.util.Utils;
import com.m5173.android.zxl.view.MyLinearLayoutManager;

/**
 * 闹钟测试页面
 */
public class AlarmActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        initView();
    }

    @SuppressLint("SetTextI18n")
    private void initView() {
        LinearLayout backLLay = findViewById(R.id.backLLay);
        backLLay.setOnClickListener(this);

        TextView appStartTimeText = findViewById(R.id.appStartTimeText);
        StringBuilder sb = new StringBuilder();
        sb.append("APP启动时间: ").append(DateUtil.formatDate(MyApplication.appStartTime, "yyyy-MM-dd HH:mm:ss", null));
        // The service check uses the class name, so it keeps working if TaskService is renamed
        // through a refactor.
        sb.append("\n闹钟服务: ").append(Utils.isServiceRunning(mActivity, TaskService.class.getName()));
        // The null check comes first, so this prints false while TaskService has no client rather
        // than calling isConnected on null.
        sb.append("\nMQTT: ").append(TaskService.mqttAndroidClient != null && TaskService.mqttAndroidClient.isConnected());
        appStartTimeText.setText(sb.toString());

        RecyclerView recyclerView = findViewById(R.id.alarmRView);
        // Nested scrolling is turned off so the list scrolls with its parent layout instead of on
        // its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        MyLinearLayoutManager manager = new MyLinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(manager);
        AlarmAdapter alarmAdapter = new AlarmAdapter(mActivity);
        recyclerView.setAdapter(alarmAdapter);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.backLLay:
                finish();
                break;
        }
    }
}
