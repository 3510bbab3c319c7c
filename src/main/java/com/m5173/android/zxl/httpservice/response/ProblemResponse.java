/*
 * Carries one problem's fields, including its status and its creation, update and finish times, as
 * a serializable Lombok @Data bean; all fields are boxed types and so may be null.
 */
package com.m5173.android.zxl.httpservice.response;

import java.io.Serializable;

import lombok.Data;

@Data
public class ProblemResponse implements Serializable{
    private Long id;
    private Long projectId;
    private Long reportId;
    private String batchNo;
    private Integer status;
    private Long commentatorId;
    private String commentatorName;
    private String commentContent;
    private String commentImages;
    private Long createTime;
    private Long updateTime;
    private Long finishTime;
}
