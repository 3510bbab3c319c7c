/*
 * Personal report states keyed by integer codes starting at 1, each with a full name and a shorter
 * display label.
 */
package com.m5173.android.zxl.enums;

/**
 * 个人汇报状态枚举
 */

public enum TaskReportStatus {
    /**
     * 1未执行 2 未汇报 3 顺利 4 不顺利
     */
    NOT_EXECUTE(1, "未执行", "未执行"),
    NOT_REPORT(2, "未汇报", "未汇报"),
    SMOOTHLY(3, "顺利", "顺"),
    NOT_SMOOTHLY(4, "不顺利", "不顺");

    private int code;
    private String name;
    /**
     * Short label for compact display; it equals name for the first two states and is shortened
     * for the last two.
     */
    private String showName;

    TaskReportStatus(int code, String name, String showName) {
        this.code = code;
        this.name = name;
        this.showName = showName;
    }

    /**
     * Code 0 or any value above 4 throws IllegalArgumentException.
     */
    public static TaskReportStatus getTypeByCode(int code) {
        TaskReportStatus[] values = TaskReportStatus.values();
        for (TaskReportStatus status : values) {
            if (status.getCode() == code) {
                return status;
            }
        }
        throw new IllegalArgumentException("未能找到匹配的TaskReportStatus:" + code);
    }

    public int getCode() {
        return code;
    }

    public String getShowName() {
        return showName;
    }

    public String getName() {
        return name;
    }
}
