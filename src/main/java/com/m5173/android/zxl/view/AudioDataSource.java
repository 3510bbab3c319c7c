package com.m5173.android.zxl.view;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.m5173.android.zxl.model.AudioItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's audio files from MediaStore on a background thread and hands the list to the
 * listener later, on the main thread. With a path only files under that folder are listed; null
 * lists them all.
 */
public class AudioDataSource {

    private static final String[] AUDIO_PROJECTION = {
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DURATION
    };

    private OnAudioLoadedListener loadedListener;

    public interface OnAudioLoadedListener {
        void onAudioLoaded(List<AudioItem> audios);
    }

    public AudioDataSource(FragmentActivity activity, String path, OnAudioLoadedListener loadedListener) {
        this.loadedListener = loadedListener;
        final ContentResolver resolver = activity.getContentResolver();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final List<AudioItem> audios = queryAudios(resolver, path);
            mainHandler.post(() -> {
                if (this.loadedListener != null) {
                    this.loadedListener.onAudioLoaded(audios);
                }
            });
        }, "AudioDataSource").start();
    }

    private static List<AudioItem> queryAudios(ContentResolver resolver, String path) {
        List<AudioItem> audios = new ArrayList<>();
        String selection = null;
        String[] selectionArgs = null;
        if (path != null) {
            selection = MediaStore.Audio.Media.DATA + " like ?";
            selectionArgs = new String[]{path + "%"};
        }
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_PROJECTION,
                    selection, selectionArgs, MediaStore.Audio.Media.DISPLAY_NAME + " ASC");
            if (cursor == null) {
                return audios;
            }
            while (cursor.moveToNext()) {
                AudioItem item = new AudioItem();
                item.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                item.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                item.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                item.duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                // Rows without a file path cannot be played, so they are left out.
                if (item.path != null) {
                    audios.add(item);
                }
            }
        } catch (SecurityException e) {
            // Without the storage permission the list is simply empty.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return audios;
    }
}
