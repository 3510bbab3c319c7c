/*
 * Edits a list of report entries, each a text block plus a comma-separated string of image URLs,
 * and writes user edits straight back into the ProjectReportRequest.Content objects the caller
 * passed in. Each row nests a PictureSelectorAdapter that shows and edits the holder's own image
 * list, which is refilled from the entry on every bind and joined back into the entry after a
 * delete. Text edits flow back through one TextWatcher per row, which finds its entry through a
 * position tag rather than a captured index.
 */
package com.m5173.android.zxl.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.m5173.android.zxl.R;
import com.m5173.android.zxl.activity.ProjectAcceptActivity;
import com.m5173.android.zxl.activity.ProjectReportActivity;
import com.m5173.android.zxl.httpservice.request.ProjectReportRequest;
import com.m5173.android.zxl.util.TaskUtil;
import com.m5173.android.zxl.view.GridEqualItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProjectReportAreaAdapter extends RecyclerView.Adapter<ProjectReportAreaAdapter.HotItemHolder> {
    private Context mContext;
    private List<ProjectReportRequest.Content> reportList;
    /**
     * When true, deleting an image also asks TaskUtil to remove it from the server; when false
     * only the local list changes.
     */
    private boolean canDeleteImgFromServer;

    public ProjectReportAreaAdapter(Context mContext, List<ProjectReportRequest.Content> reportList
            , boolean canDeleteImgFromServer) {
        this.mContext = mContext;
        this.reportList = reportList;
        this.canDeleteImgFromServer = canDeleteImgFromServer;
    }

    @NonNull
    @Override
    public HotItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_project_report_content, parent, false);
        return new HotItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final HotItemHolder holder, final int position) {
        final ProjectReportRequest.Content content = reportList.get(position);
        // The holder's list is the same list object given to its PictureSelectorAdapter, so it is
        // cleared and refilled in place rather than replaced; an empty or null string leaves no
        // images, and "a,b" gives two.
        holder.reportImages.clear();
        if (!TextUtils.isEmpty(content.getReportImages())) {
            holder.reportImages.addAll(Arrays.asList(content.getReportImages().split(",")));
        }
        holder.pictureSelectorAdapter.notifyDataSetChanged();

        // The watcher below is created once per EditText and outlives any single bind, so it reads
        // this tag each time to find its entry. The tag must be set before setText below, or the
        // new entry's text would be written into the previously bound entry.
        holder.reportContent.setTag(R.string.tag_position, String.valueOf(position));
        TextWatcher textWatcher = (TextWatcher) holder.reportContent.getTag(R.string.tag_text_watcher);
        // Only a holder's first bind adds a watcher; keeping it in a tag stops later binds from
        // stacking extra listeners that would each write the text again.
        if (textWatcher == null) {
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int currentPosition = Integer.parseInt((String) holder.reportContent.getTag(R.string.tag_position));
                    reportList.get(currentPosition).setReportContent(s.toString());
                }
            };
            holder.reportContent.addTextChangedListener(textWatcher);
            holder.reportContent.setTag(R.string.tag_text_watcher, textWatcher);
        }
        holder.reportContent.setText(content.getReportContent());

        // Entry 0 keeps its space but hides its close button, so the first entry cannot be removed
        // from here.
        if (position == 0) {
            holder.closeReportBtn.setVisibility(View.INVISIBLE);
        } else {
            holder.closeReportBtn.setVisibility(View.VISIBLE);
            holder.closeReportBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VdsAgent.lambdaOnClick(v);
                    // Uses the position captured at this bind; notifyDataSetChanged then rebinds
                    // every row, which refreshes each row's captured position and position tag.
                    reportList.remove(position);
                    notifyDataSetChanged();
                }
            });
        }

        holder.pictureSelectorAdapter.setBizExtra(String.valueOf(position));
        holder.pictureSelectorAdapter.setUploadImageListener(new PictureSelectorAdapter.UploadImageListener() {
            @Override
            public void onImageDelete(int deletePosition, String pictureUrl) {
                List<String> pictureUrlRequest = new ArrayList<>();
                pictureUrlRequest.add(pictureUrl);
                if (canDeleteImgFromServer) {
                    TaskUtil.deleteImgFromServer(mContext, pictureUrlRequest);
                }
                holder.reportImages.remove(deletePosition);
                content.setReportImages(TextUtils.join(",", holder.reportImages));
                holder.pictureSelectorAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return reportList == null ? 0 : reportList.size();
    }

    class HotItemHolder extends RecyclerView.ViewHolder {
        EditText reportContent;
        RecyclerView reportImagesRView;
        PictureSelectorAdapter pictureSelectorAdapter;
        ImageView closeReportBtn;

        /**
         * Shared by reference with pictureSelectorAdapter; the bind and the delete callback change
         * it in place.
         */
        private ArrayList<String> reportImages = new ArrayList<>();

        private HotItemHolder(View view) {
            super(view);

            reportContent = view.findViewById(R.id.reportContent);

            // The hint depends on which screen hosts the list; any other context keeps the
            // layout's own hint.
            if (mContext instanceof ProjectReportActivity) {
                reportContent.setHint("请输入汇报内容");
            } else if (mContext instanceof ProjectAcceptActivity) {
                reportContent.setHint("请输入总结内容");
            }
            reportImagesRView = view.findViewById(R.id.reportImagesRView);
            closeReportBtn = view.findViewById(R.id.closeReportBtn);

            // Four equal columns; nested scrolling is off so the inner grid does not scroll on its
            // own inside the outer list.
            final GridLayoutManager manager = new GridLayoutManager(mContext, 4);
            reportImagesRView.setLayoutManager(manager);
            GridEqualItemDecoration decoration = new GridEqualItemDecoration(4, mContext.getResources().getDimensionPixelOffset(R.dimen.dp84), mContext.getResources().getDimensionPixelOffset(R.dimen.dp08), false);
            reportImagesRView.addItemDecoration(decoration);
            reportImagesRView.setNestedScrollingEnabled(false);
            // The context must be an Activity, or this cast throws ClassCastException.
            pictureSelectorAdapter = new PictureSelectorAdapter((Activity) mContext
                    , reportImages, 20);
            reportImagesRView.setAdapter(pictureSelectorAdapter);
        }
    }
}
