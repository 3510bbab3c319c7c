/*
 * Lets the user pick a sound from audio found by AudioDataSource and stores the choice as JSON
 * under the "music" shared preference. initView starts the audio load, reads any saved choice and
 * binds the adapter to audioList, which onAudioLoaded refills in place. Confirm saves the
 * adapter's selection and back does not; both stop playback before finishing.
 */
package com.m5173.android.zxl.activity;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.MusicAdapter;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.model.AudioItem;
import com.m5173.android.zxl.util.GsonUtils;
import com.m5173.android.zxl.view.AudioDataSource;
import com.m5173.android.zxl.view.MyLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class MusicActivity extends BaseFragmentActivity implements View.OnClickListener,
        AudioDataSource.OnAudioLoadedListener {

    /**
     * The same list object is handed to the adapter, so it is cleared and refilled rather than
     * replaced, and the adapter is told of changes.
     */
    private List<AudioItem> audioList = new ArrayList<>();
    private MusicAdapter musicAdapter;
    /**
     * Previously saved choice, marked as selected in the adapter; null when nothing is stored.
     */
    private AudioItem audio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        initView();
    }

    private void initView() {

        new AudioDataSource(this, null, this);  //加载 audio 数据

        ImageView backImg = findViewById(R.id.backImg);
        RecyclerView musicRView = findViewById(R.id.musicRView);
        TextView confirmText = findViewById(R.id.confirmText);
        backImg.setOnClickListener(this);
        confirmText.setOnClickListener(this);

        String music = MyApplication.getSharedPreCommon().getString("music", "");
        // An empty value, including the "" that saveMusic writes when nothing is selected, leaves
        // no preselected item.
        if (!TextUtils.isEmpty(music)) {
            audio = GsonUtils.fromJson(music, AudioItem.class);
        }

        musicAdapter = new MusicAdapter(mActivity, audioList);
        musicAdapter.setSelectAudio(audio);
        musicRView.setNestedScrollingEnabled(false);
        musicRView.setHasFixedSize(true);
        musicRView.setLayoutManager(new MyLinearLayoutManager(mActivity));
        musicRView.setAdapter(musicAdapter);
    }

    @Override
    public void onAudioLoaded(List<AudioItem> audios) {
        audioList.clear();
        for (AudioItem item : audios) {
            // Keeps only items whose name is non-empty and has at least one character outside
            // letters, digits, underscore, hyphen, dot and space: "alarm_01.mp3" is dropped.
            if (!TextUtils.isEmpty(item.name) && !item.name.matches("[a-zA-Z0-9\\_\\-\\. ]+")) {
                audioList.add(item);
            }
        }
        musicAdapter.notifyDataSetChanged();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.backImg) {
            goBack();
        } else if (v.getId() == R.id.confirmText) {
            saveMusic();
        }
    }

    private void goBack() {
        // Stops any preview playing in the adapter so it does not continue after the screen
        // closes; onBackPressed routes here as well.
        musicAdapter.stopMusic();
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void saveMusic() {
        AudioItem item = musicAdapter.getAudio();
        // A null selection is stored as an empty string, which initView reads as no choice.
        String musicSave = item != null ? GsonUtils.toJson(item) : "";
        MyApplication.getSharedPreCommon().edit().putString("music", musicSave).apply();
        musicAdapter.stopMusic();
        finish();
    }
}
