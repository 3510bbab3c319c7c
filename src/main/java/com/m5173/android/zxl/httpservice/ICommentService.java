/*
 * Contract for submitting a comment; add returns nothing, so results come back through the
 * callback.
 */
package com.m5173.android.zxl.httpservice;

import android.content.Context;

import com.m5173.android.zxl.callback.MyCallback;
import com.m5173.android.zxl.httpservice.request.CommentAddRequest;

public interface ICommentService {

    void add(CommentAddRequest request, Context context, MyCallback callback);
}
