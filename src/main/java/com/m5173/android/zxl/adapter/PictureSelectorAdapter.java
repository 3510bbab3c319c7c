/*
 * Backs a grid of picked media for upload: each URL in images becomes a thumbnail cell with
 * preview and delete actions, and an extra trailing cell, when present, opens the gallery picker.
 * getItemCount decides whether that add cell exists, using the list length, the static MAX_COUNT
 * limit and whether the first entry is a video under the all-media type; onBindViewHolder treats
 * position images.size() as the add cell. Picks go back to the hosting Activity through forResult
 * with PictureConfig.CHOOSE_REQUEST, and deletions go out through UploadImageListener, so the
 * caller owns the list and must refresh the adapter.
 */
package com.m5173.android.zxl.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.ImagePreviewActivity;
import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.enums.PictureType;
import com.m5173.android.zxl.util.FileUtil;
import com.m5173.android.zxl.util.ImageUtils;
import com.m5173.android.zxl.util.Utils;

import java.util.ArrayList;

/**
 * 图片选择adapter
 */
public class PictureSelectorAdapter extends RecyclerView.Adapter<PictureSelectorAdapter.HotItemHolder> {

private Activity mActivity;
/**
 * Copied into the static MyApplication.pictureExtra just before the picker opens, so code that
 * reads that field after the pick sees this value.
 */
private String bizExtra;
private  Integer imageSource;
/**
 * Defaults to TYPE_ALL; its code is compared with TYPE_ALL to choose the counting and picker
 * rules, and for any other type the code is passed straight to openGallery as the media filter.
 */
private PictureType pictureType = PictureType.TYPE_ALL;
/**
 * Held by reference, not copied: the caller's list is read at bind time, so its changes show once
 * the caller notifies the adapter.
 */
private ArrayList<String> images;
private UploadImageListener uploadImageListener;

/**
 * 设置最大选择图片数量
 */
public static int MAX_COUNT = 9;


/**
 * Keeps whatever MAX_COUNT was last set: 9 unless another instance's constructor changed it.
 */
public PictureSelectorAdapter(Activity activity, ArrayList<String> data) {
    this.mActivity = activity;
    this.images = data;
}

/**
 * MAX_COUNT is static, so this overwrites the limit for every instance of the adapter, including
 * ones already created.
 */
public PictureSelectorAdapter(Activity activity, ArrayList<String> data, int maxCount) {
    this.mActivity = activity;
    this.images = data;
    MAX_COUNT = maxCount;
}


public void setBizExtra(String bizExtra) {
    this.bizExtra = bizExtra;
}

public void setImageSource(Integer imageSource) {
    this.imageSource = imageSource;
}

public void setPictureType(PictureType pictureType) {
    this.pictureType = pictureType;
}

/**
 * Must be set before any delete icon is tapped, because the delete click calls it without a null
 * check.
 */
public void setUploadImageListener(UploadImageListener uploadImageListener) {
    this.uploadImageListener = uploadImageListener;
}

@NonNull
@Override
public HotItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(mActivity).inflate(R.layout.item_picture_selector, parent, false);
    return new HotItemHolder(itemView);
}

@Override
public void onBindViewHolder(@NonNull HotItemHolder holder, final int position) {
    // The add cell sits at index images.size(), one past the last entry, and exists only when
    // getItemCount returned size + 1.
    if (position == images.size()) {
        holder.videoPlayImg.setVisibility(View.GONE);
        ImageUtils.loadImage(mActivity, R.mipmap.add_image, holder.imageView, new CenterCrop(), new RoundedCorners(Utils.dip2px(mActivity, 6)));

        // Tapping the add cell opens the gallery; imagePicker returns without opening anything
        // when the first entry is a video under TYPE_ALL.
        holder.itemView.setOnClickListener(v -> imagePicker());

        holder.deleteImageView.setVisibility(View.GONE);
    } else {
        String imgUrl = images.get(position);

        boolean isVideo = FileUtil.isVideo(imgUrl);

        holder.videoPlayImg.setVisibility(isVideo ? View.VISIBLE : View.GONE);

        String thumbUrl;
        // Videos request a PNG snapshot frame through the storage URL query, while pictures
        // request an auto-oriented copy that fits within 300 by 300.
        if (isVideo) {
            thumbUrl = imgUrl + "?x-oss-process=video/snapshot,t_0000,f_png,w_0,h_0,m_fast";
        } else {
            thumbUrl = imgUrl + "?x-oss-process=image/auto-orient,0/resize,m_lfit,h_300,w_300";
        }

        ImageUtils.loadImage(mActivity, thumbUrl, R.mipmap.ic_launcher_dark, holder.imageView, new CenterCrop(), new RoundedCorners(Utils.dip2px(mActivity, 6)));

        // The preview receives the whole list plus the tapped position.
        holder.itemView.setOnClickListener(v -> ImagePreviewActivity.actionStart(mActivity, images, position, R.mipmap.ic_launcher_dark));

        holder.deleteImageView.setVisibility(View.VISIBLE);
        // The listener gets the position captured at bind time together with the URL; nothing is
        // removed from images here.
        holder.deleteImageView.setOnClickListener(v -> uploadImageListener.onImageDelete(position, imgUrl));
    }
}

@Override
public int getItemCount() {
    // 先获取数组第一个，看是视频还是图片
    if (Utils.isEmpty(images)) {
        // With no images, one cell is shown: the add button.
        return 1;
    }

    // 是否为视频
    boolean isVideo = FileUtil.isVideo(images.get(0));

    // 选择类型为 全部
    boolean isAll = pictureType.getCode() == PictureType.TYPE_ALL.getCode();
    // With MAX_COUNT 9, 3 pictures give 4 cells (3 plus add) and 9 pictures give 9 cells with no
    // add cell; a video as the first entry gives exactly images.size() cells.
    if (isAll) {
        if (isVideo) {
            // 视频不展示添加按钮
            return images.size();
        } else {
            return images.size() == MAX_COUNT ? MAX_COUNT : images.size() + 1;
        }
    } else {
        // For a specific type the first entry is not checked; the add cell disappears only once
        // the list reaches MAX_COUNT.
        return images.size() == MAX_COUNT ? MAX_COUNT : images.size() + 1;
    }

}

class HotItemHolder extends RecyclerView.ViewHolder {

    ImageView imageView;
    ImageView videoPlayImg;
    ImageView deleteImageView;

    private HotItemHolder(View view) {
        super(view);
        imageView = view.findViewById(R.id.imageView);
        videoPlayImg = view.findViewById(R.id.videoPlayImg);
        deleteImageView = view.findViewById(R.id.deleteImageView);
    }
}


private void imagePicker() {
    // 选择图片
    MyApplication.pictureExtra = bizExtra;

    boolean isAll = pictureType.getCode() == PictureType.TYPE_ALL.getCode();

    // Under TYPE_ALL the first pick may be any media type, up to the full MAX_COUNT.
    if (isAll) {
        // After that, a video in the first slot stops the picker; otherwise only images may be
        // picked, up to the remaining slots (9 max with 4 present allows 5).
        if (!Utils.isEmpty(images)) {
            // 第一个为 视频
            if (FileUtil.isVideo(images.get(0))) {
                // 不再给展示选择列表了
                return;
            } else {
                //选择图片数量
                int maxCount = MAX_COUNT - images.size();
                //调用相册选择
                PictureSelector.create(mActivity)
                        .openGallery(PictureMimeType.ofImage())
                        .maxSelectNum(maxCount)
                        .forResult(PictureConfig.CHOOSE_REQUEST);
            }
        } else {
            //最大图片选择数量
            int maxCount = MAX_COUNT;
            //调用相册选择
            PictureSelector.create(mActivity)
                    .openGallery(PictureMimeType.ofAll())
                    .maxSelectNum(maxCount)
                    .forResult(PictureConfig.CHOOSE_REQUEST);
        }
    } else {
        //选择图片数量
        int maxCount = MAX_COUNT - images.size();
        //调用相册选择
        PictureSelector.create(mActivity)
                .openGallery(pictureType.getCode())
                .maxSelectNum(maxCount)
                .forResult(PictureConfig.CHOOSE_REQUEST);
    }

}

/**
 * Callback for delete taps; the adapter never changes images itself, so the implementer must
 * update the list and notify.
 */
public interface UploadImageListener {
    void onImageDelete(int position, String imageUrl);
}

}
