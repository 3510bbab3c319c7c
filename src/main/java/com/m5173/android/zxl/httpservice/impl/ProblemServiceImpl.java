/*
 * Sends problem queries and completions from one eagerly created shared instance. Each method
 * builds a JSON string body and passes it, with the caller's context and callback, to
 * HttpUtils.commonPostOfJson for a fixed endpoint, so outcomes reach the caller only through that
 * callback.
 */
package com.m5173.android.zxl.httpservice.impl;

import android.content.Context;

import com.m5173.android.zxl.callback.MyCallback;
import com.m5173.android.zxl.httpservice.IProblemService;
import com.m5173.android.zxl.httpservice.request.QueryProblemRequest;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;

public class ProblemServiceImpl implements IProblemService {

    private static final IProblemService instance = new ProblemServiceImpl();

    private ProblemServiceImpl() {
    }

    public static IProblemService getInstance() {
        return instance;
    }

    @Override
    public void query(QueryProblemRequest request, Context context, MyCallback callback) {
        HttpUtils.commonPostOfJson(context,"https://app.example/api/problem/select",GsonUtils.toJson(request),callback);
    }

    @Override
    public void finish(Long id, Context context, MyCallback callback) {
        // The body is built by string concatenation rather than serialized: id 42 gives {"id":42},
        // and a null id gives {"id":null}.
        String params = "{\"id\":"+id+"}";
        HttpUtils.commonPostOfJson(context,"https://app.example/api/problem/finish",params,callback);
    }
}
