package com.m5173.android.zxl.model;

import lombok.Data;

/**
 * A scheduled task alarm: the task, when the alarm is set to go off, and when it was actually
 * shown (0 while it has not been shown).
 */
@Data
public class Alarm {
    private Task task;
    private long triggerAtMillis;
    private long showTime;
}
