/*
 * Pairs each image source, camera or gallery, with an integer code, 1 or 2, and a display label.
 */
package com.m5173.android.zxl.enums;

/**
 * 图片来源枚举
 */

public enum ImageSource {
    CAMERA(1, "仅支持拍照"),
    GALLERY(2, "相册");

    private int code;
    private String name;

    ImageSource(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Linear lookup from code to constant; code 0 or any value outside 1 and 2 throws
     * IllegalArgumentException rather than returning null.
     */
    public static ImageSource getTypeByCode(int code) {
        ImageSource[] values = ImageSource.values();
        for (ImageSource t : values) {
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
