/*
 * Holds one project's record across its design, development, going-online and going-offline
 * stages, each with its own level, team, acceptor, reporter and times, plus counters and flags.
 * Lombok generates the accessors, equals, hashCode and toString, and Java serialization can carry
 * the object whole.
 */
package com.m5173.android.zxl.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class Project implements Serializable {

    /**
     * A fixed value keeps earlier serialized copies readable after recompiling; change it only
     * when old streams must be rejected.
     */
    private static final long serialVersionUID = 3326944336934261729L;

    private Long id;
    /** 项目名称 */
    private String projectName;
    /** 提议者Id */
    private Long promoterId;
    /** 提议者名称 */
    private String promoterName;
    /** 介绍 */
    private String introduce;
    /** 项目图片 */
    private String projectImages;
    /** 项目状态 */
    private Integer status;
    private Integer newProjectLevel;
    /** 项目负责人Id */
    private Long headId;
    /** 项目负责人 */
    private String headName;
    private String modaoUrl;
    /** 设计等级 */
    private Integer designLevel;
    /** 项目接纳者 */
    private Long designAcceptorId;
    private String designAcceptorName;
    /** 设计接纳者是否采纳总结 */
    private Boolean designAcceptorIsAdoptionSummary;
    /** 设计组 */
    private String designTeam;
    /**
     * The reporter is kept as an id plus a copied name, so renaming a person does not update this
     * record by itself.
     */
    private Long designReporterId;
    private String designReporterName;
    /** 设计报告时间 */
    private String designReportTime;
    /** 设计开始时间 */
    private Long designStartTime;
    /** 设计结束时间 */
    private Long designEndTime;
    /** 开发等级 */
    private Integer developLevel;
    /** 开发组 */
    private String developTeam;
    /** 项目接纳者 */
    private Long developAcceptorId;
    private String developAcceptorName;
    /** 开发接纳者是否采纳总结 */
    private Boolean developAcceptorIsAdoptionSummary;
    /** 项目上线负责人 */
    private Long onLineHeadId;
    private String onLineHeadName;
    /** 项目上线负责人是否采纳总结 */
    private Boolean onLineHeaderIsAdoptionSummary;

    /**
     * The report time below is a String, while the start and end times are Long, so they cannot be
     * compared directly.
     */
    private Long developReporterId;
    private String developReporterName;
    /** 开发报告时间 */
    private String developReportTime;
    /** 项目开发开始时间 */
    private Long developStartTime;
    /** 项目开发结束时间 */
    private Long developEndTime;
    /** 上线等级 */
    private Integer onLineLevel;

    /**
     * The online stage follows the same id-and-name reporter pair and String report time as the
     * design and development stages.
     */
    private Long onLineReporterId;
    private String onLineReporterName;
    /** 上线报告时间 */
    private String onLineReportTime;
    /** 项目上线时间 */
    private Long onLineTime;
    /** 下线等级 */
    private Integer offlineLevel;
    /** 下线时间 */
    private Long offlineTime;
    /** 创建时间 */
    private Long createTime;
    /** 更新时间 */
    private Long updateTime;
    /** 是否新项目 */
    private boolean newProject;
    /** 当前用户上报状态 */
    private Integer reporterStatus;
    /** 是否置顶 */
    private Boolean toTop;
    /** 最后上报时间 */
    private Long lastReportTime;
    /** 问题个数 */
    private Integer numberOfProblems;
    /** 已完成问题个数 */
    private Integer finishNumOfProblems;
}
