/*
 * Shows a fixed two-row guide for the usage access setting, each row with its own static layout.
 * getItemViewType gives row 0 the "one" layout and row 1 the "two" layout, and onCreateViewHolder
 * inflates the layout for that type. Binding fills in no data, because the layouts carry all their
 * content.
 */
package com.dallavan.superapplocker.adapter.guide;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import applock.cleaner.application.lock.R;

public class GuideUsageAdapter extends RecyclerView.Adapter<GuideUsageAdapter.GuideViewHolder> {
    private Context context;
    private static final int TYPE_ONE = 0;
    private static final int TYPE_TWO = 1;

    public GuideUsageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public GuideUsageAdapter.GuideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The second-row layout is inflated first and serves both TYPE_TWO and any unknown view
        // type.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_two_list_guide_usage_access, parent, false);
        switch (viewType) {
            case TYPE_ONE:
                View firstView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_one_list_guide_usage_access, parent, false);
                return new GuideUsageAdapter.GuideViewHolder(firstView);
            case TYPE_TWO:
                return new GuideUsageAdapter.GuideViewHolder(itemView);
            default:
                return new GuideUsageAdapter.GuideViewHolder(itemView);
        }
    }

    /**
     * Holds only the root view, since the rows have no views to update.
     */
    public class GuideViewHolder extends RecyclerView.ViewHolder {

        public GuideViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public void onBindViewHolder(GuideUsageAdapter.GuideViewHolder holder, int position) {
        getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // The row count is fixed at two, one row for each view type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_ONE : TYPE_TWO;
    }
}
