/*
 * Shows a swipeable gallery of image or video pages built from a list of strings passed in the
 * launching Intent, with a row of dots marking the current page. actionStart packs the list, the
 * start index and a placeholder resource id into extras, and onCreate reads them back before
 * building the ImagePageAdapter and the dots. Page changes flow through onPageSelected, which
 * pauses the video on the previous page, starts the one on the new page and restyles the dots;
 * oldPosition is the state shared between those steps. Page views are found by findViewWithTag
 * with the page index as the tag, so only pages the pager currently holds can be paused or
 * started.
 */
package com.m5173.android.zxl.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.lzy.imagepicker.view.ViewPagerFixed;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.adapter.ImagePageAdapter;
import com.m5173.android.zxl.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加预览图片页面
 */
public class ImagePreviewActivity extends BaseActivity implements View.OnClickListener {

    protected ViewPagerFixed mViewPager;
    protected ImagePageAdapter mAdapter;
    /**
     * Start page taken from the "position" extra; it is also replayed by the posted playVideo
     * call.
     */
    protected int mCurrentPosition = 0;
    protected List<String> images;
    protected int placeholderResId = 0;
    private ImageView backBtn;
    private RelativeLayout topBar;
    private LinearLayout bottomBar;
    /**
     * Index last passed through onPageSelected; playVideo pauses the video tagged with it before
     * starting the new page.
     */
    private int oldPosition = 0;
    private List<ImageView> listDots = new ArrayList<>();

    /**
     * The extra keys here must match the ones read back in onCreate.
     */
    public static void actionStart(Context context, ArrayList<String> list, int index, int placeholderResId) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putStringArrayListExtra("images", list);
        intent.putExtra("position", index);
        intent.putExtra("placeholderResId", placeholderResId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setFullScreen(this, false);//显示状态栏
        setContentView(R.layout.activity_image_scale);

        mCurrentPosition = getIntent().getIntExtra("position", 0);
        images = getIntent().getStringArrayListExtra("images");
        placeholderResId = getIntent().getIntExtra("placeholderResId", 0);

        //初始化界面及ViewPage的加载
        bottomBar = findViewById(R.id.bottomBar);
        // With zero or one item no dots are built, so listDots stays empty and onPageSelected
        // returns before restyling.
        if (images.size() <= 1) {
            bottomBar.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(bottomBar, View.GONE);
        } else {
            for (int i = 0, count = images.size(); i < count; i++) {
                addDotView(i);
            }
        }

        topBar = findViewById(R.id.top_bar);
        backBtn = findViewById(R.id.backBtn);

        mViewPager = findViewById(R.id.viewpager);
        mAdapter = new ImagePageAdapter(this, images, placeholderResId);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                playVideo(position);
                oldPosition = position;

                //更改底部的dot对应下标
                int size = listDots.size();
                // Guards the single-item case, where the bottom bar was hidden and no dots exist.
                if (size == 0) {
                    return;
                }
                for (int i = 0; i < size; i++) {
                    ImageView imageView = listDots.get(i);
                    setDotView(imageView, i == position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Posted so the video lookup runs after the pager's pending layout, when its page views
        // exist.
        mViewPager.post(() -> playVideo(mCurrentPosition));

        // Jumps to the requested start page without a scrolling animation.
        mViewPager.setCurrentItem(mCurrentPosition, false);
        backBtn.setOnClickListener(this);

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.backBtn) {
            finish();
        }
    }

    /**
     * 播放视频
     */
    private void playVideo(int position) {
        //查找并隐藏子View
        if (oldPosition != position) {
            View view = mViewPager.findViewWithTag(oldPosition);
            if (view instanceof VideoView) {
                VideoView videoView = (VideoView) view;
                // Only a video that is playing gets paused, so pages whose video never started are
                // left alone.
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
            }
        }
        //当前子View显示出来
        View view = mViewPager.findViewWithTag(position);
        if (view instanceof VideoView) {
            VideoView videoView = (VideoView) view;
            videoView.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the video on the visible page when the activity comes back to the foreground.
        View view = mViewPager.findViewWithTag(mViewPager.getCurrentItem());
        if (view instanceof VideoView) {
            VideoView videoView = (VideoView) view;
            videoView.start();
        }
    }

    private void addDotView(int position) {
        ImageView dotView = new ImageView(mActivity);
        int size = mActivity.getResources().getDimensionPixelSize(R.dimen.dp06);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        // Only dots after the first get the dp10 left margin, so there are gaps between dots but
        // none before the first.
        if (position > 0) {
            int margin = mActivity.getResources().getDimensionPixelSize(R.dimen.dp10);
            params.leftMargin = margin;//设置H间距
        }
        dotView.setLayoutParams(params);
        // The first dot starts highlighted; onPageSelected moves the highlight afterwards.
        setDotView(dotView, position == 0);
        bottomBar.addView(dotView);
        listDots.add(dotView);
    }

    /**
     * 更改底部圆点样式
     */
    private void setDotView(ImageView imageView, boolean isSelected) {
        // Only the background drawable changes; the same params object is set back on the view.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        if (isSelected) {
            imageView.setBackgroundResource(R.drawable.dot_focused);
        } else {
            imageView.setBackgroundResource(R.drawable.dot_normal);
        }
        imageView.setLayoutParams(params);
    }

}
