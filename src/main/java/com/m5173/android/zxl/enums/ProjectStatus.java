/*
 * Project lifecycle stages keyed by integer code, plus ALL with code -1 for selecting every stage.
 */
package com.m5173.android.zxl.enums;

/**
 * 项目状态枚举
 */

public enum ProjectStatus {
    /**
     * -1:全部 0:新立项 1:设计中 2:开发中 3:已上线 4:已下线
     */
    ALL(-1, "全部"),
    NEW_PROJECT(0, "新立项"),
    DESIGN(1, "设计中"),
    DEVELOPING(2, "开发中"),
    ON_LINE(3, "已上线"),
    OFF_LINE(4, "已下线");

    private int code;
    private String name;

    ProjectStatus(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Code -1 resolves to ALL like any other constant; ordinals run one ahead of codes (ALL is
     * ordinal 0), so persist getCode rather than the ordinal.
     */
    public static ProjectStatus getTypeByCode(int code) {
        ProjectStatus[] values = ProjectStatus.values();
        for (ProjectStatus projectStatus : values) {
            if (projectStatus.getCode() == code) {
                return projectStatus;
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
