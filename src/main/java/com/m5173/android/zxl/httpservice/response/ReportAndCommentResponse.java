/*
 * Groups a list of reports with a list of problems in one serializable object with
 * Lombok-generated accessors.
 */
package com.m5173.android.zxl.httpservice.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class ReportAndCommentResponse implements Serializable{
    private List<ReportResponse> reportList;
    private List<ProblemResponse> problemList;
}
