/*
 * A vertical scroll parent that shares scrolling with its RecyclerView child. Scrolling toward the
 * end moves this view first until it can go no further down. Scrolling toward the start moves it
 * only once the list sits at its very top. Every nested target is cast to RecyclerView with a
 * LinearLayoutManager, so any other child or layout manager would throw ClassCastException.
 */
package com.dallavan.superapplocker.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class CustomNestedScrollView extends NestedScrollView {

    public CustomNestedScrollView(@NonNull Context context) {
        super(context);
    }

    public CustomNestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        RecyclerView recyclerView = (RecyclerView) target;
        if ((dy < 0 && isAtTop(recyclerView))
                || (dy > 0 && !isAtBottom(this))) {
            scrollBy(0, dy);
            // Reporting all of dy as consumed leaves nothing for the child. For example, dy 30
            // scrolls this view by 30px while the list stays put.
            consumed[1] = dy;
        } else {
            super.onNestedPreScroll(target, dx, dy, consumed);
        }
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        RecyclerView recyclerView = (RecyclerView) target;
        if ((velocityY < 0 && isAtTop(recyclerView))
                || (velocityY > 0 && !isAtBottom(this))) {
            fling((int) velocityY);
            return true;
        } else {
            return super.onNestedPreFling(target, velocityX, velocityY);
        }
    }

    private static boolean isAtBottom(NestedScrollView view) {
        return !view.canScrollVertically(1);
    }

    private static boolean isAtTop(RecyclerView view) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
        // findViewByPosition(0) is reached only when item 0 is the first visible one, so it
        // returns a laid-out view.
        return (layoutManager.findFirstVisibleItemPosition() == 0 && layoutManager.findViewByPosition(0).getTop() == 0);
    }
}
