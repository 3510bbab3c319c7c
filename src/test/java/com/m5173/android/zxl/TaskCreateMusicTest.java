/*
 * Drives the alarm-sound chooser under Robolectric, from the settings screen to the music screen
 * and back. A fake media-store provider supplies three audio rows, and a create listener records
 * every MediaPlayer the app makes, so the newest player is always last in the list. The test
 * checks which rows are listed and how each tap plays its file and releases the previous player.
 * It also checks how selection toggles, that confirming saves the chosen path, and that reopening
 * marks that row again.
 */
package com.m5173.android.zxl;

import static com.m5173.android.zxl.TaskCreateJobsTest.item;
import static com.m5173.android.zxl.TaskCreateJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.m5173.android.zxl.activity.MusicActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.fragment.MeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class TaskCreateMusicTest extends AppTestBase {

    /** The device's media store, holding three audio files. */
    public static class Media extends ContentProvider {
        /**
         * Ignores the uri, selection, args and order and returns the same three rows for every
         * query. Values are given positionally, so the caller's projection must name exactly four
         * columns in the order name, path, size in bytes, duration in ms. MatrixCursor.addRow
         * throws IllegalArgumentException on any other count.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"晨光.mp3", "/sdcard/Music/晨光.mp3", 204800L, 65000});
            // The 1024-byte, 3000 ms row is never listed: the screen settles on two items, the
            // other two rows.
            cursor.addRow(new Object[]{"ring_01.mp3", "/sdcard/Music/ring_01.mp3", 1024L, 3000});
            cursor.addRow(new Object[]{"闹钟 铃声.ogg", "/sdcard/Ringtones/闹钟 铃声.ogg", 51200L, 3725000});
            return cursor;
        }

        /**
         * onCreate returns true so Robolectric treats the provider as loaded. The other operations
         * are inert because the screen only queries.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Opens the music screen the way a user does. It clicks the settings row, takes the intent the
     * settings activity started and builds MusicActivity from it. The list fills asynchronously,
     * so it waits for two items before returning the RecyclerView.
     */
    private RecyclerView openFromSettings() {
        MeFragment settings = Robolectric.buildActivity(MeFragment.class).setup().get();
        click(view(settings, R.id.musicLLay));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        MusicActivity music = Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
        RecyclerView rows = view(music, R.id.musicRView);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        return rows;
    }

    /**
     * The selectImg check mark acts as the selection flag: VISIBLE means the row is the chosen
     * sound.
     */
    private static int mark(RecyclerView rows, int position) {
        return item(rows, position).findViewById(R.id.selectImg).getVisibility();
    }

    @Test
    public void chooseTheAlarmSound() throws Exception {
        // Registers the fake provider under the media store's authority, so the app's audio query
        // reaches Media.query.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Every data source reports a 5000 ms duration with zero preparation delay, so prepare
        // completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The ringer is not silent.
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        login("王五", "123456");
        RecyclerView rows = openFromSettings();
        // Size and duration are derived from the cursor. 204800 / 1024 = 200k, and 65000 ms = 1
        // min 5 s, which gives 00:01:05. The file extension is dropped from the name.
        assertEquals("晨光 200k | 00:01:05", text(item(rows, 0), R.id.nameText) + " " + text(item(rows, 0), R.id.infoText));
        // 51200 / 1024 = 50k, and 3725000 ms = 3725 s = 1 h 2 min 5 s, which gives 01:02:05. The
        // space inside the name is kept.
        assertEquals("闹钟 铃声 50k | 01:02:05", text(item(rows, 1), R.id.nameText) + " " + text(item(rows, 1), R.id.infoText));
        // Nothing is preselected before any sound has been saved.
        assertEquals(View.INVISIBLE, mark(rows, 0));

        click(item(rows, 0));
        // Each tap creates a new player, so the last entry in players is the one just started.
        MediaPlayer first = players.get(players.size() - 1);
        assertEquals(State.STARTED, shadowOf(first).getState());
        // The player plays the path column of the tapped row.
        assertEquals(DataSource.toDataSource("/sdcard/Music/晨光.mp3"), shadowOf(first).getDataSource());
        click(item(rows, 1));
        MediaPlayer second = players.get(players.size() - 1);
        assertEquals(State.STARTED, shadowOf(second).getState());
        // Starting the second sound moves the first player to END, so it has been released, not
        // just paused.
        assertEquals(State.END, shadowOf(first).getState());
        // Selection is single: choosing row 1 leaves row 0 unmarked.
        assertEquals(View.INVISIBLE, mark(rows, 0));
        // A second tap deselects the row; a third selects it again.
        click(item(rows, 1));
        assertEquals(View.INVISIBLE, mark(rows, 1));
        click(item(rows, 1));
        assertEquals(View.VISIBLE, mark(rows, 1));
        // Confirming finishes the screen and releases the player still playing.
        click(view((MusicActivity) rows.getContext(), R.id.confirmText));
        assertTrue(((MusicActivity) rows.getContext()).isFinishing());
        assertEquals(State.END, shadowOf(players.get(players.size() - 1)).getState());
        // The choice is stored under the "music" key of the common shared preferences. The check
        // only requires the saved value to contain the chosen path.
        String saved = MyApplication.getSharedPreCommon().getString("music", "");
        assertTrue(saved, saved.contains("/sdcard/Ringtones/闹钟 铃声.ogg"));

        // A fresh screen reads the saved value back and marks the ringtone row, not the first row.
        rows = openFromSettings();
        assertEquals(View.VISIBLE, mark(rows, 1));
        assertEquals(View.INVISIBLE, mark(rows, 0));
    }
}
