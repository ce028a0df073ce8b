/*
 * Adds uniform spacing around RecyclerView items for horizontal lists, vertical lists and grids.
 * getItemOffsets reads the item's adapter position and the item count, then applyOffsets fills the
 * rect. The layout kind is given at construction, or when it is -1 it is detected from the layout
 * manager on first use and kept from then on.
 */
package com.dallavan.superapplocker.photovault.view;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    public static final int TYPE_HORIZONTAL = 0;
    public static final int TYPE_VERTICAL = 1;
    public static final int TYPE_GRID = 2;
    private final int spacing;
    private int layoutType;

    /**
     * -1 defers the layout kind to detection on the first offset request.
     */
    public SpacingItemDecoration(int padding) {
        this(padding, -1);
    }

    public SpacingItemDecoration(int padding, int type) {
        this.spacing = padding;
        this.layoutType = type;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildViewHolder(view).getAdapterPosition();
        int itemCount = state.getItemCount();
        applyOffsets(outRect, parent.getLayoutManager(), position, itemCount);
    }

    private void applyOffsets(Rect outRect, RecyclerView.LayoutManager layoutManager, int position, int itemCount) {
        if (this.layoutType == -1)
            this.layoutType = detectLayoutType(layoutManager);
        switch (this.layoutType) {
            case TYPE_HORIZONTAL:
                outRect.left = this.spacing;
                // Every item gets left, top and bottom spacing, but only the last gets right
                // spacing, so neighbours share one gap instead of two.
                outRect.right = (position == itemCount - 1) ? this.spacing : 0;
                outRect.top = this.spacing;
                outRect.bottom = this.spacing;
                break;
            case TYPE_VERTICAL:
                outRect.left = this.spacing;
                outRect.right = this.spacing;
                outRect.top = this.spacing;
                outRect.bottom = (position == itemCount - 1) ? this.spacing : 0;
                break;
            case TYPE_GRID:
                // With a non-grid manager this case leaves the rect as it was passed in.
                if (layoutManager instanceof GridLayoutManager) {
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                    int spanCount = gridLayoutManager.getSpanCount();
                    // Example with 3 spans and 7 items: position 5 is column 2, the last, so it
                    // gets right spacing; position 6 is row 2, and lastRow is 6 / 3 = 2, so it
                    // gets bottom spacing.
                    int column = position % spanCount;
                    int row = position / spanCount;
                    int lastColumn = spanCount - 1;
                    // index of the last row, also when it is only partly filled
                    int lastRow = (itemCount - 1) / spanCount;
                    outRect.left = this.spacing;
                    outRect.right = (column == lastColumn) ? this.spacing : 0;
                    outRect.top = this.spacing;
                    outRect.bottom = (row == lastRow) ? this.spacing : 0;
                }
                break;
        }
    }

    private int detectLayoutType(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof GridLayoutManager)
            return TYPE_GRID;
        // Non-grid managers that scroll horizontally count as horizontal lists, and all others as
        // vertical.
        return layoutManager.canScrollHorizontally() ? TYPE_HORIZONTAL : TYPE_VERTICAL;
    }
}
