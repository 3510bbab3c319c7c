/**
 * Stand-in for the PictureSelector library's picker screen (small working replacement, not the vendor's code): a plain
 * list of the device's MediaStore media (images, or images and videos for ofAll). "完成" replies RESULT_OK with the
 * chosen LocalMedia; when cropping was asked, each image is centre-cropped to the cropWH ratio (square by default),
 * scaled with the Bitmap APIs and written into the cache dir as cutPath.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The library's picker is a grid; this screen shows file names only, with no thumbnails, preview,
 * camera or compression.
 */
public class PictureSelectorActivity extends Activity {

    static final String EXTRA_MIME_TYPE = "picture_mime_type";
    static final String EXTRA_MAX_SELECT = "picture_max_select";
    static final String EXTRA_CROP = "picture_crop";
    static final String EXTRA_CROP_W = "picture_crop_w";
    static final String EXTRA_CROP_H = "picture_crop_h";
    static final String EXTRA_SINGLE = "picture_single";

    private final List<LocalMedia> media = new ArrayList<>();
    private ListView listView;
    private int maxSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxSelect = Math.max(1, getIntent().getIntExtra(EXTRA_MAX_SELECT, 9));
        boolean single = maxSelect == 1 || getIntent().getBooleanExtra(EXTRA_SINGLE, false);

        // 0 all (images and videos), 1 images, 2 videos, 3 audio.
        int mimeType = getIntent().getIntExtra(EXTRA_MIME_TYPE, PictureMimeType.ofAll());
        if (mimeType == 0 || mimeType == PictureConfig.TYPE_IMAGE) {
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        if (mimeType == 0 || mimeType == PictureConfig.TYPE_VIDEO) {
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        if (mimeType == PictureConfig.TYPE_AUDIO) {
            query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        }
        List<String> names = new ArrayList<>();
        for (LocalMedia m : media) {
            names.add(new File(m.getPath()).getName());
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(v -> reply());
        root.addView(done);
        listView = new ListView(this);
        listView.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, single ? android.R.layout.simple_list_item_single_choice
                : android.R.layout.simple_list_item_multiple_choice, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (single) {
                reply();
            } else if (listView.getCheckedItemCount() > maxSelect) {
                listView.setItemChecked(position, false);
                Toast.makeText(this, "最多选择" + maxSelect + "个", Toast.LENGTH_SHORT).show();
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void query(Uri uri) {
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};
        try (Cursor cursor = getContentResolver().query(uri, columns, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).isFile()) {
                    media.add(new LocalMedia(path, cursor.getString(1)));
                }
            }
        } catch (RuntimeException ignored) {
            // No readable media store (e.g. no permission): the list stays empty.
        }
    }

    private void reply() {
        ArrayList<LocalMedia> chosen = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < media.size() && chosen.size() < maxSelect; i++) {
            if (checked != null && checked.get(i)) {
                chosen.add(media.get(i));
            }
        }
        // Cropping runs without showing any screen when the result is sent back; the library
        // instead hands each image to its interactive UCrop editor.
        if (getIntent().getBooleanExtra(EXTRA_CROP, false)) {
            for (LocalMedia m : chosen) {
                if (PictureMimeType.isPictureType(m.getPictureType()) == PictureConfig.TYPE_IMAGE) {
                    crop(m, getIntent().getIntExtra(EXTRA_CROP_W, 0), getIntent().getIntExtra(EXTRA_CROP_H, 0));
                }
            }
        }
        setResult(RESULT_OK, PictureSelector.putIntentResult(chosen));
        finish();
    }

    /** Writes the centre of the image, at the width:height ratio and scaled to that size, into the cache dir. */
    private void crop(LocalMedia m, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(m.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return;
        }
        int w = width > 0 ? width : Math.min(options.outWidth, options.outHeight);
        int h = height > 0 ? height : w;
        int sample = 1;
        while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap source = BitmapFactory.decodeFile(m.getPath(), options);
        if (source == null) {
            return;
        }
        int cropW = source.getWidth();
        int cropH = source.getHeight();
        if ((long) cropW * h > (long) cropH * w) {
            cropW = Math.max(1, (int) ((long) cropH * w / h));
        } else {
            cropH = Math.max(1, (int) ((long) cropW * h / w));
        }
        Bitmap centre = Bitmap.createBitmap(source, (source.getWidth() - cropW) / 2,
                (source.getHeight() - cropH) / 2, cropW, cropH);
        Bitmap scaled = Bitmap.createScaledBitmap(centre, w, h, true);
        File out = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + "_" + m.hashCode() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            m.setCutPath(out.getAbsolutePath());
            m.setCut(true);
        } catch (IOException ignored) {
            // The original stays uncropped.
        }
    }
}
