/*
 * Keeps one static picker, which showDefault builds and rebuilds when the context or minute step
 * changes. The constructor builds the dialog and the fixed hour and minute wheels once. show
 * rebuilds the day list from the given time and places all three wheels, and onSelect tracks the
 * day index, hour and minute as the user scrolls. The confirm click combines the start of the
 * chosen day with that hour and minute before calling back; cancel only dismisses.
 */
package com.m5173.android.zxl.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Bottom dialog for picking a day, an hour and a minute (in minuteStep steps). The choice is
 * passed back as epoch milliseconds.
 */
public class MyDatePicker implements View.OnClickListener, PickerView.OnSelectListener {

    /**
     * Shared instance reused across calls; it keeps the Context it was built with.
     */
    private static MyDatePicker mDatePicker;

    /** Number of days offered, starting today (or the given day when that is earlier). */
    private static final int DAY_COUNT = 365;
    /**
     * Highest hour and minute values put on the wheels, both inclusive.
     */
    private static final int MAX_HOUR_UNIT = 23;
    private static final int MAX_MINUTE_UNIT = 59;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0.
     */
    private static final String[] WEEK_NAMES = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    private Context mContext;
    private Callback mCallback;
    /**
     * Interval between minute entries, fixed for the life of this instance because the minute list
     * is built only once, in initView.
     */
    private int mMinuteStep;
    private Dialog mPickerDialog;
    private PickerView mDpvDay;
    private PickerView mDpvHour;
    private PickerView mDpvMinute;

    private DecimalFormat mDecimalFormat = new DecimalFormat("00");
    /** Start of each offered day, matching mDayUnits. */
    private List<Long> mDayTimes = new ArrayList<>();
    /**
     * Day labels on the wheel. onSelect finds the day by its label, so labels must be unique, and
     * they are: 365 consecutive days never reach the same month and day twice.
     */
    private List<String> mDayUnits = new ArrayList<>();
    private List<String> mHourUnits = new ArrayList<>();
    private List<String> mMinuteUnits = new ArrayList<>();

    /**
     * Position of the chosen day in both mDayTimes and mDayUnits.
     */
    private int mDayIndex;
    /**
     * Chosen hour, 0 to 23; mMinute is always one of the minute wheel's values.
     */
    private int mHour;
    private int mMinute;

    public interface Callback {
        void onTimeSelected(long timestamp);
    }

    private MyDatePicker(Context context, Callback callback, int minuteStep) {
        mContext = context;
        mCallback = callback;
        mMinuteStep = minuteStep;
        initView();
    }

    private void initView() {
        // The dialog is built once per instance; show only refills the day wheel and moves the
        // selections.
        mPickerDialog = new Dialog(mContext, R.style.date_picker_dialog);
        mPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPickerDialog.setContentView(R.layout.dialog_my_date_picker);
        mPickerDialog.setCancelable(true);
        // Pins the dialog to the bottom of the screen at full width and content height; getWindow
        // may return null, hence the check.
        Window window = mPickerDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.BOTTOM;
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(attributes);
        }

        mPickerDialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
        mPickerDialog.findViewById(R.id.tv_confirm).setOnClickListener(this);

        mDpvDay = mPickerDialog.findViewById(R.id.dpv_day);
        mDpvHour = mPickerDialog.findViewById(R.id.dpv_hour);
        mDpvMinute = mPickerDialog.findViewById(R.id.dpv_minute);
        mDpvDay.setOnSelectListener(this);
        mDpvHour.setOnSelectListener(this);
        mDpvMinute.setOnSelectListener(this);
        // Days run one way only; hours and minutes wrap round.
        mDpvDay.setCanScrollLoop(false);
        mDpvHour.setCanScrollLoop(true);
        mDpvMinute.setCanScrollLoop(true);
        mDpvDay.setCanShowAnim(false);
        mDpvHour.setCanShowAnim(false);
        mDpvMinute.setCanShowAnim(false);

        // Hour labels are zero-padded from 00, so a wheel index equals its hour and "07" parses
        // back to 7 in onSelect.
        mHourUnits.clear();
        for (int hour = 0; hour <= MAX_HOUR_UNIT; hour++) {
            mHourUnits.add(mDecimalFormat.format(hour));
        }
        mMinuteUnits.clear();
        // mMinuteStep must be positive; step 15 gives "00", "15", "30" and "45".
        for (int minute = 0; minute <= MAX_MINUTE_UNIT; minute += mMinuteStep) {
            mMinuteUnits.add(mDecimalFormat.format(minute));
        }
        mDpvHour.setDataList(mHourUnits);
        mDpvMinute.setDataList(mMinuteUnits);
    }

    /**
     * Puts the wheels on the given time (now when it is not positive) and shows the dialog.
     */
    private void show(long time) {
        if (time <= 0) {
            time = System.currentTimeMillis();
        }
        Calendar selected = Calendar.getInstance();
        selected.setTimeInMillis(time);

        // The list starts today, or on the given day if that lies in the past, so a past time can
        // still be shown as selected.
        Calendar day = Calendar.getInstance();
        if (selected.before(day)) {
            day.setTimeInMillis(time);
        }
        // Starts at midnight; adding one calendar day at a time keeps every entry at midnight,
        // even across daylight-saving changes.
        clearTime(day);
        SimpleDateFormat dayFormat = new SimpleDateFormat("MM月dd日", Locale.CHINA);
        mDayTimes.clear();
        mDayUnits.clear();
        for (int i = 0; i < DAY_COUNT; i++) {
            mDayTimes.add(day.getTimeInMillis());
            mDayUnits.add(dayFormat.format(day.getTime()) + " " + WEEK_NAMES[day.get(Calendar.DAY_OF_WEEK) - 1]);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }

        Calendar selectedDay = (Calendar) selected.clone();
        clearTime(selectedDay);
        // indexOf compares the midnight values as Long objects; a given day more than 364 days
        // ahead is not in the list, so the first day is selected instead.
        mDayIndex = Math.max(0, mDayTimes.indexOf(selectedDay.getTimeInMillis()));
        mHour = selected.get(Calendar.HOUR_OF_DAY);
        // The minute is moved to the nearest step; past the last step it stays on the last one.
        int minuteIndex = Math.min((int) Math.round(selected.get(Calendar.MINUTE) * 1.0 / mMinuteStep),
                mMinuteUnits.size() - 1);
        // Example with step 15: minute 52 gives 3.47, which rounds to index 3, so minute 45;
        // minute 53 rounds to index 4, which is capped at the last index 3.
        mMinute = minuteIndex * mMinuteStep;

        // The day list is set before the selection because the index refers to this new list.
        mDpvDay.setDataList(mDayUnits);
        mDpvDay.setSelected(mDayIndex);
        mDpvHour.setSelected(mHour);
        mDpvMinute.setSelected(minuteIndex);

        mPickerDialog.show();
        // VdsAgent is told about the dialog right after it is shown.
        VdsAgent.showDialog(mPickerDialog);
    }

    /**
     * Moves the calendar to midnight of its own day in the default time zone.
     */
    private static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                mPickerDialog.dismiss();
                break;
            case R.id.tv_confirm:
                // Starts from midnight of the chosen day and then sets hour and minute; seconds
                // and milliseconds stay zero from clearTime.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mDayTimes.get(mDayIndex));
                calendar.set(Calendar.HOUR_OF_DAY, mHour);
                calendar.set(Calendar.MINUTE, mMinute);
                // A null callback still lets confirm close the dialog.
                if (mCallback != null) {
                    mCallback.onTimeSelected(calendar.getTimeInMillis());
                }
                mPickerDialog.dismiss();
                break;
        }
    }

    @Override
    public void onSelect(View view, String value) {
        if (view == null || TextUtils.isEmpty(value)) {
            return;
        }
        // Views are matched by identity against the three wheels. The day is found by its label,
        // with the first day used if the label is unknown.
        if (view == mDpvDay) {
            mDayIndex = Math.max(0, mDayUnits.indexOf(value));
        } else if (view == mDpvHour) {
            // Hour and minute labels are plain zero-padded numbers, so parseInt gives the value
            // directly, e.g. "05" gives 5.
            mHour = Integer.parseInt(value);
        } else if (view == mDpvMinute) {
            mMinute = Integer.parseInt(value);
        }
    }

    public static void showDefault(Context context, long time, int minuteStep, Callback callback) {
        // One picker is shared and rebuilt when the context or the step changes.
        if (mDatePicker == null || mDatePicker.mContext != context || mDatePicker.mMinuteStep != minuteStep) {
            // A new instance builds its own dialog and wheels for this context and step.
            mDatePicker = new MyDatePicker(context, callback, minuteStep);
        }
        // The result goes to the latest caller even when the picker is reused.
        mDatePicker.mCallback = callback;
        // show resets the day, hour and minute from time, so nothing chosen in an earlier showing
        // carries over.
        mDatePicker.show(time);
    }
}
