/*
 * Task approval states keyed by integer code with display names.
 */
package com.m5173.android.zxl.enums;

/**
 * 任务状态枚举
 */

public enum TaskStatus {
    /**
     * 0:未审批 1:已取消 2:已完成
     */
    UNAPPROVED(0, "未审批"),
    CANCELLED(1, "已取消"),
    COMPLETED(2, "已完成");

    private int code;
    private String name;

    TaskStatus(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Linear scan of the three constants; for example 1 returns CANCELLED, and any code outside 0
     * to 2 throws IllegalArgumentException.
     */
    public static TaskStatus getTypeByCode(int code) {
        TaskStatus[] values = TaskStatus.values();
        for (TaskStatus taskStatus : values) {
            if (taskStatus.getCode() == code) {
                return taskStatus;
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
