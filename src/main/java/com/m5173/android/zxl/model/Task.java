/*
 * Carries one task's data as a plain Serializable bean, with wrapper-typed fields so unset values
 * stay null rather than zero or false.
 */
package com.m5173.android.zxl.model;

import java.io.Serializable;

import lombok.Data;

/**
 * Lombok generates accessors, toString, and equals and hashCode over every instance field, so two
 * tasks are equal only when all values match.
 */
@Data
public class Task implements Serializable {
	/**
	 * Fixed so serialized tasks still deserialize after compatible field changes.
	 */
	private static final long serialVersionUID = 2728274149420262559L;
	private Long id;
	private Integer type;
	private Integer subType;
	private Long templateId;
	private Integer status;
	private Long parentId;
	private String introduce;
	private String images;
	private String executorName;
	private Long executorId;
	private String creatorName;
	private Long creatorId;
	private String weekDays;
	private Long createTime;
	private Long updateTime;
	private Long startTime;
	private Long endTime;
	private Integer useTime;
	private Integer alarmClock;
	private Integer imageSource;
	private Integer reportStatus;
	private String reportContent;
	private String reportImages;
	private String reportAddress;
	private Long executeTime;
	private Long reportTime;
	private Long finishTime;
	private Integer executeUseTime;
	private Integer executeOvertime;
	private Integer reportOvertime;
	private Integer approveUseTime;
	private Boolean isHolidayTask;
	private Boolean isSystemCreate;
	private Boolean canDo;
	private Long approveId;
	private String approveName;

}
