package com.m5173.android.zxl.model;

import lombok.Data;

/**
 * One team member's column in the team statistics grid.
 */
@Data
public class Statistics {
    /**
     * Numeric id as text; a JSON number is read into it as well.
     */
    private String userId;
    private String userName;
    private Integer score;
    private Integer executeOvertime;
    private Integer reportOvertime;
    private Integer taskNum;
    private Integer backlogNum;
    private Integer mustDoNum;
    private Integer finishNum;
    private Integer unFinishNum;
    /**
     * The averages are rounded for display, so they are primitive and read as 0 when absent.
     */
    private double saturability;
    private double avgApprove;
    private double avgBacklog;
    private double avgMust;
}
