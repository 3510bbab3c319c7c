/*
 * Task type filter values keyed by integer code, where ALL with code 0 stands for every type.
 */
package com.m5173.android.zxl.enums;

/**
 * 任务类型枚举
 */

public enum TaskType {
    /**
     * 0;全部  1;待办  2;必做
     */
    ALL(0, "全部"),
    WAIT_DO(1, "待办"),
    MUST_DO(2, "必做");

    private int code;
    private String name;

    TaskType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Codes 0 to 2 resolve to a constant; anything else throws IllegalArgumentException.
     */
    public static TaskType getTypeByCode(int code) {
        TaskType[] values = TaskType.values();
        for (TaskType type : values) {
            if (type.getCode() == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("未能找到匹配的TaskType:" + code);
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
