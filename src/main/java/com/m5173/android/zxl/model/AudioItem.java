package com.m5173.android.zxl.model;

/**
 * A local audio file offered as the alarm sound. It is saved as JSON in the preferences, and
 * {@code path} is a content or file URI string that Uri.parse accepts.
 */
public class AudioItem {
    public String name;
    public String path;
    /**
     * Size in bytes.
     */
    public long size;
    /**
     * Duration in milliseconds.
     */
    public int duration;
}
