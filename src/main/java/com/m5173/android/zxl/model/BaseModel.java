package com.m5173.android.zxl.model;

import lombok.Data;

/**
 * Envelope of every server reply: {@code {"code": "00", "message": "...", "data": ...}}. A code of
 * "00" means success.
 */
@Data
public class BaseModel<T> {
    private String code;
    private String message;
    private T data;
}
