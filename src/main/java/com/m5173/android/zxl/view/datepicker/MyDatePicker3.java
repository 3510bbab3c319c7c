/*
 * Shows a dialog anchored to the bottom of the screen where the user picks an hour, a minute and
 * any set of weekdays, then hands back one text such as "周一、三 08:30". Every choice lives in one
 * string, mSelectedTime, made of a weekday prefix, a space and HH:MM. setSelectedTime parses that
 * string into the pickers and day toggles, and each later toggle or picker change rewrites only
 * its own part of it. The constructor builds the views, show loads a time and opens the dialog,
 * and confirm passes the string to the callback. showDefault reuses one static instance while the
 * context stays the same.
 */
package com.m5173.android.zxl.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class MyDatePicker3 implements View.OnClickListener, PickerView.OnSelectListener {

    /**
     * Instance shared by showDefault; it is replaced only when a caller passes a different
     * context.
     */
    private static MyDatePicker3 mTimerPicker;

    private Callback mCallback;
    private static final int MAX_HOUR_UNIT = 23;
    private static final int MAX_MINUTE_UNIT = 59;
    /**
     * Separates the weekday prefix from HH:MM; every parse and rewrite of mSelectedTime finds the
     * first occurrence of this space.
     */
    private static final String TIME_SEPERATOR = " ";
    private static final String WEEK_SEPERATOR = "、";
    /**
     * Pads to two digits, so 7 becomes "07"; this keeps the picker values and the stored time in
     * the same form.
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("00");
    private List<String> mHourUnits = new ArrayList<>();
    private List<String> mMinuteUnits = new ArrayList<>();
    /**
     * Always shaped as weekday prefix, space, hour, colon, minute, for example "每天 07:40" or "
     * 00:00" when no day is chosen.
     */
    private String mSelectedTime;
    private static final String EMPTY_TIME = " 00:00";
    /**
     * The step is expected to be positive, because it is both the loop increment in initData and
     * the divisor in setSelectedTime.
     */
    private int mMinuteStep;
    private Dialog mPickerDialog;
    private PickerView mDpvHour;
    private PickerView mDpvMinute;
    private Context mContext;

    /**
     * Rows 1 to 7 map to Monday through Sunday in getWeekDays and setWeekDay; the matching image's
     * selected state is the only record of whether a day is chosen.
     */
    private LinearLayout week1LLay,week2LLay,week3LLay,week4LLay,week5LLay,week6LLay,week7LLay;
    private ImageView week1Img,week2Img,week3Img,week4Img,week5Img,week6Img,week7Img;

    /**
     * Stays false when the constructor gets a null context or callback; then no views exist, and
     * every public method returns early through canShow.
     */
    private boolean mCanDialogShow;

    public interface Callback {
        void onTimeSelected(String time);
    }

    public MyDatePicker3(Context context, Callback callback, int minuteStep) {
        if (context == null || callback == null) {
            mCanDialogShow = false;
            return;
        }
        mContext = context;
        mCallback = callback;
        mMinuteStep = minuteStep;
        initView();
        // Fills both pickers at 00:00 so they hold data before show loads a real time.
        initData(0, 0);
        mCanDialogShow = true;
    }

    private void initView() {
        mPickerDialog = new Dialog(mContext, R.style.date_picker_dialog);
        mPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPickerDialog.setContentView(R.layout.dialog_my_date_picker3);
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

        mDpvHour = mPickerDialog.findViewById(R.id.dpv_hour);
        mDpvHour.setOnSelectListener(this);

        mDpvMinute = mPickerDialog.findViewById(R.id.dpv_minute);
        mDpvMinute.setOnSelectListener(this);

        initWeekDay();
    }

    private void initWeekDay(){
        week1LLay = mPickerDialog.findViewById(R.id.week1LLay);
        week2LLay = mPickerDialog.findViewById(R.id.week2LLay);
        week3LLay = mPickerDialog.findViewById(R.id.week3LLay);
        week4LLay = mPickerDialog.findViewById(R.id.week4LLay);
        week5LLay = mPickerDialog.findViewById(R.id.week5LLay);
        week6LLay = mPickerDialog.findViewById(R.id.week6LLay);
        week7LLay = mPickerDialog.findViewById(R.id.week7LLay);
        week1Img = mPickerDialog.findViewById(R.id.week1Img);
        week2Img = mPickerDialog.findViewById(R.id.week2Img);
        week3Img = mPickerDialog.findViewById(R.id.week3Img);
        week4Img = mPickerDialog.findViewById(R.id.week4Img);
        week5Img = mPickerDialog.findViewById(R.id.week5Img);
        week6Img = mPickerDialog.findViewById(R.id.week6Img);
        week7Img = mPickerDialog.findViewById(R.id.week7Img);
        week1LLay.setOnClickListener(this);
        week2LLay.setOnClickListener(this);
        week3LLay.setOnClickListener(this);
        week4LLay.setOnClickListener(this);
        week5LLay.setOnClickListener(this);
        week6LLay.setOnClickListener(this);
        week7LLay.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                if (mPickerDialog != null && mPickerDialog.isShowing()) {
                    mPickerDialog.dismiss();
                }
                break;
            case R.id.tv_confirm:
                if (mCallback != null) {
                    // A day is chosen only when the prefix holds "周" or "每", so a time with no
                    // weekday is reported as an empty string rather than " HH:MM".
                    if(!TextUtils.isEmpty(mSelectedTime) && (mSelectedTime.contains("周") || mSelectedTime.contains("每"))){
                        mCallback.onTimeSelected(mSelectedTime);
                    } else {
                        mCallback.onTimeSelected("");
                    }
                }
                if (mPickerDialog != null && mPickerDialog.isShowing()) {
                    mPickerDialog.dismiss();
                }
                break;
            case R.id.week1LLay:
                setWeekDaySelected(week1Img);
                break;
            case R.id.week2LLay:
                setWeekDaySelected(week2Img);
                break;
            case R.id.week3LLay:
                setWeekDaySelected(week3Img);
                break;
            case R.id.week4LLay:
                setWeekDaySelected(week4Img);
                break;
            case R.id.week5LLay:
                setWeekDaySelected(week5Img);
                break;
            case R.id.week6LLay:
                setWeekDaySelected(week6Img);
                break;
            case R.id.week7LLay:
                setWeekDaySelected(week7Img);
                break;
        }
    }

    /**
     * Flips the tapped day, then rebuilds the prefix from all seven images. The part from the
     * space onward is kept, so "周一 08:30" with Wednesday added becomes "周一、三 08:30". Clearing
     * every day leaves " 08:30", which setSelectedTime can still parse.
     */
    private void setWeekDaySelected(ImageView img){
        if(!img.isSelected()){
            img.setSelected(true);
            img.setImageResource(R.mipmap.week_selected);
        } else {
            img.setSelected(false);
            img.setImageResource(R.mipmap.week_unselected);
        }

        // 重赋值全局变量
        String weekDay = formatWeekDays(getWeekDays());
        int spaceIndex = mSelectedTime.indexOf(TIME_SEPERATOR);
        mSelectedTime = weekDay + mSelectedTime.substring(spaceIndex);
    }

    /**
     * "周一、周三" becomes "周" plus "一、三", giving "周一、三". Seven entries collapse to "每天", and null or
     * empty input gives "".
     */
    private String formatWeekDays(String weekDays) {
        if(TextUtils.isEmpty(weekDays)){
            return "";
        }
        if(weekDays.split(WEEK_SEPERATOR).length == 7){
            return "每天";
        }
        return "周" + weekDays.substring(1).replace("周", "");
    }

    /**
     * Days are joined in Monday-to-Sunday order whatever order they were tapped in. The trailing
     * separator is cut off, and null means no day is chosen.
     */
    private String getWeekDays(){
        StringBuilder builder = new StringBuilder();
        if(week1Img.isSelected()){
            builder.append("周一" + WEEK_SEPERATOR);
        }
        if(week2Img.isSelected()){
            builder.append("周二" + WEEK_SEPERATOR);
        }
        if(week3Img.isSelected()){
            builder.append("周三" + WEEK_SEPERATOR);
        }
        if(week4Img.isSelected()){
            builder.append("周四" + WEEK_SEPERATOR);
        }
        if(week5Img.isSelected()){
            builder.append("周五" + WEEK_SEPERATOR);
        }
        if(week6Img.isSelected()){
            builder.append("周六" + WEEK_SEPERATOR);
        }
        if(week7Img.isSelected()){
            builder.append("周日" + WEEK_SEPERATOR);
        }
        if(builder.length() == 0){
            return null;
        } else {
            return builder.substring(0, builder.length() - 1);
        }
    }

    @Override
    public void onSelect(View view, String value) {
        // Picker values are two-digit strings such as "09"; text that does not parse as a number
        // is ignored without changing the stored time.
        if (view == null || TextUtils.isEmpty(value)) {
            return;
        }
        int currentValue = 0;
        try {
            currentValue = Integer.parseInt(value);
        } catch (Throwable e) {
            return;
        }
        switch (view.getId()) {
            case R.id.dpv_hour:
                setHour(currentValue);
                break;
            case R.id.dpv_minute:
                setMinute(currentValue);
                break;
        }
    }

    /**
     * Replaces only the text between the space and the colon: "周一 08:30" with hour 9 gives "周一
     * 09:30".
     */
    private void setHour(int hour) {
        // 重赋值全局变量
        int spaceIndex = mSelectedTime.indexOf(TIME_SEPERATOR);
        int colonIndex = mSelectedTime.indexOf(":");
        mSelectedTime = mSelectedTime.substring(0, spaceIndex + 1)
                + mDecimalFormat.format(hour) + mSelectedTime.substring(colonIndex);
    }

    /**
     * Keeps everything up to and including the colon, so "周一 08:30" with minute 5 gives "周一
     * 08:05".
     */
    private void setMinute(int minute) {
        // 重赋值全局变量
        int colonIndex = mSelectedTime.indexOf(":");
        mSelectedTime = mSelectedTime.substring(0, colonIndex + 1) + mDecimalFormat.format(minute);
    }

    /**
     * The hour and minute arguments are list indexes, not clock values. For hours the two are the
     * same, but for minutes the index counts steps: with step 15 the list is 00, 15, 30, 45, and
     * index 2 means "30".
     */
    private void initData(int hour, int minute) {
        // 小时
        mHourUnits.clear();
        for (int hourUnit = 0; hourUnit <= MAX_HOUR_UNIT; hourUnit++) {
            mHourUnits.add(mDecimalFormat.format(hourUnit));
        }
        // 分钟
        mMinuteUnits.clear();
        for (int minuteUnit = 0; minuteUnit <= MAX_MINUTE_UNIT; minuteUnit += mMinuteStep) {
            mMinuteUnits.add(mDecimalFormat.format(minuteUnit));
        }
        mDpvHour.setDataList(mHourUnits);
        mDpvHour.setSelected(hour);
        mDpvMinute.setDataList(mMinuteUnits);
        mDpvMinute.setSelected(minute);
        setCanScroll();
    }

    /**
     * A list with a single entry, such as the minute list when the step is 60 or more and holds
     * only "00", is locked against scrolling.
     */
    private void setCanScroll() {
        // 滑动开启
        mDpvHour.setCanScroll(mHourUnits.size() > 1);
        mDpvMinute.setCanScroll(mMinuteUnits.size() > 1);
    }

    public void show(String selectedTime) {
        if (!canShow()) {
            return;
        }
        // setSelectedTime returns false only when canShow fails, so the dialog opens whenever the
        // picker was built.
        if (setSelectedTime(selectedTime)) {
            mPickerDialog.show();
            VdsAgent.showDialog(mPickerDialog);
        }
    }

    private boolean canShow() {
        return mCanDialogShow && mPickerDialog != null;
    }

    /**
     * Input must contain a space before the time and a colon after the hour; otherwise substring
     * or parseInt throws. Null or empty input falls back to " 00:00", which means no days, hour 0
     * and minute 0.
     */
    public boolean setSelectedTime(String selectedTime) {
        if (TextUtils.isEmpty(selectedTime)) {
            selectedTime = EMPTY_TIME;
        }
        if (!canShow()) {
            return false;
        }
        mSelectedTime = selectedTime;
        int spaceIndex = mSelectedTime.indexOf(TIME_SEPERATOR);
        int colonIndex = mSelectedTime.indexOf(":");

        // Everything before the first space is the weekday prefix; it is empty for " 00:00".
        String weekDay = mSelectedTime.substring(0, spaceIndex);
        // setWeekDay uses the two-argument setter, so it updates only the images and leaves
        // mSelectedTime as given.
        setWeekDay(weekDay);

        int hour = Integer.parseInt(mSelectedTime.substring(spaceIndex + 1, colonIndex));
        int minute = Integer.parseInt(mSelectedTime.substring(colonIndex + 1));
        // The minute picker's selection is an index into a list stepped by mMinuteStep, so the
        // stored minute is turned into the nearest step: minute 35 with step 10 gives round(3.5) =
        // 4, shown as "40". A minute past the last step stays on it: 55 with step 10 shows "50".
        // The stored time takes the shown minute, so confirming returns what the picker shows.
        minute = Math.min((int) Math.round(minute * 1.0 / mMinuteStep), MAX_MINUTE_UNIT / mMinuteStep);
        setMinute(minute * mMinuteStep);
        initData(hour, minute);
        return true;
    }

    /**
     * "周一、三" loses its "周" and splits into "一" and "三", selecting Monday and Wednesday. Any piece
     * that is not a single day character selects nothing.
     */
    private void setWeekDay(String weekDay) {
        // An empty prefix names no day, so the else branch clears every image.
        if("每天".equals(weekDay)){
            setWeekDaySelected(week1Img, true);
            setWeekDaySelected(week2Img, true);
            setWeekDaySelected(week3Img, true);
            setWeekDaySelected(week4Img, true);
            setWeekDaySelected(week5Img, true);
            setWeekDaySelected(week6Img, true);
            setWeekDaySelected(week7Img, true);
        } else {
            setWeekDaySelected(week1Img, false);
            setWeekDaySelected(week2Img, false);
            setWeekDaySelected(week3Img, false);
            setWeekDaySelected(week4Img, false);
            setWeekDaySelected(week5Img, false);
            setWeekDaySelected(week6Img, false);
            setWeekDaySelected(week7Img, false);
            String[] weeks = weekDay.replace("周", "").split(WEEK_SEPERATOR);
            for(String s : weeks){
                if("一".equals(s)){
                    setWeekDaySelected(week1Img, true);
                } else if("二".equals(s)){
                    setWeekDaySelected(week2Img, true);
                } else if("三".equals(s)){
                    setWeekDaySelected(week3Img, true);
                } else if("四".equals(s)){
                    setWeekDaySelected(week4Img, true);
                } else if("五".equals(s)){
                    setWeekDaySelected(week5Img, true);
                } else if("六".equals(s)){
                    setWeekDaySelected(week6Img, true);
                } else if("日".equals(s)){
                    setWeekDaySelected(week7Img, true);
                }
            }
        }
    }

    /**
     * Sets a day to an explicit state without rebuilding mSelectedTime, unlike the one-argument
     * toggle used for taps.
     */
    private void setWeekDaySelected(ImageView img, boolean isSelected){
        if (isSelected){
            img.setSelected(true);
            img.setImageResource(R.mipmap.week_selected);
        } else {
            img.setSelected(false);
            img.setImageResource(R.mipmap.week_unselected);
        }
    }

    public void setCancelable(boolean cancelable) {
        if (!canShow()) {
            return;
        }
        mPickerDialog.setCancelable(cancelable);
    }

    public void setScrollLoop(boolean canLoop) {
        if (!canShow()) {
            return;
        }
        mDpvHour.setCanScrollLoop(canLoop);
        mDpvMinute.setCanScrollLoop(canLoop);
    }

    public void setCanShowAnim(boolean canShowAnim) {
        if (!canShow()) {
            return;
        }
        mDpvHour.setCanShowAnim(canShowAnim);
        mDpvMinute.setCanShowAnim(canShowAnim);
    }

    /**
     * After this call mPickerDialog is null, so canShow fails and later show or setter calls do
     * nothing. Calling it again skips the block.
     */
    public void onDestroy() {
        if (mPickerDialog != null) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
            mDpvHour.onDestroy();
            mDpvMinute.onDestroy();
        }
    }

    public static void showDefault(Context context, String time, int minuteStep, Callback callback) {
        // A new picker is built only for the first call or a new context. While the instance is
        // reused, its original minute step and the settings below stay in force.
        if (mTimerPicker == null || mTimerPicker.mContext != context) {
            mTimerPicker = new MyDatePicker3(context, callback, minuteStep);
            mTimerPicker.setCancelable(true);
            mTimerPicker.setCanShowAnim(false);
            mTimerPicker.setScrollLoop(true);
        }
        // The callback is replaced on every call, so the result always goes to the latest caller.
        mTimerPicker.mCallback = callback;
        mTimerPicker.show(time);
    }
}
