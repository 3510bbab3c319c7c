/*
 * Request body for adding a comment; Lombok @Data generates its accessors, equals, hashCode and
 * toString.
 */
package com.m5173.android.zxl.httpservice.request;

import lombok.Data;

@Data
public class CommentAddRequest {

    private Long projectId;

    private Long reportId;

    private String batchNo;

    private Integer type;

    private String commentContent;

    private String commentImages;
}
