/*
 * Lombok data holder describing a project, its two status fields and a list of nested Content
 * entries, each pairing report text with report images.
 */
package com.m5173.android.zxl.httpservice.request;

import java.util.List;

import lombok.Data;

@Data
public class ProjectReportRequest {

    private Long projectId;

    private String projectName;

    private Integer status;

    private Boolean reporterStatus;

    private List<Content> reportList;

    @Data
    public static class Content{

        private String reportContent;

        private String reportImages;

    }
}
