package com.m5173.android.zxl.model;

import lombok.Data;

/**
 * One system configuration entry; only its value is read.
 */
@Data
public class Dict {
    private String configValue;
}
