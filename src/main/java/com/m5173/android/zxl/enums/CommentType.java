/*
 * Maps integer codes 0 and 1 to a no-problem or has-problem comment type, each with a display
 * name.
 */
package com.m5173.android.zxl.enums;

public enum CommentType {
    NO_PROBLEM(0, "没问题"),
    HAS_PROBLEM(1, "有问题");

    private int code;
    private String name;

    CommentType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Scans values() in order and returns the first code match; any other code, such as 2, throws
     * IllegalArgumentException.
     */
    public static CommentType getTypeByCode(int code) {
        CommentType[] values = CommentType.values();
        for (CommentType t : values) {
            if (t.getCode() == code) {
                return t;
            }
        }
        throw new IllegalArgumentException("未能找到匹配的CommentType:" + code);
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
