package com.m5173.android.zxl.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lzy.imagepicker.loader.ImageLoader;

import java.io.File;

/**
 * The image picker's loader: shows local image files with Glide.
 */
public class MyImageLoader implements ImageLoader {

    /** Application context of the last load, so clearMemoryCache can reach Glide. */
    private transient Context appContext;

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        appContext = activity.getApplicationContext();
        // Thumbnails are decoded at the size the picker asks for.
        Glide.with(activity)
                .load(Uri.fromFile(new File(path)))
                .apply(new RequestOptions().override(width, height).centerCrop())
                .into(imageView);
    }

    @Override
    public void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height) {
        appContext = activity.getApplicationContext();
        // The preview keeps the picture's proportions and takes its size from the view.
        Glide.with(activity)
                .load(Uri.fromFile(new File(path)))
                .into(imageView);
    }

    @Override
    public void clearMemoryCache() {
        if (appContext != null) {
            Glide.get(appContext).clearMemory();
        }
    }
}
