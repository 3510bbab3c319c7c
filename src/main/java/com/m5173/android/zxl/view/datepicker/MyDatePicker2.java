/*
 * Shares one static picker that showDefault rebuilds only when the context changes. The
 * constructor builds the dialog and the fixed month wheel. show fills the year wheel around the
 * current and given years, then the day wheel. Each year or month change arriving through onSelect
 * refills the day wheel via updateDays, so its length fits the month. Confirm builds midnight of
 * the chosen year, month and day and calls back; cancel only dismisses.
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Bottom dialog for picking a date (year, month, day). The choice is passed back as the epoch
 * milliseconds of that day's start.
 */
public class MyDatePicker2 implements View.OnClickListener, PickerView.OnSelectListener {

    /**
     * Reused across calls for as long as the context stays the same.
     */
    private static MyDatePicker2 mDatePicker;

    /** Years offered on each side of the current and the given year. */
    private static final int YEAR_RANGE = 10;

    private Context mContext;
    private Callback mCallback;
    private Dialog mPickerDialog;
    private PickerView mDpvYear;
    private PickerView mDpvMonth;
    private PickerView mDpvDay;

    /**
     * Formats month and day numbers with two digits, e.g. 3 as "03".
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("00");
    private List<String> mYearUnits = new ArrayList<>();
    private List<String> mMonthUnits = new ArrayList<>();
    private List<String> mDayUnits = new ArrayList<>();
    /**
     * First year on the year wheel, so a wheel index plus mStartYear gives the year.
     */
    private int mStartYear;

    /**
     * Year, month and day currently chosen on the wheels; updateDays keeps mDay within the month.
     */
    private int mYear;
    /** 1 to 12. */
    private int mMonth;
    private int mDay;

    public interface Callback {
        void onTimeSelected(long timestamp);
    }

    private MyDatePicker2(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
        initView();
    }

    private void initView() {
        mPickerDialog = new Dialog(mContext, R.style.date_picker_dialog);
        mPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPickerDialog.setContentView(R.layout.dialog_my_date_picker2);
        mPickerDialog.setCancelable(true);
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

        mDpvYear = mPickerDialog.findViewById(R.id.dpv_year);
        mDpvMonth = mPickerDialog.findViewById(R.id.dpv_month);
        mDpvDay = mPickerDialog.findViewById(R.id.dpv_day);
        mDpvYear.setOnSelectListener(this);
        mDpvMonth.setOnSelectListener(this);
        mDpvDay.setOnSelectListener(this);
        // Years run one way only; months and days wrap round.
        mDpvYear.setCanScrollLoop(false);
        mDpvMonth.setCanScrollLoop(true);
        mDpvDay.setCanScrollLoop(true);
        mDpvYear.setCanShowAnim(false);
        mDpvMonth.setCanShowAnim(false);
        mDpvDay.setCanShowAnim(false);

        // Month labels are built once; onSelect reads a month back as its label's index plus one.
        mMonthUnits.clear();
        for (int month = 1; month <= 12; month++) {
            mMonthUnits.add(mDecimalFormat.format(month) + "月");
        }
        mDpvMonth.setDataList(mMonthUnits);
    }

    /**
     * Puts the wheels on the given day (today when it is not positive) and shows the dialog.
     */
    private void show(long time) {
        // thisYear is read before the calendar moves to the given time, so the year range can
        // cover both years.
        Calendar calendar = Calendar.getInstance();
        int thisYear = calendar.get(Calendar.YEAR);
        if (time > 0) {
            calendar.setTimeInMillis(time);
        }
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH) + 1;
        mDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Example: if the given year is 14 before the current one, the wheel runs from 24 years
        // back to 10 years ahead, and mYear - mStartYear is the wheel index.
        mStartYear = Math.min(thisYear, mYear) - YEAR_RANGE;
        int endYear = Math.max(thisYear, mYear) + YEAR_RANGE;
        mYearUnits.clear();
        for (int year = mStartYear; year <= endYear; year++) {
            mYearUnits.add(year + "年");
        }
        mDpvYear.setDataList(mYearUnits);
        mDpvYear.setSelected(mYear - mStartYear);
        // mMonth is 1-based while wheel indexes start at 0.
        mDpvMonth.setSelected(mMonth - 1);
        // Runs after mYear and mMonth are set because the day count depends on both.
        updateDays();

        mPickerDialog.show();
        VdsAgent.showDialog(mPickerDialog);
    }

    /** Fills the day wheel for the chosen month, keeping the day where the month allows. */
    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the time and other fields, so only the year, the month and day 1 define
        // the date.
        calendar.clear();
        calendar.set(mYear, mMonth - 1, 1);
        // Example: February gives 29 in a leap year and 28 otherwise; a month such as March gives
        // 31.
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mDayUnits.clear();
        for (int day = 1; day <= maxDay; day++) {
            mDayUnits.add(mDecimalFormat.format(day) + "日");
        }
        // A day past the month's end moves to its last day, e.g. day 31 becomes 30 after switching
        // to a 30-day month.
        mDay = Math.min(mDay, maxDay);
        mDpvDay.setDataList(mDayUnits);
        // Selected after setDataList so the index refers to the refilled list.
        mDpvDay.setSelected(mDay - 1);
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
                Calendar calendar = Calendar.getInstance();
                // clear() leaves hours, minutes, seconds and milliseconds at zero, so the result
                // is midnight of the chosen day in the default time zone.
                calendar.clear();
                calendar.set(mYear, mMonth - 1, mDay);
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
        if (view == mDpvYear) {
            // Year, month and day are read back from their label's position rather than parsed,
            // since each label carries a suffix; an unknown label counts as position 0.
            mYear = mStartYear + Math.max(0, mYearUnits.indexOf(value));
            // The day list is refilled because February's length depends on the year.
            updateDays();
        } else if (view == mDpvMonth) {
            mMonth = Math.max(0, mMonthUnits.indexOf(value)) + 1;
            // Month changes refill the day list too, clamping the day to the new month's length.
            updateDays();
        } else if (view == mDpvDay) {
            mDay = Math.max(0, mDayUnits.indexOf(value)) + 1;
        }
    }

    public static void showDefault(Context context, long time, Callback callback) {
        // One picker is shared and rebuilt only when the context changes.
        if (mDatePicker == null || mDatePicker.mContext != context) {
            // A fresh picker builds its dialog for this context; the month wheel is filled in the
            // constructor.
            mDatePicker = new MyDatePicker2(context, callback);
        }
        // The result goes to the latest caller even when the picker is reused.
        mDatePicker.mCallback = callback;
        // show resets the year, month and day from time, so earlier choices do not carry over.
        mDatePicker.show(time);
    }
}
