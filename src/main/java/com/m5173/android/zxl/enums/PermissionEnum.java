/*
 * Permission keys for project and team actions, each a string code of the form module:action plus
 * a display name.
 */
package com.m5173.android.zxl.enums;

public enum PermissionEnum {
    /**
     * 项目添加
     */
    PROJECT_ADD("app-project:add", "项目添加"),
    /**
     * 项目编辑
     */
    PROJECT_EDIT("app-project:edit", "项目编辑"),
    /**
     * 项目采纳总结
     */
    PROJECT_ACCEPT("app-project:accept", "项目采纳总结"),
    /**
     * 团队添加
     */
    TEAM_ADD("app-team:add", "团队添加"),
    /**
     * 团队编辑
     */
    TEAM_EDIT("app-team:edit", "团队编辑"),
    /**
     * 团队删除
     */
    TEAM_DEL("app-team:del", "团队删除");

    private String code;
    private String name;

    PermissionEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * No lookup from code back to constant exists here, so callers match permissions by comparing
     * this string.
     */
    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
