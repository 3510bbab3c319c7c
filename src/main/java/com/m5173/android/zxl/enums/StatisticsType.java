/*
 * Time ranges for work-status statistics: history, today and the next seven days, each with an
 * integer code.
 */
package com.m5173.android.zxl.enums;

/**
 * 工作状态统计的时间范围
 */

public enum StatisticsType {
    /**
     * Declaration order differs from code order, so TODAY has ordinal 1 but code 0; convert with
     * getCode and getTypeByCode, not ordinal().
     */
    HISTORY(1, "历史"),
    TODAY(0, "今天"),
    FUTURE(2, "未来7天");

    private int code;
    private String name;

    StatisticsType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public static StatisticsType getTypeByCode(int code) {
        StatisticsType[] values = StatisticsType.values();
        for (StatisticsType t : values) {
            if (t.getCode() == code) {
                return t;
            }
        }
        throw new IllegalArgumentException("未能找到匹配的StatisticsType:" + code);
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }


}
