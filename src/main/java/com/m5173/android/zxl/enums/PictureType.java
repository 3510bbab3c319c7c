/*
 * Media filter codes 0 to 3, where 0 selects all media and 1 to 3 pick image, video or audio.
 */
package com.m5173.android.zxl.enums;

/**
 * 媒体类型枚举
 */

public enum PictureType {
    TYPE_ALL(0, "全部"),
    TYPE_IMAGE(1, "图片"),
    TYPE_VIDEO(2, "视频"),
    TYPE_AUDIO(3, "音频");

    private int code;
    private String name;

    PictureType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Returns the constant whose code equals the argument; codes outside 0 to 3 throw
     * IllegalArgumentException.
     */
    public static PictureType getTypeByCode(int code) {
        PictureType[] values = PictureType.values();
        for (PictureType t : values) {
            if (t.getCode() == code) {
                return t;
            }
        }
        throw new IllegalArgumentException("未能找到匹配的ImageSource:" + code);
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
