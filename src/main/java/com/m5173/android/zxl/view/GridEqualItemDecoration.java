package com.m5173.android.zxl.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * For a grid of fixed-width cells (itemWidth px): spreads the spare width evenly, so the gaps
 * between cells are equal (and, with includeEdge, the gaps at both sides too). Rows are separated
 * by space px; with includeEdge there is also space above the first and below every row.
 */
public class GridEqualItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int itemWidth;
    private int space;
    private boolean includeEdge;

    public GridEqualItemDecoration(int spanCount, int itemWidth, int space, boolean includeEdge) {
        this.spanCount = spanCount;
        this.itemWidth = itemWidth;
        this.space = space;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || spanCount <= 0) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        int column = position % spanCount;

        // The layout manager's width is already set while the list measures its children.
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        int totalWidth = manager != null
                ? manager.getWidth() - manager.getPaddingLeft() - manager.getPaddingRight()
                : parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        int spare = Math.max(0, totalWidth - spanCount * itemWidth);
        int gapCount = includeEdge ? spanCount + 1 : spanCount - 1;
        int gap = gapCount > 0 ? spare / gapCount : 0;

        // Each column gets totalWidth / spanCount; the cell is moved inside it to where equal gaps
        // put it.
        int cellWidth = totalWidth / spanCount;
        int wantedLeft = column * (itemWidth + gap) + (includeEdge ? gap : 0);
        outRect.left = wantedLeft - column * cellWidth;
        outRect.right = Math.max(0, cellWidth - itemWidth - outRect.left);

        if (includeEdge) {
            if (position < spanCount) {
                outRect.top = space;
            }
            outRect.bottom = space;
        } else if (position >= spanCount) {
            outRect.top = space;
        }
    }
}
