/*
 * Holds one comment's fields as a serializable bean, with Lombok @Data generating getters,
 * setters, equals, hashCode and toString.
 */
package com.m5173.android.zxl.httpservice.response;

import java.io.Serializable;

import lombok.Data;

@Data
public class CommentResponse implements Serializable{
    private Long id;
    private Long projectId;
    private Long reportId;
    private String batchNo;
    private Integer type;
    private Long commentatorId;
    private String commentatorName;
    private Long commentTime;
    private String commentContent;
    private String commentImages;
    private Boolean adopt;
}
