/*
 * Shows thumbnails for a list of image and video URLs, loading each through ImageUtils with center
 * crop and rounded corners, and opens ImagePreviewActivity on the whole list when a cell is
 * tapped. A video URL gets a play icon and mask overlay and loads a snapshot frame; an empty URL
 * shows the placeholder drawable.
 */
package com.m5173.android.zxl.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.ImagePreviewActivity;
import com.m5173.android.zxl.util.FileUtil;
import com.m5173.android.zxl.util.ImageUtils;
import com.m5173.android.zxl.util.Utils;

import java.util.ArrayList;

public class TaskImagesAdapter extends RecyclerView.Adapter<TaskImagesAdapter.HotItemHolder> {

    private ArrayList<String> images;
    private Context mContext;

    /**
     * Stays 0 with the two-argument constructor, and then cells keep the layout's own size.
     */
    private int imageSize;
    /**
     * Corner radius in dp, converted to pixels at bind time.
     */
    private int roundInDp = 4;

    private int placeholderResId = R.mipmap.ic_launcher_dark;

    public TaskImagesAdapter(Context context, ArrayList<String> images) {
        this.mContext = context;
        this.images = images;
    }

    public TaskImagesAdapter(Context context, ArrayList<String> images, int imageSizeResId, int roundInDp) {
        this.mContext = context;
        this.images = images;
        this.imageSize = context.getResources().getDimensionPixelSize(imageSizeResId);
        this.roundInDp = roundInDp;
    }

    public TaskImagesAdapter(Context context, ArrayList<String> images, int imageSizeResId, int roundInDp, int placeholderResId) {
        this.mContext = context;
        this.images = images;
        this.imageSize = context.getResources().getDimensionPixelSize(imageSizeResId);
        this.roundInDp = roundInDp;
        this.placeholderResId = placeholderResId;
    }

    @Override
    public HotItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_imageview, parent, false);
        return new HotItemHolder(view);
    }

    @Override
    public void onBindViewHolder(HotItemHolder holder, final int position) {
        String imageUrl = images.get(position);

        // A positive size forces the cell square, e.g. a dimension of 84 px sets both width and
        // height to 84.
        if (imageSize > 0) {
            ViewGroup.LayoutParams layoutParams = holder.imageRLay.getLayoutParams();
            layoutParams.height = imageSize;
            layoutParams.width = imageSize;
            holder.imageRLay.setLayoutParams(layoutParams);
        }

        // Both overlay views are hidden here as well, since a recycled holder may still show them
        // from a video.
        if (TextUtils.isEmpty(imageUrl)) {
            holder.videoPlayImg.setVisibility(View.GONE);
            holder.videoMaskView.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(holder.videoMaskView, View.GONE);
            // A radius of 0 dp is sent as 1 px because Glide's RoundedCorners rejects radii that
            // are not positive.
            ImageUtils.loadImage(mContext, placeholderResId, holder.imageView, new CenterCrop(), new RoundedCorners(roundInDp == 0 ? 1 : Utils.dip2px(mContext, roundInDp)));
        } else {
            boolean video = FileUtil.isVideo(imageUrl);
            holder.videoPlayImg.setVisibility(video ? View.VISIBLE : View.GONE);
            int maskVisibility = video ? View.VISIBLE : View.GONE;
            holder.videoMaskView.setVisibility(maskVisibility);
            VdsAgent.onSetViewVisibility(holder.videoMaskView, maskVisibility);
            // Appends a processing query: videos ask for a PNG frame at time 0, images ask to
            // auto-orient and fit within 300 by 300. The query always starts with a question mark,
            // so the stored URL is expected to carry no query of its own.
            String url = video ? imageUrl + "?x-oss-process=video/snapshot,t_0000,f_png,w_0,h_0,m_fast" : imageUrl + "?x-oss-process=image/auto-orient,0/resize,m_lfit,h_300,w_300";
            ImageUtils.loadImage(mContext, url, placeholderResId, holder.imageView, new CenterCrop(), new RoundedCorners(roundInDp == 0 ? 1 : Utils.dip2px(mContext, roundInDp)));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.lambdaOnClick(v);
                // The preview gets the whole list and the tapped index, so it can page through
                // every item.
                ImagePreviewActivity.actionStart(mContext, images, position, placeholderResId);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no cells.
        return images == null ? 0 : images.size();
    }

    class HotItemHolder extends RecyclerView.ViewHolder {
        RelativeLayout imageRLay;
        ImageView imageView;
        ImageView videoPlayImg;
        View videoMaskView;

        private HotItemHolder(View view) {
            super(view);
            imageRLay = view.findViewById(R.id.imageRLay);
            imageView = view.findViewById(R.id.imageView);
            videoPlayImg = view.findViewById(R.id.videoPlayImg);
            videoMaskView = view.findViewById(R.id.videoMaskView);
        }
    }
}
