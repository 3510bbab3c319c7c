/*
 * Lists audio items with name, size and duration, and lets the user pick one by tapping, which
 * also previews it through a Ringtone. selectAudio holds the single pick, matched by path, and
 * drives the check icon in onBindViewHolder. getAudio returns the pick and stopMusic ends any
 * preview.
 */
package com.m5173.android.zxl.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.model.AudioItem;

import java.text.DecimalFormat;
import java.util.List;

/**
 * <p>
 *  音乐适配器
 * </p>
 *
 * @package: com.m5173.android.zxl.adapter
 * @description: MusicAdapter
 */
public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.TaskItemHolder> {

    private Context mContext;
    private List<AudioItem> audioList;

    /**
     * Holds the last preview started by playMusic and is replaced on each new pick.
     */
    private Ringtone ringtone;
    private AudioItem selectAudio;

    public MusicAdapter(Context context, List<AudioItem> audioList) {
        this.mContext = context;
        this.audioList = audioList;
    }

    @NonNull
    @Override
    public TaskItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_music, parent, false);
        return new TaskItemHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull TaskItemHolder holder, int position) {
        AudioItem item = audioList.get(position);

        // 去掉文件扩展名；没有扩展名时显示完整名称
        int dotIndex = item.name.lastIndexOf(".");
        // song.mp3 shows song, a.b.mp3 shows a.b, and a name with no dot is shown whole.
        holder.nameText.setText(dotIndex >= 0 ? item.name.substring(0, dotIndex) : item.name);
        // The size is in bytes and shown as whole kilobytes: 2048000 gives 2000k.
        holder.infoText.setText(item.size / 1024L + "k" + " | " + getDuration(item.duration));

        // Paths compare by value, so an item whose path equals the preset selection shows the
        // check even if it is a different object.
        if (selectAudio != null && item.path.equals(selectAudio.path)) {
            holder.selectImg.setVisibility(View.VISIBLE);
        } else {
            holder.selectImg.setVisibility(View.INVISIBLE);
        }

        holder.itemView.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            playMusic(item);
        });
    }

    private void playMusic(AudioItem audio) {
        // Stops the current preview first so at most one plays; errors from stop are ignored.
        if (ringtone != null && ringtone.isPlaying()) {
            try {
                ringtone.stop();
            } catch (Exception ignored) {
            }
        }
        // Tapping the selected item clears the choice and leaves playback stopped, while tapping
        // another item selects and plays it. notifyDataSetChanged redraws every check icon, since
        // the old and new rows may be anywhere in the list.
        if (selectAudio != null && audio.path.equals(selectAudio.path)) {
            selectAudio = null;
            notifyDataSetChanged();
        } else {
            selectAudio = audio;
            notifyDataSetChanged();

            Uri url = Uri.parse(audio.path);
            ringtone = RingtoneManager.getRingtone(mContext, url);
            ringtone.play();
        }
    }

    public AudioItem getAudio() {
        return selectAudio;
    }

    /**
     * Presets the choice without notifying, so it appears on the next bind.
     */
    public void setSelectAudio(AudioItem selectAudio) {
        this.selectAudio = selectAudio;
    }

    /**
     * Stops an active preview but keeps selectAudio.
     */
    public void stopMusic() {
        if (ringtone != null && ringtone.isPlaying()) {
            try {
                ringtone.stop();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 根据ms值获取时间
     *
     * @param msTime 时间ms值
     * @return 00:00:00
     */
    private String getDuration(int msTime) {
        // Splits milliseconds into hours, minutes and seconds, each padded to two digits: 3725000
        // gives 01:02:05. Leftover milliseconds are dropped.
        StringBuilder sb = new StringBuilder();
        DecimalFormat format = new DecimalFormat("00");

        int hour = msTime / 1000 / 3600;
        int residue = msTime - hour * 3600 * 1000;

        int min = residue / 1000 / 60;
        residue -= min * 60 * 1000;

        int sec = residue / 1000;

        sb.append(format.format(hour)).append(":");
        sb.append(format.format(min)).append(":");
        sb.append(format.format(sec));
        return sb.toString();
    }

    class TaskItemHolder extends RecyclerView.ViewHolder {

        private TextView nameText; // 音乐名字
        private TextView infoText; // 音乐信息
        private ImageView selectImg; // 选择按钮


        TaskItemHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.nameText);
            infoText = itemView.findViewById(R.id.infoText);
            selectImg = itemView.findViewById(R.id.selectImg);
        }
    }

    @Override
    public int getItemCount() {
        return audioList == null ? 0 : audioList.size();
    }

}
