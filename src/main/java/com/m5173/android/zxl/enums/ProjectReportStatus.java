/*
 * Project report states keyed by integer code, with a display name for each.
 */
package com.m5173.android.zxl.enums;

/**
 * 项目汇报状态枚举
 */

public enum ProjectReportStatus {
    /**
     * 0:未汇报 1:顺利 2:不顺利
     */
    NO_STATUS(0, "未汇报"),
    SMOOTHLY(1, "顺利"),
    NO_SMOOTHLY(2, "不顺利");

    private int code;
    private String name;

    ProjectReportStatus(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Searches the three constants in declaration order; for example code 2 returns NO_SMOOTHLY,
     * while 3 throws IllegalArgumentException.
     */
    public static ProjectReportStatus getTypeByCode(int code) {
        ProjectReportStatus[] values = ProjectReportStatus.values();
        for (ProjectReportStatus status : values) {
            if (status.getCode() == code) {
                return status;
            }
        }
        throw new IllegalArgumentException("未能找到匹配的ProjectStatus:" + code);
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
