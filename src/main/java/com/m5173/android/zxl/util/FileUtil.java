package com.m5173.android.zxl.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * File helpers. None of them throws checked exceptions; failures give null, "", an empty array
 * or false as documented per method.
 */
public class FileUtil {
    private static final String[] VIDEO_EXTENSIONS = {
            ".mp4", ".3gp", ".avi", ".mov", ".mkv", ".wmv", ".flv", ".rmvb", ".m4v", ".webm", ".mpeg", ".mpg", ".ts"};

    /**
     * JPEG bytes of the bitmap, quality stepped down by 10 (from 100, not below 10) until the
     * result is at most maxKb kilobytes. Never null: a null bitmap gives an empty array.
     */
    public static byte[] compressImage(Bitmap bitmap, int maxKb) {
        if (bitmap == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() / 1024 > maxKb && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    /**
     * Deletes a file, or a folder with everything in it. A missing path does nothing.
     */
    public static void delFolder(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The last path segment, e.g. "a.jpg" for "/sdcard/x/a.jpg"; "" for null.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The whole file; an empty array when it cannot be read.
     */
    public static byte[] readFile(String path) {
        if (path == null) {
            return new byte[0];
        }
        try (InputStream in = new FileInputStream(path)) {
            return readAll(in);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Whether the path or URL names a video, judged by its extension (query and fragment
     * ignored).
     */
    public static boolean isVideo(String url) {
        if (url == null) {
            return false;
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        path = path.toLowerCase(Locale.ROOT);
        for (String extension : VIDEO_EXTENSIONS) {
            if (path.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when the selection holds more than one video; any number of pictures is fine.
     */
    public static boolean checkOneVideo(List<LocalMedia> mediaList) {
        if (mediaList == null) {
            return true;
        }
        int videoCount = 0;
        for (LocalMedia media : mediaList) {
            if (PictureMimeType.isPictureType(media.getPictureType()) == PictureConfig.TYPE_VIDEO) {
                videoCount++;
            }
        }
        return videoCount <= 1;
    }

    /**
     * Deletes the picked picture's local file and tells the media scanner it is gone.
     */
    public static void deleteImageItem(Context context, ImageItem item) {
        if (item == null || item.path == null) {
            return;
        }
        File file = new File(item.path);
        if (file.exists() && file.delete()) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }

    /**
     * Text of a file in the app's private files folder; null when it does not exist or cannot
     * be read.
     */
    public static String readTextFile(Context context, String fileName) {
        try (InputStream in = context.openFileInput(fileName)) {
            return new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes (replaces) a file in the app's private files folder.
     */
    public static void writeTextFile(Context context, String content, String fileName) {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write((content == null ? "" : content).getBytes("UTF-8"));
        } catch (IOException e) {
            // The draft is simply not saved.
        }
    }

    /**
     * Deletes a file of the app's private files folder, if present.
     */
    public static void deleteFile(Context context, String fileName) {
        context.deleteFile(fileName);
    }

    /**
     * Draws the view, scaled by {@code scale}, into a bitmap and saves it to the gallery. False
     * when the view has no size yet or saving fails.
     */
    public static boolean saveBitmapFromView(Activity activity, View view, float scale) {
        int width = Math.round(view.getWidth() * scale);
        int height = Math.round(view.getHeight() * scale);
        if (width <= 0 || height <= 0) {
            return false;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(scale, scale);
            view.draw(canvas);
            String title = "IMG_" + System.currentTimeMillis();
            String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, title);
            return uri != null;
        } catch (Exception e) {
            return false;
        }
    }
}
