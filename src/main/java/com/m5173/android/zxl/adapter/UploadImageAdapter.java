/*
 * Shows a grid of image URLs followed by an add tile while there is room. Tapping an image opens
 * ImagePreviewActivity at its index. Tapping the add tile sets up the image picker for the free
 * slots and starts ImageGridActivity for a result on the host Activity. The adapter itself never
 * changes images: the host adds picked images in its own onActivityResult, removes one when
 * UploadImageListener reports a delete, and then refreshes the adapter.
 */
package com.m5173.android.zxl.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.ImagePreviewActivity;
import com.m5173.android.zxl.enums.ImageSource;
import com.m5173.android.zxl.util.ImageUtils;
import com.m5173.android.zxl.util.Utils;

import java.util.ArrayList;

/**
 * Shows the chosen images followed by one "add" tile, until the list reaches the limit.
 */
public class UploadImageAdapter extends RecyclerView.Adapter<UploadImageAdapter.HotItemHolder> {
    /**
     * The host Activity matches this code in onActivityResult to recognize the picker's result.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 1051;

    /**
     * Must be set before any delete tap, since the delete handler calls it without a null check.
     */
    private UploadImageListener uploadImageListener;
    /**
     * The caller's list, stored by reference, so edits the host makes to it show up here after a
     * refresh.
     */
    private ArrayList<String> images;
    private Activity mActivity;
    public static final int MAX_COUNT = 9;
    private int maxCount = MAX_COUNT;
    /**
     * Passed unchanged to the picker as the BIZ_EXTRA extra, null included.
     */
    private String bizExtra;
    /**
     * Null, or a code compared with ImageSource.CAMERA. The camera code adds the TAKE extra to the
     * picker intent, and whether the value is null becomes the first argument of
     * Utils.initImagePicker.
     */
    private Integer imageSource;

    public void setUploadImageListener(UploadImageListener uploadImageListener) {
        this.uploadImageListener = uploadImageListener;
    }

    public UploadImageAdapter(Activity mActivity, ArrayList<String> images) {
        this.mActivity = mActivity;
        this.images = images;
    }

    public UploadImageAdapter(Activity mActivity, ArrayList<String> images, int maxCount) {
        this.mActivity = mActivity;
        this.images = images;
        // The limit is this instance's own; the two-argument constructor keeps MAX_COUNT.
        this.maxCount = maxCount;
    }

    /**
     * 设置附加的业务信息
     */
    public void setBizExtra(String bizExtra) {
        this.bizExtra = bizExtra;
    }

    /**
     * 设置图片选择类型
     *
     * @param imageSource 图片来源
     */
    public void setImageSource(Integer imageSource) {
        this.imageSource = imageSource;
    }

    @NonNull
    @Override
    public HotItemHolder onCreateViewHolder(@NonNull  ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_upload_image, parent, false);
        return new HotItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HotItemHolder holder, int position) {
        // The add tile is the row just past the images: with 3 images, rows 0 to 2 show images and
        // row 3 the add tile. At the limit, getItemCount gives no such row.
        if (position == images.size()) {
            ImageUtils.loadImage(mActivity, R.mipmap.add_image, holder.imageView, new CenterCrop(), new RoundedCorners(Utils.dip2px(mActivity, 6)));
            holder.itemView.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                imagePicker();
            });
            holder.deleteImageView.setVisibility(View.GONE);
        } else {
            String url = images.get(position);
            // The appended query asks the image server for an auto-oriented copy fitted within 300
            // by 300, so the grid loads a thumbnail instead of the full image.
            ImageUtils.loadImage(mActivity, url + "?x-oss-process=image/auto-orient,0/resize,m_lfit,h_300,w_300", R.mipmap.ic_launcher_dark, holder.imageView, new CenterCrop(), new RoundedCorners(Utils.dip2px(mActivity, 6)));
            holder.itemView.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                ImagePreviewActivity.actionStart(mActivity, images, position, R.mipmap.ic_launcher_dark);
            });
            holder.deleteImageView.setVisibility(View.VISIBLE);
            holder.deleteImageView.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                // position and url are fixed at bind time; the adapter removes nothing itself, so
                // the listener must update images and refresh.
                uploadImageListener.onImageDelete(position, url);
            });
        }
    }

    @Override
    public int getItemCount() {
        // With a limit of 9: no images gives 1 (the add tile only), 3 images give 4, and 9 images
        // give 9 with no add tile.
        if (Utils.isEmpty(images)) {
            return 1;
        }
        if (images.size() == maxCount) {
            return maxCount;
        }
        return images.size() + 1;

    }

    class HotItemHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView deleteImageView;

        private HotItemHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView);
            deleteImageView = view.findViewById(R.id.deleteImageView);
        }
    }

    private void imagePicker() {
        // The picker may take only the free slots; with a limit of 9 and 4 images already shown,
        // it allows 5 more.
        Utils.initImagePicker(imageSource == null, maxCount - images.size(), false);
        Intent intent = new Intent(mActivity, ImageGridActivity.class);
        if (imageSource != null && imageSource == ImageSource.CAMERA.getCode()) {
            intent.putExtra("TAKE", true);
        }
        intent.putExtra("BIZ_EXTRA", bizExtra);
        mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    public interface UploadImageListener {
        void onImageDelete(int position, String url);
    }
}
