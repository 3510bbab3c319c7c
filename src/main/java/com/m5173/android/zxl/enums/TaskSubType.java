/*
 * Task recurrence kinds, from a one-off to-do (code 0) through daily, weekly, monthly and
 * quarterly (codes 1 to 4).
 */
package com.m5173.android.zxl.enums;

/**
 * 任务子类型
 */

public enum TaskSubType {
    WAIT(0, "待办"),
    DAILY(1, "每日"),
    WEEKLY(2, "每周"),
    MONTHLY(3, "每月"),
    QUARTERLY(4, "每季");

    private int code;
    private String name;

    TaskSubType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Returns the matching constant or throws IllegalArgumentException for codes outside 0 to 4.
     */
    public static TaskSubType getTypeByCode(int code) {
        TaskSubType[] values = TaskSubType.values();
        for (TaskSubType subType : values) {
            if (subType.getCode() == code) {
                return subType;
            }
        }
        throw new IllegalArgumentException("未能找到匹配的TaskStatusType:" + code);
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
