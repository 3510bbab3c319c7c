/*
 * Holds one report's fields plus three lists of CommentResponse entries, so a report carries its
 * comments with it; Lombok @Data generates the accessors.
 */
package com.m5173.android.zxl.httpservice.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class ReportResponse implements Serializable{
    private Long id;
    private Long projectId;
    private String projectName;
    private Integer status;
    private String batchNo;
    private Long reporterId;
    private String reporterName;
    private Boolean reporterStatus;
    private String reportImages;
    private Long reportTime;
    private String reportContent;

    /**
     * The three comment lists are separate fields, and nothing in this class fills them or keeps
     * them in step.
     */
    private List<CommentResponse> childCommentList;
    private List<CommentResponse> noProblemCommentList;
    private List<CommentResponse> problemCommentList;
}
