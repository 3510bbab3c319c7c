package com.m5173.android.zxl.model;

import com.m5173.android.zxl.httpservice.response.ProblemResponse;
import com.m5173.android.zxl.httpservice.response.ReportResponse;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * One report batch of a project: its reports (newest first) and the problems raised on them. It
 * travels as a Serializable Intent extra.
 */
@Data
public class ReportAndCommentVO implements Serializable {
    private List<ReportResponse> reportList;
    private List<ProblemResponse> problemList;
}
