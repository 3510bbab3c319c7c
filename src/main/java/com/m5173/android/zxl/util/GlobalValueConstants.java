package com.m5173.android.zxl.util;

public class GlobalValueConstants {
    /**
     * HTTP status of a missing resource (Not Found).
     */
    public static final int HTTP_STATUS_NOT_EXIST = 404;
}
