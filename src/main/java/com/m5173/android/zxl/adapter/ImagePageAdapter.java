/*
 * Pages through a list of media URIs, building a video player page or a zoomable image page
 * according to FileUtil.isVideo. Tapping an image page finishes the hosting activity.
 * Long-pressing an image page opens a bottom dialog that saves the rendered view to the album and
 * reports the outcome in a toast. getItemPosition returns POSITION_NONE, so after setData and
 * notifyDataSetChanged the pager discards every page and rebuilds it from the new list.
 */
package com.m5173.android.zxl.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.github.chrisbanes.photoview.PhotoView;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.util.FileUtil;
import com.m5173.android.zxl.util.ImageUtils;
import com.m5173.android.zxl.util.ToastUtil;

import java.util.List;

public class ImagePageAdapter extends PagerAdapter {
    private Activity mActivity;
    private List<String> images;
    private int placeholderResId;

    /**
     * Created lazily on the first long press and reused for every later one.
     */
    private Dialog saveImageDialog;

    public ImagePageAdapter(Activity mActivity, List<String> imageUris, int placeholderResId) {
        this.mActivity = mActivity;
        this.images = imageUris;
        this.placeholderResId = placeholderResId;
    }

    /**
     * Only swaps the reference. The caller must call notifyDataSetChanged for the pager to rebuild
     * its pages.
     */
    public void setData(List<String> images) {
        this.images = images;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        String imageUri = images.get(position);

        if (FileUtil.isVideo(imageUri)) {
            VideoView videoView = new VideoView(mActivity);
            MediaController mediaController = new MediaController(mActivity);
            // The controller supplies on-screen playback controls; nothing here starts playback.
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(Uri.parse(imageUri));
            // The preview finds a video page by its position, not by its order among the children.
            videoView.setTag(position);
            container.addView(videoView);
            return videoView;
        } else {
            PhotoView photoView = new PhotoView(mActivity);
            // Loading is handed to ImageUtils, with placeholderResId shown until the image
            // arrives.
            ImageUtils.loadImage(mActivity, imageUri, placeholderResId, photoView);

            photoView.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                mActivity.finish();
            });

            // Returning true consumes the long press, so the click listener that finishes the
            // activity does not also fire.
            photoView.setOnLongClickListener(v -> {
                showSaveDialog(photoView);
                return true;
            });

            container.addView(photoView);

            return photoView;
        }
    }

    /**
     * The click listener is rebound on every call, replacing the previous one, so the save action
     * always targets the photo view that was just long-pressed.
     */
    private void showSaveDialog(PhotoView photoView) {
        if (saveImageDialog == null) {
            saveImageDialog = new Dialog(mActivity, R.style.date_picker_dialog);
            saveImageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            saveImageDialog.setContentView(R.layout.dialog_save_image);
            Window window = saveImageDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.gravity = Gravity.BOTTOM;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
            }
        }
        TextView saveImageText = saveImageDialog.findViewById(R.id.saveImageText);
        saveImageText.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            // Saves what the view currently draws, not the file at the URI, so the result depends
            // on the view's current state.
            boolean ok = FileUtil.saveBitmapFromView(mActivity, photoView, 1.0f);
            ToastUtil.showDefaultToast(mActivity, ok ? "保存相册成功" : "保存相册失败");
            saveImageDialog.dismiss();
        });
        saveImageDialog.show();
        VdsAgent.showDialog(saveImageDialog);
    }

    @Override
    public int getCount() {
        return images == null ? 0 : images.size();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object received here is the view that instantiateItem added, so removing it undoes
        // that add.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reports every page as gone, forcing a full rebuild on notifyDataSetChanged. Without
        // this, pages built from an old list would stay after setData.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }
}
