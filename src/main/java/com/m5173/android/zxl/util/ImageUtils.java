/*
 * Loads images into ImageViews with Glide and builds avatar URLs for the image storage service;
 * network URLs pass through HttpUtils.toBackend first, so images follow the same backend
 * redirection as requests.
 */
package com.m5173.android.zxl.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.m5173.android.zxl.R;

import java.text.MessageFormat;

public class ImageUtils {

    public static void loadImage(Context context, String url, int defaultImg, ImageView imageView, Transformation<Bitmap>... transformation) {
        // The default image is shown as a thumbnail while the real one loads, with the same
        // transformations applied.
        RequestBuilder<Drawable> defaultImageBuilder = Glide.with(context).load(defaultImg).transform(transformation);
        // When the default is the head placeholder, both memory and disk caching are skipped, so
        // every such load fetches from the network again; other images cache everything.
        RequestBuilder<Drawable> imageBuilder = Glide.with(context).load(HttpUtils.toBackend(url)).thumbnail(defaultImageBuilder)
                .skipMemoryCache(defaultImg == R.mipmap.default_head)
                .diskCacheStrategy(defaultImg == R.mipmap.default_head ? DiskCacheStrategy.NONE : DiskCacheStrategy.ALL);
        // With no transformations the image is kept at its original pixel size instead of being
        // resized to the view.
        if (transformation.length == 0) {
            imageBuilder.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(imageView);
        } else {
            imageBuilder.transform(transformation).into(imageView);
        }
    }

    public static void loadImage(Context context, int resourceId, ImageView imageView, Transformation<Bitmap>... transformation) {
        Glide.with(context).load(resourceId).transform(transformation).into(imageView);
    }

    public static String getHeadImgStr(Context context, Long headImgId, boolean constrict) {
        if (headImgId == null) {
            return "";
        }
        // With constrict set, the query auto-orients the image and scales it to fit within 300 by
        // 300 pixels.
        String urlPattern = "https://oss.example/avatar-bucket/avatar-{0}.jpg"
                + (constrict ? "?x-oss-process=image/auto-orient,0/resize,m_lfit,h_300,w_300" : "");
        // The id is passed as a string because MessageFormat would format a Long with grouping
        // separators; id 12345 yields "avatar-12345.jpg" rather than "avatar-12,345.jpg".
        return MessageFormat.format(urlPattern, String.valueOf(headImgId));
    }
}
