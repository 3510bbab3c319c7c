/*
 * Two-state problem status, pending as code 0 and processed as code 1, with display names.
 */
package com.m5173.android.zxl.enums;

/**
 * 问题状态枚举
 */

public enum ProblemStatus {
    PENDING(0, "待处理"),
    PROCESSED(1, "已完成");

    private int code;
    private String name;

    ProblemStatus(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Callers passing codes outside 0 and 1 must expect an IllegalArgumentException, since no
     * default constant is returned.
     */
    public static ProblemStatus getTypeByCode(int code) {
        ProblemStatus[] values = ProblemStatus.values();
        for (ProblemStatus t : values) {
            if (t.getCode() == code) {
                return t;
            }
        }
        throw new IllegalArgumentException("未能找到匹配的ProblemStatus:" + code);
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
