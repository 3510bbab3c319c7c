package com.m5173.android.zxl.model;

import java.util.List;

import lombok.Data;

/**
 * One group of the report list: the tasks sharing one approval type (0 execute overdue, 1 report
 * overdue, 2 both overdue, 3 not smooth, 4 smooth).
 */
@Data
public class ReportData {
    private Integer approvalType;
    private List<Task> taskList;
}
