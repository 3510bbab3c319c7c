/*
 * Contract for querying problems and finishing one by id; both methods return void and report
 * outcomes through the callback.
 */
package com.m5173.android.zxl.httpservice;

import android.content.Context;

import com.m5173.android.zxl.callback.MyCallback;
import com.m5173.android.zxl.httpservice.request.QueryProblemRequest;

public interface IProblemService {

    void query(QueryProblemRequest request, Context context, MyCallback callback);

    void finish(Long id, Context context, MyCallback callback);
}
