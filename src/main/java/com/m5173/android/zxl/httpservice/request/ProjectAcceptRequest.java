/*
 * Lombok data holder pairing a project and batch with a list of comment ids and a list of nested
 * problem entries, each holding content text and images.
 */
package com.m5173.android.zxl.httpservice.request;

import java.util.List;

import lombok.Data;

@Data
public class ProjectAcceptRequest {

    private Long projectId;

    private String batchNo;

    private List<Long> commentIdList;

    private List<ProblemVO> problemList;

    private Boolean isEdit;

    @Data
    public static class ProblemVO{
        private String commentContent;

        private String commentImages;
    }
}
