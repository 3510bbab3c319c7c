/**
 * Stand-in for the lzy image picker's grid screen (small working replacement, not the vendor's code): a plain list of
 * the device's MediaStore images, single or multiple choice up to ImagePicker's selectLimit, plus a "拍照" button
 * when showCamera is on (the extra "TAKE" opens the camera at once; the camera's thumbnail is used). Replies
 * resultCode 1004 with "extra_result_items" = ArrayList of ImageItem. Each reply file is a copy in the cache dir,
 * because callers delete the returned files after upload.
 */
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageGridActivity extends Activity {

    private static final int REQUEST_CAMERA = 1001;

    private final List<String> paths = new ArrayList<>();
    private ListView listView;
    private int limit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImagePicker picker = ImagePicker.getInstance();
        boolean multi = picker.isMultiMode();
        limit = multi ? Math.max(1, picker.getSelectLimit()) : 1;
        query();
        List<String> names = new ArrayList<>();
        for (String path : paths) {
            names.add(new File(path).getName());
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (picker.isShowCamera()) {
            Button camera = new Button(this);
            camera.setText("拍照");
            camera.setOnClickListener(v -> openCamera());
            root.addView(camera);
        }
        if (multi) {
            Button done = new Button(this);
            done.setText("完成");
            done.setOnClickListener(v -> replyChecked());
            root.addView(done);
        }
        listView = new ListView(this);
        listView.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, multi ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (!multi) {
                replyChecked();
            } else if (listView.getCheckedItemCount() > limit) {
                listView.setItemChecked(position, false);
                Toast.makeText(this, "最多选择" + limit + "张图片", Toast.LENGTH_SHORT).show();
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        if (savedInstanceState == null && getIntent().getBooleanExtra(ImagePicker.EXTRA_TAKE, false)) {
            openCamera();
        }
    }

    /**
     * Loads every MediaStore image into one list, newest first, whereas the library also groups
     * images by folder so the user can switch between albums.
     */
    private void query() {
        String[] columns = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).isFile()) {
                    paths.add(path);
                }
            }
        } catch (RuntimeException ignored) {
            // No readable media store (e.g. no permission): the list stays empty.
        }
    }

    private void openCamera() {
        try {
            // The library hands the camera a file to write the full-size photo into, but this stub
            // sends no output target, so only the small preview bitmap in the "data" extra comes
            // back to onActivityResult.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        } catch (RuntimeException e) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        Object photo = resultCode == RESULT_OK && data != null && data.getExtras() != null
                ? data.getExtras().get("data") : null;
        if (photo instanceof Bitmap) {
            File out = newCacheFile();
            try (OutputStream stream = new FileOutputStream(out)) {
                ((Bitmap) photo).compress(Bitmap.CompressFormat.JPEG, 90, stream);
                ArrayList<ImageItem> items = new ArrayList<>();
                items.add(item(out));
                reply(items);
                return;
            } catch (IOException ignored) {
                // Falls through like a cancelled shot.
            }
        }
        if (getIntent().getBooleanExtra(ImagePicker.EXTRA_TAKE, false)) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void replyChecked() {
        ArrayList<ImageItem> items = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < paths.size() && items.size() < limit; i++) {
            if (checked != null && checked.get(i)) {
                File copy = newCacheFile();
                try (InputStream in = new FileInputStream(paths.get(i));
                     OutputStream out = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    items.add(item(copy));
                } catch (IOException ignored) {
                    // An unreadable file is left out.
                }
            }
        }
        reply(items);
    }

    private File newCacheFile() {
        return new File(getCacheDir(), "picked_" + System.nanoTime() + ".jpg");
    }

    private static ImageItem item(File file) {
        ImageItem item = new ImageItem();
        item.path = file.getAbsolutePath();
        return item;
    }

    private void reply(ArrayList<ImageItem> items) {
        setResult(ImagePicker.RESULT_CODE_ITEMS, new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items));
        finish();
    }
}
