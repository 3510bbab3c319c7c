package com.m5173.android.zxl.util;

/**
 * Broadcast actions used inside the app. Each value is distinct.
 */
public class CommonConstants {
    /**
     * The user was logged out; open screens close.
     */
    public static final String BD_LOGOUT = "com.m5173.android.zxl.BD_LOGOUT";
    /**
     * A task changed; extra "task" (Task).
     */
    public static final String BD_TASK_CHANGE = "com.m5173.android.zxl.BD_TASK_CHANGE";
    /**
     * A project changed; optional extra "projectId" (long).
     */
    public static final String BD_PROJECT_CHANGE = "com.m5173.android.zxl.BD_PROJECT_CHANGE";
    /**
     * A task alarm went off; extra "taskId" (long).
     */
    public static final String BD_ALARM = "com.m5173.android.zxl.BD_ALARM";
    /**
     * Midnight passed; the day's alarms are set again.
     */
    public static final String BD_ZERO = "com.m5173.android.zxl.BD_ZERO";
    /**
     * Querying the day's tasks failed; the query is retried.
     */
    public static final String BD_QUERY_TASK_FAIL = "com.m5173.android.zxl.BD_QUERY_TASK_FAIL";
}
