package com.m5173.android.zxl.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers in the device's local time. The TimeZone parameters accept null, which means the
 * default time zone (every caller passes null).
 */
public class DateUtil {
    private static final long DAY_MILLIS = 24 * 3600 * 1000L;
    private static final long QUARTER_HOUR_MILLIS = 15 * 60 * 1000L;
    private static final String[] WEEK_DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /**
     * Sets hour, minute, second and millisecond of the calendar to 0, in place.
     */
    public static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Formats epoch milliseconds with a SimpleDateFormat pattern; null time gives "".
     */
    public static String formatDate(Long time, String pattern, TimeZone timeZone) {
        if (time == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(new Date(time));
    }

    /**
     * Parses text with a SimpleDateFormat pattern; null when the text is empty or does not match.
     */
    public static Date parseDate(String text, String pattern, TimeZone timeZone) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The day relative to today: 今天, 明天, 后天, 昨天, 前天, otherwise "N天后" or "N天前".
     */
    public static String getWhichDay(long time) {
        Calendar calendar = Calendar.getInstance();
        clearTime(calendar);
        long today = calendar.getTimeInMillis();
        calendar.setTimeInMillis(time);
        clearTime(calendar);
        // Rounded, so a 23 or 25 hour day (daylight saving) still counts as one day.
        long days = Math.round((calendar.getTimeInMillis() - today) / (double) DAY_MILLIS);
        if (days == 0) {
            return "今天";
        } else if (days == 1) {
            return "明天";
        } else if (days == 2) {
            return "后天";
        } else if (days == -1) {
            return "昨天";
        } else if (days == -2) {
            return "前天";
        } else if (days > 0) {
            return days + "天后";
        } else {
            return (-days) + "天前";
        }
    }

    /**
     * "周一" .. "周日".
     */
    public static String getWeekDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Whether [start1, end1) and [start2, end2) intersect; ranges that only touch do not.
     */
    public static boolean isOverlap(long start1, long end1, long start2, long end2) {
        return start1 < end2 && start2 < end1;
    }

    /**
     * 00:00:00.000 of the date's day.
     */
    public static Date getDateStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        clearTime(calendar);
        return calendar.getTime();
    }

    /**
     * 23:59:59.999 of the date's day.
     */
    public static Date getDateEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * End (23:59:59.999) of the day {@code days} days after the date; -1 gives the end of the day
     * before.
     */
    public static Date beforeDateLastTime(Date date, int days) {
        return getDateEnd(addDays(date, days));
    }

    /**
     * Start (00:00) of the day {@code days} days after the date; 1 gives the start of the next
     * day.
     */
    public static Date beforeDateStartTime(Date date, int days) {
        return getDateStart(addDays(date, days));
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * The month's place in its quarter: 1, 2 or 3 (January, April, July, October give 1).
     */
    public static int getSeasonIndex(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.MONTH) % 3 + 1;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" with time of day, else "yyyy-MM-dd".
     */
    public static String long2Str(long time, boolean withTime) {
        return formatDate(time, withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", null);
    }

    /**
     * Moves the time onto the 15-minute grid (seconds dropped): up, so the result is never before
     * the input, or down. A time already on the grid stays.
     */
    public static long getNearTime(long time, boolean up) {
        // Zone offsets are whole quarter hours, so the epoch grid is also the local clock grid.
        long down = time - time % QUARTER_HOUR_MILLIS;
        if (up && down < time) {
            down += QUARTER_HOUR_MILLIS;
        }
        return down;
    }

    /**
     * Start time as shown on the create form, e.g. "05-20 周一 14:15".
     */
    public static String format2StartTime(long time) {
        return formatDate(time, "MM-dd", null) + " " + getWeekDay(time) + " " + formatDate(time, "HH:mm", null);
    }
}
