// Small replacement for the Yalantis multi-selection library's selector (not served), written
// from the app's callers: a list of not-selected items beside a sidebar of selected ones (the
// pages swap which is wide). Selecting moves an item to the selected list;
// deselecting moves it back to its place in the original order.
package com.yalantis.multiselection.lib;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.yalantis.multiselection.lib.adapter.BaseLeftAdapter;
import com.yalantis.multiselection.lib.adapter.BaseRightAdapter;

import java.util.ArrayList;
import java.util.List;

public class MultiSelect<I> {
    private final RecyclerView leftList;
    private final RecyclerView rightList;
    private final int sidebarWidth;
    private final BaseLeftAdapter<I> leftAdapter;
    private final BaseRightAdapter<I> rightAdapter;
    private final List<I> order;

    MultiSelect(Context context, ViewGroup parent, int sidebarWidth,
                BaseLeftAdapter<I> leftAdapter,
                BaseRightAdapter<I> rightAdapter) {
        this.sidebarWidth = sidebarWidth;
        this.leftAdapter = leftAdapter;
        this.rightAdapter = rightAdapter;
        this.order = leftAdapter == null ? new ArrayList<>() : new ArrayList<>(leftAdapter.getItems());
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        leftList = new RecyclerView(context);
        leftList.setLayoutManager(new LinearLayoutManager(context));
        leftList.setAdapter(leftAdapter);
        rightList = new RecyclerView(context);
        rightList.setLayoutManager(new LinearLayoutManager(context));
        rightList.setAdapter(rightAdapter);
        root.addView(leftList, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        root.addView(rightList, new LinearLayout.LayoutParams(sidebarWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public List<I> getSelectedItems() {
        return rightAdapter == null ? new ArrayList<>() : new ArrayList<>(rightAdapter.getItems());
    }

    /** Selects the item at position of the not-selected list. */
    public void select(int position) {
        I item = leftAdapter.getItems().remove(position);
        leftAdapter.notifyItemRemoved(position);
        rightAdapter.getItems().add(item);
        rightAdapter.notifyItemInserted(rightAdapter.getItemCount() - 1);
    }

    /** Deselects the item at position of the selected list. */
    public void deselect(int position) {
        I item = rightAdapter.getItems().remove(position);
        rightAdapter.notifyItemRemoved(position);
        List<I> left = leftAdapter.getItems();
        int index = 0;
        while (index < left.size() && order.indexOf(left.get(index)) < order.indexOf(item)) {
            index++;
        }
        left.add(index, item);
        leftAdapter.notifyItemInserted(index);
    }

    /** Shows the selected page: the selected list wide, the not-selected one as the sidebar. */
    public void showSelectedPage() {
        resize(leftList, sidebarWidth, 0f);
        resize(rightList, 0, 1f);
    }

    /** Shows the not-selected page: the not-selected list wide, the selected one as the sidebar. */
    public void showNotSelectedPage() {
        resize(leftList, 0, 1f);
        resize(rightList, sidebarWidth, 0f);
    }

    private static void resize(View list, int width, float weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();
        params.width = width;
        params.weight = weight;
        list.setLayoutParams(params);
    }
}
