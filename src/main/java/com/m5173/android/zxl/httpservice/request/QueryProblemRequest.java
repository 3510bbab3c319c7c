/*
 * Filter and paging fields; ProblemServiceImpl.query serializes the whole object as its request
 * body.
 */
package com.m5173.android.zxl.httpservice.request;

import lombok.Data;

@Data
public class QueryProblemRequest {

    private Long projectId;

    private Long reportId;

    private String batchNo;

    private Integer status;

    private Integer pageIndex;

    private Integer pageSize;
}
