/*
 * Shows the scan checklist, one row per label, styled by how each position compares with the
 * static ScanFragment.currentIndex. Rows after the index are dimmed and show only a line, the row
 * at the index shows a progress bar, and earlier rows are fully opaque with a theme-tinted check
 * icon. ScanFragment advances the index and calls notifyItemChanged, which makes rows rebind into
 * their new state.
 */
package com.dallavan.superapplocker.security.problem;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.security.scan.ScanFragment;
import com.dallavan.superapplocker.util.ThemeResources;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.List;

public class ProblemAdapter extends RecyclerView.Adapter<ProblemAdapter.ProblemViewHolder> {

    private List<String> problems;
    private Context context;
    private LayoutInflater inflater;
    private Dialog dialog;

    public ProblemAdapter(Context context, List<String> problems) {
        this.context = context;
        // The list reference is kept as is, so items added to it later by the caller appear on the
        // next count or bind.
        this.problems = problems;
    }

    @Override
    public ProblemViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_problem, parent, false);



        return new ProblemViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ProblemViewHolder holder, int position) {
        holder.title.setText(problems.get(position));
        // For example, with currentIndex 2, rows 3 and 4 are pending, row 2 is scanning, and rows
        // 0 and 1 are done. Once the index passes the last row, every row takes the done branch.
        if (position > ScanFragment.currentIndex) {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.line.setVisibility(View.VISIBLE);
            holder.line.setAlpha(0.5f);
            holder.title.setAlpha(0.5f);
        } else if (position == ScanFragment.currentIndex) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.line.setVisibility(View.INVISIBLE);
            holder.title.setAlpha(0.5f);
        } else if (position < ScanFragment.currentIndex) {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.line.setVisibility(View.VISIBLE);
            holder.line.setAlpha(1f);
            holder.title.setAlpha(1f);
            holder.checkbox.setImageResource(R.drawable.ic_check_security);
            // The tint comes from the current theme colour resource, resolved through the stored
            // context.
            holder.checkbox.setColorFilter(ContextCompat.getColor(context, ThemeResources.getThemeColor()));

        }

    }

    @Override
    public int getItemCount() {
        return problems.size();
    }

    public class ProblemViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        SmoothProgressBar progressBar;
        View line;
        ImageView checkbox;

        public ProblemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_name_problem);
            progressBar = itemView.findViewById(R.id.progress_bar);
            line = itemView.findViewById(R.id.view_line);
            checkbox = itemView.findViewById(R.id.checkbox_item);
        }
    }
}
