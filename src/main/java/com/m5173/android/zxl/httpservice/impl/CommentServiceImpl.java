/*
 * Sends comment submissions from one eagerly created shared instance. The request is serialized
 * with GsonUtils.toJson and passed, with the caller's context and callback, to
 * HttpUtils.commonPostOfJson for a fixed comment endpoint.
 */
package com.m5173.android.zxl.httpservice.impl;

import android.content.Context;

import com.m5173.android.zxl.callback.MyCallback;
import com.m5173.android.zxl.httpservice.ICommentService;
import com.m5173.android.zxl.httpservice.request.CommentAddRequest;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.util.HttpUtils;

public class CommentServiceImpl implements ICommentService {

    private static final ICommentService instance = new CommentServiceImpl();

    /**
     * Private, so getInstance is the only way to obtain the shared object.
     */
    private CommentServiceImpl() {
    }

    public static ICommentService getInstance() {
        return instance;
    }

    @Override
    public void add(CommentAddRequest request, Context context, MyCallback callback) {
        HttpUtils.commonPostOfJson(context,"https://app.example/api/comment/add",GsonUtils.toJson(request),callback);
    }
}
